// Stand-in for the old Facebook SDK's Util (a sign-in service): the one member the app calls.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	public static JSONObject parseJson(String response) throws JSONException {
		return new JSONObject(response);
	}
}
