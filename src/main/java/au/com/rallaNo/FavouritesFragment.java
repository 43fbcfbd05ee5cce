/*
 * Shows the signed-in user's favourite deals, exhibitors or features as a list, fetched from the
 * server for whichever radio button is checked. Each fetch goes through getFavourites, which
 * records the type in mCurrentSelection, shows a progress indicator and posts a request built from
 * the event id and the stored email and password. GetFavouritesResponseHandler turns the JSON
 * reply into rows of string-keyed maps and installs the matching adapter, but only if the fragment
 * is still visible and the reply's type is still the current selection. Tapping a row opens a
 * details screen on the back stack, chosen by mCurrentSelection.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import au.com.rallaNo.comms.ApiClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a MainFragmentActivity, since onStart casts getActivity() to it for
 * the action bar calls.
 */
public class FavouritesFragment extends ListFragment {

    private static final boolean DEBUG = true;
    private static final String TAG = "FavouritesFragment";

    private LinearLayout mFragmentLinearLayout = null;
    private ProgressBar mEmptyFeedbackProgressBar;
    private TextView mEmptyFeedbackTextView;
    private LinearLayout mEmptyLinearLayout;
	
    private RadioButton mDealsButton;
    private RadioButton mExhibitorsButton;
    private RadioButton mFeaturesButton;

    /**
     * Holds one of "deals", "exhibitors" or "features" and survives onStart and onResume while
     * this instance lives, so returning from a details screen on the back stack restores the same
     * tab.
     */
    private String mCurrentSelection = "deals";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        View view = inflater.inflate(
			R.layout.fragment_favourites, container, false);

        mFragmentLinearLayout = (LinearLayout) view
			.findViewById(R.id.linearLayoutFragment);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle bun = getArguments();
        // getArguments() is used without a null check, so this fragment must be created with an
        // arguments bundle; a "title" entry overrides the default "Favourites" title.
        if (bun.containsKey("title")) {
			String title = bun.getString("title");
			((MainFragmentActivity ) getActivity()).setActionBarTitle(title);
        } else {
			((MainFragmentActivity ) getActivity())
				.setActionBarTitle("Favourites");
		}

		// Back button
		((MainFragmentActivity ) getActivity()).setActionBarHomeButton(true);
		((MainFragmentActivity ) getActivity()).hideExtraButtons();
		
