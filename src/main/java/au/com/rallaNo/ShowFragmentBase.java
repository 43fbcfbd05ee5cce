/*
 * Builds the show's home dashboard. When the view is created it logs a "Show Menu" event to Flurry
 * and EventsTracker, then inflates one of three layouts chosen by resource booleans: a ListView
 * menu, a grid of buttons or a grid of image buttons, with the ListView as the fallback. For the
 * ListView, initListViewData fills three parallel lists (labels, icons, keys), and
 * setListViewAdapter reads them by the same position both to draw rows and to dispatch clicks by
 * key. The grid layouts look up their views, and setButtonDashboardListeners wires them to the
 * same destinations. Most destinations replace R.id.fragment_container with a new fragment on the
 * back stack, while sessions and speakers start AgendaActivity.
 */
package au.com.rallaNo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.rallaNo.Sessions.AgendaActivity;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.View.UserType.UserTypePicker;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.BitmapUtils;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.SharedPreferenceHelper;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;

public class ShowFragmentBase extends Fragment {
    private static final String TAG = "ShowFragmentBase";

    /**
     * The background view and the bitmap decoded into it in onCreateView; the fragment owns the
     * bitmap and recycles it in onDestroy.
     */
    private ImageView mImageViewBackground;
    private Bitmap mBitmap;

    /**
     * The button fields are assigned only in the two grid layouts and stay null when the ListView
     * dashboard is used, which is why later code checks some of them for null.
     */
    private LinearLayout row3;
    private LinearLayout row4;
    /**
     * btnTreasureHunt is looked up only in the grid-of-buttons layout, while btnSpecials, btnFav,
     * btnOrders and btnSpeakers are looked up only in the image-button layout.
     */
    private View btnDealsButton;
    private View btnOrders;
    private View btnExhibitors;
    private View btnSpeakers;
    private View btnFav;
    private View btnSpecials;
    private View btnTreasureHunt;
    private View btnCompetitions;
    private View buttonShowMap;
    private View buttonWhatsOn;
    private View btnBuyTickets;

    /**
     * mDashboardItems, mDashboardItemIcons and mDashboardItemKeys are parallel: index i in each
     * describes the same menu row. Every addition must go to all three in the same order, or row
     * drawing and click dispatch will read the wrong entry or run past the end of a shorter list.
     */
    protected ListView mDashboardMenuListView;
    protected ArrayList<String> mDashboardItems;
    protected ArrayList<Integer> mDashboardItemIcons;
    protected ArrayList<String> mDashboardItemKeys;

    //Flurry
    private Map<String, String> mParameters;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh map is created on each view creation, so parameters from an earlier view are not
        // carried over.
        mParameters = new HashMap<String, String>();
        mParameters.clear();
        // Mode 0 is Context.MODE_PRIVATE; the email defaults to an empty string when none is
        // stored.
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
        String email = settings.getString("email", "");

        // The integer event id is concatenated onto "" because the Flurry parameter map only takes
        // strings.
        mParameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
        mParameters.put("Email", email);
        FlurryAgent.logEvent("Show Menu", mParameters);

        // The application is cast to the holoeverywhere Application type EventsTracker expects; a
        // different application class would throw ClassCastException here.
        EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
        Map<String, String> parameter = new HashMap<String, String>();
        // The menu screen is not a single entity, so entity_name and entity_id are sent as empty
        // strings.
        parameter.put("entity_type", "Show Menu");
        parameter.put("entity_name", "");
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", "");
        tracker.Log(parameter);

