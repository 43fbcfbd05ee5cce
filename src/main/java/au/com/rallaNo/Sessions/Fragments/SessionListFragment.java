/*
 * Lists sessions in expandable groups. The constructor sets the layout, list view id, filter flag
 * and empty text used by the base list fragment. setActionBar sets the title from a "title"
 * argument, or from tab_session when there is none, and logs a listing view. fillAdapter loads the
 * sessions between two dates, groups them with SessionGroupService into parallel group and child
 * lists, installs a GroupedSessionListAdapter and then expands selected groups.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.os.Bundle;
import android.widget.BaseExpandableListAdapter;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Sessions.Adapters.GroupedSessionListAdapter;
import au.com.rallaNo.Sessions.SessionGroupService;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Application;

public class SessionListFragment extends BaseListFragement {

    /**
     * Passed to each adapter built in fillAdapter; false unless changed.
     */
    protected boolean isShowFavourite = false;
    /**
     * Group entries from SessionGroupService, kept parallel by index to groupedSessionList;
     * setGroupExpended relies on that pairing.
     */
    protected ArrayList<Object> groupList;
    protected ArrayList<ArrayList<Session>> groupedSessionList;

    private BaseExpandableListAdapter groupedSessionListAdapter;


    public SessionListFragment() {
        layout_ResourceId = R.layout.fragment_session_list;
        listView_ResourceId = R.id.groupedSessionListView;
        isFiterEnabled = true;
        emptyTxtString = "No Session to display";
    }
    @Override
    public void setActionBar(){
        Bundle bun = getArguments();

        if (bun != null && bun.containsKey("title")) {
            String title = bun.getString("title");
            UiUtil.setTitle(this, title, true);
        } else {
            UiUtil.setTitle(this, getResources().getString(R.string.tab_session), true);
        }
        EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("entity_type", "Session Listing");
        parameter.put("entity_name", "");
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", "");
        tracker.Log(parameter);
    }

    @Override
    public void fillAdapter(Date start, Date end){
        ArrayList<Session> bl = getSessionList(start, end);
        // An empty result only hides the list; any adapter set by an earlier call stays in place.
        showListView(bl.size() > 0);
        if (bl.size() > 0) {

            SessionGroupService sessionGroup = new SessionGroupService(bl);
            // The session_list_show_date_label boolean resource is passed to the grouping step.
            sessionGroup.GenSessionGroups(getResources().getBoolean(R.bool.session_list_show_date_label));

            groupList = sessionGroup.getGroupList();
            groupedSessionList = sessionGroup.getTwoLevelsSessionList();
            groupedSessionListAdapter = new GroupedSessionListAdapter(groupList, groupedSessionList, getActivity(), getSupportFragmentManager(), isShowFavourite);
            ((org.holoeverywhere.widget.ExpandableListView)mListView).setAdapter(groupedSessionListAdapter);
            // Expansion runs after setAdapter, so that group indexes refer to the new adapter's
            // groups.
            setGroupExpended();
        }
    }

    public ArrayList<Session> getSessionList(Date start, Date end){
            return SessionSerializer.getSessions(
                    getActivity().getApplicationContext(), start, end, false, EntityHelper.GetUserTypes(getActivity()),
                    null, null, null, null);

    }
    /**
     * Expands group i only when its entry is a Session.GroupType with a null typeName and its
     * child list is not empty. Every other group stays collapsed.
     */
    private void setGroupExpended(){
        for (int i =0; i< groupList.size(); i++){

            Object obj = groupList.get(i);
            if (obj instanceof Session.GroupType){
                if (((Session.GroupType) obj).typeName == null && groupedSessionList.get(i).size()>0){
                    ((org.holoeverywhere.widget.ExpandableListView)mListView).expandGroup(i);
                }
            }

        }
    }
                                                                              
}
