/*
 * Runs a registration screen whose extra fields are defined by the server. On creation it asks for
 * custom field definitions, and the reply handler builds a labelled spinner, multiselect button or
 * text box for each one, with each view id set to the field's 1-based position in the definition
 * array. The register tap checks the fixed fields and the custom controls, stores the email, the
 * Utilities.getBase64Hash form of the password and the first name in shared preferences, and posts
 * the user to "users/register". A reply with no error either posts the custom field values
 * together with the stored email and password, or opens the main screen. Multiselect choices sit
 * in shared preferences under "multiselect" plus the control id: the checklist dialog writes them,
 * submission reads them, and onStop blanks them when the screen finishes.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.DealsHelper;
import au.com.rallaNo.util.SharedPreferenceHelper;
import au.com.rallaNo.util.Utilities;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class RegisterActivityBase extends Activity
{
	private static final String TAG = "RegisterActivity";

	private static final boolean DEBUG = true;
	
	/**
	 * The progress layout and the form layout are always switched together: the progress view is
	 * shown while a request runs, and most reply paths hide it and bring the form back.
	 */
	private LinearLayout mFetchingDataLinearLayout;
	private RelativeLayout mRegisterRelativeLayout;
	private ProgressBar mFetchingDataProgressBar;
	
	/**
	 * Written only by getCustomFieldsRequest and CreateUser. It is false after the first empty
	 * required field is found and true once every field passes. CreateUser also sets it true when
	 * no definitions have arrived.
	 */
	private boolean customFieldVaild;

	/*
	 * hold the fields information
	 */
	private ArrayList<Map<String, String>> fieldList = null;
	private List<Integer> multiselectControlIds;//hold the criteria selection control id. Used for resest the shared preference.
	
	/**
	 * The single button only dismisses the dialog. To retry, the user taps register again.
	 */
	private void popAlertDialog(String message)
	{
		AlertDialog errorDialog = new AlertDialog.Builder(this)
			.setTitle("Alert")
			.setMessage(message)
			.setNeutralButton("Retry", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).create();
		errorDialog.show();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The custom field request goes out before the views are looked up. Its reply goes to
		// GetCustomFieldResponseHandler, which adds controls to linearLayoutCustomFields in this
		// layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must exist before any checklist Done press, because the Done handler adds ids to it and
		// onStop reads it.
		multiselectControlIds = new ArrayList<Integer>();
		customFieldVaild = false;
		requestCoustomFields();
		getSupportActionBar().setIcon(R.drawable.icon_custom);
				
		mFetchingDataLinearLayout = (LinearLayout) findViewById(R.id.fetchingDataLinearLayout);
		mFetchingDataProgressBar = (ProgressBar) findViewById(R.id.fetchingDataProgressBar);
		mRegisterRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutRegister);
		
		Button registerButton = (Button) findViewById(R.id.buttonRegister);
		registerButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CreateUser();
			}
		});

		Button privacyButton = (Button) findViewById(R.id.buttonPrivacyPolicy);
		privacyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				try
				{
					// Reads the whole asset into a buffer sized from available() and passes it to
					// WebActivity as the "web_string" extra. On an IOException nothing opens.
					InputStream is = getAssets().open("PrivacyPolicy.html");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();

					Intent intent = new Intent(RegisterActivityBase.this, WebActivity.class);
					Bundle extras = new Bundle();
					extras.putString("web_string", new String(buffer));
					extras.putString("title", "Privacy Policy");
					intent.putExtras(extras);
					startActivity(intent);
				}
				catch (IOException e)
				{
				}
			}
		});

		Button termsOfUseButton = (Button) findViewById(R.id.buttonTermsOfUse);
		termsOfUseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				try
				{
					// Same asset-to-WebActivity pattern as the privacy button, using the terms
					// page and the title "Terms".
					InputStream is = getAssets().open("GeneralTerms.html");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();

					Intent intent = new Intent(RegisterActivityBase.this, WebActivity.class);
					Bundle extras = new Bundle();
					extras.putString("web_string", new String(buffer));
					extras.putString("title", "Terms");
					intent.putExtras(extras);
					startActivity(intent);
				}
				catch (IOException e)
				{
				}
			}
		});
    }

	/**
	 * Checks the fixed fields in a set order, so only the first failure is shown. Custom fields
	 * are checked only when the fixed fields pass and definitions exist. The network call is made
	 * only when both checks succeed. The reply handler later reads back what this method stored in
	 * shared preferences.
	 */
	private void CreateUser()
	{
		boolean errors = false;
		
		EditText firstnameEditText = (EditText) findViewById(R.id.editTextFirstname);
		EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
		EditText passwordEditText = (EditText) findViewById(R.id.editTextPassword);
		EditText passwordConfirmEditText = (EditText) findViewById(R.id.editTextConfirmPassword);

		// The selectedUserTypes preference is blanked at the start of every attempt, whether it
		// passes or fails.
		SharedPreferenceHelper.SaveString(getApplicationContext(), Constants.spKey.selectedUserTypes, "");
		// Each branch ends the chain, so later checks are skipped. For example, a password "abc12"
		// with a mismatched confirmation shows only the 6-character message, because its length of
		// 5 fails first.
		if (passwordEditText.getText().toString().equals("") || firstnameEditText.getText().toString().equals("")
				|| emailEditText.getText().toString().equals("") || passwordConfirmEditText.getText().toString().equals(""))
		{
			errors = true;
			popAlertDialog("You need to complete all details in order to register");
		}
		else if (passwordEditText.getText().toString().length() < 6)
		{
			errors = true;
			popAlertDialog("Password must contain at least 6 characters");
		}
		else if (!passwordEditText.getText().toString().equals(passwordConfirmEditText.getText().toString()))
		{
			errors = true;
			popAlertDialog("Password doesn't match");
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches())
		{
			errors = true;
			popAlertDialog("Email address is not valid");
		}
		
		/*
		 * Validate custom fields
		 */
		
		if (!errors){
			if (fieldList != null){
				// Called here only for its side effects: it sets customFieldVaild and shows its
				// own alert. The request it returns is thrown away.
				getCustomFieldsRequest(null);
			}
		}
		
		// With no definitions loaded (none received yet, or the request failed), custom validation
		// is skipped entirely.
		if (fieldList == null){
			customFieldVaild = true;
		}
		
		if (!errors && customFieldVaild)
		{
			JSONObject request = new JSONObject();
			try
			{
				// Stored before the request goes out because RegisterResponseHandler reads email
				// and password back from these keys. The password is stored in its getBase64Hash
				// form, while the request body below carries the typed text.
				SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("email", emailEditText.getText().toString());
				editor.putString("password", Utilities.getBase64Hash(passwordEditText.getText().toString()));
				editor.putString("firstName", firstnameEditText.getText().toString());
				editor.commit();

				request.put("eventKey", getResources().getInteger(R.integer.event_id));
				request.put("firstName", firstnameEditText.getText().toString());
				request.put("email", emailEditText.getText().toString());
				request.put("password", passwordEditText.getText().toString());
				request.put("osVersion", "Android " + Build.VERSION.RELEASE);
				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				// The form is swapped for the progress view before posting. If building the
				// StringEntity fails, the catch swaps it back.
				mFetchingDataLinearLayout.setVisibility(View.VISIBLE);
				mFetchingDataProgressBar.setProgress(1);
				mRegisterRelativeLayout.setVisibility(View.GONE);
				
				HttpEntity requestBody = new StringEntity(request.toString());
				ApiClient.post(getApplicationContext(), "users/register", requestBody, new RegisterResponseHandler());
			}
			catch (UnsupportedEncodingException e)
			{
				mFetchingDataLinearLayout.setVisibility(View.GONE);
				mFetchingDataProgressBar.setProgress(0);
				mRegisterRelativeLayout.setVisibility(View.VISIBLE);
				e.printStackTrace();
			}
		}
	}
    
    @Override
    public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	/**
	 * The analytics session started in onStart ends on every stop, whether or not the activity is
	 * finishing.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Blanks every saved multiselect choice when the screen is left for good, so a later visit
		// starts again from the server defaults, while a stop for the privacy or terms page keeps
		// them. An id is added once per Done press, so the same key may be blanked more than once.
		if (isFinishing() && multiselectControlIds != null && multiselectControlIds.size() > 0){
			for (int i=0; i<multiselectControlIds.size(); i++){
				editor.putString("multiselect" + String.valueOf(multiselectControlIds.get(i)), "");
				editor.commit();
			}
		}
		
		FlurryAgent.onEndSession(this);
    }
	
	/**
	 * Handles the register reply. An "error" of true restores the form and shows the server
	 * message. Otherwise it either saves custom fields in a second request or moves on to the main
	 * screen.
	 */
	private class RegisterResponseHandler extends JsonHttpResponseHandler
	{

		private static final String TAG = "RegisterResponseHandler";

		@Override
		public void onSuccess(JSONObject response)
		{
			Log.d(TAG, ".onSuccess()...");
			

			if (RegisterActivityBase.this != null)
			{
				try
				{
					// A reply without a boolean "error" key throws JSONException. The exception is
					// only printed, so the screen stays as it is.
					Boolean error = response.getBoolean("error");
					if (error)
					{
						// firstName is left stored, but email, password and selectedUserTypes are
						// blanked. If the server sends no "message", the alert reads "Error".
						mFetchingDataLinearLayout.setVisibility(View.GONE);
						mFetchingDataProgressBar.setProgress(0);
						mRegisterRelativeLayout.setVisibility(View.VISIBLE);
						
						SharedPreferenceHelper.SaveString(getApplicationContext(), Constants.spKey.selectedUserTypes, "");
						SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("email", "");
						editor.putString("password", "");
						editor.commit();

						String message = "Error";
						if (!response.isNull("message"))
							message = response.getString("message");

						popAlertDialog(message);
					}
					else
					{
						// The user object carries the stored getBase64Hash form of the password,
						// not the typed text.
						SharedPreferences settings = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
						String email = settings.getString("email", "");
						String password = settings.getString("password", "");
						JSONObject user = new JSONObject();
						user.put("email", email);
						user.put("password", password);
												
						/*
						 * Save Additional Information of customerfields
						 */
						// Definitions that arrived after the register tap may leave a required
						// field empty; the request is then null and the user goes on without them.
						JSONObject customFieldsRequest = fieldList != null ? getCustomFieldsRequest(user) : null;
						// When a request is built, the next screen is opened by
						// saveCustomFieldsResponseHandler instead. That path never shows the
						// registration confirmation dialog.
						if (customFieldsRequest != null){
							try
							{
								HttpEntity requestBody = new StringEntity(customFieldsRequest.toString());
								ApiClient.post(getApplicationContext(), "show/save_custom_fields", requestBody, new saveCustomFieldsResponseHandler());
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}else{
							// The bool resource decides whether a congratulations dialog stands
							// between a successful registration and GoNextScreen.
							boolean hasConfirmation = getResources().getBoolean(R.bool.registration_confirmation);
							if (hasConfirmation){
								Dialog alert = new AlertDialog.Builder(RegisterActivityBase.this)
								.setTitle(R.string.label_congratulations)
								.setMessage(R.string.registration_confirmation_message)
								.setNeutralButton(R.string.label_continue, new DialogInterface.OnClickListener()
								{
	
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										GoNextScreen();
									}
	
								}).create();
	
								alert.show();
							}else{
								GoNextScreen();
							}
						}
						
						
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			// DEBUG is fixed at true, so every register reply is logged at error level.
			if(DEBUG)
				Log.e(TAG, response.toString());
		}

		@Override
		public void onFailure(Throwable error, String content)
		{
			Log.d(TAG, ".onFailure()...");

			// A transport failure always shows the no-internet message, whatever the cause. The
			// form is restored only if the activity is not finishing.
			if (!RegisterActivityBase.this.isFinishing())
			{
				mFetchingDataLinearLayout.setVisibility(View.GONE);
				mFetchingDataProgressBar.setProgress(0);
				mRegisterRelativeLayout.setVisibility(View.VISIBLE);
				
				Dialog alert = new AlertDialog.Builder(RegisterActivityBase.this)
				.setTitle("Alert")
				.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}

				}).create();

				alert.show();
			}
			
			if(DEBUG) 
				Log.e(TAG, error.toString());

		}

	}
	
	/**
	 * Walks fieldList in order and reads each control through the id stored in control_id,
	 * building one {id, name, value} map per answered field. At the first required field that is
	 * empty, it alerts, sets customFieldVaild false and returns null, so later fields go
	 * unchecked. Field types other than select, multiselect and text are skipped. On success the
	 * result holds "user", "eventKey" and "customFields".
	 */
	private JSONObject getCustomFieldsRequest(JSONObject user){
		JSONObject request = new JSONObject();
		try {
			
			request.put("user", user);
			request.put("eventKey", getResources().getInteger(R.integer.event_id));
			// custom fields
			List<Map<String, String>> values = new ArrayList<Map<String, String>>();
			for (int i=0; i<fieldList.size(); i++)
			{
				Map<String, String> fieldSetting = fieldList.get(i);
				// The parsed id is the same one addFieldsToLayout gave the view, so findViewById
				// returns the control for this definition.
				int controlId = Integer.parseInt(fieldSetting.get("control_id").toString());
				String type = fieldSetting.get("field_type").toString();
 
				if (type.equals("select"))
				{
					Spinner select = (Spinner) findViewById(controlId);
					if (select != null)
					{
						Map<String, String> value = new HashMap<String, String>();
						int index = select.getSelectedItemPosition();
						String optionValuesToken = fieldSetting.get("option_values").toString();
						String[] options = optionValuesToken.split("\\|");
						String SelectedValue = "";
						// The spinner shows the "options" labels, but the value sent comes from
						// "option_values" at the same position. For example, options "Under 18|18
						// plus", option_values "u|a" and position 1 give "a".
						SelectedValue = options[index];
						value.put("id", fieldSetting.get("id").toString());
						value.put("name", fieldSetting.get("name").toString());
						value.put("value", SelectedValue);

						values.add(value);   
						
						// The value is added to the list before the required check. A failure
						// discards the whole list anyway by returning null.
						if (fieldSetting.get("is_required").toString().equals("1") && SelectedValue.equals(""))
						{
							popAlertDialog("You need to complete all details in order to register");
							customFieldVaild = false;
							return null;
						}
					}
				}
				else if (type.equals("multiselect"))
				{

					SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
					// The stored value is a JSON array of checked positions. For example, "[0,2]"
					// with option_values "x|y|z" becomes "x|z".
					String selectedOptions = settings.getString("multiselect" + String.valueOf(controlId), "");
					// An empty stored string means no Done press yet, or a value blanked by
					// onStop when the screen was left.
					if (selectedOptions != ""){
						// With no stored selection, the field adds no entry and its required flag
						// is not checked.
						Map<String, String> value = new HashMap<String, String>();
						value.put("id", fieldSetting.get("id").toString());
						value.put("name", fieldSetting.get("name").toString());
						
						String optionValuesToken = fieldSetting.get("option_values").toString();
						String[] options = optionValuesToken.split("\\|");
						String selectedOptionsValue = "";
						try {
							JSONArray array = new JSONArray(selectedOptions);
							for (int j=0; j<array.length(); j++){
								String optionValue = options[array.getInt(j)];
								selectedOptionsValue += optionValue;
								if ((j + 1) != array.length()){
									selectedOptionsValue += "|";
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						value.put("value", selectedOptionsValue);
						
						values.add(value);
						
						// A Done press with nothing checked stores "[]". That gives an empty value
						// here, so a required field fails.
						if (fieldSetting.get("is_required").toString().equals("1") && selectedOptionsValue.equals(""))
						{
							popAlertDialog("You need to complete all details in order to register");
							customFieldVaild = false;
							return null;
						}
					}
				} else if (type.equals("text"))
				{
					EditText textBox = (EditText) findViewById(controlId);
					if (textBox != null)
					{
						Map<String, String> value = new HashMap<String, String>();
						value.put("id", fieldSetting.get("id").toString());
						value.put("name", fieldSetting.get("name").toString());
						value.put("value", textBox.getText().toString());
						values.add(value);
						
						if (fieldSetting.get("is_required").equals("1") && textBox.getText().toString().equals(""))
						{
							popAlertDialog("You need to complete all details in order to register");
							customFieldVaild = false;
							return null;
						}
					}

				}
			}
			// Reached only when no required field was empty.
			customFieldVaild = true;
			request.put("customFields", DealsHelper.listmap_to_json_array(values));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * Asks for this event's registration fields. If the body cannot be encoded, the error is only
	 * printed, fieldList stays null, and registration proceeds without custom fields.
	 */
	private void requestCoustomFields(){
		JSONObject request = new JSONObject();
		try {
			request.put("eventKey", getResources().getInteger(R.integer.event_id));
			request.put("feature", "registration");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpEntity requestBody = new StringEntity(request.toString());
			ApiClient.post(getApplicationContext(), "show/get_custom_fields", requestBody, new GetCustomFieldResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the main screen without finishing this one, and resets the form so it shows normally
	 * if the user comes back.
	 */
	private void GoNextScreen(){
		Intent intent = new Intent(RegisterActivityBase.this, MainFragmentActivity.class);
		startActivity(intent);
		
		mFetchingDataLinearLayout.setVisibility(View.GONE);
		mFetchingDataProgressBar.setProgress(0);
		mRegisterRelativeLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Handles the second request, which saves custom field values after registration has reported
	 * no error. On error it blanks email and password but, unlike the register error path, leaves
	 * selectedUserTypes as it is.
	 */
	private class saveCustomFieldsResponseHandler extends JsonHttpResponseHandler{
		private static final String TAG = "saveCustomFieldsResponseHandler";
 
		@Override
		public void onSuccess(JSONObject response)
		{
			Log.d(TAG, ".onSuccess()...");
			if (RegisterActivityBase.this != null)
			{
				try
				{
					Boolean error = response.getBoolean("error");
					if (!error)
					{
						Intent intent = new Intent(RegisterActivityBase.this, MainFragmentActivity.class);
						startActivity(intent);
						
						mFetchingDataLinearLayout.setVisibility(View.GONE);
						mFetchingDataProgressBar.setProgress(0);
						mRegisterRelativeLayout.setVisibility(View.VISIBLE);
						
					}else{
						mFetchingDataLinearLayout.setVisibility(View.GONE);
						mFetchingDataProgressBar.setProgress(0);
						mRegisterRelativeLayout.setVisibility(View.VISIBLE);
						
						SharedPreferences settings1 = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings1.edit();
						editor.putString("email", "");
						editor.putString("password", "");
						editor.commit();
			
						String message = "Error";
						if (!response.isNull("message"))
							message = response.getString("message");
			
						popAlertDialog(message);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content)
		{
			Log.d(TAG, ".onFailure()...");
			
			// Same no-internet handling as the register failure. The error is logged at error
			// level whether or not DEBUG is set.
			if (!RegisterActivityBase.this.isFinishing())
			{
				mFetchingDataLinearLayout.setVisibility(View.GONE);
				mFetchingDataProgressBar.setProgress(0);
				mRegisterRelativeLayout.setVisibility(View.VISIBLE);
				
				Dialog alert = new AlertDialog.Builder(RegisterActivityBase.this)
				.setTitle("Alert")
				.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
	
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
	
				}).create();
	
				alert.show();
			}
			
			Log.e(TAG, error.toString());
			
		}
	}
	
	/**
	 * Only a reply with "error" false replaces fieldList and builds controls. An error reply or a
	 * failure leaves fieldList as it was, which is null on first load, so CreateUser skips custom
	 * checks.
	 */
	private class GetCustomFieldResponseHandler extends JsonHttpResponseHandler{
		private static final String TAG = "GetCustomFieldResponseHandler";
 
		@Override
		public void onSuccess(JSONObject response)
		{
			Log.d(TAG, ".onSuccess()...");
			if (RegisterActivityBase.this != null)
			{
				try
				{
					boolean error = response.getBoolean("error");
					if (!error){
						JSONArray fields = response.getJSONArray("customfields");
						loadFieldsFromJson(fields);
						addFieldsToLayout();
					}	
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			Log.e(TAG, response.toString());
		}
		
		@Override
		public void onFailure(Throwable error, String content)
		{
			Log.d(TAG, ".onFailure()...");
			Log.e(TAG, error.toString());
		}
	}
	
	/**
	 * Builds a new list on every call. An entry missing id, field_type, is_required, default_value
	 * or name is dropped by the catch, but control_id still follows the array index. For example,
	 * if entry 1 fails, entry 2 gets control_id "3". option_values and options are copied only
	 * when present.
	 */
	private void loadFieldsFromJson(JSONArray fields){
		fieldList = new ArrayList<Map<String, String>>();
		for (int i=0; i<fields.length(); i++){
			try {
				Map<String, String> field = new HashMap<String, String>();
				JSONObject json = (JSONObject) fields.get(i);
				field.put("id", json.getString("id"));
				field.put("field_type", json.getString("field_type"));
				field.put("is_required", json.getString("is_required"));
				if (json.has("option_values")){
					field.put("option_values", json.getString("option_values"));
				}
				field.put("default_value", json.getString("default_value"));
				if (json.has("options")){
					field.put("options", json.getString("options"));
				}
				field.put("name", json.getString("name"));
				field.put("control_id", String.valueOf(i + 1));
				fieldList.add(field);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Log.d("fieldList Count", String.valueOf(fieldList.size()));
	}
	
	/**
	 * Each create method adds its label TextView to fieldsBox itself before returning its control,
	 * so every label sits above its control. Unknown field types add nothing.
	 */
	private void addFieldsToLayout(){
		if (fieldList == null || fieldList.size() == 0) return;
		LinearLayout fieldsBox = (LinearLayout) findViewById(R.id.linearLayoutCustomFields);
		for(Map<String, String> fieldSetting : fieldList ){
			String type = fieldSetting.get("field_type");
			if (type.equals("select")){
				Spinner spAge = createSpinner(fieldsBox, fieldSetting);
				fieldsBox.addView(spAge);
			}else if (type.equals("multiselect")){
				Button btn = createCheckBoxList(fieldsBox, fieldSetting);
				fieldsBox.addView(btn);
			}else if (type.equals("text")){
				EditText edit = createEditText(fieldsBox, fieldSetting);
				fieldsBox.addView(edit);
			}
		}
	}
	
	/**
	 * Labels come from "options". Default checks come from matching default_value tokens against
	 * "option_values", so both lists must line up by position.
	 */
	private Button createCheckBoxList(LinearLayout layout, final Map<String, String> setting){
		final String name = setting.get("name");
		String[] token = setting.get("options").split("\\|");
		final int controlId = Integer.parseInt(setting.get("control_id"));
		
		final ArrayList<String> values = new ArrayList<String>();
		for (int i=0; i<token.length; i++){
			values.add(token[i]);
		}
		String optionValuesToken = setting.get("option_values");
		String defaultValue = setting.get("default_value");
					
		final Integer[] defaultPos = getCheckboxListDefaultValuePosition(optionValuesToken, defaultValue);
		
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		
		Button btn = new Button(this);
		btn.setText("Please select...");
	    btn.setTextColor(Color.WHITE);
		
		btn.setId(controlId);
		
		TextView txt = new TextView(this);
		txt.setText(name);
		txt.setTextColor(Color.parseColor("#0099cc"));
		txt.setLayoutParams(lp);
		layout.addView(txt);
		
		final String title = "Select " + name;
		final ArrayList<String> listValues = values;
		final Integer[] posArr = defaultPos;
		
		btn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
					// Reopens the checklist with the last stored selection when there is one. If
					// the stored value cannot be parsed, the catch falls back to the outer server
					// defaults in posArr.
					String selectedOptions = settings.getString("multiselect" + String.valueOf(controlId), "");
					if (selectedOptions == ""){
						showCheckList(title, listValues, posArr, controlId);
					}else{
						List<Integer> selectedIndex = new ArrayList<Integer>();
						try {
							JSONArray array = new JSONArray(selectedOptions);
							for (int i=0; i<array.length(); i++){
								selectedIndex.add(array.getInt(i));
							}
							Integer[] posArr = DealsHelper.convertIntegers(selectedIndex);
							showCheckList(title, listValues, posArr, controlId);
						} catch (JSONException e) {
							e.printStackTrace();
							showCheckList(title, listValues, posArr, controlId);
						}
					}
				}
		
		});
		
	    btn.setLayoutParams(lp);
	    
		return btn;
	}
	
	/**
	 * Shows a multi-choice list below a Done button. Done stores the checked positions under
	 * "multiselect" plus cid, records cid for onStop, and relabels the matching button "Update
	 * your selection".
	 */
	private void showCheckList(String title, ArrayList<String> values, Integer[] defaultPos, final int controlId){
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivityBase.this);
		builder.setTitle(title);
		
		final int cid = controlId;
		
		final ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
		          android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, values);
		listView.setAdapter(modeAdapter);
		
		/*
		 * set the default check state
		 */
		if (defaultPos != null){
			for (int pos : defaultPos){
				Log.d("pos", String.valueOf(pos));
				// -1 marks a default value that matched no option, so nothing is checked for it.
				if (pos != -1){
					listView.setItemChecked(pos, true);
				}
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
			}
			
		});

		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lp);
		layout.setBackgroundColor(Color.WHITE);
		
		Button doneButton = new Button(this);
		doneButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		doneButton.setText("Done");
		
		// The explicit id lets the list's BELOW rule place it under the Done button.
		doneButton.setId(2);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, doneButton.getId());
		
		layout.addView(doneButton, 0);
		layout.addView(listView, params);
		
		builder.setView(layout);
		
		final Dialog dialog = builder.create();
		doneButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View view) {
				int len = listView.getCount();
	            SparseBooleanArray checked = listView.getCheckedItemPositions();
	            List<Integer> checkedItemsIndex = new ArrayList<Integer>();
	            for (int i = 0; i < len; i++)
	                if (checked.get(i)) {
	                	checkedItemsIndex.add(i);
	                }
	            JSONObject object = new JSONObject();
	            // Holds only the checked positions, for example [0,2]. This is the form read back
	            // by the button click and by getCustomFieldsRequest.
	            JSONArray jsArray = new JSONArray(checkedItemsIndex);
	            try {
					object.put("ids", checkedItemsIndex);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            
	            SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("multiselect" + String.valueOf(cid), jsArray.toString());
				multiselectControlIds.add(cid);
				editor.commit();
				
				Button btn = (Button)findViewById(cid);
				if (btn != null){
					btn.setText("Update your selection");
				}
				
				dialog.dismiss();
			}
			
		});
		dialog.show();
	}
	
	
	
	/**
	 * The spinner shows "options" and starts at the position of default_value within
	 * "option_values", using the same positional pairing as getCustomFieldsRequest.
	 */
	private Spinner createSpinner(LinearLayout layout, Map<String, String> setting)
	{
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);

		final String name = setting.get("name");
		final String prompt = "Please Select";
		String optionValuesToken = setting.get("option_values");
		String defaultValue = setting.get("default_value");
		
		final String[] options = setting.get("options").split("\\|");
		final int controlId = Integer.parseInt(setting.get("control_id"));

		TextView txt = new TextView(this);
		txt.setText(name);
		txt.setTextColor(Color.parseColor("#0099cc"));
		txt.setLayoutParams(lp);
		layout.addView(txt);

		Spinner spinner = new Spinner(this);
		spinner.setPrompt(prompt);
		spinner.setId(controlId);

		ArrayAdapter<String> ageAdp = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, options);
		ageAdp.setDropDownViewResource(R.layout.simple_spinner_item);
		spinner.setAdapter(ageAdp);
	    spinner.setLayoutParams(lp);
	    
	    spinner.setSelection(getSpinnerDefaultValuePosition(optionValuesToken, defaultValue));
		return spinner;
	}
	
	/**
	 * A null default_value gives an empty box. The hint uses the field name in lower case, for
	 * example "Please enter your company".
	 */
	private EditText createEditText(LinearLayout layout, Map<String, String> setting){
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);

		final String name = setting.get("name");
		String defaultValue = setting.get("default_value");
		final int controlId = Integer.parseInt(setting.get("control_id"));

		TextView txt = new TextView(this);
		txt.setText(name);
		txt.setTextColor(Color.parseColor("#000000"));
		txt.setLayoutParams(lp);
		layout.addView(txt);

		EditText edit = new EditText(this);
		edit.setId(controlId);
		edit.setSingleLine(true);
		
		edit.setHint("Please enter your " + name.toLowerCase());
		if (defaultValue == null){
			defaultValue = "";
		}
		edit.setText(defaultValue);
		edit.setLayoutParams(lp);
		edit.setTextColor(Color.parseColor("#000000"));
		return edit;
	}
	
	/**
	 * Returns the first index whose token equals the default, for example "m|f" with "f" gives 1.
	 * Returns -1 for null input or no match.
	 */
	private int getSpinnerDefaultValuePosition(String optionValueToken, String defaultValue){
		int position = -1;
		if (defaultValue == null || optionValueToken == null){
			return position;
		}
		String[] optionValues = optionValueToken.split("\\|");
        int i;
        for(i=0; i<optionValues.length; i++){
        	if (optionValues[i].equals(defaultValue)){
        		position = i;
        		return position;
        	}
        }
        return position;
	}
	
	/**
	 * Returns one slot per default token, holding the matching option's index or -1. For example,
	 * option_values "a|b|c" with default "c|z" gives [2, -1]. If an option appears twice, the
	 * later index wins. Returns null when either string is null.
	 */
	private Integer[] getCheckboxListDefaultValuePosition(String optionValueToken, String defaultValueToken){
        if (defaultValueToken == null || optionValueToken == null){
			return null;
		}
        
        Integer[] posArr = null;
		String[] optionValues = optionValueToken.split("\\|");
		final String[] defaultValues = defaultValueToken.split("\\|");
        int i, j;
        
        posArr = new Integer[defaultValues.length];
        for(i=0; i<posArr.length; i++){
        	posArr[i] = -1;
        }
        
        for (i=0; i<optionValues.length; i++){
        	for(j=0; j<defaultValues.length; j++){
        		if (optionValues[i].equals(defaultValues[j])){
            		posArr[j] = i;
            	}
        	}
        }
        
        return posArr;  
    }
    
}
