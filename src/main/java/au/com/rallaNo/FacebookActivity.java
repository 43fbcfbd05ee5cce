/*
 * Posts a message, with an optional picture, from the intent extras to the user's Facebook feed.
 * It uses a saved access token, or runs the Facebook authorize dialog first. fbUpdateStatus sends
 * the request synchronously and sorts the reply by the codes in its text. On success it logs
 * analytics events and shows a thank-you toast. The activity finishes once mCanFinish is set, or
 * on any auth error or cancellation.
 */
package au.com.rallaNo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import au.com.rallaNo.util.EventsTracker;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.PreferenceManager;

public class FacebookActivity extends Activity {

    private static final String TAG = "FacebookActivity";
    private static boolean DEBUG = true;
	
    private Facebook mFacebook;
    private String mMessage;
    private String mPicture;
    private String mSourcePage;
    private String mFacebookToken;
    private String mShareObject;
    private String mShareId;
    private String mShareName;
    
    private int mAuthAttempts = 0;
    /**
     * Set once the flow has reached an outcome; finish() is called only when this is true.
     */
    private boolean mCanFinish = false;
    private boolean mShareSuccessful = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Print out the key hash
        try {
            // Logs a Base64 SHA digest of each signing certificate; failures are swallowed so that
            // sharing still goes ahead.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "au.com.rallaNo", 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        
        // Allows all operations on this thread, which lets the synchronous feed request below run
        // on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        
		// Empty defaults make the message an empty string when it is absent, and let
		// fbUpdateStatus skip the picture.
		mMessage = "";
	    mPicture = "";

		Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    if(extras != null && extras.containsKey("message")){
	    	mMessage = extras.getString("message");
	    }
	    if(extras != null && extras.containsKey("picture")){
	    	mPicture = extras.getString("picture");
	    }
	    
	    // These feed the analytics; shareObject must be present for a successful share, since
	    // equals is called on it.
	    mSourcePage = extras.getString("sourcePage");	
	    mShareObject = extras.getString("shareObject");	
	    mShareId = extras.getString("shareId");	
	    mShareName = extras.getString("shareName");
	    
	    mFacebook = new Facebook(getResources().getString(R.string.facebook_app_id)); // Initialize app id 
	        
	    SharedPreferences facebookPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    // An empty string means no saved token, so authorization comes before posting.
	    mFacebookToken = facebookPrefs.getString("FacebookToken", "");
	    
	    if(mFacebookToken.equals("")){
	        fbAuthAndPost();
	    }
	    else {
	    	fbUpdateStatus(mFacebookToken);
	    }
    }
    
    @Override
    public void onStart()
    {
      super.onStart();
      Log.e("FlurryAgent", "The context is " + this);
      // Opens an analytics session here, paired with the close in onStop.
      FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    }
    
    @Override
    public void onStop()
    {
      super.onStop();
      FlurryAgent.onEndSession(this);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only results with this request code are forwarded, which completes the authorize dialog
    	// flow.
    	if (requestCode == 32665) {
    		mFacebook.authorizeCallback(requestCode, resultCode, data);
    	}
    };
    	    
