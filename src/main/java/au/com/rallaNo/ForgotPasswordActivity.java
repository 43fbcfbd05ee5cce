/*
 * Lets a user request password recovery by email for the event set in resources. Pressing the
 * recover button checks the address, builds a JSON body with eventKey and email, swaps the form
 * for a progress panel and posts it to users/forgotpassword through ApiClient.
 * ForgotPasswordResponseHandler swaps the form back and reports the outcome in a dialog, which
 * closes the screen when the server reports no error. Flurry sessions are opened in onStart and
 * closed in onStop.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import au.com.rallaNo.comms.ApiClient;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {

    private static final String TAG = "ForgotPasswordActivity";

    private static final boolean DEBUG = true;
	private ImageView mImageViewBackground;    
    private Bitmap mBitmap;
    
    private ProgressBar mFetchingDataProgressBar;
    private LinearLayout mFetchingDataLinearLayout;
    private RelativeLayout mForgotPasswordRelativeLayout;
	
	/**
	 * Shows a one-button alert: with dismissView false the button reads Retry and only closes the
	 * dialog; with true it reads Ok and also finishes the activity.
	 */
	private void popAlertDialog(String errorMessage, final boolean dismissView){
    	String buttonText = "Retry";
    	if(dismissView)
    		buttonText = "Ok";
        AlertDialog errorDialog = new AlertDialog.Builder(this)
        .setTitle("Alert")
        .setMessage(errorMessage)
        .setNeutralButton(buttonText, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(dismissView)
					ForgotPasswordActivity.this.finish();
			}})
            .create();
        errorDialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        
        getSupportActionBar().setIcon(R.drawable.icon_custom);
        
        this.mFetchingDataLinearLayout = (LinearLayout) this.findViewById(R.id.fetchingDataLinearLayout);
        this.mFetchingDataProgressBar = (ProgressBar) this.findViewById(R.id.fetchingDataProgressBar);
        this.mForgotPasswordRelativeLayout = (RelativeLayout) this.findViewById(R.id.relativeLayoutForgotPassword);
		
        final Button recoverButton = (Button)this.findViewById(R.id.buttonRecoverPassword);
        recoverButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                boolean errors = false;
                
                final EditText emailEditText = (EditText)ForgotPasswordActivity.this.findViewById(R.id.editTextEmail);
                // An empty field is reported before the pattern check, so only one dialog appears.
                if(emailEditText.getText().toString().equals("")){
                    errors = true;
                    ForgotPasswordActivity.this.popAlertDialog("You need to enter your email in order to retrieve your password", false);
                }
                else{
                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                    // matches() needs the whole text to fit Patterns.EMAIL_ADDRESS, so leading or
                    // trailing spaces or extra text fail.
                    Matcher matcher = emailPattern.matcher(emailEditText.getText().toString());
                    if(!matcher.matches()){
                        errors = true;
                        ForgotPasswordActivity.this.popAlertDialog("Email address is not valid", false);
                    }
                }
                
				if(!errors){
					final JSONObject request = new JSONObject();
					try {
						final String email = emailEditText.getText().toString();
						// eventKey comes from the event_id integer resource.
						request.put("eventKey", ForgotPasswordActivity.this.getResources().getInteger(R.integer.event_id));
						request.put("email", email);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// The form is swapped for the progress panel while the request is in
						// flight; the handler's callbacks and the catch below swap it back.
						ForgotPasswordActivity.this.mFetchingDataLinearLayout.setVisibility(View.VISIBLE);
						ForgotPasswordActivity.this.mFetchingDataProgressBar.setProgress(1);
						ForgotPasswordActivity.this.mForgotPasswordRelativeLayout.setVisibility(View.GONE);
						// The StringEntity constructor declares UnsupportedEncodingException; if
						// it is thrown no request is sent and the catch restores the form.
						final HttpEntity requestBody = new StringEntity(request.toString());
						ApiClient.post(ForgotPasswordActivity.this.getApplicationContext(), "users/forgotpassword", requestBody, new ForgotPasswordResponseHandler());
					} catch (final UnsupportedEncodingException e) {
						ForgotPasswordActivity.this.mFetchingDataLinearLayout.setVisibility(View.GONE);
						ForgotPasswordActivity.this.mFetchingDataProgressBar.setProgress(0);
						ForgotPasswordActivity.this.mForgotPasswordRelativeLayout.setVisibility(View.VISIBLE);
						e.printStackTrace();
					}
				}
			}});
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    }
    
    @Override
    public void onStop(){
    	if(DEBUG) Log.e(TAG, "onStop");
    	super.onStop();
    	// Ends the Flurry session started in onStart, keeping the two calls paired.
    	FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy() {
        if(DEBUG) Log.e(TAG, "onDestroy");
        super.onDestroy();
    	
        // Recycles mBitmap only when one has been set and it is not already recycled.
        if(this.mBitmap != null && !this.mBitmap.isRecycled())
            this.mBitmap.recycle();
    }

    
    /**
     * Callbacks arrive after the post completes; each first checks isFinishing so it does not
     * change views or show a dialog for an activity that is closing.
     */
    private class ForgotPasswordResponseHandler extends JsonHttpResponseHandler{
		private static final String TAG = "AuthenticateResponseHandler";
		@Override
	    public void onSuccess(JSONObject response) {
	        if(DEBUG) Log.d(TAG, ".onSuccess()...");
	    	if(!ForgotPasswordActivity.this.isFinishing()){
	    		ForgotPasswordActivity.this.mFetchingDataLinearLayout.setVisibility(View.GONE);
	    		ForgotPasswordActivity.this.mFetchingDataProgressBar.setProgress(0);
	    		ForgotPasswordActivity.this.mForgotPasswordRelativeLayout.setVisibility(View.VISIBLE);
	    		try {
	    			// A missing error key throws JSONException, which is only logged, so no dialog
	    			// appears and the form is simply shown again.
	    			final boolean error = response.getBoolean("error");
					// No dialog is shown when message is absent or JSON null.
					if(!response.isNull("message")){
						final String message = response.getString("message");
	    				// Passing !error gives a successful request an Ok button that finishes the
	    				// screen, while a server error gets Retry and keeps the form open.
	    				ForgotPasswordActivity.this.popAlertDialog(message, !error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	        if(DEBUG) Log.e(TAG, response.toString());
	    }
		@Override
	    public void onFailure(final Throwable error, final String content) {
	        if(DEBUG) Log.d(TAG, ".onFailure()...");
	        if(!ForgotPasswordActivity.this.isFinishing()){
	    		ForgotPasswordActivity.this.mFetchingDataLinearLayout.setVisibility(View.GONE);
	    		ForgotPasswordActivity.this.mFetchingDataProgressBar.setProgress(0);
	    		ForgotPasswordActivity.this.mForgotPasswordRelativeLayout.setVisibility(View.VISIBLE);
				Dialog alert = new AlertDialog.Builder(ForgotPasswordActivity.this)
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok,
						new android.content.DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}})
						.create();
				alert.show();
	        }
	        if(DEBUG) Log.e(TAG, error.toString());
	    }
    }
}
