/*
 * Shows an event's exhibitors in an expandable list grouped by first letter or by stand, with
 * featured exhibitors on top, banner ads spliced in and a local name search. Each start first asks
 * the server for a summary count, and the summary response then sends the list request, sized by
 * that count, and the banner request. The list response turns JSON into row maps and sorts them
 * with one of the two comparators. It then merges featured rows and banners into
 * mExhibitorResultData and hands that list to setListViewAdapter, which cuts runs of equal
 * groupName into groups. The sort toggles and the clear button restart the same summary-first
 * chain, while a search only filters the rows already held, and the success handlers ignore
 * responses that arrive while the fragment is not visible.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.DealsHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.Utilities;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.RadioButton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorsListFragmentBase extends Fragment {
	
	private static final boolean DEBUG = true;
    private static final String TAG = "ExhibitorsListFragmentBase";
    
    private ExpandableListView mExhibitorExpandableListView;
    private ExhibitorsExpandableListAdapter mExhibitorExpandableListAdapter;
    
	/**
	 * Analytics parameters rebuilt on every onStart; the search handler copies its Event Key and
	 * Email from here, so it relies on onStart having filled this map.
	 */
	private Map<String, String> mParameters;
	
	private View mView;
	
	private LinearLayout mFragmentLinearLayout;
	
	private EditText mSearchEditText;
	private RadioButton mAlphabeticalButton;
	private RadioButton mStandButton;
	private Button mSearchClearButton;
	
	/**
	 * Full list as last built by the list response: featured rows first, then sorted regular rows
	 * with banner maps inserted. Search filters a copy and leaves this list unchanged, so an empty
	 * query can restore it.
	 */
	private ArrayList<Map<String, Object>> mExhibitorResultData;
	/**
	 * Featured rows collected separately during parsing so they can be sorted on their own and
	 * then prepended.
	 */
	private ArrayList<Map<String, Object>> mPremiumExhibitorsData;
	/**
	 * Banner maps from the latest banner response; a groupName is written into each one when it is
	 * spliced into the list.
	 */
	private ArrayList<Map<String, Object>> mBanners;
	
	private ProgressBar mEmptyFeedbackProgressBar;
	private TextView mEmptyFeedbackTitleTextView;
	private TextView mEmptyFeedbackTextView;
	private ImageView mEmptyExhibitorFeedbackImageView;
	private LinearLayout mEmptyLinearLayout;
	private LinearLayout mSearchLinearLayout;
	
	/**
	 * Exhibitor count from the summary response, sent as the list request's amount. It stays 0
	 * until a summary arrives and keeps its value across restarts; the clear button and the sort
	 * toggles reload only when it is above 0.
	 */
	private int mMaxCount = 0;
	
	/**
	 * Query words from the last non-empty search, or null when the query was empty.
	 */
	private String[] mSearchTerms = null;
	
	/**
	 * Index of the next banner in mBanners to splice into the list; reset to 0 before every reload
	 * so all banners are placed again.
	 */
	private int mBannerPosition = 0;
	private boolean mLoadBannerAds = true;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Only inflation and the data holders are set up here; the widgets are looked up and wired
    	// in onStart.
    	mView = inflater.inflate(R.layout.fragment_exhibitors_list, container, false);
    	
    	mFragmentLinearLayout = (LinearLayout)mView.findViewById(R.id.linearLayoutFragment);
    	
    	// Created once per view so the response handlers can clear and refill the same instances.
    	mExhibitorResultData = new ArrayList<Map<String, Object>>();
    	mPremiumExhibitorsData = new ArrayList<Map<String, Object>>();
    	mBanners = new ArrayList<Map<String, Object>>();
    	
    	mParameters = new HashMap<String, String>();
    	
    	return mView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // The arguments bundle must be set: it is read for the title key below and is also passed
        // on for the category button and the filter preference key.
        Bundle bun = getArguments();
        
        mBannerPosition = 0;
        
        // Cleared first so values from an earlier start do not linger.
        mParameters.clear();
        
        final SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
        String email = settings.getString("email", "");
        
    	// The event id resource is stored as text because the analytics call takes a map of string
    	// values.
    	mParameters.put("Event Key", ""+getResources().getInteger(R.integer.event_id));
		mParameters.put("Email", email);
		
		FlurryAgent.logEvent("Exhibitors List", mParameters);
		
		// The list screen is logged as a navigation event with an empty name and id.
		EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
        
        Map<String,String> parameter = new HashMap<String, String>();
        
        parameter.put("entity_type", "Exhibitor List");
        parameter.put("entity_name", "");
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", "");
        
        tracker.Log(parameter);
        
		// Uses the caller's title when the bundle carries one; otherwise it uses a fixed label.
		if(bun.containsKey("title")) {
			
			String title = bun.getString("title");
			((MainFragmentActivity)getActivity()).setActionBarTitle(title);
			
		}else {
			
			((MainFragmentActivity)getActivity()).setActionBarTitle("Exhibitors");
			
		}
		
		((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
        
        ((MainFragmentActivity)getActivity()).showCategoryButton(bun);
        
        // Widgets are looked up on every start, so the listeners below are attached again each
        // time the fragment starts.
        mExhibitorExpandableListView = (ExpandableListView)mFragmentLinearLayout.findViewById(R.id.exhibitorExpandableListView);
        mEmptyFeedbackProgressBar = (ProgressBar) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackProgressBar);
        mEmptyFeedbackTitleTextView = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTitleTextView);
        mEmptyFeedbackTextView = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTextView);
        mEmptyExhibitorFeedbackImageView = (ImageView) mFragmentLinearLayout.findViewById(R.id.emptyExhibitorFeedbackImageView);
        mEmptyLinearLayout = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.emptyLinearLayout);
        mSearchLinearLayout = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.searchLinearLayout);
        
        mSearchClearButton = (Button)mFragmentLinearLayout.findViewById(R.id.searchClearButton);
        // The button is made visible by a non-empty search. Clearing reloads from the server
        // instead of reusing the cached rows, and it does nothing before a summary count has
        // arrived.
        mSearchClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(mMaxCount > 0) {
					mSearchClearButton.setVisibility(View.GONE);
					
					// Swaps the list for the loading state before the new summary-then-list chain
					// starts.
					mEmptyFeedbackProgressBar.setProgress(1);
					mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
					mEmptyFeedbackTextView.setText("");
					
					mSearchEditText.setText("");
					mSearchEditText.clearFocus();
					
					mExhibitorExpandableListView.setVisibility(View.GONE);
					mEmptyLinearLayout.setVisibility(View.VISIBLE);
					mBannerPosition = 0;
					mLoadBannerAds = true;
					
					mSearchEditText.clearFocus();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					getMaximumCountOfExhibitorData();
				}
				
			}
        	
        });
        
        mSearchEditText = (EditText)mFragmentLinearLayout.findViewById(R.id.searchEditText);
        
        mAlphabeticalButton = (RadioButton)mFragmentLinearLayout.findViewById(R.id.radioAlphabetical);
        
        // Checking either toggle unchecks the other through setChecked, which fires the other
        // listener with checked false. That call only resets the view, so only the newly checked
        // button's call starts a reload.
        mAlphabeticalButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				
				if(checked) {
					mAlphabeticalButton.setChecked(true);
					mStandButton.setChecked(false);
					mSearchEditText.setSelected(false);
				}
				
				// Any change, on or off, resets the list to the loading state, but only once a
				// count is known.
				if(mMaxCount > 0) {
					
					mEmptyFeedbackTextView.setText("");
					mEmptyFeedbackProgressBar.setProgress(1);
					mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
					
					mExhibitorExpandableListView.setVisibility(View.GONE);
					mEmptyLinearLayout.setVisibility(View.VISIBLE);
					mBannerPosition = 0;
					mLoadBannerAds = true;
				}
				
				if(checked && mMaxCount > 0) {
					getMaximumCountOfExhibitorData();
				}
				
			}
        	
        });
        
        mStandButton = (RadioButton)mFragmentLinearLayout.findViewById(R.id.radioStand);
        
        // Mirror of the alphabetical listener with the roles swapped; the sort mode itself is read
        // later from mAlphabeticalButton when the list response is parsed.
        mStandButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				
				if(checked) {
					mAlphabeticalButton.setChecked(false);
					mStandButton.setChecked(true);
					mSearchEditText.setSelected(false);
				}
				
				if(mMaxCount > 0) {
					
					mEmptyFeedbackTextView.setText("");
					mEmptyFeedbackProgressBar.setProgress(1);
					mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
					
					mExhibitorExpandableListView.setVisibility(View.GONE);
					mEmptyLinearLayout.setVisibility(View.VISIBLE);
					mBannerPosition = 0;
					mLoadBannerAds = true;
				}
				
				if(checked && mMaxCount > 0) {
					getMaximumCountOfExhibitorData();
				}
				
			}
        	
        });
        
        // Runs the search when the keyboard's action key or Enter is used; event is null for IME
        // actions, hence the null check on it.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event ) {

            	boolean handled = false;

            	if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
	                
                	String search = mSearchEditText.getText().toString();
                	
                	// Built as a new map so mParameters keeps only its two base values.
                	Map<String, String> searchParams = new HashMap<String, String>();
					searchParams.put("Event Key", mParameters.get("Event Key"));
					searchParams.put("Email", mParameters.get("Email"));
					searchParams.put("Search Term", search);
					
					FlurryAgent.logEvent("Exhibitors List Search", searchParams);
					
					EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
	                
                    Map<String,String> parameter = new HashMap<String, String>();
                    
                    parameter.put("entity_type", "Exhibitor Search");
                    parameter.put("entity_name", search);
                    parameter.put("navigation_type", "Search");
                    parameter.put("entity_id", "");
                    
                    tracker.Log(parameter);
                	
                	
                	// A non-empty query is trimmed and split on runs of spaces, e.g. "  red  bull
                	// " gives {red, bull}. A query of only spaces is not equal to the empty string
                	// and yields one empty term, which every name contains, so all rows are kept.
                	if(!search.equals("")) {
                		mSearchTerms = search.trim().split(" +");
                	}else {
                		// An empty query drops the filter and rebuilds the adapter from the full
                		// cached list without contacting the server.
                		mSearchTerms = null;
                		setListViewAdapter(mExhibitorResultData);
                		// If nothing is cached, the current empty or loading state is left as it
                		// is.
                		if (mExhibitorResultData.size() > 0) {
                			mExhibitorExpandableListView.setVisibility(View.VISIBLE);
                			mEmptyLinearLayout.setVisibility(View.GONE);
                		}
                	}  
                	
                	if(mSearchTerms != null) {
                		
                		mSearchClearButton.setVisibility(View.VISIBLE);
                		
                		// Publishes the terms through the Globals singleton; the empty-query
                		// branch below sets an empty string there instead.
                		Globals.getInstance().setSearchTerms(Utilities.GetStringSearchTerm(mSearchTerms));
                		
                    	ArrayList<Map<String, Object>> searchedResultData = new ArrayList<Map<String, Object>>();
                    	
                    	// A row is kept when its lower-cased name contains any one of the terms,
                    	// e.g. {solar, pump} keeps both "Solar Co" and "Pump Works". Rows without
                    	// a name, such as banner maps, match nothing except an empty term.
                    	// Featured rows are filtered the same way.
                    	for(Map<String, Object> row : mExhibitorResultData) {
                    		
                    		String name = "";
                    		
                    		if((String)row.get("name") != null)
                    			name = ((String)row.get("name")).toLowerCase();
                    		
    		    				boolean groupContainsSearchTerm = false;

    							for(int j = 0; j < mSearchTerms.length; j++) {
    								
    								String searchTerm = mSearchTerms[j].toLowerCase();
    								
    								if(name.contains(searchTerm)) {
    									groupContainsSearchTerm = true;
    								}
    								
    							}
    					  
    							if(groupContainsSearchTerm) {
    								searchedResultData.add(row);
    					      }
                    	}
                    	
                    	// The filtered rows go to the adapter, while mExhibitorResultData keeps
                    	// the full list.
                    	setListViewAdapter(searchedResultData);
                    	mExhibitorExpandableListView.setVisibility(View.VISIBLE);
                    	mEmptyLinearLayout.setVisibility(View.GONE);
                    	
                    	// With no match, the empty panel is reused to show the message instead of
                    	// an empty list.
                    	if(searchedResultData.size() == 0) {
    						mEmptyFeedbackTextView.setText("No exhibitors matching search");
                			mExhibitorExpandableListView.setVisibility(View.GONE);
                			mEmptyLinearLayout.setVisibility(View.VISIBLE);
    					}
                    	
                	}else {
                		Globals.getInstance().setSearchTerms("");
                	}
                	
                	mSearchEditText.clearFocus();
                	
                	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                	
                    handled = true;
                }
                
                return handled;
            }
        });
        
        // The toggles are set back to alphabetical on each start. mMaxCount keeps its value from
        // an earlier summary, so on a later start with stand order checked, this call can also
        // start a reload through the listener.
        mAlphabeticalButton.setChecked(true);
        
        mStandButton.setChecked(false);
        
        mEmptyFeedbackProgressBar.setProgress(1);
        
        // Starts the chain: summary count first, then the list and the banners from the summary
        // handler.
        getMaximumCountOfExhibitorData();
        	
    }
    
    /**
     * Used when the list response yields no rows; unlike the loading state, it also hides the
     * search bar and shows the image with the empty-exhibitors texts.
     */
    private void displayEmptyScreen() {
    	
		mEmptyLinearLayout.setVisibility(View.VISIBLE);
		mSearchLinearLayout.setVisibility(View.GONE);
		mEmptyFeedbackTitleTextView.setText(getResources().getString(R.string.label_empty_exhibitors_header));
		mEmptyFeedbackTextView.setText(getResources().getString(R.string.label_empty_exhibitors_text));
		mEmptyFeedbackProgressBar.setVisibility(View.GONE);
		mEmptyExhibitorFeedbackImageView.setVisibility(View.VISIBLE);
		mExhibitorExpandableListView.setVisibility(View.GONE);
		
    }
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Hides the keyboard when the fragment stops, using the root view's window token.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    	
	}
	
	/**
	 * Posts only the event key to the summary endpoint. GetSummaryResponseHandler uses the
	 * returned count to request the list and the banners, and every reload in this class begins
	 * here.
	 */
	private void getMaximumCountOfExhibitorData() {
		
		JSONObject request = new JSONObject();
		
		try {
			
			request.put("eventKey", (getResources().getInteger(R.integer.event_id)));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			
			HttpEntity requestBody = new StringEntity(request.toString());
			ApiClient.post(getActivity().getApplicationContext(), "exhibitors/get_summary", requestBody, new GetSummaryResponseHandler());
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests the list with a get_all flag instead of an amount; otherwise it builds the same
	 * body as the count overload below. Nothing is sent while the fragment is not visible.
	 */
	public void requestExhibitorData(boolean get_all, int offset) {
		
		if(this.isVisible() == true) {
		
			JSONObject request = new JSONObject();
			
			try {
				request.put("eventKey", (getResources().getInteger(R.integer.event_id)));
				
				// The stored login is sent with each request as the user object.
				final SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
				String email = settings.getString("email", "");
				String password = settings.getString("password", "");
				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				request.put("user", user);
				request.put("get_all", get_all);
				// offset is left out when it is 0 or negative, so the first page is requested
				// without it.
				if (offset > 0){
					request.put("offset", offset);
				}
				
				// Filters
				//--------------------------------------------------------------------------
				
				Bundle bun = getArguments();
				
				// Category choices are stored as a JSON array under a key derived from the
				// arguments bundle. When entry 0 has categoryShow false, the names of later
				// entries with categoryShow true are sent as filters. E.g.
				// [{categoryShow:false},{categoryName:Food,categoryShow:true},{categoryName:Tech,categoryShow:false}]
				// sends filters [Food]; when entry 0 is true, no filters key is sent.
				String categoryString = settings.getString(DealsHelper.GetDealCategoryTypeKey(bun), "");
				
				if(!categoryString.equals("")) {
					JSONArray categories = new JSONArray(categoryString);
					if(categories.length() > 0) {
						JSONObject categoryObject = categories.getJSONObject(0);
						boolean categoryShow = categoryObject.getBoolean("categoryShow");
						if(categoryShow == false) {
							JSONArray categoryNameArray = new JSONArray();
							for(int i = 1; i < categories.length(); i++) {
								JSONObject categoryChildObject = categories.getJSONObject(i);
								boolean categoryChildShow = categoryChildObject.getBoolean("categoryShow");
								if(categoryChildShow == true) {
									String categoryName = categoryChildObject.getString("categoryName");
									categoryNameArray.put(categoryName);
								}
							}
							
							request.put("filters", categoryNameArray);
							
						}
					}
				}
				
				//--------------------------------------------------------------------------
				
			} catch (JSONException e) {
				// A JSONException here, such as one from malformed stored categories, skips the
				// rest of the body, but the partly built request is still posted.
				e.printStackTrace();
			}
			
			try {
				HttpEntity requestBody = new StringEntity(request.toString());
				ApiClient.post(getActivity().getApplicationContext(), "exhibitors/get_list", requestBody, new GetListResponseHandler());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		}
		
        
    }
	
	/**
	 * Called by the summary handler with the summary count as amount and offset 0; the body
	 * matches the get_all overload except that amount replaces get_all.
	 */
	public void requestExhibitorData(int count, int offset) {
		
		if(this.isVisible() == true) {
		
			JSONObject request = new JSONObject();
			
			try {
				request.put("eventKey", (getResources().getInteger(R.integer.event_id)));
				
				final SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
				String email = settings.getString("email", "");
				String password = settings.getString("password", "");
				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				request.put("user", user);
				request.put("amount", count);
				if (offset > 0){
					request.put("offset", offset);
				}
				
				// Filters
				//--------------------------------------------------------------------------
				
				Bundle bun = getArguments();
				
				String categoryString = settings.getString(DealsHelper.GetDealCategoryTypeKey(bun), "");
				
				if(!categoryString.equals("")) {
					JSONArray categories = new JSONArray(categoryString);
					if(categories.length() > 0) {
						JSONObject categoryObject = categories.getJSONObject(0);
						boolean categoryShow = categoryObject.getBoolean("categoryShow");
						if(categoryShow == false) {
							JSONArray categoryNameArray = new JSONArray();
							for(int i = 1; i < categories.length(); i++) {
								JSONObject categoryChildObject = categories.getJSONObject(i);
								boolean categoryChildShow = categoryChildObject.getBoolean("categoryShow");
								if(categoryChildShow == true) {
									String categoryName = categoryChildObject.getString("categoryName");
									categoryNameArray.put(categoryName);
								}
							}
							
							request.put("filters", categoryNameArray);
						}
					}
				}
				
				//--------------------------------------------------------------------------
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				HttpEntity requestBody = new StringEntity(request.toString());
				ApiClient.post(getActivity().getApplicationContext(), "exhibitors/get_list", requestBody, new GetListResponseHandler());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		}
        
    }
	
	/**
	 * Requests exhibitor-type banners, capped at Globals.MaxBannerAmount. Unlike the list requests
	 * it does not check visibility itself; its caller in this class runs it only while visible.
	 */
	private void requestBanners() {
		
				final SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
				String email = settings.getString("email", "");
				String password = settings.getString("password", "");
		
		JSONObject request = new JSONObject();
		
		try {
			request.put("eventKey", (getResources().getInteger(R.integer.event_id)));
			JSONObject user = new JSONObject();
			user.put("email", email);
			user.put("password", password);
			request.put("amount", Globals.MaxBannerAmount);
			request.put("user", user);
			request.put("type", "exhibitor");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			
			HttpEntity requestBody = new StringEntity(request.toString());
			ApiClient.post(getActivity().getApplicationContext(), "advetisements/get_list", requestBody, new GetBannerResponseHandler());
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
	}
	
	/**
	 * Turns the flat row list into the adapter's group and child lists by cutting it wherever
	 * groupName changes, so rows with equal group names must already be adjacent. E.g. [Featured,
	 * Featured, A, A, B] gives groups Featured(2), A(2), B(1), while [A, B, A] gives three groups.
	 * A null results yields an empty adapter.
	 */
	private void setListViewAdapter(ArrayList<Map<String, Object>> results) {
		
		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
        
        if ( results != null ) {
            List<Map<String, Object>> aChildMapList = null;
            String lastGroupName = null;
            for (Iterator<Map<String, Object>> iterator = results.iterator(); iterator.hasNext();) {
                Map<String, Object> anItemData = (Map<String, Object>) iterator.next();
                // A new group starts on the first row and whenever groupName differs from the
                // previous one; because lastGroupName is then null, consecutive rows with a null
                // groupName each open their own group.
                if ((lastGroupName == null) || !lastGroupName.equals(anItemData.get("groupName"))) {
                    String groupName = (String)anItemData.get("groupName");
                    HashMap<String, String> aGroupMap = new HashMap<String, String>();
                    groupData.add(aGroupMap);
                    aGroupMap.put("groupName", groupName);
                    lastGroupName = groupName;
                    //create the first items in this group (save lots of branch conditions)
                    aChildMapList = new ArrayList<Map<String, Object>>();
                    childData.add(aChildMapList);
                }
                // aChildMapList is set by the time this runs, because the first row always enters
                // the branch above.
                aChildMapList.add(anItemData);
            }
        }
        
        // Group rows bind groupName to the title view; child rows bind name and stand.
        mExhibitorExpandableListAdapter = new ExhibitorsExpandableListAdapter(getFragmentManager(),  getActivity(), groupData,
            R.layout.proforma_exhibitors_title_item, R.layout.proforma_exhibitors_title_item, new String[] {"groupName"}, new int[] { R.id.title },
            childData, R.layout.proforma_exhibitors_list_item, new String[] {"name", "stand"}, new int[] { R.id.name, R.id.stand });
        
        mExhibitorExpandableListView.setGroupIndicator(null);
        mExhibitorExpandableListView.setAdapter(mExhibitorExpandableListAdapter);
        
        // Expands every group, indices 0 to count-1, so the list starts fully open.
        int count = mExhibitorExpandableListAdapter.getGroupCount();
        
        for (int position = 1; position <= count; position++)
        	mExhibitorExpandableListView.expandGroup(position - 1);
		
	}
	
	/**
	 * Parses the exhibitor list, builds the grouped rows, splices in featured rows and banners,
	 * and refreshes the list. If the fragment is not visible, the response is ignored and the
	 * cached rows are left as they were.
	 */
	private class GetListResponseHandler extends JsonHttpResponseHandler {
		
	    private static final String TAG = "GetListResponseHandler";
	    @Override
	    public void onSuccess(JSONObject response) {
	        if (DEBUG) Log.d(TAG, ".onSuccess()...");
	        if(isVisible())
		    {
	        	
	        	// Both lists are cleared before parsing so that a reload replaces the rows rather
	        	// than appending to them.
	        	mExhibitorResultData.clear();
	        	mPremiumExhibitorsData.clear();
	        	
		        // Handle the JSON
		        //--------------------------------------------------------------------------
		        try {
		            // When error is true, no rows are added, which leads to the empty screen
		            // below.
		            if (!response.getBoolean("error")) {
		                JSONArray exhibitors = response.getJSONArray("exhibitors");
		                // A JSONException on any exhibitor, such as one from a missing field, ends
		                // the loop; rows parsed before it are kept and are still sorted and shown.
		                for (int i = 0; i < exhibitors.length(); i++) {
		                    JSONObject exhibitor = exhibitors.getJSONObject(i);
		                    
		                    String name = exhibitor.getString("name");
		                    String stand = exhibitor.getString("stand");
		                    
		                    Map<String, Object> row = new HashMap<String, Object>();
		                    row.put("id", exhibitor.getInt("id"));
		                    row.put("name", name);
		                    row.put("stand", stand);
		                    
		                    row.put("isPremium", exhibitor.getInt("isPremium"));
		                    
		                    // The server's isFavorite field is stored under the key isFavourite.
		                    row.put("isFavourite", exhibitor.getInt("isFavorite"));
		                    
		                    String highLight = "";
		                    
		                    // highlight is optional, and a missing value becomes an empty string.
		                    if(exhibitor.has("highlight")) {
		                    	highLight = exhibitor.getString("highlight");
		                    }
		                    
		                    row.put("highLighted", highLight);
		                    
		                    // Featured rows share one group name from resources and are kept apart
		                    // from the regular rows.
		                    if(exhibitor.getInt("isPremium") == 1) {
			                	row.put("groupName", getResources().getString(R.string.featured_exhibitor_group_name));
			                    mPremiumExhibitorsData.add(row);
			                }else {
			                    
			                    // The group name depends on the toggle state at parse time: the
			                    // upper-cased first letter, "#" for a non-letter start, or the
			                    // whole stand string. An empty name throws inside the try, the
			                    // exception is caught, and the row is kept without a groupName.
			                    if(mAlphabeticalButton.isChecked()){
			                    	
			                    	try {
			                    		if(Character.isLetter(name.charAt(0))) {
					                		row.put("groupName", name.substring(0, 1).toUpperCase());
				                		}else {
				                			row.put("groupName", "#");
				                		}
			                    	}catch(Exception e){
			                    		e.printStackTrace();
			                    	}
			                		
			                    }else {
			                    	try {
			                    		row.put("groupName", stand);
			                    	}catch(Exception e){
			                    		e.printStackTrace();
			                    	}
			                    }
			                    
			                    mExhibitorResultData.add(row);
		                    }
		                    
		                    
		                }
		                
		            }
		            
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		        //--------------------------------------------------------------------------
		        
		        
		        if(mAlphabeticalButton.isChecked()) {
		        	
		        	// Each list is sorted separately, so featured rows keep their own order when
		        	// they are prepended. Sorting happens before banners are added, so the
		        	// comparators only see exhibitor rows.
		        	Collections.sort(mExhibitorResultData, new AlphabeticalSortComparable());
		        	Collections.sort(mPremiumExhibitorsData, new AlphabeticalSortComparable());
		        }else {
		        	Collections.sort(mExhibitorResultData, new StandSortComparable());
		        	Collections.sort(mPremiumExhibitorsData, new StandSortComparable());
		        }
		        
		        //Extract out and add premium exhibitors to the top
		        
		        if(mExhibitorResultData.size() > 0) {
		        	
		        	// Inserting at index i keeps the featured rows in their sorted order ahead of
		        	// all regular rows.
		        	for(int i =0; i < mPremiumExhibitorsData.size(); i++) {
			        	mExhibitorResultData.add(i, mPremiumExhibitorsData.get(i));
			        }
			        
			        // Banners go in at indices 4, 8, 12 and so on of the growing list, each taking
			        // the groupName of the row just before it so it joins that group. E.g. with 10
			        // rows: a banner at 4 (11 rows), at 8 (12 rows), and at 12, appended (13
			        // rows); 16 exceeds 13 and stops. Only banners already stored when this runs
			        // are placed.
			        int adPosition = 4;
			        
			        while(mBannerPosition < mBanners.size()) {
			        	Log.e(TAG, "Inserting banner ads...");
			        	Log.e(TAG, "mBannerPosition is "+mBannerPosition);
			        	if(adPosition <= mExhibitorResultData.size()) {
			        		Map<String, Object> row = mExhibitorResultData.get(adPosition-1);
			        		String groupName = (String)row.get("groupName"); 
			        		mBanners.get(mBannerPosition).put("groupName", groupName);
			        		mExhibitorResultData.add(adPosition, mBanners.get(mBannerPosition));
			        		// The position advances for each placed banner and is reset only
			        		// before a reload, so banners left over when the list runs out are not
			        		// placed.
			        		mBannerPosition++;
			        		adPosition += 4;
			        	}else {
			        		break;
			        	}
			        }
		        }
		        
		        
		        
		        if(isVisible()) {
		        	 //Hide the progress bar
		            mEmptyFeedbackProgressBar.setProgress(0);
		            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
		            
		            if(mExhibitorResultData.size() == 0) {
		            	displayEmptyScreen();
		            }else {
		            	mExhibitorExpandableListView.setVisibility(View.VISIBLE);
		            	mEmptyLinearLayout.setVisibility(View.GONE);
		            }
		        	
		            // The adapter is rebuilt from the full list, regardless of any text still in
		            // the search box.
		            setListViewAdapter(mExhibitorResultData);
		   	    }
	        }
	        if (DEBUG) Log.e(TAG, response.toString());
	    }

	    /**
	     * A network failure shows a dialog whose OK button dismisses it and goes back through
	     * onBackPressed; nothing is shown if the fragment is no longer visible.
	     */
	    @Override
	    public void onFailure(Throwable e, String response) {
	        if (DEBUG) Log.d(TAG, ".onFailure()...");
	        
	        if(isVisible()) {
	        	 Dialog alert = new AlertDialog.Builder(getActivity())
                 .setTitle("Alert")
                 .setMessage("No internet connection. Please check and try again.")
                 .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                         }
                 })
                 .create();
                 alert.show();
	        }
	        
	        if (DEBUG) Log.e(TAG, e.toString());
	    }
	}
	
	/**
	 * Handles the summary response: stores the exhibitor count, then starts the list and banner
	 * requests.
	 */
	private class GetSummaryResponseHandler extends JsonHttpResponseHandler {
		
	    private static final String TAG = "GetSummaryResponseHandler";
	    @Override
	    public void onSuccess(JSONObject response) {
	        if (DEBUG) Log.d(TAG, ".onSuccess()...");
	        
	        if(isVisible()) {
	        
		        // Handle the JSON
		        //--------------------------------------------------------------------------
		        try {
		            // If error is true or parsing fails, mMaxCount keeps its previous value, which
		            // is 0 on a first load.
		            if (!response.getBoolean("error")) {
		                JSONObject exhibitors = response.getJSONObject("exhibitors");
		              
		                mMaxCount = exhibitors.getInt("count");
		            }
		              
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		        //--------------------------------------------------------------------------
		        
		        requestExhibitorData(mMaxCount, 0);
		        
		        requestBanners();
		        
	        }
	        
	    }

	    /**
	     * Shows the same dialog as the list handler's failure; no list or banner request is sent
	     * after it.
	     */
	    @Override
	    public void onFailure(Throwable e, String response) {
	        if (DEBUG) Log.d(TAG, ".onFailure()...");
	        
	        if(isVisible()) {
	        	 Dialog alert = new AlertDialog.Builder(getActivity())
                 .setTitle("Alert")
                 .setMessage("No internet connection. Please check and try again.")
                 .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().onBackPressed();
                         }
                 })
                 .create();
                 alert.show();
	        }
	        
	        if (DEBUG) Log.e(TAG, e.toString());
	    }
	}
	
	/**
	 * Replaces mBanners with the ads from the response. It does not refresh the list, so the
	 * banners are used by the next list response.
	 */
	private class GetBannerResponseHandler extends JsonHttpResponseHandler {
		
	    private static final String TAG = "GetBannerResponseHandler";
	    @Override
	    public void onSuccess(JSONObject response) {
	        if (DEBUG) Log.d(TAG, ".onSuccess()...");
	        
	        if(isVisible()) {
	        
				// Handle the JSON
				//--------------------------------------------------------------------------
				try {
						// mBanners is cleared only on a successful response, so an error response
						// keeps the previous banners.
						if (!response.getBoolean("error")) {
						  mBanners.clear();
						  JSONArray advertisements = response.getJSONArray("ads");
						  for (int i = 0; i < advertisements.length(); i++) {
						      JSONObject advertisement = advertisements.getJSONObject(i);
						      
						      Map<String, Object> row = new HashMap<String, Object>();
						      
			                  // Ids are the 1-based position in the response, and each row is
			                  // tagged with type banner.
			                  row.put("id", i + 1);
			                  row.put("imageUrl", advertisement.getString("imageUrl"));
			                  row.put("type", "banner");
			                  
			                  // Optional link targets are stored only when they are present and
			                  // not null.
			                  if(!advertisement.isNull("clickUrl")) {
			                	  row.put("clickUrl", advertisement.getString("clickUrl"));
			                  }
			                  
			                  if(!advertisement.isNull("exhibitorid")) {
				                  row.put("exhibitorid", advertisement.getString("exhibitorid"));
			                  }
			                  
			                  if(!advertisement.isNull("dealid")) {
				                  row.put("dealid", advertisement.getString("dealid"));
			                  }
			                  
				              if(!mBanners.contains(row))
				            	  mBanners.add(row);
						  }
						  
						}
				  	  		  
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//--------------------------------------------------------------------------
			  
	        }
	       
	    }

	    /**
	     * Banner failures are only logged; the list is built with whatever mBanners already holds.
	     */
	    @Override
	    public void onFailure(Throwable e, String response) {
	        if (DEBUG) Log.d(TAG, ".onFailure()...");
	        
	        if (DEBUG) Log.e(TAG, e.toString());
	    }
	}
	
	/**
	 * Natural-order comparator on stand: digit runs compare by numeric value and other runs by the
	 * collator, so A2 sorts before A10.
	 */
	public class StandSortComparable implements Comparator<Map<String, Object>> {

	    private final Collator collator;

	    public StandSortComparable() {
	        this(Collator.getInstance());
	    }

	    public StandSortComparable(final Collator collator) {
	        if (collator == null) {
	            throw new IllegalArgumentException("Collator must not be null");
	        }
	        this.collator = collator;
	    }

	    /**
	     * Only the ASCII digits 0 to 9 count, not other Unicode digits.
	     */
	    private boolean isDigit(final int character) {
	        return character >= '0' && character <= '9';
	    }

	    // Returns the run of all-digit or all-non-digit characters starting at start
	    private CharSequence getChunk(final CharSequence s, final int start) {
	        // start must be below s.length(), otherwise charAt throws; compare calls it only while
	        // its markers are in range. E.g. "B12a" from index 0 gives "B", and from index 1 gives
	        // "12".
	        int i = start;
	        final int slen = s.length();
	        boolean mode = isDigit(s.charAt(i++));
	        while (i < slen && isDigit(s.charAt(i)) == mode)
	            i++;
	        return s.subSequence(start, i);
	    }

	    @Override
	    public int compare(final Map<String, Object> item1, final Map<String, Object> item2) {
	        // Both stands must be non-null CharSequences; a null stand throws on length().
	        CharSequence s1 = (CharSequence) item1.get("stand");
	        CharSequence s2 = (CharSequence) item2.get("stand");
	        int thisMarker = 0;
	        int thatMarker = 0;
	        int result = 0;
	        int s1len = s1.length();
	        int s2len = s2.length();
	        // Walks both strings chunk by chunk until a difference is found or one string runs
	        // out.
	        while (result == 0 && thisMarker < s1len && thatMarker < s2len) {
	            final CharSequence thisChunk = getChunk(s1, thisMarker);
	            thisMarker += thisChunk.length();
	            final CharSequence thatChunk = getChunk(s2, thatMarker);
	            thatMarker += thatChunk.length();
	            // Two digit chunks compare numerically without parsing, so any length works: first
	            // by the count of digits after leading zeros, then digit by digit, then fewer
	            // leading zeros first. E.g. "9" against "10" gives 1 digit against 2, so -1; "07"
	            // against "7" has equal value, and the extra zero gives +1.
	            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
	                int clen1 = thisChunk.length();
	                int clen2 = thatChunk.length();
	                int nzi1 = 0;
	                int nzi2 = 0;
	                while (nzi1 < clen1 && thisChunk.charAt(nzi1) == '0') nzi1++;
	                while (nzi2 < clen2 && thatChunk.charAt(nzi2) == '0') nzi2++;
	                result = (clen1 - nzi1) - (clen2 - nzi2);
	                for(int subi1 = nzi1, subi2 = nzi2; result == 0 && subi1 < clen1 && subi2 < clen2; subi1++, subi2++)
	                    result = thisChunk.charAt(subi1) - thatChunk.charAt(subi2);
	                if (result == 0) result = nzi1 - nzi2;
	            } else {
	                // A digit chunk against a non-digit chunk, or two non-digit chunks, goes to
	                // the collator.
	                result = collator.compare(thisChunk.toString(), thatChunk.toString());
	            }
	        }
	        // If all compared chunks tie, the shorter string sorts first, e.g. "A1" before "A1b".
	        if (result == 0) result = s1len - s2len;
	        // Normalises the result to -1, 0 or 1.
	        return Integer.signum(result);
	    }
	}
	
	/**
	 * Orders rows by name ignoring case; both names must be non-null, or compareToIgnoreCase
	 * throws.
	 */
	public class AlphabeticalSortComparable implements Comparator<Map<String, Object>> {

	    @Override
	    public int compare(final Map<String, Object> item1, final Map<String, Object> item2) {
	        
	    	String s1 = (String) item1.get("name");
	        String s2 = (String) item2.get("name");
	        
	        return s1.compareToIgnoreCase(s2);
	        
	    }
	}
	
}
