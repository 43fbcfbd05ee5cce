// Stand-in for HoloEverywhere's ExpandableListView (library not served by any registry): only the
// members this app calls. As the app casts its ListView to it, it is a ListView that shows an
// ExpandableListAdapter as a flat list: each group row, followed by its children while expanded.
// A click on a group row expands or collapses it.
package org.holoeverywhere.widget;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;

/**
 * Turns flat list rows into packed group and child positions by walking the groups in order and
 * skipping the children of groups in the expanded set, and feeds the platform ListView through the
 * inner FlatAdapter. Unlike the platform class, expanding or collapsing here never calls the
 * adapter's onGroupExpanded or onGroupCollapsed, and there are no group or child click listeners.
 */
public class ExpandableListView extends ListView {
	public interface OnGroupExpandListener {
		void onGroupExpand(int groupPosition);
	}

	public interface OnGroupCollapseListener {
		void onGroupCollapse(int groupPosition);
	}

	private static final long CHILD_FLAG = 1L << 63;
	/** Packed position of a row that is neither group nor child (a header or footer). */
	private static final long NULL_POSITION = 0xFFFFFFFFL;

	private ExpandableListAdapter mAdapter;
	private final Set<Integer> mExpanded = new HashSet<Integer>();
	private final FlatAdapter mFlatAdapter = new FlatAdapter();
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mFlatAdapter.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			mFlatAdapter.notifyDataSetInvalidated();
		}
	};
	private OnGroupExpandListener mOnGroupExpandListener;
	private OnGroupCollapseListener mOnGroupCollapseListener;

	public ExpandableListView(Context context) {
		super(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static int getPackedPositionGroup(long packedPosition) {
		return packedPosition == NULL_POSITION ? -1 : (int) ((packedPosition & ~CHILD_FLAG) >>> 32);
	}

	public static int getPackedPositionChild(long packedPosition) {
		return (packedPosition & CHILD_FLAG) == 0 ? -1 : (int) packedPosition;
	}

	/** Packed position of the list row at flatListPosition (headers count as rows). */
	public long getExpandableListPosition(int flatListPosition) {
		int position = flatListPosition - getHeaderViewsCount();
		if (mAdapter == null || position < 0) {
			return NULL_POSITION;
		}
		for (int group = 0; group < mAdapter.getGroupCount(); group++) {
			if (position == 0) {
				return (long) group << 32;
			}
			position--;
			if (mExpanded.contains(group)) {
				int children = mAdapter.getChildrenCount(group);
				if (position < children) {
					return CHILD_FLAG | ((long) group << 32) | position;
				}
				position -= children;
			}
		}
		return NULL_POSITION;
	}

	public void setAdapter(ExpandableListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mExpanded.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		super.setAdapter(mFlatAdapter);
	}

	/** Group rows here carry no indicator, which is what the app asks for (null). */
	public void setGroupIndicator(Drawable groupIndicator) {
	}

	/** Child rows here are divided like all rows, which is what the app asks for (null). */
	public void setChildDivider(Drawable childDivider) {
	}

	public void setOnGroupExpandListener(OnGroupExpandListener listener) {
		mOnGroupExpandListener = listener;
	}

	public void setOnGroupCollapseListener(OnGroupCollapseListener listener) {
		mOnGroupCollapseListener = listener;
	}

	public boolean expandGroup(int groupPosition) {
		return expandGroup(groupPosition, false);
	}

	/**
	 * The animate flag is ignored here, unlike the platform method, which can animate the newly
	 * shown children into view.
	 */
	public boolean expandGroup(int groupPosition, boolean animate) {
		if (!mExpanded.add(groupPosition)) {
			return false;
		}
		mFlatAdapter.notifyDataSetChanged();
		if (mOnGroupExpandListener != null) {
			mOnGroupExpandListener.onGroupExpand(groupPosition);
		}
		return true;
	}

	public boolean collapseGroup(int groupPosition) {
		if (!mExpanded.remove(groupPosition)) {
			return false;
		}
		mFlatAdapter.notifyDataSetChanged();
		if (mOnGroupCollapseListener != null) {
			mOnGroupCollapseListener.onGroupCollapse(groupPosition);
		}
		return true;
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		long packed = getExpandableListPosition(position);
		// Child rows go to the plain item click listener here, whereas the platform class hands
		// child clicks to its child click listener rather than to OnItemClickListener.
		if (packed == NULL_POSITION || getPackedPositionChild(packed) >= 0) {
			return super.performItemClick(view, position, id);
		}
		int group = getPackedPositionGroup(packed);
		playSoundEffect(SoundEffectConstants.CLICK);
		if (!collapseGroup(group)) {
			expandGroup(group);
		}
		return true;
	}

	/** The groups and the children of expanded groups as one list. */
	private class FlatAdapter extends BaseAdapter {
		private long positionOf(int position) {
			return getExpandableListPosition(position + getHeaderViewsCount());
		}

		@Override
		public int getCount() {
			if (mAdapter == null) {
				return 0;
			}
			int count = mAdapter.getGroupCount();
			for (int group : mExpanded) {
				if (group < mAdapter.getGroupCount()) {
					count += mAdapter.getChildrenCount(group);
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			long packed = positionOf(position);
			int group = getPackedPositionGroup(packed);
			int child = getPackedPositionChild(packed);
			return child < 0 ? mAdapter.getGroup(group) : mAdapter.getChild(group, child);
		}

		@Override
		public long getItemId(int position) {
			long packed = positionOf(position);
			int group = getPackedPositionGroup(packed);
			int child = getPackedPositionChild(packed);
			return child < 0 ? mAdapter.getGroupId(group) : mAdapter.getChildId(group, child);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter != null && mAdapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getPackedPositionChild(positionOf(position)) < 0 ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			long packed = positionOf(position);
			int child = getPackedPositionChild(packed);
			return child < 0 || mAdapter.isChildSelectable(getPackedPositionGroup(packed), child);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			long packed = positionOf(position);
			int group = getPackedPositionGroup(packed);
			int child = getPackedPositionChild(packed);
			if (child < 0) {
				return mAdapter.getGroupView(group, mExpanded.contains(group), convertView, parent);
			}
			return mAdapter.getChildView(group, child, child == mAdapter.getChildrenCount(group) - 1, convertView, parent);
		}
	}
}
