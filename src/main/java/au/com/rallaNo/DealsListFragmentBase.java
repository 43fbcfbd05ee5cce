/*
 * Shows a paged list of deals fetched from the server, narrowed by the category, vendor,
 * exhibitor, special-list and search settings held in shared preferences and the fragment
 * arguments, with advertisement banners mixed into the rows. onStart wires the search box, the
 * clear button and the exhibitor header, and requests banners once. onScroll starts each deal
 * request when the end of the list is visible or the activity flags a filter change.
 * mDoNotLoadData lets only one request run at a time. RequestDealData builds and posts the JSON
 * body, and GetSummaryResponseHandler turns the reply into maps in mDeals, mixing in banners that
 * GetBannerResponseHandler has already placed in mBanners. Tapping a row opens deal details, or,
 * for a banner, a web page, an exhibitor or a deal.
 */
package au.com.rallaNo;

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

import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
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

/**
 * Implements OnScrollListener so that onScroll, registered at the end of onStart, drives every
 * scroll-triggered page request and the reloads after filter changes.
 */
public class DealsListFragmentBase extends ListFragment implements AbsListView.OnScrollListener {

	private static final String TAG = "DealsListFragmentBase";
	/**
	 * Gates only the Log.d calls; the Log.e calls below run regardless.
	 */
	private static final boolean DEBUG = true;

	private View mView;
	private LayoutInflater mLayoutInflater;

	private LinearLayout mFragmentLinearLayout;
	private EditText mSearchEditText;
	private Button mSearchClearButton;
	private LinearLayout mExhibitorDetailsLinearLayout;
	private ProgressBar mEmptyFeedbackProgressBar;
	private ImageView mEmptyDealFeedbackImageView;
	private TextView mEmptyFeedbackTitleTextView;
	private TextView mEmptyFeedbackTextView;
	private LinearLayout mEmptyLinearLayout;
	/**
	 * Rebuilt by setListViewAdapter over mDeals on the first page of each load; later pages only
	 * call notifyDataSetChanged on it, so it must exist before a non-first page arrives.
	 */
	private BaseAdapter mListAdapter;
	private LinearLayout mDealsListLoaderLinearLayout;
	private ProgressBar mDealsListLoaderProgressBar;
	private Globals myApp;

	/**
	 * Rows shown by the adapter: deal maps from GetSummaryResponseHandler and banner maps tagged
	 * with type "banner". The same list object is handed to the adapter, so it is cleared and
	 * appended in place rather than replaced.
	 */
	private ArrayList<Map<String, Object>> mDeals;
	/**
	 * Banner maps collected by GetBannerResponseHandler without duplicates; read when a deal page
	 * arrives, so only pages that arrive after the banners do carry them.
	 */
	private ArrayList<Map<String, Object>> mBanners;

	/**
	 * "0" outside a special deal list; otherwise the dealListID last sent by RequestDealData,
	 * passed on to the deal details screen.
	 */
	private String specialDealListId="0";
	/**
	 * Starts at 0 and grows by mCount right after each request is sent, not when its reply
	 * arrives; it goes back to 0 on clear, a new search, an empty list or a filter change.
	 */
	private int mOffset = 0;
	/**
	 * When true, onScroll stops starting new pages; cleared only by the reset paths that also zero
	 * mOffset.
	 */
	private boolean mNoMoreToGet = false;
	/**
	 * Tells the next successful reply to hide the spinner, choose between the list and the empty
	 * view, and build the adapter; later replies just notify the adapter.
	 */
	private boolean mFirstTimeRun = true;
	/**
	 * True while a deal request is in flight; both onSuccess and onFailure clear it, which lets
	 * onScroll request again.
	 */
	private boolean mDoNotLoadData = false;

	/**
	 * Words of the search box split on single spaces, or null when no search is active;
	 * RequestDealData sends them as searchTerms.
	 */
	protected String[] mSearchTerms = null;
	/**
	 * Set when the exhibitor argument has a stand; RequestDealData then leaves out the category
	 * filters.
	 */
	private boolean mDoNotSearchByCategories = false;
	
	/**
	 * Starts true, so the first onStart requests banners; the reset paths set it again so the next
	 * onScroll load fetches them afresh.
	 */
	private boolean mLoadBannerAds = true;
	/**
	 * Index of the next banner to insert; it wraps modulo mBanners.size(), so banners repeat in
	 * turn.
	 */
	private int mBannerPosition = 0;
	/**
	 * Empty means no single exhibitor; otherwise this id alone is sent as exhibitorFilter and
	 * stored vendor choices are ignored.
	 */
	private String mExhibitorId = "";

