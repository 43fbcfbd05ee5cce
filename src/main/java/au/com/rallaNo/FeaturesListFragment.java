/*
 * Shows the features of one event as a list split into date tabs, loaded page by page from a
 * server. onStart wires the time and location radio buttons, and checking either one starts a
 * fresh load through GetFeatures, which posts a JSON request with a paging offset.
 * GetFeaturesResponseHandler turns each returned feature into a row map and adds it to mTotalData,
 * and adds each new start day to mDays. It keeps asking for pages of 50 until a shorter page
 * arrives, then calls LaunchList. LaunchList sorts the rows, builds one date button per day, and
 * fills the expandable list with the selected day's rows, grouped by groupName. mRequestId tags
 * each fresh load so that responses from an older load are dropped.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesListFragment extends Fragment {
	private static final String TAG = "FeaturesListFragment";
	private static final boolean DEBUG = true;
	
	/**
	 * Index into mDays of the highlighted day. onStart does not reset it, so it survives a restart
	 * of the fragment; only the first LaunchList moves it to today's date.
	 */
	private int mCurrentSelection = 0;
	private int mSortSelection = 0; // 0 = by time (default), 1 = by location
	/**
	 * Only the first LaunchList of this fragment instance searches mDays for today's date.
	 */
	private boolean mFirstLoad = true;
	/**
	 * Reset in onStart and set by either radio listener, so the fallback load at the end of
	 * onStart does not send a second request when setChecked already fired a listener.
	 */
	private boolean mAlreadyRequestedFeature = false;
	/**
	 * Paging offset sent with each request. It is 0 for a fresh load and grows by mCount after
	 * each full page.
	 */
	private int mOffset = 0;
	/**
	 * Page size sent as "amount"; a page holding fewer features than this ends the paging.
	 */
	private final static int mCount = 50;
	private boolean mDownloadMore = false;
	/**
	 * Raised only when a fresh load starts (offset 0). Each handler keeps the id it was created
	 * with, and any response whose id no longer matches is ignored.
	 */
	private int mRequestId = 0;
	private boolean mFirstTimeRun = true;
	/**
	 * Pixel width of each date button and the step used when scrolling the date strip; onStart
	 * sets it to a third of the screen width, for example 1080 / 3 = 360.
	 */
	private int mDateWidth = 200;
	/**
	 * Count of distinct days, set in LaunchList and used as the bound when scrolling to the last
	 * days.
	 */
	private int mTotalDays = 3;
	
	/**
	 * One Calendar per distinct start day, taken from the first feature seen on that day, so its
	 * time of day is that feature's start time.
	 */
	private ArrayList<Calendar> mDays;
	
	private LinearLayout mFragmentLinearLayout;
	private LinearLayout mDatesLinearLayout;
	private LinearLayout mEmptyLinearLayout;
	private HorizontalScrollView mDateHorizontalScrollView;
	private ExpandableListView mFeatureExpandableListView;
	private RadioButton mLocationButton;
	private RadioButton mTimeButton;
	private ProgressBar mEmptyFeedbackProgressBar;
	private TextView mEmptyFeedbackTextView;
	private TextView mEmptyFeedbackTitleTextView;
	private ImageView mEmptyFeatureFeedbackImageView;
	
	/**
	 * Rows from every page of the current load; mDailyData holds the subset for the selected day
	 * and is rebuilt on each day change.
	 */
	private ArrayList<Map<String, Object>> mTotalData;
	private ArrayList<Map<String, Object>> mDailyData;
	
	private FeaturesExpandableListAdapter mListAdapter;

	/**
	 * Reused analytics parameter map, cleared at each onStart before the list view is logged.
	 */
	private Map<String, String> mParameters;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout and creates the collections here; the child views are looked up
		// in onStart.
		View view = inflater.inflate(R.layout.fragment_features_list, container, false);
		mFragmentLinearLayout = (LinearLayout)view.findViewById(R.id.linearLayoutFragment);
		mTotalData = new ArrayList<Map<String, Object>>();
		mDailyData = new ArrayList<Map<String, Object>>();
		mDays = new ArrayList<Calendar>();
		mParameters = new HashMap<String, String>();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		mAlreadyRequestedFeature = false;
		
		// clear out parameters for logging
		mParameters.clear();
		
		// The stored email, or an empty string if none is stored, is logged together with the
		// event key.
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		String email = settings.getString("email", "");
		
		mParameters.put("Event Key", ""+getResources().getInteger(R.integer.event_id));
		mParameters.put("Email", email);
		FlurryAgent.logEvent("Features List", mParameters);
		
		// Log navigation event with the events tracker
		EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());
		// The tracker gets a list-level navigation record, with the entity name and id left empty.
		Map<String, String> parameter = new HashMap<String, String>();
		parameter.put("entity_type", "Feature List");
		parameter.put("entity_name", "");
		parameter.put("navigation_type", "Navigation");
		parameter.put("entity_id", "");			
		tracker.Log(parameter);

		// each date button takes a third of the screen width
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Each date button gets a third of the screen width, so three days are visible at once.
		mDateWidth = displaymetrics.widthPixels / 3;

		if (DEBUG) Log.d(TAG, "Pixel width: " + mDateWidth);
		
		((MainFragmentActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.button_label_features));
		((MainFragmentActivity)getActivity()).setActionBarHomeButton(false);
		
		// The home button is enabled only when an "allowBack" argument is present and true;
		// otherwise it stays disabled by the call above.
		Bundle args = getArguments();
		boolean allowBack = false;
		
		if (args != null) {
			if (args.containsKey("allowBack")) {
				allowBack = args.getBoolean("allowBack");
				if (allowBack) {
					((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);			
				}
			}
		}
		
		((MainFragmentActivity)getActivity()).showMapButton();

		
		// Views are looked up again on every start, so the fields always point into the current
		// view hierarchy.
		mDatesLinearLayout = (LinearLayout)mFragmentLinearLayout.findViewById(R.id.linearLayoutDates);
		mDateHorizontalScrollView = (HorizontalScrollView)mFragmentLinearLayout.findViewById(R.id.scrollViewDates);

		mFeatureExpandableListView = (ExpandableListView)mFragmentLinearLayout.findViewById(R.id.featureExpandableListView);
		
		mEmptyFeedbackProgressBar = (ProgressBar)mFragmentLinearLayout.findViewById(R.id.emptyFeedbackProgressBar);
		mEmptyFeedbackTextView = (TextView)mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTextView);
		mEmptyLinearLayout = (LinearLayout)mFragmentLinearLayout.findViewById(R.id.emptyLinearLayout);
		mEmptyFeedbackTitleTextView = (TextView)mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTitleTextView);
		mEmptyFeatureFeedbackImageView = (ImageView)mFragmentLinearLayout.findViewById(R.id.emptyFeatureFeedbackImageView);
		
		mTimeButton = (RadioButton)mFragmentLinearLayout.findViewById(R.id.radioTime);
		// Checking "time" resets the screen to its loading state, clears the collected rows and
		// days, and restarts paging at offset 0 with time ordering.
		mTimeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the checked case acts. The listener of the button being unchecked fires
				// with false and does nothing, so one switch sends one request.
				if(isChecked) {
					mSortSelection = 0;
					mTimeButton.setChecked(true);
					mLocationButton.setChecked(false);
					
					mEmptyFeedbackTextView.setText("");
					mEmptyFeedbackProgressBar.setProgress(1);
					mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
					mEmptyFeedbackTitleTextView.setVisibility(View.GONE);
					mEmptyFeedbackTextView.setVisibility(View.GONE);
					mEmptyFeatureFeedbackImageView.setVisibility(View.GONE);
					mFeatureExpandableListView.setVisibility(View.GONE);
					mEmptyLinearLayout.setVisibility(View.VISIBLE);				
					mDateHorizontalScrollView.setVisibility(View.GONE);
					
					mTotalData.clear();
					mDays.clear();
					
					mFirstTimeRun = true;
					mOffset = 0;
					// Marks that a load has started so the end of onStart does not request again.
					mAlreadyRequestedFeature = true;
					GetFeatures();		
				}
			}
		});
		
		mLocationButton = (RadioButton)mFragmentLinearLayout.findViewById(R.id.radioLocation);
		// Mirror of the time listener, but it selects location ordering and location grouping.
		mLocationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					mSortSelection = 1;
					mTimeButton.setChecked(false);
					mLocationButton.setChecked(true);
					
					mEmptyFeedbackTextView.setText("");
					mEmptyFeedbackProgressBar.setProgress(1);
					mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
					mEmptyFeedbackTitleTextView.setVisibility(View.GONE);
					mEmptyFeedbackTextView.setVisibility(View.GONE);
					mEmptyFeatureFeedbackImageView.setVisibility(View.GONE);
					mFeatureExpandableListView.setVisibility(View.GONE);
					mEmptyLinearLayout.setVisibility(View.VISIBLE);				
					mDateHorizontalScrollView.setVisibility(View.GONE);
					
					mTotalData.clear();
					mDays.clear();
					
					mFirstTimeRun = true;
					mOffset = 0;
					mAlreadyRequestedFeature = true;
					GetFeatures();	
				}
			}
		});
		
		// Restores the previous sort choice. setChecked notifies a listener only when the state
		// actually changes, and that listener then starts the load.
		if (mSortSelection > 0) {
			mTimeButton.setChecked(false);
			mLocationButton.setChecked(true);
		} else {
			mTimeButton.setChecked(true);
			mLocationButton.setChecked(false);
		}
		
		// Covers the case where no listener fired because the button was already in the restored
		// state, for example "time" already checked in the layout on the first start.
		if (mAlreadyRequestedFeature == false) {
			mTotalData.clear();
			mDays.clear();
			
			mFirstTimeRun = true;
			mOffset = 0;
			mAlreadyRequestedFeature = true;
			GetFeatures();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Returns the English ordinal suffix. 11 to 13 always take "th"; other numbers follow their
	 * last digit, for example 22 gives "nd", 13 gives "th" and 101 gives "st".
	 */
	private String getDateSuffix(int number) {
		String suffix;
	    if (number >= 11 && number <= 13) {
	        suffix = "th";
	    } else {
		    switch (number % 10) {
	            case 1:  suffix = "st"; break;
	            case 2:  suffix = "nd"; break;
	            case 3:  suffix = "rd"; break;
	            default: suffix = "th"; break;
	        }
	    }
	    return suffix;
	}	
	
	/**
	 * Keeps the rows of mTotalData whose start calendar falls on the same year, month and day as
	 * mDays[position]. The rows keep the order LaunchList sorted them into, which the grouping
	 * step depends on.
	 */
	private void SetupDailyListViewAdapter(int position, ArrayList<Map<String, Object>> data) {
		Calendar daySelected = mDays.get(position);
		mDailyData.clear();
		Calendar rowCalendar;
	
		for (int i = 0; i < mTotalData.size(); i++) {
			Map<String, Object> row = mTotalData.get(i);

			rowCalendar = (Calendar)row.get("calendar");
			
			if (rowCalendar.get(Calendar.YEAR) == daySelected.get(Calendar.YEAR) &&
				rowCalendar.get(Calendar.MONTH) == daySelected.get(Calendar.MONTH) &&
				rowCalendar.get(Calendar.DAY_OF_MONTH) == daySelected.get(Calendar.DAY_OF_MONTH)) {
				
				mDailyData.add(row);
			} 
		}
		
		setListViewAdapter(mDailyData);
	}

	/**
	 * Groups runs of consecutive rows that share a groupName. Equal names must therefore be
	 * adjacent, because a name that comes back after another one starts a new group: A, A, B, A
	 * gives the groups A(2), B(1), A(1).
	 */
	private void setListViewAdapter(ArrayList<Map<String, Object>> data) {
		List<Map<String,String>> groupData = new ArrayList<Map<String,String>>();
		List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();

		if (data != null) {
			String lastGroupName = null;
			Map<String, Object> anItemData;
			List<Map<String, Object>> aChildMapList = new ArrayList<Map<String, Object>>(); 
			Iterator<Map<String, Object>> iterator = data.iterator(); 
			while (iterator.hasNext()) {
				anItemData = iterator.next();   
				// A new group starts at the first row and whenever the name differs from the
				// previous row's name.
				if (lastGroupName==null || !lastGroupName.equals(anItemData.get("groupName"))) {  
				    String groupName = (String)anItemData.get("groupName");  
				    HashMap<String,String> aGroupMap = new HashMap<String, String>();       
				    groupData.add(aGroupMap);  
				    aGroupMap.put("groupName", groupName);   
				    lastGroupName = groupName;   
				    aChildMapList = new ArrayList<Map<String, Object>>();   
				    childData.add(aChildMapList);    
				} 
				aChildMapList.add(anItemData);    
			}	
		}
		
		// Group rows show "groupName" in R.id.title; child rows map name, location, startTime and
		// endTime onto the four text views in the same order.
		mListAdapter = new FeaturesExpandableListAdapter(getFragmentManager(), getActivity(), groupData,   
	    		R.layout. proforma_features_title_item,   
	            R.layout.proforma_features_title_item,  
	            new String[] {"groupName"},
	            new int[] { R.id.title },   
	            childData, 
	            R.layout.proforma_features_list_item,    
	            new String[] {"name", "location", "startTime", "endTime"},   
	            new int[] {R.id.name, R.id.location, R.id.featureStartTimeTextView, R.id.featureEndTimeTextView}
		);
		// A null indicator removes the default expand arrow from the group rows.
		mFeatureExpandableListView.setGroupIndicator(null);
		mFeatureExpandableListView.setAdapter(mListAdapter);

		// Expand all list items
		int count = mListAdapter.getGroupCount();

		// Expands every group: position runs from 1 to count, so the index position - 1 covers 0
		// to count - 1.
		for (int position = 1; position <= count; position++) {
			mFeatureExpandableListView.expandGroup(position - 1);
		}
	}
	
	/**
	 * Swaps the progress bar for the empty-list title, text and image. It does not change the
	 * visibility of the list itself.
	 */
	private void displayEmptyScreen() {
    	mEmptyLinearLayout.setVisibility(View.VISIBLE);
    	mEmptyFeedbackTitleTextView.setVisibility(View.VISIBLE);
		mEmptyFeedbackTitleTextView.setText(getResources().getString(R.string.label_empty_features_header));
		mEmptyFeedbackTextView.setVisibility(View.VISIBLE);
		mEmptyFeedbackTextView.setText(getResources().getString(R.string.label_empty_features_text));
		mEmptyFeedbackProgressBar.setVisibility(View.GONE);
		mEmptyFeatureFeedbackImageView.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Builds the request body: eventKey, a nested user object with the stored email and password,
	 * amount = mCount and offset = mOffset. If a JSONException occurs, the request is still sent
	 * with whatever fields were added.
	 */
	private void GetFeatures() {
		JSONObject jsonParams = new JSONObject();

		try {	
			jsonParams.put("eventKey", getResources().getInteger(R.integer.event_id));
						
			SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
			String email = settings.getString("email", "");
			String password = settings.getString("password", "");
			
			JSONObject json2Params = new JSONObject();
			json2Params.put("email", email);
			json2Params.put("password", password);
			jsonParams.put("user", json2Params);
			
			jsonParams.put("amount", mCount);
			jsonParams.put("offset", mOffset);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Follow-up pages keep the same id, so their handlers still match the current load.
		if (mOffset == 0) {
			mRequestId++;
		}

		HttpEntity entity;
		try {
			// The JSON text is posted as a StringEntity to "features/get_list", with a handler
			// bound to the current request id.
			entity = new StringEntity(jsonParams.toString());
			
			ApiClient.post(getActivity().getApplicationContext(), "features/get_list", entity, new GetFeaturesResponseHandler(mRequestId));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sorts the rows by the button that is currently checked and the days in ascending time order,
	 * then rebuilds the date strip and shows the selected day.
	 */
	public void LaunchList(ArrayList<Map<String, Object>> totalData) {
		if (mTimeButton.isChecked()) {
			Collections.sort(totalData, new TimeSortComparable());
		} else {
			Collections.sort(totalData, new LocationSortComparable());
		}
		
		Collections.sort(mDays, new DateSortComparable());
		
		mDatesLinearLayout.removeAllViews();
		mTotalDays = mDays.size();
		
		// The today search compares only month and day, not year, and the last match wins; if no
		// day matches, mCurrentSelection keeps its previous value (0 at first).
		if (mFirstLoad) {
			mFirstLoad = false;
			Calendar cal = Calendar.getInstance();
			
			for (int d = 0; d < mDays.size(); d++) {		
				Calendar displayCal = mDays.get(d);
					
				if (DEBUG) Log.d(TAG, "Current day/month: " + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.MONTH) + " - Display day/month: " + displayCal.get(Calendar.DAY_OF_MONTH) + "/" + displayCal.get(Calendar.MONTH));
				
				if (displayCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH) && displayCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
					mCurrentSelection = d;						
				}
			}
		}
		
		// Each date button is mDateWidth wide and shows the short weekday name and the day number;
		// the highlight is visible only on the selected index.
		for (int d = 0; d < mDays.size(); d++) {		
			Calendar displayCalendar = mDays.get(d);
			
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(mDateWidth, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);

			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = inflater.inflate(R.layout.date, null, false);
		    
		    view.setLayoutParams(lp);
		    
		    TextView dateDay = (TextView)view.findViewById(R.id.dateDay);
		    
		    dateDay.setText(displayCalendar.getDisplayName(Calendar.DAY_OF_WEEK, 
	                Calendar.SHORT, Locale.getDefault()));
		    
		    TextView dateNumber = (TextView)view.findViewById(R.id.dateNumber);
		    dateNumber.setText("" + displayCalendar.get(Calendar.DAY_OF_MONTH));

		    View dateHighlight = view.findViewById(R.id.dateHighlight);
		    dateHighlight.setVisibility(View.INVISIBLE);
		    if (d == mCurrentSelection) {
		    	dateHighlight.setVisibility(View.VISIBLE);
		    }
		    
			// Each listener captures its own day index d.
			view.setOnClickListener(new DayButtonOnClickListener(d));	
		    
		    mDatesLinearLayout.addView(view);
		}
		
		// scroll date group to correct position

		if (mCurrentSelection > 0 && mCurrentSelection < mTotalDays-1)  {
			// Scrolls so that the selected day sits in the middle of the three visible ones. With
			// a width of 360 and 7 days, selection 4 scrolls to 3 * 360 = 1080 (days 3 to 5
			// visible), and the last day, 6, scrolls to 4 * 360 = 1440. Selection 0 does not
			// scroll.
			mDateHorizontalScrollView.scrollTo((mCurrentSelection-1) * mDateWidth, 0);
		} else 	if (mCurrentSelection == mTotalDays-1) {
			mDateHorizontalScrollView.scrollTo((mCurrentSelection-2) * mDateWidth, 0);			
		}
		
		// The screen is updated only while the fragment is visible; otherwise the loaded rows and
		// days are kept but nothing is shown.
		if (isVisible()) {
			mEmptyFeedbackProgressBar.setProgress(0);
			mEmptyFeedbackProgressBar.setVisibility(View.GONE);
	
			if (totalData.isEmpty()) {
				displayEmptyScreen();
			} else {
				mFeatureExpandableListView.setVisibility(View.VISIBLE);
				mEmptyLinearLayout.setVisibility(View.GONE);	
				mDateHorizontalScrollView.setVisibility(View.VISIBLE);
			}
			
			if (!totalData.isEmpty()) {
				// Fills the list with the rows of the selected day.
				SetupDailyListViewAdapter(mCurrentSelection, totalData);
			}
		}		
	}
	
	/**
	 * Handles a tap on a date button: it scrolls the strip when the day is neither first nor last,
	 * moves the highlight to the tapped view, and rebuilds the list for that day.
	 */
	public class DayButtonOnClickListener implements View.OnClickListener {
		private int mPosition;
		
		public DayButtonOnClickListener(int position) {
			mPosition = position;			
		}
		
		@Override
		public void onClick(View view) {
			if (mPosition > 0 && mPosition < mTotalDays-1)  {
				mDateHorizontalScrollView.scrollTo((mPosition-1) * mDateWidth, 0);
			}
			
			mCurrentSelection = mPosition;
			
			// Clears every highlight first, because the previous selection is not tracked as a
			// view.
			for (int i = 0; i < mDatesLinearLayout.getChildCount(); i++) {
				View row = (View)mDatesLinearLayout.getChildAt(i);
				View dateHighlight = row.findViewById(R.id.dateHighlight);
				dateHighlight.setVisibility(View.INVISIBLE);
			}
			
			View dateHighlight = view.findViewById(R.id.dateHighlight);
			dateHighlight.setVisibility(View.VISIBLE);
		    
			// Show the features of the clicked day
			SetupDailyListViewAdapter(mPosition, mTotalData);
		}
	}	
	
	/**
	 * Orders rows by their raw "sortTime" text. The server format "yyyy-MM-dd HH:mm:ss" is
	 * zero-padded, so text order equals time order, and rows with the same start end up adjacent
	 * for grouping.
	 */
	public class TimeSortComparable implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> row1, Map<String, Object> row2) {
			String time1 = (String)row1.get("sortTime");
			String time2 = (String)row2.get("sortTime");
			
			return time1.compareToIgnoreCase(time2);
		}
	}
	
	/**
	 * Orders rows by location, ignoring case, so rows with equal location become adjacent and form
	 * one group in location mode.
	 */
	public class LocationSortComparable implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> row1, Map<String, Object> row2) {
			String location1 = (String)row1.get("location");
			String location2 = (String)row2.get("location");
			
			return location1.compareToIgnoreCase(location2);
		}
	}

	/**
	 * Orders calendars ascending by epoch milliseconds, returning -1, 0 or 1.
	 */
	public class DateSortComparable implements Comparator<Calendar> {
		@Override
		public int compare(Calendar calendar1, Calendar calendar2) {
			return calendar1.getTimeInMillis() > calendar2.getTimeInMillis() ? 1 : (calendar1.getTimeInMillis() == calendar2.getTimeInMillis() ? 0 : -1);
		}
	}	
	
	/**
	 * Parses one page of features into rows and either requests the next page or hands the
	 * collected rows to LaunchList.
	 */
	private class GetFeaturesResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "GetFeaturesResponseHandler";
        private final int mRequest;

        GetFeaturesResponseHandler(int request) {
        	mRequest = request;
        }

        @Override
        public void onSuccess(JSONObject response) {
        	if (DEBUG) Log.d(TAG, ".onSuccess()...");
        	
        	// Ignores the response if the fragment is hidden or a newer load has started. The
        	// error-level log of the response below runs in every case.
        	if (isVisible() && mRequest == mRequestId) {
	        	// The first page replaces any rows left from an earlier load.
	        	if (mOffset == 0) {
	        		mTotalData.clear();
	        	}
	        	
	        	mDownloadMore = false;
	        	try {
	        		boolean error = response.getBoolean("error");

	        		if (error == false) {
	    				JSONArray features = response.getJSONArray("features");
	    				
	    				// A full page means more may follow. For 120 features the pages are 50, 50
	    				// and 20; the third page is short, so LaunchList runs with 120 rows.
	    				if (features.length() < mCount) {
	    					mDownloadMore = false;
	    				} else {
	    					mDownloadMore = true;
	    				}
	    				
		    			for (int i = 0; i < features.length(); i++) {
		    				// Each feature has its own try, so a feature with a missing field or a
		    				// bad date is skipped and the rest still load.
		    				try {
		    				JSONObject feature = features.getJSONObject(i);
		    				Map<String, Object> row = new HashMap<String, Object>();
		    				
		    				row.put("id", feature.getInt("id"));
		    				
		    				row.put("name", feature.getString("name"));
		    				
		    				String sTime = feature.getString("startTime");
		    				
		    				row.put("sortTime", sTime);
		    				// The start time is parsed in the device's default time zone.
		    				Date sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sTime);
				            Calendar sCalendar = new GregorianCalendar();
				            sCalendar.setTime(sDate);
				            
				            String eTime = feature.getString("endTime");
				            
		    				Date eDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eTime);
				            Calendar eCalendar = new GregorianCalendar();
				            eCalendar.setTime(eDate);
				            // Only the start calendar is stored, so the day filter and the day
				            // list use the start day, and a feature that runs past midnight
				            // appears under its start day only.
				            row.put("calendar", sCalendar);
			    			
				            // Calendar.HOUR runs from 0 to 11, and 0 is shown as 12: 00:30 becomes
				            // "12:30am" and 13:05 becomes "01:05pm".
				            int timeStartHour = sCalendar.get(Calendar.HOUR); 				      
				            if (timeStartHour == 0) {
				            	timeStartHour = 12;
				            }
				      
				            int timeEndHour = eCalendar.get(Calendar.HOUR); 				      
				            if (timeEndHour == 0) {
				            	timeEndHour = 12;
				            }
				            
				            String timeStart = String.format("%02d", timeStartHour) + ":" + String.format("%02d", sCalendar.get(Calendar.MINUTE)) + sCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()).toLowerCase();
				            String timeEnd = String.format("%02d", timeEndHour) + ":" + String.format("%02d", eCalendar.get(Calendar.MINUTE)) + eCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()).toLowerCase();
				            
				            // A feature running from 12:00am to 11:59pm counts as all-day and gets
				            // blank start and end times in the list.
				            if (timeStart.equals("12:00am") && timeEnd.equals("11:59pm")) {
				            	row.put("startTime", "");
						    	row.put("endTime", "");				            	
				            } else {
				            	row.put("startTime", timeStart);
						    	row.put("endTime", timeEnd);
				            }
				            
		    				row.put("displayTime", timeStart + " - " + timeEnd);
		    				
		    				String location = feature.getString("location");
		    				
		    				row.put("location", location);
		    				row.put("isFavourite", feature.getInt("isFavorite"));
		    				
		    				// The group key depends on which button is checked while the response
		    				// is parsed: time mode groups by formatted start time, with "All Day"
		    				// for all-day features, and location mode groups by location.
		    				if (mTimeButton.isChecked() == true) {
		    					if (timeStart.equals("12:00am") && timeEnd.equals("11:59pm")) {
		    						row.put("groupName", "All Day");
		    					} else {
		    						row.put("groupName", timeStart);
		    					}
		    				} else {
		    					row.put("groupName", location);
		    				}
		    				
		    				mTotalData.add(row);
		    				
		    	            // Adds the start day only if no stored calendar has the same year,
		    	            // month and day, so the first feature of each day supplies that day's
		    	            // Calendar.
		    	            if (mDays.size() == 0) {
		    	            	mDays.add(sCalendar);
		    	            } else {
		    	            	boolean dateExists = false;
		    	            	
		    	            	for (int d = 0; d < mDays.size(); d++) {
		    	            		Calendar savedCalendar = mDays.get(d);
		    	            		
		    	            		if (savedCalendar.get(Calendar.YEAR) == sCalendar.get(Calendar.YEAR) &&
		    	            			savedCalendar.get(Calendar.MONTH) == sCalendar.get(Calendar.MONTH) &&
		    	             			savedCalendar.get(Calendar.DAY_OF_MONTH) == sCalendar.get(Calendar.DAY_OF_MONTH)) {
		    	            			
		    	            			dateExists = true;
		    	            		}
		    	            	}				            	
		    	            	
		    	            	if (!dateExists) {
		    	            		mDays.add(sCalendar);
		    	            	}
		    	            }
		    				} catch (JSONException e) {
		    					e.printStackTrace();
		    				} catch (ParseException e) {
		    					e.printStackTrace();
		    				}
		    			}
	    			}
	    		} catch (JSONException e) {
	    			e.printStackTrace();
				}		
	                
	        	// The next page keeps the same request id because the offset is now above 0; the
	        	// final page builds the screen.
	        	if (mDownloadMore) {
	        		mOffset = mOffset + mCount;
	        		GetFeatures();	        		
	        	} else {
	        		LaunchList(mTotalData);
	        	}
        	}

    		Log.e(TAG, response.toString());
        }
        
        @Override
    	public void onFailure(Throwable error, String content) {
        	if (DEBUG) Log.d(TAG, ".onFailure()...");
        	
        	if (isVisible()) {
	            Dialog alert = new AlertDialog.Builder(getActivity())
	            	.setTitle("Alert")
	                .setMessage("No internet connection. Please check and try again.")
	                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
	                })
	                .create();
	            alert.show();
        	}
    		Log.e(TAG, error.toString());
    	}
    }	

}