    @SuppressWarnings("deprecation")
    private void fbAuthAndPost(){
        // Asks for publish_stream. On success the token is saved under the same key that onCreate
        // reads, then posting follows. Any error or cancel simply finishes the activity.
        mFacebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {

            @SuppressWarnings("deprecation")
			@Override
            public void onComplete(Bundle values) {
                SharedPreferences facebookPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                facebookPrefs.edit().putString("FacebookToken", mFacebook.getAccessToken()).commit();
                
                // Set before posting, so this path finishes even when the post asks for
                // reauthorization.
                mCanFinish = true;
                
                fbUpdateStatus(values.getString("access_token"));
            }

            @Override
            public void onFacebookError(FacebookError e) {
                if(DEBUG) Log.d(TAG, "Facebook.authorize Error:"+e.toString());
                finish();
            }
            @Override
            public void onError(DialogError e) {
                if(DEBUG) Log.d(TAG, "Facebook.authorize Dialog Error:"+e.toString());
                finish();
            }
            @Override
            public void onCancel() {
                if(DEBUG) Log.d(TAG, "Facebook.authorize cancelled:");
                finish();
            }
        });
    }
    
    private void fbUpdateStatus(String facebookToken) {

        try {
            Bundle params = new Bundle();
            params.putString("message", mMessage);
            
            if(!mPicture.equals(""))
            	params.putString("picture", mPicture);

            params.putString("access_token", facebookToken);
            
            // A blocking POST to me/feed that returns the raw response text; the codes are matched
            // as substrings.
            String response = mFacebook.request("me/feed", params, "POST");
            
            Log.d("UPDATE RESPONSE", ""+response);
            
            // Checked first, so a reply containing "341" finishes the activity without counting as
            // a share.
            if(response.contains("341")){
            	mCanFinish = true;
            	mShareSuccessful = false;
            }            
            else if (response.contains("190") || response.contains("200")) {
            	// Replies containing "190" or "200" start authorization again. The saved-token
            	// path leaves mCanFinish false, so the activity stays open for the dialog.
            	fbAuthAndPost();
            } else {
        		// Facebook says, user is logged in, and applied response
            	//here user can mark as 'shared'
            	mCanFinish = true;
            	mShareSuccessful = true;
            }
            
            if(mShareSuccessful){
		    	SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
				String email = settings.getString("email", "");
				
		    	//log to Flurry
		    	Map<String, String> flurryParamMap = new HashMap<String, String>();
		    	
		    	flurryParamMap.put("EventKey",  getResources().getInteger(R.integer.event_id) + "");
		    	flurryParamMap.put("Email",  email);
		    	flurryParamMap.put("Shared Object", mShareObject);
		    	
		    	// The analytics keys depend on shareObject: "Deal", "Exhibitor", or any other
		    	// value, which is logged as a feature.
		    	if(mShareObject.equals("Deal")){
		    		flurryParamMap.put("Deal ID", mShareId + "");
		    		flurryParamMap.put("Deal Name", mShareName);
		    	}
		    	else if(mShareObject.equals("Exhibitor")){
		    		flurryParamMap.put("Exhibitor ID", mShareId + "");
		    		flurryParamMap.put("Exhibitor Name", mShareName);
		    	}
		    	else {
		    		flurryParamMap.put("Feature ID", mShareId + "");
		    		flurryParamMap.put("Feature Name", mShareName);
		    	}
		    	
		    	Log.e("FlurryAgent", "Logging Facebook event.");
		    	Log.e("FlurryAgent", "Logging Facebook parameters: " + flurryParamMap);
		    	FlurryAgent.logEvent("Facebook", flurryParamMap);	
		    	
		    	// Records the share with the app's own tracker too, tagged with the source page.
		    	EventsTracker eventsTracker = EventsTracker.getInstance((Application) getApplication());
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("entity_type", "Facebook");
				parameter.put("entity_name", mShareName);
				parameter.put("navigation_type", mSourcePage);
				parameter.put("entity_id", mShareId);
				eventsTracker.Log(parameter);
            }
            
            // finish() runs before the toast; the toast uses the base context, so it still shows.
            if(mCanFinish){
				finish();
            }
            
            if(mShareSuccessful){            	
				// Create the toast
				Toast myToast = Toast.makeText(getBaseContext(),
					"Thank you for sharing on Facebook",
					Toast.LENGTH_SHORT);
				
				myToast.show();  
		    }
            
        } catch (MalformedURLException e) {
            // Both request failures show the same toast and close the activity.
            Log.e("MALFORMED URL", ""+e.getMessage());
            Toast.makeText(getBaseContext(), "Unable to share on Facebook", Toast.LENGTH_SHORT).show();
            finish();
        } catch (IOException e) {
            Log.e("IOEX", ""+e.getMessage());
            Toast.makeText(getBaseContext(), "Unable to share on Facebook", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
