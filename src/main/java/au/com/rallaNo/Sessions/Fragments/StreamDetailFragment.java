package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import au.com.rallaNo.MainFragmentActivity;
import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Serializer.StreamSerializer;
import au.com.rallaNo.Sessions.Adapters.GroupedSessionListAdapter;
import au.com.rallaNo.Sessions.Adapters.SessionListAdapter;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.SessionGroupService;
import au.com.rallaNo.View.Filter.FilterDialogListener;
import au.com.rallaNo.View.Filter.FilterView;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Stream;
import au.com.rallaNo.util.Comparators;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * Fragment to display details accessed from a Stream
 */
public class StreamDetailFragment extends Fragment {
	
	/** Fragment's View */
	private View mView;
	private Stream mStream;
	private SessionListAdapter sessionAdapter;
	private ArrayList<Object> groupList;
    private ArrayList<ArrayList<Session>> groupedSessionList;
    private ListView otherList;
    private BaseExpandableListAdapter groupedSessionListAdapter;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(
				R.layout.fragment_stream_detail, container, false);
		
		Bundle arguments = getArguments();
		
		// Get stream id from fragment arguments (passed in when fragment
		// instantiated)			
		int streamId = arguments.getInt(Constants.arguments.streamId);

		// Get full stream from local data using stream id (from argument)
		mStream = StreamSerializer.getStream(
				getActivity().getApplicationContext(),
				streamId);
		
		// The filter extra parameter is set as soon as the stream is loaded, before any view is
		// bound.
		UiUtil.SetDateTimeFilterExtraParam(Constants.arguments.streamId, mStream.Id);
		
