/*
 * Lists every locally stored speaker in an expandable list for BaseListFragement, which supplies
 * the list view, the empty state and the expand and collapse helpers. setActionBar sets the title
 * and logs a listing view event. fillAdapter loads the speakers and builds the adapter.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.SpeakerSerializer;
import au.com.rallaNo.Sessions.Adapters.SpeakerListAdapter;
import au.com.rallaNo.entity.Speaker;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.widget.ExpandableListView;

/**
 * List of speakers
 */
public class SpeakerListFragment extends BaseListFragement {

	/**
	 * Sets the layout resource and empty-list text fields inherited from BaseListFragement.
	 */
	public SpeakerListFragment() { 
    	super();
    	this.layout_ResourceId = R.layout.fragment_speaker_list;
    	this.emptyTxtString = "No Speaker to display";
    }

	private SpeakerListAdapter adapter;
	@Override
	public void setActionBar() {
		Bundle bun = getArguments();
		// Set title bar to drawer toggle
		if (bun != null && bun.containsKey("title")) {
			String title = bun.getString("title");
			UiUtil.setTitle(this, title, true);
		} else {
			UiUtil.setTitle(
					this, 
					getResources().getString(R.string.title_actionbar_speakers),
					true);
		}
		EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());
		Map<String,String> parameter = new HashMap<String,String>();
		// Listing events send an empty entity name and id, since no single speaker is shown.
		parameter.put("entity_type", "Speaker Listing");
		parameter.put("entity_name", "");
		parameter.put("navigation_type", "Navigation");
		parameter.put("entity_id", "");
		tracker.Log(parameter);
		
		
	}
	@Override
	public void fillAdapter(Date start, Date end) {
		// Get speakers from local data
		ArrayList<Speaker> speakerList = SpeakerSerializer.getSpeakers(getActivity().getApplicationContext());
		// With no speakers, showListView(false) runs and no adapter is created, leaving adapter
		// null.
		showListView(speakerList.size() > 0);
		if 	(speakerList.size() > 0) {
			adapter = new SpeakerListAdapter(speakerList, getActivity(),getSupportFragmentManager());
			ExpandableListView expListView = (ExpandableListView) mListView;
			expListView.setAdapter(adapter);		
			// Expanding every group and then disabling collapse keeps all speakers in view.
			expandList(adapter.getGroupCount());
		    disableCollapse();
		}
	}
}
