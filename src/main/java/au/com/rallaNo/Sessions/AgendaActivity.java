/*
 * Hosts the agenda screens and picks the first one from the launching intent. If the intent
 * carries the id extra that matches the portal version, a location or room detail fragment is
 * opened directly. Otherwise the "fragmentName" extra chooses between a speaker list and a set of
 * action-bar tabs. Each tab wraps a list fragment in a TabSwitchListener, and the intent's "title"
 * extra is passed to every fragment created here. When Utils.IsSessionSpeakerListTopOfStack
 * reports true, the Back key and the Home button both finish this activity and start
 * MainFragmentActivity. The map screen is opened through the detail fragment's callback.
 */
package au.com.rallaNo.Sessions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import au.com.rallaNo.MainFragmentActivity;
import au.com.rallaNo.MapActivity;
import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Fragments.BuildingListFragment;
import au.com.rallaNo.Sessions.Fragments.LocationDetailFragment;
import au.com.rallaNo.Sessions.Fragments.LocationListFragment;
import au.com.rallaNo.Sessions.Fragments.RoomDetailFragment;
import au.com.rallaNo.Sessions.Fragments.RoomListFragment;
import au.com.rallaNo.Sessions.Fragments.SessionListFragment;
import au.com.rallaNo.Sessions.Fragments.SpeakerListFragment;
import au.com.rallaNo.Sessions.Fragments.StreamListFragment;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.TabSwitchListener;
import au.com.rallaNo.util.UiUtil;
import au.com.rallaNo.util.Utils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import org.holoeverywhere.app.Activity;

/**
 * Implements LocationDetailFragment's callback so that fragment can ask the activity to launch the
 * map.
 */
public class AgendaActivity extends Activity implements LocationDetailFragment.IStartMapActivityCallBack {
    private TabSwitchListener tabSwitchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        Fragment nextFragment;
        Bundle bun = null;
        // Detail shortcuts are tried first, and each one returns early, so neither tabs nor the
        // speaker list are built.
        if (getIntent() != null) {
            bun = getIntent().getExtras();

            // Portal version 1 reads "location_id" and version 2 reads "room_id". Any other
            // version, or a missing key, falls through to the fragment-name logic.
            if (Globals.getInstance().getPortal_version() == 1) {
                if (bun != null && bun.containsKey("location_id")) {
                    Bundle arguments = new Bundle();

                    // The incoming key "location_id" is re-stored under the fragment argument key
                    // ("LocationID"), not copied under its own name.
                    arguments.putInt(Constants.arguments.locationId, bun.getInt("location_id"));
                    UiUtil.replaceFragment(getSupportFragmentManager(), new LocationDetailFragment(), arguments);
                    return;
                }
            } else if (Globals.getInstance().getPortal_version() == 2) {
                if (bun != null && bun.containsKey("room_id")) {
                    Bundle arguments = new Bundle();

                    arguments.putInt(Constants.arguments.roomId, bun.getInt("room_id"));
                    UiUtil.replaceFragment(getSupportFragmentManager(), new RoomDetailFragment(), arguments);
                    return;
                }
            }
        }

