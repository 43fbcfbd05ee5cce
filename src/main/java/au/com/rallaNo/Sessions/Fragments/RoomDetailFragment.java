/*
 * Shows one room's details and the sessions held in it. onCreateView loads the room from the id in
 * the fragment arguments and inflates the layout. onStart then logs a view event, fills the room
 * text, the session running now, the room's sessions within the shared filter date range, the
 * filter hook and the map button. Closing the filter dialog reloads the sessions through doFilter,
 * which reuses sessionAdapter once it exists. mRoom and mView are set in onCreateView and read by
 * every later step, so onStart depends on onCreateView having run first.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.rallaNo.MapActivity;
import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.RoomSerializer;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Sessions.Adapters.SessionListAdapter;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.View.Filter.FilterDialogListener;
import au.com.rallaNo.View.Filter.FilterView;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.entity.Session;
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
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;

public class RoomDetailFragment extends Fragment {
	
	 private Room mRoom;
	 private View  mView; 
	 private ImageButton mLocateMapButton;
	private SessionListAdapter sessionAdapter;
	private ArrayList<Session> sessionList;
    public RoomDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	Bundle arguments = getArguments();
    	// The fragment must be created with an arguments Bundle holding the room id. With no
    	// Bundle at all this line throws a NullPointerException; if only the key is missing,
    	// getInt returns 0.
    	int roomId = arguments.getInt(Constants.arguments.roomId);
    	mRoom = RoomSerializer.getRoom(getActivity().getApplicationContext(), roomId);
    	
    	// Hands the room id to UiUtil as an extra date-time filter parameter before any view is
    	// built.
    	UiUtil.SetDateTimeFilterExtraParam(Constants.arguments.roomId, new Integer(mRoom.Id));
    	
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        mView =  inflater.inflate(R.layout.fragment_room_detail, container, false);
        return mView;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// Runs on every onStart, so returning to this fragment from another screen logs the room
    	// view again.
    	EventsTracker mEvent=EventsTracker.getInstance((Application)  getActivity().getApplication());
    	Map<String, String> parameter = new HashMap<String, String>();
    	parameter.put("entity_type", "Room");
    	parameter.put("entity_name", mRoom.Name);
    	parameter.put("navigation_type", "Navigation");
    	parameter.put("entity_id", String.valueOf(mRoom.Id));
    	mEvent.Log(parameter);    	
    	
    	View imageFrameLayout = mView.findViewById(R.id.imageBox);
    	ImageView roomImage = (ImageView)mView.findViewById(R.id.imgRoom);
    	ProgressBar imageProgress = (ProgressBar)mView.findViewById(R.id.imgLoadProgress);        	
    	        	         
        UiUtil.bindTextView((TextView) mView.findViewById(R.id.name), mRoom.Name);
        UiUtil.bindTextView((TextView) mView.findViewById(R.id.roomInfo), mRoom.Direction);        
        UiUtil.bindTextView((TextView) mView.findViewById(R.id.roomDesc), mRoom.Description);
        
        
        //on now session
        bindOnNowSession();

        // later room session or current day room sessions
        bindSessionList();

        // Runs on every onStart, so the filter listener is replaced each time rather than stacked.
        bindFilter();
        
     // on locate map button click
        mLocateMapButton = (ImageButton)mView.findViewById(R.id.btnMap);
        mLocateMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			
				// Only a room with a positive MapId opens the map; a room with MapId 0 or below
				// ignores the tap.
				if (mRoom.MapId>0) {
					Bundle b = new Bundle();
					b.putString("stand", mRoom.Description);
					b.putString("id", String.valueOf(mRoom.Id));
					// Every extra is put as a String, so MapActivity receives the pin coordinates
					// and ids as text; an int PinX of 120 becomes "120".
					b.putString("xCord",String.valueOf(mRoom.PinX));
					b.putString("yCord", String.valueOf(mRoom.PinY));
					b.putString("name", mRoom.Name);
					b.putString("type", "room");				
					String mapId = String.valueOf(mRoom.MapId);
					b.putString("mapId", mapId);

					if (!mapId.equals("")) {
						Intent intent = new Intent(getActivity().getApplicationContext(),
								MapActivity.class);
						// The activity is started from the application context rather than an
						// Activity, and Android requires FLAG_ACTIVITY_NEW_TASK in that case.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						b.putString("from", "room");
						intent.putExtras(b);
						getActivity().getApplicationContext().startActivity(intent);
					}
				}
			
			}
		});
    }

    @Override
    public void onStop() {
    	super.onStop();
    }

    /**
     * Loads the room's sessions with null start and end dates and shows the first one, in the
     * order returned, for which isSessionOnNow is true. If none is running, the whole on-now
     * layout is hidden.
     */
    private void bindOnNowSession(){
        // get onnow session
        View onNowSessionView = mView.findViewById(R.id.onNowSessionLayout);
        Session onNowSession = null;

        ArrayList<Session> temSessionList = SessionSerializer.getSessions(getActivity().getApplicationContext(),
                null, null,
                false,
                EntityHelper.GetUserTypes(getActivity()),
                null,
                null,
                mRoom.Id,
                null);

        // The loop runs only when the serializer returned a list; a null result leaves
        // onNowSession null, which hides the layout.
        if(temSessionList != null){
            for(Session ss : temSessionList){
                if(ss.isSessionOnNow()){
                    onNowSession = ss;
                    break;
                }
            }
        }

        if(onNowSession != null){
            UiUtil.bindTextView((TextView) mView.findViewById(R.id.sessionName), onNowSession.Name);
            UiUtil.bindTextView((TextView) mView.findViewById(R.id.sessionTime), EntityHelper.getSessionTime(onNowSession));
        }else{
            onNowSessionView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the static FilterView.StartDate and EndDate, so the range shown here matches the one
     * last picked on any screen that uses FilterView. If no session matches, no adapter is
     * created; doFilter later creates it if needed.
     */
    private void bindSessionList(){
        ArrayList<Session> sessionList = SessionSerializer.getSessions(getActivity().getApplicationContext(),
                FilterView.StartDate,
                FilterView.EndDate,
                false,
                EntityHelper.GetUserTypes(getActivity()),
                null,
                null,
                mRoom.Id,
                null);
        if(sessionList.size() > 0){

            Collections.sort(sessionList, Comparators.SessionSortOrderComparator);

            ListView listSession = (ListView) mView.findViewById(R.id.sessionList);
            sessionAdapter = new SessionListAdapter(sessionList, getActivity(),  getSupportFragmentManager(),false);
            UiUtil.bindListView(sessionList, listSession, sessionAdapter, null);
            // Called after the adapter is bound, so it works on the rows of the new list.
            UiUtil.setListViewHeightBasedOnChildren(listSession, 50);
        }
    }

    private void bindFilter(){
        FilterView filterView = (FilterView) mView.findViewById(R.id.datetimeFilter);
        if(filterView != null){
            filterView.setFilterDialogListener(new FilterDialogListener() {
                @Override
                public void OnDialogClose(Date startDate, Date endDate) {
                        doFilter(startDate, endDate);
                }
            });
        }
    }

    /**
     * Queries the room's sessions again for the dates picked in the dialog and sorts them the same
     * way as bindSessionList.
     */
    private void doFilter(Date start, Date end){
        ArrayList<Session> filteredLList = SessionSerializer.getSessions(getActivity().getApplicationContext(),
                start,
                end,
                false,
                EntityHelper.GetUserTypes(getActivity()),
                null,
                null,
                mRoom.Id,
                null);

        Collections.sort(filteredLList, Comparators.SessionSortOrderComparator);

        ListView listSession = (ListView) mView.findViewById(R.id.sessionList);
        // The adapter is null when the first load found no sessions. In that case a new one is
        // built and bound here. Otherwise the existing adapter's data is swapped in place. An
        // empty filtered list still replaces the data, which clears the shown rows.
        if(sessionAdapter != null){
            sessionAdapter.setDateList(filteredLList);
            sessionAdapter.notifyDataSetChanged();
            UiUtil.setListViewHeightBasedOnChildren(listSession, 50);
        }else{
            sessionAdapter = new SessionListAdapter(filteredLList, getActivity(), getSupportFragmentManager(), false);
            UiUtil.bindListView(filteredLList, listSession, sessionAdapter, null);
            UiUtil.setListViewHeightBasedOnChildren(listSession, 50);
        }

    }

}
