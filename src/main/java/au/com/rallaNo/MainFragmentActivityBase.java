/*
 * Hosts the main tabbed screen: it builds the show, my-show and optional cart tabs, routes
 * incoming intents, menu choices and barcode or QR scan results to fragments or other activities,
 * and makes JSON POST calls through ApiClient. The map and category menu items are driven by flags
 * and bundles that fragments set through the public show/hide methods, and each of those methods
 * calls invalidateOptionsMenu so onPrepareOptionsMenu re-reads them. The cart count flows one way:
 * requestGetCart posts to the server, GetCartResponseHandler stores the returned ids under
 * "cart_ids" in shared preferences, and onSharedPreferenceChanged relabels the cart tab from that
 * set. A scan started from the menu with request code 0 comes back to onActivityResult, which
 * parses the QR payload and picks a detail screen by its type.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import au.com.rallaNo.Serializer.BuildingSerializer;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.BuildingDetailFragment;
import au.com.rallaNo.Sessions.Fragments.SpeakerDetailFragment;
import au.com.rallaNo.View.UserType.UserTypePicker;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Building;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;
import au.com.rallaNo.util.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentActivityBase extends Activity implements UserTypePicker.OnGetUserTypeListDoneListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "MenuActivity";
	private static final boolean DEBUG = true;
	/**
	 * Set to true only when a barcode is handed to an already shown DealsListFragment, and reset
	 * to false in onCreate; it is static, so every instance of this activity shares it.
	 */
	public static boolean mUpdateDealsList;
	private Facebook mFacebook;
	protected ActionBar mActionBar;
	/**
	 * Kept as fields because onBackPressed selects tabShow and onSharedPreferenceChanged relabels
	 * tabCart after onCreate has finished.
	 */
	ActionBar.Tab tabShow;
	ActionBar.Tab tabCart;
	/**
	 * Extras passed to MapActivity by showMap; null means the map opens with no extras.
	 */
	private Bundle mapBundle;
	private Globals myApp;
	private Bundle categoryBundle;
	/**
	 * Read by onPrepareOptionsMenu to show or hide the map and category menu items; the public
	 * setters below never set both to true.
	 */
	private boolean mShowMap;
	private boolean mShowCategory;
	/**
	 * Opened with the name from R.string.shared_preferences; this activity listens on it for
	 * "cart_ids" changes and reads the stored email, password and authToken from it.
	 */
	private SharedPreferences mSettingPref;
	/**
	 * Must be set through setmAlert before OnGetUserTypeListDone runs with two or more user types,
	 * because that callback uses it without a null check.
	 */
	private UserTypePicker mAlert;

	public UserTypePicker getmAlert() {
		return mAlert;
	}

	public void setmAlert(UserTypePicker mAlert) {
		this.mAlert = mAlert;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// When the base URL equals this literal, MainActivity is started and this activity
		// finished; finish() does not return from onCreate, so the setup below still runs for this
		// instance.
		if (ApiClient.API_URL_BASE.equals("http:/jkj/")) {
			Intent myIntent = new Intent(MainFragmentActivityBase.this, MainActivity.class);
			startActivity(myIntent);
			MainFragmentActivityBase.this.finish();
		}

		myApp = (Globals) getApplication();

		mSettingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);

		// Initialise facebook
		mFacebook = new Facebook(getResources().getString(R.string.facebook_app_id));

		// Set up tabs
		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.icon_custom);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		tabShow = mActionBar.newTab().setText(R.string.show_tab_title);
		tabCart = mActionBar.newTab().setText("Cart");

		// Tabs are added in the order show, my show and then, only when configured, cart, so the
		// show tab is always navigation item 0.
		final ActionBar.Tab tabMyShow = mActionBar.newTab().setText(R.string.my_show_tab_title);

		// Hook for subclasses, run before any tab fragment is created; it does nothing here.
		this.fireTaskFragments();
		Fragment cartFragment = null;
		Fragment showFragment = new ShowFragment();
		tabShow.setTabListener(new MenuActivityTabsListener(showFragment, getSupportFragmentManager(), myApp));
		mActionBar.addTab(tabShow);

		Fragment myShowFragment = this.instantiateMyShowFragment();
		tabMyShow.setTabListener(new MenuActivityTabsListener(myShowFragment, getSupportFragmentManager(), myApp));
		mActionBar.addTab(tabMyShow);

		// The cart tab exists only when both disable_cart_tab and only_use_portal are false;
		// cartFragment stays null otherwise, which also skips the cart request below.
		if (!getResources().getBoolean(R.bool.disable_cart_tab) && !getResources().getBoolean(R.bool.only_use_portal)) {
			cartFragment = this.instantiateCartDetailFragment();
			tabCart.setTabListener(new MenuActivityTabsListener(cartFragment, getSupportFragmentManager(), myApp));
			mActionBar.addTab(tabCart);
		}

		// Default to no extra buttons
		mShowMap = false;
		mShowCategory = false;

		mUpdateDealsList = false;

		if (cartFragment != null) {
			// Fetches the cart so the tab label can show its item count once the response is
			// stored in preferences.
			requestGetCart();
		}

		// The launch intent is handled here, and later intents arrive through onNewIntent, so both
		// paths share handleIntent.
		handleIntent(getIntent());

	}

	/**
	 * Opens a detail screen on top of the current fragment and adds it to the back stack. An "id"
	 * extra wins over "manageSubscription"; with neither, nothing changes. The id is passed
	 * through Integer.parseInt, so a non-numeric value throws NumberFormatException.
	 */
	protected void handleIntent(Intent intent) {
		String id = intent.getStringExtra("id");
		Bundle bun = new Bundle();

		if (!TextUtils.isEmpty(id)) {
			bun.putInt("id", Integer.parseInt(id));
			bun.putString("source", "Map View");
			Fragment nextFragment = new ExhibitorDetailsFragment();
			nextFragment.setArguments(bun);
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, nextFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else if (intent.hasExtra("manageSubscription")) {
			Fragment nextFragment = new ExhibitorsListFragment();
			nextFragment.setArguments(bun);
			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, nextFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	protected void fireTaskFragments() {
	}

	/**
	 * Subclasses can override this and instantiateMyShowFragment to supply their own tab
	 * fragments.
	 */
	protected Fragment instantiateCartDetailFragment() {
		return new CartDetailFragment();
	}

	protected Fragment instantiateMyShowFragment() {
		return new MyShowFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered on every resume but unregistered only in onDestroy.
		mSettingPref.registerOnSharedPreferenceChangeListener(this);
		ActionBar actionbar = getSupportActionBar();
		actionbar.hide();
		actionbar.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so a Flurry session covers the time the activity is
		// visible.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		mSettingPref.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * While the cart or my-show fragment fills the container, Back returns to the show tab instead
	 * of popping the back stack or closing the activity.
	 */
	@Override
	public void onBackPressed() {

		org.holoeverywhere.app.Fragment f = (org.holoeverywhere.app.Fragment)
				getSupportFragmentManager().findFragmentById(R.id.fragment_container);

		if (f instanceof CartDetailFragment || f instanceof MyShowFragment) {
			mActionBar.selectTab(tabShow);
		} else {
			super.onBackPressed();
		}
	}

	public ActionBar.Tab getTabShow() {
		return tabShow;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed from the flags each time the menu is prepared; the show/hide
		// methods call invalidateOptionsMenu to make this run again.
		MenuItem mapMenuItem = menu.findItem(R.id.menu_map);
		if (mShowMap == true) {
			mapMenuItem.setEnabled(true);
			mapMenuItem.setVisible(true);
		} else {
			mapMenuItem.setEnabled(false);
			mapMenuItem.setVisible(false);
		}

		MenuItem categoryMenuItem = menu.findItem(R.id.menu_category);
		if (mShowCategory == true) {
			categoryMenuItem.setEnabled(true);
			categoryMenuItem.setVisible(true);
		} else {
			categoryMenuItem.setEnabled(false);
			categoryMenuItem.setVisible(false);
		}
		// The video and ticket items are hidden only by resource flags and are never re-shown
		// here, so their XML visibility applies otherwise.
		boolean has_start_video = getResources().getBoolean(R.bool.has_start_video);
		if (!has_start_video) {
			MenuItem videoMenuItem = menu.findItem(R.id.menu_video);
			videoMenuItem.setVisible(false);
		}
		boolean disable_ticket_setting = getResources().getBoolean(R.bool.disable_ticket_setting);
		if (disable_ticket_setting) {
			MenuItem ticketMenuItem = menu.findItem(R.id.menu_ticket_information);
			ticketMenuItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		// Handle item selection
		final int action = item.getItemId();
		// Stays true for every item handled here; unknown ids return false without calling super.
		boolean mFlagAction = true;
		switch (action) {
			// The home button is enabled by setActionBarHomeButton, and pressing it behaves
			// exactly like Back.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.menu_scan: {
				Intent intent = new Intent(this, CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				// REQUEST_CODE
				startActivityForResult(intent, 0);
				break;
			}
			case R.id.menu_settings: {
				final Intent myIntent = new Intent(MainFragmentActivityBase.this, SettingsActivity.class);
				startActivity(myIntent);
				break;
			}
			case R.id.menu_help: {
				final Bundle extras = new Bundle();
				extras.putBoolean("onlyGoBack", true);

				final Intent myIntent = new Intent(MainFragmentActivityBase.this, WelcomeActivity.class);
				myIntent.putExtras(extras);
				startActivity(myIntent);
				break;
			}
			case R.id.menu_about_show: {
				EventsTracker tracker = EventsTracker.getInstance((Application) this.getApplication());
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("entity_type", getResources().getString(R.string.menu_about_show));
				parameter.put("entity_name", "");
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", "");
				tracker.Log(parameter);
				final Intent myIntent = new Intent(MainFragmentActivityBase.this, WebActivity.class);
				final Bundle extras = new Bundle();
				extras.putString("title", getResources().getString(R.string.menu_about_show));
				// The page URL is base URL + API version + "events/about/" + event id; for event
				// id 12 it ends in "events/about/12". The ticket and location items below build
				// their URLs the same way.
				extras.putString("web_url", ApiClient.getBaseUrl() + ApiClient.getApiVersion() + "events/about/" +
						getResources().getInteger(R.integer.event_id));
				extras.putBoolean("requires_authorisation", true);
				myIntent.putExtras(extras);
				startActivity(myIntent);
				break;
			}
			case R.id.menu_video: {
				final Bundle extras = new Bundle();
				extras.putString("setting_play_video", "1");
				final Intent myIntent = new Intent(MainFragmentActivityBase.this, VideoActivity.class);
				myIntent.putExtras(extras);
				startActivity(myIntent);
				break;
			}
			case R.id.menu_map: {
				showMap();
				break;
			}
			case R.id.menu_category: {
				final Intent myIntent = new Intent(MainFragmentActivityBase.this, DealsListFilterActivity.class);

				// The bundle is whatever the last showCategoryButton call stored; the item is
				// visible only after that call.
				final Bundle myExtras = getCategoryBundle();
				// Pass the category bundle on to the filter screen
				myIntent.putExtras(myExtras);
				startActivity(myIntent);
				break;
			}
			case R.id.menu_ticket_information: {
				EventsTracker tracker = EventsTracker.getInstance((Application) this.getApplication());
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("entity_type", "Ticket Information");
				parameter.put("entity_name", "");
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", "");
				tracker.Log(parameter);
				final Intent myIntent = new Intent(MainFragmentActivityBase.this, WebActivity.class);
				final Bundle extras = new Bundle();
				extras.putString("title", getResources().getString(R.string.ticket_info_activity_title));
				extras.putString("web_url", ApiClient.getBaseUrl() + ApiClient.getApiVersion() + "events/tickets/" +
						getResources().getInteger(R.integer.event_id));
				extras.putBoolean("requires_authorisation", true);

				myIntent.putExtras(extras);
				startActivity(myIntent);

				break;
			}
			case R.id.menu_location_information: {
				EventsTracker tracker = EventsTracker.getInstance((Application) this.getApplication());
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("entity_type", "Location Information");
				parameter.put("entity_name", "");
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", "");
				tracker.Log(parameter);
				final Intent myIntent = new Intent(MainFragmentActivityBase.this, WebActivity.class);
				final Bundle extras = new Bundle();
				extras.putString("title", "Location Information");
				extras.putString("web_url", ApiClient.getBaseUrl() + ApiClient.getApiVersion() + "events/location/" +
						getResources().getInteger(R.integer.event_id));
				extras.putBoolean("requires_authorisation", true);

				myIntent.putExtras(extras);
				startActivity(myIntent);

				break;
			}
			default:
				mFlagAction = false;
				break;
		}
		return mFlagAction;
	}

	/**
	 * Navigates actionbar navigation to an Item
	 *
	 * @param pos The item to navigate to
	 */
	public void NavActionBarToItem(final int pos) {
		// The action bar is assigned in onCreate, so calls made before then are ignored.
		if (this.mActionBar != null) {
			this.mActionBar.setSelectedNavigationItem(pos);
		}
	}

	/**
	 * Posts {"eventKey": event id, "user": {"email", "password"}} to "shopping/getCart"; the user
	 * object is added only when mSettingPref is set, and a missing email or password is sent as an
	 * empty string. Only the handler's storing of the ids has any effect on screen.
	 */
	private void requestGetCart() {
		Log.d(TAG, "[requestGetCart] + BEGIN");
		JSONObject jsonParams = new JSONObject();
		JSONObject jsonChild;
		String email = "";
		String password = "";
		try {
			jsonParams.put("eventKey", getResources().getInteger(R.integer.event_id));

			if (mSettingPref != null) {
				email = mSettingPref.getString("email", "");
				password = mSettingPref.getString("password", "");

				jsonChild = new JSONObject();
				jsonChild.put("email", email);
				jsonChild.put("password", password);
				jsonParams.put("user", jsonChild);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpEntity entity = new StringEntity(jsonParams.toString());
			ApiClient.post(this.getApplicationContext(), "shopping/getCart", entity, new GetCartResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "[requestGetCart] + END");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the cart id set changes the label; with three stored ids the tab reads "Cart(3)",
		// and a missing set counts as zero.
		if (key.equals("cart_ids")) {
			Set<String> cartIds = new HashSet<String>();
			cartIds = prefs.getStringSet("cart_ids", cartIds);
			tabCart.setText("Cart(" + cartIds.size() + ")");
		}

	}

	public void showMap(int mapId) {
		final Intent intent = new Intent(MainFragmentActivityBase.this, MapActivity.class);
		if (mapBundle != null) {
			intent.putExtras(mapBundle);
		}
		startActivity(intent);
	}

	/**
	 * Launches MapActivity, adding mapBundle as extras only when a fragment supplied one through
	 * showMapButton(Bundle).
	 */
	public void showMap() {
		final Intent intent = new Intent(MainFragmentActivityBase.this, MapActivity.class);
		if (mapBundle != null) {
			intent.putExtras(mapBundle);
		}
		startActivity(intent);
	}

	public void showImageDisplay(final String dealId, int numberOfImages) {
		final Intent intent = new Intent(MainFragmentActivityBase.this, ImageSliderActivity.class);
		final Bundle extras = new Bundle();
		extras.putString("dealId", dealId);
		extras.putInt("numberOfImages", numberOfImages);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Hides both extra menu items and also drops the map extras, unlike hideExtraButtons, which
	 * keeps mapBundle.
	 */
	public void clearMapButton() {

		mapBundle = null;
		mShowMap = false;
		mShowCategory = false;

		// Force an update
		invalidateOptionsMenu();

	}

	/**
	 * Shows the map item with no extras, clearing any bundle a previous caller supplied.
	 */
	public void showMapButton() {

		mapBundle = null;
		mShowMap = true;
		mShowCategory = false;

		// Force an update
		invalidateOptionsMenu();
	}

	public void showMapButton(Bundle myBundle) {

		// Show the map
		mShowMap = true;

		// Clear the category button
		mShowCategory = false;

		mapBundle = myBundle;

		// Force an update
		invalidateOptionsMenu();
	}

	/**
	 * Leaves the flags alone, so a visible map item then opens the map without extras.
	 */
	public void clearMapBundle() {
		// Clear the map bundle
		mapBundle = null;
	}

	/**
	 * Showing the category item always hides the map item, so at most one of the two is visible.
	 */
	public void showCategoryButton(Bundle myBundle) {

		categoryBundle = myBundle;
		// Clear the map button
		mShowMap = false;

		// Show the category
		mShowCategory = true;

		// Force an update
		invalidateOptionsMenu();
	}

	public void hideCategoryButton() {
		categoryBundle = null;
		// Clear the map button
		mShowMap = false;

		// Hide the category
		mShowCategory = false;

		// Force an update
		invalidateOptionsMenu();
	}

	public Bundle getCategoryBundle() {
		return categoryBundle;
	}

	/**
	 * Unlike clearMapButton, the map and category bundles are kept, so a later show call can reuse
	 * them.
	 */
	public void hideExtraButtons() {
		// Hide all extra buttons on the action bar

		// Clear the map button
		mShowMap = false;

		// Hide the category
		mShowCategory = false;

		// Force an update
		invalidateOptionsMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 0 is the scan started by the menu_scan item; other request codes are
		// ignored here.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.i(TAG, "contents: " + contents + " format: " + format);

				// Handle successful scan
				if (format.equals("QR_CODE")) {
					String id = "";
					String type = "";
					String subList = "";
					// Each field is read from after its "name=" marker up to the next "&" or the
					// end. For "x?idmtype=deal&idmval=42&idsplist=7" this gives type "deal", id
					// "42" and subList "7". lastIndexOf means a repeated field takes its last
					// value; the skip lengths 8, 7 and 9 match the marker lengths. Without
					// "idmtype=" the scan is ignored and no dialog appears.
					int i = contents.lastIndexOf("idmtype=");

					if (i != -1) {
						int pos = contents.indexOf("&", i);
						if (pos == -1) pos = contents.length();
						type = contents.substring(i + 8, pos);

						i = contents.lastIndexOf("idmval=");
						if (i != -1) {
							pos = contents.indexOf("&", i);
							if (pos == -1) pos = contents.length();
							id = contents.substring(i + 7, pos);
						}

						i = contents.lastIndexOf("idsplist=");
						if (i != -1) {
							pos = contents.indexOf("&", i);
							if (pos == -1) pos = contents.length();
							subList = contents.substring(i + 9, pos);
						}

						// Deal object
						if (type.equals("deal") && isValidId(id)) {
							// Switch over to the first tab
							ActionBar actionbar = getSupportActionBar();
							// Selecting navigation item 0 switches to the show tab before the
							// detail fragment replaces the container content.
							actionbar.setSelectedNavigationItem(0);

							Bundle bun = new Bundle();
							bun.putInt("id", Integer.parseInt(id));
							bun.putString("source", "QR Scan");
							SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
							String currentTHuntId = settings.getString("treasureHuntId", "");

							Fragment nextFragment = new DealDetailsFragment();
							// A deal scanned while the stored treasure hunt id matches the code's
							// subList counts as a hunt find: the deal id is added to THuntToken
							// with "," as separator, the hunt arguments are set, and
							// TreasureHuntDetailFragment replaces DealDetailsFragment. With no
							// hunt stored, the empty id fails the length check.
							if (currentTHuntId.length() > 0 && currentTHuntId.equals(subList)) {
								String thToken = settings.getString("THuntToken", "");
								thToken = Utils.AddToToken(thToken, ",", id);

								settings.edit().putString("THuntToken", thToken).commit();
								bun.putString("treasureHuntId", subList);
								bun.putString("treasureHunt_scan_mode", "1");

								EventsTracker tracker = EventsTracker.getInstance((Application) this.getApplication());
								Map<String, String> parameter = new HashMap<String, String>();
								parameter.put("entity_type", "Treasure Hunt Product");
								parameter.put("entity_name", "");
								parameter.put("navigation_type", "Scan");
								parameter.put("entity_id", id);
								tracker.Log(parameter);
								nextFragment = new TreasureHuntDetailFragment();
							}

							nextFragment.setArguments(bun);
							Map<String, String> parameters = new HashMap<String, String>();
							String email = settings.getString("email", "");
							parameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
							parameters.put("Email", email);
							parameters.put("QR Scan Object", "Deal");
							parameters.put("Deal ID", id);
							FlurryAgent.logEvent("QR Scan", parameters);
							EventsTracker tracker = EventsTracker.getInstance((Application) this.getApplication());
							Map<String, String> parameter = new HashMap<String, String>();
							parameter.put("entity_type", "product");
							parameter.put("entity_name", "");
							parameter.put("navigation_type", "Scan");
							parameter.put("entity_id", id);
							tracker.Log(parameter);
							final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, nextFragment);
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();

						} else if (type.equals("exhibitor") && isValidId(id)) {

							Bundle bun = new Bundle();
							bun.putInt("id", Integer.parseInt(id));
							bun.putString("source", "QR Scan");
							Fragment nextFragment = new ExhibitorDetailsFragment();
							nextFragment.setArguments(bun);
							Map<String, String> parameters = new HashMap<String, String>();
							SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
							String email = settings.getString("email", "");
							parameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
							parameters.put("Email", email);
							parameters.put("QR Scan Object", "Exhibitor");
							parameters.put("Deal ID", id);
							FlurryAgent.logEvent("QR Scan", parameters);
							EventsTracker tracker = EventsTracker.getInstance((Application) this.getApplication());
							Map<String, String> parameter = new HashMap<String, String>();
							parameter.put("entity_type", "exhibitor");
							parameter.put("entity_name", id);
							parameter.put("navigation_type", "Scan");
							parameter.put("entity_id", "");
							tracker.Log(parameter);
							// Scanning an exhibitor also asks the server to add it to the user's
							// exhibitor favourites.
							addToFavourites("exhibitors", id);
							final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, nextFragment);
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();

						} else if (type.equals("competition")) {

							Bundle bun = new Bundle();

							// For competitions the idmval value is used as the page URL, so it is
							// not checked as a number.
							bun.putString("web_url", id);
							bun.putString("source", "QR Scan");
							Map<String, String> parameters = new HashMap<String, String>();
							SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
							String email = settings.getString("email", "");
							parameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
							parameters.put("Email", email);
							parameters.put("QR Scan Object", "Competition");
							parameters.put("Deal ID", id);
							FlurryAgent.logEvent("QR Scan", parameters);
							EventsTracker tracker = EventsTracker.getInstance((Application) this.getApplication());
							Map<String, String> parameter = new HashMap<String, String>();
							parameter.put("entity_type", "competition");
							parameter.put("entity_name", id);
							parameter.put("navigation_type", "Scan");
							parameter.put("entity_id", "");
							tracker.Log(parameter);
							final Intent myIntent = new Intent(MainFragmentActivityBase.this, WebActivity.class);
							myIntent.putExtras(bun);
							startActivity(myIntent);

						} else if (type.equals("speaker") && isValidId(id)) {
							Bundle bun = new Bundle();
							bun.putInt(Constants.arguments.speakerId, Integer.parseInt(id));
							bun.putString("source", "QR Scan");
							Fragment nextFragment = new SpeakerDetailFragment();
							nextFragment.setArguments(bun);
							final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, nextFragment);
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						} else if (type.equals("location") && isValidId(id)) {
							ArrayList<Building> buildings = BuildingSerializer.getBuildings(getApplicationContext());
							ArrayList<Building> treasureHuntedBuilding = BuildingSerializer.getTreasureHuntedBuilding(getApplicationContext());
							int curId = Integer.valueOf(id);
							boolean isValidBuilding = false;
							String msgBody = null;
							// Looks for the building whose Id matches the scanned id. A building
							// outside the treasure hunt opens its detail screen directly with no
							// message. A hunt building either is marked collected, with the
							// complete or found-one message depending on whether any building in
							// the hunt list is still uncollected, or gets the duplicate message
							// when already collected.
							for (Building b : buildings) {
								if (b.Id == curId) {
									isValidBuilding = true;
									if (b.treasureHunt.use_in_treasure_hunt) {
										if (!b.treasureHunt.is_collected) {
											b.treasureHunt.is_collected = true;
											boolean isTheLastOne = true;
											for (Building t : treasureHuntedBuilding) {
												if (!t.treasureHunt.is_collected) {
													isTheLastOne = false;
													break;
												}
											}
											if (isTheLastOne) {
												msgBody = getResources().getString(R.string.treasure_hunt_complete_message);
											} else {
												msgBody = getResources().getString(R.string.treasure_hunt_found_one_message);
											}
										} else {
											msgBody = getResources().getString(R.string.treasure_hunt_duplicated_message);
										}
									} else {
										Bundle arguments = new Bundle();
										arguments.putInt(Constants.arguments.locationId, b.Id);
										UiUtil.replaceFragment(getSupportFragmentManager(), new BuildingDetailFragment(), arguments);
									}
									break;
								}
							}

							// An id that matches no building gets the invalid-scan message.
							if (!isValidBuilding) {
								msgBody = getResources().getString(R.string.treasure_hunt_invalid_scan_message);
							}

							if (msgBody != null) {
								final String finalMsgBody = msgBody;
								final int finalCurId = curId;
								new AlertDialog.Builder(this).setMessage(msgBody).setNeutralButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												// Telling cases apart by message text means only the
												// duplicate message leads on to the building detail
												// screen after OK.
												if (finalMsgBody.equals(getResources().getString(R.string.treasure_hunt_duplicated_message))) {
													Bundle arguments = new Bundle();
													arguments.putInt(Constants.arguments.locationId, finalCurId);
													UiUtil.replaceFragment(getSupportFragmentManager(), new BuildingDetailFragment(), arguments);
												}
											}
										}
								).create().show();
							}
						} else {
							new AlertDialog.Builder(this).setMessage("Invalid QR Code").setNeutralButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}
							).create().show();
							Log.i(TAG, "No matching QR Code data");
						}
					}

				} else {
					// A non-QR barcode is passed to the deals list: an already shown
					// DealsListFragment is updated in place, otherwise a new one is pushed with
					// the barcode as its argument.
					Bundle bun = new Bundle();
					bun.putString("barcode", contents);
					if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DealsListFragment == true) {
						// If the fragment already exists we need to update the
						// ListView
						DealsListFragment dealsListFragment = (DealsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
						mUpdateDealsList = true;
						dealsListFragment.setUpdateBarcode(contents);
					} else {
						// E.g. DealDetailsFragment is in the container. Open
						// up the DealsListFragment
						Fragment nextFragment = new DealsListFragment();
						nextFragment.setArguments(bun);
						final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.fragment_container, nextFragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.i(TAG, "Cancelled");
			}
		}
	}

	/**
	 * True only when the whole string parses as an int: "42" passes, while "", "4a" and
	 * "99999999999" (beyond int range) fail.
	 */
	private static boolean isValidId(String id) {
		try {
			Integer.parseInt(id);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Posts {"eventKey", "user": {"email", "password"}, "ids": [id]} to objectKey +
	 * "/add_favorites", e.g. "exhibitors/add_favorites". The id must be numeric, which callers
	 * check with isValidId first.
	 */
	private void addToFavourites(String objectKey, String id) {

		JSONObject jsonParams = new JSONObject();
		JSONObject jsonChild;
		JSONArray jsonArray;
		String email = "";
		String password = "";

		try {
			jsonParams.put("eventKey", getResources().getInteger(R.integer.event_id));

			android.content.SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
			email = settings.getString("email", "");
			password = settings.getString("password", "");

			jsonChild = new JSONObject();
			jsonChild.put("email", email);
			jsonChild.put("password", password);
			jsonParams.put("user", jsonChild);

			jsonArray = new JSONArray();
			jsonArray.put(Integer.parseInt(id));

			jsonParams.put("ids", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpEntity entity = new StringEntity(jsonParams.toString());

			String apiEndPoint = objectKey + "/add_favorites";

			ApiClient.post(this.getApplicationContext(), apiEndPoint, entity, new addToFavouritesHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success responses are ignored; failures are only logged.
	 */
	public class addToFavouritesHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavouriteResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {

		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			Log.d(TAG, ".onFailure()...");
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Turns the up affordance on or off; when on, pressing it goes through onOptionsItemSelected
	 * to onBackPressed.
	 */
	public void setActionBarHomeButton(boolean set) {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(set);
		actionbar.setHomeButtonEnabled(set);
	}

	public void setActionBarTitle(String title) {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(title);
	}

	/**
	 * Callback of UserTypePicker.OnGetUserTypeListDoneListener
	 */
	@Override
	public void OnGetUserTypeListDone(int sizeOfUserType) {
		// With zero or one user type there is nothing to choose, so no dialog is shown.
		if (sizeOfUserType == 0 || sizeOfUserType == 1) {
			return;
		}

		mAlert.setTitle("Select your User Types");
		mAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				mAlert.SaveUserTypes();
				mAlert.dismiss();
			}
		});

		// The OK button is disabled right after show(), so the dialog opens with OK unusable;
		// pressing OK saves the chosen types and closes the dialog.
		mAlert.show();
		//Disable OK button;
		mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Sends the schedule request only when an active connected network exists, otherwise shows a
	 * centred no-network toast. The body is {"marketplaceId": 38} encoded as UTF-8, with a JSON
	 * Accept header and the stored authToken as the Authorization header.
	 */
	private void getMySchedulePerMarket(int indexOfMarketInArray) {

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String urlString = "api/agenda/GetSchedule";
			Header[] headers = new Header[2];
			headers[0] = new BasicHeader("Accept", "application/json");
			headers[1] = new BasicHeader("Authorization", mSettingPref.getString("authToken", ""));

			String contentType = "application/json";
			String ENCODE = "UTF-8";
			StringEntity entity = null;

			// Request body with the marketplaceId
			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("marketplaceId", 38);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				entity = new StringEntity(requestJson.toString(), ENCODE);
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				e.printStackTrace();
			}
			ApiClient.post(this.getApplicationContext(), urlString, headers, entity, contentType,
					new GetMySchedulePerMarketResponseHandler(indexOfMarketInArray));
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), R.string.error_no_network_connection, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Carries the market index given to getMySchedulePerMarket; its success callback only logs.
	 */
	private class GetMySchedulePerMarketResponseHandler extends JsonHttpResponseHandler {

		int indexOfMarketInArray;
		private static final String TAG = "GetMarktRespHandler";

		public GetMySchedulePerMarketResponseHandler(int indexOfMarketInArray) {
			super();
			this.indexOfMarketInArray = indexOfMarketInArray;
		}

		@Override
		public void onSuccess(JSONObject response) {
			Log.d(TAG, ".onSuccess()...");
			Log.d(TAG, ".onSuccess()...");
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			super.onFailure(e, errorResponse);

			Log.d(TAG, ".onFailure()...");
			Log.e(TAG, e.toString());
		}
	}

	private class GetCartResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetCartResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);

			if (MainFragmentActivityBase.this == null) {
				return;
			}

			Log.i(TAG, "[onSuccess] " + response.toString());

			try {
				boolean error = response.getBoolean("error");
				if (!error) {
					// Each element of "ids" must be an object with an "id" field; a missing field
					// throws JSONException, which is caught below, and nothing is stored.
					JSONArray ids = response.getJSONArray("ids");
					Set<String> cartIds = new HashSet<String>();
					for (int i = 0; i < ids.length(); i++) {
						String id = ids.getJSONObject(i).getString("id");
						cartIds.add(id);
					}
					if (MainFragmentActivityBase.this.mSettingPref != null) {
						SharedPreferences.Editor editor = MainFragmentActivityBase.this.mSettingPref.edit();
						// The old set is removed and committed before the new one is put and
						// committed again, so the stored set is replaced as a whole; writing
						// "cart_ids" is what updates the tab label through
						// onSharedPreferenceChanged.
						editor.remove("cart_ids");

						Utils.commitOrApplyPref(editor);
						editor.putStringSet("cart_ids", cartIds);

						Utils.commitOrApplyPref(editor);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
