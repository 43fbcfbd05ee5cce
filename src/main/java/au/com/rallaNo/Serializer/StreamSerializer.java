package au.com.rallaNo.Serializer;

import android.content.Context;

import au.com.rallaNo.R;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Stream;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamSerializer {

    private static String fileBaseName = "show_data.json";

    /**
     * uid and name are required. A missing description becomes "", and a missing colour falls back
     * to the default_app_colour resource. Returns false on a missing required key.
     */
    static public boolean fromJSONObject(Context context,Stream s, JSONObject jo){
        boolean ret = false;
        try {
            s.Id = jo.getInt("uid");
            s.Description = jo.has("description") ? jo.getString("description") : "";
            s.name = jo.getString("name");
            s.ColorHexCode = jo.has("colour") ? jo.getString("colour") : context.getResources().getString(R.string.default_app_colour);
            if(jo.has("image_url")){
                s.ImageUrl = jo.getString("image_url");
            }

            if(jo.has("sort_order")){
                s.SortOrder = jo.getInt("sort_order");
            }
            ret = true;
        }catch(JSONException e)
        {

        }
        return ret;
    }

    /**
     * the entire list of streams
     *
     * @param context the context from one of the Activity
     * @return the list of all streams
     */
    private static ArrayList<Stream> getStreams(Context context) {
        // Parsed once and cached in Globals. A non-null cache is returned even when it is empty.
        JSONObject object;
        ArrayList<Stream> streamsList = Globals.getInstance().getStreamsData();

        if (streamsList != null) {
            return streamsList;
        } else {
            streamsList = new ArrayList<Stream>();

            object = ((Application) context).getShowJsonData();
            if (object == null) {
                object = Utils.loadAppJSONFile(context, fileBaseName);
                ((Application) context).setShowJsonData(object);
            }

            if (object != null) {
                try {
                    JSONArray values = object.getJSONArray("streams");
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject o = values.getJSONObject(i);

                        Stream stream = new Stream();
                        // The result is ignored, so a stream that fails to parse is still cached
                        // with its partial fields.
                        fromJSONObject(context, stream, o);

                        streamsList.add(stream);
                    }
                } catch (JSONException e) {
                }
            }
            Globals.getInstance().setStreamsData(streamsList);
        }
        return streamsList;
    }

    /**
     * get the stream with the targeted stream Id
     *
     * @param ctx the context from one of the Activity
     * @param streamId the target stream id
     * @return the target stream object
     */
    public static Stream getStream(Context ctx,int streamId)
    {
        // Returns the first stream with this id, or null when none matches.
        ArrayList<Stream> list = getStreams(ctx);
        Stream stream = null;
        for(Stream s : list)
        {
            if(s.Id == streamId)
            {
                stream = s;
                break;
            }
        }
        return stream;
    }

    /**
     * the partial list of streams with some filters applied
     *
     * @param context the context from one of the Activity
     * @param start the starting date with no time zone
     * @param end the ending date with no time zone
     * @param fullDateRangeFilter the flag to indicate whether the dates filtering should apply only
     * to the starting dates of the sessions or the whole sessions session
     * @param userTypeIds the list of targeted attendee types basically (Floor , Class C i.e.)
     * @return the list of streams of the filtered sessions
     */
    public static ArrayList<Stream> getStreams(Context context,Date start, Date end,boolean fullDateRangeFilter,ArrayList<Integer> userTypeIds){
        // Groups the filtered sessions by stream, listing each stream once in order of first
        // appearance. tempStreamIds stays index-aligned with streams, so indexOf finds the stream
        // already added.
        ArrayList<Stream> streams = new ArrayList<Stream>();

        ArrayList<Session> sessions = SessionSerializer.getSessions(context, start, end,fullDateRangeFilter, userTypeIds, null,null,null,null);
        ArrayList<Integer> tempStreamIds= new ArrayList<>();
        if(sessions!=null){
            for(Session s : sessions) {
                for(Integer streamId : s.StreamIds) {
                    if(tempStreamIds.contains(streamId) == false){
                        Stream stream = getStream(context,streamId);
                        // Stream objects come from the shared cache, so sessions attached by
                        // earlier calls are cleared before the first add.
                        stream.deleteSessions();
                        stream.AddSession(s);
                        streams.add(stream);
                        tempStreamIds.add(streamId);
                    }
                    else{
                        int index = tempStreamIds.indexOf(streamId);
                        Stream  stream = streams.get(index);
                        stream.AddSession(s);
                    }
                }
            }
        }
        // Streams are sorted by name through StreamSorter.
        Collections.sort(streams,new StreamSorter());

        return streams;
    }
}
