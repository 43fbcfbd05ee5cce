/*
 * Shows an event map in a WebView. The map image is downloaded to external storage, cut into
 * 256-pixel PNG tiles laid out in an HTML table, and exhibitor or location pins are appended to
 * that page before it is loaded. onStart either downloads the image when it is missing, or shows
 * the cached copy and asks the server for its last-modified stamp; a different stamp triggers a
 * fresh download, which forces the MapManager background task to regenerate the tiles. A category
 * dialog chooses which exhibitors are pinned: the ticked categories go to the exhibitors list API,
 * and a favourites list fetched in onCreate is cached and either merged into the reply or shown
 * alone. Pins call back into the activity through a JavaScript interface, which finishes it or
 * returns the chosen exhibitor id to the caller.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import au.com.rallaNo.Serializer.MapSerializer;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.comms.PortalClient;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.DealsHelper;
import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends Activity
{
    private static final String TAG = "MapActivity";
    private WebView mMapWebView;
    Bundle mBundle;
    /**
     * Server stamp of the image on disk, read from preferences with an empty default, so the first
     * comparison against any non-empty server value triggers a download.
     */
    private String mMapLastModified;
    /**
     * Stamp seen by GetMapLastModifiedResponseHandler that is waiting for its download. It is
     * copied into mMapLastModified and preferences only after the image has been saved.
     */
    private String mPendingMapLastModified;
    private String mMapUrl;
    /**
     * Name of the cached image under the external storage path; the tile page is stored as this
     * name plus .html. For a passed map id it embeds the version code, so a new version gets a new
     * file instead of reusing the old one.
     */
    private String mImgFileName;
    private String mMapId;
    /**
     * Dialog options, rebuilt from preferences by setupCategory each time the dialog opens.
     */
    private List<String> categoryList;
    /**
     * Favourite exhibitors as pin maps, filled by PreRequestFavExhibitorListHandler. It starts
     * empty, so filtering before that reply arrives pins no favourites.
     */
    private List<Map> favExhibitorsCache;
    /**
     * Labels ticked in the dialog. The list is created lazily and kept between openings, so
     * earlier ticks are restored.
     */
    private List<String> selectedCategoryList;
    /**
     * Set by filterResults when the favourites label is ticked; GetListResponseHandler then merges
     * favExhibitorsCache into the server reply.
     */
    private boolean isSelecteFavExhibitor;
    /**
     * True only when favourites is the sole ticked label. In that case filterResults pins straight
     * from the cache and makes no request.
     */
    private boolean onlyShowFavExhibitors;
    private Button findDeals;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.favExhibitorsCache = new ArrayList<Map>();
        this.isSelecteFavExhibitor = false;
        this.onlyShowFavExhibitors = false;
        setContentView(R.layout.activity_map);
        this.mMapWebView = (WebView)findViewById(R.id.map_touch_image_viewer);
        SharedPreferences settings = this.getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
        this.mMapLastModified = settings.getString("mapLastModified", "");

        final String email = settings.getString("email", "");
        // Log that the map was viewed
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Event Key", String.valueOf(getResources().getInteger(R.integer.event_id)));
        parameters.put("Email", email);
        FlurryAgent.logEvent("Display Show Map", parameters);

        //Check if Map Id has been passed
        Intent passedIntent = getIntent();
        // Kept in a field because JavaScriptInterface later reads its from extra.
        this.mBundle= passedIntent.getExtras();
        if (this.mBundle != null)
        {
            this.mMapId =  this.mBundle.getString("mapId");
            // When extras are present, mapId must be a numeric string: Integer.parseInt throws on
            // a missing or non-numeric value.
            au.com.rallaNo.entity.Map map = MapSerializer.getMap(getApplicationContext(), Integer.parseInt(this.mMapId));

            if (map == null) {
                Toast.makeText(getApplicationContext(), "There is no map available", Toast.LENGTH_SHORT).show();
            } else {
                this.mMapUrl = map.ImageUrl;
                // Example: mapId 7 with version code 3 gives map_7_3_.jpeg.
                this.mImgFileName = "map_" + this.mMapId + "_" + map.getVersionCode()+ "_.jpeg";

                EventsTracker eventLogger = EventsTracker.getInstance((Application) getApplication());
                // Log that the map was viewed
                Map<String, String> eventParams = new HashMap<String, String>();
                eventParams.put("entity_type", "Map Detail");
                eventParams.put("entity_name", "");
                eventParams.put("navigation_type", "Navigation");
                eventParams.put("entity_id", mMapId);
                eventLogger.Log(eventParams);
            }
        }
        else
        {
            // No map id: the show's own map, which WelcomeActivity downloads at the start
            this.mMapUrl = ApiClient.getBaseUrl() + ApiClient.getApiVersion() + "events/get_map/" + getResources().getInteger(R.integer.event_id);
            this.mImgFileName = "map.jpeg";
        }



        // Requested up front so the favourites cache can be ready before the user opens the filter
        // dialog.
        PreRequestFavExhibitorList();
        findDeals = (Button) findViewById(R.id.select_deals_category);

        findDeals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findDealsClicked();
            }
        });

    }

    /**
     * Builds a multiple-choice list of categories with a Done button above it and shows them in a
     * dialog. Each tap updates selectedCategoryList at once; Done dismisses the dialog and runs
     * filterResults with whatever is ticked.
     */
    private void findDealsClicked() {
        setupCategory();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title
        builder.setTitle("Select Category");
        // List items
        final ListView modeList = new ListView(this);
        modeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        modeList.setItemsCanFocus(false);
        final ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,android.R.id.text1, categoryList);
        modeList.setAdapter(modeAdapter);
        modeList.setId(1);
        if (this.selectedCategoryList == null)
            this.selectedCategoryList = new ArrayList<String>();
        if (this.selectedCategoryList.size() > 0)
        {
            // Restores earlier ticks by matching labels, so a label that has since changed comes
            // back unchecked.
            for (int i = 0; i < modeList.getCount(); i++)
            {
                if (this.selectedCategoryList.contains(modeList.getItemAtPosition(i).toString()))
                    modeList.setItemChecked(i, true);
            }
        }
        // Row 0 works as a select-all toggle; every other row toggles only its own label.
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition, long itemID) {
                String value=(String)modeList.getItemAtPosition(itemPosition);
                boolean isSelectAll = false;
                if (selectedCategoryList.contains(value))
                {
                    // The item was selected, so the user is unchecking it; unchecking it also clears "Select all"
                    if (itemPosition == 0)
                    {
                        // Tapping row 0 while it is selected unchecks every row and empties the
                        // selection.
                        DealCategoriesSelectAll(modeList, modeAdapter.getCount(), false);
                    } else {
                        selectedCategoryList.remove(value);
                        modeList.setItemChecked(0, false);
                    }
                } else {
                    // The item was not selected, so the user is checking it
                    if (itemPosition == 0){
                        DealCategoriesSelectAll(modeList, modeAdapter.getCount(), true);
                    }else{
                        // By the time this listener runs, the list has already checked the tapped
                        // row, so the count includes it. Example: with five rows and rows 1 to 4
                        // now checked, 4 == 5 - 1, so row 0 is checked as well.
                        isSelectAll = modeList.getCheckedItemCount() == modeList.getCount()-1 ? true : false;
                        modeList.setItemChecked(0, isSelectAll);
                        selectedCategoryList.add(value);
                    }
                }
            }
        });
        RelativeLayout totalLayout = new RelativeLayout(this);
        totalLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        //Done Button
        Button btnDone = new Button(this);
        btnDone.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        btnDone.setText("Done");
        btnDone.setId(2);
        RelativeLayout.LayoutParams layoutListParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // IDs 1 and 2 are set so that this rule can place the list below the Done button inside
        // the RelativeLayout.
        layoutListParams.addRule(RelativeLayout.BELOW,btnDone.getId());
        totalLayout.addView(btnDone,0);
        totalLayout.addView(modeList,layoutListParams);
        builder.setView(totalLayout);
        final Dialog dialog = builder.create();
        // Dismiss runs first; filterResults then reads selectedCategoryList exactly as the row
        // taps left it.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                filterResults();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }

        });
        dialog.show();
    }

    /**
     * Empties the selection, then checks or unchecks rows 0 to count-1. When checking, every label
     * is added, including row 0's, so that label also ends up among the filters sent later.
     */
    private void DealCategoriesSelectAll(final ListView modeList, int count, boolean isSelectAll) {
        this.selectedCategoryList.clear();
        for (int i= 0; i < count; i++){
            modeList.setItemChecked(i, isSelectAll);
            String value=(String)modeList.getItemAtPosition(i);
            if (isSelectAll)
                this.selectedCategoryList.add(value);
        }
    }

    /**
     * Posts the event key, the stored email and password and Globals.MaxDealsAmount, with no
     * filters, to exhibitors/get_list. The handler keeps only exhibitors flagged as favourites. If
     * a put throws, the body is still posted with whatever fields had been added before the throw.
     */
    private void PreRequestFavExhibitorList(){
        JSONObject json = new JSONObject();
        try {
            json.put("eventKey",getResources().getInteger(R.integer.event_id));
            SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");

            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            json.put("user", user);
            json.put("amount", Globals.MaxDealsAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString());
            ApiClient.post(getApplicationContext(), "exhibitors/get_list", entity, new PreRequestFavExhibitorListHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");

        super.onBackPressed();

    }

    /**
     * Builds the same body as PreRequestFavExhibitorList and adds the ticked labels as filters.
     * Both flags are reset first, so a previous selection cannot carry into this one.
     */
    private void filterResults() {

        JSONObject json = new JSONObject();
        try {
            json.put("eventKey",getResources().getInteger(R.integer.event_id));
            SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");

            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            json.put("user", user);

            this.isSelecteFavExhibitor = false;
            this.onlyShowFavExhibitors = false;
            JSONArray filters = new JSONArray();
            if (this.selectedCategoryList != null && this.selectedCategoryList.size() > 0) {

                for (int i = 0; i < selectedCategoryList.size(); i++) {
                    String value = selectedCategoryList.get(i);
                    // remember whether favourites were selected
                    if (value.equalsIgnoreCase(getResources().getString(R.string.button_show_favourited_exhibitors)))
                        this.isSelecteFavExhibitor = true;
                    // The favourites label is sent as a filter like any category.
                    filters.put(value);

                }

                // Example: with only favourites ticked there is one filter and both flags are
                // true, so no request is made. With favourites plus one category there are two
                // filters, a request is sent, and the cache is merged into the reply.
                if (filters.length() == 1 && this.isSelecteFavExhibitor) {
                    this.onlyShowFavExhibitors = true;
                } else
                    this.onlyShowFavExhibitors = false;
                // Filters are added only when something is ticked; with no ticks the request
                // returns an unfiltered list.
                json.put("filters", filters);
            }
            json.put("amount", Globals.MaxDealsAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            if (! this.onlyShowFavExhibitors) {
                entity = new StringEntity(json.toString());
                ApiClient.post(getApplicationContext(), "exhibitors/get_list", entity, new GetListResponseHandler());
            } else {
                // The list passed here is non-null, so RefreshMapView also shows the filter
                // button.
                RefreshMapView(this.favExhibitorsCache);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the exhibitorCategoryList preference to hold a JSON array of objects with
     * categoryName. An empty or unparsable string is swallowed, which leaves only the favourites
     * entry.
     */
    private void setupCategory(){
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
        String categoryListString = settings.getString("exhibitorCategoryList", "");
        this.categoryList = new ArrayList<String>();
        try {

            JSONArray categories = new JSONArray(categoryListString);

            if (categories.length() > 0) {

                JSONObject obj = categories.getJSONObject(0);
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    this.categoryList.add(category.getString("categoryName"));
                }
            }

        } catch (JSONException ex){

        }
        // Favourites goes at index 1, right after the first category, which the dialog treats as
        // select-all. With no categories it lands at index 0 and then acts as the select-all row
        // itself.
        this.categoryList.add(Math.min(1, this.categoryList.size()), getResources().getString(R.string.button_show_favourited_exhibitors));
    }
    @Override
    protected void onStart()
    {
        super.onStart();

        // DealsHelper.CheckDealCategory runs only when the portal version is 1.
        if (Globals.getInstance().getPortal_version() == 1)
        {
            DealsHelper dealsHelper = new DealsHelper();
            dealsHelper.CheckDealCategory(this, getIntent().getExtras());
        }
        SharedPreferences settings = this.getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
        // The button's visibility follows the showMapFindDealButton preference, which defaults to
        // hidden; RefreshMapView can change it again once pins are drawn.
        Boolean isShowFindDealButton = settings.getBoolean("showMapFindDealButton", false);

        findDeals = (Button) findViewById(R.id.select_deals_category);
        if (isShowFindDealButton.equals(false))
            findDeals.setVisibility(View.GONE);
        else
            findDeals.setVisibility(View.VISIBLE);

        // A missing image means a blocking download. An existing image is shown right away and
        // then checked against the server stamp, which may replace it.
        if(!StorageUtilities.fileExists(StorageUtilities.getAppExternalStoragePath(this) + this.mImgFileName)) {
            Log.d(TAG, "The image does not exist in local file storage...");
            RequestMap();
        }else{
            Log.d(TAG, "The image exists in local file storage...");
            DisplayMap();
            RequestMapLastModified();
        }
    }

    /**
     * Fetches mMapUrl as jpeg behind a progress dialog that cannot be cancelled.
     * GetMapResponseHandler receives the dialog and dismisses it on both success and failure.
     */
    private void RequestMap()
    {
        Log.e(TAG, "Requesting map...");

        RequestParams params = new RequestParams();
        params.put("format", "jpeg");

        ProgressDialog pd = new ProgressDialog(this);

        pd.setMessage("Downloading Map");
        pd.setCancelable(false);
        pd.show();

        PortalClient.getAbsoluteUrl(mMapUrl, null, new GetMapResponseHandler(pd));
    }

    /**
     * Sends only the event key to events/get_map_last_modified; the handler compares the returned
     * stamp with mMapLastModified.
     */
    private void RequestMapLastModified()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("eventKey", getResources().getInteger(R.integer.event_id));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try
        {
            entity = new StringEntity(json.toString());
            ApiClient.post(getApplicationContext(), "events/get_map_last_modified", entity, new GetMapLastModifiedResponseHandler());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The only button finishes the activity, so a map that cannot be shown closes the screen.
     */
    private void DisplayMapError()
    {
        Dialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_dialog_title)
                .setMessage(R.string.alert_dialog_map_update_error)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        alert.show();
    }

    private void DisplayMap()
    {
        Log.d(TAG, "Displaying map...");
        Log.d(TAG, "Map file: " + this.mImgFileName);

        CarveMainImage(false);
    }

    /**
     * forcedUpdate true makes MapManager rebuild the tiles even when the html page already exists.
     * On API 11 and above the task runs on the thread pool executor instead of the default one.
     */
    private void CarveMainImage(boolean forcedUpdate) {

        if (Build.VERSION.SDK_INT >= 11)
        {
            new MapManager().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean(forcedUpdate));
        }
        else
        {
            new MapManager().execute(new Boolean(forcedUpdate));
        }
    }

    /**
     * Loads the stored tile page with pin markup from getCustomString appended. The page is loaded
     * through loadDataWithBaseURL with the asset folder as base URL, and the script and stylesheet
     * links in the pin markup point into that folder.
     */
    private void RefreshMapView(List<Map> exhibitors) {
        mMapWebView.clearCache(true);
        mMapWebView.clearView();
        WebSettings webSettings = this.mMapWebView.getSettings();
        // We are going to use JavaScript
        webSettings.setJavaScriptEnabled(true);
        // This is the important line that enables pinch to zooom
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        this.mMapWebView.getSettings().setJavaScriptEnabled(true);
        // Registered under JSInterface, the name that the onclick handlers built by
        // getCustomString call.
        this.mMapWebView.addJavascriptInterface(jsInterface, "JSInterface");
        this.mMapWebView.setInitialScale(5);
        this.mMapWebView.setWebViewClient(new WebViewClient());
        this.mMapWebView.setWebChromeClient(new WebChromeClient());
        String html = StorageUtilities.getStringFromFile(StorageUtilities.getAppExternalStoragePath(getBaseContext()) + "map_tiles/" + this.mMapId + "/" + this.mImgFileName + ".html");
        // A null list means a plain view: only a single exhibitor or location passed in the extras
        // is pinned, and only when both coordinates are present. That case zooms to 50 and hides
        // the filter button. A non-null list comes from filtering and shows the button.
        if (exhibitors == null) {
            exhibitors = new ArrayList<Map>();
            Intent passedIntent = getIntent();
            Bundle bundle = passedIntent.getExtras();
            if (bundle != null) {

                this.mMapWebView.setInitialScale(50);

                Map<String, Object> tempMap = new HashMap<String, Object>();
                tempMap.put("id", bundle.getString("id"));
                tempMap.put("name", bundle.getString("name"));
                tempMap.put("stand", bundle.getString("stand"));
                tempMap.put("mapX", bundle.getString("xCord"));
                tempMap.put("mapY", bundle.getString("yCord"));
                tempMap.put("type", bundle.getString("type"));

                if (bundle.getString("xCord") != null && bundle.getString("yCord") != null) {
                    exhibitors.add(tempMap);
                    this.findDeals.setVisibility(View.GONE);
                }
            }
        } else {
            this.findDeals.setVisibility(View.VISIBLE);
        }
        try {
            String pinHtml = this.getCustomString(exhibitors);
            // Drops the last 15 characters of the page MapManager wrote, which ends with its
            // closing tags, then appends the pins and closes body and html. Any exception here
            // leaves the cleared WebView without the new page.
            html = html.substring(0, html.length() - 15) + pinHtml + "</body></html>";

            mMapWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
            mMapWebView.reload();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Returns an empty string when there are no exhibitors. Otherwise it returns script and
     * stylesheet tags followed by one absolutely positioned pin and popup per item. For a single
     * item it also adds hidden mapX and mapY inputs.
     */
    private String getCustomString(List<Map> exhibitors) {

        String scaleDevice = "device_scale";

        String head = "";
        // the type carries over to following items that have none
        String type = "";
        if(exhibitors != null && exhibitors.size() > 0) {

            head += "<script type='text/javascript' src='file:///android_asset/jquery.js'></script>";
            head += "<script type='text/javascript' src='file:///android_asset/MapView.js'></script>";
            head += "<link rel='stylesheet' type='text/css' href='file:///android_asset/MapView.css' />";

            for (int i = 0; i < exhibitors.size(); i++) {
                // Each map must hold non-null id, mapX, mapY, name and stand, or toString throws,
                // and the coordinates must parse as numbers. Values from the intent are strings
                // and values from the server are ints; toString handles both.
                Map tempMap = exhibitors.get(i);
                // quote makes a JavaScript string literal and htmlEncode escapes it for the
                // attribute. Example: id 42 becomes "42" and then &quot;42&quot;, which the
                // browser decodes back to "42" when it runs the onclick.
                final String id = TextUtils.htmlEncode(JSONObject.quote(tempMap.get("id").toString()));
                // Example: mapY 200 gives y 236.0, and FindPinOffsetY then sets top to 186.0. mapX
                // 300 gives left 280.0 through FindPinOffsetX.
                final String y = String.valueOf(Double.parseDouble(tempMap.get("mapY").toString()) + 36);
                final String x = tempMap.get("mapX").toString();
                final String name = TextUtils.htmlEncode(tempMap.get("name").toString());
                String stand = tempMap.get("stand").toString();
                // Example: a 25-character stand keeps its first 20 characters and gets ...
                // appended.
                if(stand.length()>20){

                    stand= stand.substring(0,20) + "...";
                }
                stand = TextUtils.htmlEncode(stand);
                if (tempMap.get("type") != null)
                    type = tempMap.get("type").toString();

                // Locations and rooms link to RedirectToLocationDetail and omit the stand prefix
                // text. Every other type links to RedirectToExhibitorDetail.
                if (type.equalsIgnoreCase("location") || type.equalsIgnoreCase("room")){
                    head += "<div style='position:absolute;top:"+ FindPinOffsetY(y) + "px;left:" + FindPinOffsetX(x) + "px;'><div class='" + scaleDevice +" pin'>&nbsp;</div><div class='" + scaleDevice +" popup'><a style=\"display:block\" href=\"#\" onclick=\"window.JSInterface.RedirectToLocationDetail(" + id + ");\" > <h3>" + name + "</h3>" + stand + "</a></div></div>";
                    if (exhibitors != null && exhibitors.size() == 1){
                        // SetOffsets subtracts the WebView's measured size. Example: y 236.0 with
                        // a measured height of 800 gives -564.0. The measured size is 0 before
                        // layout, and the value is then unchanged.
                        head +=  "<input type=\"hidden\" id=\"mapY\" value=\""+ SetOffsets(y, mMapWebView.getMeasuredHeight()) + "\">";
                        head +=  "<input type=\"hidden\" id=\"mapX\" value=\""+ SetOffsets(x, mMapWebView.getMeasuredWidth()) + "\">";
                    }
                }else{
                    head += "<div style='position:absolute;top:" + FindPinOffsetY(y) + "px;left:" + FindPinOffsetX(x) + "px;'><div class='" + scaleDevice + " pin'>&nbsp;</div><div class='" + scaleDevice + " popup'><a style=\"display:block\" href=\"#\" onclick=\"window.JSInterface.RedirectToExhibitorDetail(" + id + ");\" > <h3>" + name + "</h3> " + getResources().getString(R.string.cart_detail_stand_prefix) + " " + stand + "</a></div></div>";
                    if (exhibitors != null && exhibitors.size() == 1) {
                        head += "<input type=\"hidden\" id=\"mapY\" value=\""+ SetOffsets(y, mMapWebView.getMeasuredHeight()) + "\">";
                        head += "<input type=\"hidden\" id=\"mapX\" value=\"" + SetOffsets(x, mMapWebView.getMeasuredWidth()) + "\">";
                    }
                }

            }

        }
        return head;
    }

    /**
     * Parses the coordinate and subtracts the given size, returning a decimal string such as
     * -564.0.
     */
    private String SetOffsets(String original, int controlWidthSize)
    {
        Double offsets = Double.parseDouble(original) - controlWidthSize;
        return Double.toString(offsets);
    }

    /**
     * Moves the pin 20 pixels left of the coordinate.
     */
    private String FindPinOffsetX(String original) {

        Double offsets = Double.parseDouble(original) - 20;
        return Double.toString(offsets);
    }

    /**
     * Moves the pin 50 pixels up. Combined with the 36 added in getCustomString, the pin sits 14
     * pixels above mapY.
     */
    private String FindPinOffsetY(String original) {

        final double offsets = Double.parseDouble(original) - 50;
        return Double.toString(offsets);
    }

    // Get list of exhibitors from the web api
    private class GetListResponseHandler extends JsonHttpResponseHandler
    {
        private static final String TAG = "GetListResponseHandler";

        @Override
        public void onSuccess(JSONObject response)
        {
            if (MapActivity.this == null)
                return;

            try
            {
                boolean error = response.getBoolean("error");
                if (!error)
                {
                    JSONArray exhibitors = response.getJSONArray("exhibitors");
                    List<Map> exhibitorList = new ArrayList<Map>();
                    for (int i = 0; i < exhibitors.length(); i++)
                    {
                        JSONObject exhibitor = exhibitors.getJSONObject(i);
                        String name = exhibitor.getString("name");
                        String stand = exhibitor.getString("stand");


                        // No type key is stored, so getCustomString builds exhibitor pins for
                        // these entries.
                        Map<String, Object> tempMap = new HashMap<String, Object>();
                        tempMap.put("id", exhibitor.getInt("id"));
                        tempMap.put("name", name);
                        tempMap.put("stand", stand);
                        tempMap.put("mapX", exhibitor.getInt("mapX"));
                        tempMap.put("mapY", exhibitor.getInt("mapY"));
                        exhibitorList.add(tempMap);

                    }
                    if (isSelecteFavExhibitor) {
                        // add favourite exhibitors before show in the map
                        for (int i = 0;i<favExhibitorsCache.size();i++){
                            // contains compares the maps by all their entries. A favourite with
                            // the same id, name, stand and coordinates is not added twice; if any
                            // field differs, it is pinned a second time.
                            if(!exhibitorList.contains(favExhibitorsCache.get(i)))
                                exhibitorList.add(favExhibitorsCache.get(i));

                        }
                    }
                    RefreshMapView(exhibitorList);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, String response)
        {
            if (MapActivity.this == null)
                return;

            // The dialog only closes itself, so the screen stays open.
            Dialog alert = new AlertDialog.Builder(MapActivity.this)
                    .setTitle("Alert")
                    .setMessage("No internet connection. Please check and try again.")
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alert.show();
        }
    }

    private class PreRequestFavExhibitorListHandler extends JsonHttpResponseHandler
    {
        private static final String TAG = "PreRequestFavExhibitorListHandler";

        @Override
        public void onSuccess(JSONObject response)
        {
            if (MapActivity.this == null)
                return;

            try
            {
                boolean error = response.getBoolean("error");
                if (!error)
                {
                    JSONArray exhibitors = response.getJSONArray("exhibitors");
                    List<Map> exhibitorList = new ArrayList<Map>();
                    for (int i = 0; i < exhibitors.length(); i++)
                    {
                        JSONObject exhibitor = exhibitors.getJSONObject(i);
                        // Entries without isFavorite, or with any value other than 1, are skipped.
                        if (exhibitor.has("isFavorite") && exhibitor.getInt("isFavorite") == 1)
                        {
                            String name = exhibitor.getString("name");
                            String stand = exhibitor.getString("stand");

                            Map<String, Object> tempMap = new HashMap<String, Object>();
                            tempMap.put("id", exhibitor.getInt("id"));
                            tempMap.put("name", name);
                            tempMap.put("stand", stand);
                            tempMap.put("mapX", exhibitor.getInt("mapX"));
                            tempMap.put("mapY", exhibitor.getInt("mapY"));
                            exhibitorList.add(tempMap);
                        }

                    }
                    // Replaces the cache as a whole. On an error reply or a parse failure, the old
                    // cache (empty at first) stays.
                    MapActivity.this.favExhibitorsCache = exhibitorList;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, String response)
        {
            // The same connection alert as the filtered list; the activity stays open.
            Dialog alert = new AlertDialog.Builder(MapActivity.this)
                    .setTitle("Alert")
                    .setMessage("No internet connection. Please check and try again.")
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alert.show();
        }
    }

    // Download the map image
    private class GetMapResponseHandler extends BinaryHttpResponseHandler
    {
        private ProgressDialog progressDialog;

        public GetMapResponseHandler(ProgressDialog pd)
        {
            this.progressDialog = pd;
        }

        @Override
        public void onSuccess(byte[] response)
        {
            if (MapActivity.this == null) return;


            // Saved under an empty subfolder with mImgFileName, the same path that onStart checks.
            if (StorageUtilities.saveMapToExternalStorage(getBaseContext(), "", mImgFileName, response))
            {
                // The stamp is set only when the download came from the staleness check. A first
                // download started by onStart leaves the stored stamp unchanged.
                if (mPendingMapLastModified != null)
                {
                    mMapLastModified = mPendingMapLastModified;
                    mPendingMapLastModified = null;
                    SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("mapLastModified", mMapLastModified);
                    editor.commit();
                }
                this.progressDialog.dismiss();
                // Forced, so the tiles and html are rebuilt from the new image rather than reused.
                CarveMainImage(true);
            }
            else
            {
                this.progressDialog.dismiss();
                DisplayMapError();
            }
        }

        @Override
        public void onFailure(Throwable e, String errorResponse)
        {
            if (MapActivity.this == null)
                return;

            // Dismissed before the error dialog, which then finishes the activity.
            this.progressDialog.dismiss();
            Log.d(TAG, "Failed to download map...");
            e.printStackTrace();
            DisplayMapError();
        }
    }

    // Get the map's last modified date from the web api
    private class GetMapLastModifiedResponseHandler extends JsonHttpResponseHandler
    {
        @Override
        public void onSuccess(JSONObject response)
        {
            if (MapActivity.this == null)
                return;

            try
            {
                boolean error = response.getBoolean("error");

                if (!error)
                {
                    Log.d(TAG, "Getting the map last modified...");
                    String modified = response.getString("modified");

                    // If the map on the server doesn't match then download a new map
                    if (!mMapLastModified.equals(modified))
                    {
                        mPendingMapLastModified = modified;

                        Log.d(TAG, "Map is not up to date, requesting new map...");
                        RequestMap();
                    }
                }
                else
                {
                    // An error reply matters only when no local image exists to fall back on.
                    if (!StorageUtilities.fileExists(StorageUtilities.getAppExternalStoragePath(MapActivity.this) + mImgFileName))
                    {
                        DisplayMapError();
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, String response)
        {
            Log.d(TAG, ".onFailure()...");
            if (MapActivity.this == null) return;

            // When the network fails, the cached image is shown if one exists; otherwise the error
            // dialog closes the screen.
            if (StorageUtilities.fileExists(StorageUtilities.getAppExternalStoragePath(MapActivity.this) + mImgFileName))
            {
                DisplayMap();
            }
            else
                DisplayMapError();
        }
    }

    public class JavaScriptInterface {

        private Activity activity;

        public JavaScriptInterface(Activity activiy) {
            this.activity = activiy;
        }

        /**
         * Called from an exhibitor pin. When the map was opened with from equal to exhibitor, it
         * just closes. Otherwise it returns the id as RESULT_OK data to the caller before closing.
         */
        public void RedirectToExhibitorDetail(String id) {
            if(mBundle != null && mBundle.containsKey("from") && mBundle.getString("from").equals("exhibitor")){
                this.activity.finish();
            }
            else{
                Intent returnIntent = new Intent();
                returnIntent.putExtra("id",id);
                setResult(RESULT_OK,returnIntent);
                this.activity.finish();
            }
        }

        /**
         * A location pin only closes the map; the id is not returned.
         */
        public void RedirectToLocationDetail(String id) {
            this.activity.finish();
        }
    }

    public class MapManager extends AsyncTask<Boolean, Integer, Boolean>
    {
        private ProgressDialog progress;

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            // params[0] must be supplied; CarveMainImage always passes one.
            Boolean forcedUpdate = params[0];

            // Generate the html file
            if (!StorageUtilities.fileExists(StorageUtilities.getAppExternalStoragePath(getBaseContext()) + "map_tiles/" + mMapId + "/" + mImgFileName + ".html") || forcedUpdate)
            {
                BitmapRegionDecoder bitmapRegionDecoder = null;
                try
                {
                    // Decodes regions of the stored image on demand instead of loading the whole
                    // bitmap at once.
                    bitmapRegionDecoder = BitmapRegionDecoder.newInstance(StorageUtilities.getAppExternalStoragePath(getBaseContext()) + mImgFileName, false);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    StringBuilder html = new StringBuilder(1024);

                    // Generate the map tiles and html
                    int maxTile = 256;
                    int imageHeight = bitmapRegionDecoder.getHeight();
                    int imageWidth = bitmapRegionDecoder.getWidth();
                    // Number of tiles needed to cover the image, rounded up
                    int xBlocks = (imageWidth + maxTile - 1) / maxTile;
                    int yBlocks = (imageHeight + maxTile - 1) / maxTile;
                    double numBlocks = xBlocks * yBlocks;
                    int tileCount = 1;

                    html.append("<html><body style='position:relative;'><table cellspacing=\"0\" cellpadding=\"0\">");

                    // The outer loop walks tile rows over yBlocks and the inner loop walks columns
                    // over xBlocks. Tiles are numbered from 1 row by row, and table cells follow
                    // the same order.
                    for (int currentColumn = 0; currentColumn < yBlocks; currentColumn++)
                    {
                        html.append("<tr>");
                        for (int currentRow = 0; currentRow < xBlocks; currentRow++)
                        {
                            int starting_x = currentRow * maxTile;
                            int ending_x = currentRow * maxTile;
                            int starting_y = currentColumn * maxTile;
                            int ending_y = currentColumn * maxTile;
                            int pieceWidth = maxTile;
                            int pieceHeight = maxTile;

                            // Resize the image if the ending_x and ending_y go outside the image
                            if ((starting_x + maxTile) > imageWidth)
                                pieceWidth = imageWidth - starting_x;

                            if ((starting_y + maxTile) > imageHeight)
                                pieceHeight = imageHeight - starting_y;

                            ending_x = starting_x + pieceWidth;
                            ending_y = starting_y + pieceHeight;

                            Rect tile = new Rect(starting_x, starting_y, ending_x, ending_y);
                            Bitmap bmp = bitmapRegionDecoder.decodeRegion(tile, options);

                            // Each tile is written as tileCount.png under map_tiles/mMapId/, the
                            // path that the img tag below points to.
                            StorageUtilities.saveImageToExternalStorage(getBaseContext(), "map_tiles/" + mMapId + "/", String.valueOf(tileCount) + ".png", bmp);

                            String filePath = StorageUtilities.getAppExternalStoragePath(getBaseContext()) + "map_tiles/" + mMapId + "/" + String.valueOf(tileCount);
                            // Recycled right after saving, so only one tile bitmap is held at a
                            // time.
                            if (bmp != null) bmp.recycle();

                            html.append("<td><img src=\"file:///");
                            html.append(filePath);
                            html.append(".png\"/></td>");

                            Log.d("Map Manager", "Saved Tile: " + filePath);

                            // Example: 6 tiles in total, and the third tile reports round(3 / 6 *
                            // 100) = 50.
                            Integer percent = (int) Math.round(((double) tileCount / numBlocks) * 100.0);
                            publishProgress(percent);

                            tileCount++;
                        }
                        html.append("</tr>");
                    }
                    html.append("</table></body></html>");

                    // Saved beside the tiles; its existence is what lets later runs skip
                    // regeneration unless forced.
                    StorageUtilities.saveFileToExternalStorage(getBaseContext(), "map_tiles/" + mMapId, mImgFileName + ".html", html.toString());
                }
                catch (IOException ex)
                {
                    Log.d("Map Manager", "Map generation error");
                    // FALSE makes onPostExecute show the error dialog; the finally block still
                    // releases the decoder.
                    return Boolean.FALSE;
                }
                finally
                {
                    if (bitmapRegionDecoder != null) bitmapRegionDecoder.recycle();
                }
            }

            // null is returned both after a rebuild and when the rebuild is skipped. onPostExecute
            // treats only an explicit FALSE as failure.
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts, and dismissed in
            // onPostExecute or onCancelled.
            progress = ProgressDialog.show(MapActivity.this, "Updating", "Downloading latest map", true);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);

            progress.dismiss();
            if (Boolean.FALSE.equals(aBoolean))
            {
                DisplayMapError();
                return;
            }
            // Passes null, so the page shows only the pin from the intent extras, if any.
            RefreshMapView(null);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            // Receives the percentage published for each saved tile and shows it in the dialog
            // message.
            progress.setProgress(values[0]);
            progress.setMessage("Downloading latest map " + values[0] + "%");
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            progress.dismiss();
        }
    }

}