	/**
	 * Page step added to mOffset after each request, so offsets run 0, 50, 100.
	 */
	private static final int mCount = 50;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.fragment_deals_list, container, false);
		// Kept for displayLoader, which inflates the footer after this method returns.
		mLayoutInflater = inflater;

		mFragmentLinearLayout = (LinearLayout) mView.findViewById(R.id.linearLayoutFragment);

		// Fresh lists are made each time the view is created, so rows and banners from an earlier
		// view are dropped even though the instance is retained.
		mDeals = new ArrayList<Map<String, Object>>();
		mBanners = new ArrayList<Map<String, Object>>();
		// The application object, which keeps the first deal response per category key (see
		// GetSummaryResponseHandler).
		myApp = (Globals) getActivity().getApplication();

		return mView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keeps this fragment object, and so its search, exhibitor and paging fields, across
		// activity re-creation.
		setRetainInstance(true);
		

	}

	@Override
	public void onStart() {

		super.onStart();
		
		// Resets the search text stored on the application at each start; RequestDealData stores
		// it again when it sends a search.
		Application.getLastInstance().setSearchTerms("");

		Bundle bun = getArguments();
		// Banner cycling starts again from the first banner on each start.
		mBannerPosition = 0;

		// Banners are fetched here only while the flag is set, so a retained instance does not
		// refetch them on every start.
		if (mLoadBannerAds) {
			requestBanners();
			mLoadBannerAds = false;
		}

		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(getActivity(), getResources().getString(R.string.flurry_api_key));

		// For a special list, the title comes from a string resource; if that resource is empty,
		// the name stored under specialDealListName in shared preferences is used.
		if (DealsHelper.GetDealCategoryTypeKey(bun).equals("specialCategoryList")) {
			String titleText=getResources().getString(R.string.button_Show_Specials);
			
			if(titleText.equals(""))
			{
				SharedPreferences settings = getActivity().getSharedPreferences(
						getResources().getString(R.string.shared_preferences), 0);
				titleText= settings.getString("specialDealListName", "");

				((MainFragmentActivity) getActivity()).setActionBarTitle(titleText);
			}
			else
				((MainFragmentActivity) getActivity()).setActionBarTitle(titleText);
			
		} else
		{
			((MainFragmentActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.show_deals_title));

		}
		
		// ---- Dealing with Deal Category and Vendors
		// --- Checking the Deal Categories
		DealsHelper mDealHelper=new DealsHelper();
		mDealHelper.CheckDealCategory((Activity) getActivity(),getArguments());
		mDealHelper.CheckVendors((Activity) getActivity(),getArguments());

		((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
		set_show_hide_category_button(bun);

		// Views are looked up on each start rather than in onCreateView, and the listeners below
		// are attached again each time.
		mEmptyFeedbackProgressBar = (ProgressBar) mFragmentLinearLayout
				.findViewById(R.id.emptyFeedbackProgressBar);
		mEmptyFeedbackTitleTextView = (TextView) mFragmentLinearLayout
				.findViewById(R.id.emptyFeedbackTitleTextView);
		mEmptyDealFeedbackImageView = (ImageView) mFragmentLinearLayout
				.findViewById(R.id.emptyDealFeedbackImageView);
		mEmptyFeedbackTextView = (TextView) mFragmentLinearLayout
				.findViewById(R.id.emptyFeedbackTextView);
		mEmptyLinearLayout = (LinearLayout) mFragmentLinearLayout
				.findViewById(R.id.emptyLinearLayout);
		mExhibitorDetailsLinearLayout = (LinearLayout) mFragmentLinearLayout
				.findViewById(R.id.linearLayoutExhibitorDetails);

		mSearchEditText = (EditText) mFragmentLinearLayout.findViewById(R.id.searchEditText);
		mSearchClearButton = (Button) mFragmentLinearLayout.findViewById(R.id.searchClearButton);

		// A search kept by the retained instance keeps its clear button visible.
		if (mSearchTerms != null) {

			mSearchClearButton.setVisibility(View.VISIBLE);

		}

		// Drops the search and restarts paging from the first page with no search terms.
		mSearchClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Shows the spinner panel and hides the list until the reload's first reply
				// arrives.
				mEmptyFeedbackProgressBar.setProgress(1);
				mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
				mEmptyLinearLayout.setVisibility(View.VISIBLE);
				mEmptyFeedbackTextView.setText("");
				mEmptyFeedbackTitleTextView.setText("");
				getListView().setVisibility(View.GONE);

				mSearchClearButton.setVisibility(View.GONE);
				mSearchEditText.setText("");
				
				// --- Clearing all list to start from beginning
				mDeals.clear();

				// ---- starting new fetch of deals using new Banner Ads
				mOffset = 0;
				// These resets mirror the search and filter-change paths; mFirstTimeRun makes the
				// next reply rebuild the adapter.
				mBannerPosition = 0;
				// This path calls RequestDealData directly, so banners are refetched only by the
				// next load that onScroll starts while the flag is set.
				mLoadBannerAds = true;
				mNoMoreToGet = false;
				mFirstTimeRun = true;
				mSearchTerms = null;

				mEmptyFeedbackProgressBar.setProgress(1);

				// ---- Remove focus from search edit text and close keyboard
				mSearchEditText.clearFocus();

				// Close keyboard
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Hides the keyboard using the window token of the button that was tapped.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Set before the request so that onScroll, which fires as the list changes, does
				// not start a second request at the same time.
				mDoNotLoadData = true;
				RequestDealData(mCount, mOffset);
				// Advanced at once, so the next page starts at 50 even before this reply arrives.
				mOffset += mCount;

			}
		});

		// Handling the keyboard search event
		mSearchEditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {

				boolean handled = false;

				// The listed action ids or an Enter key event count as submitting the search;
				// other editor actions return false and are left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == 2
						|| actionId == EditorInfo.IME_ACTION_DONE || actionId == 3
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					String search = mSearchEditText.getText().toString();
					// Every submit is logged as a product search, including an empty one.
					EventsTracker logger = EventsTracker
					.getInstance((Application)getActivity().getApplication());
					Map<String, String> params = new HashMap<String, String>();

					params.put("entity_type", "Product Search");
					params.put("entity_name", search);
					params.put("navigation_type", "Search");
					params.put("entity_id", "");

					logger.Log(params);

					if (!search.equals("")) {

						// Splitting on one space keeps empty words: "red  shoe" gives ["red", "",
						// "shoe"].
						mSearchTerms = search.split(" ");

					} else {

						// An empty submit only clears the terms; no reload starts, so the rows on
						// screen stay as they were.
						mSearchTerms = null;

					}

					if (mSearchTerms != null) {

						mSearchClearButton.setVisibility(View.VISIBLE);
						// ---- starting new search of deals using new Banner
						// Ads
						mDeals.clear();

						mOffset = 0;
						mBannerPosition = 0;
						mLoadBannerAds = true;
						mNoMoreToGet = false;
						mFirstTimeRun = true;

						mEmptyFeedbackProgressBar.setProgress(1);
						mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
						mEmptyLinearLayout.setVisibility(View.VISIBLE);
						// Shown while the first page of results loads.
						mEmptyFeedbackTextView.setText("Searching");
						getListView().setVisibility(View.GONE);

						mDoNotLoadData = true;
						RequestDealData(mCount, mOffset);
						mOffset += mCount;

					}

					// ---- Remove focus from search edit text and close
					// keyboard
					mSearchEditText.clearFocus();

					// Close keyboard
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// Returning true consumes the action so the editor does not also run its
					// default handling.
					handled = true;

				}

				return handled;

			}
		});

		// Exhibitor arguments add a header and restrict deals to that exhibitor through
		// mExhibitorId.
		if (bun != null && bun.containsKey("exhibitor_id")) {

			mExhibitorId = bun.getString("exhibitor_id");
			String exhibitorStand = bun.getString("exhibitor_stand");
			String exhibitorName = bun.getString("exhibitor_name");

			mExhibitorDetailsLinearLayout.setVisibility(View.VISIBLE);

			TextView exhibitorStandTextView = (TextView) mExhibitorDetailsLinearLayout
					.findViewById(R.id.exhibitorStandTextView);
			TextView exhibitorNameTextView = (TextView) mExhibitorDetailsLinearLayout
					.findViewById(R.id.exhibitorStandNameTextView);

			exhibitorStandTextView.setText(getResources().getString(
					R.string.cart_detail_stand_prefix)
					+ exhibitorStand);
			exhibitorNameTextView.setText(exhibitorName);

			// Without a stand, the extra buttons and the stand line are hidden and category
			// filters still apply; with a stand, the map button shows and category filters are
			// left out of the request.
			if (exhibitorStand.equals("")) {

				((MainFragmentActivity) getActivity()).hideExtraButtons();
				mDoNotSearchByCategories = false;
				exhibitorStandTextView.setVisibility(View.GONE);

			} else {

				((MainFragmentActivity) getActivity()).showMapButton();
				mDoNotSearchByCategories = true;
				exhibitorStandTextView.setVisibility(View.VISIBLE);

			}

		} else {

			mExhibitorDetailsLinearLayout.setVisibility(View.GONE);

		}

		// With the list still empty, onScroll runs with zero visible items, which resets paging
		// and starts the first page.
		getListView().setOnScrollListener(this);

		// Progress is set to 1 here and again on each reload, and set back to 0 when the first
		// reply hides the spinner.
		mEmptyFeedbackProgressBar.setProgress(1);

	}

	/**
	 * Passes the arguments to the activity, which decides whether the category button shows.
	 */
	public void set_show_hide_category_button(Bundle bundle){

		((MainFragmentActivity) getActivity()).showCategoryButton(bundle);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onStop() {

		super.onStop();

		// Ends the session started in onStart and hides any keyboard using the root view's window
		// token.
		FlurryAgent.onEndSession(getActivity());
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

	}

	/**
	 * Maps each row's name and priceText into the row layout, with a separate layout for featured
	 * rows; because the list itself is passed, rows appended later show after
	 * notifyDataSetChanged.
	 */
	private void setListViewAdapter(final ArrayList<Map<String, Object>> newCursor) {

		String[] currentListItemFrom = { "name", "priceText" };
		int[] currentListItemTo = { R.id.name, R.id.priceText };
		int currentListItemLayoutResource = R.layout.proforma_deals_list_item;

		mListAdapter = new DealsListSimpleAdapter(getActivity(), newCursor,
				currentListItemLayoutResource, currentListItemFrom, currentListItemTo, getFragmentManager());
		((DealsListSimpleAdapter) mListAdapter)
				.setFeaturedViewResourceId(R.layout.proforma_fearured_deal_list_item);

		setListAdapter(mListAdapter);

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The footer is added with null data, so tapping it yields null and the guard below skips
		// it.
		Map<String, Object> deal = (Map<String, Object>) getListView().getItemAtPosition(position);
		
		if (deal != null) {
			
			// Banner maps from GetBannerResponseHandler carry type "banner"; deal maps have no
			// type key and take the else branch.
			if ((String) deal.get("type") == "banner") {
				
				EventsTracker logger = EventsTracker.getInstance();
				Map<String, String> params = new HashMap<String, String>();

				params.put("entity_type", "Product Banner");
				params.put("entity_name", (String) deal.get("clickUrl"));
				params.put("navigation_type", "Navigation");
				params.put("entity_id", deal.get("id").toString());

				logger.Log(params);
				
				// Each non-empty target among clickUrl, exhibitorid and dealid commits its own
				// replace in turn, so with several set, the last one committed ends on top and the
				// others sit on the back stack.
				String clickUrl = (String) deal.get("clickUrl");
				
				if (clickUrl != null) {
					
					if (!clickUrl.equalsIgnoreCase("")) {
						// Load banner using a web fragment
						Fragment nextFragment = new WebFragment();
						Bundle bun = new Bundle();
						
						bun.putString("web_url", (String) deal.get("clickUrl"));
						
						nextFragment.setArguments(bun);
						
						FragmentTransaction fragmentTransaction = getFragmentManager()
								.beginTransaction();	
						fragmentTransaction.replace(R.id.fragment_container, nextFragment);
						fragmentTransaction.addToBackStack(null);
						
						fragmentTransaction.commit();
						
					}
					
				}
				
				String exhibitorId = (String) deal.get("exhibitorid");
				
				if (exhibitorId != null) {
					
					if (!exhibitorId.equalsIgnoreCase("")) {
						// Show exhibitor details
						Bundle bun = new Bundle();
						
						// exhibitorid arrives as a string and is parsed to pass an int id.
						bun.putInt("id", Integer.parseInt(exhibitorId));
						bun.putString("source", "Deal List View");
						
						Fragment nextFragment = new ExhibitorDetailsFragment();
						nextFragment.setArguments(bun);
						
						FragmentTransaction fragmentTransaction = getFragmentManager()
								.beginTransaction();
						fragmentTransaction.replace(R.id.fragment_container, nextFragment);
						fragmentTransaction.addToBackStack(null);
						
						fragmentTransaction.commit();
						
					}
					
				}
				
				String dealId = (String) deal.get("dealid");
				
				if (dealId != null) {
					
					if (!dealId.equalsIgnoreCase("")) {
						// Show deal details
						Bundle bun = new Bundle();
						
						bun.putInt("id", Integer.parseInt(dealId));
						bun.putString("product_title", (String) deal.get("name"));
						
						Fragment nextFragment = new DealDetailsFragment();
						nextFragment.setArguments(bun);
						
						FragmentTransaction fragmentTransaction = getFragmentManager()
								.beginTransaction();
						fragmentTransaction.replace(R.id.fragment_container, nextFragment);
						fragmentTransaction.addToBackStack(null);
						
						fragmentTransaction.commit();
						
					}
					
				}
				
			} else {
				
				Bundle bun = new Bundle();
				
				// GetSummaryResponseHandler stores id with getInt, so the value is an Integer and
				// the cast holds.
				bun.putInt("id", (Integer) deal.get("id"));
				bun.putString("specialDealListId",this.specialDealListId);
				bun.putString("product_title", (String) deal.get("name"));
				
				// A non-empty stored search text marks the click as coming from a search and adds
				// it as the keyword; otherwise it is plain navigation.
				String SearchTerm=Globals.getInstance().getSearchTeams();
				EventsTracker logger = EventsTracker
						.getInstance((Application)getActivity().getApplication());
				Map<String, String> params = new HashMap<String, String>();

				params.put("entity_type", "Product");
				params.put("entity_name", (String) deal.get("name"));
				if(SearchTerm.equalsIgnoreCase(""))
					params.put("navigation_type", "Navigation");
				else
				{
					params.put("navigation_type", "Search");
					params.put("keyword", SearchTerm);
				}
				params.put("entity_id", deal.get("id").toString());

				logger.Log(params);

				Fragment nextFragment = new DealDetailsFragment();

				nextFragment.setArguments(bun);

				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, nextFragment);
				fragmentTransaction.addToBackStack(null);

				fragmentTransaction.commit();
				
			}

		}

	}

	private void RequestDealData(int count, int offset) {
		// Builds the request body (event key, stored credentials, amount, optional category
		// filters, dealListID, searchTerms, exhibitorFilter and catID) and posts it to
		// deals/get_list. A JSONException stops adding fields, and the body built so far is still
		// sent.
		SharedPreferences settings = getActivity().getSharedPreferences(
				getResources().getString(R.string.shared_preferences), 0);

			Bundle bun = getArguments();
			JSONObject params = new JSONObject();


			try {
				params.put("eventKey", getResources().getInteger(R.integer.event_id));

				String email = settings.getString("email", "");
				String password = settings.getString("password", "");

				JSONObject user = new JSONObject();

				user.put("email", email);
				user.put("password", password);

				params.put("user", user);

				params.put("amount", Globals.MaxDealsAmount);

				if (!mDoNotSearchByCategories) {

					// --- Deals by category
					String settings_dealcategory = settings.getString(
						DealsHelper.GetDealCategoryTypeKey(bun), "");

					// The stored category list is a JSON array string kept under the key derived
					// from the arguments; entry 0 is the select-all entry.
					if (!settings_dealcategory.equals("")) {

						JSONArray sharedDealCategoryList = new JSONArray(
							settings_dealcategory);

						if (sharedDealCategoryList.length() > 0) {
							// The first entry is the "select all" entry
							JSONObject jDealCategorySelectAll = sharedDealCategoryList
								.getJSONObject(0);

							boolean all_categories_selected = jDealCategorySelectAll
									.getBoolean("categoryShow");

							// If "select all" is not checked then we have to add filters
							if (!all_categories_selected) {

								JSONArray category_filters = new JSONArray();

								for (int c = 1; c < sharedDealCategoryList.length(); c++) {

									JSONObject jDealCategorySelectedAll = sharedDealCategoryList
											.getJSONObject(c);

									boolean category_selected = jDealCategorySelectedAll
											.getBoolean("categoryShow");

									if (category_selected) {

										category_filters.put(jDealCategorySelectedAll.getString("categoryName"));

									}

								}

								params.put("filters", category_filters);

							}

						}

					}

				}

				// A special list sends its stored dealListID, logs it as show_control_id and
				// remembers it for onListItemClick; any other list resets the remembered id to
				// "0".
				if (DealsHelper.GetDealCategoryTypeKey(bun).equals("specialCategoryList")) {
					String listID=settings.getString("dealListID", "");
					params.put("dealListID",listID);

					EventsTracker logger = EventsTracker
							.getInstance((Application)getActivity().getApplication());
					Map<String, String> loggingparams = new HashMap<String, String>();

					loggingparams.put("entity_type", "Product List");
					loggingparams.put("entity_name", "");
					loggingparams.put("show_control_id", settings.getString("dealListID", ""));
					loggingparams.put("navigation_type", "Navigation");
					loggingparams.put("entity_id", "");

					logger.Log(loggingparams);

					specialDealListId=settings.getString("dealListID", "");
				}
				else
				{
					specialDealListId = "0";
					EventsTracker logger = EventsTracker
							.getInstance((Application)getActivity().getApplication());
					Map<String, String> loggingparams = new HashMap<String, String>();

					loggingparams.put("entity_type", "Product List");
					loggingparams.put("entity_name", "");
					loggingparams.put("navigation_type", "Navigation");
					loggingparams.put("entity_id", "");

					logger.Log(loggingparams);
				}

				// Terms go out as an array and, joined, into the app-wide search text that
				// onListItemClick reads; with no terms that text is cleared.
				if (mSearchTerms != null) {

					if (mSearchTerms.length > 0) {

						JSONArray search_terms = new JSONArray();

						for (int t = 0; t < mSearchTerms.length; t++) {

							search_terms.put(mSearchTerms[t]);

						}

						params.put("searchTerms", search_terms);
						
						Globals.getInstance().setSearchTerms(Utilities.GetStringSearchTerm(mSearchTerms));

					}
					else
						Globals.getInstance().setSearchTerms("");


				}
				else
					Globals.getInstance().setSearchTerms("");

				// A single exhibitor overrides the user's vendor choices. A stored vendor list
				// with nothing selected still sends an empty exhibitorFilter.
				JSONArray exhibitor_filters = new JSONArray();

				if (!mExhibitorId.equals("")) {

					exhibitor_filters.put(mExhibitorId);
					params.put("exhibitorFilter", exhibitor_filters);

				} else {

					// Get list of vendors designated by the user
					String settings_selected_vendors = settings
							.getString(DealsHelper.GetVendorsWithFilterKey(), "");

					if (!settings_selected_vendors.equals("")) {

						JSONArray vendorFilterList = new JSONArray(
								settings_selected_vendors);

						for (int i = 0; i < vendorFilterList.length(); i++) {

							JSONObject vendor = vendorFilterList
									.getJSONObject(i);

							if (vendor.getBoolean("isSelected")) {

								exhibitor_filters.put(vendor.getString("id"));
								
							}
							
						}
						
						params.put("exhibitorFilter", exhibitor_filters);
						
					}

				}
				
				// An optional catID argument is passed through unchanged.
				if (bun.containsKey("catID")) {
					
					params.put("catID", bun.getString("catID"));
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringEntity entity;
			try {
				// The JSON text is wrapped as the POST body; the handler keeps the arguments so
				// the reply can be cached under the same category key.
				entity = new StringEntity(params.toString());

				ApiClient.post(getActivity().getApplicationContext(), "deals/get_list",
						entity, new GetSummaryResponseHandler(bun));

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
	}

	/**
	 * Replaces the spinner with the empty-deals title, text and image; the list stays hidden.
	 */
	private void displayEmptyScreen() {

		mEmptyFeedbackProgressBar.setVisibility(View.GONE);

		mEmptyLinearLayout.setVisibility(View.VISIBLE);

		mEmptyFeedbackTitleTextView.setText(getResources().getString(R.string.label_empty_deals_header));
		mEmptyFeedbackTextView.setText(getResources().getString(R.string.label_empty_deals_text));
		mEmptyDealFeedbackImageView.setVisibility(View.VISIBLE);

	}

	/**
	 * Posts the credentials, MaxBannerAmount and type "deal" to the advertisement endpoint; the
	 * reply fills mBanners asynchronously, independent of the deal requests.
	 */
	private void requestBanners() {

		JSONObject params = new JSONObject();

		try {

			params.put("eventKey", getResources().getInteger(R.integer.event_id));

			SharedPreferences settings = getActivity().getSharedPreferences(
					getResources().getString(R.string.shared_preferences), 0);

			String email = settings.getString("email", "");
			String password = settings.getString("password", "");

			JSONObject user = new JSONObject();

			user.put("email", email);
			user.put("password", password);

			params.put("user", user);

			params.put("amount", Globals.MaxBannerAmount);
			params.put("type", "deal");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity;

		try {
			entity = new StringEntity(params.toString());
			ApiClient.post(getActivity().getApplicationContext(), "advetisements/get_list",
				entity, new GetBannerResponseHandler());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		if (DEBUG)
			Log.d(TAG, "First visible: " + firstVisibleItem + " Visible count: "
					+ visibleItemCount + " Total count: " + totalItemCount);

		boolean needToUpdateList = false;

		if (mNoMoreToGet) {

			if (DEBUG)
				Log.d(TAG, "Not allowed to load more data");

		} else {

			if (DEBUG)
				Log.d(TAG, "More to get");

		}

		if (mDoNotLoadData) {

			if (DEBUG)
				Log.d(TAG, "Already downloading something do not download");

		} else {

			if (DEBUG)
				Log.d(TAG, "Free as a bird to download");

		}

		// Load when the end of the list is visible or nothing is shown yet
		boolean loadMore = (firstVisibleItem + visibleItemCount < totalItemCount && visibleItemCount != 0) ? false
				: true;

		// ---- Check if filters have been updated and therefore we will be
		// downloading this from scratch again.
		// This is accounting for when the user updates filters after having
		// downloaded the data. It requires a new filter and therefore a new download
		Activity activity = (Activity) getActivity();

		if (activity instanceof MainFragmentActivity) {

			// A static flag on the activity marks that filters changed; it is consumed here and
			// reset, so one change causes one reload.
			needToUpdateList = MainFragmentActivity.mUpdateDealsList;

			if (needToUpdateList) {

				MainFragmentActivity.mUpdateDealsList = false;

				getListView().setVisibility(View.GONE);
				mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
				mEmptyLinearLayout.setVisibility(View.VISIBLE);
				mEmptyLinearLayout.setVisibility(View.VISIBLE);
				mEmptyFeedbackProgressBar.setProgress(1);
				mEmptyFeedbackTextView.setText("");

			}

		}
		// ---- End

		if (visibleItemCount == 0 || needToUpdateList) {

			// Clearing all list to start from beginning
			mDeals.clear();

			// starting new fetch of deals using new Banner Ads
			mOffset = 0;
			mBannerPosition = 0;
			mLoadBannerAds = true;
			mNoMoreToGet = false;
			mFirstTimeRun = true;

		}

		// A filter change forces a request even while another is in flight or the list is marked
		// complete.
		if ((loadMore && !mNoMoreToGet && !mDoNotLoadData) || needToUpdateList) {

			if (DEBUG)
				Log.d(TAG, "Loading more data");

			// Marked busy before sending so later scroll events do not request the same page
			// again.
			mDoNotLoadData = true;

			RequestDealData(mCount, mOffset);

			// Banners are refetched together with the deal page whenever a reset has set the flag.
			if (mLoadBannerAds) {

				requestBanners();
				mLoadBannerAds = false;

			}

			Log.e(TAG, "Offset is " + mOffset);
			Log.e(TAG, "The number of deals we are getting is " + mCount);

			// Example: 0 becomes 50, then 100 on the next page.
			mOffset += mCount;

			Log.e(TAG, "New offset is " + mOffset);

		}

	}

	/**
	 * Inflates a footer with a progress bar and adds it at most once. With an adapter already set,
	 * the adapter is removed and rebuilt around addFooterView, since older ListView versions
	 * accept footers only before an adapter is set.
	 */
	private void displayLoader() {

		Log.e(TAG, "Deals_List_Loader: Displaying footer");

		// ---- Inserting loading progress bar display at the bottom of the list
		// view

		View vi = mLayoutInflater.inflate(R.layout.deals_list_loading_footer);

		mDealsListLoaderLinearLayout = (LinearLayout) vi.findViewById(R.id.dealsListLoaderLinearLayout);
		mDealsListLoaderProgressBar = (ProgressBar) mDealsListLoaderLinearLayout
				.findViewById(R.id.dealsListLoaderProgressBar);

		mDealsListLoaderProgressBar.setProgress(1);

		// refresh the footer
		if (getListView().getAdapter() == null) {

			if (getListView().getFooterViewsCount() < 1) {

				Log.e(TAG,
						"Deals_List_Loader: List view get footerview count is "
								+ getListView().getFooterViewsCount());

				getListView().addFooterView(mDealsListLoaderLinearLayout, null, false);

			}

		} else {

			if (getListView().getFooterViewsCount() < 1) {

				Log.e(TAG,
						"Deals_List_Loader: List view get footerview count is "
								+ getListView().getFooterViewsCount());

				setListAdapter(null);
				getListView().addFooterView(mDealsListLoaderLinearLayout, null, false);
				setListViewAdapter(mDeals);

			}

		}

	}

	/**
	 * Handles one deal page; the bundle captured at request time keys the app-wide cache even if
	 * the arguments change later.
	 */
	private class GetSummaryResponseHandler extends JsonHttpResponseHandler {

		private static final String TAG = "GetSummaryResponseHandler";
		Bundle bun;
		private GetSummaryResponseHandler(Bundle bun) {

			this.bun=bun;
		}

		@Override
		public void onSuccess(JSONObject response) {

			if (DEBUG)
				Log.d(TAG, ".onSuccess()...");

			// Cleared first so the next page can load even when the fragment is no longer visible.
			mDoNotLoadData = false;

			// When the fragment is not visible, the reply adds no rows and only its text is
			// logged.
			if (isVisible()) {

				boolean removeLoaderView = false;

				// Get shared preferences
				SharedPreferences settings = getActivity().getSharedPreferences(
						getResources().getString(R.string.shared_preferences), 0);

				try {

					boolean error = response.getBoolean("error");

					if (!error) {

						JSONArray deals = response.getJSONArray("deals");

						// Marks the list complete after any successful page, so scroll-driven
						// loads stop until the clear button, a new search, an empty list or a
						// filter change resets the flag.
						mNoMoreToGet = true;

						if (getListView().removeFooterView(mDealsListLoaderLinearLayout)) {

							Log.e(TAG,
									"Deals_List_Loader: Removed footer view successful");

							removeLoaderView = true;

						} else {

							Log.e(TAG,
									"Deals_List_Loader: Removed footer view unsuccessful");

							removeLoaderView = true;

						}

						for (int i = 0; i < deals.length(); i++) {

							JSONObject deal = deals.getJSONObject(i);

							// Missing id, name, price, specialPriceText, isFavorite, rating or
							// thumbImage throws JSONException and abandons the rest of the page;
							// the other fields default to "", null or 0.
							Map<String, Object> item = new HashMap<String, Object>();

							item.put("id", deal.getInt("id"));
							item.put("name", deal.getString("name"));
							item.put("price", deal.getString("price"));
							item.put("priceText", deal.isNull("priceText") ? "" : deal.getString("priceText"));
							item.put("specialPriceText", deal.getString("specialPriceText"));
							item.put("isFavourite", deal.getInt("isFavorite"));
							item.put("rating", deal.getInt("rating"));
							item.put("thumbImage", deal.getString("thumbImage"));
							item.put("highLighted", deal.has("highlight") ? deal.getString("highlight") : "");
							item.put("featured", deal.has("featured") ? deal.getString("featured") : "");
							item.put("categories", deal.has("categories") ? deal.getString("categories") : "");
							item.put("attributeSet", deal.has("attributeSet") ? deal.getJSONArray("attributeSet") : null);
							item.put("simpleproducts", deal.has("simpleproducts") ? deal.getJSONArray("simpleproducts") : null);
							item.put("stock", deal.has("stock") ? deal.getInt("stock") : 0);

							// Featured deals go to the front, so featured A then featured B end up
							// as [B, A, ...].
							if (item.get("featured").equals("1")) {

								mDeals.add(0, item);

							} else {

								mDeals.add(item);

							}

							// ---- Insert a banner whenever the deal index is a
							// non-zero multiple of 9, cycling through the banners
							if (i != 0 && i % 9 == 0) {

								if (mBannerPosition < mBanners.size()) {

									mDeals.add(mBanners.get(mBannerPosition));

									mBannerPosition++;
									mBannerPosition = mBannerPosition % mBanners.size();

								}

							}

						}
						
						// Only the first response per category key is stored in the application
						// object; later pages leave it unchanged.
						if (myApp.getGlobal_Json_Deals(DealsHelper.GetDealCategoryTypeKey(bun)) == null) {
							
							myApp.setGlobal_Json_Deals(DealsHelper.GetDealCategoryTypeKey(bun), response);
							myApp.setIsFirsTimeGetList_Deals(DealsHelper.GetDealCategoryTypeKey(bun), false);
							
						}

					} else {

						Log.e(TAG, "Deals_List_Loader: List view no more to get. ");

						// ---- We know that there are no more deals therefore
						// remove the loader
						mNoMoreToGet = true;

						if (getListView().getFooterViewsCount() > 0) {

							getListView().removeFooterView(mDealsListLoaderLinearLayout);

						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				mDoNotLoadData = false;

				// On the first page, the spinner is hidden and the list or an empty message is
				// chosen before the adapter is built.
				if (mFirstTimeRun) {

					Log.e(TAG, "First time run");

					mFirstTimeRun = false;

					if (isVisible()) {

						mEmptyFeedbackProgressBar.setProgress(0);
						mEmptyFeedbackProgressBar.setVisibility(View.GONE);

						Log.e(TAG, "mEmptyFeedbackProgressBar visibility is "
								+ mEmptyFeedbackProgressBar.getVisibility());

						// Show the list only if there are deals in it
						if (mDeals.size() == 0) {

							// No results without a search shows the empty screen; no results for a
							// search shows "No results found!" and drops the terms so the next
							// load is unfiltered.
							if (mSearchTerms == null) {

								displayEmptyScreen();

							} else {

								// ---- Empty results from search. Clear
								// search
								mSearchTerms = null;

								mEmptyFeedbackTitleTextView.setVisibility(View.GONE);
								mEmptyDealFeedbackImageView.setVisibility(View.GONE);
								mEmptyFeedbackTextView.setVisibility(View.VISIBLE);
								mEmptyFeedbackTextView.setText("No results found!");

							}

						} else {

							getListView().setVisibility(View.VISIBLE);
							mEmptyLinearLayout.setVisibility(View.GONE);

						}

						if (!removeLoaderView){
							displayLoader();
						}

						// The adapter wraps mDeals directly, so later pages need only
						// notifyDataSetChanged.
						setListViewAdapter(mDeals);

					}

				} else {

					Log.e(TAG, "Deals_List_Loader: Not first time run");

					mListAdapter.notifyDataSetChanged();

				}

			}

			// The whole response is logged whether or not it was shown.
			Log.e(TAG, response.toString());

		}

		@Override
		public void onFailure(Throwable error) {
			// The one-argument failure passes null content so both failure forms share one path.
			onFailure(error, (String) null);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (DEBUG)
				Log.d(TAG, ".onFailure()...");
			
			// Freed so a later scroll can retry the page.
			mDoNotLoadData = false;

			if (isVisible()) {
				final AlertDialog alert = new AlertDialog.Builder(getActivity())
						.setTitle("Alert")
						.setMessage("No internet connection. Please check and try again.")
						.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// ---- Close dialog
								dialog.dismiss();

								// Leaving the screen after OK means no retry happens here.
								getActivity().onBackPressed();

							}
						}).create();

				alert.show();
			}
			
			Log.e(TAG, error.toString());

		}

		/**
		 * Applies the request's category, search and exhibitor filters to a response locally and
		 * returns a new object with the same error flag and the surviving deals in their original
		 * order. If a JSONException occurs, whatever was built so far is returned.
		 */
		public JSONObject filterLocalJsonResponse(JSONObject request, JSONObject response) {

			if (DEBUG)
				Log.d(TAG, ".filterLocalJsonResponse()...");

			JSONObject new_response = new JSONObject();

			try {

				boolean error = response.getBoolean("error");

				new_response.put("error", error);

				// Get the three listing types
				JSONArray exhibitor_filters = (request.has("exhibitorFilter") ? request
						.getJSONArray("exhibitorFilter") : null);
				JSONArray search_terms = (request.has("searchTerms") ? request
						.getJSONArray("searchTerms") : null);
				JSONArray category_filters = (request.has("filters") ? request
						.getJSONArray("filters") : null);

				if (!error) {

					JSONArray deals = response.getJSONArray("deals");

					JSONArray new_deals = new JSONArray();

					// All deals in JSON to be searched through
					if (deals != null) {

						// With no filter in effect, the same deals array is returned rather than a
						// filtered copy.
						if ((category_filters == null || category_filters.length() == 0)
								&& (search_terms == null || search_terms.length() == 0)
								&& (exhibitor_filters == null || exhibitor_filters.length() == 0)) {

							new_deals = deals;

						} else {

							for (int i = 0; i < deals.length(); i++) {

								JSONObject deal = deals.getJSONObject(i);

								boolean add_deal = false;

								// Search for category filters if they exist

								boolean matched_condition = false;

								// A deal passes if any filter equals any of its categories,
								// ignoring case: filter "Food" matches categories ["food",
								// "drink"]. With filters set, a deal without categories fails.
								if (category_filters != null) {

									if (category_filters.length() != 0) {

										JSONArray categories = (deal.has("categories") ? deal
												.getJSONArray("categories") : null);

										if (categories != null) {

											for (int cf = 0; cf < category_filters
													.length(); cf++) {

												for (int c = 0; c < categories
														.length(); c++) {

													if (category_filters
															.getString(cf)
															.equalsIgnoreCase(categories
																	.getString(c))) {

														matched_condition = true;

														break;

													}

												}

												if (matched_condition) {

													break;

												}

											}

										}

										add_deal = matched_condition;

									} else {

										add_deal = true;

									}

								} else {

									add_deal = true;

								}

								// Search for deals that match one of the search terms

								matched_condition = false;

								// Passes if any term appears in the name, description or short
								// description, ignoring case, or in barcodes: term "Red" matches
								// the name "Bright red shirt".
								if (add_deal) {

									// Check for whether one of the search terms exists

									if (search_terms != null) {

										if (search_terms.length() == 0) {

											matched_condition = true;

										} else {

											String name = (deal.has("name") ? deal
													.getString("name") : "");
											String description = (deal.has("description") ? deal
													.getString("description")
													: "");
											String short_description = (deal.has("short_description") ? deal
													.getString("short_description")
													: "");
											String barcodes = (deal.has("barcodes") ? deal
													.getString("barcodes") : "");

											for (int s = 0; s < search_terms
													.length(); s++) {

												// Match should be case neutral
												if (name.toLowerCase()
														.contains(search_terms
																.getString(s)
																.toLowerCase())
														|| description
																.toLowerCase()
																.contains(
																		search_terms
																				.getString(
																						s)
																				.toLowerCase())
														|| short_description
																.toLowerCase()
																.contains(
																		search_terms
																				.getString(
																						s)
																				.toLowerCase())
														|| barcodes.contains(search_terms
																.getString(s)
																.toLowerCase())) {

													matched_condition = true;

													break;

												}

											}

										}

										add_deal = matched_condition;

									} else {

										add_deal = true;

									}

								}

								// Check for whether exhibitor id fits the
								// exhibitors filter that the user wishes to see

								matched_condition = false;

								// The deal's exhibitor id must equal one filter exactly; an empty
								// filter array leaves the earlier result unchanged.
								if (add_deal) {

									// Exhibitor Id check filter
									if (exhibitor_filters != null) {

										if (exhibitor_filters.length() != 0) {

											JSONObject exhibitor = (deal.has("exhibitor") ? deal
													.getJSONObject("exhibitor")
													: null);

											if (exhibitor != null) {

												for (int f = 0; f < exhibitor_filters
														.length(); f++) {

													if (exhibitor_filters
															.getString(f)
															.equals(exhibitor
																	.getString("id"))) {
														matched_condition = true;

														break;

													}

												}

											}

											add_deal = matched_condition;
										}

									} else {

										add_deal = true;

									}

								}

								if (add_deal) {

									new_deals.put(deal);

								}

							}

						}

					}

					new_response.put("deals", new_deals);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return new_response;

		}

	}

	/**
	 * Turns each ad into a banner map and adds it to mBanners; banners appear only in deal pages
	 * that arrive later.
	 */
	private class GetBannerResponseHandler extends JsonHttpResponseHandler {

		private static final String TAG = "GetBannerResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {

			if (DEBUG)
				Log.d(TAG, ".onSuccess()...");

			// Replies that arrive while the fragment is hidden are dropped.
			if (isVisible()) {

				try {

					boolean error = response.getBoolean("error");

					if (!error) {

						JSONArray ads = response.getJSONArray("ads");

						for (int i = 0; i < ads.length(); i++) {

							JSONObject ad = ads.getJSONObject(i);

							Map<String, Object> item = new HashMap<String, Object>();

							// ---- Retrieve all the ad details both view and
							// action objects

							item.put("id", ad.getInt("id"));
							item.put("imageUrl", ad.getString("imageUrl"));

							// Optional targets are stored only when present, so onListItemClick
							// reads null for the missing ones.
							if (!ad.isNull("clickUrl")) {

								item.put("clickUrl", ad.getString("clickUrl"));

							}

							if (!ad.isNull("exhibitorid")) {

								item.put("exhibitorid", ad.getString("exhibitorid"));

							}

							if (!ad.isNull("dealid")) {

								item.put("dealid", ad.getString("dealid"));

							}

							item.put("type", "banner");

							// ---- Make sure banners do not duplicate by
							// checking if they already exist
							if (!mBanners.contains(item)) {

								mBanners.add(item);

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

			if (DEBUG)
				Log.d(TAG, ".onFailure()...");

			// Only logs; mBanners keeps whatever it held, so deal pages may carry no banners.
			Log.e(TAG, error.toString());

		}

	}

}