		// Set title bar to drawer toggle if coming from the event menu.
		if(arguments.containsKey("fromMainActivity") 
				&& arguments.getBoolean("fromMainActivity")) {
			
			((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
		}
		
		return mView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Logging and binding run in onStart, so they repeat each time the fragment becomes
		// visible. The adapters and filter listener are rebuilt each time as well.
		EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());
		Map<String,String> parameter = new HashMap<String,String>();
		parameter.put("entity_type", "Stream");
		parameter.put("entity_name", mStream.name);
		parameter.put("navigation_type", "Navigation");
		parameter.put("entity_id", String.valueOf(mStream.Id));
		tracker.Log(parameter);
		
		// Get views from the layout
    	View  imageBox = mView.findViewById(R.id.imageBox);  
		ProgressBar pbar = (ProgressBar) mView.findViewById(R.id.imgLoadProgress);
		ImageView imgStream = (ImageView) mView.findViewById(R.id.imgStream);
		
		UiUtil.bindImage(
				getActivity(),
				mStream.ImageUrl, 
				imgStream, 
				pbar,
				imageBox);
		UiUtil.bindTextView((TextView) mView.findViewById(R.id.name), mStream.name);
		UiUtil.bindTextView((TextView) mView.findViewById(R.id.streamDesc), mStream.Description);

		// Make the session list
		otherList = (ListView) mView.findViewById(R.id.sessionList);

		// Portal style shows one list: the stream's sessions within the filter range, placed in
		// the on-now list. The other branch splits the sessions into on-now and not-now lists.
		if (this.getResources().getBoolean(R.bool.portal_img_style)) {
			// Add any sessions from this Stream to the list
			ArrayList<Session> sessionList = SessionSerializer.getSessions(
					getActivity().getApplicationContext(),
					FilterView.StartDate,
					FilterView.EndDate,
					false, // exclude private sessions => NO
					EntityHelper.GetUserTypes(getActivity()), // only include a session if user has type
					Integer.valueOf(mStream.Id), 
					null, 	// all VenueIds
					null,	// all SessionTypeIds
					null);	// all SpeakerIds
			
			ListView onNowList = (ListView) mView.findViewById(R.id.onNowList);
			if (sessionList.size() > 0) {
				Collections.sort(sessionList, Comparators.SessionSortOrderComparator);
				 // No need for group label and On Now indicator for the stream/category.
				 SessionListAdapter	adapter = new SessionListAdapter(sessionList, getActivity(),getSupportFragmentManager(), true);
				 UiUtil.bindListView(sessionList, onNowList, adapter, null);
			}	
		} else {
			// Add any sessions from this Stream to the list
			ArrayList<Session> notNowSessionList = SessionSerializer.getSessions(
					getActivity().getApplicationContext(),
					null, // no start date
					null, // no end date			
					false, // exclude private sessions => NO
					EntityHelper.GetUserTypes(getActivity()), // only include a session if user has type
					Integer.valueOf(mStream.Id), 
					null, 	// all VenueIds
					null,	// all SessionTypeIds
					null);	// all SpeakerIds

			// Removing an item shifts the later items down, so count is refreshed and i is stepped
			// back to recheck the same index. For example, with [A(now), B], A is removed, count
			// becomes 1, and i returns to 0 to check B.
			int count = notNowSessionList.size();
			ArrayList<Session> onNowSessions = new ArrayList<Session>();
			for (int i=0; i<count; i++) {
				Session ss = notNowSessionList.get(i);        	
				if (ss.isSessionOnNow()) {
					onNowSessions.add(ss);
					notNowSessionList.remove(i);
					count = notNowSessionList.size();
					i--;
				}
			}
			// The on-now list is filled from sessions on any date, so a running session shows even
			// when it falls outside the user's date range.
			ListView onNowList = (ListView) mView.findViewById(R.id.onNowList);
			if (onNowSessions.size() > 0) {
				Collections.sort(onNowSessions, Comparators.SessionSortOrderComparator);
				 // No need for group label and On Now indicator for the stream/category.
				 SessionListAdapter	adapter = new SessionListAdapter(onNowSessions, getActivity(),getSupportFragmentManager(), true);
				 UiUtil.bindListView(onNowSessions, onNowList, adapter, null);
			}
			
			// Add NOT Now sessions to Other List
			{
				// This query is restricted to the user's date range, and on-now sessions are
				// removed so none appears in both lists.
				notNowSessionList = SessionSerializer.getSessions(
						getActivity().getApplicationContext(),
						FilterView.StartDate, // start date currently set by user
						FilterView.EndDate, // end date currently set by user			
						false, // exclude private sessions => NO
						EntityHelper.GetUserTypes(getActivity()), // only include a session if user has type
						Integer.valueOf(mStream.Id), 
						null, 	// all VenueIds
						null,	// all SessionTypeIds
						null);	// all SpeakerIds
				
				count = notNowSessionList.size();
				for (int i=0; i<count; i++) {
					Session ss = notNowSessionList.get(i);        	
					if (ss.isSessionOnNow()) {
						notNowSessionList.remove(i);
						count = notNowSessionList.size();
						i--;
					}
				}
				
				
				// With no remaining sessions, the grouped list gets no adapter and its listeners
				// are not set.
				if (notNowSessionList.size() > 0) {
					SessionGroupService service = new SessionGroupService(notNowSessionList);
			        service.GenSessionGroups(this.getResources().getBoolean(R.bool.session_list_show_date_label));
					
			        groupList = service.getGroupList();
			        groupedSessionList = service.getTwoLevelsSessionList();
			        
			        // Sessions are grouped, but should not be marked as private.
			        
			        groupedSessionListAdapter = new GroupedSessionListAdapter(groupList, groupedSessionList, 
			        															getActivity(),
			        															getSupportFragmentManager(), false); 
					((ExpandableListView) otherList).setAdapter(groupedSessionListAdapter); 
					UiUtil.setListViewHeightBasedOnChildren(otherList,80);
					((ExpandableListView) otherList).setOnGroupExpandListener(groupExpanded);
					((ExpandableListView) otherList).setOnGroupCollapseListener(groupCollapsed);
				}
			}		
		}
		
		// Setup FilterView to rebuild the grouped session list when the date range changes.
		FilterView filterView = (FilterView) mView.findViewById(R.id.datetimeFilter);	
		if (filterView != null) {
			filterView.setFilterDialogListener(new FilterDialogListener() {
				@Override
				public void OnDialogClose(Date start, Date end) {
					doFilter(start, end);
				}
			});
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * In portal style the single session list is rebuilt for the new range. Otherwise only the
	 * grouped not-now list is rebuilt, and the on-now list is left as it was.
	 */
	private void doFilter(Date start, Date end) {
		// Add any sessions from this Stream to the list
		ArrayList<Session> notNowSessionList = SessionSerializer.getSessions(
				getActivity().getApplicationContext(),
				start, // start date currently set by user
				end, // end date currently set by user			
				false, // exclude private sessions => NO
				EntityHelper.GetUserTypes(getActivity()), // only include a session if user has type
				Integer.valueOf(mStream.Id), 
				null, 	// all VenueIds
				null,	// all SessionTypeIds
				null);	// all SpeakerIds

		if (this.getResources().getBoolean(R.bool.portal_img_style)) {
			ListView onNowList = (ListView) mView.findViewById(R.id.onNowList);
			Collections.sort(notNowSessionList, Comparators.SessionSortOrderComparator);
			SessionListAdapter adapter = new SessionListAdapter(notNowSessionList, getActivity(), getSupportFragmentManager(), true);
			UiUtil.bindListView(notNowSessionList, onNowList, adapter, null);
			return;
		}

		// Don't show any On Now above the expandable list.
		int count = notNowSessionList.size();
		for (int i=0; i<count; i++) {
			Session ss = notNowSessionList.get(i);        	
			if (ss.isSessionOnNow()) {
				notNowSessionList.remove(i);
				count = notNowSessionList.size();
				i--;
			}
		}
		
		SessionGroupService service = new SessionGroupService(notNowSessionList);
        service.GenSessionGroups(this.getResources().getBoolean(R.bool.session_list_show_date_label));
		
        groupList = service.getGroupList();
        groupedSessionList = service.getTwoLevelsSessionList();
        
        // Sessions are grouped, but should not be marked as private.
        
        groupedSessionListAdapter = new GroupedSessionListAdapter(groupList, groupedSessionList, 
        															getActivity(),
        															getSupportFragmentManager(), false); 
		((ExpandableListView) otherList).setAdapter(groupedSessionListAdapter); 
		UiUtil.setListViewHeightBasedOnChildren(otherList,80);
		((ExpandableListView) otherList).setOnGroupExpandListener(groupExpanded);
		((ExpandableListView) otherList).setOnGroupCollapseListener(groupCollapsed);
	}
	
	/**
	 * The list has a fixed height, so expanding a group must grow it by hand. Each child adds its
	 * measured height plus 70, so 3 children of 50 add 3 × (50 + 70) = 360.
	 */
	ExpandableListView.OnGroupExpandListener groupExpanded = new ExpandableListView.OnGroupExpandListener() {

        @Override
        public void onGroupExpand(int groupPosition) {
            int conHeight = otherList.getHeight();
            int totalHeight = 0;
            for (int i = 0; i < groupedSessionListAdapter.getChildrenCount(groupPosition); i++) {
                View item = groupedSessionListAdapter.getChildView(groupPosition, i, false, null, null);
                // A measure spec of 0 means UNSPECIFIED, so each child reports its natural height.
                item.measure(0, 0);
                totalHeight = totalHeight + item.getMeasuredHeight()+70;
            }

            ViewGroup.LayoutParams params = otherList.getLayoutParams();
            params.height = conHeight + totalHeight;
            otherList.setLayoutParams(params);
        }
    };

    /**
     * This mirrors the expand listener and subtracts the same amount, so expanding and then
     * collapsing the same group returns the list to its earlier height.
     */
    ExpandableListView.OnGroupCollapseListener groupCollapsed = new ExpandableListView.OnGroupCollapseListener() {

        @Override
        public void onGroupCollapse(int groupPosition) {
             int conHeight = otherList.getHeight();
            int totalHeight = 0;
            for (int i = 0; i < groupedSessionListAdapter.getChildrenCount(groupPosition); i++) {
                View item = groupedSessionListAdapter.getChildView(groupPosition, i, false, null, null);
                item.measure(0, 0);
                totalHeight = totalHeight + item.getMeasuredHeight()+70;
            }

            ViewGroup.LayoutParams params = otherList.getLayoutParams();
            params.height = conHeight - totalHeight;
            otherList.setLayoutParams(params);
        }
    };

}
