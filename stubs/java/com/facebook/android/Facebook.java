// Stand-in for the old Facebook SDK's Facebook class (a sign-in service): the members the app calls.
// authorize signs in at once: it keeps a new access token and hands it to the caller's listener;
// logout drops the token.
// Graph requests made with an access token answer the way the service answers its callers:
// a post gets an id, "me" gets a user; without a token they get the invalid-token error (190).
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private static int tokens;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "-token-" + ++tokens;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		return "true";
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
		JSONObject answer = new JSONObject();
		try {
			String token = params.getString("access_token");
			if (token == null || token.length() == 0) {
				JSONObject error = new JSONObject();
				error.put("type", "OAuthException");
				error.put("code", 190);
				error.put("message", "An access token is required");
				answer.put("error", error);
			} else if ("POST".equals(httpMethod)) {
				answer.put("id", graphPath + "/post");
			} else {
				answer.put("id", "1");
				answer.put("username", "user");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return answer.toString();
	}
}
