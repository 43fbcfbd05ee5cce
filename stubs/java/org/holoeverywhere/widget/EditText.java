// Stand-in for HoloEverywhere's EditText (library not served by any registry): the platform widget
// under the name layouts and the app use.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
	public EditText(Context context) {
		super(context);
	}

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
