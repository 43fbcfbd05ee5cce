/*
 * Runs the login screen, which authenticates either the saved credentials, silently when the
 * screen is created, or what the user types when the login button is pressed, by posting JSON to
 * users/authenticate. AuthenticateResponseHandler then does one of two things: it clears the saved
 * credentials and shows an error, or it chains a post to user/get_visitor_type. That second
 * handler stores the returned visitor type ids and opens MainFragmentActivity. While a request is
 * pending the login form is hidden and the fetching panel shown, and authentication errors put the
 * form back. The handlers set mAuthPass and mFirstLoad, which onStart and onResume read when the
 * user returns.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.SharedPreferenceHelper;
import au.com.rallaNo.util.Utilities;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivityBase extends Activity {

	private static final String TAG = "LoginActivity";
	/**
	 * Gates the debug logging in this class and in both response handlers.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Stays true until an authentication succeeds; while true, onStart leaves the layout alone.
	 */
	private boolean mFirstLoad = true;

	private EditText emailEditText;
	private EditText passwordEditText;
	private boolean mAuthPass = false; // if auth success or not

	private RelativeLayout mLoginRelativeLayout;
	private LinearLayout mFetchingDataLinearLayout;
	private ProgressBar mFetchingDataProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setIcon(R.drawable.icon_custom);
		mFetchingDataLinearLayout = (LinearLayout) findViewById(R.id.fetchingDataLinearLayout);
		mFetchingDataProgressBar = (ProgressBar) findViewById(R.id.fetchingDataProgressBar);
		mLoginRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutLogin);

		this.emailEditText = (EditText) findViewById(R.id.editTextEmail);
		this.passwordEditText = (EditText) findViewById(R.id.editTextPassword);

		// Mode 0 is private mode. Both keys must be non-empty for the automatic login; the empty
		// default means nothing was saved or the last attempt was rejected and cleared.
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		String email = settings.getString("email", "");
		String password = settings.getString("password", "");
		if (!email.equals("") && !password.equals("")) {
			// has shared preference, the value
			this.emailEditText.setText(email);
			// The field shows the decoded value, but the request below sends the stored value
			// unchanged, which is the same form the login button sends after getBase64Hash.
			this.passwordEditText.setText(Utilities.getBase64Decode(password));
			// validate password
			JSONObject request = new JSONObject();

			try
			{
				// Build the json request to be send to the webserver
				request.put("eventKey", getResources().getInteger(R.integer.event_id));
				request.put("email", email);
				request.put("password", password);

			} catch (JSONException e)
			{
				// A failed put is only logged; the request is still sent with whatever fields were
				// added.
				e.printStackTrace();
			}

			//
			// Send Request
			//
			try
			{

				// display progress bar
				mFetchingDataLinearLayout.setVisibility(0);
				// Visibility 0 is VISIBLE and 8 is GONE, so together with the line above this
				// swaps the login form for the fetching panel.
				mFetchingDataProgressBar.setProgress(1);
				mLoginRelativeLayout.setVisibility(8);

				// StringEntity throws UnsupportedEncodingException if the charset is not
				// supported; the catch below shows the form again in that case.
				HttpEntity requestBody = new StringEntity(request.toString());
				// When ApiClient.API_URL_BASE equals this literal, no request is made and the
				// screen goes straight to MainActivity rather than MainFragmentActivity.
				if (ApiClient.API_URL_BASE.equals("http:/jkj/"))
				{
					// testmode send user to the main
					// activity
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
					// launch the main
					finish();

				} else
				{
					// The reply arrives later in AuthenticateResponseHandler, which decides
					// whether to continue or show the form again.
					ApiClient.post(getApplicationContext(), "users/authenticate", requestBody, new AuthenticateResponseHandler());
				}
			} catch (UnsupportedEncodingException e)
			{
				// hide progress bar
				mFetchingDataLinearLayout.setVisibility(8);
				mFetchingDataProgressBar.setProgress(0);
				mLoginRelativeLayout.setVisibility(0);
				e.printStackTrace();
			}
			// end of validate password
		}

		Button loginButton = (Button) findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override 
			public void onClick(View v) {				
				JSONObject request = new JSONObject();

				try {
					// Build the json request to be send to the webserver
					String email = emailEditText.getText().toString();
					// The typed password goes through getBase64Hash before it is saved and sent,
					// so the saved value is in the form the automatic login above reads back and
					// sends.
					String password = Utilities.getBase64Hash(passwordEditText.getText().toString());

					// TODO:Store password hash as string into store preferences encrypted if possible
					SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("email", email);
					editor.putString("password", password);
					// commit writes synchronously, so the saved credentials are in place before
					// AuthenticateResponseHandler reads them back to build the visitor-type
					// request.
					editor.commit();

					request.put("eventKey", getResources().getInteger(R.integer.event_id));
					request.put("email", email);
					request.put("password", password);

				} catch (JSONException e) {
					e.printStackTrace(); 
				}				

				try {
					// Send Request

					// display progress bar
					mFetchingDataLinearLayout.setVisibility(0);
					mFetchingDataProgressBar.setProgress(1);
					mLoginRelativeLayout.setVisibility(8);

					HttpEntity requestBody = new StringEntity(request.toString());
					

					// Unlike the automatic path, this always posts; the API base is not checked
					// here.
					ApiClient.post(getApplicationContext(), "users/authenticate", requestBody, new AuthenticateResponseHandler());
				} catch (UnsupportedEncodingException e) {
					// hide progress bar
					mFetchingDataLinearLayout.setVisibility(8);
					mFetchingDataProgressBar.setProgress(0);
					mLoginRelativeLayout.setVisibility(0);
					e.printStackTrace();
				}
			}
		});

		Button forgotPasswordButton = (Button) findViewById(R.id.buttonForgotPassword);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivityBase.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		Button registerButton = (Button) findViewById(R.id.buttonRegister);
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivityBase.this, RegisterActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart(); 
		if(DEBUG)Log.e("FlurryAgent",  "The context is " + this);
		// Each onStart opens an analytics session that onStop ends.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));

		// reset layout if comes back from main activity
		if (!mFirstLoad) {
			// hide progress bar
			mFetchingDataLinearLayout.setVisibility(8);
			// Once an authentication has succeeded, coming back to this screen shows the form
			// again instead of the fetching panel left visible during the request.
			mFetchingDataProgressBar.setProgress(0);
			mLoginRelativeLayout.setVisibility(0);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a login that passed, an empty saved email means the credentials were cleared since
		// then, so the typed fields are emptied and the flag reset.
		if (mAuthPass) {
			SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
			String email = settings.getString("email", "");
			String password = settings.getString("password", "");

			if (email.equals("")) {
				mAuthPass = false;
				emailEditText.setText("");
				passwordEditText.setText("");
			}

		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Handles the user/get_visitor_type reply. Success and failure both end by opening
	 * MainFragmentActivity and finishing this activity, so the visitor type list is not required
	 * to continue.
	 */
	private class getUserTypesResponseHandler extends JsonHttpResponseHandler {
		private final static String TAG = "GetShowFavoriteItems";

		@Override
		public void onSuccess(JSONObject response) {
			if (DEBUG) {
				Log.d(TAG, ".onSuccess()...");
			}

			if (LoginActivityBase.this == null) {
				return;
			}
			
			// Cleared first, so a parse error below leaves an empty value rather than an older
			// one.
			SharedPreferenceHelper.SaveString(getApplicationContext(), Constants.spKey.selectedUserTypes, "");

			JSONObject ob = response;
			try
			{
				StringBuilder sb = new StringBuilder();
				if (ob.has("visitor_types"))
				{
					JSONArray types = ob.getJSONArray("visitor_types");
					// Builds a comma-separated id list with no trailing comma; for ids 4 and 9 the
					// saved string is "4,9". A reply without visitor_types saves an empty string.
					for (int i = 0; i < types.length(); i++)
					{
						JSONObject type = types.getJSONObject(i);
						if (sb.length() > 0) sb.append(',');
						sb.append(type.getInt("id"));
					}
				}

				SharedPreferenceHelper.SaveString(getApplicationContext(), Constants.spKey.selectedUserTypes, sb.toString());

				Intent intent = new Intent(LoginActivityBase.this, MainFragmentActivity.class);
				startActivity(intent);
				finish();

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (DEBUG) {
				Log.d(TAG, ".onFailure()...");
				Log.e(TAG, error.toString());
			}

			if (LoginActivityBase.this == null) {
				return;
			}

			// A failed request still clears the stored types and carries on.
			SharedPreferenceHelper.SaveString(getApplicationContext(), Constants.spKey.selectedUserTypes, "");

			// go to main anyway
			Intent intent = new Intent(LoginActivityBase.this, MainFragmentActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Handles users/authenticate replies from both the automatic login and the button.
	 */
	private class AuthenticateResponseHandler extends JsonHttpResponseHandler {
		private final static String TAG = "AuthenticateResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			if (DEBUG) {
				Log.d(TAG, ".onSuccess()...");
			}

			if (LoginActivityBase.this == null) {
				return;
			}

			try {
				// A reply without a boolean error field goes to the JSONException catch, so
				// neither branch runs.
				Boolean error = response.getBoolean("error");
				if (error) {

					// hide progress bar
					mFetchingDataLinearLayout.setVisibility(8);
					mFetchingDataProgressBar.setProgress(0);
					mLoginRelativeLayout.setVisibility(0);

					// saving shared preferences

					SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
					SharedPreferences.Editor editor = settings.edit();
					// Clearing both keys stops the automatic login in onCreate from running on the
					// next launch.
					editor.putString("email", "");
					editor.putString("password", "");
					editor.commit();
					mAuthPass = false;

					AlertDialog errorDialog = new AlertDialog.Builder(LoginActivityBase.this)
					.setTitle("Alert")
					.setMessage("Email or password are incorrect")
					.setNeutralButton("Retry", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					errorDialog.show();

				} else {

					// The follow-up request nests the saved credentials under user, unlike the
					// flat authenticate request.
					JSONObject request = new JSONObject();
					try
					{
						request.put("eventKey", getResources().getInteger(R.integer.event_id));
						JSONObject user = new JSONObject();
						// TODO: Save login response json data
						SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
						String email = settings.getString("email", "");
						String password = settings.getString("password", "");
						user.put("email", email);
						user.put("password", password);
						
						request.put("user", user);

					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					try {
						HttpEntity requestBody = new StringEntity(request.toString());
						ApiClient.post(getApplicationContext(), "user/get_visitor_type", requestBody, new getUserTypesResponseHandler());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					
					// Set as soon as the visitor-type request is queued, before its reply comes
					// back; onStart and onResume read these flags.
					mAuthPass = true;
					mFirstLoad = false;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (DEBUG) {
				Log.e (TAG, response.toString());
			}
		}

		/**
		 * Called when the request itself fails; the message shown names the internet connection
		 * whatever the Throwable is.
		 */
		@Override
		public void onFailure(Throwable error, String content) {
			if (DEBUG) {
				Log.d(TAG, ".onFailure()...");
			}

			if (LoginActivityBase.this == null) {
				return;
			}

			// hide progress bar
			mFetchingDataLinearLayout.setVisibility(8);
			mFetchingDataProgressBar.setProgress(0);
			mLoginRelativeLayout.setVisibility(0);


			Dialog alert;
			alert = new AlertDialog.Builder(LoginActivityBase.this)
			.setTitle("Alert")
			.setMessage("No internet connection. Please check and try again.")
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			alert.show();
			mAuthPass = false;

			if (DEBUG) {
				Log.e (TAG, error.toString());
			}
		}
	}
}
