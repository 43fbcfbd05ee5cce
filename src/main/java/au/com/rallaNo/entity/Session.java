/*
 * Models a scheduled session with its streams, room and location ids, time window and id lists,
 * and sends favourite and note requests for it. Two favourite paths share one piece of state, the
 * session favourites JSON array kept on the application object. addFavorite, removeFavorite and
 * requestNote post a body with the event id, this session's id and the stored login to a portal
 * endpoint, and their handlers patch that array. The PortalVersionTwo methods build a set of ids
 * from the same array, post the whole set as the schedule with a stored auth token, and update the
 * array and the tapped view only after the server answers with success.
 */
package au.com.rallaNo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.LocationSerializer;
import au.com.rallaNo.Serializer.RoomSerializer;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.comms.PortalClient;
import au.com.rallaNo.util.Utilities;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    /**
     * formatStreamTitle iterates this list, so it must be non-null before that call.
     */
    public ArrayList<Stream> StreamList;
    public ArrayList<Duration> durations;

    // This is an array list of the favourite items
    public ArrayList<Duration> favouriteDurations = new ArrayList<Duration>();

    /**
     * getLocation does not read or fill this field; it looks the location up by LocationId on each
     * call.
     */
    public Location location;

    public Room room;

    /**
     * Sent as "uid" in portal requests and compared against favourite entries in IsFavorited.
     */
    public int Id;

    public int LocationId;

    public int RoomId;

    public String Name;

    public String Description;

    public String ImageUrl;

    public double TicketPrice;

    /**
     * isSessionOnNow needs both StartDateTime and EndDateTime; if either is null the session is
     * never treated as running.
     */
    public Date StartDateTime;

    public Date EndDateTime;

    public boolean HasNote;

    public ArrayList<Integer> StreamIds;
    public int SortOrder;
    public ArrayList<String> SessionType;
    public ArrayList<String> SessionGroup;
    public ArrayList<Integer> SessionTypeIds;
    public ArrayList<Integer> SessionGroupIds;
    public ArrayList<Integer> UserTypeIds;
    public ArrayList<Integer> SpeakerIds;

    public static class Duration {
        public int id;
        public String value;
        public Date start_time;
        public Date start_time_utc;

        // in the form of HH:MM AM/PM i.e. 09:00 AM
        public String start_time_hh_mm_a;

        public boolean is_all_day;
    }

    public static class DateLabel{
        public String dateString;
    }

    public static class GroupType{
        public String typeName;
        public String dateRange;
    }

    /**
     * Joins stream names with " / " in list order; for example, "Design" then "Build" gives
     * "Design / Build". The separator is added only once the title built so far is non-empty, so a
     * first stream with an empty name adds nothing and no separator. A null StreamList throws.
     */
    public String formatStreamTitle() {
        String streamTitle = "";
        for (Stream stream : this.StreamList) {
            if (!streamTitle.equals("")) {
                streamTitle += " / " + stream.name;
            } else {
                streamTitle += stream.name;
            }
        }
        return streamTitle;
    }

    /**
     * Builds the body in two stages. The first sets show_id from the event_id resource, uid from
     * Id, and a nested user object with the email and password from shared preferences, using
     * empty strings when they are absent. The second wraps the body in a StringEntity and posts
     * it. A JSONException is printed and the partial body is still sent; an encoding failure skips
     * the post.
     */
    public void addFavorite(Context ctx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("show_id", ctx.getResources().getInteger(R.integer.event_id));
            jsonBody.put("uid", this.Id);
            JSONObject user = new JSONObject();
            SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String email = sharedPref.getString("email", "");
            String password = sharedPref.getString("password", "");
            user.put("username", email);
            user.put("password", password);
            jsonBody.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final StringEntity entity = new StringEntity(jsonBody.toString());
            // The handler keeps the id because the cache is updated only when the reply arrives,
            // after this method has returned.
            PortalClient.post(ctx, "session/AddFavoriteSession", entity, new addFavoriteItemsResponseHandler(ctx, this.Id));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same body as addFavorite to the note endpoint; a successful reply changes no local
     * state.
     */
    public void requestNote(Context ctx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("show_id", ctx.getResources().getInteger(R.integer.event_id));
            jsonBody.put("uid", this.Id);
            JSONObject user = new JSONObject();
            SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String email = sharedPref.getString("email", "");
            String password = sharedPref.getString("password", "");
            user.put("username", email);
            user.put("password", password);
            jsonBody.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final StringEntity entity = new StringEntity(jsonBody.toString());
            PortalClient.post(ctx, "session/RequestNote", entity, new requestNoteResponseHandler(ctx, this.Id));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same body as addFavorite; on success the handler takes this id out of the cached
     * favourites array.
     */
    public void removeFavorite(Context ctx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("show_id", ctx.getResources().getInteger(R.integer.event_id));
            jsonBody.put("uid", this.Id);
            JSONObject user = new JSONObject();
            SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String email = sharedPref.getString("email", "");
            String password = sharedPref.getString("password", "");
            user.put("username", email);
            user.put("password", password);
            jsonBody.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final StringEntity entity = new StringEntity(jsonBody.toString());
            PortalClient.post(ctx, "session/RemoveFavoriteSession", entity, new removeFavoriteItemsResponseHandler(ctx, this.Id));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public Location getLocation(Context context) {
        return LocationSerializer.getLocation(context, this.LocationId);
    }

    public Room getRoom(Context context) {
        return RoomSerializer.getRoom(context, this.RoomId);
    }

    /**
     * Linear scan by Id over SessionSerializer's favourite sessions, returning true on the first
     * match. This reads a different source from IsFavoritedPortalVersionTwo, which scans the
     * cached JSON array.
     */
    public boolean IsFavorited(Context context) {
        ArrayList<Session> favSessions = SessionSerializer.getFavSessions(context);
        for (Session session : favSessions) {
            if (session.Id == this.Id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both bounds are strict. A 10:00 to 11:00 session is on now at 10:30, but not at exactly
     * 10:00 or 11:00.
     */
    public boolean isSessionOnNow() {
        if (this.StartDateTime == null || this.EndDateTime == null) {
            return false;
        }

        Date now = new Date();
        return this.StartDateTime.before(now) && this.EndDateTime.after(now);
    }

    /**
     * On success, stores the result of RemoveJsonObjectById for this id as the new session
     * favourites array; failures are only logged.
     */
    private class removeFavoriteItemsResponseHandler extends JsonHttpResponseHandler {
        private final static String TAG = "GetShowFavoriteItems";
        private Context ctx;
        private int itemId;

        public removeFavoriteItemsResponseHandler(Context ctx,int itemId) {
            this.ctx = ctx;
            this.itemId = itemId;
        }

        @Override
        public void onSuccess(JSONObject response) {
            JSONArray jsonArrayFavorites = ((Application) ctx.getApplicationContext()).getShowFavSessionJsonData();
            jsonArrayFavorites = Utilities.RemoveJsonObjectById(jsonArrayFavorites, this.itemId);
            ((Application) ctx.getApplicationContext()).setShowFavSessionJsonData(jsonArrayFavorites);
        }

        @Override
        public void onFailure(Throwable e, String data) {
            Log.e(TAG, e.toString());
        }
    }

    private class addFavoriteItemsResponseHandler extends JsonHttpResponseHandler {
        private final static String TAG = "GetShowFavoriteItems";
        private Context ctx;
        private int itemId;

        public addFavoriteItemsResponseHandler(Context ctx, int itemId) {
            this.ctx = ctx;
            this.itemId = itemId;
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                JSONArray jsonArrayFavorites;

                // With a cached array, the id is passed through RemoveJsonObjectById and then
                // appended to the result. With no cached array, a fresh array holds just the id.
                if (((Application) this.ctx.getApplicationContext()).getShowFavSessionJsonData() != null) {
                    jsonArrayFavorites = Utilities.RemoveJsonObjectById(((Application) this.ctx.getApplicationContext()).getShowFavSessionJsonData(), this.itemId);
                } else {
                    jsonArrayFavorites = new JSONArray();
                }

                jsonArrayFavorites.put(this.itemId);
                ((Application) this.ctx.getApplicationContext()).setShowFavSessionJsonData(jsonArrayFavorites);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable e, String data) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * A successful note reply is ignored; failures are logged.
     */
    private class requestNoteResponseHandler extends JsonHttpResponseHandler {
        private final static String TAG = "GetShowFavoriteItems";
        private Context ctx;
        private int itemId;

        public requestNoteResponseHandler(Context ctx, int itemId) {
            this.ctx = ctx;
            this.itemId = itemId;
        }


        @Override
        public void onSuccess(JSONObject response) {

        }

        @Override
        public void onFailure(Throwable e, String data) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Removes itemId from a set built from the cached array and sends the whole remaining set. For
     * example, cached [3, 7] with 7 removed sends mySchedule [3]. The cache itself changes only in
     * the handler after success.
     */
    public void removeFavoritePortalVersionTwo(Context ctx, int itemId, View v){
        HashSet<Integer> favSet = convertFavJArrayToSet(((Application) ctx.getApplicationContext()).getShowFavSessionJsonData());
        favSet.remove(itemId);

        updateFavoritePortalVersionTwo(ctx, favSet, itemId, RemoveOperation, v);
    }

    /**
     * Reads each entry as an int into a set, which drops duplicates and order: [5, 5, 9] gives {5,
     * 9}. A non-integer entry throws JSONException, which ends the scan, and the set keeps only
     * the ids read before it.
     */
    public HashSet<Integer> convertFavJArrayToSet(JSONArray jsonArrayFavourites){
        HashSet<Integer> favSet = new HashSet<Integer>();

        try {
            for (int i = 0; i < jsonArrayFavourites.length(); i++) {
                favSet.add(jsonArrayFavourites.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // a missing favourites array yields an empty set
        }

        return favSet;
    }
    /**
     * Adds itemId to the set, which has no effect if it is already there, then sends the full
     * schedule. For example, cached [3] with 7 added sends 3 and 7 in HashSet order.
     */
    public void addFavoritePortalVersionTwo(Context ctx, int itemId, View v){
        HashSet<Integer> favSet = convertFavJArrayToSet(((Application) ctx.getApplicationContext()).getShowFavSessionJsonData());
        favSet.add(itemId);

        updateFavoritePortalVersionTwo(ctx, favSet, itemId, AddOperation, v);
    }

    /**
     * Returns false when the array is null or has no match. Entries that cannot be read as int are
     * printed and skipped.
     */
    public boolean IsFavoritedPortalVersionTwo(Context context, int itemId) {
        boolean IsFavorited = false;
        JSONArray jsonArrayFavorites = ((Application) context.getApplicationContext()).getShowFavSessionJsonData();
        if(jsonArrayFavorites != null) {
            for (int i = 0; i < jsonArrayFavorites.length(); i++) {
                try {
                    if (itemId == jsonArrayFavorites.getInt(i)) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return IsFavorited;
    }

    /**
     * Operation codes for updateFavoritePortalVersionTwo and its handler; any value other than
     * AddOperation is handled as a remove.
     */
    private static final int AddOperation = 0;
    private static final int RemoveOperation = 1;

    /**
     * favSet must already include the change, because it is sent whole as mySchedule. The view
     * stays unclickable while the request runs. It becomes clickable again in the no-network
     * branch or in the handler's onFinish.
     */
    public void updateFavoritePortalVersionTwo(Context context, HashSet<Integer> favSet, int itemId, int operation, View v){
        // JSONobject convert Set, and then call http method.

        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        v.setClickable(false);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        SharedPreferences settings = context.getSharedPreferences(
                context.getResources().getString(R.string.shared_preferences), 0);
        if (networkInfo != null && networkInfo.isConnected()) {

            String relativeUrl = "api/agenda/SaveSchedule";

            Header[] headers = new Header[2];
            headers[0] = new BasicHeader("Accept", "application/json");
            // The stored authToken is sent as is, or an empty string when none is saved.
            headers[1] = new BasicHeader("Authorization", settings.getString("authToken", ""));

            String contentType = "application/json";
            String ENCODE = "UTF-8";

            JSONObject requestJson = new JSONObject();
            StringEntity requestBody = null;
            try{
                // marketplaceId comes from Globals' selected market; mySchedule is the full id set
                // as a JSON array.
                requestJson.put("marketplaceId", Globals.getInstance().getSelectedMarketId());
                requestJson.put("mySchedule", new JSONArray(favSet));
            }catch(JSONException e){
                e.printStackTrace();
            }

            try {
                requestBody = new StringEntity(requestJson.toString(), ENCODE);
            }catch (java.nio.charset.UnsupportedCharsetException e){
                e.printStackTrace();
            }

            ApiClient.post(context, relativeUrl, headers, requestBody, contentType,
                    new updateFavoritePortalVersionTwoResponseHandler(context, favSet, itemId, operation, v));
        } else {
            // With no connection, no handler will run, so this branch shows a centred toast and
            // restores clickability itself.
            Toast toast = Toast.makeText(context, R.string.error_no_network_connection,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            v.setClickable(true);
        }
    }
    /**
     * Carries the operation, the id and the tapped view so that success can recolour the view and
     * patch the cache.
     */
    private class updateFavoritePortalVersionTwoResponseHandler extends JsonHttpResponseHandler{
        private Context ctx;
        int durationId;
        int operation;
        private HashSet<Integer> durationIdSet;
        private final static String TAG = "updateFavResp";
        View v;

        public updateFavoritePortalVersionTwoResponseHandler(Context ctx, HashSet<Integer> favSet, int durationId, int operation, View v) {
            this.ctx = ctx;
            this.durationId = durationId;

            this.operation = operation;
            this.v = v;

        }

        @Override
        public void onSuccess(JSONObject response) {
            Log.d(TAG, ".onSuccess()...");
            JSONArray jsonArrayFav = null;

            // On add, the view turns highlight_blue. The id is appended in place to the cached
            // array, or to a new array when none is cached.
            if(operation == AddOperation) {
                v.setBackgroundResource(R.color.highlight_blue);
                if (((Application) this.ctx.getApplicationContext()).getShowFavSessionJsonData() != null) {
                    jsonArrayFav = ((Application) this.ctx.getApplicationContext()).getShowFavSessionJsonData();
                } else {
                    jsonArrayFav = new JSONArray();
                }

                jsonArrayFav.put(durationId);

            }
            else{
                // On remove, the view turns light_gray. If no array was cached, jsonArrayFav stays
                // null and null is stored back.
                v.setBackgroundResource(R.color.light_gray);

                if (((Application) this.ctx.getApplicationContext()).getShowFavSessionJsonData() != null) {
                    jsonArrayFav = Utilities.RemoveJsonObjectById(((Application) this.ctx.getApplicationContext()).getShowFavSessionJsonData(), durationId);
                }
            }

            ((Application) this.ctx.getApplicationContext()).setShowFavSessionJsonData(jsonArrayFav);
        }

        /**
         * Failure leaves both the cache and the view colour as they were, and shows a short toast
         * whose text depends on the operation.
         */
        @Override
        public void onFailure(Throwable e, String data) {
            super.onFailure(e, data);
            Log.d(TAG, ".onFailure()..." + data);

            String failMsg = "";

            if(operation == AddOperation){
                failMsg = ctx.getResources().getString(R.string.add_favourite_fail);
            }
            else{
                failMsg = ctx.getResources().getString(R.string.remove_favourite_fail);
            }

            Toast.makeText(this.ctx, failMsg, Toast.LENGTH_SHORT).show();

        }

        /**
         * The library calls onFinish after success or failure, so the view disabled before the
         * request becomes clickable again here.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            this.v.setClickable(true);
        }
    }
}
