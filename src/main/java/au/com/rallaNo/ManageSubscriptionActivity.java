/*
 * Shows the event's newsletter-subscribed exhibitors in an expandable list, grouped by first
 * letter or by stand, with featured exhibitors in one group at the top and a text search over
 * names. Each start runs a chain of requests: a summary call reads the exhibitor count into
 * mMaxCount, and its success handler then asks for that many exhibitors from offset 0 and for
 * banner ads. The list handler rebuilds mExhibitorResultData and mPremiumExhibitorsData, sorts
 * them with one of the two comparators, merges them and hands them to setListViewAdapter, which
 * turns the sorted rows into groups. The radio buttons and the clear button restart the chain only
 * once mMaxCount is above 0, while search filters the loaded rows without a new request.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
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

import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.RadioButton;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are looked up in onStart, not onCreate, so the listeners and response handlers below need
 * onStart to have run before any of them fires.
 */
public class ManageSubscriptionActivity extends Activity {
    private static final String TAG = "ExhibitorsListFragment";
	private static final boolean DEBUG = true;

    private LinearLayout mFragmentLinearLayout;
	private ProgressBar mEmptyFeedbackProgressBar;
	private TextView mEmptyFeedbackTitleTextView;
	private TextView mEmptyFeedbackTextView;
	private ImageView mEmptyExhibitorFeedbackImageView;
	private LinearLayout mEmptyLinearLayout;
    private LinearLayout mSearchLinearLayout;
	private EditText mSearchEditText;
    private Button mSearchClearButton;
    private RadioButton mAlphabeticalButton;
    private RadioButton mStandButton;
	private SubscriptionExpandableListAdapter mExhibitorExpandableListAdapter;
    private ExpandableListView mExhibitorExpandableListView;
	
	/**
	 * Rows for non-featured exhibitors; after each list load the featured rows are inserted at its
	 * front, so it then holds every shown row in display order. Search filters a copy and never
	 * changes this list.
	 */
	private ArrayList<Map<String, Object>> mExhibitorResultData;
	/**
	 * Featured rows, kept apart only while a list response is processed so they can be sorted on
	 * their own and then placed first.
	 */
	private ArrayList<Map<String, Object>> mPremiumExhibitorsData;
    /**
     * Banner ads from the last successful banner response, each a map of id, imageUrl, clickUrl
     * and type.
     */
    private ArrayList<Map<String, Object>> mBanners;
	
    /**
     * Exhibitor count from the last successful summary response; it stays 0 until one arrives, and
     * while it is 0 the radio buttons and clear button do not start a reload.
     */
    private int mMaxCount = 0;
    /**
     * Words of the last submitted search; null means no filter is active.
     */
    private String[] mSearchTerms = null;
    private int mBannerPosition = 0;
    private boolean mLoadBannerAds = true;
    private View mView;

	/**
	 * Flurry event parameters, filled in onStart and read again by the search listener for its own
	 * event.
	 */
	private Map<String, String> mParameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(R.drawable.icon_custom);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

        setContentView(R.layout.activity_manage_subscription);

        // Root layout that onStart searches for every other view.
        mFragmentLinearLayout = (LinearLayout) findViewById(R.id.linearLayoutFragment);
		
		// Initialise internal exhibitor result data
		mExhibitorResultData = new ArrayList<Map<String, Object>>();
		// The lists are created once here and later cleared and refilled by the handlers, so the
		// adapter and search always read the same instances.
		mPremiumExhibitorsData = new ArrayList<Map<String, Object>>();
        mBanners = new ArrayList<Map<String, Object>>();
		
