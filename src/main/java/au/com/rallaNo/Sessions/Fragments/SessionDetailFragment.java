/*
 * Shows the detail screen for one session. onCreateView loads the session by the id in the
 * fragment arguments, attaches its location (portal version 1) or its room (any other version),
 * and inflates the layout, which it keeps in mView. onStart then fills that view from mSession:
 * the text fields, the per-duration favourite slots (version 2 only), the image, the schedule,
 * share, note and locate buttons, and the speaker, location or room, stream and schedule lists.
 * The locate button builds mMapBundle and hands off to openMap, which starts MapActivity with it.
 * If no session is found, onStart returns before binding anything, so the layout stays as
 * inflated.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import au.com.rallaNo.MapActivity;
import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.LocationSerializer;
import au.com.rallaNo.Serializer.RoomSerializer;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Sessions.Adapters.LocationListAdapter;
import au.com.rallaNo.Sessions.Adapters.RoomListAdapter;
import au.com.rallaNo.Sessions.Adapters.SessionListAdapter;
import au.com.rallaNo.Sessions.Adapters.SimpleSpeakerListAdapter;
import au.com.rallaNo.Sessions.Adapters.StreamListAdapter;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.dialog.ShareDialogFragment;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Location;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Speaker;
import au.com.rallaNo.entity.Stream;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class SessionDetailFragment extends Fragment {

    /**
     * Loaded in onCreateView and read by onStart and by every click handler. It is null when the
     * id matched no session, and in that case onStart binds nothing.
     */
    private Session mSession;
    /**
     * Root of the inflated layout, kept so that onStart can look up child views after onCreateView
     * has returned.
     */
    private View mView;
    /**
     * Built fresh by the locate button's handler just before openMap reads it. It stays null until
     * that button is tapped while a location or room is present.
     */
    private Bundle mMapBundle;

    private ImageButton mShareButton;
    private ImageButton mRequestNote;
    /**
     * Container of the note button, shown in onStart only when the session has a note.
     */
    private View buttonBrochure_container;
    /**
     * Map button container; its visibility follows the enable_map boolean resource.
     */
    private View buttonMap_container;

    public SessionDetailFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UiUtil.SetDateTimeFilterExtraParam(null, null);
        Bundle arguments = getArguments();
        // The caller must supply arguments that hold the session id under
        // Constants.arguments.sessionId, because they are read here without a null check.
        int sessionId = arguments.getInt(Constants.arguments.sessionId);

        // Get session time, location, name, etc.
        mSession = SessionSerializer.getSession(getActivity().getApplicationContext(), sessionId);

        //Instantiate the room or location object depending on portal version
        if(mSession == null){
            // Nothing to attach when no session was found; onStart binds nothing in that case.
        }else if(Globals.getInstance().getPortal_version() == 1){
            // Version 1 links a session to a location through LocationId. The result may be null,
            // and the binding and locate code later check for that.
            mSession.location = LocationSerializer.getLocation(getActivity().getApplicationContext(), mSession.LocationId);
        }else{
            // Any version other than 1 links to a room through RoomId. onStart builds duration
            // slots only for version 2, so other versions get the room but no slots.
            mSession.room = RoomSerializer.getRoom(getActivity().getApplicationContext(), mSession.RoomId);
        }


        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_session_detail, container, false);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guards against a missing session, since every line below dereferences mSession.
        if (mSession == null)
            return;

        UiUtil.bindTextView((TextView) mView.findViewById(R.id.name), mSession.Name);
        UiUtil.bindTextView(mView, R.id.timeBox, R.id.sessionTime, EntityHelper.getSessionTime(mSession));
        UiUtil.bindTextView(mView, R.id.dayBox, R.id.sessionDay, mSession.StartDateTime.toLocaleString());
        // Shows the name of whichever object onCreateView attached for this version; if that
        // object is null, bindTextView is passed a null name.
        if(Globals.getInstance().getPortal_version() == 1) {
            UiUtil.bindTextView(mView, R.id.locationBox, R.id.sessionLocate, mSession.location != null ? mSession.location.Name : null);
        } else {
            UiUtil.bindTextView(mView, R.id.locationBox, R.id.sessionLocate, mSession.room != null ? mSession.room.Name : null);
        }
        UiUtil.bindTextView((TextView) mView.findViewById(R.id.txtDesc), mSession.Description);
        LinearLayout ll_vertical_timeContainer = (LinearLayout) mView.findViewById(R.id.ll_times);

        LinearLayout ll_horizontal_oneLine_timeContainer =null;
        // One LayoutParams instance with half_padding margins on all sides is shared by every slot
        // TextView added below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int marginPx = (int) getResources().getDimension(R.dimen.half_padding);
        params.setMargins(marginPx, marginPx, marginPx, marginPx);

        TextView tv;
        // Clears earlier slots so that a repeated onStart, such as on returning to the fragment,
        // does not add a second set.
        ll_vertical_timeContainer.removeAllViews();
        if (Globals.getInstance().getPortal_version() == 2) {
            // Each duration becomes one tappable slot. For example, 6 durations create rows at i =
            // 0 and i = 4, which hold 4 and 2 slots.
            for (int i = 0; i< mSession.durations.size(); i++){

                // four time slots per row
                if (i % 4 == 0){
                    // A new row is created only when i is a multiple of 4. Because the first pass
                    // has i = 0, a row always exists before the addView at the end of the loop
                    // body.
                    ll_horizontal_oneLine_timeContainer = new LinearLayout(getActivity().getApplicationContext());
                    ll_vertical_timeContainer.addView(ll_horizontal_oneLine_timeContainer,
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                tv = new TextView(getActivity().getApplicationContext());
                Context ctx = getActivity().getApplicationContext();
                // The duration id travels in the view's tag so the click listener knows which
                // duration was tapped; it is read back with an (int) cast.
                tv.setTag(mSession.durations.get(i).id);

                // The starting colour reflects the stored favourite state: highlight_blue when the
                // duration is favourited, light_gray otherwise.
                if (mSession.IsFavoritedPortalVersionTwo(ctx,  mSession.durations.get(i).id)) {
                    tv.setBackgroundResource(R.color.highlight_blue);
                }
                else {
                    tv.setBackgroundResource(R.color.light_gray);
                }

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On each tap the stored state is checked, not the colour, and the
                        // favourite for the tagged duration is then removed or added. The tapped
                        // view is handed to the Session method along with the id.
                        Context ctx = getActivity().getApplicationContext();
                        //toggle favorite session duration

                        if (mSession.IsFavoritedPortalVersionTwo(ctx, (int)v.getTag())) {
                            mSession.removeFavoritePortalVersionTwo(ctx, (int)v.getTag(), v);
                        }
                        else {
                            mSession.addFavoritePortalVersionTwo(ctx, (int)v.getTag(), v);
                        }

                    }
                });

                // The same half_padding value used for the margins also sets the inner padding of
                // the slot and its row.
                marginPx = (int) getResources().getDimension(R.dimen.half_padding);
                tv.setPadding(marginPx, marginPx, marginPx, marginPx);

                ll_horizontal_oneLine_timeContainer.addView(tv, params);
                ll_horizontal_oneLine_timeContainer.setPadding(marginPx, marginPx, marginPx, marginPx);

                // An all-day duration shows the alldayevent string instead of a start time.
                if(mSession.durations.get(i).is_all_day){
                    tv.setText(getResources().getString(R.string.alldayevent));
                }else{
                    tv.setText(mSession.durations.get(i).start_time_hh_mm_a);
                }
            }
        }


        // Logs a view of this session on every onStart, so returning to the fragment logs it
        // again.
        EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("entity_type", "session");
        parameter.put("entity_name", mSession.Name);
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", String.valueOf(mSession.Id));
        tracker.Log(parameter);

        View imageBox = mView.findViewById(R.id.imageBox);
        ProgressBar pbar = (ProgressBar) mView.findViewById(R.id.imgLoadProgress);
        ImageView imageView = (ImageView) mView.findViewById(R.id.sessionImage);

        // Update session image
        if (TextUtils.isEmpty(mSession.ImageUrl)){
            // With no image URL, the progress bar is hidden and the default_speaker drawable is
            // shown. Otherwise bindImage receives the image view, the progress bar and the image
            // box.
            pbar.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.default_speaker);
        } else {
            UiUtil.bindImage(getActivity(), mSession.ImageUrl, imageView, pbar, imageBox, 0, 0);
        }

        mShareButton = (ImageButton) mView.findViewById(R.id.btnShare);

        mRequestNote = (ImageButton) mView.findViewById(R.id.btnSessionNote);

        buttonBrochure_container   = mView.findViewById(R.id.buttonBrochure_container);
        buttonMap_container   = mView.findViewById(R.id.buttonMap_container);

        // The map button's visibility is fixed by the enable_map resource, whether or not the
        // session has a location or room.
        if(!getResources().getBoolean(R.bool.enable_map))
          buttonMap_container.setVisibility(View.GONE);
        else
            buttonMap_container.setVisibility(View.VISIBLE);

        final ImageButton btnLocate = (ImageButton) mView.findViewById(R.id.btnLocate);
        final ImageButton btnSchedule = (ImageButton) mView.findViewById(R.id.btnSchedule);

        // The schedule button is used only in portal version 1; other versions hide it and rely on
        // the per-duration slots, which are built only for version 2.
        if(Globals.getInstance().getPortal_version() == 1){
            if (mSession.IsFavorited(getActivity().getApplicationContext())) {
                btnSchedule.setBackgroundResource(R.drawable.button_scheduled);

            } else {
                btnSchedule.setBackgroundResource(R.drawable.button_schedule);

            }

            btnSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context ctx = getActivity().getApplicationContext();

                    // The stored state is read on each tap, so repeated taps alternate between
                    // removing and adding the favourite, and the background is swapped to match.
                    if (mSession.IsFavorited(ctx)){
                        mSession.removeFavorite(ctx);
                        btnSchedule.setBackgroundResource(R.drawable.button_schedule);

                    }
                    else
                    {
                        mSession.addFavorite(ctx);
                        btnSchedule.setBackgroundResource(R.drawable.button_scheduled);

                    }
                }
            });
        }else{
            btnSchedule.setVisibility(View.GONE);
        }



        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share payload is keyed by strings: type is "feature", name and shareName
                // both carry the session name, and the id is passed as a string.
                Map<String, Object> input = new HashMap<>();

                input.put("type", "feature");
                input.put("name", mSession.Name);
                input.put("exhibitionName", getResources().getString(R.string.app_name_long));
                input.put("id", String.valueOf(mSession.Id));
                input.put("shareName", mSession.Name);

                FragmentManager fm = getSupportFragmentManager();
                ShareDialogFragment shareDialogFragment = new ShareDialogFragment(input,"","Feature");
                shareDialogFragment.show(fm, "fragment_share_dialog");
            }
        });

        if (mSession.HasNote) {
            buttonBrochure_container.setVisibility(View.VISIBLE);
        } else {
            buttonBrochure_container.setVisibility(View.GONE);
        }

        mRequestNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thank-you dialog is shown straight after requestNote is called, and no
                // result from that call is checked.
                mSession.requestNote(getActivity().getApplicationContext());
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("Thank You")
                        .setMessage(getResources().getString(R.string.speaker_been_emailed))
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alert.show();
            }
        });

        btnLocate.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Nothing happens when the session has no location (version 1) or no room (other
                // versions). This keeps the field reads below from hitting null.
                if (Globals.getInstance().getPortal_version() == 1 ? mSession.location == null : mSession.room == null) {
                    return;
                }
                // A new bundle is made on each tap. stand is always empty, and every value is
                // stored as a string, so numeric ids and pins become their decimal text.
                mMapBundle = new Bundle();
                mMapBundle.putString("stand", "");

                if(Globals.getInstance().getPortal_version() == 1) {
                    mMapBundle.putString("id", String.valueOf(mSession.location.Id));
                    mMapBundle.putString("xCord", String.valueOf(mSession.location.PinX));
                    mMapBundle.putString("yCord", String.valueOf(mSession.location.PinY));
                    mMapBundle.putString("name", mSession.location.Name);
                    mMapBundle.putString("type", "location");
                    mMapBundle.putString("mapId", String.valueOf(mSession.location.MapId));

                    // The map opens only when the id and both pin coordinates are positive. For
                    // example, a location with Id 5, PinX 0 and PinY 40 gets the coming-soon
                    // dialog instead.
                    if ((mSession.location.Id > 0) && (mSession.location.PinX > 0) && (mSession.location.PinY > 0))
                    {
                        openMap();
                    }
                    else
                    {
                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                .setTitle("Map Location Coming Soon")
                                .setMessage("A pindrop for this item will be available once we finalise the maps")
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alert.show();
                    }
                }else{
                    mMapBundle.putString("id", String.valueOf(mSession.room.Id));
                    mMapBundle.putString("xCord", String.valueOf(mSession.room.PinX));
                    mMapBundle.putString("yCord", String.valueOf(mSession.room.PinY));
                    mMapBundle.putString("name", mSession.room.Name);
                    mMapBundle.putString("type", "room");
                    mMapBundle.putString("mapId", String.valueOf(mSession.room.MapId));

                    // Same rule as for locations: Id, PinX and PinY must all be greater than zero
                    // to open the map.
                    if ((mSession.room.Id > 0) && (mSession.room.PinX > 0) && (mSession.room.PinY > 0))
                    {
                        openMap();
                    }
                    else
                    {
                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                .setTitle("Map Room Coming Soon")
                                .setMessage("A pindrop for this item will be available once we finalise the maps")
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        alert.show();
                    }
                }
            }
        });

        //set the speaker list.
        ArrayList<Speaker> speakers = EntityHelper.GetSpeakersByIdList(getActivity().getApplicationContext(), mSession.SpeakerIds);
        // Speakers are looked up from the session's SpeakerIds and bound together with their
        // header.
        TextView txtSpeakersHeader = (TextView) mView.findViewById(R.id.speakerListHeader);

        ListView listSpeakers = (ListView) mView.findViewById(R.id.speakerList);
        SimpleSpeakerListAdapter spkAdapter = new SimpleSpeakerListAdapter(getActivity(),speakers, getFragmentManager());
        UiUtil.bindListView(speakers, listSpeakers, spkAdapter, txtSpeakersHeader);
        // The list is sized after binding, once the adapter holds the speakers. The location, room
        // and speaker lists pass 20, while the stream and schedule lists pass 30.
        UiUtil.setListViewHeightBasedOnChildren(listSpeakers,20);

        // Both branches use the same header and list view ids. The list holds zero or one entry:
        // the object attached in onCreateView.
        if(Globals.getInstance().getPortal_version() == 1) {
            // set the location list
            ArrayList<Location> locations = new ArrayList<>();
            if(mSession.location != null) {
                locations.add(mSession.location);
            }

            TextView txtLocationsHeader = (TextView) mView.findViewById(R.id.locationListHeader);
            ListView listLocations = (ListView) mView.findViewById(R.id.locationList);
            LocationListAdapter locAdapter = new LocationListAdapter(locations, getActivity(), getSupportFragmentManager());
            UiUtil.bindListView(locations, listLocations, locAdapter, txtLocationsHeader);
            UiUtil.setListViewHeightBasedOnChildren(listLocations,20);
        }else{
            ArrayList<Room> rooms = new ArrayList<>();
            if(mSession.room != null) {
                rooms.add(mSession.room);
            }

            TextView txtRoomsHeader = (TextView) mView.findViewById(R.id.locationListHeader);
            ListView listRooms = (ListView) mView.findViewById(R.id.locationList);
            RoomListAdapter locAdapter = new RoomListAdapter(rooms, getActivity(), getSupportFragmentManager());
            UiUtil.bindListView(rooms, listRooms, locAdapter, txtRoomsHeader);
            UiUtil.setListViewHeightBasedOnChildren(listRooms,20);
        }

        ArrayList<Stream> streams = mSession.StreamList;
        TextView txtStreamHeader = (TextView) mView.findViewById(R.id.streamListHeader);
        ExpandableListView listStreams = (ExpandableListView) mView.findViewById(R.id.streamList);

        // Passing null removes the expandable list's default group indicator.
        listStreams.setGroupIndicator(null);

        // Bound from mSession.StreamList; the final false is passed through to the adapter.
        StreamListAdapter stmAdapter = new StreamListAdapter(streams, getActivity(), getSupportFragmentManager(), false);

        UiUtil.bindListView(streams, listStreams, stmAdapter, txtStreamHeader);
        UiUtil.setListViewHeightBasedOnChildren(listStreams,30);

        ArrayList<Session> sessions = new ArrayList<>();
        TextView txtScheduleHeader = (TextView) mView.findViewById(R.id.scheduleListHeader);
        ListView listSessions = (ListView) mView.findViewById(R.id.scheduleList);
        SessionListAdapter sesAdapter = new SessionListAdapter(sessions, getActivity(), getSupportFragmentManager());
        UiUtil.bindListView(sessions, listSessions, sesAdapter, txtScheduleHeader);
        UiUtil.setListViewHeightBasedOnChildren(listSessions,30);
    }

    /**
     * Does nothing until a bundle has been built. A mapId equal to the empty string shows a toast;
     * any other value launches MapActivity with the bundle, after adding from = "session".
     */
    private void openMap() {
        if (mMapBundle != null)
        {
            if (mMapBundle.getString("mapId").equals(""))
            {
                Toast.makeText(getActivity().getApplicationContext(), "A pindrop for this item will be available once we finalise the maps", Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(getActivity().getBaseContext(), MapActivity.class);
                mMapBundle.putString("from", "session");
                intent.putExtras(mMapBundle);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
