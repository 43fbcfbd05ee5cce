/*
 * Shows grouped child rows of subscription entries, styling premium rows, showing a stand label
 * and a star that reflects whether the entry is subscribed, and lets a tap on the row or star
 * toggle that subscription by posting JSON to the server. getChildView binds each row and attaches
 * FavouriteOnClickListener instances holding the row's group and child position. On click the
 * listener reads that row's map, picks the subscribe or unsubscribe path, swaps the star for a
 * progress bar and posts stored credentials with the entry id. ManageSubscriptionResponseHandler
 * then flips "isSubscribed" in the same map, restores the icon and calls notifyDataSetChanged so
 * rows are redrawn from the new value.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import au.com.rallaNo.comms.ApiClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.SimpleExpandableListAdapter;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionExpandableListAdapter extends SimpleExpandableListAdapter implements SectionIndexer {
    private static final boolean DEBUG = false;
    private static final String TAG = "ExhibitorsExpandableListAdapter";
    /**
     * Section index data: for each section, the value of the map's first entry is the list
     * position returned by getPositionForSection.
     */
    private ArrayList<Map<String, Integer>> mIndexerList;
    /**
     * Section labels handed out unchanged by getSections.
     */
    private String[] mSections;
    private Context mContext;
    /**
     * Read by the response handler, which ignores a successful response when this is null.
     */
    Activity mActivity;
    private FragmentManager mFragmentManager;

    /**
     * Constructor.
     */
    public SubscriptionExpandableListAdapter(FragmentManager fm, Context context, Activity activity,
                                             List<? extends Map<String, ?>> groupData, int expandedGroupLayout, int collapsedGroupLayout,
                                             String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
                                             int childLayout, String[] childFrom, int[] childTo) {

        // The superclass keeps the group and child data; getChild later returns the row maps that
        // the click listener reads and the response handler writes to.
        super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo,
                childData, childLayout, childFrom, childTo);

        mContext = context;
        mFragmentManager = fm;
        mActivity = activity;
    }

    /**
     * Override this method to add extra custom data.
     */
    @Override
    public View newChildView(boolean isLastChild, ViewGroup parent) {
        View v = super.newChildView(isLastChild, parent);

        return v;
    }

    /***
     * Sets custom properties on the View object after the
     * SimpleExpandableListAdapter's method has bound the data.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        // The superclass binds the childFrom keys to the childTo views, possibly into a recycled
        // convertView, so every property changed below is set again on each call rather than left
        // from an earlier row.
        View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        @SuppressWarnings("unchecked")
        Map<String, Object> aChildData = (Map<String, Object>) getChild(groupPosition, childPosition);

        RelativeLayout bannerAdRelativeLayout = (RelativeLayout) v.findViewById(R.id.exhibitorBannerAdRelativeLayout);
        ImageView bannerAd = (ImageView) v.findViewById(R.id.exhibitorBannerAdImageView);
        ProgressBar bannerAdProgressBar = (ProgressBar) v.findViewById(R.id.exhibitorBannerAdProgressBar);

        // The banner ad views are hidden for every child row.
        bannerAdRelativeLayout.setVisibility(View.GONE);
        bannerAd.setVisibility(View.GONE);
        bannerAdProgressBar.setVisibility(View.GONE);

        LinearLayout listLinearLayout = (LinearLayout) v.findViewById(R.id.listLinearLayout);
        View favouriteLinearLayout = v.findViewById(R.id.favouriteLinearLayout);
        // This star is the one handed to the click listeners; favouriteImageView below is found by
        // the same id across the whole row.
        ImageView imageView = (ImageView) favouriteLinearLayout.findViewById(R.id.favouriteImageView);

        // If this exhibitor is marked as "premium" then increase the size of
        // the
        // exhibitor text.
        listLinearLayout.setVisibility(View.VISIBLE);
        TextView nameTextView = (TextView) v.findViewById(R.id.name);
        TextView standTextView = (TextView) v.findViewById(R.id.stand);
        // isPremium must be an Integer, or the cast or unboxing throws. Both branches set height
        // and name style so a recycled view never keeps a premium look; the normal branch sets
        // stand size and colour directly instead of through a style.
        if (((Integer) aChildData.get("isPremium")).intValue() == 1) {
            listLinearLayout.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.premium_exhibitor_height));
            nameTextView.setTextAppearance(mContext, R.style.premium_exhibitor_name_text_style);
            standTextView.setTextAppearance(mContext, R.style.premium_exhibitor_stand_text_style);
        } else {
            listLinearLayout.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.normal_exhibitor_height));
            nameTextView.setTextAppearance(mContext, R.style.normal_exhibitor_name_text_style);
            standTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.exhibitor_stand_text_size));
            standTextView.setTextColor(mContext.getResources().getColor(R.color.result_text));
        }

        String stand = (String) aChildData.get("stand");
        // stand must be non-null; an empty string hides the label, and for example "B12" is shown
        // as the stand prefix string followed by "B12".
        if (!stand.equals("")) {
            standTextView.setText(mContext.getResources().getString(R.string.cart_detail_stand_prefix) + stand);
            standTextView.setVisibility(View.VISIBLE);
        } else {
            standTextView.setVisibility(View.GONE);
        }

        // Any value above zero shows the filled star; zero or below shows the empty one.
        int favourite = ((Integer) aChildData.get("isSubscribed")).intValue();
        ImageView favouriteImageView = (ImageView) v.findViewById(R.id.favouriteImageView);
        if (favourite > 0) {
            favouriteImageView.setImageResource(R.drawable.star_on);
        } else {
            favouriteImageView.setImageResource(R.drawable.star_off);
        }

        // Both the star and the whole row get a fresh listener on each bind, replacing the one a
        // recycled view held for its old position.
        favouriteImageView.setOnClickListener(new FavouriteOnClickListener(groupPosition, childPosition, imageView));
        v.setOnClickListener(new FavouriteOnClickListener(groupPosition, childPosition, imageView));

        return v;
    }

    /**
     * Returns the value of the first entry in the map at index section; an index outside
     * mIndexerList throws IndexOutOfBoundsException.
     */
    public int getPositionForSection(int section) {
        return mIndexerList.get(section).entrySet().iterator().next().getValue();
    }

    /**
     * Every position is reported as belonging to section 0.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return mSections;
    }

    /**
     * Captures positions at bind time and reads the row map only when clicked, so it acts on the
     * current "isSubscribed" value.
     */
    public class FavouriteOnClickListener implements View.OnClickListener {
        private int mGroupPosition;
        private int mChildPosition;
        private ImageView mfavIcon;

        public FavouriteOnClickListener(int groupPosition, int childPosition) {

            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        public FavouriteOnClickListener(int groupPosition, int childPosition, ImageView favIcon) {

            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
            mfavIcon = favIcon;
        }

        public void onClick(View arg0) {
            @SuppressWarnings("unchecked")
            Map<String, Object> aChildData = (Map<String, Object>) getChild(mGroupPosition, mChildPosition);

            String url;
            // Only exactly 1 chooses the unsubscribe path; any other value, including 0, chooses
            // subscribe.
            if (((Integer) aChildData.get("isSubscribed")).intValue() == 1) {
                url = "exhibitor/unsubscribe";
            } else {
                url = "exhibitor/subscribe";
            }

            int id = ((Integer) aChildData.get("id")).intValue();

            // Display the progress bar and hide the favourite star
            ProgressBar favouriteProgressBar = (ProgressBar) ((View) mfavIcon.getParent()).findViewById(R.id.favouriteProgressBar);
            // The bar is searched for in the star's parent; if it is not found the star stays
            // visible during the request.
            if (favouriteProgressBar != null) {
                favouriteProgressBar.setProgress(1);
                favouriteProgressBar.setVisibility(View.VISIBLE);
                mfavIcon.setVisibility(View.GONE);
            }

            JSONObject request = new JSONObject();
            try {
                // Builds {"eventKey": event id, "user": {"email", "password"}, "id": entry id};
                // credentials come from shared preferences and default to empty strings. A
                // JSONException leaves the object partly filled and it is still posted.
                request.put("eventKey", mContext.getResources().getInteger(R.integer.event_id));

                SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.shared_preferences), 0);

                String email = settings.getString("email", "");
                String password = settings.getString("password", "");

                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                request.put("user", user);

                request.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // If the StringEntity constructor throws, nothing is posted and the progress bar
                // shown above stays visible.
                HttpEntity requestBody = new StringEntity(request.toString());

                // The handler receives the same positions and star so it can update this row's map
                // and icon when the reply arrives.
                ApiClient.post(mContext, url, requestBody,
                        new ManageSubscriptionResponseHandler(mGroupPosition, mChildPosition, mfavIcon));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Toggles the row's stored subscription state on a successful reply and restores the star and
     * progress bar on both success and failure.
     */
    private class ManageSubscriptionResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "ManageSubscriptionResponseHandler";
        private int mGroupPosition;
        private int mChildPosition;
        private ImageView mView;

        public ManageSubscriptionResponseHandler(int groupPosition, int childPosition, View view) {
            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
            mView = (ImageView) view;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // With no activity the response is dropped, leaving the map unchanged and the progress
            // bar showing.
            if (mActivity != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> aChildData = (Map<String, Object>) getChild(mGroupPosition, mChildPosition);

                int favourite = ((Integer) aChildData.get("isSubscribed")).intValue();

                try {
                    // A missing or non-boolean "error" throws JSONException, which skips the icon
                    // restore and notifyDataSetChanged.
                    boolean error = response.getBoolean("error");

                    if (!error) {
                        // On a reply without error a subscribed row becomes 0 with its icon
                        // hidden, and an unsubscribed row becomes 1 with the remove icon; when
                        // error is true the map is left as it was.
                        if (favourite > 0) {
                            aChildData.put("isSubscribed", 0);
                            mView.setVisibility(View.INVISIBLE);
                        } else {
                            aChildData.put("isSubscribed", 1);
                            mView.setImageResource(R.drawable.icon_remove);
                        }
                    }
                    // Show the favourite icon and hide the progress bar
                    ProgressBar favouriteProgressBar = (ProgressBar) ((View) mView.getParent()).findViewById(R.id.favouriteProgressBar);
                    // When the bar is found the icon is made visible again, which also overrides
                    // the INVISIBLE set for an unsubscribed row above.
                    if (favouriteProgressBar != null) {
                        favouriteProgressBar.setProgress(0);
                        favouriteProgressBar.setVisibility(View.GONE);
                        mView.setVisibility(View.VISIBLE);
                    }
                    // Causes rows to be rebound, so getChildView redraws the star from the updated
                    // "isSubscribed" value.
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.e(TAG, response.toString());
            }
        }

        @Override
        public void onFailure(Throwable error) {
        	// Passes null content to the two-argument overload so both failure paths restore the
        	// icon in the same way.
        	onFailure(error, (String) null);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // The row map is not touched on failure, so after redraw the star keeps its earlier
            // state.
            Log.e(TAG, error.toString());
            // Show the favourite icon and hide the progress bar
            ProgressBar favouriteProgressBar = (ProgressBar) ((View) mView.getParent()).findViewById(R.id.favouriteProgressBar);
            if (favouriteProgressBar != null) {
                favouriteProgressBar.setProgress(0);
                favouriteProgressBar.setVisibility(View.GONE);
                mView.setVisibility(View.VISIBLE);
            }
        }
    }
}