		// Initialise parameters data
		mParameters = new HashMap<String, String>();
    }

    /**
     * Maps the action bar home button to the back action and reports true only for it, leaving
     * every other item unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }

        return handled;
    }
	
    /**
     * Rebinds every view and listener, resets the banner state, logs the view event and starts a
     * fresh load, so returning to the screen always refetches the list.
     */
    public void onStart() {
		super.onStart();

        mBannerPosition = 0;

        // Cleared first so values from an earlier start do not stay in the event.
        mParameters.clear();

        // Record Flurry event
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
        // Empty when no email has been stored.
        String email = settings.getString("email", "");
        
        mParameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
        mParameters.put("Email", email);
        FlurryAgent.logEvent("Exhibitors List", mParameters);

		mExhibitorExpandableListView = (ExpandableListView) mFragmentLinearLayout.findViewById(R.id.exhibitorExpandableListView);
			
		mEmptyFeedbackProgressBar = (ProgressBar) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackProgressBar);
		mEmptyFeedbackTitleTextView = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTitleTextView);
		mEmptyFeedbackTextView = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTextView);
		mEmptyExhibitorFeedbackImageView = (ImageView) mFragmentLinearLayout.findViewById(R.id.emptyExhibitorFeedbackImageView);
		mEmptyLinearLayout = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.emptyLinearLayout);
		mSearchLinearLayout = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.searchLinearLayout);

        mSearchClearButton = (Button) mFragmentLinearLayout.findViewById(R.id.searchClearButton);
        // Clearing a search refetches everything from the server rather than redisplaying
        // mExhibitorResultData; the loading view stays up until the list handler hides it.
        mSearchClearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Nothing happens until a count has been loaded.
                if (mMaxCount > 0) {
                    mSearchClearButton.setVisibility(View.GONE);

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
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			        
					// Update exhibitors list
					getMaximumCountOfExhibitorData();                    
                }
			}
		});

        mSearchEditText = (EditText) mFragmentLinearLayout.findViewById(R.id.searchEditText);
		
		mAlphabeticalButton = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioAlphabetical);
        // Checking one radio button unchecks the other, which runs the other's listener with
        // isChecked false; that call only resets the feedback views, so only the newly checked
        // button requests data.
        mAlphabeticalButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mAlphabeticalButton.setChecked(true);
                    mStandButton.setChecked(false);
                    
                    mSearchEditText.setSelected(false);
                }

                // This reset runs for both the checked and the unchecked button, putting the
                // loading view up before the reload below.
                if (mMaxCount > 0) {
                    mEmptyFeedbackTextView.setText("");

                    mEmptyFeedbackProgressBar.setProgress(1);
                    mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);

                    mExhibitorExpandableListView.setVisibility(View.GONE);
                    mEmptyLinearLayout.setVisibility(View.VISIBLE);

                    mBannerPosition = 0;
                    mLoadBannerAds = true;
                }

                if (isChecked) {
					if (mMaxCount > 0) {
						// Request data
						getMaximumCountOfExhibitorData();
					}
                }
			}
		});
		
		mStandButton = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioStand);
		// Mirror of the alphabetical listener; which button is checked decides in the list handler
		// whether rows are grouped by letter or by stand and which comparator sorts them.
		mStandButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mAlphabeticalButton.setChecked(false);
                    mStandButton.setChecked(true);
                    
                    mSearchEditText.setSelected(false);
                }

                if (mMaxCount > 0) {
                    mEmptyFeedbackTextView.setText("");

                    mEmptyFeedbackProgressBar.setProgress(1);
                    mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);

                    mExhibitorExpandableListView.setVisibility(View.GONE);
                    mEmptyLinearLayout.setVisibility(View.VISIBLE);

                    mBannerPosition = 0;
                    mLoadBannerAds = true;
                }

                if (isChecked) {
					if (mMaxCount > 0) {
						// Request data
						getMaximumCountOfExhibitorData();
					}
                }
			}
		});

		// Runs the search when the keyboard sends Go, Done or Search, or on an Enter key event;
		// returns false for other actions so default handling still applies.
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
		        boolean handled = false;
		        
		        if ((keyCode == EditorInfo.IME_ACTION_GO)
		            || (keyCode == EditorInfo.IME_ACTION_DONE)
		            || (keyCode == EditorInfo.IME_ACTION_SEARCH)
		            || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

		        	// Split search terms by space
		        	String search = mSearchEditText.getText().toString();

                    // Record event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Event Key", mParameters.get("Event Key"));
                    params.put("Email", mParameters.get("Email"));
                    params.put("Search Term", search);
                    FlurryAgent.logEvent("Exhibitors List Search", params);

		        	// An empty box restores the full loaded list; the list is shown again only
		        	// when it has rows, otherwise the empty view stays.
		        	if (!search.equals("")) {
		        		// Splits on runs of spaces after trimming, so "  acme   tools " gives the
		        		// two terms acme and tools.
		        		mSearchTerms = search.trim().split(" +");
		        	} else {
		        		mSearchTerms = null;
		        		setListViewAdapter(mExhibitorResultData);
		        		if (mExhibitorResultData.size() > 0) {
		        			mExhibitorExpandableListView.setVisibility(View.VISIBLE);
		        			mEmptyLinearLayout.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	// Filter exhibitor names by search terms
		    		if (mSearchTerms != null) {                        
                        mSearchClearButton.setVisibility(View.VISIBLE);

		    			ArrayList<Map<String, Object>> searchedResultData = new ArrayList<Map<String, Object>>();
			            
			            // Filters the already loaded rows, featured ones included, so groups keep
			            // their order and the featured group stays first.
			            Iterator<Map<String, Object>> it = mExhibitorResultData.iterator();
			            while (it.hasNext()) {
			            	Map<String, Object> row = (Map<String, Object>) it.next();
			            		
		            		String name = "";
	            			// A row without a name is matched against an empty string, which
	            			// contains no non-empty term.
	            			if ((String) row.get("name") != null) {
	            				name = ((String) row.get("name")).toLowerCase();
	            			}
    	    	            	
	            			boolean result = false;
					
			                // A row matches if any term occurs in its lower-cased name: with terms
			                // acme and tools, "Acme Foods" matches and "Best Foods" does not. The
			                // loop keeps going after a match, which does not change the result.
			                for (int i = 0; i < mSearchTerms.length; i++) {
				                String term = mSearchTerms[i].toLowerCase();
			                    String resultString = name;

			                    if (resultString.contains(term)) {
			                        result = true;
			                    } 
				            }
			                    
	    	                if (result) {
                                searchedResultData.add(row);
	    	                }
			            }
			            
			            setListViewAdapter(searchedResultData);
			            mExhibitorExpandableListView.setVisibility(View.VISIBLE);
			            mEmptyLinearLayout.setVisibility(View.GONE);

                        // With no matches the list is hidden again and the empty view shows the
                        // message, while the clear button stays visible so the user can reset.
                        if (searchedResultData.size() == 0) {
                            mEmptyFeedbackTextView.setText("No exhibitors matching search");

                            mExhibitorExpandableListView.setVisibility(View.GONE);
                            mEmptyLinearLayout.setVisibility(View.VISIBLE);
                        }                        
		    		}		    		
		        
		        	// Focus and keyboard are dropped after every submitted search, including an
		        	// empty one.
		        	mSearchEditText.clearFocus();
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        
		            handled = true;
		        }
		        
		        return handled;
		    }
		});
		
		// Sets the default grouping before the first load. If the stand button had been checked on
		// an earlier start and a count is known, this switch runs the listeners, which also
		// request data.
		mAlphabeticalButton.setChecked(true);
        mStandButton.setChecked(false);

        mEmptyFeedbackProgressBar.setProgress(1);

		// Starts the summary, list and banner chain handled by the response classes below.
		getMaximumCountOfExhibitorData();
    }

	/**
	 * Shown when a load succeeds with no subscribed exhibitors: the search bar is hidden as well,
	 * since there is nothing to filter.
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
	
	/**
	 * Used on any request failure or error flag; unlike the empty screen it leaves the search bar
	 * and the title text as they were.
	 */
	private void displayLoadError() {
		mEmptyFeedbackProgressBar.setVisibility(View.GONE);
		mExhibitorExpandableListView.setVisibility(View.GONE);
		mEmptyLinearLayout.setVisibility(View.VISIBLE);
		mEmptyFeedbackTextView.setText("Unable to load exhibitors");
	}
	
    public void onStop() {
		super.onStop();

    }
	
	/**
	 * Handles the summary response: on success it stores the count and then starts the list and
	 * banner requests, so those two follow only a good summary.
	 */
	private class GetSummaryResponseHandler extends JsonHttpResponseHandler {
	       private static final String TAG = "GetSummaryResponseHandler";
	       
	       @Override
	       public void onSuccess(JSONObject response) {
	           Log.d(TAG, ".onSuccess()...");
	           
	           if (null != ManageSubscriptionActivity.this) {
				   try {
					   // A missing error or exhibitors.count key throws JSONException, which is
					   // treated the same as an error flag.
					   boolean error = response.getBoolean("error");
					   if (!error) {
						   JSONObject exhibitors = response.getJSONObject("exhibitors");
						   mMaxCount = exhibitors.getInt("count");
					   } else {
						   displayLoadError();
						   return;
					   }
				   } catch (JSONException e) {
					   e.printStackTrace();
					   displayLoadError();
					   return;
				   } 
				   
				   // Asks for the whole list in one request, from offset 0 with the count as the
				   // amount.
				   requestExhibitorData(mMaxCount, 0);
                   requestBanners();
	           }
	       }
	       
	       @Override
	       public void onFailure(Throwable error) {
	       	// Routes the single-argument failure to the two-argument one so both show the same
	       	// error.
	       	onFailure(error, (String) null);
	       }

	       @Override
	       public void onFailure(Throwable error, String content) {
	           Log.d(TAG, ".onFailure()...");
	           displayLoadError();
	           
	           Log.e(TAG, error.toString());
	       }
	}
	
	/**
	 * Handles the list response and owns the rebuild of the displayed data: clear, parse, group,
	 * sort, merge featured rows first, then update the views and the adapter.
	 */
	private class GetListResponseHandler extends JsonHttpResponseHandler {
	       private static final String TAG = "GetListResponseHandler";
	       
	       @Override
	       public void onSuccess(JSONObject response) {
	           Log.d(TAG, ".onSuccess()...");
	           
	           if (null != ManageSubscriptionActivity.this) {
	        	   // Remove existing elements from internal exhibitor data
                   mExhibitorResultData.clear();
                   mPremiumExhibitorsData.clear();
                       
				   try {
					   boolean error = response.getBoolean("error");
					   if (!error) {
						   JSONArray exhibitors = response.getJSONArray("exhibitors");
							   
						   // A failure on one exhibitor, such as a missing key, ends the loop
						   // there; rows built before it are kept and shown.
						   try {
	    						// Loop over all exhibitors
	    						for (int i = 0; i < exhibitors.length(); i++) {
	    						   // Exhibitors whose isSubscribedToNewsletter is not 1 are
	    						   // skipped, so they appear neither in the list nor in search.
	    						   JSONObject exhibitor = exhibitors.getJSONObject(i);
	    						   
	    						   // Only use exhibitors subscribed to the newsletter
	    						   if (exhibitor.getInt("isSubscribedToNewsletter") == 1) {
    								   String name = exhibitor.getString("name");
    								   String stand = exhibitor.getString("stand");

    								   // Build data structures
    								   Map<String, Object> row = new HashMap<String, Object>();

    								   row.put("id", exhibitor.getInt("id"));
    								   row.put("name", name);
    								   row.put("stand", stand);
                                       row.put("isPremium", exhibitor.getInt("isPremium"));
                                       // The response key is isFavorite while the row key is
                                       // isFavourite; readers of the row use the latter.
                                       row.put("isFavourite", exhibitor.getInt("isFavorite"));
                                       row.put("isSubscribed", exhibitor.getInt("isSubscribedToNewsletter"));

                                       // Group ordering
                                       if (exhibitor.getInt("isPremium") == 1) {
                                           // Featured rows all share one group name, so
                                           // setListViewAdapter makes a single group of them.
                                           row.put("groupName", getResources().getString(R.string.featured_exhibitor_group_name));
                                           mPremiumExhibitorsData.add(row);
                                       }
    								   else {
                                           // Check if alphabetical or stand sorting is required
                                           if (mAlphabeticalButton.isChecked()) {
             								   // Get first letter of exhibitor name
                                               try {
             									   // Names starting with a letter group under their
             									   // upper-cased first letter, for example "acme" under
             									   // A; other names go under #. An empty name throws
             									   // here, and the row is still added but has no
             									   // groupName.
             									   if (Character.isLetter(name.charAt(0))) {
             										   row.put("groupName", name.substring(0, 1).toUpperCase());
             									   }
                                                   else {
             										   row.put("groupName", "#");
             								       }
                                               } catch (Exception e) {
                                            	   e.printStackTrace();
                                               }
                                           }
    								       else {
                                               try {
    										       // In stand mode each distinct stand string is its
    										       // own group, so exhibitors sharing a stand are
    										       // listed together.
    										       row.put("groupName", stand);
                                               } catch (Exception e) {
            	                            	   e.printStackTrace();
                                               }  
    								       }

                                           mExhibitorResultData.add(row);
                                       }
	    						   }
	    						}
						   } catch (Exception e) {
						       e.printStackTrace();
						   }  
					   }
				   } catch (JSONException e) {
					   e.printStackTrace();
				   } 

                   // Sort the results
                   if (mAlphabeticalButton.isChecked()) {
                       // Sorting must happen before setListViewAdapter because groups are formed
                       // from runs of equal groupName; case-insensitive name order keeps rows with
                       // the same first letter adjacent, and stand order keeps equal stands
                       // adjacent.
                       Collections.sort(mExhibitorResultData, new AlphabeticalSortComparable());
                       Collections.sort(mPremiumExhibitorsData, new AlphabeticalSortComparable());
                   }
                   else {
                       Collections.sort(mExhibitorResultData, new StandSortComparable());
                       Collections.sort(mPremiumExhibitorsData, new StandSortComparable());
                   }

                   // Inserting each featured row at index i puts them in front in their sorted
                   // order: featured [P1, P2] and others [A, B] become [P1, P2, A, B].
                   if (mPremiumExhibitorsData.size() > 0) {
                       for (int i = 0; i < mPremiumExhibitorsData.size(); i++) {
                           mExhibitorResultData.add(i, mPremiumExhibitorsData.get(i));
                       }
                   }

                   mEmptyFeedbackProgressBar.setProgress(0);
                   mEmptyFeedbackProgressBar.setVisibility(View.GONE);

                   // Only show the list when there is data
                   if (mExhibitorResultData.size() == 0) {
                       displayEmptyScreen();
                   }
                   else {
                       mSearchLinearLayout.setVisibility(View.VISIBLE);
            	       mExhibitorExpandableListView.setVisibility(View.VISIBLE);
                       mEmptyLinearLayout.setVisibility(View.GONE);
                   }
                   
                   // The adapter is rebuilt even for an empty result, which gives a list with no
                   // groups.
                   setListViewAdapter(mExhibitorResultData);
	           }
	           
	           Log.e(TAG, response.toString());
	       }
	       
	       @Override
	       public void onFailure(Throwable error) {
	       	onFailure(error, (String) null);
	       }

	       @Override
	       public void onFailure(Throwable error, String content) {
	           Log.d(TAG, ".onFailure()...");
	           displayLoadError();
	           
	           Log.e(TAG, error.toString());
	       }
	}

    /**
     * Replaces mBanners with the ads from the response; failures are only logged and leave the
     * list screen as it was.
     */
    private class GetBannerResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "GetBannerResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");

            if (null != ManageSubscriptionActivity.this) {
                try {
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        // Handle retrieved ad results
                        mBanners.clear();

                        JSONArray ads = response.getJSONArray("ads");
                        for (int i = 0; i < ads.length(); i++) {
                            JSONObject ad = ads.getJSONObject(i);

                            // Build ad data
								Map<String, Object> row = new HashMap<String, Object>();

								// Ids are 1-based positions in the response.
								row.put("id", i + 1);
								row.put("imageUrl", ad.getString("imageUrl"));
								row.put("clickUrl", ad.getString("clickUrl"));
                                row.put("type", "banner");

								if (DEBUG) {
                                    Log.e(TAG, "Banner: Adding image id " + (i + 1));
                                    Log.e(TAG, "Banner: Adding image url " + ad.getString("imageUrl"));
                                    Log.e(TAG, "Banner: Adding click url " + ad.getString("clickUrl"));
								}
								
                            // Add details to banner collection
                            if (!mBanners.contains(row)) {
                                // contains compares whole maps, so a row counts as present only
                                // when all four entries match.
                                mBanners.add(row);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, ".onFailure()...");

            Log.e(TAG, error.toString());
        }
    }
	
	/**
	 * Posts the event id to the summary endpoint; the response goes to GetSummaryResponseHandler.
	 */
	private void getMaximumCountOfExhibitorData() {
		JSONObject mainObject = new JSONObject();
		try {
			mainObject.put("eventKey", getResources().getInteger(R.integer.event_id));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Request the exhibitor maximum data
		StringEntity requestEntity;
		// If the entity cannot be built, no request is sent and the loading view stays up.
		try {
			requestEntity = new StringEntity(mainObject.toString());
			// Send request to API
	    	ApiClient.post(getApplicationContext(), "exhibitors/get_summary", requestEntity, new GetSummaryResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the list request from the event id, the stored email and password (empty when not
	 * stored), and the paging values, then posts it with GetListResponseHandler.
	 */
	private void requestExhibitorData(int amount, int offset) {
		JSONObject mainObject = new JSONObject();
		try {
			mainObject.put("eventKey", getResources().getInteger(R.integer.event_id));
        	
	        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
	        String email = settings.getString("email", "");
	        String password = settings.getString("password", "");

		    JSONObject user = new JSONObject();
		    user.put("email", email);
		    user.put("password", password);
		    mainObject.put("user", user);

    	    mainObject.put("amount", amount);
    	    mainObject.put("offset", offset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Request the exhibitor details
		StringEntity requestEntity;
		try {
			requestEntity = new StringEntity(mainObject.toString());
			// Send request to API
	    	ApiClient.post(getApplicationContext(), "exhibitors/get_list", requestEntity, new GetListResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

    /**
     * Requests up to Globals.MaxBannerAmount exhibitor banners for the event and user; results
     * land in mBanners through GetBannerResponseHandler.
     */
    private void requestBanners() {
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("eventKey", getResources().getInteger(R.integer.event_id));

            SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");

            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);

            mainObject.put("amount", Globals.MaxBannerAmount);
            mainObject.put("user", user);
            mainObject.put("type", "exhibitor");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request the banners
        StringEntity requestEntity;
        try {
            requestEntity = new StringEntity(mainObject.toString());
            // Send request to API
            ApiClient.post(getApplicationContext(), "advetisements/get_list", requestEntity, new GetBannerResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /*
     * Sets the adapter for the list view
     */
    private void setListViewAdapter(ArrayList<Map<String, Object>> results) {
		// Groups are built from runs of rows with the same groupName, in the given order, so the
		// input must already be sorted. For groupNames F, F, A, B, B the groups are F with two
		// children, A with one and B with two.
		List<Map<String, String>> groupData = new ArrayList<Map<String , String>>();
		List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
				
        if (results != null) {
			  Iterator<Map<String, Object>> it = results.iterator();
			  
			  String lastGroupName = null;
			  List<Map<String, Object>> aChildMapList = new ArrayList<Map<String, Object>>();
			  
			  while (it.hasNext()) {
				  Map<String, Object> anItemData = (Map<String, Object>) it.next();
				  
				  // A row whose groupName is null always starts a new group, because lastGroupName
				  // then becomes null and the next row passes the first test.
				  if ((lastGroupName == null) || !lastGroupName.equals(anItemData.get("groupName"))) {
					  String groupName = (String) anItemData.get("groupName");
					  
					  Map<String, String> aGroupMap = new HashMap<String, String>();
					  groupData.add(aGroupMap);				  
					  aGroupMap.put("groupName", groupName);
					  
					  lastGroupName = groupName;
					  
					  aChildMapList = new ArrayList<Map<String, Object>>();
					  childData.add(aChildMapList);
				  }
				  
				  aChildMapList.add(anItemData);
			  }
        }
        
        // Groups use the same title layout whether expanded or collapsed; group rows show
        // groupName and child rows show name and stand.
        mExhibitorExpandableListAdapter = new SubscriptionExpandableListAdapter(
				null,
				getApplicationContext(),
				ManageSubscriptionActivity.this,
                groupData,
                R.layout.proforma_exhibitors_title_item,
                R.layout.proforma_exhibitors_title_item,
                new String[] {"groupName"},
                new int[] {R.id.title},
                childData,
                R.layout.proforma_manage_subscription_list_item,
                new String[] {"name", "stand"},
                new int[] {R.id.name, R.id.stand});
        
        mExhibitorExpandableListView.setGroupIndicator(null);
        mExhibitorExpandableListView.setAdapter(mExhibitorExpandableListAdapter);

        // Manually set all groups to be initially expanded
    	int count = mExhibitorExpandableListAdapter.getGroupCount();  
    	// Expands every group, indices 0 to count - 1; with no groups nothing is expanded.
    	for (int i = 1; i <= count; i++) {
    		mExhibitorExpandableListView.expandGroup(i - 1);
        }
    }
		
	/**
	 * Orders rows by name ignoring case, so "acme" and "Acme" compare equal and keep their
	 * relative order in Collections.sort.
	 */
	public class AlphabeticalSortComparable implements Comparator<Map<String, Object>> {
	    public int compare(Map<String, Object> first, Map<String, Object> second) {
	    	String groupName1 = (String) first.get("name");
            String groupName2 = (String) second.get("name");

            return groupName1.compareToIgnoreCase(groupName2);
        }
   	}
	
	/**
	 * Natural order for stand strings: each is split into alternating runs of digits and
	 * non-digits, digit runs compare by numeric value and other runs by the collator, so stand A9
	 * sorts before A10.
	 */
	public class StandSortComparable implements Comparator<Map<String, Object>> {
        private final Collator collator;

        public StandSortComparable() {
            this(Collator.getInstance());
        }

        /**
         * A null collator is rejected so compare never has to check it.
         */
        public StandSortComparable(Collator collator) {
            if (collator == null) {
                throw new IllegalArgumentException("Collator must not be null");
            }

            this.collator = collator;
        }
	    
	    @Override
	    public int compare(Map<String, Object> first, Map<String, Object> second) {
            CharSequence s1 = (String) first.get("stand");
            CharSequence s2 = (String) second.get("stand");

            // Markers walk both strings chunk by chunk; the loop stops at the first unequal chunk
            // or when either string runs out.
            int thisMarker = 0;
            int thatMarker = 0;
            // An empty stand skips the loop and then sorts before any non-empty one through the
            // length difference.
            int s1Length = s1.length();
            int s2Length = s2.length();

            int result = 0;

            while (result == 0 && thisMarker < s1Length && thatMarker < s2Length) {
                CharSequence thisChunk = getChunk(s1, thisMarker);
                thisMarker += thisChunk.length();

                CharSequence thatChunk = getChunk(s2, thatMarker);
                thatMarker += thatChunk.length();

                // If both chunks start with a digit, compare numerically
                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                    // Example A10 against A9: the chunks A and A tie in the collator, then 10 and
                    // 9 are both digit runs and reach this numeric branch.
                    int thisChunkLength = thisChunk.length();
                    int thatChunkLength = thatChunk.length();

                    // Skip leading zeros
                    int thisZeros = 0;
                    // Leading zeros are skipped so that 007 and 7 count as the same number of
                    // significant digits.
                    while (thisZeros < thisChunkLength && thisChunk.charAt(thisZeros) == '0') {
                        thisZeros++;
                    }
                    int thatZeros = 0;
                    while (thatZeros < thatChunkLength && thatChunk.charAt(thatZeros) == '0') {
                        thatZeros++;
                    }

                    // Compare by number of significant digits
                    result = (thisChunkLength - thisZeros) - (thatChunkLength - thatZeros);

                    // If equal, the first different digit counts
                    int thisIndex = thisZeros;
                    // The line above compares counts of significant digits: 10 has two and 9 has
                    // one, so A10 sorts after A9. Only when the counts match does this loop
                    // compare digit by digit, so 12 sorts before 19.
                    int thatIndex = thatZeros;
                    while (result == 0 && thisIndex < thisChunkLength && thatIndex < thatChunkLength) {
                        result = thisChunk.charAt(thisIndex++) - thatChunk.charAt(thatIndex++);
                    }

                    // Same value: fewer leading zeros first
                    if (result == 0) {
                        // Equal values with different padding: 007 against 7 leaves thisIndex 3
                        // and thatIndex 1, so 007 sorts after 7.
                        result = thisIndex - thatIndex;
                    }
                } else {
                    // A digit run against a non-digit run, or two non-digit runs, falls back to
                    // the collator, so letter order follows the default locale.
                    result = collator.compare(thisChunk.toString(), thatChunk.toString());
                }
            }

            // Equal prefixes: the shorter stand comes first
            if (result == 0) {
                // For example A1 against A1B: every chunk of A1 matches, so the shorter A1 comes
                // first.
                result = s1Length - s2Length;
            }

            // Reduced to -1, 0 or 1 so callers see only the sign.
            return Integer.signum(result);
	    }

        /**
         * Only ASCII 0 to 9 count as digits, unlike Character.isDigit.
         */
        private boolean isDigit(int ch) {
            return ch >= 48 && ch <= 57;
        }

        /**
         * Returns the longest run starting at marker whose characters are all digits or all
         * non-digits; marker must be below the string length, which the compare loop ensures. For
         * "B12c" at 1 it returns 12.
         */
        private CharSequence getChunk(CharSequence string, int marker) {
            int sLength = string.length();

            int start = marker;
            marker++;

            boolean mode = isDigit(string.charAt(start));

            while (marker < sLength) {
                char ch = string.charAt(marker);
                marker++;

                if (isDigit(ch) != mode) {
                    // Steps back so the character that changed the mode starts the next chunk.
                    marker--;
                    break;
                }
            }

            return string.subSequence(start, marker);
        }
	}
}
