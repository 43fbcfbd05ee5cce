// Stand-in for Flurry's FlurryAgent (an analytics service): the called members only log.
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session " + context);
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session " + context);
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, eventId + " " + parameters);
	}
}
