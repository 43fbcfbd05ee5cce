/*
 * Lists rooms on a BaseListFragement screen. The constructor picks the layout, the list view id
 * and the empty-list text, and turns on date filtering. setActionBar and fillAdapter are overrides
 * that the base class calls. fillAdapter loads rooms for a date range and the user's types,
 * toggles between the list and the empty state, and then either creates the adapter or refreshes
 * the one it has. onPause drops the adapter, so the next fill after resuming builds a new adapter
 * and sets it on the list view.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.RoomSerializer;
import au.com.rallaNo.Sessions.Adapters.RoomListAdapter;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Application;
import org.holoeverywhere.widget.ListView;

public class RoomListFragment extends BaseListFragement {

    private RoomListAdapter adapter;

    public RoomListFragment(){
        super();
        layout_ResourceId = R.layout.fragment_room_list;
        listView_ResourceId = R.id.roomListView;
        isFiterEnabled = true;
        emptyTxtString="No Room to display";

    }


    @Override
    public void setActionBar() {

        String title = "";
        Bundle bun = getArguments();
        // A "title" argument overrides the title; without arguments, or without that key, the
        // tab_room string resource is used.
        if(bun != null && bun.containsKey("title")){
            title = bun.getString("title");
            UiUtil.setTitle(this, title, true);
        }else{
            UiUtil.setTitle(this, getResources().getString(R.string.tab_room), true);
        }


    	// Logs a listing view with an empty name and id each time setActionBar runs.
    	EventsTracker mEvent=EventsTracker.getInstance((Application)  getActivity().getApplication());
    	Map<String, String> parameter = new HashMap<String, String>();
    	parameter.put("entity_type", "Room Listing");
    	parameter.put("entity_name", "");
    	parameter.put("navigation_type", "Navigation");
    	parameter.put("entity_id", "");
    	mEvent.Log(parameter);
    	
    }
    @Override
    public void fillAdapter(Date sDate, Date eDate) {
        ArrayList<Room> list = RoomSerializer.getRooms(getActivity().getApplicationContext(),
                sDate,
                eDate,
                false,
                EntityHelper.GetUserTypes(getActivity())
        );

        // Shows the empty state when no room matches. The adapter is left untouched in that case,
        // so an existing adapter keeps its old rows.
        showListView(list.size() > 0);
        if(list.size() > 0){
            if (adapter == null) {
                adapter = new RoomListAdapter(list, getActivity(), getSupportFragmentManager());
                ((ListView)mListView).setAdapter(adapter);
            }else{
                adapter.setDateList(list);
                adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing the adapter makes the next fillAdapter call create a fresh adapter and attach
        // it to mListView instead of updating a detached one.
        adapter = null;
    }
}
