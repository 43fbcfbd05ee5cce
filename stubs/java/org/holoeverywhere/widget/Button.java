// Stand-in for HoloEverywhere's Button (library not served by any registry): the platform widget
// under the name layouts and the app use.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
