package au.com.rallaNo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import au.com.rallaNo.R;
import au.com.rallaNo.comms.ApiClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys and loaders of the stored filter lists. A category list is a JSON array of
 * {categoryName, categoryShow} whose first entry is "Select All"; the vendor filter list is a JSON
 * array of {id, name, isSelected} whose first entry is "Select All" with id "00000".
 */
public class DealsHelper {

	/**
	 * The "categoryType" argument ("categoryList", "specialCategoryList" or
	 * "exhibitorCategoryList"), which is also the preference key of that category list. Without
	 * it, "categoryList".
	 */
	public static String GetDealCategoryTypeKey(Bundle bundle) {
		if (bundle == null || bundle.getString("categoryType") == null)
			return "categoryList";
		return bundle.getString("categoryType");
	}

	/** Preference key of the exhibitors (vendors) as the API listed them. */
	public static String GetVendorsKey() {
		return "vendorList";
	}

	/** Preference key of the vendor filter list. */
	public static String GetVendorsWithFilterKey() {
		return "vendorListWithFilter";
	}

	/**
	 * Loads and stores the category list of the bundle's type when none is stored yet, with nothing
	 * selected. A stored list is left as it is.
	 */
	public void CheckDealCategory(Activity activity, Bundle bundle) {
		final String key = GetDealCategoryTypeKey(bundle);
		final SharedPreferences settings = getSettings(activity);
		if (!settings.getString(key, "").equals(""))
			return;

		String endpoint = key.equals("exhibitorCategoryList") ? "exhibitors/get_categories" : "deals/get_categories";
		try {
			JSONObject request = new JSONObject();
			request.put("eventKey", activity.getResources().getInteger(R.integer.event_id));
			if (key.equals("specialCategoryList"))
				request.put("dealListID", settings.getString("dealListID", ""));

			ApiClient.post(activity.getApplicationContext(), endpoint, new StringEntity(request.toString()),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							JSONArray categories = response.optJSONArray("categories");
							if (response.optBoolean("error", true) || categories == null)
								return;
							try {
								JSONArray stored = new JSONArray();
								stored.put(new JSONObject().put("categoryName", "Select All").put("categoryShow", false));
								for (int i = 0; i < categories.length(); i++) {
									// A category comes as its name or as an object with a name.
									Object category = categories.get(i);
									String name = category instanceof JSONObject ? ((JSONObject) category).getString("name")
											: category.toString();
									stored.put(new JSONObject().put("categoryName", name).put("categoryShow", false));
								}
								settings.edit().putString(key, stored.toString()).commit();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads and stores the vendor lists when no vendor filter list is stored yet, with nothing
	 * selected. A stored list is left as it is.
	 */
	public void CheckVendors(Activity activity, Bundle bundle) {
		final SharedPreferences settings = getSettings(activity);
		if (!settings.getString(GetVendorsWithFilterKey(), "").equals(""))
			return;

		try {
			JSONObject user = new JSONObject();
			user.put("email", settings.getString("email", ""));
			user.put("password", settings.getString("password", ""));
			JSONObject request = new JSONObject();
			request.put("eventKey", activity.getResources().getInteger(R.integer.event_id));
			request.put("user", user);
			request.put("get_all", true);

			ApiClient.post(activity.getApplicationContext(), "exhibitors/get_list", new StringEntity(request.toString()),
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							JSONArray exhibitors = response.optJSONArray("exhibitors");
							if (response.optBoolean("error", true) || exhibitors == null)
								return;
							try {
								ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
								for (int i = 0; i < exhibitors.length(); i++) {
									JSONObject exhibitor = exhibitors.getJSONObject(i);
									Map<String, Object> row = new HashMap<String, Object>();
									row.put("id", exhibitor.getString("id"));
									row.put("name", exhibitor.getString("name"));
									rows.add(row);
								}
								Collections.sort(rows, new AlphabeticalSortComparable());

								JSONArray filter = new JSONArray();
								filter.put(new JSONObject().put("id", "00000").put("name", "Select All").put("isSelected", false));
								for (Map<String, Object> row : rows)
									filter.put(new JSONObject().put("id", row.get("id")).put("name", row.get("name")).put("isSelected", false));

								settings.edit().putString(GetVendorsKey(), exhibitors.toString())
										.putString(GetVendorsWithFilterKey(), filter.toString()).commit();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each map becomes one JSON object with the same keys and values.
	 */
	public static JSONArray listmap_to_json_array(List<Map<String, String>> list) {
		JSONArray array = new JSONArray();
		for (Map<String, String> map : list)
			array.put(new JSONObject(map));
		return array;
	}

	public static Integer[] convertIntegers(List<Integer> list) {
		return list.toArray(new Integer[list.size()]);
	}

	/**
	 * Rows by their "name" value, ignoring case.
	 */
	public static class AlphabeticalSortComparable implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> row1, Map<String, Object> row2) {
			return ((String) row1.get("name")).compareToIgnoreCase((String) row2.get("name"));
		}
	}

	private static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(context.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
	}
}
