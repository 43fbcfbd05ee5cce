/*
 * Holds a speaker's profile fields and links the speaker to sessions through a list of session
 * ids. Sends three portal requests under speaker endpoints: add favourite, remove favourite and
 * request note. Each request body carries the event id, the speaker id and the stored email and
 * password. On success, the add and remove handlers rewrite the speaker favourites JSON array kept
 * on the application object; note replies change nothing locally.
 */
package au.com.rallaNo.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Serializer.SpeakerSerializer;
import au.com.rallaNo.comms.PortalClient;
import au.com.rallaNo.util.Utilities;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Speaker {
    /**
     * Private behind getId and setId; every request and every favourite comparison reads it
     * through getId.
     */
    private int id;
    public String name;
    public String JobTitle;
    public String Company;
    public String description;
    public String ImageUrl;
    public String Phone;
    public String Email;
    public String Website;
    public String VideoUrl;
    public String FacebookUrl;
    public String LinkedinUrl;
    public String TwitterUrl;
    public boolean HasNote;
    public int SortOrder;
    public boolean isFeatured;
    /**
     * Session ids this speaker appears in; getSessions needs this list non-null.
     */
    public ArrayList<Integer> SessionIds;
    public boolean isFavourited;
    public String thumbnailStorePath;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Keeps the sessions from SessionSerializer whose Id is in SessionIds, in the serializer's
     * order. Each check is a list contains, so the cost grows with both sizes. For example,
     * SessionIds [2, 5] over sessions 1 to 6 yields sessions 2 and 5.
     */
    public ArrayList<Session> getSessions(Context context) {
        ArrayList<Session> sessions = SessionSerializer.getSessions(context);

        ArrayList<Session> data = new ArrayList<Session>();
        for (int i = 0; i < sessions.size(); i++) {
            Session session = sessions.get(i);
            if (this.SessionIds.contains(session.Id)) {
                data.add(session);
            }
        }

        return data;
    }

    /**
     * Returns true on the first favourite speaker with a matching id. It reads SpeakerSerializer's
     * stored favourites, not the cached JSON array that the handlers update.
     */
    public boolean IsFavorited(Context context) {
        ArrayList<Speaker> favSpeakers = SpeakerSerializer.getFavSpeakers(context);
        for (Speaker speaker : favSpeakers) {
            if (speaker.getId() == this.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets show_id from the event_id resource, uid from getId, and a nested user object with the
     * stored email and password, empty when absent. A JSONException leaves a partial body that is
     * still posted; an encoding failure skips the post.
     */
    public void addFavorite(Context ctx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("show_id", ctx.getResources().getInteger(R.integer.event_id));
            jsonBody.put("uid", this.getId());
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
            PortalClient.post(ctx, "speaker/AddFavoriteSpeaker", entity, new addFavoriteItemsResponseHandler(ctx, this.getId()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the same body as addFavorite to the speaker note endpoint.
     */
    public void requestNote(Context ctx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("show_id", ctx.getResources().getInteger(R.integer.event_id));
            jsonBody.put("uid", this.getId());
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
            PortalClient.post(ctx, "speaker/RequestNote", entity, new requestNoteResponseHandler(ctx, this.getId()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the same body as addFavorite to the speaker removal endpoint; the cache changes only
     * when the handler sees success.
     */
    public void removeFavorite(Context ctx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("show_id", ctx.getResources().getInteger(R.integer.event_id));
            jsonBody.put("uid", this.getId());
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
            PortalClient.post(ctx, "speaker/RemoveFavoriteSpeaker", entity, new removeFavoriteItemsResponseHandler(ctx, this.getId()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success, stores the result of RemoveJsonObjectById for this id as the new speaker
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
            JSONArray jsonArrayFavorites = ((Application) ctx.getApplicationContext()).getShowFavSpeakerJsonData();
            jsonArrayFavorites = Utilities.RemoveJsonObjectById(jsonArrayFavorites, this.itemId);
            ((Application) ctx.getApplicationContext()).setShowFavSpeakerJsonData(jsonArrayFavorites);
        }

        @Override
        public void onFailure(Throwable e, String data) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * On success, starts from RemoveJsonObjectById's result when a speaker array is cached, or
     * from a new array when none is. It then appends the id and stores the array. Exceptions
     * inside are caught, and in that case the cache may be left unchanged.
     */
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

                if (((Application) this.ctx.getApplicationContext()).getShowFavSpeakerJsonData() != null) {
                    jsonArrayFavorites = Utilities.RemoveJsonObjectById(((Application) this.ctx.getApplicationContext()).getShowFavSpeakerJsonData(), this.itemId);
                } else {
                    jsonArrayFavorites = new JSONArray();
                }

                jsonArrayFavorites.put(this.itemId);
                ((Application) this.ctx.getApplicationContext()).setShowFavSpeakerJsonData(jsonArrayFavorites);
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
     * A successful note reply is ignored; failures are logged under the shared tag.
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
}
