/*
 * Builds a settings screen whose buttons open bundled HTML documents, a video screen, subscription
 * management and a logout confirmation, and which shows the stored account name. It also links
 * Facebook and Twitter accounts. Facebook state arrives through the FacebookAPI listener
 * callbacks, which rebind the Facebook button each time. Twitter uses an OAuth round trip:
 * loginToTwitter stores a static client and request token and opens the browser. When this
 * activity is later started with intent data beginning with the callback URL, onCreate exchanges
 * the verifier for an access token using those same static fields and saves it to default shared
 * preferences. OnGetUserTypeListDone receives a user type count and decides whether the user type
 * button appears.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import au.com.rallaNo.Logic.FacebookAPI;
import au.com.rallaNo.View.UserType.UserTypePicker;
import au.com.rallaNo.entity.Globals;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class SettingsActivity extends Activity implements FacebookAPI.ServiceListener, UserTypePicker.OnGetUserTypeListDoneListener
{
	 static final String URL_TWITTER_AUTH = "auth_url";
	 static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	 static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";
	 static final String PREF_KEY_OAUTH_TOKEN = "twitterAccessToken";
	 static final String PREF_KEY_OAUTH_SECRET = "twitterAccessTokenSecret";
	 /**
	  * Passed as the callback when requesting the token, and in onCreate only intent data starting
	  * with this prefix is treated as a Twitter OAuth return.
	  */
	 private static final String CALLBACK_URL = "oauth://t4jsample";
	 static final String PREF_KEY_OAUTH_SCREEN_NAME = "twitterScreenName";
	 /**
	  * Default preferences hold only the Twitter login state; email and password live in the
	  * separate named preferences file read elsewhere in this class.
	  */
	 private static SharedPreferences mSharedPreferences;
	 /**
	  * The client and request token are static so a later instance of this activity in the same
	  * process, started by the callback, can finish the exchange; if they are null there, the
	  * exchange in onCreate falls into its catch block.
	  */
	 private static Twitter mTwitter;
	private static RequestToken mRequestToken;
	/**
	 * isTwitterLoggedInAlready reads this flag, defaulting to false when it is absent.
	 */
	static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
	
	private UserTypePicker mAlert;
	private Button mTermsButton;
	private Button mPrivacyButton;
	private Button buttonWatchVideo;
	private Button mLogoutButton;
	private FacebookAPI mFacebookAPI;
	private Button mFacebookButton;
	private Button mTwitterButton;
	private Button mUserTypeButton;
	private Button mButton_account_name;
	public Button getmUserTypeButton() {
		return mUserTypeButton;
	}
	private Button mManageSubscription;
	
	private static final String TAG = "SettingsActivity";
	private static final boolean DEBUG = true;
	
	private Globals myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		// Must be assigned before isTwitterLoggedInAlready is first called further down in
		// onCreate.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		myApp = (Globals)getApplication();
		
		// Allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// The Twitter token exchange and user lookup later in onCreate, and the request-token call
		// in loginToTwitter, run synchronously on this thread and rely on this policy.
		StrictMode.setThreadPolicy(policy);
		
		ActionBar actionbar = getSupportActionBar();
		actionbar.setIcon(R.drawable.icon_custom);
		actionbar.setTitle("Settings");
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		
		buttonWatchVideo = (Button)findViewById(R.id.buttonWatchVideo);
		buttonWatchVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// VideoActivity receives setting_play_video set to "1", and this screen finishes
				// so leaving the video does not come back here.
				Bundle bundle = new Bundle();
				bundle.putString("setting_play_video", "1");

				// moving to nextIntent
				Intent mIntent = new Intent(SettingsActivity.this, VideoActivity.class);
				mIntent.putExtras(bundle);
				startActivity(mIntent);
				finish();
			}
		});

		mTermsButton = (Button)findViewById(R.id.buttonTerms);
		mTermsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The whole asset is read into memory and handed to WebActivity as a string
					// extra titled Terms of Use; on an IOException nothing opens.
					InputStream is = getAssets().open("GeneralTerms.html");
			        int size = is.available();
			        byte[] buffer = new byte[size];
			        is.read(buffer);
			        is.close();
			        Intent mIntent = new Intent(SettingsActivity.this, WebActivity.class);
		        	Bundle bundle = new Bundle();
		        	bundle.putString("web_string", new String(buffer));
		            bundle.putString("title", "Terms of Use");
		            mIntent.putExtras(bundle);
		            startActivity(mIntent);
				} catch (IOException e) {
					// Failed to read html from asset folder
				}
			}
		});
		
		mPrivacyButton = (Button)findViewById(R.id.buttonPrivacyPolicy);
		mPrivacyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// Same flow as the terms button, with the privacy policy asset and title.
					InputStream is = getAssets().open("PrivacyPolicy.html");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					Intent mIntent = new Intent(SettingsActivity.this, WebActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("web_string", new String(buffer));
					bundle.putString("title", "Privacy Policy");
					mIntent.putExtras(bundle);
					startActivity(mIntent);
				}
				catch (IOException e)
				{
					// Failed to read html from asset folder
				}
			}
		});
		
		mUserTypeButton = (Button)findViewById(R.id.buttonUserType);
		// The user type button gets no click listener here; one is attached only in
		// OnGetUserTypeListDone when at least two types are reported.
		mAlert = new UserTypePicker(this);
		
		mManageSubscription = (Button) findViewById(R.id.buttonManageSubscription);
		mManageSubscription.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent mIntent = new Intent(SettingsActivity.this, ManageSubscriptionActivity.class);
				startActivity(mIntent);
			}
		});
		
		mLogoutButton = (Button)findViewById(R.id.buttonLogout);
		mLogoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog errorDialog = new AlertDialog.Builder(SettingsActivity.this)
						.setTitle("Alert")
						.setMessage("Are you sure you want to logout? This will remove your stored credentials.")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reset user login info
								SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
				    
					            SharedPreferences.Editor editor = settings.edit();
					            editor.putString("email", "");
					            editor.putString("password", "");
					            editor.commit();
					            
					            // Move to welcome screen
					            Intent mIntent = new Intent(SettingsActivity.this, WelcomeActivity.class);
					            // If a WelcomeActivity is already in the task, CLEAR_TOP finishes
					            // the activities above it, this one included.
					            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					            startActivity(mIntent);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				
				errorDialog.show();
			}
		});
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), MODE_PRIVATE);
		mButton_account_name = (Button)findViewById(R.id.button_account_name);
		// Email is shown, falling back to username when email is empty; when the API host contains
		// "staging" a marker is appended, so user1 becomes user1(staging).
		String mAccountName = settings.getString("email", "");
        if(TextUtils.isEmpty(mAccountName)) {
		mAccountName = settings.getString("username", "");}
		if (getResources().getString(R.string.api_url_host).contains("staging")){
			mAccountName = mAccountName + "(staging)";			
		}
		mButton_account_name.setText(mAccountName);
		
		mFacebookButton = (Button)findViewById(R.id.facebookButton);
		mFacebookButton.setText("Facebook");
		
		// CheckFacebook runs in onStart; the Facebook button gets its click listener only from
		// onLoggedIn or onLoggedOut.
		mFacebookAPI = new FacebookAPI(this);
		
		mTwitterButton = (Button)findViewById(R.id.twitterButton);
		// The logged-in label appends the saved screen name to the resource text; the literal key
		// here is the same string as PREF_KEY_OAUTH_SCREEN_NAME.
		if (isTwitterLoggedInAlready())
		 mTwitterButton.setText(getResources().getString(R.string.login_out_twitter) + mSharedPreferences.getString("twitterScreenName", ""));
		else
			   mTwitterButton.setText(getResources().getString(R.string.login_to_twitter));
		 
		 mTwitterButton.setOnClickListener(new View.OnClickListener()
		 {
		    public void onClick(View view)
		    {
		     // Login state is re-read from preferences on every click, so the same button toggles
		     // between logout and the browser login.
		     if(isTwitterLoggedInAlready())
		     {
		    	 logoutFromTwitter();
		      
		     }
		     else
		     {
		      loginToTwitter();
		      
		     }
		    }
		 });
		 

		 // Return leg of OAuth: the verifier is exchanged only when not yet logged in and the
		 // launching intent's data starts with CALLBACK_URL.
		 if(!isTwitterLoggedInAlready())
		 {
		  Uri uri = getIntent().getData();
		  if(uri!=null && uri.toString().startsWith(CALLBACK_URL))
		     {
		      final String oauthVerifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
		      try
		      {
		       // The exchange yields the token, secret and user id; showUser turns the id into the
		       // display name that is then saved under the screen name key.
		       final AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, oauthVerifier);
		       
		       final long userID = accessToken.getUserId();
		       final User user  = mTwitter.showUser(userID);
		       final String username = user.getName();
		       
		       
		       mTwitterButton.setText("Logout of Twitter: " + username);
		       
		       String access_token = accessToken.getToken();
		       String access_token_secret = accessToken.getTokenSecret();

		       
		       SharedPreferences.Editor e = mSharedPreferences.edit();
		       e.putString(PREF_KEY_OAUTH_TOKEN, access_token);
		       e.putString(PREF_KEY_OAUTH_SECRET, access_token_secret);
		       e.putString(PREF_KEY_OAUTH_SCREEN_NAME, username);
		       // All four values are written in a single commit, and this flag is what
		       // isTwitterLoggedInAlready checks.
		       e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
		       e.commit(); 
		      }
		      catch (Exception e)
		      {
		       // Any failure here is only logged; the button keeps its login label and no
		       // preferences change.
		       Log.e("Twitter Login Error", "> " + e.getMessage());
		      }
		     }
		    }

	}

	/**
	 * With zero or one type the button stays hidden; with, say, three types it is shown and wired
	 * to open the picker dialog.
	 */
	public void OnGetUserTypeListDone(int sizeOfUserType)
	{
		if(sizeOfUserType == 0){
			mUserTypeButton.setVisibility(View.GONE);
		}
		else if(sizeOfUserType == 1){
			mUserTypeButton.setVisibility(View.GONE);
		}
		else{
			mUserTypeButton.setVisibility(View.VISIBLE);
			mUserTypeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					
					mAlert.setTitle("Select your User Types");
					// OK saves the picker's selections before dismissing the dialog.
					mAlert.setButton(android.content.DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							mAlert.SaveUserTypes();
							mAlert.dismiss();
						}
					});
					mAlert.show();
					// AlertDialog creates its buttons only when shown, so the positive button can
					// be disabled only after show.
					mAlert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});	
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
		
		// Facebook state is refreshed each time the screen starts, so the button label and
		// listener follow the current session.
		mFacebookAPI.CheckFacebook();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        // Home/up acts like the back key; other items return false so other handlers can take
        // them.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retval = false;
        }
        return retval;
    }
	@Override
	public void onLoggedIn(String username) {
		// Each call replaces the previous listener, so the button now logs out.
		mFacebookButton.setText("Logout of Facebook: " + username);
		
		mFacebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFacebookAPI.FacebookLogout();
			}
		});
	}
	
	@Override
	public void onLoggedOut() {
		mFacebookButton.setText("Login to Facebook");
		
		mFacebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFacebookAPI.AuthenticateFacebook();
			}
		});
	}
	
	@Override
	public void onCheckComplete(String userName) {
		// A null name means no Facebook session, so the button is set up for login.
		if (userName == null) {
			onLoggedOut();
		}
		else {
			onLoggedIn(userName);
		}
	}
	
	
	private void loginToTwitter()
	{
		
	     // A fresh client is built on each login with the consumer key and secret from string
	     // resources; the request token's authentication URL opens in a browser, and the return
	     // arrives in onCreate.
	     if (!isTwitterLoggedInAlready()) {
	      ConfigurationBuilder builder = new ConfigurationBuilder();
	      builder.setOAuthConsumerKey(getResources().getString(R.string.twitter_consumer_key));
	      builder.setOAuthConsumerSecret(getResources().getString(R.string.twitter_consumer_secret));
	      
	      Configuration configuration = builder.build();
	      
	      TwitterFactory factory = new TwitterFactory(configuration);
	      mTwitter = factory.getInstance();
	      
	      try {       
	       mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
	       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken.getAuthenticationURL())));
	      } catch (TwitterException e) {
	       e.printStackTrace();
	      }
	     }
	     else
	     {
	      // user already logged into twitter
	      Toast.makeText(getApplicationContext(), "Already Logged into twitter", Toast.LENGTH_LONG).show();
	     }
	 
	}
	private boolean isTwitterLoggedInAlready() {
        // return twitter login status from Shared Preferences
        return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
}
	
	/**
	 * Removing all four keys makes isTwitterLoggedInAlready return false on the next click; only
	 * local state is cleared.
	 */
	private void logoutFromTwitter()
	{

	 SharedPreferences.Editor e = mSharedPreferences.edit();
	 e.remove(PREF_KEY_OAUTH_TOKEN);
	 e.remove(PREF_KEY_OAUTH_SECRET);
	 e.remove(PREF_KEY_TWITTER_LOGIN);
	 e.remove(PREF_KEY_OAUTH_SCREEN_NAME);
	 e.commit();
	 android.widget.Toast.makeText(this, "Twitter has been logged out", android.widget.Toast.LENGTH_SHORT).show();
	 mTwitterButton.setText(getResources().getString(R.string.login_to_twitter));

	}



}
