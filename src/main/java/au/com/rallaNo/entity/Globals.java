/*
 * Serves as the Android Application object and a process-wide store that screens share through
 * getInstance. Conference data (sessions, speakers, streams, locations, rooms, maps, buildings)
 * and the category lists are held only in memory. The deal, special deal, exhibitor and banner
 * JSON lists are also mirrored to named app files: each setter swaps the memory copy at once and
 * saves on a new thread, and each getter returns the memory copy or, when it is null, loads the
 * file under a lock. First-fetch flags are kept in shared preferences, so they outlive the
 * process.
 */
package au.com.rallaNo.entity;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;

import au.com.rallaNo.Category;
import au.com.rallaNo.R;
import au.com.rallaNo.db.DbOpenHelper;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONObject;

public class Globals extends Application {
	/**
	 * Set by the constructor, so it points at the object the platform creates as Application;
	 * getInstance only builds one itself when none was constructed yet.
	 */
	private static Globals instance;

	public static int MaxDealsAmount = 999999;
	public static int MaxBannerAmount = 40;

	/**
	 * Conference lists are filled by callers through the setters below; resetPortalData nulls most
	 * of them but leaves locations in place.
	 */
	private ArrayList<Session> sessions;
	private ArrayList<Speaker> speakers;
	private ArrayList<Stream> streams;
	private ArrayList<Location> locations;
	private ArrayList<Room> rooms;
	private ArrayList<Map> maps;
	private ArrayList<Building> buildings;

	private int data;
	private ArrayList<Category> deal_categories;
	private JSONObject deal_categoryJson;
	private ArrayList<Category> exhibitor_categories;
	private JSONObject exhibitor_categoryJson;

	private DbOpenHelper mDbHelper;

	/**
	 * Memory copies of the JSON lists start as null, which the getters treat as not loaded yet and
	 * answer by reading the file named by the matching FILENAME field.
	 */
	private JSONObject dealBannerJson = null;
	public String FILENAME_BANNER_DEAL_LIST = "localBanner_DealList";

	private JSONObject exhibitorBannerJson = null;
	public String FILENAME_BANNER_EXHIBITOR_LIST = "localBanner_ExhiList";

	private JSONObject global_Json_Deals = null;
	public String FILENAME_DEAL_LIST = "localDealList";
	private JSONObject global_Json_Deals_Special = null;
	public String FILENAME_SPECIAL_DEAL_LIST = "localSpecialDealList";
	/**
	 * Lock for the special deal file only, so its load and save do not queue behind the lists that
	 * lock on this object; the save thread also calls notifyAll on it once the file is written.
	 */
	private Object syncObjectForSpecialListFile = new Object();

	private JSONObject global_Json_Exhibitors = null;
	public String FILENAME_EXHIBITOR_LIST = "localExhibitorList";

	/**
	 * Favourites are keyed first by a string, then by an integer id, and each holds a property
	 * map; getMyFavourite hands out this same map, so callers change it in place.
	 */
	private java.util.Map<String, java.util.Map<Integer, java.util.Map<String, Object>>> myFavourite = new HashMap<String, java.util.Map<Integer, java.util.Map<String, Object>>>();

	private boolean isCartFragmentFromPopup = false;
	private JSONArray marketArrayOfUq = null;
	private String selectedMarketId = null;
	private String selectedMarketName = null;

	/**
	 * Ids the user scheduled; resetPortalData swaps in a new empty set rather than clearing this
	 * one, so a set fetched earlier keeps its old contents.
	 */
	private HashSet<Integer> mySchedule = new HashSet<Integer>();
	public int portal_version = 1;

	/**
	 * Records itself as the shared instance and builds the database helper with itself as the
	 * Context.
	 */
	public Globals() {
		instance = this;
		mDbHelper = new DbOpenHelper(this);
	}

	public int getPortal_version() {
		return portal_version;
	}

	public void setPortal_version(int portal_version) {
		this.portal_version = portal_version;
	}

