// Stand-in for HoloEverywhere's SimpleExpandableListAdapter (library not served by any registry):
// the platform adapter with the one constructor the app uses.
package org.holoeverywhere.widget;

import java.util.List;
import java.util.Map;

import android.content.Context;

public class SimpleExpandableListAdapter extends android.widget.SimpleExpandableListAdapter {
	public SimpleExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
			int collapsedGroupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
	}
}
