/*
 * Shows the signed-in user's saved items as up to five tabs: orders, favourite deals, favourite
 * exhibitors, favourite schedule sessions and favourite speakers. onStart wires the tab radio
 * buttons so only one is checked, and each newly checked tab calls getFavourites. getFavourites
 * reads sessions and speakers from local storage at once, and posts a JSON request to the server
 * for the other tabs. The nested response handlers fill the list only while the fragment is
 * visible and the answer's tab still matches selectedTabKey. Orders may arrive as one list or as
 * one detail request per id, counted in orderRquestCount until all have answered. Taps on list
 * rows open a detail fragment on the back stack.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Serializer.SpeakerSerializer;
import au.com.rallaNo.Sessions.Adapters.SessionListAdapter;
import au.com.rallaNo.Sessions.Adapters.SimpleSpeakerListAdapter;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.comms.JsonUtil;
import au.com.rallaNo.entity.OrderInfo;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Speaker;
import au.com.rallaNo.util.EventsTracker;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShowFragment extends ListFragment {
    /**
     * Because this is true, every DEBUG-guarded log line and stack trace below always runs.
     */
    private final static boolean DEBUG = true;
    private final static String TAG = "MyShowFragment";
    private LinearLayout mFragmentLinearLayout;
    private TextView mEmptyFeedbackTextView;
    private ProgressBar mEmptyFeedbackProgressBar;
    private LinearLayout mEmptyLinearLayout;

    private RadioButton mDealsButton;

    private ExpandableListView elv_orderList;
    private RadioButton mExhibitorsButton;
    private RadioButton mScheduleButton;
    private RadioButton mSpeakerButton;
    private RadioButton mMyOrderButton;
    /**
     * Goes up by one for each tab button that is enabled, and this happens again on every onStart
     * call.
     */
    private int radioNum = 0;
    /**
     * Number of per-order detail requests still expected to yield an order; a request that fails
     * or returns no order lowers it, and the list is drawn once it equals orderList.size().
     */
    private int orderRquestCount;
    /**
     * Set only from the Consts constants by the tab listeners, and null until one of them fires;
     * handlers compare it by reference with their own type so a late answer for another tab is not
     * drawn.
     */
    private String selectedTabKey;
    /**
     * Static, so the chosen tab outlives this fragment instance and is shared by all instances; it
     * starts as DEALS and decides which button onStart checks and which data onResume loads.
     */
    public static String mCurrentSelection = Consts.DEALS;
    /**
     * Filled by the order response handlers, cleared when a new order list arrives, reversed
     * before display, and searched by order number when a row is tapped.
     */
    private ArrayList<OrderInfo> orderList = new ArrayList<OrderInfo>();

    /**
     * Only the root layout is kept here; onStart looks up every child view from it, so onStart
     * must not run before this returns a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_myshow, container, false);
            mFragmentLinearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFragment);
            return view;
    }
    /**
     * Each key serves both as the tab's identity and as the type passed to getFavourites; the
     * handlers compare with ==, so callers must pass these constants themselves, not equal strings
     * built elsewhere.
     */
    public static class Consts {
        public static final String MY_ORDER = "my orders";
        public static final String DEALS = "deals";
        public static final String EXHIBITORS = "exhibitors";
        public static final String SCHEDULES = "schedules";
        public static final String SPEAKERS = "speakers";
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Sets the action bar, finds the feedback views and tab buttons, attaches one listener per
     * tab, then checks the button for mCurrentSelection so its listener loads that tab.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((MainFragmentActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.my_show_page_title));
        ((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
        ((MainFragmentActivity) getActivity()).hideExtraButtons();

        // These views are looked up again on every onStart, from the layout kept in onCreateView.
        mEmptyFeedbackProgressBar
                = (ProgressBar) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackProgressBar);
        mEmptyFeedbackTextView
                = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTextView);
        mEmptyLinearLayout
                = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.emptyLinearLayout);

        mMyOrderButton
                = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioMyOrders);
        // The My Orders tab shows only when the isMyOrderEnabled flag is set; if hidden, its
        // listener can only run through setChecked in the restore block below.
        mMyOrderButton.setVisibility(getResources().getBoolean(R.bool.isMyOrderEnabled)?View.VISIBLE:View.GONE);
        if(getResources().getBoolean(R.bool.isMyOrderEnabled))
            radioNum++;

        // Each tab listener acts only when its button becomes checked. Unchecking the other four
        // runs their listeners with false, and those return at once. The listener then loads the
        // tab and logs a navigation event with an empty name and id.
        mMyOrderButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // selectedTabKey is set before getFavourites so the response handlers started
                    // by that call see the new tab.
                    selectedTabKey = Consts.MY_ORDER;
                    mMyOrderButton.setChecked(true);
                    mDealsButton.setChecked(false);
                    mExhibitorsButton.setChecked(false);
                    mScheduleButton.setChecked(false);
                    mSpeakerButton.setChecked(false);
                    mCurrentSelection = Consts.MY_ORDER;
                    getFavourites(Consts.MY_ORDER);
                    EventsTracker tracker = EventsTracker.getInstance((Application) MyShowFragment
                            .this.getActivity().getApplication());

                    Map<String, String> parameter = new HashMap<>();
                    parameter.put("entity_type", "My Orders");
                    parameter.put("entity_name", "");
                    parameter.put("navigation_type", "Navigation");
                    parameter.put("entity_id", "");
                    tracker.Log(parameter);
                }
            }
        });

        mDealsButton
                = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioDeals);
        // The deals tab has no enable flag and is always counted and shown.
        radioNum++;
        mDealsButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedTabKey = Consts.DEALS;
                    mMyOrderButton.setChecked(false);
                    mDealsButton.setChecked(true);
                    mExhibitorsButton.setChecked(false);
                    mScheduleButton.setChecked(false);
                    mSpeakerButton.setChecked(false);
                    mCurrentSelection = Consts.DEALS;
                    getFavourites(Consts.DEALS);
                    EventsTracker tracker = EventsTracker.getInstance((Application) MyShowFragment
                            .this.getActivity().getApplication());

                    Map<String, String> parameter = new HashMap<>();
                    parameter.put("entity_type", "My Fav Products");
                    parameter.put("entity_name", "");
                    parameter.put("navigation_type", "Navigation");
                    parameter.put("entity_id", "");
                    tracker.Log(parameter);
                }
            }
        });

        mExhibitorsButton
                = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioExhibitors);
        radioNum++;
        mExhibitorsButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedTabKey = Consts.EXHIBITORS;
                    mMyOrderButton.setChecked(false);
                    mDealsButton.setChecked(false);
                    mExhibitorsButton.setChecked(true);
                    mScheduleButton.setChecked(false);
                    mSpeakerButton.setChecked(false);
                    mCurrentSelection = Consts.EXHIBITORS;
                    getFavourites(Consts.EXHIBITORS);

                    EventsTracker tracker = EventsTracker.getInstance((Application) MyShowFragment
                            .this.getActivity().getApplication());

                    Map<String, String> parameter = new HashMap<>();
                    parameter.put("entity_type", "My Fav Exhibitors");
                    parameter.put("entity_name", "");
                    parameter.put("navigation_type", "Navigation");
                    parameter.put("entity_id", "");
                    tracker.Log(parameter);
                }
            }
        });

        mScheduleButton
                = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioSchedules);
        // The schedule tab is shown only when the enable_session flag is set.
        mScheduleButton.setVisibility(getResources().getBoolean(R.bool.enable_session)?View.VISIBLE:View.GONE);
        if(getResources().getBoolean(R.bool.enable_session))
            radioNum++;
        mScheduleButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedTabKey = Consts.SCHEDULES;
                    mMyOrderButton.setChecked(false);
                    mDealsButton.setChecked(false);
                    mExhibitorsButton.setChecked(false);
                    mScheduleButton.setChecked(true);
                    mSpeakerButton.setChecked(false);
                    mCurrentSelection = Consts.SCHEDULES;
                    getFavourites(Consts.SCHEDULES);

                    EventsTracker tracker = EventsTracker.getInstance((Application) MyShowFragment
                            .this.getActivity().getApplication());

                    Map<String, String> parameter = new HashMap<>();
                    parameter.put("entity_type", "My Schedule");
                    parameter.put("entity_name", "");
                    parameter.put("navigation_type", "Navigation");
                    parameter.put("entity_id", "");
                    tracker.Log(parameter);
                }
            }
        });

        mSpeakerButton
                = (RadioButton) mFragmentLinearLayout.findViewById(R.id.radioSpeakers);
        // The speaker tab is shown only when the enable_speaker flag is set.
        mSpeakerButton.setVisibility(getResources().getBoolean(R.bool.enable_speaker)?View.VISIBLE:View.GONE);
        if(getResources().getBoolean(R.bool.enable_speaker))
            radioNum++;
        mSpeakerButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectedTabKey = Consts.SPEAKERS;
                    mMyOrderButton.setChecked(false);
                    mDealsButton.setChecked(false);
                    mExhibitorsButton.setChecked(false);
                    mScheduleButton.setChecked(false);
                    mSpeakerButton.setChecked(true);
                    mCurrentSelection = Consts.SPEAKERS;
                    getFavourites(Consts.SPEAKERS);

                    EventsTracker tracker = EventsTracker.getInstance((Application) MyShowFragment
                            .this.getActivity().getApplication());

                    Map<String, String> parameter = new HashMap<>();
                    parameter.put("entity_type", "My Fav Speakers");
                    parameter.put("entity_name", "");
                    parameter.put("navigation_type", "Navigation");
                    parameter.put("entity_id", "");
                    tracker.Log(parameter);
                }
            }
        });

        // Restores the checked tab from the static mCurrentSelection. setChecked fires a listener
        // only when the state changes, so a button that is already checked loads nothing here and
        // selectedTabKey keeps its earlier value. Example: coming back with SPEAKERS selected
        // checks the speakers button, and its listener sets selectedTabKey and calls
        // getFavourites(SPEAKERS).
        if (mCurrentSelection.equals(Consts.MY_ORDER)){
            mMyOrderButton.setChecked(true);
            mDealsButton.setChecked(false);
            mExhibitorsButton.setChecked(false);
            mScheduleButton.setChecked(false);
            mSpeakerButton.setChecked(false);
        }
        else if(mCurrentSelection.equals(Consts.DEALS)) {
            mMyOrderButton.setChecked(false);
            mDealsButton.setChecked(true);
            mExhibitorsButton.setChecked(false);
            mScheduleButton.setChecked(false);
            mSpeakerButton.setChecked(false);
        } else if (mCurrentSelection.equals(Consts.EXHIBITORS)) {
            mMyOrderButton.setChecked(false);
            mDealsButton.setChecked(false);
            mExhibitorsButton.setChecked(true);
            mScheduleButton.setChecked(false);
            mSpeakerButton.setChecked(false);
        } else if(mCurrentSelection.equals(Consts.SCHEDULES)) {
            mMyOrderButton.setChecked(false);
            mDealsButton.setChecked(false);
            mExhibitorsButton.setChecked(false);
            mScheduleButton.setChecked(true);
            mSpeakerButton.setChecked(false);
        } else if(mCurrentSelection.equals(Consts.SPEAKERS)) {
            mMyOrderButton.setChecked(false);
            mDealsButton.setChecked(false);
            mExhibitorsButton.setChecked(false);
            mScheduleButton.setChecked(false);
            mSpeakerButton.setChecked(true);
        }

    }

    /**
     * Reloads the current tab each time the fragment resumes. Right after onStart's listener call
     * this may load the same tab a second time. Any value not matched above, SCHEDULES included,
     * falls through to the schedule load.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(DEBUG) {
            Log.d(TAG, ".onResume()...");
        }
        if(mCurrentSelection.equals(Consts.DEALS)) {
            getFavourites(Consts.DEALS);
        }
        else if(mCurrentSelection.equals(Consts.EXHIBITORS)) {
            getFavourites(Consts.EXHIBITORS);
        }  else if (mCurrentSelection.equals(Consts.MY_ORDER)){
            getFavourites(Consts.MY_ORDER);
        } else if(mCurrentSelection.equals(Consts.SPEAKERS)) {
            getFavourites(Consts.SPEAKERS);
        }else {
            getFavourites(Consts.SCHEDULES);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens a detail screen for the tapped row. Each branch replaces fragment_container and adds
     * the change to the back stack, so Back returns to this list.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(mCurrentSelection.equals(Consts.MY_ORDER)) {
            // The order number is read from the tag stored on the row view under R.id.labOrdNum.
            // The loop has no break, so with duplicate numbers the last match wins; with no match
            // nothing opens.
            String orderNum = (String) v.getTag(R.id.labOrdNum);
            OrderInfo selectedOrder = null;
            for (OrderInfo order : orderList) {
                if (order.ordNum.equals(orderNum)) {
                    selectedOrder = order;
                }
            }
            if (selectedOrder != null) {
                Bundle bun = new Bundle();
                // The chosen order is passed as a JSON string under JSON_ORDER, rebuilt from the
                // OrderInfo that is already loaded.
                bun.putString("JSON_ORDER", selectedOrder.toJsonObject().toString());
                Fragment nextFragment = new OrderDetailsFragment();
                nextFragment.setArguments(bun);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, nextFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            return;
        }

        // For the other tabs the row item is read as a row map holding an Integer "id". The
        // speakers tab has no branch, so tapping a speaker does nothing here.
        Map<String, Object> object = (Map<String, Object>) getListView().getItemAtPosition(position);
        if (mCurrentSelection.equals(Consts.DEALS)) {
            Bundle bun = new Bundle();
            // The deal detail screen gets the id, plus the row's "name" as product_title.
            bun.putInt("id", (Integer) object.get("id"));
            bun.putString("product_title", (String) object.get("name"));
            Fragment nextFragment = new DealDetailsFragment();
            nextFragment.setArguments(bun);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        } else if (mCurrentSelection.equals(Consts.EXHIBITORS)) {
            Bundle bun = new Bundle();
            bun.putInt("id", (Integer) object.get("id"));
            Fragment nextFragment = new ExhibitorDetailsFragment();
            nextFragment.setArguments(bun);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (mCurrentSelection.equals(Consts.SCHEDULES)) {
            Bundle bun = new Bundle();
            bun.putInt("id", (Integer) object.get("id"));
            Fragment nextFragment = new FeaturesListFragment();
            nextFragment.setArguments(bun);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, nextFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    // get the user's favourites (or orders) of the given type
    public void getFavourites(String type) {
        // Loads the list for one tab: hides the list, shows the spinner, then either fills the
        // list from locally stored favourites (schedules, speakers) or posts a request whose
        // handler fills it later. It does not change selectedTabKey, which only the listeners set.
        ListView list = getListView();
        list.setVisibility(View.GONE);

        mEmptyFeedbackTextView.setText("");
        mEmptyLinearLayout.setVisibility(View.VISIBLE);
        mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
        // The spinner is set to progress 1 here, and the handlers reset it to 0 when they finish.
        mEmptyFeedbackProgressBar.setProgress(1);

        // Updating the static selection here means a direct call also changes which tab onResume
        // reloads.
        mCurrentSelection = type;
        if (type.equals(Consts.SCHEDULES)) {
            // Schedule favourites come from local storage at once, with no network call, so the
            // list is shown straight after the adapter is set.
            ArrayList<Session> sessions = SessionSerializer.getFavSessions(getActivity().getApplicationContext());
            list.setVisibility(View.VISIBLE);
            SessionListAdapter adapter = new SessionListAdapter(sessions,getActivity(),getSupportFragmentManager());
            setListAdapter(adapter);

            // With no sessions, the list and spinner are hidden but the empty layout stays visible
            // to show the message.
            if (sessions.size()>0){
                mEmptyLinearLayout.setVisibility(View.GONE);
            }
            else {
                list.setVisibility(View.GONE);
                mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                mEmptyFeedbackTextView.setText(getResources().getString(R.string.empty_session_msg));
            }
        }else if(type.equals(Consts.SPEAKERS)){
            list.setVisibility(View.VISIBLE);
            // Speakers follow the same local, synchronous path as schedules, with their own empty
            // hint.
            ArrayList<Speaker> speakers = SpeakerSerializer.getFavSpeakers(getActivity().getApplicationContext());
            SimpleSpeakerListAdapter adapter = new SimpleSpeakerListAdapter(getActivity(),speakers,getSupportFragmentManager());
            setListAdapter(adapter);

            if (speakers.size()>0){
                mEmptyLinearLayout.setVisibility(View.GONE);
            }
            else {
                list.setVisibility(View.GONE);
                mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                mEmptyFeedbackTextView.setText(R.string.no_speakers_hint);
            }
        }
        else {
            // Request the user's favourites or orders from the server.
            JSONObject request = new JSONObject();

            try {
                // The request body carries the event id, the stored email and password (empty
                // strings when none are saved) and include_detail set to true.
                request.put("eventKey", getResources().getInteger(R.integer.event_id));
                SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
                String email = settings.getString("email", "");
                String password = settings.getString("password", "");
                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                request.put("user", user);

                request.put("include_detail", true);
            } catch (JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }

            StringEntity entity;
            try {
                // StringEntity uses its default encoding. If it throws
                // UnsupportedEncodingException, no request is sent and the spinner stays visible.
                entity = new StringEntity(request.toString());
                // MY_ORDER goes to shopping/getOrders with the order-list handler. DEALS and
                // EXHIBITORS go to users/get_favorites with a handler that remembers the type.
                // SCHEDULES and SPEAKERS never reach this branch.
                if(type.equals(Consts.MY_ORDER)){
                    ApiClient.post(getActivity().getApplicationContext(), "shopping/getOrders", entity,
                            new GetMyOrderListResponseHandler());
                }else{
                    ApiClient.post(getActivity().getApplicationContext(), "users/get_favorites", entity,
                        new GetFavouritesResponseHandler(type));
                }
            } catch (UnsupportedEncodingException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    // call back to handle http response when getFavourites
    private class GetFavouritesResponseHandler extends JsonHttpResponseHandler {
        /**
         * Parses one users/get_favorites answer into row maps for the tab named by mType and draws
         * them only if the fragment is still visible and that tab is still selected. One handler
         * is created per request.
         */
        private final static String TAG = "AuthenticateResponseHandler";
        private  ArrayList<java.util.Map<String,Object>> mDailyData;
        private  ArrayList<java.util.Calendar> mDays;
        private ArrayList<Map<String, Object>> result;

        /**
         * The tab this request was made for; compared by reference with the Consts constants and
         * with selectedTabKey.
         */
        private String mType;

        public GetFavouritesResponseHandler(String type){
            mType = type;
        }

        @Override
        public void onSuccess(JSONObject response) {
            if(DEBUG) {
                Log.d(TAG, ".onSuccess()...");
            }

            // The answer can arrive after the fragment has left the screen; in that case nothing
            // is parsed or drawn.
            if (isVisible()) {
                result = new ArrayList<Map<String, Object>>();
                mDays = new ArrayList<java.util.Calendar>();
                try {
                    // getBoolean throws if "error" is missing. That is caught below and leaves
                    // result empty, so the empty-tab message is shown.
                    boolean error = response.getBoolean("error");

                    if (error == false) {
                        if(mType == Consts.DEALS) {
                            JSONArray deals = response.getJSONArray("deals");
                            for (int i = 0; i < deals.length(); i++) {
                                JSONObject deal = deals.getJSONObject(i);
                                java.util.Map<String, Object> row = new java.util.HashMap<String, Object>();
                                row.put("id", deal.getInt("id"));
                                row.put("name", deal.getString("name"));
                                row.put("price", deal.getString("price"));

                                String priceText = "";
                                // priceText may be JSON null; it is stored as an empty string so
                                // the row always holds a String.
                                if (!deal.isNull("priceText")) {
                                    priceText = deal.getString("priceText");
                                }
                                row.put("priceText", priceText);
                                row.put("rating", deal.getInt("rating"));
                                row.put("thumbImage", deal.getString("thumbImage"));
                                // Every row here came from the favourites call, so each is marked
                                // favourite with 1.
                                row.put("isFavourite", 1);

                                result.add(row);
                            }
                        } else if (mType == Consts.EXHIBITORS) {
                            JSONArray exhibitors = response.getJSONArray("exhibitors");
                            for (int i = 0; i < exhibitors.length(); i++) {
                                JSONObject exhibitor = exhibitors.getJSONObject(i);
                                java.util.Map<String, Object> row = new java.util.HashMap<String, Object>();
                                row.put("id", exhibitor.getInt("id"));
                                row.put("name", exhibitor.getString("name"));
                                row.put("stand", exhibitor.getString("stand"));
                                row.put("isFavourite", 1);

                                result.add(row);
                            }
                        } else if (mType == Consts.SCHEDULES) {
                            try{
                                JSONArray features = response.getJSONArray("features");

                                for (int i = 0; i < features.length(); i++) {
                                    JSONObject feature = features.getJSONObject(i);
                                    java.util.Map<String, Object> row = new java.util.HashMap<String, Object>();
                                    row.put("id", feature.getInt("id"));
                                    row.put("name", feature.getString("name"));
                                    // The raw start string is kept under sortTime next to the
                                    // formatted fields.
                                    String sTime = feature.getString("startTime");
                                    row.put("sortTime", sTime);
                                    // Times must match yyyy-MM-dd HH:mm:ss. A ParseException or
                                    // JSONException stops the loop, and the rows added before it
                                    // are kept.
                                    Date sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sTime);
                                    Calendar sCalendar = new GregorianCalendar();
                                    sCalendar.setTime(sDate);
                                    String eTime = feature.getString("endTime");
                                    Date eDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eTime);
                                    Calendar eCalendar = new GregorianCalendar();
                                    eCalendar.setTime(eDate);
                                    row.put("calendar", sCalendar);

                                    // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12.
                                    // Example: a 00:05 start gives HOUR 0, so "12", minute "05"
                                    // and the lowercased AM_PM name, i.e. "12:05am" in an English
                                    // locale; 13:30 gives HOUR 1 and "01:30pm".
                                    int timeStartHour = sCalendar.get(Calendar.HOUR);
                                    if (timeStartHour == 0) timeStartHour = 12;
                                    int timeEndHour = eCalendar.get(Calendar.HOUR);
                                    if (timeEndHour == 0) timeEndHour = 12;

                                    String timeStart = String.format("%02d", timeStartHour) + ":"
                                            + String.format("%02d", sCalendar.get(Calendar.MINUTE))
                                            + sCalendar.getDisplayName(Calendar.AM_PM, Calendar.LONG,
                                            Locale.getDefault()).toLowerCase();
                                    String timeEnd = String.format("%02d", timeEndHour) + ":"
                                            + String.format("%02d", eCalendar.get(Calendar.MINUTE))
                                            + eCalendar.getDisplayName(Calendar.AM_PM, Calendar.LONG,
                                            Locale.getDefault()).toLowerCase();

                                    // theDate uses the default-locale weekday abbreviation, a
                                    // two-digit day and the month abbreviation, taken from the
                                    // start time.
                                    row.put("theDate", new SimpleDateFormat("EEE dd MMM").format(sDate));
                                    row.put("startTime", timeStart);
                                    row.put("endTime", timeEnd);
                                    row.put("displayTime", timeStart + " - " + timeEnd);
                                    String location = feature.getString("location");
                                    row.put("location", location);
                                    row.put("isFavourite", 1);
                                    result.add(row);
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                }
                // Views are touched only when the answer's type matches selectedTabKey, so a slow
                // answer for a tab the user has left does not overwrite the tab now shown.
                if (isVisible()) {
                    // With no rows the list stays hidden, as getFavourites left it, and only the
                    // spinner is swapped for the tab's empty message.
                    if (result.size() == 0) {
                        if (mType == Consts.DEALS && selectedTabKey == Consts.DEALS){
                            mEmptyFeedbackProgressBar.setProgress(0);
                            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                            mEmptyFeedbackTextView.setText(getResources().getString(R.string.empty_deals_msg));
                        } else if (mType == Consts.EXHIBITORS && selectedTabKey == Consts.EXHIBITORS) {
                            mEmptyFeedbackProgressBar.setProgress(0);
                            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                            mEmptyFeedbackTextView.setText(getResources().getString(R.string.empty_exhibitors_msg));
                        } else if (mType == Consts.SCHEDULES && selectedTabKey == Consts.SCHEDULES) {
                            mEmptyFeedbackProgressBar.setProgress(0);
                            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                            mEmptyFeedbackTextView.setText(getResources().getString(R.string.empty_session_msg));
                        }
                    } else {
                        // With rows, the spinner and empty layout are hidden, the list is shown,
                        // and the adapter that fits the tab is set.
                        ListView list = getListView();
                        if (mType == Consts.DEALS && selectedTabKey == Consts.DEALS){
                            mEmptyFeedbackProgressBar.setProgress(0);
                            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            setDealsListViewAdapter(result);
                        } else if (mType == Consts.EXHIBITORS && selectedTabKey == Consts.EXHIBITORS) {
                            mEmptyFeedbackProgressBar.setProgress(0);
                            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            setExhibitorsListViewAdapter(result);
                        } else if (mType == Consts.SCHEDULES && selectedTabKey == Consts.SCHEDULES) {
                            mEmptyFeedbackProgressBar.setProgress(0);
                            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            setFeaturesListViewAdapter(result);
                        }
                    }
                }
            }

            if(DEBUG) {
                Log.e(TAG, response.toString());
            }
        }

        private void setListViewAdapter(ArrayList<Map<String, Object>> data) {
        }

        /**
         * Any failure shows the same connection alert. The spinner and empty layout are left as
         * they were.
         */
        @Override
        public void onFailure(Throwable error, String content) {
            if(DEBUG) {
                Log.d(TAG, ".onFailure()...");
            }
            showMessage("Alert","No internet connection. Please check and try again.");
            if(DEBUG) {
                Log.e(TAG, error.toString());
            }
        }

    }


    /**
     * Handles the answer to one shopping/getOrder request. Each request sent adds one to
     * orderRquestCount. A success adds an order, and a failure lowers the count. When the count
     * equals orderList.size() every request has answered. Example: three requests, one fails: the
     * count drops to 2, and after two orders arrive the list is drawn.
     */
    private class GetOrderDetailResponseHandler extends JsonHttpResponseHandler {

        @Override
        public void onSuccess(JSONObject response) {
            if(DEBUG) {
                Log.d("MyShowFragment", ".onSuccess()...");
            }
            // An answer that arrives while the fragment is not visible is dropped without changing
            // orderList or the count.
            if (!isVisible()) return;

            // JsonUtil.GetBoolean is given true as the fallback for this key.
            boolean error = JsonUtil.GetBoolean(response, "error", true);
            if (!error) {
                OrderInfo order = OrderInfo.GetInstance(response);
                if (order != null) {
                    orderList.add(order);
                    System.out.println("Add to OrderList" +order.ordNum);
                } else {
                    // An answer that does not yield an OrderInfo lowers the expected total, so
                    // completion can still be reached.
                    orderRquestCount--;
                }
            } else {
                orderRquestCount--;
                // On an error answer the user is alerted and the spinner hidden, even when other
                // requests are still pending.
                showMessage("Alert","A problem happened in communicating server, Please check and try again.");
                mEmptyFeedbackProgressBar.setProgress(0);
                mEmptyFeedbackProgressBar.setVisibility(View.GONE);
            }


            // The list is drawn only once every counted request has answered and My Orders is
            // still the selected tab.
            if (orderRquestCount == orderList.size() && isVisible() && selectedTabKey == Consts.MY_ORDER){
                mEmptyFeedbackProgressBar.setProgress(0);
                mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                if (orderList.size()==0){
                    mEmptyFeedbackTextView.setText("No orders to display");
                }
                else {
                    ListView list = getListView();
                    list.setVisibility(View.VISIBLE);
                    mEmptyLinearLayout.setVisibility(View.GONE);
                    // reverse works in place, so the reversed order is what both the adapter and
                    // the click lookup see.
                    Collections.reverse(orderList);
                }
                // The adapter is set even for an empty list, which clears any rows from another
                // tab.
                OrderListAdapter adapter = new OrderListAdapter(getActivity(), orderList);
                setListAdapter(adapter);
            }
        }

        /**
         * The one-argument failure is routed to the two-argument form, so both failures end the
         * same way.
         */
        @Override
        public void onFailure(Throwable error) {
        	onFailure(error, (String) null);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // handled like an error response so the pending count still completes
            onSuccess(new JSONObject());
        }
    }

    /**
     * Handles the shopping/getOrders answer. It either builds every order from the order_detail
     * array at once or sends one shopping/getOrder request per listed id, whose answers
     * GetOrderDetailResponseHandler counts.
     */
    private class GetMyOrderListResponseHandler extends JsonHttpResponseHandler{
        /**
         * Builds the body for one order request: the order id, the event id and the same stored
         * credentials that getFavourites sends.
         */
        private JSONObject GetRequestJson(String strId){
            JSONObject request = new JSONObject();
            try {
                request.put("orderId", strId);
                request.put("eventKey", getResources().getInteger(R.integer.event_id));
                SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);

                JSONObject user = new JSONObject();
                user.put("email", settings.getString("email", ""));
                user.put("password", settings.getString("password", ""));
                request.put("user", user);
            }catch(JSONException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
            return request;
        }
        @Override
        public void onSuccess(JSONObject response) {
            if(DEBUG) {
                Log.d("MyShowFragment", ".onSuccess()...");
            }
            if (!isVisible()) return;
            // The list is cleared first so that reloading the tab does not add the same orders
            // twice.
            orderList.clear();
            boolean error = JsonUtil.GetBoolean(response, "error", true);
            // When error is true, or the fallback applies, no branch runs and the views stay as
            // getFavourites left them.
            if (!error) {
                if (response.has("order_detail")) {
                    try {
                        JSONArray jArrayOrder = response.getJSONArray("order_detail");
                        for (int k = 0; k < jArrayOrder.length(); k++) {
                            JSONObject jObj_Order = jArrayOrder.getJSONObject(k);
                            OrderInfo order = OrderInfo.GetInstance(jObj_Order);
                            if (order != null) {
                                orderList.add(order);
                            }
                        }
                        // The count is set to the array length, which includes entries that
                        // GetInstance turned into null and did not add.
                        orderRquestCount = jArrayOrder.length();
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    // The full list is drawn in one step when the fragment is visible and My
                    // Orders is still the selected tab.
                    if (isVisible() && selectedTabKey == Consts.MY_ORDER){
                        mEmptyFeedbackProgressBar.setProgress(0);
                        mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                        if (orderList.size()==0){
                            mEmptyFeedbackTextView.setText("No orders to display");
                        }
                        else {
                            ListView list = getListView();
                            list.setVisibility(View.VISIBLE);
                            mEmptyLinearLayout.setVisibility(View.GONE);
                            Collections.reverse(orderList);
                        }
                        OrderListAdapter adapter = new OrderListAdapter(getActivity(), orderList);
                        setListAdapter(adapter);
                    } else {
                        // fetch each order separately by its id
                        orderList.clear();
                        // Runs when order_detail was present but the check above failed. Each
                        // non-blank id in orderIds gets its own request, and blank or null ids are
                        // skipped without being counted.
                        JSONArray ids = JsonUtil.GetJsonArray(response, "orderIds");
                        orderRquestCount = 0;
                        if (ids != null) {
                            for (int i = 0; i < ids.length(); i++) {
                                String strId = JsonUtil.GetString(ids, i);
                                if(strId == null||strId.length() == 0)
                                    continue;
                                JSONObject request = GetRequestJson(strId);
                                StringEntity entity;
                                try {
                                    entity = new StringEntity(request.toString());
                                    // The count goes up only after the entity has been built, so a
                                    // request that is never sent is never waited for.
                                    orderRquestCount++;
                                    ApiClient.post(getActivity().getApplicationContext(), "shopping/getOrder", entity,
                                            new GetOrderDetailResponseHandler());
                                } catch (UnsupportedEncodingException e) {
                                    if (DEBUG) {
                                        e.printStackTrace();
                                    }
                                    showMessage("Alert", "No internet connection. Please check and try again.");
                                }
                            }
                        }
                        // When no request was sent, no detail handler will ever finish, so the
                        // empty message is shown here instead.
                        if (orderRquestCount == 0 && selectedTabKey == Consts.MY_ORDER) {
                            mEmptyFeedbackProgressBar.setProgress(0);
                            mEmptyFeedbackTextView.setText("No orders to display");
                            mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // An answer without order_detail is treated as having no orders.
                    mEmptyFeedbackProgressBar.setProgress(0);
                    mEmptyFeedbackTextView.setText("No orders to display");
                    mEmptyFeedbackProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    // populate listview
    private void setDealsListViewAdapter(ArrayList<Map<String, Object>> newCursor) {
        // Binds each deal row's name to R.id.name and its "price" value to the R.id.priceText
        // view. The row's "priceText" entry is not in this mapping.
        String[] currentListItemFrom = new String[]{"name", "price"};
        int[] currentListItemTo = new int[]{R.id.name, R.id.priceText};
        int currentListItemLayoutResource = R.layout.proforma_deals_list_item;

        ListAdapter currentCursorAdapter = new FavouriteDealsListSimpleAdapter(getActivity(),
                newCursor, currentListItemLayoutResource, currentListItemFrom, currentListItemTo, getFragmentManager());
        setListAdapter(currentCursorAdapter);
    }

    // populate listview
    private void setExhibitorsListViewAdapter(ArrayList<Map<String, Object>> newCursor) {
        // Binds each exhibitor's name and stand to the matching views in the exhibitor row layout.
        String[] currentListItemFrom = new String[]{"name", "stand"};
        int[] currentListItemTo = new int[]{R.id.name, R.id.stand};
        int currentListItemLayoutResource = R.layout.proforma_exhibitors_list_item;

        ListAdapter currentCursorAdapter = new ExhibitorsListSimpleAdapter(getActivity(),
                newCursor, currentListItemLayoutResource, currentListItemFrom, currentListItemTo, getFragmentManager());
        setListAdapter(currentCursorAdapter);
    }


    // populate listview
    private void setFeaturesListViewAdapter(ArrayList<Map<String, Object>> newCursor) {
        // The five keys match the five view ids by position, for example "startTime" to
        // featureStartTimeTextView; both arrays must keep the same order and length.
        String[] currentListItemFrom = new String[]{"name", "location", "startTime", "endTime", "theDate"};
        int[] currentListItemTo = new int[]{R.id.name, R.id.location, R.id.featureStartTimeTextView, R.id.featureEndTimeTextView, R.id.featureDateTextView};
        int currentListItemLayoutResource = R.layout.proforma_features_list_item_fav;

        ListAdapter currentCursorAdapter = new FeaturesListSimpleAdapter(getActivity(),
                newCursor, currentListItemLayoutResource, currentListItemFrom, currentListItemTo, getFragmentManager());

        setListAdapter(currentCursorAdapter);
    }

    // show system alert
    private void showMessage(String title,String message) {
        // Nothing is shown while the fragment is off screen, so late network answers do not raise
        // dialogs over other screens.
        if (!isVisible()) return;

        final Dialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The single OK button only closes the dialog; no other action follows.
                        dialog.dismiss();
                    }
                })
                .create();

        alert.show();
    }

}