	/**
	 * Drops portal-specific state: data goes to 0, the conference lists and market selection go to
	 * null and the schedule becomes a new empty set. Locations, categories, the JSON deal,
	 * exhibitor and banner lists, favourites and preference flags are left as they are.
	 */
	public void resetPortalData() {
		data = 0;

		sessions = null;
		rooms = null;
		speakers = null;
		streams = null;
		maps = null;
		buildings = null;
		marketArrayOfUq = null;
		selectedMarketId = null;
		selectedMarketName = null;
		mySchedule = new HashSet<Integer>();
	}

	public HashSet<Integer> getMySchedule() {
		return mySchedule;
	}

	public void setMySchedule(HashSet<Integer> mySchedule) {
		this.mySchedule = mySchedule;
	}

	public Typeface customizeTtf;

	/**
	 * Builds a new Typeface from the assets path fonts/ plus the customizeFontType string on every
	 * call when that string is not empty; when it is empty, whatever customizeTtf already holds is
	 * returned, which is null unless a caller assigned the public field.
	 */
	public Typeface getCustomizeTtf() {
		if (!TextUtils.isEmpty(getResources().getString(R.string.customizeFontType))) {
			customizeTtf = Typeface.createFromAsset(getResources().getAssets(),
					"fonts/" + getResources().getString(R.string.customizeFontType));
		}
		return customizeTtf;
	}

	public String getSelectedMarketName() {
		return selectedMarketName;
	}

	public void setSelectedMarketName(String selectedMarketName) {
		this.selectedMarketName = selectedMarketName;
	}

	public String getSelectedMarketId() {
		return selectedMarketId;
	}

	public void setSelectedMarketId(String selectedMarketId) {
		this.selectedMarketId = selectedMarketId;
	}

	public JSONArray getMarketArrayOfUq() {
		return marketArrayOfUq;
	}

	public void setMarketArrayOfUq(JSONArray marketArrayOfUq) {
		this.marketArrayOfUq = marketArrayOfUq;
	}

	public DbOpenHelper getDbHelper() {
		return mDbHelper;
	}

	public boolean isCartFragmentFromPopup() {
		return isCartFragmentFromPopup;
	}

	public void setCartFragmentFromPopup(boolean isCartFragmentFromPopup) {
		this.isCartFragmentFromPopup = isCartFragmentFromPopup;
	}

	/**
	 * Only categoryList and specialCategoryList have their own preference keys; any other type
	 * answers true, as does a key never written. ctgr_type must not be null, since equals is
	 * called on it.
	 */
	public Boolean getIsFirsTimeGetList_Deals(String ctgr_type) {
		SharedPreferences settingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		if (ctgr_type.equals("categoryList")) {
			return settingPref.getBoolean("isFirstTime_get_dealList", true);
		} else if (ctgr_type.equals("specialCategoryList")) {
			return settingPref.getBoolean("isFirstTime_get_special_dealList", true);
		}
		return true;
	}

	/**
	 * An unknown ctgr_type still commits, just with no change; commit writes synchronously, so the
	 * flag is stored when this returns.
	 */
	public void setIsFirsTimeGetList_Deals(String ctgr_type, Boolean isFirsTimeGetDealList) {
		SharedPreferences settingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		SharedPreferences.Editor editor = settingPref.edit();

		if (ctgr_type.equals("categoryList")) {
			editor.putBoolean("isFirstTime_get_dealList", isFirsTimeGetDealList);
		} else if (ctgr_type.equals("specialCategoryList")) {
			editor.putBoolean("isFirstTime_get_special_dealList", isFirsTimeGetDealList);
		}
		editor.commit();
	}

	public Boolean getIsFirsTimeGetList_Exhibitors() {
		SharedPreferences settingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		return settingPref.getBoolean("isFirstTime_get_exhiList", true);
	}

	public void setIsFirsTimeGetList_Exhibitors(Boolean isFirsTimeGetExhiList) {
		SharedPreferences settingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		SharedPreferences.Editor editor = settingPref.edit();
		editor.putBoolean("isFirstTime_get_exhiList", isFirsTimeGetExhiList);
		editor.commit();
	}

