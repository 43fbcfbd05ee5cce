/*
 * Shows the event's competitions in an expandable list, loaded from the server and optionally
 * narrowed by words typed into a search box. onStart logs analytics, wires the search box and
 * sends the first request through RequestCompetitionData, whose reply reaches
 * GetCompetitionListResponseHandler. The handler parses rows into mCompetitions or
 * mFeaturedCompetitions, sorts both by name, puts the featured rows first and passes the merged
 * list to setListViewAdapter, which groups rows into sections for CompetitionsListSimpleAdapter.
 * The lists, search words and paging flags are fields shared by the search listener, the request
 * builder and the handler, so a new search clears them before it sends its request.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionsListFragment extends Fragment {

    private static final String TAG = "CompetitionsListFragment";
    private static final boolean DEBUG = true;
    /**
     * Sent as "amount" on every request; the value is large enough that one request asks for the
     * whole list at once.
     */
    private static final int mCount = 9999;
    /**
     * Offset sent with search requests; a search resets it to zero, while the first request in
     * onStart passes 0 directly.
     */
    private int mOffset = 0;
    private CompetitionsListSimpleAdapter mListAdapter;
    private LinearLayout mFragmentLinearLayout;
    /**
     * Non-featured rows appended by the response handler; after a reply it also holds the featured
     * rows at its head, and it is the list given to the adapter.
     */
    private ArrayList<Map<String, Object>> mCompetitions;
    /**
     * Rows whose isFeatured value is above zero, kept apart so they can be sorted on their own and
     * then inserted above the others.
     */
    private ArrayList<Map<String, Object>> mFeaturedCompetitions;
    private ExpandableListView mComppetitionExpandableListView;
    private ProgressBar mEmptyFeedbackProgressBar;
    private TextView mEmptyFeedbackTextView;
    private LinearLayout mEmptyLinearLayout;
    /**
     * A search resets these paging flags, and every successful reply sets mNoMoreToGet, since one
     * request fetches everything.
     */
    private boolean mNoMoreToGet = false;
    private boolean mFirstTimeRun = true;
    private boolean mDoNotLoadData = false;
    /**
     * Analytics parameters map, cleared at each start so keys from an earlier visit are not sent
     * again.
     */
    private Map<String, String> mParameters;
    private EditText mSearchEditText;
    /**
     * Words of the pending search, or null; RequestCompetitionData adds them to one request and
     * then sets this back to null, so later requests go out unfiltered.
     */
    private String[] mSearchTerms = null;
    private String mSearchTerm;
    private View mView;
    private String mDiscountCode;
    private int mShareCount;
    private int mShareTarget;
    /**
     * Value copied into each row's "isShareItem" key: the handler sets it false before parsing,
     * and addShareCompetitionItem sets it true for its own row.
     */
    Boolean mIsShareItemBool;

    public CompetitionsListFragment() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The lists and parameter map are created here, so they exist before onStart clears or
        // fills them, and each new view starts with empty lists.
        mView = inflater.inflate(R.layout.fragment_competitions_list, container, false);
        mFragmentLinearLayout = (LinearLayout) mView.findViewById(R.id.linearLayoutFragment);
        mCompetitions = new ArrayList<Map<String, Object>>();
        mFeaturedCompetitions = new ArrayList<Map<String, Object>>();
        mParameters = new HashMap<String, String>();
        return mView;


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    @Override
    public void onStart() {
        super.onStart();
        mSearchTerm = "";
        // Views are looked up on every start rather than once, so the references always come from
        // the current layout.
        mComppetitionExpandableListView = (ExpandableListView) mFragmentLinearLayout.findViewById(R.id.competitionExpandableListView);


        // get the Email from shared prefs
        mParameters.clear();
        // The email defaults to an empty string, so the analytics event is still logged when no
        // email is stored.
        String email = this.getSharedPreferences(getResources().
                getString(R.string.shared_preferences), 0).
                getString("email", "");

        mParameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
        mParameters.put("Email", email);
        FlurryAgent.logEvent("Competitions List", mParameters);
        EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("entity_type", "Competition List");
        parameter.put("entity_name", "");
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", "");
        tracker.Log(parameter);

        Bundle bun = getArguments();
        // getArguments must return a bundle here; its optional "title" replaces the default action
        // bar title.
        if (bun.containsKey("title")) {
            String title = bun.getString("title");
            ((MainFragmentActivity) getActivity()).setActionBarTitle(title);
        } else {
            ((MainFragmentActivity) getActivity()).setActionBarTitle("Competitions");
        }

        ((MainFragmentActivity) getActivity()).setActionBarHomeButton(true);


        this.mEmptyFeedbackProgressBar = (ProgressBar) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackProgressBar);
        this.mEmptyFeedbackTextView = (TextView) mFragmentLinearLayout.findViewById(R.id.emptyFeedbackTextView);
        this.mEmptyLinearLayout = (LinearLayout) mFragmentLinearLayout.findViewById(R.id.emptyLinearLayout);

        this.mSearchEditText = (EditText) mFragmentLinearLayout.findViewById(R.id.searchEditText);
        this.mSearchEditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            boolean wasHandled = false;

            @Override
            public boolean onEditorAction(android.widget.TextView v, int keyCode, KeyEvent event) {

                // Accepts the Done, Go and Search editor actions or a hardware Enter key; any
                // other action clears mSearchTerm and returns false, so the editor handles it
                // normally.
                if ((keyCode == EditorInfo.IME_ACTION_DONE) ||
                        (keyCode == EditorInfo.IME_ACTION_GO) ||
                        (keyCode == EditorInfo.IME_ACTION_DONE) ||
                        (keyCode == EditorInfo.IME_ACTION_SEARCH) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    // Search the list data
                    String searchTerm = mSearchEditText.getText().toString();
                    mSearchTerm = searchTerm;
                    // The list is hidden and the progress feedback shown until the response
                    // handler reverses this.
                    mEmptyFeedbackProgressBar.setProgress(1);
                    mEmptyFeedbackProgressBar.setVisibility(View.VISIBLE);
                    mEmptyFeedbackTextView.setText("Searching");
                    mComppetitionExpandableListView.setVisibility(View.GONE);
                    mEmptyLinearLayout.setVisibility(View.VISIBLE);

                    EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
                    Map<String, String> parameter = new HashMap<String, String>();
                    parameter.put("entity_type", "Competition Search");
                    parameter.put("entity_name", searchTerm);
                    parameter.put("navigation_type", "Search");
                    parameter.put("entity_id", "");
                    tracker.Log(parameter);

                    // Example: "red car" becomes ["red", "car"], and "red  car" with two spaces
                    // also yields an empty middle word that is sent; an empty box gives null, so
                    // no searchTerms key is sent and the full list comes back.
                    if (!searchTerm.equals("")) {
                        mSearchTerms = searchTerm.split(" ");

                    } else {
                        mSearchTerms = null;
                    }

                    // The handler appends to both lists, so without clearing them the rows of the
                    // previous result would stay mixed in with the new ones.
                    mCompetitions.clear();
                    mFeaturedCompetitions.clear();
                    mOffset = 0;
                    mNoMoreToGet = false;
                    mFirstTimeRun = true;

                    // The request is asynchronous; focus is dropped and the keyboard hidden right
                    // after it is sent, so the results show without the keyboard covering them.
                    RequestCompetitionData(mCount, mOffset);
                    mSearchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    wasHandled = true;
                } else {
                    mSearchTerm = "";
                    wasHandled = false;
                }

                return wasHandled;
            }
        });

        // Both lists are cleared before the first request so that returning to this fragment does
        // not add a second copy of every row.
        this.mEmptyFeedbackProgressBar.setProgress(1);

        mCompetitions.clear();
        mFeaturedCompetitions.clear();
        RequestCompetitionData(mCount, 0);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses the root view's window token, so the keyboard is hidden even when the search box no
        // longer has focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }

    /**
     * Builds a display-only row flagged isShareItem true, with its text in the name and
     * exhibitor_name keys; it has no id, formUrl or groupName.
     */
    private void addShareCompetitionItem() {
        Map<String, Object> rowOne = new HashMap<String, Object>();
        this.mIsShareItemBool = true;
        rowOne.put("isShareItem", this.mIsShareItemBool);

        // Show the correct text
        rowOne.put("name", "Instantly Win a $49 Book!");
        rowOne.put("exhibitor_name", "Limited to the first 50 people per day");

        mCompetitions.add(rowOne);
    }

    /**
     * Performs a call to the iData Mobile API on seperate thread and
     * populates an ArrayList of type Map<String, Object> with results.
     */
    private void RequestCompetitionData(int count, int offset) {
        // Builds a body like {"eventKey": ..., "user": {"email": ..., "password": ...}, "amount":
        // 9999, "offset": 0}, plus a "searchTerms" array when words are pending.
        JSONObject rpcRequest = new JSONObject();
        try {
            rpcRequest.put("eventKey", getResources().getInteger(R.integer.event_id));

            // Credentials missing from preferences default to empty strings, and the request is
            // still sent with them.
            SharedPreferences prefs = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

            String email = prefs.getString("email", "");
            String password = prefs.getString("password", "");

            JSONObject credentials = new JSONObject();
            credentials.put("email", email);
            credentials.put("password", password);
            rpcRequest.put("user", credentials);
            rpcRequest.put("amount", count);
            rpcRequest.put("offset", offset);

            if ((this.mSearchTerms != null) && (mSearchTerms.length > 0)) {
                /*
                    Add the search terms
                */

                JSONArray searchTerms = new JSONArray();
                for (int i = 0; i < mSearchTerms.length; i++) {
                    searchTerms.put(mSearchTerms[i]);
                }

                rpcRequest.put("searchTerms", searchTerms);

                // Search words are used only once: after they are added to this request they are
                // dropped, so a later call sends no filter unless a new search sets them again.
                this.mSearchTerms = null;
            }
        } catch (JSONException e) {
            // A JSONException is only printed; the request still goes out with whatever keys were
            // added before the failure.
            if (DEBUG) e.printStackTrace();
        }


        HttpEntity rpcEntity;
        try {
            // If the body cannot be encoded, nothing is posted, no handler runs, and the progress
            // feedback stays on screen.
            rpcEntity = new StringEntity(rpcRequest.toString());
            // A new handler instance is created for each request; its callbacks refill the shared
            // lists.
            ApiClient.post(this.getActivity().getApplicationContext(), "competitions/get_list", rpcEntity, new GetCompetitionListResponseHandler());

        } catch (UnsupportedEncodingException e) {
            if (DEBUG) e.printStackTrace();
        }

    }

    /**
     * Sets the list view data.
     */
    private void setListViewAdapter(ArrayList<Map<String, Object>> data) {
        // A null list yields an adapter with no groups; otherwise the rows are split into
        // consecutive groups below.
        ArrayList<Map<String, Object>> newCursor = data;

        String[] from = new String[]{
                "exhibitor_name", "name"};
        int[] to = new int[]{
                R.id.name, R.id.exhibitor_name};


        List<Map<String, String>> exhibitorsGroupList = new ArrayList<Map<String, String>>();
        List<List<Map<String, Object>>> competitionList = new ArrayList<List<Map<String, Object>>>();
        List<Map<String, Object>> aChildMapList;

        // group consecutive items sharing the same group name
        if (newCursor != null) {

            String lastGroupName = null;
            Iterator<Map<String, Object>> iter = newCursor.iterator();
            // This first list is only a placeholder: the first row always starts a new group,
            // because lastGroupName is still null.
            aChildMapList = new ArrayList<Map<String, Object>>();

            while (iter.hasNext()) {
                Map<String, Object> anItemData = iter.next();
                // A new group starts whenever a row's groupName differs from the previous row's.
                // Example: All, All, All gives one group of three; A, B, A gives three groups.
                // Rows from the handler all carry "All", so they form one group.
                if ((lastGroupName == null) || (!lastGroupName.equals(anItemData.get("groupName")))) {
                    String groupName = (String) anItemData.get("groupName");
                    // Create a new group
                    HashMap<String, String> aGroupMap = new HashMap<String, String>();
                    exhibitorsGroupList.add(aGroupMap);
                    aGroupMap.put("groupName", groupName);
                    lastGroupName = groupName;

                    // Create a new empty child list for the group
                    aChildMapList = new ArrayList<Map<String, Object>>();
                    competitionList.add(aChildMapList);
                }

                aChildMapList.add(anItemData);

            }
        }


        // create the adapter using new data source
        mListAdapter = new CompetitionsListSimpleAdapter(
                getFragmentManager(),                                                           // Pass the Fragment Manager
                getActivity(),                                                                  // Context
                exhibitorsGroupList,                                                            // List<? extends Map<String, ?>> groupData
                R.layout.proforma_exhibitors_title_item,                                        // expandedGroupLayout
                R.layout.proforma_exhibitors_title_item,                                        // collapsedGroupLayout
                new String[]{"groupName"},                                                      // groupFrom
                new int[]{R.id.title},                                                           // groupTo int[]
                competitionList,                                                                // List<? extends List<? extends Map<String, ?>>> childData,
                R.layout.proforma_competitions_list_item,                                       // childLayout
                new String[]{"name", "stand"},                                                  // childFrom
                new int[]{R.id.name, R.id.stand});                                              // childTo


        //  Set the adapter to the ExpandableListView
        this.mComppetitionExpandableListView.setGroupIndicator(null);
        this.mComppetitionExpandableListView.setAdapter(mListAdapter);


        //  Expand all the sections
        int count = mListAdapter.getGroupCount();
        // j runs from 1 to count, so groups 0 through count-1 are expanded and every row is
        // visible at once.
        for (int j = 1; j <= count; j++) {
            mComppetitionExpandableListView.expandGroup(j - 1);
        }

    }

    /**
     * Orders rows by their "name" text using String.compareTo, so the order is case-sensitive,
     * with capitals before lowercase; each row must have a "name" value.
     */
    public class CompetitionJSONCompared implements Comparator<Map<String, Object>> {
        public int compare(Map<String, Object> s1, Map<String, Object> s2) {
            return s1.get("name").toString().compareTo(s2.get("name").toString());
        }
    }

    private class GetCompetitionListResponseHandler extends JsonHttpResponseHandler {

        private static final String TAG = "GetCompetitionListResponseHandler";


        @Override
        public void onSuccess(JSONObject json) {
            Log.d(TAG, ".onSuccess()...");

            // A reply that arrives after the fragment left the screen changes neither the lists
            // nor the views.
            if (isVisible()) {
                JSONArray competition;

                try {

                    // If "error" is absent, getBoolean throws and processing jumps to the catch
                    // block.
                    boolean error = json.getBoolean("error");

                    if (!error) {
                        competition = json.getJSONArray("competitions");
                        //if this is the last offset, don't try and get more data after this one
                        mNoMoreToGet = true;
                        mIsShareItemBool = false;

                        for (int i = 0; i < competition.length(); i++) {
                            Map<String, Object> row = new HashMap<String, Object>();
                            JSONObject responseRow;

                            responseRow = competition.getJSONObject(i);

                            // Each row needs id, formUrl, name, description and an exhibitor
                            // object with id, name and stand; a missing key throws, ending the
                            // loop with the rows parsed so far already in the lists.
                            row.put("id", responseRow.getInt("id"));
                            row.put("formUrl", responseRow.getString("formUrl"));
                            row.put("name", responseRow.getString("name"));
                            row.put("description", responseRow.getString("description"));
                            row.put("isShareItem", mIsShareItemBool);

                            // The isFeatured key is copied only when the reply has it.
                            if (responseRow.has("isFeatured")) {
                                int isFeatured = responseRow.getInt("isFeatured");
                                row.put("isFeatured", isFeatured);
                            }

                            //add the exhibitor data so they can see who the product belongs to
                            JSONObject exhibitor = responseRow.getJSONObject("exhibitor");
                            row.put("exhibitor_id", exhibitor.getInt("id"));
                            row.put("exhibitor_name", exhibitor.getString("name"));
                            row.put("exhibitor_stand", exhibitor.getString("stand"));
                            String formattedString = exhibitor.getString("name");
                            // Every row gets the same group name, so the list shows a single
                            // section.
                            row.put("groupName", "All");

                            // Featured rows are kept apart and placed at the top below.
                            if (responseRow.optInt("isFeatured") > 0) {
                                mFeaturedCompetitions.add(row);
                            } else {
                                mCompetitions.add(row);
                            }
                        }


                    } else {
                        //if this is the last offset, don't try and get more data after this one

                        mNoMoreToGet = true;
                        mDoNotLoadData = true;

                    }

                } catch (JSONException e) {

                    if (DEBUG) e.printStackTrace();
                }

                // Sorting runs after errors and exceptions too, on whatever rows were gathered.
                Collections.sort(mCompetitions, new CompetitionJSONCompared());
                Collections.sort(mFeaturedCompetitions, new CompetitionJSONCompared());

                mDoNotLoadData = false;

                // add featured items to top
                for (int i = 0; i < mFeaturedCompetitions.size(); i++) {
                    // Inserting at index i keeps the featured rows in sorted order above the rest.
                    // Example: featured [B, D] and others [A, C] give [B, D, A, C].
                    mCompetitions.add(i, mFeaturedCompetitions.get(i));
                }


                if (isVisible()) {
                    mEmptyFeedbackProgressBar.setProgress(0);
                    mEmptyFeedbackProgressBar.setVisibility(View.GONE);


                    Log.d(TAG, "mCompetitions is " + String.valueOf(mCompetitions.size()));


                    // With no rows, the message replaces "Searching" and the list stays hidden;
                    // the adapter is still rebuilt, with no groups.
                    if (mCompetitions.size() == 0) {
                        mEmptyFeedbackTextView.setText("No competitions to display");
                    } else {
                        mComppetitionExpandableListView.setVisibility(View.VISIBLE);
                        mEmptyLinearLayout.setVisibility(View.GONE);
                    }

                    setListViewAdapter(mCompetitions);
                }
            }

            // The raw reply is logged at error level, whether or not the fragment is visible.
            Log.e(TAG, json.toString());

        }

        @Override
        public void onFailure(Throwable e, String response) {
            Log.d(TAG, ".onFailure()...");

            // Any failure is reported as a missing connection; the dialog appears only while the
            // fragment is on screen, and the progress feedback is not changed.
            if (isVisible()) {

                Dialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                            }
                        })
                        .create();
                alert.show();
            }

            Log.e(TAG, e.toString());

        }

    }

}
