// Stand-in for HoloEverywhere's Toast (library not served by any registry): the app uses the
// platform's Toast.makeText through this name.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
	public Toast(Context context) {
		super(context);
	}
}