		// Views are looked up again on each start from the layout inflated in onCreateView, so
		// mFragmentLinearLayout must already be set.
		mEmptyFeedbackProgressBar = (ProgressBar) mFragmentLinearLayout
            .findViewById(R.id.emptyFeedbackProgressBar);
        mEmptyFeedbackTextView = (TextView) mFragmentLinearLayout
            .findViewById(R.id.emptyFeedbackTextView);
		mEmptyLinearLayout = (LinearLayout) mFragmentLinearLayout
            .findViewById(R.id.emptyLinearLayout);

		
        // Deals button
        mDealsButton = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioDeals);
        // Each of the three listeners acts only on the button becoming checked. Unchecking the
        // other two fires their listeners with isChecked false, which do nothing, so there is no
        // loop.
        mDealsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
                    if (isChecked) {

                        // Re-checking the button that is already checked changes no state and
                        // fires no listener.
                        mDealsButton.setChecked(true);
                        mExhibitorsButton.setChecked(false);
						mFeaturesButton.setChecked(false);
						
                        mCurrentSelection = "deals";
                        getFavourites("deals");
                    }
                }
            });
        // Exhibitors button
        mExhibitorsButton = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioExhibitors);
        mExhibitorsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (isChecked) {

                        mDealsButton.setChecked(false);
                        mExhibitorsButton.setChecked(true);
						mFeaturesButton.setChecked(false);
						
                        mCurrentSelection = "exhibitors";
                        getFavourites("exhibitors");
                    }
                }
            });

        // features button
        mFeaturesButton = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioFeatures);
		// The features tab is shown only when the enable_session resource is true. Its listener is
		// still attached when the tab is hidden.
		mFeaturesButton.setVisibility(getResources().getBoolean(R.bool.enable_session) ? View.VISIBLE : View.GONE);
		
        mFeaturesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
                    if (isChecked) {

                        mDealsButton.setChecked(false);
                        mExhibitorsButton.setChecked(false);
						mFeaturesButton.setChecked(true);
						
                        mCurrentSelection = "features";
                        getFavourites("features");
                    }
                }
            });

		
		
		// Restore the checked button for the current selection
        if (mCurrentSelection.equals("deals")) {
			
            // If this button was not already checked, setChecked fires its listener, which starts
            // a request. onResume then starts another request for the same type, and both replies
            // pass the type check in the handler.
            mDealsButton.setChecked(true);
			mExhibitorsButton.setChecked(false);
			mFeaturesButton.setChecked(false);
        } else if (mCurrentSelection.equals("exhibitors")) {
			
			mDealsButton.setChecked(false);
            mExhibitorsButton.setChecked(true);
			mFeaturesButton.setChecked(false);
        } else if (mCurrentSelection.equals("features")) {
			
			mDealsButton.setChecked(false);
            mExhibitorsButton.setChecked(false);
			mFeaturesButton.setChecked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

		Log.d(TAG, ".onResume()...");

        // Any value other than "deals" or "exhibitors" falls through to features.
        if (mCurrentSelection.equals("deals")) {
            getFavourites("deals");
        } else if (mCurrentSelection.equals("exhibitors")) {
            getFavourites("exhibitors");
        } else {
			getFavourites("features");
		}
    }
    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    	// Rows are the maps built in GetFavouritesResponseHandler, so "id" holds an Integer boxed
    	// from getInt and "name" a String.
    	@SuppressWarnings("unchecked")
    	Map<String, Object> object = (Map<String, Object>) getListView().getItemAtPosition(position);

    	if (mCurrentSelection.equals("deals")) {
    		Bundle bun = new Bundle();

        	// Deals pass both the id and the name, as "product_title", to the details screen.
        	bun.putInt("id", (Integer) object.get("id"));
            bun.putString("product_title", (String) object.get("name"));

            Fragment nextFragment = new DealDetailsFragment();
            nextFragment.setArguments(bun);

			// Create new fragment and transaction
			FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();

			// Replace whatever is in the fragment_container view with
			// this fragment, and add the transaction to the back stack
			fragmentTransaction.replace(R.id.fragment_container, nextFragment);
			// Adding to the back stack lets the back button return here, which reruns onStart and
			// onResume and so reloads the list.
			fragmentTransaction.addToBackStack(null);

			// Commit the transaction
			fragmentTransaction.commit();
        } else if (mCurrentSelection.equals("exhibitors")) {
            Bundle bun = new Bundle();

            bun.putInt("id", (Integer) object.get("id"));

            Fragment nextFragment = new ExhibitorDetailsFragment();
            nextFragment.setArguments(bun);

            // Create new fragment and transaction
            FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();

            // Replace whatever is in the fragment_container view with
            // this fragment, and add the transaction to the back stack
            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
        } else if (mCurrentSelection.equals("features")) {
            Bundle bun = new Bundle();
            bun.putInt("id", (Integer) object.get("id"));

            // A feature tap opens FeaturesListFragment with only the feature id.
            Fragment nextFragment = new FeaturesListFragment();
            nextFragment.setArguments(bun);

            // Create new fragment and transaction
            FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();

            // Replace whatever is in the fragment_container view with
            // this fragment, and add the transaction to the back stack
            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
            fragmentTransaction.addToBackStack(null);

            // Commit the transaction
            fragmentTransaction.commit();
        }
    }

    /**
     * Puts the screen into its loading state, then posts an asynchronous request; the list is
     * filled later by GetFavouritesResponseHandler.onSuccess, or an alert is shown by onFailure.
     */
    public void getFavourites(String type) {

        // The list stays hidden and the empty area stays visible with a progress bar until a reply
        // arrives, so stale rows are never shown beside the spinner.
        getListView().setVisibility(View.GONE);
        mEmptyFeedbackTextView.setText("");
        mEmptyLinearLayout.setVisibility(View.VISIBLE);
		
        mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
        mEmptyFeedbackProgressBar.setProgress(1);

        // Setting the selection here lets the handler drop replies for any earlier type. For
        // example, tapping exhibitors while a deals request is pending makes the deals reply fail
        // the mType check.
        mCurrentSelection = type;

        JSONObject request = new JSONObject();
        try {
            // The request body has the form {"eventKey": <event_id>, "user": {"email": ...,
            // "password": ...}}. Missing preferences default to empty strings. A JSONException
            // only prints a trace, and the partly built request is still sent.
            request.put("eventKey", getResources().getInteger(R.integer.event_id));

            // Build user batch
            SharedPreferences settings = getActivity().getSharedPreferences(
				getResources().getString(R.string.shared_preferences), 0);
    
            // The credentials come from the app's shared preferences file named by the
            // shared_preferences string resource.
            String email	= settings.getString("email", "");
            String password = settings.getString("password", "");		

            JSONObject user = new JSONObject();

            user.put("email", email);
            user.put("password", password);

            request.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If the entity cannot be built, no request is sent, and the progress bar stays
            // visible until the next fetch.
            HttpEntity requestBody = new StringEntity(request.toString());
            ApiClient.post(getActivity().getApplicationContext(),
						   "users/get_favorites", requestBody,
						   new GetFavouritesResponseHandler(type));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each row's "name" and "price" values to the name and price views of the deals item
     * layout. The "priceText" value in the row is not part of this binding.
     */
    private void setDealsListViewAdapter(ArrayList<Map<String,Object>> newCursor) {

        // Actual list items
        String[] currentListItemFrom = new String[] { "name", "price" };
        int[] currentListItemTo = new int[] { R.id.name, R.id.priceText };
        int currentListItemLayoutResource = R.layout.proforma_deals_list_item;

        @SuppressWarnings("unchecked")
        ListAdapter currentCursorAdapter = new FavouriteDealsListSimpleAdapter(getActivity(),
																			   newCursor,
																			   currentListItemLayoutResource,
																			   currentListItemFrom,
																			   currentListItemTo,
																			   getFragmentManager());

        // Set view adapter
        setListAdapter(currentCursorAdapter);
    }
    private void setExhibitorsListViewAdapter(ArrayList<Map<String, Object>> newCursor) {

        // Actual list items
        String[] currentListItemFrom = new String[] { "name", "stand" };
        int[] currentListItemTo = new int[] { R.id.name, R.id.stand };
        int currentListItemLayoutResource = R.layout.proforma_exhibitors_list_item;

        @SuppressWarnings("unchecked")
        ListAdapter currentCursorAdapter = new ExhibitorsListSimpleAdapter(getActivity(),
																		   newCursor,
																		   currentListItemLayoutResource,
																		   currentListItemFrom,
																		   currentListItemTo,
																		   getFragmentManager());

        // Set view adapter
        setListAdapter(currentCursorAdapter);
    }
    private void setFeaturesListViewAdapter(ArrayList<Map<String, Object>> newCursor) {

        // Actual list items
        String[] currentListItemFrom = new String[] { "name", "location", "startTime", "endTime", "theDate" };
        int[] currentListItemTo = new int[] { R.id.name, R.id.location, R.id.featureStartTimeTextView, R.id.featureEndTimeTextView, R.id.featureDateTextView };
        int currentListItemLayoutResource = R.layout.proforma_features_list_item_fav;

        @SuppressWarnings("unchecked")
        ListAdapter currentCursorAdapter = new FeaturesListSimpleAdapter(getActivity(),
                                                                         newCursor,
                                                                         currentListItemLayoutResource,
                                                                         currentListItemFrom,
                                                                         currentListItemTo,
                                                                         getFragmentManager());

        // Set view adapter
        setListAdapter(currentCursorAdapter);
    }

    /**
     * Each request gets its own instance that remembers the requested type, so a reply can be
     * matched against the selection current when it arrives.
     */
    private class GetFavouritesResponseHandler extends JsonHttpResponseHandler {
        private ArrayList<Map<String, Object>> result;
        private ArrayList<Map<String, Object>> mDailyData;
        private ArrayList<Calendar> mDays;
        private static final String TAG = "AuthenticateResponseHandler";
        /**
         * mType is one of the three literal type strings passed by getFavourites, and the branches
         * below compare it with those same literals.
         */
        private String mType;

        public GetFavouritesResponseHandler(String type) {
            mType = type;
        }

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");

            // Replies are ignored when the fragment is off screen or the user has since switched
            // tabs. In that case only the log line at the end runs.
            if (FavouritesFragment.this.isVisible() && mType.equals(mCurrentSelection)) {
                // Results
                result = new ArrayList<Map<String, Object>>();
                mDays = new ArrayList<Calendar>();

                // Process JSON
                try {
                    // A missing "error" key throws, which is caught below and leaves result empty,
                    // so the empty message is shown. With "error" true, no rows are parsed, which
                    // also leads to the empty message.
                    boolean error = response.getBoolean("error");
    
                    if (error == false) {
						if (mType == "deals") {
							JSONArray deals = response.getJSONArray("deals");

							for(int i=0; i < deals.length(); i++) {
								JSONObject deal = deals.getJSONObject(i);

								Map<String, Object> row = new HashMap<String, Object>();

								row.put("id",			deal.getInt("id"));
								row.put("name",			deal.getString("name"));
								row.put("price",		deal.getString("price"));

								String priceText = "";

								// A null or missing priceText becomes an empty string, while id,
								// name, price, rating and thumbImage are required. Any missing
								// required field aborts the loop, keeping the rows already added.
								if (!deal.isNull("priceText")) priceText = deal.getString("priceText");

								row.put("priceText",	priceText);

								row.put("rating",		deal.getInt("rating"));
								row.put("thumbImage",	deal.getString("thumbImage"));
								// Every row from this endpoint is marked as a favourite, since the
								// server returns only favourites.
								row.put("isFavourite",	1);

								result.add(row);
							}
						} else if (mType == "exhibitors") {
							JSONArray exhibitors = response.getJSONArray("exhibitors");

							for(int i=0; i < exhibitors.length(); i++) {
								JSONObject exhibitor = exhibitors.getJSONObject(i);

								Map<String, Object> row = new HashMap<String, Object>();

								row.put("id",		   exhibitor.getInt("id"));
								row.put("name",		   exhibitor.getString("name"));
								row.put("stand",	   exhibitor.getString("stand"));
								row.put("isFavourite", 1);

								result.add(row);
							}
						} else if (mType == "features") {
							// Parse errors in features are caught here, so one bad entry stops the
							// loop. Rows parsed before it are kept and still displayed.
							try {
								JSONArray features = response.getJSONArray("features");

								for(int i=0; i < features.length(); i++) {
									JSONObject feature = features.getJSONObject(i);

									Map<String, Object> row = new HashMap<String, Object>();

									row.put("id",
											feature.getInt("id"));
									row.put("name",
											feature.getString("name"));

									// Get time periods
									String sTime = feature.getString("startTime");
									row.put("sortTime",
											sTime);

									// Times are parsed as "yyyy-MM-dd HH:mm:ss" in the device's
									// default time zone. The raw start string is also kept as
									// "sortTime".
									Date sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sTime);
									Calendar sCalendar = new GregorianCalendar();
									sCalendar.setTime(sDate);

									String eTime = feature.getString("endTime");

									Date eDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eTime);
									Calendar eCalendar = new GregorianCalendar();
									eCalendar.setTime(eDate);

									row.put("calendar",
											sCalendar);

									// 12-hour clock: show hour 0 as 12
									int timeStartHour = sCalendar.get(Calendar.HOUR);

									// Calendar.HOUR runs 0 to 11, so midnight and noon read as 0
									// and are shown as 12.
									if(timeStartHour == 0) {
										timeStartHour = 12;
									}

									int timeEndHour		= eCalendar.get(Calendar.HOUR);

									if(timeEndHour == 0) {
										timeEndHour = 12;
									}

									// For example, a start hour of 13 and minute 5 gives HOUR 1,
									// formatted "01", then ":05", then the locale's short PM
									// marker in lower case, giving "01:05pm" in an English locale.
									String timeStart	= String.format("%02d", timeStartHour) + ":" + String.format("%02d", sCalendar.get(Calendar.MINUTE)) + sCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault() ).toLowerCase();
									String timeEnd		= String.format("%02d", timeEndHour)   + ":" + String.format("%02d", eCalendar.get(Calendar.MINUTE)) + eCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault() ).toLowerCase();

									// theDate uses the pattern "EEE dd MMM", a short weekday, a
									// two-digit day and a short month, taken from the start time
									// only.
									row.put("theDate",
											new SimpleDateFormat("EEE dd MMM").format(sDate));
									row.put("startTime",
											timeStart);
									row.put("endTime",
											timeEnd);
									row.put("displayTime",
											timeStart + " - " + timeEnd);

									// Populate the row
									String location = feature.getString("location");
									row.put("location",
											location);
									row.put("isFavourite",
											1);

									result.add(row);
								}
							} catch (JSONException e1) {
								// Only a trace is printed, so a malformed feature quietly shortens
								// the list instead of showing an error.
								e1.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
				        
                // The visibility check is repeated before touching views, after parsing has
                // finished.
                if (FavouritesFragment.this.isVisible()) {
                    mEmptyFeedbackProgressBar.setProgress(0);
                    mEmptyFeedbackProgressBar.setVisibility(View.GONE);

                    // An empty result keeps the list hidden and shows a type-specific message in
                    // place of the progress bar. Otherwise the list is shown and the empty area
                    // hidden.
                    if (result.size() == 0) {
						if (mType == "deals") {
							mEmptyFeedbackTextView.setText(getResources().getString(R.string.empty_deals_msg));
                        } else if (mType == "exhibitors") {
                            mEmptyFeedbackTextView.setText(getResources().getString(R.string.empty_exhibitors_msg));
                        } else if (mType == "features") {
							mEmptyFeedbackTextView.setText(getResources().getString(R.string.empty_session_msg));
						}
                    } else {
                        ListView list = getListView();
                        list.setVisibility(View.VISIBLE);
						mEmptyLinearLayout.setVisibility(View.GONE);
					}

                    // The adapter is installed even for an empty result, which replaces any rows
                    // left from a previous tab.
                    if (mType == "deals") {
                        setDealsListViewAdapter(result);
                    } else if (mType == "exhibitors") {
						setExhibitorsListViewAdapter(result);
                    }  else if (mType == "features") {
						setFeaturesListViewAdapter(result);
					}
                }
            }

            Log.e(TAG, response.toString());
        }

        private void setListViewAdapter(ArrayList<Map<String, Object>> result) {

        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, ".onFailure()...");

            // The alert is shown only while the fragment is visible. Any failure, whatever its
            // cause, gets the same no-connection message.
            if (FavouritesFragment.this.isVisible()) {
                Dialog alert = new AlertDialog.Builder(FavouritesFragment.this.getActivity())
                    .setTitle("Alert")
                    .setMessage("No internet connection. Please check and try again.")
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Dismissing the alert also navigates back, so the user leaves the
								// favourites screen rather than seeing an empty list.
								getActivity().onBackPressed();
							}
						}).create();

                alert.show();
            }

            // The failure is logged whether or not the alert was shown.
            Log.e(TAG, error.toString());
        }
    }
}
