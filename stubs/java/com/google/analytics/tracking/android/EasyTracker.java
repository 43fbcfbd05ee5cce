// Stand-in for Google Analytics' EasyTracker (an analytics service): the called members only log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public final class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
		Log.d("EasyTracker", "activity start " + activity);
	}

	public void activityStop(Activity activity) {
		Log.d("EasyTracker", "activity stop " + activity);
	}
}