	/**
	 * The memory copy is replaced at once and the file write happens on a new thread, which takes
	 * the same lock as the load, so the caller does not wait for disk I/O.
	 */
	public void setDealBannerJson(final JSONObject jsonDealBannerList) {
		dealBannerJson = jsonDealBannerList;

		synchronized (this) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (Globals.this) {
						// A newer list set meanwhile writes its own file; skip this older one.
						if (dealBannerJson == jsonDealBannerList)
							Utils.saveAppJSONFile(Globals.this.getApplicationContext(), FILENAME_BANNER_DEAL_LIST, jsonDealBannerList);
					}
				}
			}).start();
		}
	}

	/**
	 * While the memory copy is null, every call goes to the file, including after a load that gave
	 * back null, so the file is read again until it yields a list. Loading under this lock keeps
	 * the read from overlapping the save thread of setDealBannerJson.
	 */
	public JSONObject getDealBannerJson() {
		if (dealBannerJson != null)
			return dealBannerJson;
		synchronized (this) {
			dealBannerJson = Utils.loadAppJSONFile(getApplicationContext(), FILENAME_BANNER_DEAL_LIST);
			return dealBannerJson;
		}
	}

	/**
	 * ctgr_type picks which of the two deal lists is replaced and which file is written; any other
	 * value changes nothing. The memory copy is replaced before the save thread starts, so a
	 * following getGlobal_Json_Deals returns the new list without touching the file.
	 */
	public void setGlobal_Json_Deals(String ctgr_type, final JSONObject jsonGlobalDealList) {
		if (ctgr_type.equals("categoryList")) {
			global_Json_Deals = jsonGlobalDealList;
			synchronized (this) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Utils.saveAppJSONFile(Globals.this.getApplicationContext(), FILENAME_DEAL_LIST, jsonGlobalDealList);
					}
				}).start();
			}
		} else if (ctgr_type.equals("specialCategoryList")) {
			global_Json_Deals_Special = jsonGlobalDealList;
			// The save thread takes this lock again after writing, so it can only notify once this
			// caller has left the block.
			synchronized (syncObjectForSpecialListFile) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Utils.saveAppJSONFile(Globals.this.getApplicationContext(), FILENAME_SPECIAL_DEAL_LIST,
								jsonGlobalDealList);
						// notifyAll needs the monitor held by this thread
						synchronized (syncObjectForSpecialListFile) {
							syncObjectForSpecialListFile.notifyAll();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Uses the same lazy load as the banner getter, with the special list loading under its own
	 * lock; an unknown ctgr_type returns null without touching either file.
	 */
	public JSONObject getGlobal_Json_Deals(String ctgr_type) {
		if (ctgr_type.equals("categoryList")) {
			if (global_Json_Deals != null)
				return global_Json_Deals;
			synchronized (this) {
				global_Json_Deals = Utils.loadAppJSONFile(getApplicationContext(), FILENAME_DEAL_LIST);
				return global_Json_Deals;
			}
		} else if (ctgr_type.equals("specialCategoryList")) {
			if (global_Json_Deals_Special != null)
				return global_Json_Deals_Special;
			synchronized (syncObjectForSpecialListFile) {
				global_Json_Deals_Special = Utils.loadAppJSONFile(getApplicationContext(), FILENAME_SPECIAL_DEAL_LIST);
				return global_Json_Deals_Special;
			}
		}
		return null;
	}

	/**
	 * Replaces the memory copy at once and writes FILENAME_EXHIBITOR_LIST on a new thread, so the
	 * caller does not wait for the write.
	 */
	public void setGlobal_Json_Exhibitors(final JSONObject jsonGlobalExhiList) {
		global_Json_Exhibitors = jsonGlobalExhiList;
		synchronized (this) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.saveAppJSONFile(Globals.this.getApplicationContext(), FILENAME_EXHIBITOR_LIST, jsonGlobalExhiList);
				}
			}).start();
		}
	}

	public JSONObject getGlobal_Json_Exhibitors() {
		if (global_Json_Exhibitors != null)
			return global_Json_Exhibitors;
		synchronized (this) {
			global_Json_Exhibitors = Utils.loadAppJSONFile(getApplicationContext(), FILENAME_EXHIBITOR_LIST);
			return global_Json_Exhibitors;
		}
	}

	public void setData(int d) {
		this.data = d;
	}

	public int getData() {
		return this.data;
	}

	public void setSessionsData(ArrayList<Session> sessions) {
		this.sessions = sessions;
	}

	public ArrayList<Session> getSessionsData() {
		return this.sessions;
	}

	public void setSpeakersData(ArrayList<Speaker> speakers) {
		this.speakers = speakers;
	}

	public ArrayList<Speaker> getSpeakersData() {
		return this.speakers;
	}

	public ArrayList<Stream> getStreamsData() {
		return this.streams;
	}

	public void setStreamsData(ArrayList<Stream> streams) {
		this.streams = streams;
	}

	public ArrayList<Location> getLocationssData() {
		return locations;
	}

	public void setLocationData(ArrayList<Location> locations) {
		this.locations = locations;
	}

	public ArrayList<Room> getRoomsData() {
		return rooms;
	}

	public void setRoomData(ArrayList<Room> rooms) {
		this.rooms = rooms;
	}

	public ArrayList<Map> getMapsData() {
		return maps;
	}

	public void setMapsData(ArrayList<Map> maps) {
		this.maps = maps;
	}

	public ArrayList<Building> getBuildingsData() {
		return buildings;
	}

	public void setBuildingsData(ArrayList<Building> buildings) {
		this.buildings = buildings;
	}

	public ArrayList<Category> getDeal_categories() {
		return deal_categories;
	}

	public void setDeal_categories(ArrayList<Category> deal_categories) {
		this.deal_categories = deal_categories;
	}

	public JSONObject getDeal_categoryJson() {
		return deal_categoryJson;
	}

	public void setDeal_categoryJson(JSONObject deal_categoryJson) {
		this.deal_categoryJson = deal_categoryJson;
	}

	public ArrayList<Category> getExhibitor_categories() {
		return exhibitor_categories;
	}

	public void setExhibitor_categories(ArrayList<Category> exhibitor_categories) {
		this.exhibitor_categories = exhibitor_categories;
	}

	public JSONObject getExhibitor_categoryJson() {
		return exhibitor_categoryJson;
	}

	public void setExhibitor_categoryJson(JSONObject exhibitor_categoryJson) {
		this.exhibitor_categoryJson = exhibitor_categoryJson;
	}

	public JSONObject getExhibitorBannerJson() {
		if (exhibitorBannerJson != null)
			return exhibitorBannerJson;
		synchronized (this) {
			exhibitorBannerJson = Utils.loadAppJSONFile(getApplicationContext(), FILENAME_BANNER_EXHIBITOR_LIST);
			return exhibitorBannerJson;
		}
	}

	/**
	 * The parameter shadows the field, so the save thread writes the list passed in here, not
	 * whatever the field holds when the thread runs.
	 */
	public void setExhibitorBannerJson(final JSONObject exhibitorBannerJson) {
		this.exhibitorBannerJson = exhibitorBannerJson;
		synchronized (this) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.saveAppJSONFile(Globals.this.getApplicationContext(), FILENAME_BANNER_EXHIBITOR_LIST,
							exhibitorBannerJson);
				}
			}).start();
		}
	}

	public java.util.Map<String, java.util.Map<Integer, java.util.Map<String, Object>>> getMyFavourite() {
		return myFavourite;
	}

	/**
	 * Returns the object recorded by the constructor; only when none exists does it build a bare
	 * Globals itself, and the lock keeps two callers from both doing so.
	 */
	public static synchronized Globals getInstance() {
		if (instance == null)
			instance = new Globals();

		return instance;
	}
}
