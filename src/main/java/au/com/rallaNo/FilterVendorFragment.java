/*
 * Shows the stored vendor filter list and saves it back when the fragment pauses. onCreateView
 * parses the JSON array stored under DealsHelper.GetVendorsWithFilterKey() into {id, name,
 * isSelected} row maps for Filter_Vendor_Adapter. onPause serialises the adapter's list in the
 * same shape under the same key and sets MainFragmentActivity.mUpdateDealsList.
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

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ExpandableListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterVendorFragment extends Fragment  {
	private static final String TAG = "FilterVendorFragment";
	private static final boolean DEBUG = true;
	private ListView mListView;
	private Filter_Vendor_Adapter mListAdapter;
	private int mMaxCount = 0;
  	private ProgressDialog mProgressDialog;
  	
	private ExpandableListView mExhibitorExpandableListView;
	
	public FilterVendorFragment() {
		super();
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	// This depends on onCreateView having run first, because mListAdapter is only created
    	// there.
    	saveUpdate(mListAdapter.getArrayList());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.fragment_filter_vendor, container, false);
		mListView = (ListView) view.findViewById(R.id.lv_vendor_filter);
		mExhibitorExpandableListView = (ExpandableListView)view.findViewById(R.id.exhibitorExpandableListView);

		 ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

  		SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
  		// When nothing is stored, the default empty string leads to an empty vendor list.
  		String vendorList = settings.getString(DealsHelper.GetVendorsWithFilterKey(), "");
  		if (!vendorList.equals("")) {
  			JSONArray ja;
  			try {
  				// A malformed entry throws JSONException, which is swallowed; rows parsed before
  				// it stay in the list.
  				ja = new JSONArray(vendorList);
  				for (int i = 0; i < ja.length(); i++) {
  					JSONObject jo = ja.getJSONObject(i);
  					Map<String, Object> row = new HashMap<String, Object>();

  					// The id is kept as a String, and saveUpdate casts it back to String, so the
  					// adapter must not replace it with another type.
  					row.put("id", jo.getString("id"));
  					row.put("name", jo.getString("name"));
  					row.put("isSelected", jo.getBoolean("isSelected"));
  					data.add(row);
  				}
  			} catch (JSONException e) {
  			}
  		} else {
  			Log.d(TAG, "Issue");
  		}
	  	
		mListAdapter = new Filter_Vendor_Adapter(inflater, data, getActivity());
	  	mListView.setAdapter(mListAdapter);
	  	
		return view;
	}
    
    private void saveUpdate(ArrayList<Map<String, Object>> data) {
    	if (data!=null){
    		try {
      			JSONArray ja = new JSONArray();
      			
      			for (int i = 0; i < data.size(); i++) {
      				Map<String, Object> row = data.get(i);
      				JSONObject jo = new JSONObject();
      				jo.put("id", (String) row.get("id"));
      				jo.put("name", (String) row.get("name"));
      				// isSelected must still be a Boolean in the adapter's rows, or this cast
      				// throws.
      				jo.put("isSelected", (Boolean) row.get("isSelected"));
      				ja.put(jo);
      			}
      			
    			SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putString(DealsHelper.GetVendorsWithFilterKey(), ja.toString());
    			// commit writes synchronously and returns only when the new list is stored.
    			editor.commit();
    			
    			// The flag is set after every successful save, whether or not any selection
    			// changed.
    			MainFragmentActivity.mUpdateDealsList = true;
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }
}
