// Stand-in for HoloEverywhere's ArrayAdapter (library not served by any registry): only the
// members this app calls.
package org.holoeverywhere;

import java.util.Arrays;
import java.util.List;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
	public ArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	public ArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public static ArrayAdapter<CharSequence> createFromResource(Context context, int textArrayResId, int textViewResId) {
		CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
		return new ArrayAdapter<CharSequence>(context, textViewResId, Arrays.asList(strings));
	}
}