        // A null fragment name means default launch with tabs. A name matching neither "speaker"
        // nor "sessions" builds nothing and leaves the container empty.
        String argFragmentName = getIntent().getStringExtra(Constants.arguments.fragmentNameKey);
        if (argFragmentName != null) {
            if (argFragmentName.equals(Constants.arguments.speaker)) {
                Bundle frag_bun = new Bundle();

                // Only "title" is forwarded to the speaker list, in a fresh bundle.
                if (getIntent() != null){
                    bun = getIntent().getExtras();
                    if (bun.containsKey("title")) {
                        String title = bun.getString("title");
                        frag_bun.putString("title", title);
                    }
                }

                nextFragment = new SpeakerListFragment();
                nextFragment.setArguments(frag_bun);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, nextFragment);
                // The speaker list goes on the back stack, so the top-of-stack check in onKeyUp
                // and Home decides whether Back pops it or leaves for the main screen.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else if (argFragmentName.equals(Constants.arguments.sessions)) {
                buildActionBar();
            }
        }else{
            buildActionBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Back is intercepted on key release. Returning true stops the default back handling when the
     * main screen has been started instead.
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (Utils.IsSessionSpeakerListTopOfStack(fragmentList)){
                Intent intent = new Intent(this, MainFragmentActivity.class);
                // Finishing before starting MainFragmentActivity keeps this activity off the task
                // stack, so Back from the main screen does not return here.
                finish();
                startActivity(intent);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home item is consumed. Any other item returns false so other handlers may
        // process it.
        boolean eventConsumed = false;
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            eventConsumed = true;
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (Utils.IsSessionSpeakerListTopOfStack(fragmentList)){
                Intent intent = new Intent(this, MainFragmentActivity.class);
                finish();
                startActivity(intent);
            } else{
                // When the special top-of-stack case does not apply, Home acts like Back and pops
                // the fragment back stack or closes the activity.
                onBackPressed();
            }
        }

        return eventConsumed;
    }

    /**
     * Switches the action bar to tab navigation and adds two or three tabs: session and stream in
     * resource-defined order, then a location tab or a room tab plus a building tab.
     */
    private void buildActionBar() {
        Bundle bun;
        Bundle frag_bun = new Bundle();
        ActionBar bar = getSupportActionBar();
        bar.setIcon(R.drawable.icon_custom);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs are added only while the bar holds none, so a second call does not duplicate them.
        if (bar.getTabCount() <= 0) {
            if (getIntent() != null){
                bun = getIntent().getExtras();

                if (bun != null && bun.containsKey("title")) {
                    String title = bun.getString("title");
                    frag_bun.putString("title", title);
                }
            }

            // The boolean resource only swaps the order of the session and stream tabs. Both tabs
            // are always added.
            if (getResources().getBoolean(R.bool.order_session_before_stream)){
                ActionBar.Tab tabSession = bar.newTab().setText(R.string.tab_session);
                org.holoeverywhere.app.Fragment sessionListFragment = new SessionListFragment();
                sessionListFragment.setArguments(frag_bun);
                tabSession.setTabListener(new TabSwitchListener(sessionListFragment));
                bar.addTab(tabSession);

                ActionBar.Tab tabStream = bar.newTab().setText(R.string.tab_feature);
                org.holoeverywhere.app.Fragment streamListFragment = new StreamListFragment();
                streamListFragment.setArguments(frag_bun);
                tabStream.setTabListener(new TabSwitchListener(streamListFragment));
                bar.addTab(tabStream);
            } else {
                ActionBar.Tab tabStream = bar.newTab().setText(R.string.tab_feature);
                org.holoeverywhere.app.Fragment streamListFragment = new StreamListFragment();
                streamListFragment.setArguments(frag_bun);
                tabStream.setTabListener(new TabSwitchListener(streamListFragment));
                bar.addTab(tabStream);

                ActionBar.Tab tabSession = bar.newTab().setText(R.string.tab_session);
                org.holoeverywhere.app.Fragment sessionListFragment = new SessionListFragment();
                sessionListFragment.setArguments(frag_bun);
                tabSession.setTabListener(new TabSwitchListener(sessionListFragment));
                bar.addTab(tabSession);
            }
            // Version 1 gets a single location tab. Every other version gets a room tab followed
            // by a location tab backed by BuildingListFragment.
            if (Globals.getInstance().getPortal_version() == 1) {
                ActionBar.Tab tabLocation = bar.newTab().setText(R.string.tab_location);
                org.holoeverywhere.app.Fragment locationListFragment = new LocationListFragment();
                locationListFragment.setArguments(frag_bun);
                tabLocation.setTabListener(new TabSwitchListener(locationListFragment));
                bar.addTab(tabLocation);
            }else{
                // tab for room
                ActionBar.Tab tabRoom = bar.newTab().setText(R.string.tab_room);
                org.holoeverywhere.app.Fragment roomListFragment = new RoomListFragment();
                roomListFragment.setArguments(frag_bun);
                tabRoom.setTabListener(new TabSwitchListener(roomListFragment));
                bar.addTab(tabRoom);

                ActionBar.Tab tabLocation = bar.newTab().setText(R.string.tab_location);
                // "ListType" is put into frag_bun before it is handed to the building list
                // fragment.
                frag_bun.putString("ListType", "full");
                org.holoeverywhere.app.Fragment buildingListFragment = new BuildingListFragment();
                buildingListFragment.setArguments(frag_bun);
                tabLocation.setTabListener(new TabSwitchListener(buildingListFragment));
                bar.addTab(tabLocation);
            }
        }
    }

    /**
     * Forwards every extra from the fragment's bundle to MapActivity unchanged.
     */
    @Override
    public void startMapActivity(Bundle mapBundle) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtras(mapBundle);
        startActivity(intent);
    }
}
