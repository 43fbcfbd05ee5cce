/*
 * Wraps the Facebook Android SDK for one activity: it signs the user in, checks a saved access
 * token and signs out. The access token lives in default shared preferences under "FacebookToken".
 * A successful sign-in writes the token and then runs CheckFacebook. CheckFacebook and
 * FacebookLogout report back through the ServiceListener, which the activity itself must
 * implement.
 */
package au.com.rallaNo.Logic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import au.com.rallaNo.R;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.IOException;
import java.net.MalformedURLException;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAPI {
	
	private Activity currentActivity;
	private Facebook mFacebook;
	private ServiceListener serviceListener;
	
	private static final String TAG = "Facebook API";
	private static final Boolean DEBUG = false;
	
	
	/**
	 * Callbacks the owning activity receives; onCheckComplete gets null when no token is stored.
	 */
	public interface ServiceListener {
		public void onLoggedIn(String username);
		public void onCheckComplete(String username);
		public void onLoggedOut();
	}
	
	
	
	/**
	 * The activity must implement ServiceListener, or this cast throws ClassCastException at
	 * construction.
	 */
	public FacebookAPI(Activity activity) {
		currentActivity = activity;
		serviceListener = (ServiceListener) activity;
		
		// Create a Facebook Request
		mFacebook = new Facebook(currentActivity.getResources().getString(R.string.facebook_app_id));
	}
	
	
	// Authentication using facebook app
	public void AuthenticateFacebook(){
		// Requests the publish_stream permission. Any error, dialog error or cancel closes the
		// calling activity, so only the success path keeps the activity open.
		mFacebook.authorize(currentActivity, new String[] { "publish_stream" }, new Facebook.DialogListener() {
		    @Override
		    public void onComplete(Bundle values) {
		    	SharedPreferences prefs = PreferenceManager
		    			.getDefaultSharedPreferences(currentActivity);
		    	// The token is saved before CheckFacebook runs, because CheckFacebook reads it
		    	// back from preferences rather than from the SDK object.
		    	prefs.edit().putString("FacebookToken", mFacebook.getAccessToken()).commit();    	
		    	CheckFacebook();
		    }
	
		    @Override
		    public void onFacebookError(FacebookError e) {
		    	if(DEBUG) Log.d(TAG, "Facebook.authorize Error:"+e.toString());
		    	
		    	// close current activity
		        currentActivity.finish();
		    }
	
		    @Override
		    public void onError(DialogError e) {
		    	if(DEBUG) Log.d(TAG, "Facebook.authorize Dialog Error:"+e.toString());
		    	
		    	// close current activity
		        currentActivity.finish();
		    }
	
		    @Override
		    public void onCancel() {
		    	if(DEBUG) Log.d(TAG, "Facebook.authorize cancelled:");
		    	
		    	// close current activity
		        currentActivity.finish();
		    }
		});
	}
	
	
	// Logout from facebook and clear all stored information
	public void FacebookLogout() {
		String logoutStatus;
		SharedPreferences prefs = PreferenceManager
    			.getDefaultSharedPreferences(currentActivity);
		
        // Takes either a live SDK session or a saved non-empty token as proof of sign-in, so a
        // token left over from an earlier process still gets cleared.
        if (mFacebook.isSessionValid() || prefs.getString("FacebookToken", "").length() > 0 ){
        	// The saved token is removed before the network logout, so it is gone even if logout
        	// throws.
        	prefs.edit().remove("FacebookToken").commit();
        	try {
        		logoutStatus = mFacebook.logout(currentActivity);
            	Log.e("Facebook", "Logout Facebook User: " + logoutStatus);
            } catch (MalformedURLException me) {
            	Log.e("MALFORMED URL", "" + me.getMessage());
            } catch (IOException ie) {
            	Log.e("IOEX", "" + ie.getMessage());
            }
        }
        
        // logged out of facebook API
        serviceListener.onLoggedOut();
	}
	
	
	
	/*
	 * Check if remember token is valid
	 */
    public void CheckFacebook(){
    	Bundle bundle = new Bundle();
    	SharedPreferences prefs = PreferenceManager
    			.getDefaultSharedPreferences(currentActivity);
    	
    	// The saved token is passed explicitly in the request parameters, since the SDK object
    	// here may have no session of its own.
    	bundle.putString("access_token", prefs.getString("FacebookToken", ""));

    	// No saved token means no signed-in user, so the listener gets null without any network
    	// call.
    	if (prefs.getString("FacebookToken", "").isEmpty()) {
    		serviceListener.onCheckComplete(null);
    		
    	} else {
        	// request user info
        	try {
        		// A blocking HTTP GET on the "me" resource, made on the calling thread.
        		String response = mFacebook.request("me", bundle, "GET");
            	JSONObject jsonObject = Util.parseJson(response);
            	// If the response has no "username" key, getString throws JSONException. That
            	// exception and every other one caught below is only logged, and onCheckComplete
            	// is not called.
            	String username = jsonObject.getString("username");
            	serviceListener.onCheckComplete(username);
            	
            } catch (MalformedURLException me) {
            	Log.e("MALFORMED URL", "" + me.getMessage());
            } catch (IOException ie) {
            	Log.e("IOEX", "" + ie.getMessage());
            } catch (JSONException je) {
            	Log.e("JSON", "" + je.getMessage());
            } catch (FacebookError fe) {
            	// An expired or revoked token: the service answers with an error object.
            	Log.e("FACEBOOK", "" + fe.getMessage());
            }
    	}
    }
}
