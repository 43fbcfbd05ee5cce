/*
 * Lists category filters kept as a JSON array in shared preferences, under a key DealsHelper
 * derives from the fragment's arguments, and writes the adapter's edited rows back when the
 * fragment pauses. onCreateView parses each {categoryName, categoryShow} object into a row map for
 * Filter_Category_Adapter. onPause serialises the list in the same shape under the same key. It
 * then either sets the deals refresh flag or asks an exhibitors list fragment found by tag to
 * reload, depending on the key.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import au.com.rallaNo.util.DealsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterCategoryFragment extends Fragment {
	private static final String TAG = "FilterCategoryFragment";
	
	private ListView mListView;
	private Filter_Category_Adapter mListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.fragment_filter_category, container, false);
		mListView = (org.holoeverywhere.widget.ListView) view.findViewById(R.id.lv_category_filter);

		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
  		
		Bundle bundle = getArguments();

  		SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
  		// With nothing stored, the default empty string only logs, and the adapter gets an empty
  		// list.
  		String categoryList = settings.getString(DealsHelper.GetDealCategoryTypeKey(bundle), "");
  		if (!categoryList.equals("")) {
  			JSONArray ja;
  			try {
  				// A malformed array or a missing field throws JSONException, which is swallowed;
  				// rows parsed before the bad element are kept, so a failure at index 2 still shows
  				// rows 0 and 1.
  				ja = new JSONArray(categoryList);
  				Log.e(TAG, "categoryList="+categoryList);
  				if (ja!=null && ja.length()>0)
  				{
  					for (int i = 0; i < ja.length(); i++) {
  						JSONObject jo = ja.getJSONObject(i);
  						Map<String, Object> row = new HashMap<String, Object>();

  						row.put("categoryName", jo.getString("categoryName"));
  						row.put("categoryShow", jo.getBoolean("categoryShow"));
  						data.add(row);
  					}
  				}
  			} catch (JSONException e) {
  			}
  		} else {
  			Log.d(TAG, "Issue");
  		}
			
	  	mListAdapter = new Filter_Category_Adapter(inflater, data, getActivity());
	  	mListView.setAdapter(mListAdapter);
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause relies on onCreateView having created mListAdapter.
		saveUpdate(mListAdapter.getArrayList());
	}
	
    private void saveUpdate(ArrayList<Map<String, Object>> data) {
    	// A null list skips the save entirely, leaving the stored value as it was.
    	if (data!=null){
    		try {
      			JSONArray ja = new JSONArray();
      			
      			for (int i = 0; i < data.size(); i++) {
      				Map<String, Object> row = data.get(i);
      				JSONObject jo = new JSONObject();
      				jo.put("categoryName", (String) row.get("categoryName"));
      				// The adapter must store categoryShow as a Boolean, or this cast throws
      				// ClassCastException, which the catch below does not handle.
      				jo.put("categoryShow", (Boolean) row.get("categoryShow"));
      				ja.put(jo);
      			}

  				SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
  				SharedPreferences.Editor editor = settings.edit();
      			// Written under the same key it was read from, so the next onCreateView shows
      			// these edits.
      			editor.putString(DealsHelper.GetDealCategoryTypeKey(getArguments()), ja.toString());
    			editor.commit();
      			
      			// The key chooses the follow-up: "categoryList" sets the deals refresh flag,
      			// "exhibitorCategoryList" reloads the exhibitors list, and any other key is only
      			// saved.
      			if(DealsHelper.GetDealCategoryTypeKey(getArguments()).equals("categoryList")) {
      				MainFragmentActivity.mUpdateDealsList = true;
      			} else if ( DealsHelper.GetDealCategoryTypeKey(getArguments()).equals("exhibitorCategoryList")) {
      				ExhibitorsListFragment fragment = (ExhibitorsListFragment)getActivity().getSupportFragmentManager().findFragmentByTag("ExhibitorsListFragment");
      				// The exhibitors fragment is reloaded only when one is currently registered
      				// under that tag.
      				if ( fragment != null ) {
      					fragment.requestExhibitorData(true, 0);
      				}
      			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}				
    }
    
}
