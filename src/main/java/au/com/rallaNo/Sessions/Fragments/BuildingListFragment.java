/*
 * Lists buildings on top of BaseListFragement. The constructor chooses the layout, the list view
 * id and the empty message and turns filtering on, and onCreate reads the "ListType" argument.
 * fillAdapter uses that argument to load either all buildings or the treasure-hunt buildings. The
 * adapter is created once and afterwards only given new data, until onPause drops it.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.BuildingSerializer;
import au.com.rallaNo.Sessions.Adapters.BuildingListAdapter;
import au.com.rallaNo.entity.Building;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.widget.ListView;

public class BuildingListFragment extends BaseListFragement {

	private BuildingListAdapter adapter;

    private String listType;

    public BuildingListFragment() {
        layout_ResourceId = R.layout.fragment_building_list;
        listView_ResourceId = R.id.buildingListView;
        isFiterEnabled = true;
        emptyTxtString= "No Buildings to display";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fillAdapter compares this value with "full"; any other value selects the treasure-hunt
        // buildings.
        listType = getArguments().getString("ListType");
    }

	@Override
	public void setActionBar() {
		Bundle bun = getArguments();
    	// A "title" argument overrides the default tab_location title.
    	if (bun != null && bun.containsKey("title")) {
    		String title = bun.getString("title");
            UiUtil.setTitle(this, title, true);
        } else {
            UiUtil.setTitle(this, this.getResources().getString (R.string.tab_location), true);
        }
    	EventsTracker eventsTracker = EventsTracker.getInstance((Application)getActivity().getApplication());
    	Map<String, String> eventParameter = null;
    	eventParameter = new HashMap<String, String>();
    	// A listing event carries an empty name and id, since no single building is being shown.
    	eventParameter.put("entity_type", "Building Listing");
    	eventParameter.put("entity_name", "");
    	eventParameter.put("navigation_type", "Navigation");
    	eventParameter.put("entity_id", "");
    	eventsTracker.Log(eventParameter);
		
	}

	@Override
	public void fillAdapter(Date start, Date end) {
		ArrayList<Building> list;
        if (listType.equals("full")) {
            list = BuildingSerializer.getBuildings(getActivity().getApplicationContext());
        } else {
            list = BuildingSerializer.getTreasureHuntedBuilding(getActivity().getApplicationContext());
        }


		// An empty result switches to the empty layout with "No Buildings to display".
		showListView(list.size()> 0);
		if(list.size()> 0){
			// The first call after creation or after onPause builds the adapter and attaches it to
			// the list. Later calls hand the new list to setDateList and notify the adapter.
			if(adapter == null){
				adapter =  new BuildingListAdapter(list, getActivity(),  getSupportFragmentManager());	
				((ListView)mListView).setAdapter(adapter);
			}
			else{
				adapter.setDateList(list);
				adapter.notifyDataSetChanged();
			}
	    			
		}
    			
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dropping the adapter makes the next fillAdapter, which runs from onStart, build a new
		// one and set it on the list view again.
		adapter = null;
	}

	

	
	
	
}
