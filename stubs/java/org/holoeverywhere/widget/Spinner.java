// Stand-in for HoloEverywhere's Spinner (library not served by any registry): the platform widget
// under the name layouts and the app use, taking the AdapterView stand-in's listener.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

public class Spinner extends android.widget.Spinner implements AdapterView<SpinnerAdapter> {
	public Spinner(Context context) {
		super(context);
	}

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(Spinner.this, view, position, id);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				listener.onNothingSelected(Spinner.this);
			}
		});
	}
}