        View rootView = null;
        // The flags are tested in a fixed order, so if several are true the first one wins:
        // useListViewDashboard beats useButtonViewDashboard, which beats
        // useImageButtonViewDashboard.
        if (getResources().getBoolean(R.bool.useListViewDashboard)) {
            // inflate the new listview dashboard
            rootView = inflater.inflate(R.layout.fragment_show_listview, container, false);
            mDashboardMenuListView = (ListView) rootView.findViewById(R.id.dashboardItems);
            // The dark background is set only in this branch; the fallback ListView at the end of
            // the chain keeps the layout's own background.
            mDashboardMenuListView.setBackgroundColor(Color.rgb(44, 41, 42));

            // initListViewData must run first, because setListViewAdapter hands mDashboardItems to
            // the adapter and reads the icon and key lists by position.
            initListViewData();
            setListViewAdapter();
        }
        else if (getResources().getBoolean(R.bool.useButtonViewDashboard)) {
            // use the original grid of buttons dashboard
            rootView = inflater.inflate(R.layout.fragment_show_gridofbutton, container, false);

            btnDealsButton = rootView.findViewById(R.id.buttonViewDeals);
            btnExhibitors = rootView.findViewById(R.id.buttonExhibitors);
            btnCompetitions = rootView.findViewById(R.id.buttonCompetitions);
            buttonWhatsOn = rootView.findViewById(R.id.buttonWhatsOn);
            buttonShowMap = rootView.findViewById(R.id.buttonShowMap);
            btnBuyTickets = rootView.findViewById(R.id.buttonBuyTickets);
            btnTreasureHunt = rootView.findViewById(R.id.buttonTreasureHunt);
            row3 = (LinearLayout) rootView.findViewById(R.id.linearLayoutHorizontalRowThree);
            row4 = (LinearLayout) rootView.findViewById(R.id.linearLayoutHorizontalRowFour);

            // Passing true wires btnTreasureHunt plus the common buttons.
            // setButtonDashboardListeners calls setOnClickListener on each view without null
            // checks, so every id it uses must exist in this layout.
            setButtonDashboardListeners(true);
        }
        else if (getResources().getBoolean(R.bool.useImageButtonViewDashboard)) {
            // use the grid of image buttons dashboard
            rootView = inflater.inflate(R.layout.fragment_show_gridofimagebutton, container, false);

            btnDealsButton = rootView.findViewById(R.id.buttonViewDeals);
            btnExhibitors = rootView.findViewById(R.id.buttonExhibitors);
            btnCompetitions = rootView.findViewById(R.id.buttonCompetitions);
            buttonWhatsOn = rootView.findViewById(R.id.buttonWhatsOn);
            buttonShowMap = rootView.findViewById(R.id.buttonShowMap);
            btnBuyTickets = rootView.findViewById(R.id.buttonBuyTickets);
            btnSpecials = rootView.findViewById(R.id.buttonSpecials);
            btnFav = rootView.findViewById(R.id.buttonFav);
            btnOrders = rootView.findViewById(R.id.buttonOrders);
            btnSpeakers = rootView.findViewById(R.id.buttonSpeakers);
            row3 = (LinearLayout) rootView.findViewById(R.id.linearLayoutHorizontalRowThree);
            row4 = (LinearLayout) rootView.findViewById(R.id.linearLayoutHorizontalRowFour);

            // Passing false wires the favourites, orders, specials and speakers buttons plus the
            // common ones, so all of those ids must exist in the image-button layout.
            setButtonDashboardListeners(false);
        }
        else {
            // to be safe, if none of the options applied above show the ListView dashboard
            rootView = inflater.inflate(R.layout.fragment_show_listview, container, false);
            mDashboardMenuListView = (ListView) rootView.findViewById(R.id.dashboardItems);

            initListViewData();
            setListViewAdapter();
        }

        // In the ListView layouts these views were never looked up and are null. INVISIBLE rather
        // than GONE keeps their space, so the other buttons in the grid do not shift when a
        // feature is switched off.
        if (buttonWhatsOn != null) {
            if (this.getResources().getBoolean(R.bool.enable_session))
                buttonWhatsOn.setVisibility(View.VISIBLE);
            else
                buttonWhatsOn.setVisibility(View.INVISIBLE);
        }
        if (buttonShowMap != null) {
            if (this.getResources().getBoolean(R.bool.enable_map))
                buttonShowMap.setVisibility(View.VISIBLE);
            else
                buttonShowMap.setVisibility(View.INVISIBLE);
        }

        // All three layouts must contain imageViewBackground, or setImageBitmap below throws a
        // NullPointerException.
        mImageViewBackground = (ImageView) rootView.findViewById(R.id.imageViewBackground);
        mBitmap = BitmapUtils.readBitMap(rootView.getContext(), R.drawable.home_screen);
        mImageViewBackground.setImageBitmap(mBitmap);

