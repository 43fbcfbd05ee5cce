package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.DealsHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.Utilities;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreasureHuntListFragment 
extends ListFragment
implements AbsListView.OnScrollListener {

	private View mView;

	private static final String TAG = "DealsListFragment";
	private static final boolean DEBUG = true;

	private static final int mCount = 50;
	private BaseAdapter mListAdapter;
	private LinearLayout mDealsListLoaderLinearLayout;
	private ProgressBar mDealsListLoaderProgressBar;
	private String specialDealListId = "0";
	private LinearLayout mEmptyLinearLayout;
	private ProgressBar mEmptyFeedbackProgressBar;
	private TextView mEmptyFeedbackTextView;
	private ImageView mEmptyDealFeedbackImageView;
	private ArrayList<Map<String, Object>> mDeals;
	private ArrayList<Map<String, Object>> mBanners;
	private int mOffset = 0;
	private boolean mNoMoreToGet = false;
	private boolean mFirstTimeRun = true;
	private boolean mDoNotLoadData = false;
	private LinearLayout mFragmentLinearLayout;
	private LayoutInflater mLayoutInflater;
	private TextView mEmptyFeedbackTitleTextView;
	private String[] mSearchTerms = null;
	private boolean mDoNotSearchByCategories = false;
	private Button mSearchClearButton;
	private LinearLayout mExhibitorDetailsLinearLayout;
	private EditText mSearchEditText;
	private boolean mLoadBannerAds = true;
	private int mBannerPosition = 0;
	private String mExhibitorId = "";

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_deals_list, container,false);
        mLayoutInflater = inflater;
        
        mFragmentLinearLayout = (LinearLayout) mView.findViewById(R.id.linearLayoutFragment);
        
        // Initialise variables
        mDeals = new ArrayList<Map<String, Object>>();
        mBanners = new ArrayList<Map<String, Object>>();
        
        return mView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		
	}
	
	@Override
    public void onStart() {
		super.onStart();
		
		Bundle bun = getArguments();
		
		// Reset the banner position
		mBannerPosition = 0;
		
		// Load the banners
		if(mLoadBannerAds)
		{
			requestBanners();
			mLoadBannerAds = false;
		}
		
        FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.flurry_api_key)); 
		
		// Get the shared preferences
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		
		// Set the action bar title
		if(DealsHelper.GetDealCategoryTypeKey(bun).equals("specialCategoryList"))
		{
			String titleText = this.getResources().getString(R.string.button_Show_Specials);
			if(titleText.equals(""))
			{
				titleText = settings.getString("specialDealListName", "");
				((MainFragmentActivity) getActivity()).setActionBarTitle(titleText);
			}
			else
			{
                ((MainFragmentActivity) getActivity()).setActionBarTitle(titleText);
			}
		}
		else
		{
			((MainFragmentActivity) getActivity()).setActionBarTitle(this.getResources().getString(R.string.show_treasure_hunt_title));
		}
		
		DealsHelper helper = new DealsHelper();
		helper.CheckDealCategory(getActivity(), getArguments()); 
		
		((MainFragmentActivity) getActivity()).setActionBarHomeButton(true);
		
		
		
		// Get the relevant views
		mEmptyFeedbackProgressBar = (ProgressBar) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackProgressBar);
        mEmptyFeedbackTitleTextView = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTitleTextView);
        mEmptyDealFeedbackImageView = (ImageView) mFragmentLinearLayout.findViewById(R.id.emptyDealFeedbackImageView);
        mEmptyFeedbackTextView = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTextView);
        mEmptyLinearLayout = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.emptyLinearLayout);
        mExhibitorDetailsLinearLayout = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.linearLayoutExhibitorDetails);
        mSearchEditText = (EditText) mFragmentLinearLayout.findViewById(R.id.searchEditText);
        mSearchClearButton = (Button) mFragmentLinearLayout.findViewById(R.id.searchClearButton);
        
        // Check to see if button needs to be displayed
        if(mSearchTerms != null)
        {
            // Display the clear search button
            mSearchClearButton.setVisibility(View.VISIBLE);
        }
        
        String sTreasureHuntEnable = settings.getString("treasureHuntEnabled", null);
        String sTreasureId = settings.getString("treasureHuntId", null);
        
        if(sTreasureHuntEnable != null && sTreasureId != null)
        {
		
		// Set the on click listener for the search button
		mSearchClearButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				// Display the progress bar so that the user knows that the 
				// application is actually doing something
				mEmptyFeedbackProgressBar.setProgress(1);
                mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
                mEmptyLinearLayout.setVisibility(View.VISIBLE);
                mEmptyFeedbackTextView.setText("");
                mEmptyFeedbackTitleTextView.setText("");
                getListView().setVisibility(View.GONE);
                mSearchClearButton.setVisibility(View.GONE);
                mSearchEditText.setText("");
                
                // Clear all the deals
    			mDeals.clear();

    			// Reset the offset to 0
    			mOffset = 0;
    			
    			// Reset the banner position
    			mBannerPosition = 0;
    			
    			// Load the banners
    			mLoadBannerAds = true;

    			// This will be set to true if we recieve a error true from the 
    			// server
    			mNoMoreToGet = false;

    			// Allow the first time proceedure to run since anything that
    			// occurs in the ongoing search will not require it
    			mFirstTimeRun = true;
    			
    			// clear the search terms
    			mSearchTerms = null;
    			
    			// Display the progress bar so that the user knows that the 
    			// application is actually doing something
    			mEmptyFeedbackProgressBar.setProgress(1);
    			
    			// Clear focus of the edit text and close the keyboard
    			mSearchEditText.clearFocus();
    			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    			
    			// Get the deals associated to that user
    			mDoNotLoadData = true;
    			RequestDealData(mCount, mOffset);
    			mOffset = mOffset + mCount;
				
			}
			
		});
		
		// Set the search edit text on editor action listener
		// for when the user clicks the search button on the keyboard
		mSearchEditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(android.widget.TextView v,
					int actionId, KeyEvent event) {
				
				boolean returnValue = false;
				
				// If the search button is clicked
				if ((actionId == EditorInfo.IME_ACTION_DONE)
					||(actionId == EditorInfo.IME_ACTION_GO)
					||(actionId == EditorInfo.IME_ACTION_SEARCH)
					||((event != null)
					&&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
				{
					
					String search = mSearchEditText.getText().toString();
					
					EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
					
					// Log the event in flurry 
					Map<String, String> parameter = new HashMap<String, String> ();
					parameter.put("entity_type", "Treasure Hunt Search");
					parameter.put("entity_name", search);
					parameter.put("navigation_type", "Search");
					parameter.put("entity_id", "");
					parameter.put("show_control_id", specialDealListId);
					tracker.Log(parameter);  
					
					// If the search is not empty set the mSearchTerms
					if(!search.equals(""))
					{
						mSearchTerms = search.split(" ");
					}
					else
					{
						mSearchTerms = null;
					}
					
					// If the mSearchterms is not null
					if(mSearchTerms != null)
					{
						// Display the clear search button
			            mSearchClearButton.setVisibility(View.VISIBLE);
			            
			            // Clear all the deals
		    			mDeals.clear();
	
		    			// Reset the offset to 0
		    			mOffset = 0;
		    			
		    			// Reset the banner position
		    			mBannerPosition = 0;
		    			
		    			// Load the banners
		    			mLoadBannerAds = true;
	
		    			// This will be set to true if we recieve a error true from the 
		    			// server
		    			mNoMoreToGet = false;
	
		    			// Allow the first time proceedure to run since anything that
		    			// occurs in the ongoing search will not require it
		    			mFirstTimeRun = true;
		    			
		    			// Display the progress bar so that the user knows that the 
		    			// application is actually doing something
		    			mEmptyFeedbackProgressBar.setProgress(1);
		                mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
		                mEmptyLinearLayout.setVisibility(View.VISIBLE);
		                mEmptyFeedbackTextView.setText("Searching");
		    			getListView().setVisibility(View.GONE);
		    			
		    			// Block further loads until this one finishes
		    			mDoNotLoadData = true;
		    			
		    			// Get the deals associated to that user
		    	        RequestDealData(mCount, mOffset);
		    	        
		    	        // Increase the offset
		    	        mOffset = mOffset + mCount;
					}
					
					// Clear focus of the edit text and close the keyboard
					mSearchEditText.clearFocus();
	    			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					
					// Return true to send back to the system that this has been consumed
					returnValue = true;
				}
				return  returnValue; 
				
			}
			
		});
		
		// Get the bundle 
		if(bun != null && bun.containsKey("exhibitor_id"))
		{
			mExhibitorId = bun.getString("exhibitor_id");
			String stand = bun.getString("exhibitor_stand");
			String name = bun.getString("exhibitor_name");
			
			// Display the exhibitor layout
			mExhibitorDetailsLinearLayout.setVisibility(View.VISIBLE);
			
			// Get the text views
			TextView standTextView = (TextView) mExhibitorDetailsLinearLayout.findViewById(R.id.exhibitorStandTextView);
			TextView nameTextView = (TextView) mExhibitorDetailsLinearLayout.findViewById(R.id.exhibitorStandNameTextView);
			
			// Set the text for the text views
			standTextView.setText(getResources().getString(R.string.cart_detail_stand_prefix) +stand);
			nameTextView.setText(name);
			
			// Change which buttons are shown depending on whether there is a stand
			if(stand.equals(""))
			{
				((MainFragmentActivity) getActivity()).hideExtraButtons();
				mDoNotSearchByCategories = false;
				standTextView.setVisibility(View.GONE);
			}
			else
			{
				((MainFragmentActivity) getActivity()).showMapButton();
				mDoNotSearchByCategories = true;
				standTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mExhibitorDetailsLinearLayout.setVisibility(View.GONE);
		}
		
		getListView().setOnScrollListener(this);
		
		mEmptyFeedbackProgressBar.setProgress(1);
		
        }
        else
        {
            displayEmptyScreen();
            
        }
	}
	
	
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Stop flurry 
        FlurryAgent.onEndSession(getActivity());
        
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
	}

	private void setListViewAdapter(ArrayList<Map<String, Object>> newCursor)
    {
        // Define the column names to be used as source
        String[] currentListItemFrom = { "name", "priceText"};
        // Define the views within the textview to populate
        int[] currentListItemTo = { R.id.name, R.id.priceText };
        // Define the layout of each item
        int currentListItemLayoutResource = R.layout.proforma_deals_list_item;
        mListAdapter = new DealsListSimpleAdapter(
        		this.getActivity(),
                newCursor,
                currentListItemLayoutResource,
                currentListItemFrom,
                currentListItemTo,
                this.getFragmentManager());
        
        ((DealsListSimpleAdapter) mListAdapter).setTreasureHuntMode(true);
        
        setListAdapter(mListAdapter);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Get the item associated with the position clicked
		
        Map<String, Object> deal = (Map<String, Object>) getListView().getItemAtPosition(position);
        
        if(deal != null)
        {
        	
	        // Check if the item clicked is a banner ad
	        if(((String)deal.get("type")) == "banner")
	        {
	        
	        	EventsTracker tracker = EventsTracker.getInstance();
			
				// Log the event in flurry 
				Map<String, String> parameter = new HashMap<String, String> ();
				parameter.put("entity_type", "Product List Banner");
				parameter.put("entity_name", (String)deal.get("clickUrl"));
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", deal.get("id").toString());
				tracker.Log(parameter); 
	        	
	        	// Get the click url of the banner
	        	String clickUrl = (String)deal.get("clickUrl");
	        	
	        	// Check to see if banner has a click url
	        	if(clickUrl != null && clickUrl.equalsIgnoreCase("") == false)
	        	{

		    		// Create a web fragment showing the click url
		        	Fragment nextFragment = new WebFragment();
		            Bundle bun = new Bundle();
		            bun.putString("web_url", (String)deal.get("clickUrl"));
		            
		            nextFragment.setArguments(bun);
		            
		            

		            // Create a transaction
		            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		    		
		            // Replace the current fragment with the web fragment
		            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
		
		            // Add the transaction to the back stack
		            fragmentTransaction.addToBackStack(null);
		
		            // Commit    the transaction
		            fragmentTransaction.commit();
				
	        	}
	        	
	        	
	        	// Get the exhibitor id of the banner
	        	String exhibitorId = (String)deal.get("exhibitorid");
	        	
	        	// Check to see if banner has a exhibitor id
	        	if(exhibitorId != null && exhibitorId.equalsIgnoreCase("") == false)
	        	{

		    		// Create an exhibitor details fragment for the exhibitor
		        	Bundle bun = new Bundle();
		            bun.putInt("id", Integer.parseInt(exhibitorId));
		            bun.putString("source", "Deal List View");
		            Fragment nextFragment = new ExhibitorDetailsFragment();
		            nextFragment.setArguments(bun);
		            
		            

		            // Create a transaction
		            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		    		
		            // Replace the current fragment with the exhibitor details fragment
		            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
		
		            // Add the transaction to the back stack
		            fragmentTransaction.addToBackStack(null);
		
		            // Commit    the transaction
		            fragmentTransaction.commit();
				
	        	}
	        	
	        	
	        	// Get the deal id
	        	String dealId = (String)deal.get("dealid");
	        	
	        	if(dealId != null && dealId.equalsIgnoreCase("") == false)
	        	{
	        		Bundle bun = new Bundle();
		            bun.putInt("id", Integer.parseInt(dealId));
		            bun.putString("product_title", (String) deal.get("name"));
		            Fragment nextFragment = new DealDetailsFragment();
		            nextFragment.setArguments(bun);
		            
		            

		            // Create a transaction
		            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		    		
		            // Replace the current fragment with the deal details fragment
		            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
		
		            // Add the transaction to the back stack
		            fragmentTransaction.addToBackStack(null);
		
		            // Commit    the transaction
		            fragmentTransaction.commit();
	        	}
	        	
				
	        	
	            
	        }
	        else
	        {
	        	// Get the shared preferences 
	    		SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);   
        		
	    		String SearchTerm = Globals.getInstance().getSearchTeams();
	    		EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());

				
				// Log the event in flurry 
				Map<String, String> parameter = new HashMap<String, String> ();
				parameter.put("entity_type", "Treasure Hunt Product");
				parameter.put("entity_name", (String) deal.get("name"));
				if(SearchTerm.equalsIgnoreCase("")) parameter.put("navigation_type", "Navigation");
				else
				{
					parameter.put("navigation_type", "Search");
					parameter.put("keyword", SearchTerm);
				}
				parameter.put("show_control_id", settings.getString("treasureHuntId", ""));
				parameter.put("entity_id", deal.get("id").toString());
				tracker.Log(parameter);
        	
	            Bundle bun = new Bundle();
	            bun.putInt("id", (Integer) deal.get("id"));
	            bun.putString("specialDealListId", specialDealListId);
	            bun.putString("treasureHuntId", settings.getString("treasureHuntId", ""));
	            bun.putString("product_title", (String) deal.get("name"));
	            Fragment nextFragment = new TreasureHuntDetailFragment();
	            nextFragment.setArguments(bun);
	            
	            

	            // Create a transaction
	            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	    		
	            // Replace the current fragment with the treasure hunt details fragment
	            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
	
	            // Add the transaction to the back stack
	            fragmentTransaction.addToBackStack(null);
	
	            // Commit    the transaction
	            fragmentTransaction.commit();
	        }
        }
	}
	
	private class GetSummaryResponseHandler extends JsonHttpResponseHandler 
	{
		private static final String TAG = "GetSummaryResponseHandler";
		
		@Override
        public void onSuccess(JSONObject response) {
			if(DEBUG) Log.d(TAG, ".onSuccess()...");
			
			// Allow more data to be loaded even if the reply arrives while hidden
			mDoNotLoadData = false;
			
			if (TreasureHuntListFragment.this.isVisible()) {
			boolean doNotDisplayLoader = false;
			// Get the shared preferences 
    		getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
    		
			try {
				// Get the response
				boolean error = response.getBoolean("error");
				
				if(!error)
				{
					// Get the array
					JSONArray summary = response.getJSONArray("deals");
					
					if(summary.length() < mCount)
					{
						mNoMoreToGet = true;
						
						// Remove the footer
						if(getListView().removeFooterView(mDealsListLoaderLinearLayout))
						{
							Log.e(TAG, "Deals_List_Loader: Removed footer view successful");
							doNotDisplayLoader = true;
						}
						else
						{
							Log.e(TAG, "Deals_List_Loader: Removed footer view unsuccessful");
							doNotDisplayLoader = true;
						}
					}
					
					// For each deal
					for (int i = 0; i < summary.length(); i++)
					{
						// Get the deal information
						JSONObject deal = summary.getJSONObject(i);
						
						// Create a temporary map
						Map<String, Object> row = new HashMap<String, Object>();
						
						// Add the deal information to a map
						row.put("id", deal.getInt("id"));
						row.put("name", deal.getString("name"));
						row.put("price", deal.getString("price"));
						
						String priceText = "";
						// Get the price text
						if(!deal.isNull("priceText"))
						{
							priceText = deal.getString("priceText");
						}
						row.put("priceText", priceText);
						
						// Get the special price text
						row.put("specialPriceText", deal.getString("specialPriceText"));
						
						// Get the favourite value
						row.put("isFavourite", deal.getInt("isFavorite"));
						
						// Get the rating value
						row.put("rating", deal.getInt("rating"));
						
						// Get the image string
						row.put("thumbImage", deal.getString("thumbImage"));
						
						String highLight = "";
						
						if(deal.has("highlight"))
						{
							highLight = deal.getString("highlight");
						}
						
						row.put("highLighted", highLight);
						
						String featured = "";
						
						if(deal.has("featured"))
						{
							featured = deal.getString("featured");
						}
						
						row.put("featured", featured);
						
						// Add the row to the array list
						mDeals.add(row);
						
						// Check the banner
			    		if(i != 0 && i % 9 == 0 && mBannerPosition < mBanners.size())
						
						{
							// Add a banner
							mDeals.add(mBanners.get(mBannerPosition));
							
							// Increase the bannerposition
							mBannerPosition++;
							
							// Mod by the size to make sure it is
							// within bounds
							mBannerPosition = mBannerPosition % mBanners.size();
						}
						
					}
					
				}
				else
				{
					// Log it
					Log.e(TAG, "Deals_List_Loader: List view no more to get. ");
					
					// Sets now more to get to true
					mNoMoreToGet = true;
					
					// If the list view currently contains the loader footer
					if(getListView().getFooterViewsCount() > 0)
					{
						// Remove the footer
						getListView().removeFooterView(mDealsListLoaderLinearLayout);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Allow more data to be loaded
			mDoNotLoadData = false;
			
			if(mFirstTimeRun)
			{
				// Log
				Log.e(TAG, "First time run");
				
				//Set first time run to false
				mFirstTimeRun = false;
				
				// Display list view
				if(TreasureHuntListFragment.this.isVisible())
				{
					mEmptyFeedbackProgressBar.setProgress(0);
	                mEmptyFeedbackProgressBar.setVisibility(View.GONE);
	                Log.e(TAG, "mEmptyFeedbackProgressBar visibility is "+ mEmptyFeedbackProgressBar.getVisibility());
	                
	                if(mDeals.size() == 0)
	                {
                    	if( mSearchTerms == null )displayEmptyScreen();
                    	else
                    	{
                    		// Clear the search terms so that nomore is got
                    		mSearchTerms = null;
                    		
                    		// Hide the things that need to be hidden
                    		mEmptyFeedbackTitleTextView.setVisibility(View.GONE);
                    		mEmptyDealFeedbackImageView.setVisibility(View.GONE);
                    		mEmptyFeedbackTextView.setVisibility(View.VISIBLE);
                    		mEmptyFeedbackTextView.setText("No results found!");
                    	}
	                }
	                else
	                {
	                	getListView().setVisibility(View.VISIBLE);
	                    mEmptyLinearLayout.setVisibility(View.GONE);
	                }
	                
	                // Display the loader unless when we just removed it
	                if(!doNotDisplayLoader)
	                {
	                	displayLoader();
	                }
	                
	                // Set the deals list adapter
	                setListViewAdapter(mDeals);
					
				}
			}
			else
			{
				Log.e(TAG, "Deals_List_Loader: Not first time run");
				// Refresh the view
				mListAdapter.notifyDataSetChanged();
			}
			}
			
			Log.e(TAG, response.toString());
        }
		
		@Override
		public void onFailure(Throwable error) {
			onFailure(error, (String) null);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if(DEBUG) Log.d(TAG, ".onFailure()...");
			mDoNotLoadData = false;
			
			// Display an alert dialog to the user and notify them that they are unable to access the internet
			if (TreasureHuntListFragment.this.isVisible()) {
				Dialog alert = new AlertDialog.Builder(getActivity()).setTitle("Alert").
				setMessage("No internet connection. Please check and try again.").
				setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).
				create();
				alert.show();   
			}
			
			Log.e(TAG, error.toString());
	    }
	}
	
	private void RequestDealData(int count, int offset)
	{
		// Create a JSON object
        JSONObject json = new JSONObject();
        
        // Try to add all the relevant information to the event
        try {
        	
        	// Add the eventkey to the json object
        	json.put("eventKey", getResources().getInteger(R.integer.event_id));
        	
        	// Get the shared preferences 
    		SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
    		
    		// Get the email and password
    		String email = settings.getString("email", "");
    		String password = settings.getString("password", "");
    		
    		String dealListId = settings.getString("treasureHuntId", "");
    		
    		// Create a JSON object
    		JSONObject user = new JSONObject();
    		
    		// Add the password and email to the user
    		user.put("email", email);
    		user.put("password", password);
    		
    		// Add the user to the json object
    		json.put("user", user);
    		
    		// Add the rest of the data to the json object
    		json.put("amount", count);
    		json.put("offset", offset);
    		json.put("dealListID", dealListId);
    		
    		Bundle bun = getArguments();
    		
    		// User will get everything if they enabled all the 
    		// categories or if they disabled them does not mean
    		// they want nothing to be shown
    		
    		if(!mDoNotSearchByCategories)
    		{
	    		String categoryList = settings.getString(DealsHelper.GetDealCategoryTypeKey(bun), "");
	    		
	    		if(!categoryList.equals(""))
	    		{
		    		// Create a JSON array
		    		JSONArray categories = new JSONArray(categoryList);
		    		
		    		if(categories.length() > 0)
		    		{
		    			// Get the first category (which is the all categories)
		        		JSONObject all = categories.getJSONObject(0);
		        		
		        		// Determine if it is ticked
		        		boolean areAllSelected = all.getBoolean("categoryShow");
		        		
		        		// Get all the categories if this is not ticked
		        		// Otherwise we will ignore the categories selected
		        		// since we want everything
		        		if(!areAllSelected)
		        		{
			    			// Create a JSON array for the filters
			        		JSONArray filters = new JSONArray();
			        		
			    			for(int i = 1; i < categories.length(); i++)
			    			{
			    				// Get the category
			    				JSONObject category = categories.getJSONObject(i);
			    				
			    				// Determine if the category is show
			    				if(category.getBoolean("categoryShow"))
			    				{
			    					filters.put(category.getString("categoryName"));
			    				}
			    			}
			    			
			    			json.put("filters", filters);
		        		}
		    		}
	    		}
    		}
    		
    		// Check if special deals list was selected
    		if(DealsHelper.GetDealCategoryTypeKey(bun).equals("specialCategoryList"))
    		{
    		
    			json.put("dealListID", settings.getString("dealListID", ""));
				
				EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
				
				// Log the event in flurry 
				Map<String, String> parameter = new HashMap<String, String> ();
				parameter.put("entity_type", "Treasure Hunt List");
				parameter.put("entity_name", "");
				parameter.put("show_control_id", settings.getString("dealListID", ""));
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", "");
				tracker.Log(parameter); 
    			specialDealListId = settings.getString("dealListID", "");
    		}
    		else
    		{
    			specialDealListId = "0";
    			json.put("dealListID", settings.getString("treasureHuntId", ""));
				
				EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
				
				// Log the event in flurry 
				Map<String, String> parameter = new HashMap<String, String> ();
				parameter.put("entity_type", "Treasure Hunt List");
				parameter.put("entity_name", "");
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", "");
				parameter.put("show_control_id", settings.getString("treasureHuntId", ""));
				tracker.Log(parameter); 
    		}
    		
    		if(mSearchTerms != null && mSearchTerms.length > 0)
    		{
    			JSONArray searchTerms = new JSONArray();
    			
    			for(int i = 0; i < mSearchTerms.length; i++)
    			{
    				searchTerms.put(mSearchTerms[i]);
    			}
    			
    			json.put("searchTerms", searchTerms);
    			
    			Globals.getInstance().setSearchTerms(Utilities.GetStringSearchTerm(mSearchTerms));
    		}
    		else
    		{
    			Globals.getInstance().setSearchTerms("");
    		}
    		
    		if(!mExhibitorId.equals(""))
    		{
    			JSONArray exhibitorFilter = new JSONArray();
    			exhibitorFilter.put(Integer.parseInt(mExhibitorId));
    			json.put("exhibitorFilter", exhibitorFilter);
    		}
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
        
        
        HttpEntity entity;
		try {
			entity = new StringEntity(json.toString());
			ApiClient.post(this.getActivity().getApplicationContext(), "deals/get_list", entity,
	                new GetSummaryResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
	}
	
	private void displayEmptyScreen()
	{
		// Hides the progres bar
		mEmptyFeedbackProgressBar.setVisibility(View.GONE);
		mEmptyLinearLayout.setVisibility(View.VISIBLE);
		mEmptyFeedbackTitleTextView.setText(getResources().getString(R.string.label_treasure_hunt_disabled_title));
		mEmptyDealFeedbackImageView.setVisibility(View.VISIBLE);
		
	}
	
	private void displayLoader()
	{
		// Log
		Log.e(TAG, "Deals_List_Loader: Displaying footer");
		
		// Inflate a message and progress bar for display as the list footer
		mDealsListLoaderLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.deals_list_loading_footer).
				findViewById(R.id.dealsListLoaderLinearLayout);
		mDealsListLoaderProgressBar = ((ProgressBar)mDealsListLoaderLinearLayout.findViewById(R.id.dealsListLoaderProgressBar));
		mDealsListLoaderProgressBar.setProgress(1);
		
        // If there is no adapter associated with the list...
        if(getListView().getAdapter() == null)
        {
        	// Only add the listFooter once
            if (getListView().getFooterViewsCount() < 1) 
            {
            	Log.e(TAG, "Deals_List_Loader: List view get footerview count is " + getListView().getFooterViewsCount());
                getListView().addFooterView(mDealsListLoaderLinearLayout,null,false);
            }
        }
        else {
            // Only add footer once
            if (getListView().getFooterViewsCount() < 1)
            {
            	Log.e(TAG, "Deals_List_Loader: List view get footerview count is " + getListView().getFooterViewsCount());
                // Ensure footer is added before list adaptor
                setListAdapter(null);
                // Now display as footer
                getListView().addFooterView(mDealsListLoaderLinearLayout, null, false);
                setListViewAdapter(mDeals);
            }
        }
		
	}
	
	private void requestBanners()
	{
		// Create a JSON object
        JSONObject json = new JSONObject();
        
        // Try to add all the relevant information to the event
        try {
        	
        	// Add the eventkey to the json object
        	json.put("eventKey", getResources().getInteger(R.integer.event_id));
        	
        	// Get the shared preferences 
    		SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
    		
    		// Get the email and password
    		String email = settings.getString("email", "");
    		String password = settings.getString("password", "");
    		
    		// Create a JSON object
    		JSONObject user = new JSONObject();
    		
    		// Add the password and email to the user
    		user.put("email", email);
    		user.put("password", password);
    		
    		// Add the user to the json object
    		json.put("user", user);
    		
    		// Add the rest of the data to the json object
    		json.put("amount", Globals.MaxBannerAmount);
    		json.put("type", "deal");
    		
			} catch (JSONException e) {
				e.printStackTrace();
			}
        
        
        HttpEntity entity;
		try {
			entity = new StringEntity(json.toString());
			ApiClient.post(this.getActivity().getApplicationContext(), "advetisements/get_list", entity,
	                new GetBannerResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private class GetBannerResponseHandler extends JsonHttpResponseHandler
	{
        private static final String TAG = "GetBannerResponseHandler";

        
        @Override
        public void onSuccess(JSONObject response) {
			if(DEBUG) Log.d(TAG, ".onSuccess()...");
			
			if (TreasureHuntListFragment.this.isVisible()) {
				try {
					// Get the response
					boolean error = response.getBoolean("error");
					
					if(!error)
					{
						
						// Get the array
						JSONArray ads = response.getJSONArray("ads");
						
						// For each ad
						for (int i = 0; i < ads.length(); i++)
						{
							// Get the ad information
							JSONObject ad = ads.getJSONObject(i);
							
							// Create a temporary map
							Map<String, Object> row = new HashMap<String, Object>();
							
							// Add the banner information to a map
							
							row.put("id", ad.getInt("id"));
							
							// Add the image url to the map
							row.put("imageUrl", ad.getString("imageUrl"));
							
							// Check if the banner has a click url
							if(!ad.isNull("clickUrl"))
							{
								row.put("clickUrl", ad.getString("clickUrl"));
							}
							
							// Check if the banner has a exhibitor id
							if(!ad.isNull("exhibitorid"))
							{
								row.put("exhibitorid", ad.getString("exhibitorid"));
							}
							
							// Check if the banner has a deal id
							if(!ad.isNull("dealid"))
							{
								row.put("dealid", ad.getString("dealid"));
							}
							
							// Add the type of deal
							row.put("type", "banner");
							
							// Add the row to the array list if it does not currently contain this banner
							if(!mBanners.contains(row))mBanners.add(row);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			if(DEBUG) Log.d(TAG, ".onFailure()...");
			
			Log.e(TAG, error.toString());
	    }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		Log.d(TAG, "First visible: " + firstVisibleItem + " Visible count: " + visibleItemCount + " Total count: "+ totalItemCount);
		
		// Checks if there is more to get
		if(mNoMoreToGet) Log.d(TAG, "Not allowed to load more data");
		else  Log.d(TAG, "More to get");
		
		// Checks to see if it needs to load data
		if(mDoNotLoadData) Log.d(TAG, "Already downloading something do not download");
		else Log.d(TAG, "Free as a bird to download");
		
		boolean reachedTheBottom = false;
		
		//Check to see if the last item of firstVisibleItem, visibleItemCount
		// is visible
		if(firstVisibleItem + visibleItemCount < totalItemCount)
		{
			// Means that the last item in the list isn't visible
			reachedTheBottom = false;
		}
		else
		{
			// The last item in the list is visible
			reachedTheBottom = true;
		}
		
		// Sometimes the list on scroll will send through 0 and 0, treat
		// this as having reached the bottom
		if(visibleItemCount == 0)
		{
			reachedTheBottom = true;
		}
		
		boolean needToUpdateList = false;
		
		// Gets the activity
		Activity activity = getSupportActivity();
		
		// Checks to see if the activity is a main activity 
		if (activity instanceof MainFragmentActivity) {
			final MainFragmentActivity mainActivity = (MainFragmentActivity) activity;

			// Gets whether the deals list need to be updated
			needToUpdateList = mainActivity.mUpdateDealsList;
			
			// If it does update the deals list
			if(needToUpdateList)
			{
				MainFragmentActivity mainactivity = (MainFragmentActivity) activity;
				mainactivity.mUpdateDealsList = false;
				// Hide the list view
				getListView().setVisibility(View.GONE);
				
				// Display the empty view
				mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
				mEmptyLinearLayout.setVisibility(View.VISIBLE);
				mEmptyLinearLayout.setVisibility(View.VISIBLE);
				mEmptyFeedbackProgressBar.setProgress(1);
				mEmptyFeedbackTextView.setText("");
			}
		}
		
		// Check if we need to clear the deal array
		if(visibleItemCount == 0 || needToUpdateList)
		{
			// Clear all the deals
			mDeals.clear();
			
			// Reset the offset to 0
			mOffset = 0;
			
			// Reset the banner position
			mBannerPosition = 0;
			
			// Load the banners
			mLoadBannerAds = true;
			
			// This will be set to true if we recieve a error true from the 
			// server
			mNoMoreToGet = false;
			
			// Allow the first time proceedure to run since anything that
			// occurs in the ongoing search will not require it
			mFirstTimeRun = true;
		}
		
		// Load more data when the bottom is reached and nothing is already loading
		if((reachedTheBottom && (!mNoMoreToGet && !mDoNotLoadData)) || needToUpdateList)
		{
			Log.d(TAG, "Loading more data");
			
			// Block further loads until this one finishes
			mDoNotLoadData = true;
	        
	        // Get the deals associated to that user
	        RequestDealData(mCount, mOffset);
	        
	        // Load banners if needed
			if(mLoadBannerAds)
			{
				requestBanners();
				mLoadBannerAds = false;
			}
	        
	        // Increase the offset
	        
	        Log.e(TAG, "Offset is " + mOffset);
	        Log.e(TAG, "The number of deals we are getting is " + mCount);
	        mOffset = mOffset + mCount;
	        Log.e(TAG, "New offset is " + mOffset);
		}
		
	}

}
