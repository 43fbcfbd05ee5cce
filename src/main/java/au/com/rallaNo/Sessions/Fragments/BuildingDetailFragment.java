/*
 * Shows one building. onCreateView loads the building named by the locationId argument, gathers
 * the rooms of all its floor plans into mRooms, and inflates the layout. onStart logs a navigation
 * event with the building's name and id, binds the name and description, and lists the rooms
 * through RoomListInBuildingAdapter, hiding the list when there are none. onStart relies on
 * mBuilding, mRooms and mView having been set by onCreateView.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.BuildingSerializer;
import au.com.rallaNo.Sessions.Adapters.RoomListInBuildingAdapter;
import au.com.rallaNo.Sessions.Adapters.SessionListAdapter;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.entity.Building;
import au.com.rallaNo.entity.Map;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;

public class BuildingDetailFragment extends Fragment {
	
	private ArrayList<Room> mRooms;
	private ArrayList<Session> sessionList;
	private Building mBuilding;
	private View mView;
	private ListView mListView;
	private SessionListAdapter sessionAdapter;
	private ImageButton mLocateMapButton;

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
	
		Bundle arguments = getArguments();
		// Requires an arguments bundle carrying Constants.arguments.locationId, whose value is
		// used as the building id.
		int buildingId = arguments.getInt(Constants.arguments.locationId);
		mBuilding = BuildingSerializer.getBuilding(getActivity().getApplicationContext(), buildingId);
		mRooms = new ArrayList<Room>();
		// Rooms are concatenated in floor-plan order; a floor plan whose Rooms list is null or
		// empty adds nothing.
		for (Map floorPlan : mBuilding.floorPlans)
		{
			if (floorPlan.Rooms != null && floorPlan.Rooms.size() > 0)
			{
				mRooms.addAll(floorPlan.Rooms);
			}
		}
		
		mView = inflater.inflate(R.layout.fragment_building_detail, container, false); 
		
		return mView;
	}	

	@Override
	public void onStart() {
		super.onStart();
		EventsTracker eventsTracker = EventsTracker.getInstance((Application)getActivity().getApplication());
		java.util.Map<String, String> eventParameter = null;
		// The event identifies the building by its Name and by its Id converted to a string.
		eventParameter = new HashMap<String, String>();
		eventParameter.put("entity_type", "Building");
		eventParameter.put("entity_name", mBuilding.Name);
		eventParameter.put("navigation_type", "Navigation");
		eventParameter.put("entity_id", String.valueOf(mBuilding.Id));
		eventsTracker.Log(eventParameter);	
		View linImage = mView.findViewById(R.id.imageBox);
		ImageView imgRoom = (ImageView) mView.findViewById(R.id.imgRoom);
		ProgressBar mProgressBar = (ProgressBar) mView.findViewById(R.id.imgLoadProgress);
		
		UiUtil.bindTextView(((TextView) mView.findViewById(R.id.name)), mBuilding.Name);
		UiUtil.bindTextView(((TextView) mView.findViewById(R.id.buildingInfo)), mBuilding.Description);
		
		mListView = (ListView) mView.findViewById(R.id.roomList);
		// With no rooms the list is hidden rather than shown empty.
		if (mRooms.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
			// A new adapter is built on every onStart, so returning to the fragment binds the room
			// list again.
			RoomListInBuildingAdapter roomListAdapter = new RoomListInBuildingAdapter(mRooms, getActivity(),  getSupportFragmentManager());
			mListView.setAdapter(roomListAdapter);			
		}
		else
		{
			mListView.setVisibility(View.GONE);
		}
	}	
	
	@Override
	public void onStop() {
		super.onStop();	
	}
}
