/*
 * Declares fields for an activity and a twitter4j Twitter client, plus a callback URI constant,
 * and has an empty constructor taking an activity.
 */
package au.com.rallaNo.Logic;

import org.holoeverywhere.app.Activity;

import twitter4j.Twitter;

public class TwitterAPI {

	private Activity currentActivity;
	private Twitter mTwitter;

	private static final String TAG = "Twitter API";
	private static final String CALLBACK_URL = "idata-twitter-client:///";

	public TwitterAPI(Activity activity) {
		
	}
}
