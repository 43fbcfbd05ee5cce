// Stand-in for HoloEverywhere's AdapterView (library not served by any registry): the app names only
// its item-selected listener, whose callbacks receive the stand-in widget (Spinner) as parent.
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {
	interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
