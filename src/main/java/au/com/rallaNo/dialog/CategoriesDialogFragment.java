/*
 * Lets the user toggle which deal categories are shown. The category list is stored as a JSON
 * array in shared preferences under a key that DealsHelper derives from the fragment arguments.
 * onCreateDialog parses it into row maps for CategoriesListSimpleAdapter. On OK, the adapter's
 * toggle state is serialised back under the same key, and the exhibitors list and the deals-list
 * flag are told to refresh.
 */
package au.com.rallaNo.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import au.com.rallaNo.CategoriesListSimpleAdapter;
import au.com.rallaNo.ExhibitorsListFragment;
import au.com.rallaNo.MainFragmentActivity;
import au.com.rallaNo.R;
import au.com.rallaNo.util.DealsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesDialogFragment extends DialogFragment {
	private static final boolean DEBUG = true;
	private static final String TAG = "CategoriesDialogFragment";
	
	private ListView mListView;
	private CategoriesListSimpleAdapter mListAdapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		
		View categoryView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_categories_dialog, null);
		mListView = (ListView) categoryView.findViewById(R.id.listViewCategories);
		
		// create data for the list.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		// read from preference.
		SharedPreferences settings = this.getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		
		// The same key is derived from the same arguments on save, so reading and writing always
		// address the same preference entry.
		String categoryList = settings.getString(DealsHelper.GetDealCategoryTypeKey(bundle), "");
		
		// parse json array
		if (!categoryList.equals("")) {
			JSONArray categories;

			try {
				categories = new JSONArray(categoryList);
				if (categories != null && categories.length() > 0) {
					for (int i = 0; i < categories.length(); i++) {
						// Each element must have "categoryName" and "categoryShow"; for example
						// [{"categoryName":"Food","categoryShow":true}] becomes one row
						// {categoryName=Food, categoryShow=true}. A missing field throws
						// JSONException, which ends the loop and keeps the rows added before it.
						JSONObject category = categories.getJSONObject(i);
						Map<String, Object> row = new HashMap<String, Object>();
						row.put("categoryName", category.getString("categoryName"));
						row.put("categoryShow", category.getBoolean("categoryShow"));
						list.add(row);
					}
				}
			} catch (JSONException e) {
			}
			
		} else {
			Log.d(TAG, "Issue");
		}

		// The adapter must exist before OK can be pressed, because the OK handler reads the toggle
		// state from mListAdapter.
		setListViewAdapter(list);
		return new AlertDialog.Builder(getActivity()).setTitle("Show Categories")
				.setView(categoryView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// Update the status in sharePreference
								ArrayList<Map<String, Object>> list = mListAdapter.GetToggleInformation();
								
								if (list != null) {
									try {
									
										JSONArray jsonList = new JSONArray();
										
										for (int i=0; i<list.size(); i++) {
											Map<String, Object> row = list.get(i);
											JSONObject jsonObject = new JSONObject();
											// The casts assume the adapter keeps a String name and
											// a Boolean flag in each row.
											jsonObject.put("categoryName", (String)row.get("categoryName"));
											jsonObject.put("categoryShow", (Boolean)row.get("categoryShow"));
											jsonList.put(jsonObject);
										}
										
										SharedPreferences settings = CategoriesDialogFragment.this.getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
										SharedPreferences.Editor editor = settings.edit();
										
										// This overwrites the whole stored array, so the rows
										// written here become the complete category list.
										editor.putString(DealsHelper.GetDealCategoryTypeKey(bundle), jsonList.toString());
										
										// Commit the edits!
										editor.commit();
										
										//  update DeaListFragment and ExhibitorFragment when the value changed .
										ExhibitorsListFragment exhibitorsFragment = (ExhibitorsListFragment)CategoriesDialogFragment.this.getSupportFragmentManager().findFragmentByTag("ExhibitorsListFragment");
										// The exhibitors list is refreshed only when it is
										// attached under the tag "ExhibitorsListFragment".
										if (exhibitorsFragment != null) {
											exhibitorsFragment.requestExhibitorData(999, 0);
										}
										
										Activity activity = (Activity)CategoriesDialogFragment.this.getActivity();
										
										if (activity instanceof MainFragmentActivity) {
											MainFragmentActivity mainFragmentActivity = (MainFragmentActivity)activity;
											// The deals list is not reloaded here; only the static
											// flag on MainFragmentActivity is set when the host is
											// that activity.
											MainFragmentActivity.mUpdateDealsList = true;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("FlurryAgent", "The context is " + this.getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void setListViewAdapter(ArrayList<Map<String, Object>> cursor) {
		String[] currentListItemFrom = { "categoryName" };
		int[] currentListItemTo = { R.id.categoryName };

		int currentListItemLayoutResource = R.layout.proforma_categories_list_item;
		
		// Only "categoryName" is bound to a view; "categoryShow" stays in each row map for the
		// adapter to read and update.
		mListAdapter = new CategoriesListSimpleAdapter(getActivity(), cursor,
				currentListItemLayoutResource, currentListItemFrom,
				currentListItemTo, getFragmentManager());

		mListView.setAdapter(mListAdapter);
	}
}