        // Runs after the button fields are assigned, so PrepareControls can tell whether a
        // treasure hunt button exists in the chosen layout.
        PrepareControls();
        return rootView;
    }

    @Override
    public void onStart() {
        // Each time the fragment starts, it restores the action bar for the dashboard: the
        // selected market name becomes the title when one is set, otherwise the long app name is
        // used, and the home button and extra buttons are hidden.
        super.onStart();

        // Change action bar back
        if (!TextUtils.isEmpty(Globals.getInstance().getSelectedMarketName())) {
            ((MainFragmentActivity)getActivity()).setActionBarTitle(Globals.getInstance().getSelectedMarketName());
        } else {
            ((MainFragmentActivity)getActivity()).setActionBarTitle(getString(R.string.app_name_long));
        }
        ((MainFragmentActivity)getActivity()).setActionBarHomeButton(false);
        ((MainFragmentActivity)getActivity()).hideExtraButtons();

        // The user-type picker is shown only when no user types have been saved, the host is a
        // MainFragmentActivity and the portal version is 1.
        String str = SharedPreferenceHelper.GetString(getActivity().getApplicationContext(), Constants.spKey.selectedUserTypes);
        if (str.equalsIgnoreCase("") && getActivity() instanceof MainFragmentActivity ){
            if(Globals.getInstance().getPortal_version() == 1){
                ((MainFragmentActivity)getActivity()).setmAlert(new UserTypePicker(getActivity()));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Logged at error level, so the message shows under the default logcat filters.
        Log.e(TAG, "onDestroy");

        super.onDestroy();
        // The isRecycled check avoids recycling the same bitmap twice.
        if (mBitmap != null && !mBitmap.isRecycled())
            mBitmap.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The treasure hunt button is disabled only when it exists and both preferences are stored and
     * the enabled flag is not "1". For example, treasureHuntEnabled "0" with treasureHuntId "5"
     * disables it, while a missing treasureHuntEnabled leaves it enabled.
     */
    private void PrepareControls() {

        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
        String sTreasureHuntEnable = settings.getString("treasureHuntEnabled",null);
        String sTreasureId = settings.getString("treasureHuntId",null);

        // the treasure hunt button only exists in the grid of buttons dashboard
        if(btnTreasureHunt != null && sTreasureHuntEnable != null && sTreasureId != null &&  !sTreasureHuntEnable.equals("1"))
         btnTreasureHunt.setEnabled(false);
    }

    // implementation for the ListView configuration
    protected void initListViewData() {

        // The lists are rebuilt on every call, so creating the view again does not add duplicate
        // rows.
        mDashboardItems = new ArrayList<String>();
        mDashboardItemIcons = new ArrayList<Integer>();
        mDashboardItemKeys = new ArrayList<String>();

        // The order of these blocks sets the order of the menu rows. For example, with only
        // enable_map and enable_session true, the keys are ["map", "sessions"], and a click at
        // position 1 opens sessions.
        if (getResources().getBoolean(R.bool.enable_map)) {
            mDashboardItems.add(getResources().getString(R.string.button_label_map));
            mDashboardItemKeys.add("map");
            mDashboardItemIcons.add(R.drawable.icon_map_flag);
        }
        if (getResources().getBoolean(R.bool.enable_exhibitor)) {
            mDashboardItems.add(getResources().getString(R.string.button_label_exhibitors));
            mDashboardItemKeys.add("exhibitors");
            mDashboardItemIcons.add(R.drawable.icon_exhibitors);
        }
        if (getResources().getBoolean(R.bool.enable_product)) {
            mDashboardItems.add(getResources().getString(R.string.button_label_deals));
            mDashboardItemKeys.add("products");
            mDashboardItemIcons.add(R.drawable.icon_deals);
        }
        if (getResources().getBoolean(R.bool.enable_session)) {
            mDashboardItems.add(getResources().getString(R.string.button_label_features));
            mDashboardItemKeys.add("sessions");
            mDashboardItemIcons.add(R.drawable.icon_home_agenda);
        }
        if (getResources().getBoolean(R.bool.enable_favourite)) {
            mDashboardItems.add(getResources().getString(R.string.button_label_my_schedules));
            mDashboardItemKeys.add("mySessions");
            mDashboardItemIcons.add(R.drawable.icon_my_schedule);
        }
        boolean bEnableSpeaker = getResources().getBoolean(R.bool.enable_speaker);
        if (bEnableSpeaker) {
            mDashboardItems.add(getResources().getString(R.string.button_label_speakers));
            mDashboardItemKeys.add("speakers");
            mDashboardItemIcons.add(R.drawable.icon_whatson);
        }
        if (getResources().getBoolean(R.bool.enable_competition)) {
            // This row's label is a fixed string, not read from resources like the other rows.
            mDashboardItems.add("Competitions");
            mDashboardItemKeys.add("competitions");
            mDashboardItemIcons.add(R.drawable.icon_competitions);
        }
        boolean bEnableTreasureHuntButton = getResources().getBoolean(R.bool.enable_treasure_hunt);
        if (bEnableTreasureHuntButton) {
            mDashboardItems.add(getResources().getString(R.string.dashboard_menu_treasureHunt));
            mDashboardItemKeys.add("treasure_hunt");
            mDashboardItemIcons.add(R.drawable.icon_home_treasurehunt);
        }
        if(getResources().getBoolean(R.bool.enable_buy_ticket)) {
            mDashboardItems.add(getResources().getString(R.string.button_buy_tickets));
            mDashboardItemKeys.add("tickets");
            mDashboardItemIcons.add(R.drawable.icon_ticket);
        }
        boolean bHasSpecialDeal = getResources().getBoolean(R.bool.has_special_deal);
        if (bHasSpecialDeal) {
            mDashboardItems.add(getResources().getString(R.string.button_label_specials));
            mDashboardItemKeys.add("specials");
            mDashboardItemIcons.add(R.drawable.icon_show_specials);
        }
    }

    private void setListViewAdapter() {

        // The adapter is built on the application context over mDashboardItems, and getView is
        // overridden to add the icon and typeface to each row.
        ArrayAdapter adapter = new ArrayAdapter(this.getActivity().getApplicationContext(),
                R.layout.proforma_dashboard_item,
                android.R.id.text1, mDashboardItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses a proforma_dashboard_item row and binds text1
                // from mDashboardItems; the text is set again below after the typeface changes.
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                ImageView icon = (ImageView) view.findViewById(R.id.iconImageView);

                // The icon is read by the same position as the label, which relies on the parallel
                // lists staying aligned.
                icon.setImageDrawable(getResources().getDrawable(mDashboardItemIcons.get(position)));
                // A custom typeface is applied only when Globals holds one; otherwise the row
                // layout's font is kept.
                if(Globals.getInstance().getCustomizeTtf() != null){
                  text1.setTypeface(Globals.getInstance().getCustomizeTtf());
                }
                text1.setText( mDashboardItems.get(position));

                return view;
            }
        };

        mDashboardMenuListView.setAdapter(adapter);
        mDashboardMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The key is taken from the parallel key list by the clicked position and compared
                // without regard to case. A key with no matching branch does nothing.
                String itemKey = mDashboardItemKeys.get(position);

                if (itemKey.equalsIgnoreCase("map")) {
                    Bundle bundleForMap = new Bundle();
                    bundleForMap.putString("title", getResources().getString(R.string.title_actionbar_maps));
                    Fragment newFrag = new MapsListFragment();
                    newFrag.setArguments(bundleForMap);

                    // replace plus addToBackStack(null) means Back pops this transaction and shows
                    // the dashboard again.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, newFrag, "MapsListFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (itemKey.equalsIgnoreCase("products")) {
                    createFragmentOnBtnDealPressed();
                } else if(itemKey.equalsIgnoreCase("specials")) {
                    // Unlike the other list entries, the specials fragment gets only a
                    // categoryType and no "title" argument.
                    Bundle bundleForSpecials = new Bundle();
                    bundleForSpecials.putString("categoryType", "specialCategoryList");
                    Fragment newFrag  = new DealsListFragment();
                    newFrag.setArguments(bundleForSpecials);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, newFrag, "DealsListFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (itemKey.equalsIgnoreCase("sessions")) {
                    // Sessions and speakers open AgendaActivity instead of a fragment; the
                    // fragmentNameKey extra selects which content it shows.
                    Intent newActivity = new Intent(getActivity(), AgendaActivity.class);
                    Bundle bundleForMyOrders = new Bundle();
                    bundleForMyOrders.putString(Constants.arguments.fragmentNameKey, Constants.arguments.sessions);
                    bundleForMyOrders.putString("title", getResources().getString(R.string.title_actionbar_sessions));
                    newActivity.putExtras(bundleForMyOrders);
                    startActivity(newActivity);
                } else if (itemKey.equalsIgnoreCase("mySessions")) {
                    Fragment newFrag = createMyScheduleFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, newFrag, "MyScheduleFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (itemKey.equalsIgnoreCase("speakers") ) {
                    Intent newActivity = new Intent(getActivity(), AgendaActivity.class);
                    Bundle bundleForMyOrders = new Bundle();
                    bundleForMyOrders.putString(Constants.arguments.fragmentNameKey, Constants.arguments.speaker);
                    bundleForMyOrders.putString("title", getResources().getString(R.string.title_actionbar_speakers));
                    newActivity.putExtras(bundleForMyOrders);

                    startActivity(newActivity);
                } else if (itemKey.equalsIgnoreCase("exhibitors")) {
                    createFragmentOnBtnExhibitorPressed();
                } else if (itemKey.equalsIgnoreCase("tickets") ) {

                    // The ticket URL comes from shared preferences and is an empty string if none
                    // is stored; the promocode and buyTicket flags are passed as the string
                    // "true".
                    SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);

                    Bundle bun = new Bundle();
                    bun.putString("web_url", settings.getString("mobile_ticket_url", ""));
                    bun.putString("promocode", "true");
                    bun.putString("buyTicket", "true");
                    bun.putString("title", getResources().getString(R.string.title_actionbar_ticket));

                    Fragment newFrag = new WebFragment();
                    newFrag.setArguments(bun);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // No tag is given here or for competitions, so findFragmentByTag cannot locate
                    // these fragments.
                    ft.replace(R.id.fragment_container, newFrag);
                    ft.addToBackStack(null);
                    ft.commit();

                } else if(itemKey.equalsIgnoreCase("treasure_hunt")) {

                    Fragment newFrag = createTreasureHuntFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, newFrag, "TreasureHuntListFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (itemKey.equalsIgnoreCase("competitions")) {
                    Fragment newFrag = new CompetitionsListFragment();
                    Bundle bundleForTitle = new Bundle();
                    bundleForTitle.putString("title",getResources().getString(R.string.title_actionbar_competitions));
                    newFrag.setArguments(bundleForTitle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, newFrag);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

    }

    /**
     * Shared by the ListView "products" row and the deals button. It opens DealsListFragment in
     * category-list mode, with the deals title, on the back stack.
     */
    void createFragmentOnBtnDealPressed() {
        Bundle bundleForCategories = new Bundle();
        bundleForCategories.putString("categoryType", "categoryList");
        bundleForCategories.putString("title", getResources().getString(R.string.title_actionbar_deals));
        Fragment newFrag = new DealsListFragment();
        newFrag.setArguments(bundleForCategories);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, newFrag, "DealsListFragment");

        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Shared by the ListView "exhibitors" row and the exhibitors button, and follows the same
     * replace-and-back-stack pattern as the deals opener.
     */
    void createFragmentOnBtnExhibitorPressed() {
        Bundle bundleForCategories = new Bundle();
        bundleForCategories.putString("categoryType", "exhibitorCategoryList");
        bundleForCategories.putString("title", getResources().getString(R.string.title_actionbar_exhibitors));
        Fragment newFrag = new ExhibitorsListFragment();
        newFrag.setArguments(bundleForCategories);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, newFrag, "ExhibitorsListFragment");

        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Returns a FavouritesFragment that is not yet attached; the caller commits it. The ListView
     * path tags it "MyScheduleFragment", while the image-button listener builds its own instance
     * tagged "FavouritesFragment".
     */
    Fragment createMyScheduleFragment() {
        Bundle bundleForTitle = new Bundle();
        bundleForTitle.putString("title", getResources().getString(R.string.title_actionbar_favourite));
        Fragment newFrag = new FavouritesFragment();
        newFrag.setArguments(bundleForTitle);
        return newFrag;
    }

    /**
     * Returns an unattached TreasureHuntListFragment with a category type and title. The
     * grid-button listener builds its own instance with no title argument.
     */
    Fragment createTreasureHuntFragment() {
        Bundle bundleForTitle = new Bundle();
        bundleForTitle.putString("categoryType", "categoryList");
        bundleForTitle.putString("title", getResources().getString(R.string.title_actionbar_treasureHunt));
        Fragment newFrag = new TreasureHuntListFragment();
        newFrag.setArguments(bundleForTitle);
        return newFrag;
    }

    // implementation for the button and image button dashboard configurations
    private void setButtonDashboardListeners(final boolean isButtonRatherThanImageButton) {

        // The boolean only decides which layout-specific buttons get listeners; the listeners set
        // up after the second block are shared and need their views in both grid layouts.
        if (isButtonRatherThanImageButton) {
            btnTreasureHunt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only categoryType is passed, so this fragment gets no "title", unlike the
                    // one from createTreasureHuntFragment.
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryType", "categoryList");

                    Fragment newFrag = new TreasureHuntListFragment();
                    newFrag.setArguments(bundle);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, newFrag, "TreasureHuntListFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }

        if (!isButtonRatherThanImageButton) {
            btnFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundleForTitle = new Bundle();
                    bundleForTitle.putString("title", getResources().getString(R.string.title_actionbar_favourite));
                    Fragment newFrag = new FavouritesFragment();
                    newFrag.setArguments(bundleForTitle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, newFrag, "FavouritesFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });

            btnOrders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // No fragment transaction is made here: the static
                    // MyShowFragment.mCurrentSelection is written first, then action bar
                    // navigation item 2 is selected.
                    MyShowFragment.mCurrentSelection = MyShowFragment.Consts.MY_ORDER;
                    getSupportActionBar().setSelectedNavigationItem(2);
                }
            });
            btnSpecials.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is checked again at click time, so the button does nothing while
                    // has_special_deal is false.
                    boolean bHasSpecialDeal = getResources().getBoolean(R.bool.has_special_deal);
                    if (bHasSpecialDeal) {
                        Bundle bundleForSpecials = new Bundle();
                        bundleForSpecials.putString("categoryType", "specialCategoryList");
                        Fragment newFrag  = new DealsListFragment();
                        newFrag.setArguments(bundleForSpecials);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_container, newFrag, "DealsListFragment");
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            });

            btnSpeakers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent newActivity = new Intent(getActivity(), AgendaActivity.class);
                    Bundle bundleForMyOrders = new Bundle();
                    bundleForMyOrders.putString("title", getResources().getString(R.string.title_actionbar_speakers));
                    bundleForMyOrders.putString(Constants.arguments.fragmentNameKey, Constants.arguments.speaker);
                    newActivity.putExtras(bundleForMyOrders);
                    startActivity(newActivity);
                }
            });
        }

        // The deals and exhibitors buttons reuse the same helpers as the ListView rows, so both
        // dashboards open identical screens.
        btnDealsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                createFragmentOnBtnDealPressed();
            }
        });

        btnExhibitors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFragmentOnBtnExhibitorPressed();
            }
        });

        // Opens the sessions content in AgendaActivity, but with the what's-on title rather than
        // the sessions title used by the ListView row.
        buttonWhatsOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newActivity = new Intent(getActivity(), AgendaActivity.class);
                Bundle bundleForMyOrders = new Bundle();
                bundleForMyOrders.putString(Constants.arguments.fragmentNameKey, Constants.arguments.sessions);
                bundleForMyOrders.putString("title", getResources().getString(R.string.title_actionbar_what_s_on));

                newActivity.putExtras(bundleForMyOrders);
                startActivity(newActivity);
            }
        });

        buttonShowMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFrag = new MapsListFragment();
                Bundle bun = new Bundle();
                bun.putString("title", getResources().getString(R.string.title_actionbar_maps));
                newFrag.setArguments(bun);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, newFrag, "MapsListFragment");
                ft.addToBackStack(null);
                ft.commit();

            }
        });

        btnCompetitions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment newFrag = new CompetitionsListFragment();

                Bundle bun = new Bundle();
                bun.putString("title", getResources().getString(R.string.title_actionbar_competitions));
                newFrag.setArguments(bun);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, newFrag);
                ft.addToBackStack(null);
                ft.commit();

            }
        });

        // Builds the same WebFragment arguments as the ListView "tickets" row, reading the URL
        // from preferences at click time so a newly stored URL is picked up.
        btnBuyTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);

                Bundle bun = new Bundle();
                bun.putString("web_url", settings.getString("mobile_ticket_url", ""));
                bun.putString("promocode", "true");
                bun.putString("buyTicket", "true");

                bun.putString("title", getResources().getString(R.string.title_actionbar_ticket));

                Fragment newFrag = new WebFragment();
                newFrag.setArguments(bun);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, newFrag);
                ft.addToBackStack(null);
                ft.commit();

            }
        });
    }

}
