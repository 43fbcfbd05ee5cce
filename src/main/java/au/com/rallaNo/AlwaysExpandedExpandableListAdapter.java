package au.com.rallaNo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleExpandableListAdapter whose groups stay expanded once the list has expanded them: a
 * group is always drawn with the expanded group layout, and its header takes taps itself, so the
 * list never collapses it.
 */
public class AlwaysExpandedExpandableListAdapter extends SimpleExpandableListAdapter {

	public AlwaysExpandedExpandableListAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
			int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo,
				childData, childLayout, childFrom, childTo);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = super.getGroupView(groupPosition, true, convertView, parent);
		v.setClickable(true);
		return v;
	}
}
