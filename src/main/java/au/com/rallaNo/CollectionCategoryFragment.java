/*
 * Shows the event's collection categories as a two-column, vertically scrolling staggered grid
 * that is filled from a server response. onCreateView reads the shared preferences, sets up the
 * RecyclerView and records the screen density, then calls getCollections. getCollections posts a
 * JSON body with the event key and the stored user credentials to "show/get_collections". The
 * inner handler parses the categories and the per-density image size table into mCategories, then
 * attaches a new adapter. onCreateView sets mSettingPref and mDensityDpi before the request is
 * sent because the request body and the response handler read them.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import au.com.rallaNo.comms.ApiClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionCategoryFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager  mLayoutManager;

    private SharedPreferences mSettingPref;

    private static final int SPAN_COUNT = 2;

    private View mView;

    private CollectionCategoryEntries mCategories;
    private StaggeredCustomAdapter mStaggeredCustomAdapter;

    /**
     * Screen density in dpi, captured in onCreateView and handed to mCategories once a successful
     * response arrives, so the image size can be chosen.
     */
    private int mDensityDpi;

    public CollectionCategoryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_collection_categories, container, false);

        // Read before getCollections runs, because the request body takes its user block from
        // these preferences; mode 0 opens them as private to the app.
        mSettingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
        mCategories = new CollectionCategoryEntries();

        recyclerView = (RecyclerView) mView.findViewById(R.id.recycler_view_categories);
        mLayoutManager = new StaggeredGridLayoutManager(SPAN_COUNT, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        // Tells the RecyclerView that adapter changes never change the RecyclerView's own size, so
        // it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mDensityDpi = dm.densityDpi;
        getCollections();

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the request asynchronously and returns at once; the grid only changes later, in
     * GetCollectionsResponseHandler. Calling it again replaces the previous result rather than
     * adding to it.
     */
    public void getCollections() {
        // make post data
        JSONObject postData = new JSONObject();
        try {
            // The event key is read from resources only while the fragment is attached; otherwise
            // the body is sent without "eventKey".
            if (isAdded() == true) {
                int event_id = getResources().getInteger(R.integer.event_id);
                postData.put("eventKey", event_id);
            }

            // add user email and password if existed
            if (mSettingPref != null) {
                String email = mSettingPref.getString("email", "");
                String password = mSettingPref.getString("password", "");

                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                postData.put("user", user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // send a request
        try {
            // If the entity cannot be built, the exception is only printed and no request is made.
            HttpEntity entity = new StringEntity(postData.toString());
            // Needs the fragment to be attached, since getActivity() supplies the context for the
            // call.
            ApiClient.post(getActivity().getApplicationContext(),
                    "show/get_collections",
                    entity, new GetCollectionsResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns the server's JSON reply into category entries and an image size table, or shows an
     * alert on failure.
     */
    private class GetCollectionsResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "GetCollectsRespH";

        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            // Replies that arrive after the fragment stopped being visible are dropped, so views
            // are not touched once it is gone.
            if (isVisible() == true) {
                try {
                    boolean error = response.getBoolean("error");

                    // When "error" is true nothing changes and the grid keeps its previous
                    // adapter.
                    if (error == false) {
                        JSONArray jsonArray = response.getJSONArray("categories");
                        // Cleared first so a repeated request replaces the list; entries keep the
                        // order of the response array, and "sortNumber" is only stored, not
                        // applied here.
                        mCategories.getCategoryList().clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            CollectionCategoryEntries.Category category = new CollectionCategoryEntries.Category();
                            category.setId(jsonObject.getString("cateID"));
                            category.setName(jsonObject.getString("name"));
                            category.setUrl(jsonObject.getString("imageURL"));
                            category.setOrder(jsonObject.getInt("sortNumber"));

                            mCategories.getCategoryList().add(category);
                        }
                        // All five density keys must be present; a missing key throws, which
                        // leaves the new category list in place but installs no new adapter.
                        JSONObject jsonObject = response.getJSONObject("imageSizes");
                        mCategories.getImgSizes().clear();
                        mCategories.getImgSizes().put("mdpi", jsonObject.getString("mdpi"));
                        mCategories.getImgSizes().put("hdpi", jsonObject.getString("hdpi"));
                        mCategories.getImgSizes().put("xhdpi", jsonObject.getString("xhdpi"));
                        mCategories.getImgSizes().put("xxhdpi", jsonObject.getString("xxhdpi"));
                        mCategories.getImgSizes().put("xxxhdpi", jsonObject.getString("xxxhdpi"));

                        mCategories.setSelectedImgSize(mDensityDpi);

                        FragmentManager fragmentManager = getFragmentManager();
                        // A fresh adapter is created for each successful reply rather than
                        // notifying the old one.
                        mStaggeredCustomAdapter = new StaggeredCustomAdapter(getActivity(), fragmentManager, mCategories);
                        recyclerView.setAdapter(mStaggeredCustomAdapter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onFailure(Throwable e, String response) {
            Log.e(TAG, "[onFailure] " + e.toString());

            if (isVisible() == true) {
                Dialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).create();
                alertDialog.show();
            }
        }
    }

}
