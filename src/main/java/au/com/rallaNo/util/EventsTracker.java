package au.com.rallaNo.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import au.com.rallaNo.R;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the app's usage events (entity_type, entity_name, navigation_type, entity_id and the
 * like) and posts them to the show's API when Send is called.
 */
public class EventsTracker {

	private static final String ENDPOINT = "events/log";

	private static EventsTracker instance;

	private Application mApplication;
	private ArrayList<Map<String, String>> mEvents = new ArrayList<Map<String, String>>();

	private EventsTracker(Application application) {
		mApplication = application;
	}

	public static synchronized EventsTracker getInstance(Application application) {
		if (instance == null)
			instance = new EventsTracker(application);
		return instance;
	}

	public static EventsTracker getInstance() {
		return getInstance(Globals.getInstance());
	}

	public synchronized void Log(Map<String, String> event) {
		mEvents.add(event);
	}

	/**
	 * Posts every collected event in one request with the show and the user, and starts a new
	 * collection. Nothing is sent when no event was collected.
	 */
	public synchronized void Send() {
		if (mEvents.isEmpty())
			return;
		ArrayList<Map<String, String>> sending = mEvents;
		mEvents = new ArrayList<Map<String, String>>();

		SharedPreferences settings = mApplication.getSharedPreferences(
				mApplication.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
		try {
			JSONObject user = new JSONObject();
			user.put("email", settings.getString("email", ""));
			user.put("password", settings.getString("password", ""));
			JSONArray events = new JSONArray();
			for (Map<String, String> event : sending)
				events.put(new JSONObject(event));
			JSONObject request = new JSONObject();
			request.put("eventKey", mApplication.getResources().getInteger(R.integer.event_id));
			request.put("user", user);
			request.put("events", events);

			ApiClient.post(mApplication.getApplicationContext(), ENDPOINT, new StringEntity(request.toString()),
					new JsonHttpResponseHandler());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
