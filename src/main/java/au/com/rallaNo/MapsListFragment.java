/*
 * Lists the stored maps in an expandable list with every group expanded. Each map is a group
 * header with its name and description, plus one child row for its thumbnail. A find button opens
 * the map search screen. onCreateView only inflates and keeps the root layout. onStart does the
 * rest each time the fragment starts: it logs a page view, sets the action bar title, wires the
 * button, rebuilds the list data from MapSerializer and attaches a new MapsExpandableListAdapter.
 */
package au.com.rallaNo;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import au.com.rallaNo.Serializer.MapSerializer;
import au.com.rallaNo.ShopMap.MapSearchFragment;
import au.com.rallaNo.util.EventsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ExpandableListView;

public class MapsListFragment extends Fragment {
    private static final boolean DEBUG = true;
    private static final String TAG = "MapsListFragment";

    private MapsExpandableListAdapter mMapExpandableListAdapter;
    private ExpandableListView mMapExpandableListView;
    private Button mFindButton;
    private LinearLayout mFragmentLinearLayout;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_maps_list, container, false);
        // Kept so that onStart can find the list and button, which are looked up there rather than
        // here.
        mFragmentLinearLayout = (LinearLayout) mView.findViewById(R.id.linearLayoutFragment);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        {
            // Tracking the page
            EventsTracker tracker = EventsTracker.getInstance((Application) getActivity()
                    .getApplication());
            Map<String, String> parameter = new HashMap<String, String>();
            parameter.put("entity_type", "Map List");
            parameter.put("entity_name", "");
            parameter.put("navigation_type", "Navigation");
            parameter.put("entity_id", "");
            tracker.Log(parameter);
        }

        Bundle bun = this.getArguments();
        // getArguments is dereferenced directly, so the creator of this fragment has to set an
        // arguments bundle. Without a "title" key the bar shows "Maps".
        if (bun.containsKey("title")) {
            String title = bun.getString("title");
            ((MainFragmentActivity) getActivity()).setActionBarTitle(title);
        } else {
            ((MainFragmentActivity) getActivity()).setActionBarTitle("Maps");
        }
        ((MainFragmentActivity) getActivity()).setActionBarHomeButton(true);

        mMapExpandableListView = (ExpandableListView) mFragmentLinearLayout.findViewById(R.id.mapExpandableListView);
        mFindButton = (Button) mFragmentLinearLayout.findViewById(R.id.findButton);

        mFindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();

                // The search fragment gets an empty bundle and replaces this one in
                // fragment_container on the back stack. Back returns here, and onStart then
                // rebuilds the list.
                Fragment nextFragment = new MapSearchFragment();
                nextFragment.setArguments(arguments);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, nextFragment, "MapsSearchFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
        // Each map becomes one group and a list with exactly one child. The child keeps id and
        // ImageUrl, which the adapter needs for the thumbnail file name and the download.
        ArrayList<au.com.rallaNo.entity.Map> maps = MapSerializer.getMaps(this.getActivity().getApplicationContext());

        for (au.com.rallaNo.entity.Map p : maps) {
            HashMap<String, String> aGroupMap = new HashMap<String, String>();
            groupData.add(aGroupMap);
            aGroupMap.put("groupName", p.Name);
            aGroupMap.put("groupDescription", p.Description);

            List<Map<String, Object>> aChildMapList = new ArrayList<Map<String, Object>>();
            Map<String, Object> anItemData = new HashMap<String, Object>();
            anItemData.put("name", p.Name);
            anItemData.put("id", p.Id);
            anItemData.put("description", p.Description);
            anItemData.put("ImageUrl", p.ImageUrl);

            aChildMapList.add(anItemData);
            childData.add(aChildMapList);
        }

        // Expanded and collapsed groups share one layout, so expanding a group does not change how
        // its header looks.
        mMapExpandableListAdapter
                = new MapsExpandableListAdapter(
                        getFragmentManager(),
                        getActivity(),
                        groupData,
                        R.layout.proforma_maps_title_item,
                        R.layout.proforma_maps_title_item,
                        new String[] { "groupName", "groupDescription" },
                        new int[] { R.id.title, R.id.description },
                        childData,
                        R.layout.proforma_map_list_item,
                        new String[] { "name", "stand" },
                        new int[] { R.id.name, R.id.stand });
        // Removes the expand arrow, which suits a list whose groups are all opened below.
        mMapExpandableListView.setGroupIndicator(null);
        mMapExpandableListView.setAdapter(mMapExpandableListAdapter);

        final int count = mMapExpandableListAdapter.getGroupCount();
        // Runs position from 1 to count and expands position - 1, so three maps expand groups 0, 1
        // and 2; with no maps nothing is expanded.
        for (int position = 1; position <= count; position++)
            mMapExpandableListView.expandGroup(position - 1);
    }
}
