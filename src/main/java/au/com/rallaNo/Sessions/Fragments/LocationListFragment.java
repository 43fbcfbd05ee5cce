/*
 * Shows all locations in a vertical RecyclerView. onCreateView inflates the layout and sets the
 * title from a "title" argument, falling back to the location tab string. It then logs a listing
 * event and loads the list with no dates through fillAdapter. fillAdapter queries the locations
 * for the given dates and user types and replaces the adapter, so it can also be called again
 * later with a range.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import au.com.rallaNo.LocationListRecyclerAdapter;
import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.LocationSerializer;
import au.com.rallaNo.entity.Location;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.SharedPreferences;

public class LocationListFragment extends Fragment {

	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private LocationListRecyclerAdapter mLocationListRecyclerAdapter;
	private View mView;
    private SharedPreferences mSettingPref;

	/**
	 * An empty public constructor lets the system recreate the fragment.
	 */
	public LocationListFragment(){}
	
	/**
	 * The onCreateView method is called when Fragment should create its View object hierarchy, either dynamically or via XML layout inflation. 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		mView = inflater.inflate(R.layout.fragment_location_list, container, false);

        mSettingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences),Context.MODE_PRIVATE);

		recyclerView = (RecyclerView) mView.findViewById(R.id.recycler_view_locations);
		
		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);

        Bundle bun = getArguments();
        // Use the title passed in the arguments, if any
        if(bun != null && bun.containsKey("title")){
            String val = bun.getString("title");
            UiUtil.setTitle(this, val, true);

        }else{
            UiUtil.setTitle(this,getResources().getString(R.string.tab_location),true);
        }

		/* Events tracking */
		EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());        
        Map<String, String> parameter = new HashMap<String, String>();        
        parameter.put("entity_type", "Location Listing");
        parameter.put("entity_name", "");
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", ""); 
        tracker.Log(parameter);

		// The first load passes null for both dates.
		fillAdapter(null, null);
		
		return mView;
	}

	/**
	 * Builds a fresh adapter on every call instead of updating the old one; recyclerView must
	 * already be set, so it only works after onCreateView.
	 */
	public void fillAdapter(Date b, Date e){

		ArrayList<Location> list = LocationSerializer.getLocations(getActivity().getApplicationContext(), b, e, false, EntityHelper.GetUserTypes(getActivity()));

		// The fragment manager is handed to the adapter along with the activity and the location
		// list.
		FragmentManager fragmentManager = getFragmentManager();

		mLocationListRecyclerAdapter = new LocationListRecyclerAdapter(getActivity(), fragmentManager, list);
		recyclerView.setAdapter(mLocationListRecyclerAdapter);
	}
}
