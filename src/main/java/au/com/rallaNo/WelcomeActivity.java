/*
 * Runs the welcome screen: a swipeable pager of help images with a Skip button, plus a batch of
 * startup requests whose answers are saved for later screens. onCreate chooses which requests to
 * send from resource flags, and each request method pairs one endpoint with an inner handler
 * class. Most handlers write to SharedPreferences; the portal handlers write to the Application
 * object and a JSON file. The mDone* flags are shared by the handlers and read by
 * enableSkipWhenDone, which turns Skip back on in the non-portal path. The map check runs in
 * order: load the saved timestamp, ask the server for its timestamp, prompt if they differ, then
 * download and save the new timestamp.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.comms.PortalClient;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.BitmapUtils;
import au.com.rallaNo.util.DealsHelper;
import au.com.rallaNo.util.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.viewpagerindicator.LinePageIndicator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response handlers are inner classes so they can set this activity's done flags, map fields
 * and Skip button directly.
 */
public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";
    private static final boolean DEBUG = true;

    private static final int NUM_PAGES = 4;
    /**
     * Map timestamp saved under "mapLastModified", loaded by checkForMap before the server is
     * asked; it is the empty string when nothing was saved yet.
     */
    private String mMapLastModified;
    /**
     * Server's map timestamp from the last check, held until the map download succeeds and only
     * then written to preferences.
     */
    private String mMapLastModifiedResponse;

    /**
     * File name the downloaded map is saved under; set in checkForMap before any map request can
     * run.
     */
    private String mImgFileName;
    /**
     * Kept in a field so onDestroy can recycle the background bitmap it loaded.
     */
    private Bitmap mBitmap;

    private Button mSkipButton;
    private ImageView mImageViewBackground;
    /**
     * Done flags for the Skip gate. Only mDoneShowControl starts false, and no code sets any flag
     * back to false, so in the non-portal path the gate waits on the show-controls answer.
     */
    private boolean mDoneDealCategory = true;
    private boolean mDoneExhibitorCategory = true;
    private boolean mDoneDealVendors = true;


    private boolean mDoneShowControl = false;
    private boolean mDoneShowSummary = true;

    private boolean mDoneSessionsData = true;
    String app_name;

    /**
     * Set from the "onlyGoBack" extra; when true, both Skip and the Up button return to the
     * previous screen instead of opening login.
     */
    private boolean mOnlyGoBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources().getDisplayMetrics();
        setContentView(R.layout.activity_welcome);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(R.drawable.icon_custom);

        mImageViewBackground = (ImageView) findViewById(R.id.imageViewBackground);
        // The bitmap is decoded here rather than set from the layout so this activity owns it and
        // can free it in onDestroy.
        mBitmap = BitmapUtils.readBitMap(getApplicationContext(), R.drawable.generalbackground);
        mImageViewBackground.setImageBitmap(mBitmap);

        app_name = getResources().getString(R.string.app_name);

        mOnlyGoBack = false;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Launches without extras leave mOnlyGoBack false, so Skip opens the login screen.
        if (extras != null) {
            if (extras.containsKey("onlyGoBack")) {
                mOnlyGoBack = extras.getBoolean("onlyGoBack");
            }
        }
        if (mOnlyGoBack) {
            // The Up affordance is shown only when the screen was opened to be returned from.
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }
        mSkipButton = (Button) findViewById(R.id.buttonSkip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same button has two roles, chosen by the launch extra read above.
                if(mOnlyGoBack){
                    onBackPressed();
                }
                else {
                    Intent intent = new Intent(WelcomeActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        boolean isSubDomain;
        // When the API base equals this fixed value, the welcome flow is bypassed and MainActivity
        // opens directly.
        if (ApiClient.API_URL_BASE.equals("http:/jkj/")) {
            isSubDomain = true;
        } else {
            isSubDomain = false;
        }

        if (isSubDomain) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            // finish() does not return from onCreate, so the requests and pager setup below still
            // run for this instance.
            finish();
        }

        // In the portal-only path, Skip is not disabled and only the portal session data is
        // requested, and only for portal version 1.
        if (getResources().getBoolean(R.bool.only_use_portal)) {
            if (Globals.getInstance().getPortal_version() == 1) {
                requestSessionsData();
            }
        } else {
            // Skip stays disabled until the startup requests have answered
            mSkipButton.setEnabled(false);
            if (getResources().getBoolean(R.bool.traditional_deal_category_feature_enabled)) {
                requestDealsCategories();
            } else {
                // A disabled feature marks its flag done so the gate does not wait for a request
                // that is never sent.
                mDoneDealCategory = true;
            }

            if (getResources().getBoolean(R.bool.traditional_exhi_category_feature_enabled)) {
                requestExhibitorCategories();
            } else {
                mDoneExhibitorCategory = true;
            }

            if (getResources().getBoolean(R.bool.DealsVendorsFilter_feature_enabled)) {
                requestDealsVendorsFilter();
            } else {
                mDoneDealVendors = true;
            }

            // Both of these run whatever the feature flags say; the show-controls answer is what
            // releases the Skip gate.
            requestShowControls();
            checkForMap();

            if (getResources().getBoolean(R.bool.enable_buy_ticket)) {
                requestShowSummary();
            } else {
                mDoneShowSummary = true;
            }

            // Session data is requested only when the portal is in use and at version 1;
            // enableSkipWhenDone reads the same not_use_portal flag to decide whether
            // mDoneSessionsData counts.
            if (!getResources().getBoolean(R.bool.not_use_portal)) {
                if (Globals.getInstance().getPortal_version() == 1) {
                    requestSessionsData();
                }
            }
        }

        Globals.getInstance().setData(100);

        ViewPager mPager = (ViewPager) findViewById(R.id.pager);
        // The number of pages comes from the numberOfFaqImage resource, not from NUM_PAGES.
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(
                getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }
        });

        LinePageIndicator mPagerIndicator = (LinePageIndicator) findViewById(R.id.pagerIndicator);
        // The line indicator follows the pager, so it must be bound after the adapter is set.
        mPagerIndicator.setViewPager(mPager);
    }

    /**
     * Posts {"eventKey": event_id} to events/get_summary; the handler saves the ticket URL. If the
     * body cannot be encoded, no request is sent, and the handler never runs.
     */
    private void requestShowSummary() {
        JSONObject requestCategory = new JSONObject();
        try {
            requestCategory.put("eventKey",getResources().getInteger(R.integer.event_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity requestBody;
        try {
            requestBody = new StringEntity(requestCategory.toString());
            // The request is sent only inside this try; an UnsupportedEncodingException skips the
            // call entirely.
            ApiClient.post(getApplicationContext(), "events/get_summary",
                    requestBody, new GetShowSummaryResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the event key to show/get_show_controls. If the body cannot be encoded, no request
     * goes out and mDoneShowControl stays false, so Skip stays off unless the map-timestamp answer
     * turns it on.
     */
    private void requestShowControls() {
        JSONObject requestCategory = new JSONObject();
        try {
            requestCategory.put("eventKey",getResources().getInteger(R.integer.event_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity requestBody;
        try {
            requestBody = new StringEntity(requestCategory.toString());
            ApiClient.post(getApplicationContext(), "show/get_show_controls",
                    requestBody, new GetShowControlResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the full exhibitor list (get_all true) with the saved login. Missing email or
     * password preferences are sent as empty strings, and the answer fills the vendor filter
     * lists.
     */
    private void requestDealsVendorsFilter() {
        JSONObject request = new JSONObject();
        try {
            request.put("eventKey", getResources().getInteger(R.integer.event_id));
            // The login is read from the same preferences file the handlers write to, named by the
            // shared_preferences string.
            SharedPreferences settings = getSharedPreferences(getResources()
                    .getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");
            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);

            request.put("user", user);
            request.put("get_all", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity requestBody;
        try {
            requestBody = new StringEntity(request.toString());
            ApiClient.post(getApplicationContext(), "exhibitors/get_list",
                    requestBody, new GetListResponseHandler());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the event key to exhibitors/get_categories; the answer becomes the exhibitor category
     * list.
     */
    private void requestExhibitorCategories() {
        JSONObject requestCategory = new JSONObject();
        try {
            requestCategory.put("eventKey",getResources().getInteger(R.integer.event_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity requestBody;
        try {
            requestBody = new StringEntity(requestCategory.toString());
            ApiClient.post(getApplicationContext(), "exhibitors/get_categories",
                    requestBody, new GetExhibitorCategoriesResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends two portal calls: a GET for the show data (for event 42 the path is "show/get/42") and
     * a POST for the user's favourite speakers and sessions. Only the favourites answer marks
     * mDoneSessionsData.
     */
    private void requestSessionsData() {
        PortalClient.get("show/get/"+String.valueOf(getResources().getInteger(R.integer.event_id)),
                null, new getShowDataResponseHandler());

        /* get fav speakers/session */
        JSONObject request = new JSONObject();
        try {
            request.put("show_id", getResources().getInteger(R.integer.event_id));
            JSONObject user = new JSONObject();
            SharedPreferences settings = getSharedPreferences(getResources()
                    .getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");
            // The portal expects the saved email under "username", unlike the "email" key used for
            // the exhibitor list request.
            user.put("username", email);
            user.put("password", password);
            request.put("user", user);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity requestBody;
        try {
            requestBody = new StringEntity(request.toString());
            PortalClient.post(getApplicationContext(), "show/GetShowFavoriteItems",
                    requestBody, new GetShowFavoriteItemsResponseHandler());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain deal categories for the event; the handler stores them under "categoryList".
     */
    private void requestDealsCategories() {
        JSONObject requestCategory = new JSONObject();
        try {
            requestCategory.put("eventKey",getResources().getInteger(R.integer.event_id));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity requestBody;
        try {
            requestBody = new StringEntity(requestCategory.toString());
            ApiClient.post(getApplicationContext(), "deals/get_categories",
                    requestBody, new GetCategoriesResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Special-deal categories for one deal list. The list id is committed to preferences before
     * the request is sent. For example, sid 7 saves "7" under "dealListID" and posts {"eventKey":
     * <event>, "dealListID": 7}; the answer goes to "specialCategoryList".
     */
    private void requestDealsCategories(int specialDealsId) {
        SharedPreferences settings = getSharedPreferences(getResources()
                .getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putString("dealListID", Integer.toString(specialDealsId));
        // commit() writes the id synchronously, so it is saved even if the request that follows
        // fails.
        editor.commit();

        JSONObject requestCategory = new JSONObject();
        try {
            requestCategory.put("eventKey",getResources().getInteger(R.integer.event_id));
            requestCategory.put("dealListID", specialDealsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity requestBody;
        try {
            requestBody = new StringEntity(requestCategory.toString());
            ApiClient.post(getApplicationContext(), "deals/get_categories",
                    requestBody, new GetSpecialDealCategoriesResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "The context is " + this);
        // Opens an analytics session for each start; onStop closes it, so the two calls stay
        // paired.
        FlurryAgent.onStartSession(this,
                getResources().getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onDestroy ");
        super.onStop();
        // Closes the analytics session opened in onStart.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy ");
        super.onDestroy();
        // Recycling is guarded so that a missing or already-recycled bitmap is not recycled twice.
        if(mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Only the home item is handled here; any other item returns false so normal menu handling
        // goes on.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * Builds one fragment per help-image page from its position.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ScreenSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return getResources().getInteger(R.integer.numberOfFaqImage);
        }
    }

    /**
     * Turns the deal-category answer into the selectable list stored under "categoryList". The
     * list starts with a "Select All" entry, and every entry starts with categoryShow false. For
     * example, ["Food","Toys"] becomes Select All, Food, Toys.
     */
    private class GetCategoriesResponseHandler extends JsonHttpResponseHandler{
        private static final String TAG = "GetCategoriesResp";

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");
            if (WelcomeActivity.this != null) {
                try {
                    // A missing "error" key throws JSONException, so nothing is saved but the done
                    // flag below is still set.
                    Boolean error = response.getBoolean("error");
                    if (error == false) {
                        JSONArray categories = response
                                .getJSONArray("categories");

                        // Save
                        JSONArray storedCategories = new JSONArray();
                        JSONObject selectAllCategory = new JSONObject();
                        selectAllCategory.put("categoryName", "Select All");
                        selectAllCategory.put("categoryShow", false);
                        storedCategories.put(selectAllCategory);

                        for (int i = 0; i < categories.length(); ++i) {

                            JSONObject category = new JSONObject();
                            // The category shape depends on the build. With url_version
                            // "api_mobile7/" and app name LpoOffers or LpoExpo, each item is an
                            // object read by "name"; otherwise each item is a plain string.
                            if (getResources().getString(R.string.url_version)
                                    .equals("api_mobile7/")) {
                                if (app_name.equals("LpoOffers") || app_name.equals("LpoExpo")) {
                                    category.put(
                                            "categoryName",
                                            categories.getJSONObject(i).getString(
                                                    "name"));
                                } else {
                                    category.put("categoryName",
                                            categories.getString(i));
                                }
                            } else {
                                category.put("categoryName",
                                        categories.getString(i));
                            }
                            category.put("categoryShow", false);
                            storedCategories.put(category);
                        }
                        SharedPreferences settings = getSharedPreferences(
                                getResources().getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        editor.putString("categoryList",
                                storedCategories.toString());
                        // commit() replaces the whole stored list, so categories dropped by the
                        // server are dropped here too.
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The flag is set after the try, so a malformed answer still counts as answered
                // for the Skip gate.
                mDoneDealCategory = true;
                enableSkipWhenDone();
            }
            Log.e(TAG, "Categories: " + response.toString());
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // A failure only logs; the flag keeps its current value.
            Log.d(TAG, ".onFailure()...");
            Log.e(TAG, error.toString());
            if (WelcomeActivity.this != null) {
            }
        }
    }

    /**
     * Keeps the whole show-data answer both in the Application object and in the file
     * show_data.json. Nothing here touches the Skip gate.
     */
    private class getShowDataResponseHandler extends JsonHttpResponseHandler{
        private static final String TAG = "GetShowData";

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");
            if (WelcomeActivity.this != null) {
                ((Application)WelcomeActivity.this.getApplicationContext())
                        .setShowJsonData(response);
                // The same JSON goes to the app's file as well as to memory, so the data outlives
                // this process.
                Utils.saveAppJSONFile(getApplicationContext(), "show_data.json", response);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, ".onFailure()...");
            Log.e(TAG, error.toString());
        }
    }

    /**
     * Reduces the favourite "speakers" and "session" arrays to plain id arrays, for example
     * [{"id":3},{"id":9}] becomes [3,9], and hands each to the Application object. Each array is
     * handled only when its key is present.
     */
    private class GetShowFavoriteItemsResponseHandler extends JsonHttpResponseHandler{
        private static final String TAG = "GetShowFavoriteItems";

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");
            if (WelcomeActivity.this != null) {
                try {
                    if (response.has("speakers")) {
                        JSONArray data = response.getJSONArray("speakers");

                        JSONArray newdata = new JSONArray();
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                newdata.put(data.getJSONObject(i).getInt("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ((Application)WelcomeActivity.this.getApplicationContext())
                                .setShowFavSpeakerJsonData(newdata);
                    }

                    if (response.has("session")) {
                        JSONArray data = response.getJSONArray("session");

                        JSONArray newdata = new JSONArray();
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                newdata.put(data.getJSONObject(i).getInt("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        ((Application)WelcomeActivity.this.getApplicationContext())
                                .setShowFavSessionJsonData(newdata);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                mDoneSessionsData = true;
                // This handler checks its own copy of the gate, which includes mDoneSessionsData
                // but does not read not_use_portal the way enableSkipWhenDone does.
                if (mDoneDealCategory && mDoneDealVendors
                        && mDoneExhibitorCategory &&
                        mDoneSessionsData && mDoneShowControl && mDoneShowSummary) {
                    mSkipButton.setEnabled(true);
                }
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, ".onFailure()...");
            Log.e(TAG, error.toString());
            if (WelcomeActivity.this != null) {

                // Failure also marks the data done, so a failed favourites call does not hold Skip
                // back.
                mDoneSessionsData = true;
                if (mDoneDealCategory && mDoneDealVendors
                        && mDoneExhibitorCategory &&
                        mDoneSessionsData && mDoneShowControl && mDoneShowSummary) {
                    mSkipButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Same list shape as the deal categories ("Select All" first, every entry hidden), but each
     * item is always read as a string and the list is saved under "exhibitorCategoryList".
     */
    private class GetExhibitorCategoriesResponseHandler extends JsonHttpResponseHandler{
        private static final String TAG = "GetExhibitorCategoriesResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");
            if (WelcomeActivity.this != null) {
                try {
                    Boolean error = response.getBoolean("error");
                    if (error == false) {
                        JSONArray categories = response
                                .getJSONArray("categories");

                        // Save
                        JSONArray storedCategories = new JSONArray();
                        JSONObject selectAllCategory = new JSONObject();
                        selectAllCategory.put("categoryName", "Select All");
                        selectAllCategory.put("categoryShow", false);
                        storedCategories.put(selectAllCategory);

                        for (int i = 0; i < categories.length(); ++i) {

                            JSONObject category = new JSONObject();
                            category.put("categoryName",
                                    categories.getString(i));
                            category.put("categoryShow", false);
                            storedCategories.put(category);
                        }
                        SharedPreferences settings = getSharedPreferences(
                                getResources().getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        editor.putString("exhibitorCategoryList",
                                storedCategories.toString());
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Set after the try, so a parse error still releases this flag.
                mDoneExhibitorCategory = true;
                enableSkipWhenDone();
            }
            Log.e(TAG, "Exhibitor Categories: " + response.toString());
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, ".onFailure()...");
            Log.e(TAG, error.toString());
            if (WelcomeActivity.this != null) {
            }
        }
    }

    /**
     * Same parsing rules as the plain deal categories, but the list is saved under
     * "specialCategoryList". This handler sets no done flag and does not call enableSkipWhenDone,
     * so it never affects Skip.
     */
    private class GetSpecialDealCategoriesResponseHandler extends JsonHttpResponseHandler{
        private static final String TAG = "GetCategoriesResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");
            if (WelcomeActivity.this != null) {
                try {
                    Boolean error = response.getBoolean("error");
                    if (error == false) {
                        JSONArray categories = response
                                .getJSONArray("categories");

                        // Save
                        JSONArray storedCategories = new JSONArray();
                        JSONObject selectAllCategory = new JSONObject();
                        selectAllCategory.put("categoryName", "Select All");
                        selectAllCategory.put("categoryShow", false);
                        storedCategories.put(selectAllCategory);
                        for (int i = 0; i < categories.length(); ++i) {

                            JSONObject category = new JSONObject();
                            if (getResources().getString(R.string.url_version)
                                    .equals("api_mobile7/")) {
                                if ((app_name.equals("LpoOffers") || app_name.equals("LpoExpo"))) {
                                    category.put(
                                            "categoryName",
                                            categories.getJSONObject(i).getString(
                                                    "name"));
                                } else {
                                    category.put("categoryName",
                                            categories.getString(i));

                                }

                            } else {
                                category.put(
                                        "categoryName",
                                        categories.getString(i));
                            }
                            category.put("categoryShow", false);
                            storedCategories.put(category);
                        }
                        SharedPreferences settings = getSharedPreferences(
                                getResources().getString(R.string.shared_preferences),
                                Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        editor.putString("specialCategoryList",
                                storedCategories.toString());
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "Categories: " + response.toString());
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, ".onFailure()...");
            Log.e(TAG, error.toString());
        }
    }

    /**
     * Applies the show-control switches to preferences; on success or failure it marks show
     * controls done and re-checks the Skip gate.
     */
    private class GetShowControlResponseHandler extends JsonHttpResponseHandler{

        private static final String TAG = "GetShowControlResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            if (WelcomeActivity.this != null) {
                try {
                    Boolean error = response.getBoolean("error");
                    if (error == false) {
                        JSONArray showcontrols = response.getJSONArray("showcontrol");
                        SharedPreferences settings = getSharedPreferences(
                                getResources().getString(
                                        R.string.shared_preferences),
                                Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        // All six switches are reset to false first, so a control missing from
                        // this answer reads as off afterwards, not as its last saved value.
                        editor.putBoolean("showMapFindDealButton", false);
                        editor.putBoolean("hide_price_control", false);
                        editor.putBoolean("hide_add_to_cart_control", false);
                        editor.putBoolean("display_discount_items_control", false);
                        editor.putBoolean("hide_order_payment_shipping_control", false);
                        editor.putBoolean("turnoffmcom", false);
                        for (int i = 0; i < showcontrols.length(); i++) {
                            JSONObject showcontrol = showcontrols
                                    .getJSONObject(i);
                            // Codes match case-insensitively; unknown codes are skipped.
                            String code = showcontrol.getString("code");
                            if (code.equalsIgnoreCase("showspecial")) {
                                // For "showspecial" the list name is always saved, but the special
                                // categories are fetched only when enabled is 1, using this
                                // control's id as the deal list id.
                                int sid = showcontrol.getInt("id");
                                int isEnable = showcontrol.getInt("enabled");
                                String dealListName = showcontrol.getString("name");
                                editor.putString("specialDealListName", dealListName);

                                if (isEnable == 1) {
                                    requestDealsCategories(sid);
                                }

                            } else if (code.equalsIgnoreCase("app_display_find_exhibitors_button")){
                                editor.putBoolean("showMapFindDealButton", true);
                            } else if (code.equalsIgnoreCase("treasurehunt")) {
                                // Treasure-hunt fields are written only when present, and stored
                                // as strings; for example, enabled 1 is saved as "1".
                                if (showcontrol.has("id")) {
                                    editor.putString("treasureHuntId", showcontrol.getString("id"));
                                }
                                if (showcontrol.has("enabled")) {
                                    editor.putString("treasureHuntEnabled",
                                            String.valueOf(showcontrol.getInt("enabled")));
                                }
                                if (showcontrol.has("name")) {
                                    editor.putString("treasureName", showcontrol.getString("name"));
                                }
                            } else if (code.equalsIgnoreCase("hide_price_control")){
                                // Integer switches map to booleans: enabled 1 gives true, and any
                                // other number gives false.
                                editor.putBoolean("hide_price_control", showcontrol.getInt("enabled") == 1);
                            } else if (code.equalsIgnoreCase("hide_add_to_cart_control")){
                                editor.putBoolean("hide_add_to_cart_control", showcontrol.getInt("enabled") == 1);
                            } else if (code.equalsIgnoreCase("display_discount_items_control")){
                                editor.putBoolean("display_discount_items_control", showcontrol.getInt("enabled") == 1);
                            } else if (code.equalsIgnoreCase("hide_order_payment_shipping_control")){
                                editor.putBoolean("hide_order_payment_shipping_control", showcontrol.getInt("enabled") == 1);
                            } else if (code.equalsIgnoreCase("turnoffmcom")){
                                editor.putBoolean("turnoffmcom", showcontrol.getInt("enabled") == 1);
                            }
                        }
                        // All edits are committed together after the loop. A JSONException partway
                        // through skips this commit, so none of this answer is saved, although a
                        // special-categories request sent earlier in the loop still runs and
                        // commits its own id.
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Set after the try, so a malformed answer still releases the gate.
                mDoneShowControl = true;
                enableSkipWhenDone();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // The one-argument failure is routed to the two-argument one, so both failure paths
            // mark show controls done.
            onFailure(error, (String) null);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, ".onFailure()...");
            Log.e(TAG, error.toString());
            // The show controls stay as last saved, and Skip is not held back by them.
            mDoneShowControl = true;
            enableSkipWhenDone();
        }
    }

    /**
     * Receives the map image bytes and owns the progress dialog that requestMap showed, dismissing
     * it on success and on failure.
     */
    private class GetMapResponseHandler extends BinaryHttpResponseHandler{

        private ProgressDialog mProgressDialog;

        public GetMapResponseHandler(ProgressDialog pd) {
            this.mProgressDialog = pd;
        }

        @Override
        public void onSuccess(byte[] imageData) {
            Log.e(TAG, "Successfully downloaded map");
            if (WelcomeActivity.this != null) {
                // The map is saved under mImgFileName, which checkForMap set before the request.
                StorageUtilities.saveMapToExternalStorage(WelcomeActivity.this,
                        "", mImgFileName, imageData);
                // Deletes /map_tile/maps.html after the new map is stored.
                StorageUtilities.deleteFileFromExternalStorage("/map_tile/maps.html");
                mProgressDialog.dismiss();
                SharedPreferences settings = getSharedPreferences(getResources()
                                .getString(R.string.shared_preferences),
                        Context.MODE_PRIVATE);
                Editor editor = settings.edit();
                // The server timestamp is saved only after a successful download, so a failed
                // download leaves the old value and the prompt appears again on the next launch.
                editor.putString("mapLastModified", mMapLastModifiedResponse);
                editor.commit();
            }
        }

        @Override
        public void onFailure(Throwable e, String imageData) {
            Log.d(TAG, "Failed to download map...");
            if (WelcomeActivity.this != null) {
                // The dialog is dismissed before any error dialog, so the two never show at once.
                mProgressDialog.dismiss();
                e.printStackTrace();
                // Show an error dialog, unless the screen has been left
                if (!isFinishing()) {
                    displayMapError();
                }
            }
        }
    }

    /**
     * Compares the server's map timestamp with the saved one and prompts when they differ. On a
     * first launch the saved value is "", so any non-empty server value prompts.
     */
    private class GetMapLastModifiedResponseHandler extends JsonHttpResponseHandler{

        @Override
        public void onSuccess(JSONObject response) {
            if (!isFinishing()) {
                // Turns Skip on directly when the answer arrives, without checking the done flags.
                mSkipButton.setEnabled(true);
                try {
                    boolean error = response.getBoolean("error");
                    if (error == false) {
                        Log.d(TAG, "Getting the map last modified...");

                        String modified = response.getString("modified");
                        // Kept in a field so the download handler can save it once the new map is
                        // stored.
                        mMapLastModifiedResponse = modified;
                        // A plain string comparison: any difference prompts, including an older
                        // server value. After "Later" the saved value is "0", so the next check
                        // prompts again.
                        if (!mMapLastModified.equals(modified)) {
                            askToGetLatestMap();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.d(TAG, "There is an error in getting the map last modified.");
            if (WelcomeActivity.this != null) {
            }
        }
    }

    /**
     * Builds the exhibitor filter list from the full exhibitor list and saves both. The raw array
     * goes under the vendors key, and the filter rows go under the filter key.
     */
    private class GetListResponseHandler extends JsonHttpResponseHandler{
        private static final String TAG = "GetListResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");
            if (WelcomeActivity.this != null) {
                try {
                    boolean error = response.getBoolean("error");
                    if (error == false) {
                        JSONArray exhibitors = response
                                .getJSONArray("exhibitors");

                        ArrayList<Map<String, Object>> exhibitorFilterList = new ArrayList<Map<String, Object>>();
                        for (int i = 0; i < exhibitors.length(); i++) {
                            JSONObject exhibitor = exhibitors.getJSONObject(i);
                            Map<String, Object> row = new HashMap<String, Object>();
                            // Each row starts unselected; only id, name and isSelected go into the
                            // saved filter.
                            row.put("id", exhibitor.getString("id"));
                            row.put("name", exhibitor.getString("name"));
                            row.put("isSelected", false);
                            exhibitorFilterList.add(row);
                        }


                        // The rows are sorted with DealsHelper.AlphabeticalSortComparable before
                        // the "Select All" row is added.
                        Collections.sort(exhibitorFilterList, new DealsHelper.AlphabeticalSortComparable());

                        ArrayList<Map<String, Object>> exhibitorFilterList_1 = new ArrayList<Map<String, Object>>();
                        // "Select All" is added after sorting, with id "00000", so it stays first
                        // whatever the comparator does.
                        Map<String, Object> row_fake = new HashMap<String, Object>();
                        row_fake.put("id", "00000");
                        row_fake.put("name", "Select All");
                        row_fake.put("isSelected", false);
                        exhibitorFilterList_1.add(row_fake);
                        exhibitorFilterList_1.addAll(exhibitorFilterList);

                        JSONArray exhibitorsFilter = new JSONArray();
                        // Copies the maps back into JSON objects in their current order, so the
                        // saved filter keeps Select All first and then the sorted rows.
                        for (int i = 0; i < exhibitorFilterList_1.size(); i++){
                            JSONObject exhibitor = new JSONObject();
                            exhibitor.put("id", exhibitorFilterList_1.get(i).get("id"));
                            exhibitor.put("name", exhibitorFilterList_1.get(i).get("name"));
                            exhibitor.put("isSelected", exhibitorFilterList_1.get(i).get("isSelected"));
                            exhibitorsFilter.put(exhibitor);
                        }


                        // Save
                        SharedPreferences settings = getSharedPreferences(
                                getResources().getString(
                                        R.string.shared_preferences),
                                Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        // Save which exhibitors we pulled
                        editor.putString(DealsHelper.GetVendorsKey(),
                                exhibitors.toString());
                        editor.putString(DealsHelper.GetVendorsWithFilterKey(),
                                exhibitorsFilter.toString());
                        editor.commit();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Set after the try, so a parse error still releases the vendors flag.
                mDoneDealVendors = true;
                enableSkipWhenDone();
            }
            Log.e(TAG, response.toString());
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // A failure only logs; mDoneDealVendors keeps its value.
            Log.d(TAG, ".onFailure()...");
            Log.e(TAG, error.toString());
        }
    }

    /**
     * Saves the event's mobile ticket URL from events.mobile_ticket_url. A missing key throws
     * JSONException and nothing is saved, but the flag is still set.
     */
    private class GetShowSummaryResponseHandler extends JsonHttpResponseHandler{
        private static final String TAG = "GetShowSummaryResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            if (WelcomeActivity.this != null) {
                try {
                    Boolean error = response.getBoolean("error");
                    if (error == false) {
                        JSONObject showSummary = response
                                .getJSONObject("events");
                        String ticketUrl = showSummary.getString("mobile_ticket_url");

                        // Save the ticket URL
                        SharedPreferences settings = getSharedPreferences(
                                getResources().getString(
                                        R.string.shared_preferences),
                                Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        editor.putString("mobile_ticket_url", ticketUrl);
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // There is no failure override here, so a failed request leaves mDoneShowSummary
                // as it was.
                mDoneShowSummary = true;
                enableSkipWhenDone();
            }
        }
    }

    /** Turns Skip on once every startup answer it waits for is in. */
    private void enableSkipWhenDone() {
        if (mDoneDealCategory && mDoneDealVendors
                && mDoneExhibitorCategory
                && mDoneShowControl && mDoneShowSummary) {
            // mDoneSessionsData is required only when the portal is in use; with not_use_portal
            // true it is ignored.
            if (getResources().getBoolean(R.bool.not_use_portal)) {
                mSkipButton.setEnabled(true);
            } else {
                if (mDoneSessionsData) {
                    mSkipButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Loads the saved map timestamp ("" if none) and fixes the map file name before asking the
     * server. The handlers read both fields, so they must be set before the request is sent.
     */
    private void checkForMap() {
        mMapLastModified = getSharedPreferences(
                getResources().getString(
                        R.string.shared_preferences),
                Context.MODE_PRIVATE).getString(
                "mapLastModified", "");

        mImgFileName = "map.jpeg";

        Log.d(TAG, "Map file: " + mImgFileName);
        requestMapLastModified();
    }

    /**
     * Posts the event key to events/get_map_last_modified; GetMapLastModifiedResponseHandler
     * decides whether to prompt.
     */
    private void requestMapLastModified() {

        JSONObject request = new JSONObject();
        try {
            request.put("eventKey", getResources().getInteger(R.integer.event_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity requestBody;
        try {
            requestBody = new StringEntity(request.toString());
            ApiClient.post(getApplicationContext(), "events/get_map_last_modified",
                    requestBody, new GetMapLastModifiedResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then GETs events/get_map/<event_id> with
     * empty params. The dialog is passed to the handler, which dismisses it whether the download
     * succeeds or fails.
     */
    private void requestMap() {
        if (DEBUG)
            Log.e(TAG, "Requesting map...");

        RequestParams params = new RequestParams();
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Downloading Map");
        pd.setCancelable(false);
        pd.show();
        ApiClient.get("events/get_map/"+getResources().getInteger(R.integer.event_id),
                params, new GetMapResponseHandler(pd));
    }

    private void displayMapError() {
        // A single OK button that only dismisses; it triggers no retry.
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_title)
                .setMessage(R.string.alert_dialog_map_update_error)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();
        alert.show();
    }

    /**
     * Asks whether to download the newer map. "Yes" starts requestMap.
     */
    private void askToGetLatestMap() {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_download_latest_map_title)
                .setMessage(R.string.dialog_download_latest_map_text)
                .setPositiveButton(R.string.generic_alert_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                requestMap();
                            }
                        })
                .setNegativeButton(R.string.generic_alert_dialog_later,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                SharedPreferences settings = getSharedPreferences(
                                        getResources().getString(
                                                R.string.shared_preferences),
                                        Context.MODE_PRIVATE);
                                Editor editor = settings.edit();
                                // "Later" saves "0" as the timestamp, so the next launch finds a
                                // difference and asks again; mMapLastModifiedResponse is not saved
                                // on this path.
                                editor.putString("mapLastModified", "0");
                                editor.commit();
                                dialog.dismiss();
                            }
                        }).create();
        // Touches outside the dialog do not close it, so the prompt ends through one of its
        // buttons.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
}
