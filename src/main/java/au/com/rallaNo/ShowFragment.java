/*
 * Builds the show's home dashboard in one of three layouts, chosen by resource flags: a list, a
 * grid of buttons or a grid of image buttons, with the list as the fallback. On creation it logs a
 * "Show Menu" event to Flurry and to EventsTracker, loads a full-screen background bitmap and
 * applies stored treasure-hunt settings. Each list row or grid button either replaces the fragment
 * in R.id.fragment_container, pushing the change onto the back stack so Back returns here, or
 * starts AgendaActivity. The list layout keeps three parallel lists (labels, icons, keys) that
 * initListViewData fills before setListViewAdapter reads them. onStart sets up the host activity's
 * action bar and shows a user type picker while no user types have been saved.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.rallaNo.Serializer.StreamSerializer;
import au.com.rallaNo.Sessions.AgendaActivity;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.StreamDetailFragment;
import au.com.rallaNo.View.UserType.UserTypePicker;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Stream;
import au.com.rallaNo.util.BitmapUtils;
import au.com.rallaNo.util.EntityHelper;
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

public class ShowFragment extends Fragment {
    private static final String TAG = "ShowFragment";
    /**
     * The button fields are bound only by the grid layouts and stay null in the list layout. The
     * plain button grid binds btnTreasureHunt but not btnSpecials, btnFav, btnOrders or
     * btnSpeakers; the image-button grid binds those four but not btnTreasureHunt.
     */
    private View btnDealsButton;
    private View btnExhibitors;
    private View btnOrders;
    private View btnCompetitions;
    private View buttonWhatsOn;
    private View buttonShowMap;
    private View btnBuyTickets;
    private View btnTreasureHunt;
    private LinearLayout row3;
    private LinearLayout row4;
    private View btnSpecials;
    private View btnFav;
    private View btnSpeakers;
    /**
     * Analytics parameters sent to Flurry with the "Show Menu" event; rebuilt on every
     * onCreateView.
     */
    private Map<String, String> mParameters;

    /**
     * Background image decoded in onCreateView. This fragment owns it and recycles it in
     * onDestroy.
     */
    private Bitmap mBitmap;
    private ImageView mImageViewBackground;

    /**
     * Present only when a list layout is inflated; otherwise stays null.
     */
    private ListView mDashboardMenuListView;
    /**
     * The three lists are parallel: index i in each describes the same row. They are kept the same
     * length by adding to all three together in initListViewData.
     */
    private ArrayList<String> mDashboardItems;
    private ArrayList<Integer> mDashboardItemIcons;
    private ArrayList<String> mDashboardItemKeys;


    public ShowFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        mParameters = new HashMap<String, String>();
        mParameters.clear();
        // The email defaults to an empty string when none is stored, so Flurry then receives ""
        // for Email.
        SharedPreferences mPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String mEmail = mPref.getString("email", "");
        // The integer event id is turned into a String by concatenating it with an empty string,
        // because the parameter map only holds strings.
        mParameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
        mParameters.put("Email", mEmail);

        FlurryAgent.logEvent("Show Menu", mParameters);

        Map<String, String> parameter = new HashMap<String, String>();
        // EventsTracker is obtained as a shared instance from the application. The menu is not a
        // specific entity, so entity_name and entity_id are sent as empty strings.
        EventsTracker mEventsTracker = EventsTracker.getInstance((Application)(getActivity().getApplication()));
        parameter.put("entity_type", "Show Menu");
        parameter.put("entity_name", "");
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", "");
        mEventsTracker.Log(parameter);

        // The flags are checked in order and the first true one wins. If both useListViewDashboard
        // and useButtonViewDashboard are true, the list layout is used.
        if (getResources().getBoolean(R.bool.useListViewDashboard)) {
            //Proforma list view
            rootView = inflater.inflate(R.layout.fragment_show_listview, container, false);
            mDashboardMenuListView = (ListView)rootView.findViewById(R.id.dashboardItems);

            // Only the configured list branch sets this dark background; the fallback list branch
            // keeps whatever the layout defines.
            mDashboardMenuListView.setBackgroundColor(Color.rgb(44, 41, 42));
            // initListViewData must run before setListViewAdapter, because the adapter and the
            // click listener read the three lists, which would still be null.
            initListViewData();
            setListViewAdapter();
        } else if (getResources().getBoolean(R.bool.useButtonViewDashboard)) {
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

            // Passing true wires the treasure hunt button. It must come after the findViewById
            // calls, because the listener setup dereferences these fields directly.
            setButtonDashboardListeners(true);
        } else if (getResources().getBoolean(R.bool.useImageButtonViewDashboard)) {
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

            // Passing false wires the favourites, orders, specials and speakers buttons that only
            // this layout binds.
            setButtonDashboardListeners(false);
        } else {
            //Just in case
            //Proforma list view
            rootView = inflater.inflate(R.layout.fragment_show_listview, container, false);
            mDashboardMenuListView = (ListView)rootView.findViewById(R.id.dashboardItems);

            initListViewData();
            setListViewAdapter();
        }

        // A null check is needed because the list layouts never assign these buttons. INVISIBLE
        // hides a button but keeps its space in the grid row.
        if (buttonWhatsOn != null) {
            if (getResources().getBoolean(R.bool.enable_session)) {
                buttonWhatsOn.setVisibility(View.VISIBLE);
            } else {
                buttonWhatsOn.setVisibility(View.INVISIBLE);
            }
        }
        if (buttonShowMap != null) {
            if (getResources().getBoolean(R.bool.enable_map)) {
                buttonShowMap.setVisibility(View.VISIBLE);
            } else {
                buttonShowMap.setVisibility(View.INVISIBLE);
            }
        }

        // Relies on every one of the three layouts containing an imageViewBackground view;
        // otherwise the next lines fail.
        mImageViewBackground = (ImageView)rootView.findViewById(R.id.imageViewBackground);
        mBitmap = BitmapUtils.readBitMap(rootView.getContext(), R.drawable.home_screen);
        mImageViewBackground.setImageBitmap(mBitmap);

        // Runs after all views are bound, so it can reach btnTreasureHunt when the button grid is
        // in use.
        PrepareControls();

        return rootView;
    }

    @Override
    public void onStart() {
        // The title, home-button and hide calls cast the host to MainFragmentActivity without a
        // check. Only the picker below tests the type first.
        super.onStart();
        ((MainFragmentActivity)getActivity()).setActionBarTitle(getString(R.string.app_name_long));
        ((MainFragmentActivity)getActivity()).setActionBarHomeButton(false);
        ((MainFragmentActivity)this.getActivity()).hideExtraButtons();


        // Add UI when first time enter into screen, User Type selector
        String selectedUserTypes = SharedPreferenceHelper.GetString(this.getActivity().getApplicationContext(), Constants.spKey.selectedUserTypes);
        // An empty stored value means no user type has been chosen yet, so the picker is handed to
        // the activity through setmAlert. Once a value is saved, later starts skip this.
        if (selectedUserTypes.equalsIgnoreCase("")) {
            if (this.getActivity() instanceof MainFragmentActivity) {
                ((MainFragmentActivity)this.getActivity()).setmAlert(new UserTypePicker(this.getActivity()));
            }

        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        // Recycles the background bitmap read in onCreateView. The isRecycled check prevents
        // recycling the same bitmap twice.
        if (mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();
    }

    /**
     * Disables the treasure hunt button only when both preference keys exist and the enabled value
     * is anything other than "1". For example, "0" disables it and "1" leaves it enabled. If
     * either key is missing, the button is left unchanged.
     */
    private void PrepareControls() {
        SharedPreferences set = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String sTreasureHuntEnable = set.getString("treasureHuntEnabled", null);
        String sTreasureId = set.getString("treasureHuntId", null);
        if (sTreasureHuntEnable != null && sTreasureId != null) {
            // The treasure hunt button only exists in the button dashboard layout
            if (!sTreasureHuntEnable.equals("1") && btnTreasureHunt != null) {
                btnTreasureHunt.setEnabled(false);
            }
        }

    }



    /**
     * For list view
     */
    private void initListViewData() {
        // Fresh lists are built on each call, and the order of the adds fixes the row order. For
        // example, with only enable_map true among the optional flags, the rows are Deals 0,
        // Exhibitors 1, Map 2, Features 3, Competitions 4.
        mDashboardItems = new ArrayList<String>();
        mDashboardItemIcons = new ArrayList<Integer>();
        mDashboardItemKeys = new ArrayList<String>();

        boolean hasSpecialDeal = getResources().getBoolean(R.bool.has_special_deal);
        if (hasSpecialDeal) {
            mDashboardItems.add(getResources().getString(R.string.button_label_specials));
            mDashboardItemKeys.add("specials");
            mDashboardItemIcons.add(R.drawable.icon_show_specials);
        }

        // Deals, Exhibitors, the sessions row and Competitions are added unconditionally. Only
        // specials, map, speakers, treasure hunt and tickets depend on resource flags.
        mDashboardItems.add(getResources().getString(R.string.button_label_deals));
        mDashboardItemKeys.add("products");
        mDashboardItemIcons.add(R.drawable.icon_deals);

        mDashboardItems.add(getResources().getString(R.string.button_label_exhibitors));
        mDashboardItemKeys.add("exhibitors");
        mDashboardItemIcons.add(R.drawable.icon_exhibitors);

        boolean enableShowMap = getResources().getBoolean(R.bool.enable_map);
        if (enableShowMap) {
            mDashboardItems.add(getResources().getString(R.string.button_label_map));
            mDashboardItemKeys.add("map");
            mDashboardItemIcons.add(R.drawable.icon_map_flag);
        }

        mDashboardItems.add(getResources().getString(R.string.button_label_features));
        mDashboardItemKeys.add("sessions");
        mDashboardItemIcons.add(R.drawable.icon_home_agenda);

        boolean enableSpeaker = getResources().getBoolean(R.bool.enable_speaker);
        if (enableSpeaker) {
            mDashboardItems.add(getResources().getString(R.string.button_label_speakers));
            mDashboardItemKeys.add("speakers");
            mDashboardItemIcons.add(R.drawable.icon_whatson);
        }

        // This label is a literal, not a string resource, unlike most rows; so is "Treasure Hunt"
        // below.
        mDashboardItems.add("Competitions");
        mDashboardItemKeys.add("competitions");
        mDashboardItemIcons.add(R.drawable.icon_competitions);

                boolean enableTreasureHunt = getResources().getBoolean(R.bool.enable_treasure_hunt);
                if (enableTreasureHunt) {
                    mDashboardItems.add("Treasure Hunt");
                    mDashboardItemKeys.add("treasure_hunt");
                    mDashboardItemIcons.add(R.drawable.icon_home_treasurehunt);
                }

                boolean enableBuyTicket = getResources().getBoolean(R.bool.enable_buy_ticket);
                if (enableBuyTicket) {
                    mDashboardItems.add(getResources().getString(R.string.button_buy_tickets));
                    mDashboardItemKeys.add("tickets");
                    mDashboardItemIcons.add(R.drawable.icon_ticket);
                }
    }

    private void setListViewAdapter() {
        // The adapter is backed by mDashboardItems and fills android.R.id.text1. The getView
        // override adds the icon and the optional typeface for the same position.
        ArrayAdapter<String> mDashboardItemsListAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.proforma_dashboard_item, android.R.id.text1, mDashboardItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);

                // The icon is looked up by the row's position in the parallel icon list, so it
                // matches the label at that index.
                iconImageView.setImageDrawable(getResources().getDrawable(mDashboardItemIcons.get(position)));
                // A custom typeface is applied only when Globals holds one; otherwise the item
                // layout's default font remains.
                if (Globals.getInstance().getCustomizeTtf() != null) {
                    textView.setTypeface(Globals.getInstance().getCustomizeTtf());
                }

                textView.setText(mDashboardItems.get(position));
                return view;
            }
        };

        mDashboardMenuListView.setAdapter(mDashboardItemsListAdapter);
        mDashboardMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row's key is found by position and matched case-insensitively. A key with no
                // matching branch makes the click do nothing.
                String itemKey = mDashboardItemKeys.get(position);
                if (itemKey.equalsIgnoreCase("map")) {
                    // Map row: shows MapsListFragment with a title argument. It is added to the
                    // back stack so Back returns to this dashboard.
                    FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                    Bundle bun = new Bundle();
                    bun.putString("title", getResources().getString(R.string.title_actionbar_maps));
                    Fragment mapListFragment = new MapsListFragment();
                    mapListFragment.setArguments(bun);
                    FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                    mgrTransaction.replace(R.id.fragment_container, mapListFragment, "MapsListFragment");
                    mgrTransaction.addToBackStack(null);
                    mgrTransaction.commit();
                } else if (itemKey.equalsIgnoreCase("products")) {
                    // Streams are loaded filtered by the current user types. The first one named
                    // exactly "Offers" (case-sensitive) is opened.
                    ArrayList<Stream> streams = StreamSerializer.getStreams(getActivity().getApplicationContext(), null, null, false, EntityHelper.GetUserTypes(getActivity()));
                    Stream myStream = null;
                    for (Stream s : streams) {
                        if (s.name.equals("Offers")) {
                            myStream = s;
                            break;
                        }
                    }

                    Fragment fragment;
                    Bundle bundle = new Bundle();
                    // With no "Offers" stream, an empty-list fragment is shown instead. Both cases
                    // are committed under the "StreamDetailFragment" tag.
                    if (myStream != null) {
                        fragment = new StreamDetailFragment();
                        bundle.putInt(Constants.arguments.streamId, myStream.Id);
                        bundle.putBoolean("fromMainActivity", true);
                        fragment.setArguments(bundle);
                    } else {
                        // This one will render Empty list string
                        fragment = EmptyListFragment.newInstance(null, null);
                    }

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.fragment_container, fragment, "StreamDetailFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (itemKey.equalsIgnoreCase("specials")) {
                    // In the list layout the specials row opens CollectionCategoryFragment. The
                    // image-button grid's specials button opens DealsListFragment instead.
                    Fragment fragment = new CollectionCategoryFragment();

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.fragment_container, fragment, "CollectionCategoryFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (itemKey.equalsIgnoreCase("sessions")) {
                    // Sessions and speakers start AgendaActivity rather than replacing a fragment.
                    // The fragmentNameKey extra tells it which screen to show.
                    Intent sesssionAgendaIntent = new Intent(getActivity(), AgendaActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.arguments.fragmentNameKey, Constants.arguments.sessions);
                    bundle.putString("title", getResources().getString(R.string.title_actionbar_sessions));
                    sesssionAgendaIntent.putExtras(bundle);
                    startActivity(sesssionAgendaIntent);
                } else if (itemKey.equalsIgnoreCase("speakers")) {
                    Intent speakerIntent = new Intent(getActivity(), AgendaActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.arguments.fragmentNameKey, Constants.arguments.speaker);
                    bundle.putString("title", getResources().getString(R.string.title_actionbar_speakers));
                    speakerIntent.putExtras(bundle);
                    startActivity(speakerIntent);
                } else if (itemKey.equalsIgnoreCase("exhibitors")) {
                    FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                    Bundle bun = new Bundle();
                    // The "exhibitorCategoryList" category type is the same value the grid's
                    // exhibitors button sends.
                    bun.putString("categoryType", "exhibitorCategoryList");
                    bun.putString("title", getResources().getString(R.string.title_actionbar_exhibitors));
                    Fragment exhibitorListFragment = new ExhibitorsListFragment();
                    exhibitorListFragment.setArguments(bun);
                    FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                    mgrTransaction.replace(R.id.fragment_container, exhibitorListFragment, "ExhibitorsListFragment");
                    mgrTransaction.addToBackStack(null);
                    mgrTransaction.commit();
                } else if (itemKey.equalsIgnoreCase("tickets")) {
                    // The ticket URL comes from preferences and is "" if never stored. The flags
                    // are passed as the strings "true", not as booleans.
                    SharedPreferences set = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                    String sMobileTicketUrl = set.getString("mobile_ticket_url", "");

                    Bundle bun = new Bundle();
                    bun.putString("web_url", sMobileTicketUrl);
                    bun.putString("promocode", "true");
                    bun.putString("buyTicket", "true");
                    bun.putString("title", getResources().getString(R.string.title_actionbar_ticket));
                    Fragment webFragment = new WebFragment();
                    webFragment.setArguments(bun);
                    FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                    FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                    // No tag is given here, unlike the other transactions, so this fragment cannot
                    // be found later by tag.
                    mgrTransaction.replace(R.id.fragment_container, webFragment);
                    mgrTransaction.addToBackStack(null);
                    mgrTransaction.commit();
                } else if (itemKey.equalsIgnoreCase("treasure_hunt")) {
                    FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                    Bundle bun = new Bundle();
                    // The list version passes a title for the treasure hunt screen; the grid
                    // button below passes only the category type.
                    bun.putString("categoryType", "categoryList");
                    bun.putString("title", getResources().getString(R.string.title_actionbar_treasureHunt));
                    Fragment treasureHuntListFragment = new TreasureHuntListFragment();
                    treasureHuntListFragment.setArguments(bun);
                    FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                    mgrTransaction.replace(R.id.fragment_container, treasureHuntListFragment, "TreasureHuntListFragment");
                    mgrTransaction.addToBackStack(null);
                    mgrTransaction.commit();
                } else if (itemKey.equalsIgnoreCase("competitions")) {
                    // Competitions is also committed without a tag; the title comes from a
                    // resource, while the row label is a literal.
                    Fragment competitionFragment = new CompetitionsListFragment();
                    Bundle bun = new Bundle();
                    bun.putString("title", getResources().getString(R.string.title_actionbar_competitions));
                    competitionFragment.setArguments(bun);
                    FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                    FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                    mgrTransaction.replace(R.id.fragment_container, competitionFragment);
                    mgrTransaction.addToBackStack(null);
                    mgrTransaction.commit();
                }
            }
        });
    }

    /**
     * For Button View
     */
    private void setButtonDashboardListeners(boolean isButtonRatherThanImageButton) {
        // true means the plain button grid and wires only treasure hunt; false wires favourites,
        // orders, specials and speakers. The listeners after this block are set for both grids, so
        // both layouts must contain those six views, or a null dereference follows.
        if (isButtonRatherThanImageButton) {
            btnTreasureHunt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("categoryType", "categoryList");

                    Fragment fragment = new TreasureHuntListFragment();
                    fragment.setArguments(bundle);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    ft.replace(R.id.fragment_container, fragment, "TreasureHuntListFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        } else {
            btnFav.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                    Bundle bun = new Bundle();
                    bun.putString("title", getResources().getString(R.string.title_actionbar_favourite));
                    Fragment newFragment = new FavouritesFragment();
                    newFragment.setArguments(bun);
                    FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                    mgrTransaction.replace(R.id.fragment_container, newFragment, "FavouritesFragment");
                    mgrTransaction.addToBackStack(null);
                    mgrTransaction.commit();
                }
            });

            btnOrders.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The selection is set before the navigation item changes to My Show (index 1).
                    MyShowFragment.mCurrentSelection = MyShowFragment.Consts.MY_ORDER;
                    // Index 1 is the My Show navigation item. Selecting it switches the action bar
                    // navigation instead of pushing a fragment, so nothing is added to the back
                    // stack here.
                    getSupportActionBar().setSelectedNavigationItem(1);
                }
            });

            btnSpecials.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The flag is re-read on every click. When has_special_deal is false, the
                    // button stays visible but a tap does nothing.
                    boolean hasSpecialDeal = getResources().getBoolean(R.bool.has_special_deal);
                    if (hasSpecialDeal) {
                        FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                        Bundle bun = new Bundle();
                        bun.putString("categoryType", "specialCategoryList");
                        Fragment dealsListFrag = new DealsListFragment();
                        dealsListFrag.setArguments(bun);
                        FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                        mgrTransaction.replace(R.id.fragment_container, dealsListFrag, "DealsListFragment");
                        mgrTransaction.addToBackStack(null);
                        mgrTransaction.commit();
                    }
                }
            });

            btnSpeakers.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Same target as the list's speakers row: AgendaActivity with the speaker
                    // fragment key.
                    Intent i = new Intent(getActivity(), AgendaActivity.class);
                    Bundle bun = new Bundle();
                    bun.putString("title", getResources().getString(R.string.title_actionbar_speakers));
                    bun.putString(Constants.arguments.fragmentNameKey, Constants.arguments.speaker);
                    i.putExtras(bun);
                    startActivity(i);
                }
            });
        }

        // Deals and specials both open DealsListFragment. Only the categoryType argument tells
        // them apart: "categoryList" here, "specialCategoryList" for specials.
        btnDealsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                Bundle bun = new Bundle();
                bun.putString("categoryType", "categoryList");
                bun.putString("title", getResources().getString(R.string.title_actionbar_deals));
                Fragment dealsListFrag = new DealsListFragment();
                dealsListFrag.setArguments(bun);
                FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                mgrTransaction.replace(R.id.fragment_container, dealsListFrag, "DealsListFragment");
                mgrTransaction.addToBackStack(null);
                mgrTransaction.commit();
            }
        });

        btnExhibitors.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                Bundle bun = new Bundle();
                bun.putString("categoryType", "exhibitorCategoryList");
                bun.putString("title", getResources().getString(R.string.title_actionbar_exhibitors));
                Fragment newFragment = new ExhibitorsListFragment();
                newFragment.setArguments(bun);
                FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                mgrTransaction.replace(R.id.fragment_container, newFragment, "ExhibitorsListFragment");
                mgrTransaction.addToBackStack(null);
                mgrTransaction.commit();
            }
        });

        // Opens the same sessions screen as the list's sessions row, but with the "what's on"
        // title resource.
        buttonWhatsOn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getActivity(), AgendaActivity.class);
                Bundle bun = new Bundle();
                bun.putString(Constants.arguments.fragmentNameKey, Constants.arguments.sessions);
                bun.putString("title", getResources().getString(R.string.title_actionbar_what_s_on));
                i.putExtras(bun);
                startActivity(i);
            }
        });

        // The listener is set even when enable_map hid this button in onCreateView; an invisible
        // view receives no taps.
        buttonShowMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Fragment newFragment = new MapsListFragment();
                Bundle bun = new Bundle();
                bun.putString("title", getResources().getString(R.string.title_actionbar_maps));
                newFragment.setArguments(bun);
                FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                mgrTransaction.replace(R.id.fragment_container, newFragment, "MapsListFragment");
                mgrTransaction.addToBackStack(null);
                mgrTransaction.commit();
            }
        });

        btnCompetitions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Fragment competitionFragment = new CompetitionsListFragment();
                Bundle bun = new Bundle();
                bun.putString("title", getResources().getString(R.string.title_actionbar_competitions));

                competitionFragment.setArguments(bun);
                FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                mgrTransaction.replace(R.id.fragment_container, competitionFragment);
                mgrTransaction.addToBackStack(null);
                mgrTransaction.commit();
            }
        });

        // Same flow as the list's tickets row: reads the stored ticket URL and opens WebFragment
        // without a tag.
        btnBuyTickets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SharedPreferences set = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                String sMobileTicketUrl = set.getString("mobile_ticket_url", "");

                Bundle bun = new Bundle();
                bun.putString("web_url", sMobileTicketUrl);
                bun.putString("promocode", "true");
                bun.putString("buyTicket", "true");
                bun.putString("title", getResources().getString(R.string.title_actionbar_ticket));
                Fragment webFragment = new WebFragment();
                webFragment.setArguments(bun);
                FragmentManager mgrIntoActivitySwitcher = getFragmentManager();
                FragmentTransaction mgrTransaction = mgrIntoActivitySwitcher.beginTransaction();
                mgrTransaction.replace(R.id.fragment_container, webFragment);
                mgrTransaction.addToBackStack(null);
                mgrTransaction.commit();
            }
        });
    }
}
