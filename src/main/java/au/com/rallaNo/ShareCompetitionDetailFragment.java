/*
 * Shows a share-and-win progress page. On each start it hides the detail views, shows a spinner
 * and posts the event key with the stored email and password to the social/get_sharecount API. The
 * inner response handler fills the target, count and discount code fields. Only when the response
 * carries a share target does it choose between a page showing shares remaining and a completion
 * page whose button reveals the discount code in a dialog. Failure responses and server error
 * flags put a message in the description view, and each callback checks isAdded first, so replies
 * arriving after the fragment is detached are dropped.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.rallaNo.comms.ApiClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareCompetitionDetailFragment extends Fragment {
	private static final String TAG = ShareCompetitionDetailFragment.class.getSimpleName();
	private static boolean DEBUG = true;
	
	private ProgressBar mShareCompetitionDetailProgressBar;
	private TextView mShareCompetitionDetailTextViewSubtitleOne; 
	private TextView mShareCompetitionDetailTextViewSubtitleTwo;
	private TextView mShareCompetitionDetailTextViewDescription;
	private Button mShareCompetitionDetailButton;
	private ImageView mShareCompetitionDetailImageView;
	
	/**
	 * These hold defaults until onSuccess parses a reply; HasPrize is never set back to false, so
	 * once a target is seen it stays true for this fragment instance.
	 */
	private String mDiscountCode = "";
	private int mShareTarget = 0;
	private int mShareCount = 0;
	private int mShareRemaining = 0;
	
	private LinearLayout mBaseLayout;
	
	private boolean HasPrize = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_competition_detail, container, false);
		
		mBaseLayout = (LinearLayout)view.findViewById(R.id.linearLayoutFragment);

        // Views are looked up inside the base layout, so they must be children of
        // linearLayoutFragment.
        mShareCompetitionDetailTextViewSubtitleOne = (TextView) mBaseLayout.findViewById(R.id.shareCompetitionDetailTextViewSubtitleOne);
        mShareCompetitionDetailTextViewSubtitleTwo = (TextView) mBaseLayout.findViewById(R.id.shareCompetitionDetailTextViewSubtitleTwo);
        mShareCompetitionDetailTextViewDescription = (TextView) mBaseLayout.findViewById(R.id.shareCompetitionDetailTextViewDescription);
        mShareCompetitionDetailButton = (Button)mBaseLayout.findViewById(R.id.buttonClaimSharePrize);
        mShareCompetitionDetailProgressBar = (ProgressBar)mBaseLayout.findViewById(R.id.progressBar1);
        mShareCompetitionDetailImageView = (ImageView)mBaseLayout.findViewById(R.id.shareCompetitionDetailImageView);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
		((MainFragmentActivity)getActivity()).setActionBarTitle("Share and Win!");
		((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
		
		((MainFragmentActivity)getActivity()).hideExtraButtons();
		
		// Every start resets to a loading state and requests again, so returning to this screen
		// refetches the counts.
		mShareCompetitionDetailTextViewSubtitleOne.setVisibility(View.GONE);
		mShareCompetitionDetailTextViewSubtitleTwo.setVisibility(View.GONE);
		mShareCompetitionDetailTextViewDescription.setVisibility(View.GONE);
		mShareCompetitionDetailImageView.setVisibility(View.GONE);
		mShareCompetitionDetailProgressBar.setVisibility(View.VISIBLE);
		
		RequestSocialNetworkShareData();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/// <summary>
	/// Request the social network share count from the server
	/// </summary>
	private void RequestSocialNetworkShareData() 
	{
		JSONObject fbParams = new JSONObject();

		try
		{
			// The body has the shape {eventKey, user:{email, password}}, with empty strings when
			// nothing is stored; a JSONException is only printed and the request still goes out
			// with whatever was already put.
			fbParams.put("eventKey", getResources().getInteger(R.integer.event_id));

			// Prepare data about user
			SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);
			String email = settings.getString("email", "");
			String password = settings.getString("password", "");
			
			JSONObject user = new JSONObject();
			user.put("email", email);
			user.put("password", password);
			
			fbParams.put("user", user);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			String request = fbParams.toString();
			// If the StringEntity constructor throws, no request is sent and the spinner stays
			// visible.
			HttpEntity entity = new StringEntity(request);
			
			ApiClient.post(getActivity().getApplicationContext(), "social/get_sharecount", entity, new GetSocialNetworkShareResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/// <summary>
	/// Class that handles callbacks
	/// </summary>
	private class GetSocialNetworkShareResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetSocialNetworkShareResponseHandler";
				
		@Override
		public void onSuccess(JSONObject response) {
			if (DEBUG) Log.d(TAG, "onSuccess()...");
			// getResources and the view updates below need the fragment to be attached.
			if (isAdded())
			{
				try {
					// Read data from the server
					boolean error = response.getBoolean("error");
					
					if (!error) {	
						// isNull is true both for an absent key and an explicit null, so in either
						// case HasPrize keeps its earlier value.
						if (!response.isNull("shareTarget"))
						{
							mShareTarget = response.getInt("shareTarget");
							HasPrize = true;
							Log.e(TAG, "Share target is "+String.valueOf(mShareTarget));
						}
						mShareCount = response.getInt("shareCount");
						mDiscountCode = response.getString("discountCode");
						
						Log.e(TAG, "Share count is "+String.valueOf(mShareCount));
						Log.e(TAG, "Discount code is "+mDiscountCode);
						
						if (HasPrize)
						{
							// With a target of 10 and a count of 7, 3 remain and the remaining
							// page shows 3; with a count of 12 the result is -2 and the completion
							// page appears.
							mShareRemaining = mShareTarget - mShareCount;
							
							if(mShareRemaining <= 0)
							{
								displayShareCompletePage();
							}
							else
							{
								displayShareRemainingPage();
							}
						}
						else
						{
							// Without a target only the spinner is hidden; the other views stay
							// gone as set in onStart.
							mShareCompetitionDetailProgressBar.setVisibility(View.GONE);
						}
					}
					else
					{
						displayRequestFailed();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			if (DEBUG) Log.d(TAG, "onFailure()...");
			if (isAdded())
			{
				displayRequestFailed();
			}
		}
		
		@Override
		public void onFailure(Throwable e, String content) {
			if (DEBUG) Log.d(TAG, "onFailure()...");
			if (isAdded())
			{
				displayRequestFailed();
			}
		}
	}
	
	private void displayRequestFailed()
	{
		mShareCompetitionDetailProgressBar.setVisibility(View.GONE);
		mShareCompetitionDetailTextViewDescription.setText("Unable to retrieve share details. Please try again later.");
		mShareCompetitionDetailTextViewDescription.setVisibility(View.VISIBLE);
	}
	
	private void displayShareRemainingPage()
	{
		mShareCompetitionDetailTextViewSubtitleOne.setVisibility(View.VISIBLE);
		mShareCompetitionDetailTextViewSubtitleTwo.setVisibility(View.VISIBLE);
		mShareCompetitionDetailTextViewDescription.setVisibility(View.VISIBLE);
		mShareCompetitionDetailImageView.setVisibility(View.VISIBLE);
		mShareCompetitionDetailProgressBar.setVisibility(View.GONE);
		
		// Subtitle one shows the remaining count; the description wraps the target between two
		// strings, so a target of 10 gives part one, " 10 ", then part two.
		mShareCompetitionDetailTextViewSubtitleOne.setText(Integer.toString(mShareTarget - mShareCount));
		mShareCompetitionDetailTextViewDescription.setText(getResources().getString(R.string.share_competition_detail_text_view_part_one) + " " + Integer.toString(mShareTarget) + " " + getResources().getString(R.string.share_competition_detail_text_view_part_two));
    }
    
    private void displayShareCompletePage()
	{
		// Everything is made visible first, then subtitle one is hidden, leaving subtitle two as
		// an enlarged heading; setTextSize with a plain number uses sp units.
		mShareCompetitionDetailTextViewSubtitleOne.setVisibility(View.VISIBLE);
		mShareCompetitionDetailTextViewSubtitleTwo.setVisibility(View.VISIBLE);
		mShareCompetitionDetailTextViewDescription.setVisibility(View.VISIBLE);
		mShareCompetitionDetailImageView.setVisibility(View.VISIBLE);
		mShareCompetitionDetailProgressBar.setVisibility(View.GONE);
		mShareCompetitionDetailProgressBar.setVisibility(View.GONE);
		mShareCompetitionDetailTextViewSubtitleOne.setVisibility(View.GONE);
		mShareCompetitionDetailTextViewSubtitleTwo.setTextSize(25);
		mShareCompetitionDetailTextViewSubtitleTwo.setText(getResources().getString(R.string.share_competition_detail_congratulations));
		mShareCompetitionDetailTextViewDescription.setText(getResources().getString(R.string.share_competition_detail_congratulation_message));
		mShareCompetitionDetailButton.setVisibility(View.VISIBLE);
		mShareCompetitionDetailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The message is the claim text, a blank line, then the discount code from the
                // last successful response.
                Dialog alert = new AlertDialog.Builder(getActivity())
				.setTitle("Claim your prize")
				.setMessage(getResources().getString(R.string.share_prize_claim_alert)+"\n\n"+mDiscountCode)
				.setNeutralButton(	
					android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							// Dismiss the dialog
							dialog.dismiss();
					
						}
					})
				.create();
                		
			alert.show();
            }
        });
	}
}
