// Stand-in for HoloEverywhere's ListView (library not served by any registry): the platform widget
// under the name layouts and the app use.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {
	public ListView(Context context) {
		super(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
