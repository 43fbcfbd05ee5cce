/*
 * Shows streams for a date range in an expandable list, sets the action bar title and logs a
 * listing event. The constructor sets the fields the base class reads for layout, list view,
 * filtering and empty text. fillAdapter loads streams for the user's types and either builds the
 * adapter or refreshes the existing one. Setting the adapter to null in onPause makes the next
 * fill after resuming build a new adapter, expand its groups and disable collapsing again.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.StreamSerializer;
import au.com.rallaNo.Sessions.Adapters.StreamListAdapter;
import au.com.rallaNo.entity.Stream;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.widget.ExpandableListView;

public class StreamListFragment extends BaseListFragement {

	private StreamListAdapter adapter;

	public StreamListFragment() {
		layout_ResourceId = R.layout.fragment_stream_list;
		listView_ResourceId = R.id.streamExpendableListView;
		isFiterEnabled = true;
		emptyTxtString = "No Stream to display";
	}

	@Override
	public void setActionBar() {
		Bundle bun = getArguments();
		// Uses the tab_feature string unless the caller passed a "title" argument.
		if (bun == null || !bun.containsKey("title")) {
			UiUtil.setTitle(this, getResources().getString(R.string.tab_feature), true);

		} else {
			String title = bun.getString("title");
			UiUtil.setTitle(this, title, true);

		}
		
		// A listing-level event has no single entity, so name and id are sent as empty strings.
		final EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());
		Map<String, String> parameter = new HashMap<String, String>();
		parameter.put("entity_type", "Stream Listing");
		parameter.put("entity_name", "");
		parameter.put("navigation_type", "Navigation");
		parameter.put("entity_id","");
		tracker.Log(parameter);
		
		
	}



	@Override
	public void fillAdapter(Date startDate, Date endDate) {

		ArrayList<Stream> list = StreamSerializer.getStreams(getActivity()
				.getApplicationContext(), startDate, endDate, false, EntityHelper.GetUserTypes(getActivity()));
		// An empty result only hides the list; the adapter is not reset, so it keeps its earlier
		// rows.
		showListView(list.size() > 0);
		if (list.size() > 0) {
			if(adapter == null){
			adapter = new StreamListAdapter(list, getActivity(),
					getSupportFragmentManager(), true);
			((ExpandableListView) mListView).setAdapter(adapter);
			// Groups are expanded and collapsing disabled only when the adapter is first created;
			// later refreshes keep that state.
			expandList(adapter.getGroupCount());
			disableCollapse();
			}
			else{
				adapter.resetList(list);
				adapter.notifyDataSetChanged();
			}
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		adapter = null;
	}

}
