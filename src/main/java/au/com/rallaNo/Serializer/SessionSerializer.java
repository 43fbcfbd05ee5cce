/*
 * Builds Session objects from the "sessions" array of the show JSON, caches them in the Globals
 * singleton, and answers every query from that cache. getSessions(Context) is the single entry
 * point the other methods go through: on the first call it takes the JSON held by the Application,
 * loading show_data.json if none is held, and parses each entry with fromJSONObject. The filtered
 * getSessions narrows that cached list, resolves room and location on each match and sorts the
 * result, while getAllDays reduces it to distinct days. The portal version from Globals decides
 * whether location_id fills LocationId or RoomId, and whether favourites match session ids or
 * duration ids. The context passed in must be the holoeverywhere Application, because every loader
 * casts it.
 */
package au.com.rallaNo.Serializer;

import android.content.Context;

import au.com.rallaNo.R;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.Utilities;
import au.com.rallaNo.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a central engine for handling all the Sessions list data for this app
 */
public class SessionSerializer {

    /**
     * Asset name loaded only when the Application does not already hold the parsed show JSON; the
     * speaker serializer and the stream serializer load the same name.
     */
    private static String fileBaseName = "show_data.json";


    /**
     * Fills the given Session in place and returns true only when every required key (uid,
     * description, name, location_id) was read. It returns false on a JSONException, or when a
     * "durations" array is present but empty, and in those cases s may be left partly filled;
     * getSessions then drops it.
     */
    public static boolean fromJSONObject(Session s, JSONObject jo, Context context) {
        JSONArray values;
        boolean ret = false;

        try {
            s.Id = jo.getInt("uid");
            s.Description = jo.getString("description");
            s.Name = jo.getString("name");
            if (jo.has("ticket_price")) {
                s.TicketPrice = jo.getDouble("ticket_price");
            }

            if (jo.has("durations"))
            {
                JSONArray durations = jo.getJSONArray("durations");

                // Reusing and clearing the existing list means parsing into the same Session twice
                // does not append a second copy of each duration.
                if (s.durations != null)
                {
                    s.durations.clear();
                }
                else
                {
                    s.durations = new ArrayList<Session.Duration>();
                }

                // The list has already been cleared at this point, so an empty array leaves the
                // session with no durations and with StartDateTime and EndDateTime not set.
                if (durations.length() == 0) {
                    return false;
                }

                // time is in user's local
                final String format = "yyyy-MM-dd HH:mm";
                // time is utc
                final String formatUTC = "yyyy-MM-dd'T'HH:mm:ss";
                // Durations are kept in array order and are not sorted, so the first entry is
                // taken as the start and the last entry as the final slot.
                for(int i = 0; i < durations.length(); i++ )
                {
                    JSONObject acc = durations.getJSONObject(i);
                    Session.Duration dur = new Session.Duration();
                    dur.id = acc.getInt("id");
                    dur.start_time = Utilities.ParseDate(acc.getString("start_time"), format);
                    // A 12-hour display string is computed once here from the local start time, so
                    // views do not need to reformat it.
                    dur.start_time_hh_mm_a = Utilities.FormatDate(dur.start_time, "hh:mm a");
                    dur.start_time_utc = Utilities.ParseDate(acc.getString("start_time_utc"), formatUTC);
                    dur.value = acc.getString("value");
                    dur.is_all_day = acc.getBoolean("all_day");
                    s.durations.add(dur);
                }

                // The start comes from the first duration, and the end is the last duration's
                // start plus the first duration's HH:mm value. For example, a first duration at
                // 09:00 with value "01:30" and a last duration at 14:00 give an end of 15:30.
                // All-day sessions ignore value and add a fixed 08:00 instead.
                if (s.durations.get(0).is_all_day == false) {
                    s.StartDateTime = s.durations.get(0).start_time;
                    s.EndDateTime = SessionSerializer.addTime(s.durations.get(s.durations.size() - 1).start_time, s.durations.get(0).value);
                } else {
                    s.StartDateTime = s.durations.get(0).start_time;
                    s.EndDateTime = SessionSerializer.addTime(s.durations.get(s.durations.size() - 1).start_time, "08:00");
                }
            }
            else
            {
                // Without durations, the top-level start_time and end_time are used. A missing key
                // leaves that field with whatever value the Session already had.
                if (jo.has("start_time")) {
                    s.StartDateTime = Utilities.ParseDate(jo.getString("start_time"));
                }
                if (jo.has("end_time")) {
                    s.EndDateTime = Utilities.ParseDate(jo.getString("end_time"));
                }
            }

            // The same JSON key feeds a different field depending on the portal version, so for
            // any one session only one of LocationId and RoomId is filled. This matters to the
            // location and room filters in getSessions.
            if (Globals.getInstance().getPortal_version() == 1)
            {
                s.LocationId = jo.getInt("location_id");
            }
            else
            {
                s.RoomId = jo.getInt("location_id");
            }

            if (jo.has("image_url")) {
                s.ImageUrl = jo.getString("image_url");
            }
            // HasNote is reset explicitly so that a reused Session does not keep an old true
            // value.
            if (jo.has("has_session_note")) {
                s.HasNote = jo.getBoolean("has_session_note");
            } else {
                s.HasNote = false;
            }


            if (jo.has("sort_order"))
            {
                s.SortOrder = jo.getInt("sort_order");
            }

            //Ids
            s.SessionGroupIds = new ArrayList<Integer>();
            // Ids are read with getString and parsed, so both numeric and quoted numeric JSON
            // values are accepted.
            if (jo.has("session_group")) {
                values = jo.getJSONArray("session_group");
                for (int i = 0; i < values.length(); i++) {
                    s.SessionGroupIds.add(Integer.parseInt(values.getString(i)));
                }
            }

            //values
            s.SessionGroup = new ArrayList<String>();
            // The name list is read on its own and is not checked against the id list, so the two
            // lists can differ in length.
            if (jo.has("session_group_name_list")) {
                values = jo.getJSONArray("session_group_name_list");
                for (int i = 0; i < values.length(); i++) {
                    s.SessionGroup.add(values.getString(i));
                }
            }

            //Ids
            s.StreamIds = new ArrayList<Integer>();
            // StreamList is filled in step with StreamIds from the stream cache.
            // StreamSerializer.getStream returns null for an id it does not know, so entries in
            // StreamList may be null.
            s.StreamList = new ArrayList<>();
            if (jo.has("stream_ids")) {
                values = jo.getJSONArray("stream_ids");
                for (int i = 0; i < values.length(); i++) {
                    s.StreamIds.add(Integer.parseInt(values.getString(i)));
                    s.StreamList.add(StreamSerializer.getStream(context, values.getInt(i)));
                }
            }

            //Ids
            s.SessionTypeIds = new ArrayList<Integer>();
            if (jo.has("session_type")) {
                values = jo.getJSONArray("session_type");
                for (int i = 0; i < values.length(); i++) {
                    s.SessionTypeIds.add(Integer.parseInt(values.getString(i)));
                }
            }

            //values
            s.SessionType = new ArrayList<String>();
            if (jo.has("session_type_name_list")) {
                values = jo.getJSONArray("session_type_name_list");
                for (int i = 0; i < values.length(); i++) {
                    s.SessionType.add(values.getString(i));
                }
            }

            //Ids
            s.UserTypeIds = new ArrayList<Integer>();
            if (jo.has("user_type")) {
                values = jo.getJSONArray("user_type");
                for (int i = 0; i < values.length(); i++) {
                    s.UserTypeIds.add(Integer.parseInt(values.getString(i)));
                }
            }

            // Speaker ids are used by the speakerId filter in getSessions.
            s.SpeakerIds = new ArrayList<Integer>();
            if (jo.has("speaker_ids")) {
                values = jo.getJSONArray("speaker_ids");
                for (int i = 0; i < values.length();i++) {
                    s.SpeakerIds.add(Integer.parseInt(values.getString(i)));
                }
            }

            // This point is reached only if no JSONException was thrown above.
            ret = true;
        } catch (JSONException e) {
            ret = false;
        }
        return ret;
    }

/**
 * add duration to date
 */
    public static Date addTime(Date srcDate, String duration) {
        // Parses duration as HH:mm and adds its hours and minutes to srcDate through a Calendar,
        // so the source Date is not modified. For example, 14:00 plus "08:00" gives 22:00. If the
        // string does not parse, durDate stays null and getHours throws a NullPointerException.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date durDate = null;
        try {
            durDate = df.parse(duration);
        } catch (ParseException err) {
            err.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(srcDate);
        cal.add(Calendar.HOUR, durDate.getHours());
        cal.add(Calendar.MINUTE, durDate.getMinutes());
        return cal.getTime();
    }
    /**
     * getting the list of fav sessions
     *
     * @param context the context from one of the Activity
     *
     * @return the list of fav sessions
     */
    public static ArrayList<Session> getFavSessions(Context context) {
        // Returns favourites from the cached sessions, or an empty list when the Application holds
        // no favourite array. Version 1 matches the array against session ids. Other versions
        // match it against duration ids, record the hits in each session's favouriteDurations, and
        // include the session if at least one duration matched.
        ArrayList<Session> sessionList = getSessions(context);
        ArrayList<Session> favs = new ArrayList<Session>();
        JSONArray favData = ((Application)context).getShowFavSessionJsonData();
        if (favData != null) {
            for(Session s : sessionList) {
                if(Globals.getInstance().getPortal_version() == 1){
                    // A non-integer entry throws and ends the scan for this session, so ids after
                    // it are not checked for this session.
                    try {
                        for(int i = 0; i < favData.length(); i++) {
                            if (favData.getInt(i) == s.Id){
                                favs.add(s);
                                // The break keeps a session from being added twice when its id
                                // appears more than once in the array.
                                break;
                            }
                        }
                    } catch(Exception ex) {

                    }
                }
                else
                {
                    // favouriteDurations is cleared first because the Session objects are the
                    // shared cached ones. Without this, repeated calls would keep adding
                    // durations, and the change is visible to every holder of the cache.
                    s.favouriteDurations.clear();
                    for (Session.Duration duration : s.durations) {
                        for (int i = 0; i < favData.length(); i++) {
                            try {
                                // There is no break here, so an id listed twice in favData adds
                                // the same duration twice.
                                if (duration.id == favData.getInt(i)) {
                                    s.favouriteDurations.add(duration);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(s.favouriteDurations.size() != 0)
                    {
                        favs.add(s);
                    }
                }
            }
        }
        return favs;
    }

    /**
     * the entire list of sessions
     *
     * @param context the context from one of the Activity
     * @return the list of all sessions
     */
    public static ArrayList<Session> getSessions(Context context) {
        // A null cache means the data has not been loaded yet. An empty list counts as loaded and
        // is returned as it is, so a show with no sessions is not parsed again.
        ArrayList<Session> sessionList = Globals.getInstance().getSessionsData();
        JSONObject object;
        if (sessionList != null) {
            return sessionList;
        } else {
            sessionList = new ArrayList<Session>();

            // The Application holds one parsed JSON object that is shared by the session, speaker
            // and stream loaders, so a file loaded here is stored back for the others to use.
            object = ((Application) context).getShowJsonData();
            if (object == null) {
                object = Utils.loadAppJSONFile(context, fileBaseName);
                ((Application) context).setShowJsonData(object);
            }

            if (object != null) {
                JSONArray sessions = null;
                try {
                    // A missing "sessions" key, or a bad entry, throws out of the loop; the
                    // sessions parsed before it are kept and cached.
                    sessions = object.getJSONArray("sessions");
                    for (int i = 0; i < sessions.length(); i++) {
                        JSONObject o = sessions.getJSONObject(i);
                        Session session = new Session();
                        // Entries that fromJSONObject rejects are skipped, so the cached list
                        // holds only fully parsed sessions.
                        boolean ret = SessionSerializer.fromJSONObject(session, o, context);
                        if (ret == true) {
                            sessionList.add(session);
                        }
                    }
                } catch (JSONException e) {

                }
            }
            // The result is cached even when it is empty, so later calls do not read the file
            // again.
            Globals.getInstance().setSessionsData(sessionList);
        }
        return sessionList;
    }

    /**
     * getting session by the id filter
     *
     * @param ctx the context from one of the Activity
     * @param sessionId the id of the session we want
     * @return the target session
     */
    public static Session getSession(Context ctx,int sessionId)
    {
        // A linear scan of the cached list returns the first session with a matching Id, or null
        // if there is none.
        ArrayList<Session> list = getSessions(ctx);
        Session session = null;
        for(Session s : list)
        {
            if(s.Id == sessionId)
            {
                session = s;
                break;
            }
        }
        return session;
    }

    /**
     * the partial list of sessions with some filters applied
     *
     * @param context the context from one of the Activity
     * @param start the starting date with no time zone
     * @param end the ending date with no time zone
     * @param fullDateRangeFilter the flag to indicate whether the dates filtering should apply only
     * to the starting dates of the sessions or the whole sessions session
     * @param userTypeIds the list of targeted attendee types basically (Floor , Class C i.e.)
     * @param streamId the target stream id
     * @param locationId the target location id
     * @param roomId the target room id
     * @param speakerId the target speaker Ids
     * @return the filtered list of sessions
     */
    public static ArrayList<Session> getSessions(Context context,Date start,Date end,boolean fullDateRangeFilter, ArrayList<Integer> userTypeIds, Integer streamId, Integer locationId,Integer roomId, Integer speakerId) {
        boolean userFilter;
        boolean DateFilter;
        boolean streamFilter;
        boolean locationFilter;
        boolean roomFilter;
        boolean speakerFilter;
        // A null userTypeIds turns the user type filter off. An empty, non-null list matches no
        // session at all.
        boolean viewAllUserTypeFilter = userTypeIds == null;
        // Null bounds are widened to the earliest and latest representable dates, so that side of
        // the range does not limit the result.
        if (start == null) {
            start = new Date(Long.MIN_VALUE);
        }
        if (end == null) {
            end = new Date(Long.MAX_VALUE);
        }

        // Equal bounds are read as one whole day, so end is moved forward one calendar day. For
        // example, start = end = midnight of day D gives the window D 00:00 to D+1 00:00.
        if(start.equals(end)) {
            Calendar c = Calendar.getInstance();
            c.setTime(end);
            c.add(Calendar.DATE,1);
            end = c.getTime();
        }

        ArrayList<Session> allSessionList = getSessions(context);
        ArrayList<Session> sessionList = new ArrayList<Session>();

        // Each session passes through the checks in order: user type, date, stream, location,
        // room, then speaker. A null stream, location, room or speaker id turns that check off,
        // and a later check runs only if the earlier ones passed.
        for(Session s : allSessionList) {
            userFilter =    false;
            DateFilter =    false;
            streamFilter =  false;
            locationFilter= false;
            roomFilter=     false;
            speakerFilter=  false;

            if (viewAllUserTypeFilter) {
                userFilter = true;
            } else {
                for(Integer tId : s.UserTypeIds) {
                    if (userTypeIds.contains(tId)) {
                        userFilter = true;
                    }
                }
            }
            if (userFilter) {
                if (fullDateRangeFilter) {
                    // The comparisons are strict, so a session starting exactly at start or ending
                    // exactly at end is excluded. In full-range mode both the start and the end
                    // must fall inside the window; otherwise only the start is checked.
                    if (s.StartDateTime.after(start) && s.StartDateTime.before(end) && s.EndDateTime.after(start) && s.EndDateTime.before(end)) {
                        DateFilter = true;
                    }
                } else {
                    if (s.StartDateTime.after(start) && s.StartDateTime.before(end)) {
                        DateFilter = true;
                    }
                }
                if (DateFilter) {
                    if (streamId == null) {
                        streamFilter = true;
                    } else {
                        if (s.StreamIds.contains(streamId)) {
                            streamFilter = true;
                        }
                    }
                    if (streamFilter) {
                        if (locationId == null) {
                            locationFilter = true;
                        } else {
                            if (s.LocationId == locationId) {
                                locationFilter = true;
                            }
                        }
                        if (locationFilter) {
                            if (roomId == null) {
                                roomFilter = true;
                            } else {
                                if (s.RoomId == roomId) {
                                    roomFilter = true;
                                }
                            }
                            if (roomFilter) {
                                if (speakerId == null) {
                                    speakerFilter = true;
                                } else {
                                    if (s.SpeakerIds.contains(speakerId)) {
                                        speakerFilter = true;
                                    }
                                }
                                if (speakerFilter) {
                                    // Room and location are looked up only for sessions that
                                    // match, and the result is stored on the shared cached
                                    // Session.
                                    s.room = s.getRoom(context);
                                    s.location = s.getLocation(context);
                                    sessionList.add(s);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The sort order comes from the session_sort_by string resource. The value "date" sorts by
        // start day, then end day, then Name; any other value sorts by Name alone.
        if ( context.getResources().getString(R.string.session_sort_by).equals("date")) {

            Collections.sort(sessionList, new Comparator<Session>() {
                @Override
                public int compare(Session session1, Session session2) {
                    // Formatting and parsing back through yyyy-MM-dd drops the time of day. For
                    // example, "Zeta" at 09:00 and "Alpha" at 15:00 on the same one-day session
                    // compare equal on start and end, so Alpha sorts first.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    int ret = 0;
                    try {
                        Date session1StartTime = simpleDateFormat.parse(simpleDateFormat.format(session1.StartDateTime));
                        Date session2StartTime = simpleDateFormat.parse(simpleDateFormat.format(session2.StartDateTime));
                        Date session1EndTime = simpleDateFormat.parse(simpleDateFormat.format(session1.EndDateTime));
                        Date session2EndTime = simpleDateFormat.parse(simpleDateFormat.format(session2.EndDateTime));
                        int start = session1StartTime.compareTo(session2StartTime);

                        if (start == 0) {
                            int end = session1EndTime.compareTo(session2EndTime);
                            if (end == 0) {
                                ret = session1.Name.compareTo(session2.Name);
                            } else {
                                ret = end;
                            }
                        } else {
                            ret = start;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return ret;
                }
            });
        }else{
            // Name uses String.compareTo, so the ordering is case-sensitive.
            Collections.sort(sessionList, new Comparator<Session>() {
                @Override
                public int compare(Session session1, Session session2) {
                    return session1.Name.compareTo(session2.Name);
                }
            });
        }

        return sessionList;
    }

    /**
     * the partial list of sessions with some filters applied
     *
     * @param ctx the context from one of the Activity
     * @param idList the list of Ids that we want to load
     * @param userTypeIds the list of targeted attendee types basically (Floor , Class C i.e.)
     * @return the list of matching sessions
     */
    public static ArrayList<Session> getSessionsByIds(Context ctx,ArrayList<Integer> idList, ArrayList<Integer> userTypeIds){
        // A null userTypeIds matches every user type. A null or empty idList returns an empty list
        // without loading the cache.
        boolean viewAll = userTypeIds == null;
        ArrayList<Session> sessionList = new ArrayList<Session>();
        if (idList != null && idList.size() > 0) {
            ArrayList<Session> allSessionList = getSessions(ctx);
            // Results follow the order of the cached list, not the order of idList, and the break
            // adds each session at most once.
            for(Session s : allSessionList) {
                if(idList.contains(s.Id)){
                    if(viewAll){
                        sessionList.add(s);
                    }
                    else{
                        for(Integer tId : s.UserTypeIds){
                            if(userTypeIds.contains(tId)){
                                sessionList.add(s);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return sessionList;
    }


    /**
     * the list of all days that a sessions are held
     *
     * @param context the context from one of the Activity
     * @param userTypeIds the list of targeted attendee types basically (Floor , Class C i.e.)
     * @param streamId the target stream id
     * @param locationId the target location id
     * @param roomId the target room id
     * @param speakerId the target speaker Ids
     * @return the list of all dates
     */
    public static ArrayList<Date> getAllDays(Context context, ArrayList<Integer> userTypeIds, Integer streamId,Integer locationId,Integer roomId, Integer speakerId) {
        // Calls the filtered getSessions with no date bounds and in start-only mode, so every
        // matching session contributes its start day.
        ArrayList<Session> sessions = SessionSerializer.getSessions(context,null, null,false,  userTypeIds, streamId,locationId,roomId,speakerId);
        ArrayList<Date> dates = new ArrayList<Date>();
        for(Session s : sessions) {
            // Formatting and parsing back through dd/MM/yyyy cuts each start time to local
            // midnight, so sessions on the same day give equal Dates and contains removes the
            // duplicates.
            SimpleDateFormat formatter    = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date dateWithoutTime = formatter.parse(formatter.format(s.StartDateTime));
                if (dates.contains(dateWithoutTime) == false) {
                    dates.add(dateWithoutTime);
                }
            } catch(Exception ex) {

            }
        }

        //Sort Dates
        Collections.sort(dates, new Comparator<Date>() {
            // The days are sorted in ascending order here, because the session list may have been
            // sorted by name rather than by date.
            @Override
            public int compare(Date date1, Date date2) {
                return date1.compareTo(date2);
            }
        });
        return dates;
    }
}
