/*
 * Posts a share message to Twitter through twitter4j OAuth, then records the share in Flurry and
 * EventsTracker. onCreate checks the message from the intent and sets the consumer key; with a
 * stored access token it posts at once, otherwise loginNewUser fetches a request token and loads
 * the authorisation page in a WebView. The OAuth callback arrives through onNewIntent, where
 * authoriseNewUser trades the verifier for an access token using the mRequestToken kept by
 * loginNewUser, stores the token, then posts.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterActivity extends Activity {
	private static boolean DEBUG = true;
	private static boolean kickOffOAuth = true;
	private static final String CALLBACK_URL = "idata-twitter-client:///";
	private static final String TAG = "TwitterActivity";

	private WebView mTwitterSite;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private SharedPreferences mSharedPreferences;

	private String mTimeStamp;
	private String mMessage;
	private String mSourcePage;
	private String mShareObject;
	private String mShareName;
	private String mShareId;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Permits all operations on the main thread, which the blocking twitter4j network calls in
		// this activity rely on, since none of them run on a background thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		mMessage = "";
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null && extras.containsKey("message")) {
			mMessage = extras.getString("message");
		}
		// Rejects an empty or over-140-character message; when extras is null the message stays
		// empty and this returns, so the extras reads below only run with a non-null bundle.
		if (mMessage.equals("") || mMessage.length() > 140) {
			Toast.makeText(getBaseContext(),
					"Sharing message is either empty or too long",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// These four values are only used after a successful post, for analytics.
		mShareObject = extras.getString("shareObject");
		mShareId = extras.getString("shareId");
		mShareName = extras.getString("shareName");
		mSourcePage = extras.getString("sourcePage");

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(
				getResources().getString(R.string.twitter_consumer_key),
				getResources().getString(R.string.twitter_consumer_secret));

		// Only the presence of the token key decides the path here; loginAuthorisedUser still
		// falls back to a new login when the token or secret is empty.
		if (mSharedPreferences.contains("twitterAccessToken"))
			loginAuthorisedUser();
		else
			loginNewUser();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("FlurryAgent", "The context is " + this);
		FlurryAgent.onStartSession(TwitterActivity.this,
				getResources().getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void loginNewUser() {
		Log.d(TAG, "Logging in new twitter user");
		try {
			// Kept in a field because authoriseNewUser needs this request token to complete the
			// exchange after the callback.
			mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
			mTwitterSite = new WebView(this);
			// The WebView becomes the whole content; after authorisation the page redirects to
			// CALLBACK_URL.
			mTwitterSite.loadUrl(mRequestToken.getAuthenticationURL());
			setContentView(mTwitterSite);
		} catch (TwitterException e) {
			Toast.makeText(this, "Twitter login error - try again later",
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Twitter error with loading site");
			finish();
		}
	}

	private void loginAuthorisedUser() {
		Log.d(TAG, "Logging in authorised twitter user");

		String token = mSharedPreferences.getString("twitterAccessToken", "");
		String secret = mSharedPreferences
				.getString("twitterAccessTokenSecret", "");

		if (token.equals("") || secret.equals("")) {
			// If shared preferences entries not found, login as new user
			loginNewUser();
		} else {
			AccessToken at = new AccessToken(token, secret);
			mTwitter.setOAuthAccessToken(at);
			sendTwitterMessage();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleTwitterResponse(intent);
	}

	private void handleTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		// Only intents whose data starts with CALLBACK_URL are treated as the OAuth reply; the
		// verifier comes from its oauth_verifier query parameter.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String oAuthVerifier = (uri.getQueryParameter("oauth_verifier"));
			authoriseNewUser(oAuthVerifier);
		}
	}

	private void authoriseNewUser(String oAuthVerifier) {
		try {
			AccessToken at = mTwitter.getOAuthAccessToken(mRequestToken,
					oAuthVerifier);
			mTwitter.setOAuthAccessToken(at);
			String screenName;
			screenName = mTwitter.getScreenName();
			Log.d(TAG, "Twitter screen name: " + screenName);
			String token = at.getToken();
			String secret = at.getTokenSecret();
			// Stored under the keys onCreate and loginAuthorisedUser check, so the next share
			// skips the browser login.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("twitterAccessToken", token);
			editor.putString("twitterAccessTokenSecret", secret);
			editor.putString("twitterScreenName", screenName);
			editor.commit();
			sendTwitterMessage();
		} catch (TwitterException e) {
			Toast.makeText(this, "Twitter authentication error",
					Toast.LENGTH_SHORT).show();
		}catch (NullPointerException e){
            Toast.makeText(this, "Twitter authentication error",
                    Toast.LENGTH_SHORT).show();
            finish();
        } 

	}

	private void sendTwitterMessage() {
		Log.d(TAG, "Sending message");
		try {
			mTwitter.updateStatus(mMessage);
            
            SharedPreferences sp = getSharedPreferences(
                    getResources().getString(R.string.shared_preferences),
                    Context.MODE_PRIVATE);

            String email = sp.getString("email", "");

            Map<String, String> event = new HashMap<String, String>();
            event.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
            event.put("Email", email);
            event.put("Shared Object", mShareObject);
            
            // The Flurry id and name keys depend on mShareObject: Deal, Exhibitor, or any other
            // value counted as a feature.
            if (mShareObject.equals("Deal")) {
            	event.put("Deal ID", "" + mShareId);
            	event.put("Deal Name", mShareName);
            } else if (mShareObject.equals("Exhibitor")) {
            	event.put("Exhibitor ID", "" + mShareId);
            	event.put("Exhibitor Name", mShareName);
            } else {
            	event.put("Feature ID", "" + mShareId);
            	event.put("Feature Name", mShareName);
            }
            Log.e("FlurryAgent", "Logging Twitter event.");
            Log.e("FlurryAgent", "Logging Twitter parameters: " + event);
            FlurryAgent.logEvent("Twitter", event);
            
            EventsTracker t = EventsTracker.getInstance((Application) getApplication());

            Map<String, String> map = new HashMap<String, String>();
            map.put("entity_type", "Twitter");
            map.put("entity_name", mShareName);
            map.put("navigation_type", mSourcePage);
            map.put("entity_id", mShareId);
            t.Log(map);

			Toast.makeText(this, "Thank you for sharing on Twitter",
					Toast.LENGTH_SHORT).show();
		} catch (TwitterException e) {
			if (e.getErrorMessage() != null) {
				Log.d(TAG, "Twitter Error: " + e.getErrorMessage());
				Toast.makeText(this, "Twitter Error: " + e.getErrorMessage(),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Twitter Error", Toast.LENGTH_LONG)
						.show();
			}
			// A 401 clears the saved token and secret and restarts login, returning before finish
			// so the activity stays open for the WebView; other errors fall through to finish.
			if (e.getStatusCode() == 401) {
				// The stored token is no longer accepted; drop it and log in again.
				mSharedPreferences.edit().remove("twitterAccessToken")
						.remove("twitterAccessTokenSecret").commit();
				mTwitter.setOAuthAccessToken(null);
				loginNewUser();
				return;
			}
		}
		finish();
	}

}
