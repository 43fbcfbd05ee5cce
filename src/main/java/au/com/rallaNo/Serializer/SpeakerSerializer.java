/*
 * Parses the "speakers" array of the shared show JSON into Speaker objects, caches them in
 * Globals, and serves lookups by id and favourites from that cache. getSpeakers loads the data the
 * same way as the session loader, reusing the JSON held by the Application or reading
 * show_data.json. Unlike the session cache, an empty cached list is treated as not loaded.
 * toJSONObject goes the other way but writes only the uid and name.
 */
package au.com.rallaNo.Serializer;

import android.content.Context;

import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Speaker;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeakerSerializer {

    private static String fileBaseName = "show_data.json";

    /**
     * Only uid and name are written. Any JSONException makes the method return null instead of a
     * partly built object.
     */
    static public JSONObject toJSONObject(Speaker s) {
        JSONObject jo = null;

        try {
            jo = new JSONObject();
            jo.put("uid", s.getId());
            jo.put("name", s.name);
        } catch (JSONException je) {
            jo = null;
        }
        return jo;
    }

    /**
     * uid, description and name are required, and the other keys are optional. Returns false on a
     * JSONException, leaving the speaker partly filled.
     */
    static public boolean fromJSONObject(Speaker speaker, JSONObject jo)
    {
        JSONArray values;
        boolean ret = false;

        try {
            speaker.setId(jo.getInt("uid"));
            speaker.description = jo.getString("description");

            speaker.name = jo.getString("name");
            if (jo.has("company")) {
                speaker.Company = jo.getString("company");
            }
            if (jo.has("job_title")) {
                speaker.JobTitle = jo.getString("job_title");
            }
            if (jo.has("email")) {
                speaker.Email = jo.getString("email");
            }
            if (jo.has("phone")) {
                speaker.Phone = jo.getString("phone");
            }
            if (jo.has("website_url")) {
                speaker.Website = jo.getString("website_url");
            }
            if (jo.has("twitter")) {
                speaker.TwitterUrl = jo.getString("twitter");
            }
            if (jo.has("facebook")) {
                speaker.FacebookUrl = jo.getString("facebook");
            }
            if (jo.has("linkedin")) {
                speaker.LinkedinUrl = jo.getString("linkedin");
            }
            if (jo.has("image_url")) {
                speaker.ImageUrl = jo.getString("image_url");
            }
            if (jo.has("video_url")) {
                speaker.VideoUrl = jo.getString("video_url");
            }
            if (jo.has("sort_order")) {
                speaker.SortOrder = jo.getInt("sort_order");
            }
            // HasNote defaults to false when the key is absent, so a reused Speaker does not keep
            // an old value.
            if (jo.has("has_speaker_note")) {
                speaker.HasNote = jo.getBoolean("has_speaker_note");
            } else {
                speaker.HasNote = false;
            }
            speaker.SessionIds = new ArrayList<Integer>();
            // Session ids are read as strings and parsed, so both numeric and quoted JSON values
            // are accepted.
            if (jo.has("session_ids")) {
                values = jo.getJSONArray("session_ids");
                for (int i = 0; i < values.length(); i++) {
                    speaker.SessionIds.add(Integer.parseInt(values.getString(i)));
                }
            }
            ret = true;

        } catch (JSONException e) {

        }

        return ret;
    }

    /**
     * getting the list of fav speakers
     *
     * @param context the context from one of the Activity
     * @return the list of fav speakers
     */
    public static ArrayList<Speaker> getFavSpeakers(Context context)
    {
        ArrayList<Speaker> speakerList = getSpeakers(context);
        ArrayList<Speaker> favs = new ArrayList<Speaker>();
        // Matches each cached speaker's id against the Application's favourite array. The break
        // adds each speaker once, and a non-integer entry is skipped.
        JSONArray favData = ((Application) context).getShowFavSpeakerJsonData();

        if (favData != null){
            for(Speaker s : speakerList) {
                for(int i = 0; i < favData.length(); i++) {
                    try {
                        if (favData.getInt(i) == s.getId()){
                            favs.add(s);
                            break;
                        }
                    } catch(Exception ex) {

                    }
                }
            }
        }
        return favs;
    }

    public static ArrayList<Speaker> getSpeakers(Context context) {
        JSONObject object;
        ArrayList<Speaker> speakersList = Globals.getInstance().getSpeakersData();
        // An empty cached list is parsed again, so a show with no speakers rereads the JSON on
        // every call.
        if (speakersList != null && speakersList.size() != 0) {
            return speakersList;
        }
        else {
            speakersList = new ArrayList<Speaker>();

            object = ((Application) context).getShowJsonData();
            if (object == null) {
                object = Utils.loadAppJSONFile(context, fileBaseName);
                ((Application) context).setShowJsonData(object);
            }

            if (object != null) {
                JSONArray speakers;
                try {
                    speakers = object.getJSONArray("speakers");
                    for (int i = 0; i < speakers.length(); i++) {
                        JSONObject o = speakers.getJSONObject(i);
                        Speaker speaker = new Speaker();
                        // The result of fromJSONObject is not checked, so a speaker missing a
                        // required key is still added, filled only up to the failing field.
                        SpeakerSerializer.fromJSONObject(speaker, o);
                        speakersList.add(speaker);
                    }
                } catch (JSONException e) {

                }
            }
            // The list is cached even when parsing stopped early on a missing "speakers" key.
            Globals.getInstance().setSpeakersData(speakersList);
        }
        return speakersList;
    }

    /**
     * get the speaker with the targeted speaker Id
     *
     * @param ctx the context from one of the Activity
     * @param spkrId the target speaker
     * @return the target speaker object
     */
    public static Speaker getSpeaker(Context ctx,int spkrId)
    {
        // A linear scan returns the first speaker with a matching id, or null if there is none.
        ArrayList<Speaker> list = getSpeakers(ctx);
        Speaker speaker = null;
        for(Speaker s : list)
        {
            if(s.getId() == spkrId)
            {
                speaker = s;
                break;
            }
        }
        return speaker;
    }
}
