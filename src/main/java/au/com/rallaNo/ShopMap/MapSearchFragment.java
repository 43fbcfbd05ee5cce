/*
 * Lets the user find a map pin either by exhibitor category or by venue location, then opens
 * MapActivity with that pin's details. onStart reads saved categories from shared preferences,
 * loads and sorts locations, wires the two buttons and, based on a boolean resource, shows the
 * category list or goes straight to the location list. Tapping a category posts a JSON request,
 * and GetListResponseHandler turns the reply into sorted maps in exhibitorList before
 * LoadExhibitorList shows them. The three list views share one screen area, and each path makes
 * its own list visible and hides the others.
 */
package au.com.rallaNo.ShopMap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.rallaNo.MapActivity;
import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.LocationSerializer;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Location;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSearchFragment extends Fragment {
	private static final String TAG = "MapsSearchFragment";

	private View mView;

	private LinearLayout mFragmentLinearLayout;
	private ListView exhibitorCategoryListView;
	private ListView exhibitorListView;
	private Button mFindExhibitorButton;
	private Button mFindLocationButton;
	private Context mContext;
	private ListView locationListView;
	private List<String> categoryList;
	/**
	 * Each map has the keys id (an Integer) and name, stand, mapX, mapY and mapId (all Strings),
	 * filled in by GetListResponseHandler.
	 */
	private List<Map> exhibitorList;
	/**
	 * Click handlers index this list by adapter position, so it must not be reordered after the
	 * adapter is built.
	 */
	private List<Location> mLocationList;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_maps_location_search,
				container, false);
		mFragmentLinearLayout = (LinearLayout) mView
				.findViewById(R.id.linearLayoutFragment);
		exhibitorCategoryListView = (ListView) mView
				.findViewById(R.id.exhibitorCategoryList);
		exhibitorListView = (ListView) mView.findViewById(R.id.exhibitorList);
		mFindExhibitorButton = (Button) mView
				.findViewById(R.id.findExhibitorButton);
		mFindLocationButton = (Button) mView
				.findViewById(R.id.findLocationButton);
		// MapActivity is started from this application context, which is why the intents set
		// FLAG_ACTIVITY_NEW_TASK.
		mContext = getActivity().getApplicationContext();
		locationListView = (ListView) mView.findViewById(R.id.mapLocationList);
		
		// With the buttons hidden, the user stays on whichever list onStart chose as the default.
		if(!getResources().getBoolean(R.bool.map_search_show_buttons)){
			mFindExhibitorButton.setVisibility(View.GONE);
			mFindLocationButton.setVisibility(View.GONE);
		}
		
		return mView;

	}

	@Override
	public void onStart() {
		super.onStart();
		// Must run before the category adapter below is built, because that adapter wraps
		// categoryList.
		setupExhibitorCategory();
		Globals g = Globals.getInstance();
		g.getData();
		mLocationList = LocationSerializer.getLocations(mContext,
				null, null, false, null);
		// Sorting ignores case, so "atrium" comes before "Bar".
		Collections.sort(mLocationList, locationComparator);

		mFindExhibitorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Going back to the categories only switches visibility; the category list is not
				// reloaded.
				exhibitorCategoryListView.setVisibility(View.VISIBLE);
				exhibitorListView.setVisibility(View.GONE);
				locationListView.setVisibility(View.GONE);
			}
		});
		mFindLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoadLocationList();
			}
		});
		
		// The resource decides the starting list: the categories when true, the locations
		// otherwise.
		if(getResources().getBoolean(R.bool.map_search_default_exhibitor)){
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity().getApplicationContext(),
					R.layout.proforma_simple_list_item_1_custom,
					android.R.id.text1, categoryList);
			exhibitorCategoryListView.setAdapter(adapter);
			exhibitorCategoryListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The adapter wraps categoryList itself, so the tapped position
							// indexes it directly.
							String itemValue = categoryList.get(position)
									.toString();

							// The request body holds the event key, the stored email and password,
							// a one-item filters array with the tapped category, and an amount
							// cap.
							JSONObject jobject = new JSONObject();
							try {
								jobject.put("eventKey",
										getResources().getInteger(
												R.integer.event_id));

								SharedPreferences settings = getSharedPreferences(
										getResources().getString(
												R.string.shared_preferences), 0);

								JSONObject userobject = new JSONObject();
								userobject.put("email", settings.getString(
										"email", ""));
								userobject.put("password", settings.getString(
										"password", ""));

								jobject.put("user", userobject);

								JSONArray filterobject = new JSONArray();
								filterobject.put(itemValue);
								jobject.put("filters", filterobject);
								jobject.put("amount", Globals.MaxDealsAmount);

							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							HttpEntity httpEntity = null;
							try {
								// The request is skipped only when the entity can't be encoded.
								httpEntity = new StringEntity(jobject
										.toString());
								// The reply arrives asynchronously in GetListResponseHandler,
								// which fills and shows the exhibitor list.
								ApiClient
										.post(getActivity()
												.getApplicationContext(),
												"exhibitors/get_list",
												httpEntity,
												new GetListResponseHandler());
							} catch (UnsupportedEncodingException error) {
								error.printStackTrace();
							}						}
					});	
			
		}
		else{
			LoadLocationList();
		}

	}

	// show the location list and open the map for a tapped location
	private void LoadLocationList() {
		// With no locations, nothing changes: no adapter is set and every list keeps its
		// visibility.
		if (mLocationList != null && mLocationList.size() > 0) {

			ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(
					getActivity().getApplicationContext(),
					R.layout.proforma_simple_list_item_2_custom,
					android.R.id.text1, mLocationList) {

				// getView is overridden so each row shows the location's Name and Description
				// instead of its toString.
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);

					TextView text1 = (TextView) view
							.findViewById(android.R.id.text1);
					TextView text2 = (TextView) view
							.findViewById(android.R.id.text2);

					text1.setText(mLocationList.get(position).Name);
					text2.setText(mLocationList.get(position).Description);

					return view;
				}
			};
			locationListView.setAdapter(adapter);
			exhibitorCategoryListView.setVisibility(View.GONE);
			exhibitorListView.setVisibility(View.GONE);
			locationListView.setVisibility(View.VISIBLE);
			locationListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Location location = mLocationList.get(position);

							// Locations with MapId 0 or less do nothing when tapped.
							if (location.MapId > 0) {

								Bundle mapBundle = new Bundle();
								// MapActivity receives every value as a string under the keys
								// stand, id, xCord, yCord, name, type, mapId and from.
								mapBundle.putString("stand", location.Description);
								mapBundle.putString("id",
										String.valueOf(location.Id));
								mapBundle.putString("xCord",
										String.valueOf(location.PinX));
								mapBundle.putString("yCord",
										String.valueOf(location.PinY));
								mapBundle.putString("name", location.Name);
								mapBundle.putString("type", "location");

								String mapId = String.valueOf(location.MapId);
								mapBundle.putString("mapId", mapId);

								// String.valueOf of a positive int (for example 7 gives "7") is
								// never empty, so every location that passed the MapId check
								// reaches this branch.
								if (!mapId.equals("")) {
									// start the maps activity
							
									Intent intent = new Intent(
											mContext,
											MapActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mapBundle.putString("from", "mapsearch");
									intent.putExtras(mapBundle);
									mContext.startActivity(intent);
								}

								
							}
							
							
						}

					});
		}
	}

	private void LoadExhibitorList() {
		// An empty list does nothing here; the response handler shows a toast instead.
		if (exhibitorList != null && exhibitorList.size() > 0) {
			exhibitorCategoryListView.setVisibility(View.GONE);
			exhibitorListView.setVisibility(View.VISIBLE);

			// As with locations, each row shows two fields taken from the map instead of its
			// toString.
			ArrayAdapter<Map> adapter = new ArrayAdapter<Map>(
					getActivity().getApplicationContext(),
					R.layout.proforma_simple_list_item_2_custom,
					android.R.id.text1, exhibitorList) {

				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);

					TextView text1 = (TextView) view
							.findViewById(android.R.id.text1);
					TextView text2 = (TextView) view
							.findViewById(android.R.id.text2);

					text1.setText(exhibitorList.get(position).get("name")
							.toString());
					text2.setText(exhibitorList.get(position).get("stand")
							.toString());

					return view;
				}
			};
			exhibitorListView.setAdapter(adapter);
			exhibitorListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Map exhibitor = exhibitorList.get(position);

							Bundle mapBundle = new Bundle();
							mapBundle.putString("stand",
									(String) exhibitor.get("stand"));
							// id is stored as an Integer, so it is converted with toString, while
							// stand and name are already Strings and are cast.
							mapBundle.putString("id", exhibitor.get("id")
									.toString());
							mapBundle.putString("xCord", exhibitor.get("mapX")
									.toString());
							mapBundle.putString("yCord", exhibitor.get("mapY")
									.toString());
							mapBundle.putString("name",
									(String) exhibitor.get("name"));
							mapBundle.putString("type", "exhibitor");

							// mapId is the server's raw map_ids text. An empty value means no pin
							// exists yet, and the user sees a notice instead of the map.
							String mapId = (String) exhibitor.get("mapId");
							mapBundle.putString("mapId", mapId);

							if (mapId.equals("")) {
								Dialog alert = new AlertDialog.Builder(
										getActivity())
										.setTitle("Map Location Coming Soon")
										.setMessage(
												"A pindrop for this item will be available once we finalise the maps")
										.setNeutralButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface,
															int i) {
														dialogInterface.dismiss();
													}

												}).create();
								alert.show();

							} else {
								// start the maps activity
				
								Intent intent = new Intent(mContext,
										MapActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mapBundle.putString("from", "mapsearch");
								intent.putExtras(mapBundle);
								mContext.startActivity(intent);
							}
						}
					});

		}

	}

	/**
	 * Builds categoryList from a saved JSON array of objects with a categoryName field, dropping
	 * the "select all" entry in any letter case. If the saved text doesn't parse, or an entry
	 * lacks categoryName, the exception is swallowed and the categories gathered so far are kept.
	 */
	private void setupExhibitorCategory() {

		// get the saved value
		String savedCategoryList = getSharedPreferences(
				getResources().getString(R.string.shared_preferences), 0)
				.getString("exhibitorCategoryList", "");

		// setup the initial category list for this view
		categoryList = new ArrayList<String>();

		try {
			JSONArray jArray = new JSONArray(savedCategoryList);
			if (jArray.length() > 0) {

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObject = jArray.getJSONObject(i);
					// remove the 'select all' option
					if (!jObject.getString("categoryName").equalsIgnoreCase(
							"select all")) {
						categoryList.add(jObject.getString("categoryName"));
					}
				}

			}

		} catch (JSONException jE) {

		}
		// Sorting runs even after a parse failure, so the list is ordered, and possibly empty,
		// before any adapter uses it.
		Collections.sort(categoryList, exhibitorCategoryComparator);

	}

	/**
	 * Each comparator orders by name ignoring case, so "apple" sorts before "Banana".
	 */
	public Comparator<Map> exhibitorComparator = new Comparator<Map>() {

		public int compare(Map m1, Map m2) {
			return m1.get("name").toString()
					.compareToIgnoreCase(m2.get("name").toString());
		}
	};

	public Comparator<Location> locationComparator = new Comparator<Location>() {
		public int compare(Location m1, Location m2) {
			return m1.Name.compareToIgnoreCase(m2.Name);
		}
	};
	public Comparator<String> exhibitorCategoryComparator = new Comparator<String>() {

		public int compare(String m1, String m2) {
			return m1.compareToIgnoreCase(m2);
		}
	};

	/**
	 * Parses the exhibitors/get_list reply into exhibitorList and shows it, or shows an alert when
	 * the request fails.
	 */
	private class GetListResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetListResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			// Replies can arrive after the fragment has been detached, when getActivity would not
			// be usable, so they are ignored then.
			if(isAdded()){
				try {
					// When the server sets error to true, nothing is shown and the earlier
					// exhibitorList is kept.
					boolean error = response.getBoolean("error");
					if (!error) {

						JSONArray exhibitorResult = response
								.getJSONArray("exhibitors");
						// Each reply replaces the previous results, so the list only holds
						// exhibitors from the last tapped category.
						exhibitorList = new ArrayList<Map>();
						// loop exhibitors
						for (int i = 0; i < exhibitorResult.length(); i++) {
							JSONObject exhibitor = exhibitorResult.getJSONObject(i);

							String name = exhibitor.getString("name");
							String stand = exhibitor.getString("stand");

							Map<String, Object> row = new HashMap<String, Object>();
							// A missing field or one of the wrong type throws JSONException. This
							// stops the whole loop, so no list is shown.
							row.put("id", exhibitor.getInt("id"));
							row.put("name", name);
							row.put("stand", stand);
							row.put("mapX", exhibitor.getString("mapX"));
							row.put("mapY", exhibitor.getString("mapY"));
							// The server's map_ids value is stored under mapId, the key
							// LoadExhibitorList reads.
							row.put("mapId", exhibitor.getString("map_ids"));

							exhibitorList.add(row);

						}
						// Sorting happens before the adapter is built, so adapter positions match
						// the sorted order the click handler indexes.
						Collections.sort(exhibitorList, exhibitorComparator);

						if (exhibitorList.size() > 0) {
							LoadExhibitorList();
						} else
							Toast.makeText(
									getActivity().getApplicationContext(),
									"No exhibitors found in this category",
									Toast.LENGTH_LONG).show();

					}

				}
				catch (JSONException jE) {
					jE.printStackTrace();
				}
			}
			
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if(isAdded()){
				Dialog alert = new AlertDialog.Builder(getActivity())
				.setTitle("Alert")
				.setMessage(
						"No internet connection. Please check and try again.")
				.setNeutralButton(
						android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								dialogInterface.dismiss();
							}

						}).create();
				alert.show();
			}
									
		}
	}

}
