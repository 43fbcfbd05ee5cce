// Stand-in for HoloEverywhere's LayoutInflater (library not served by any registry): only the
// members this app calls. It inflates like the platform's inflater and adds inflate(int).
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LayoutInflater extends android.view.LayoutInflater {
	/** Packages tried, before android.view, for tags that name a class without its package. */
	private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

	public LayoutInflater(android.view.LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	public static LayoutInflater from(Context context) {
		android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
		return inflater instanceof LayoutInflater ? (LayoutInflater) inflater : new LayoutInflater(inflater, context);
	}

	public View inflate(int resource) {
		return inflate(resource, null);
	}

	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(this, newContext);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return super.onCreateView(name, attrs);
	}
}
