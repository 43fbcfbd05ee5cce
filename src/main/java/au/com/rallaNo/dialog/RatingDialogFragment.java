/*
 * Shows a star-rating dialog for one deal and, when the user confirms a rating above zero, posts
 * it to the deals/rate endpoint through ApiClient. The deal and user strings travel in the
 * fragment arguments and are copied into fields in onCreateDialog; the response handler reads
 * those fields later for analytics. On success the handler logs the rating to Flurry and
 * EventsTracker and asks the target fragment, if it is an attached DealDetailsFragment, to refresh
 * its rating. On failure it shows an alert on the saved activity.
 */
package au.com.rallaNo.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import au.com.rallaNo.DealDetailsFragment;
import au.com.rallaNo.R;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingDialogFragment extends DialogFragment {
	private static final String TAG = "RatingDialogFragment";
    /**
     * Gates only the entry logs of the handler callbacks; the Log.e calls run either way.
     */
    private static final boolean DEBUG = true;

	private RatingBar mRatingBar;
	private String dealId;
	private String dealName;
	private String userEmail;
	private String eventKey;

	/**
	 * The framework re-creates the fragment through this no-argument constructor, and the fields
	 * are then refilled from the restored arguments.
	 */
	public RatingDialogFragment() {
	}

	// The deal and user are kept in the arguments, so the dialog is restored with them.
	public RatingDialogFragment(String dealId_, String dealName_, String userEmail_, String eventKey_) {
		Bundle args = new Bundle();
		args.putString("dealId", dealId_);
		args.putString("dealName", dealName_);
		args.putString("userEmail", userEmail_);
		args.putString("eventKey", eventKey_);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fields are refilled from the arguments each time the dialog is built, so they hold
		// the deal again after the fragment is re-created.
		dealId = getArguments().getString("dealId");
		dealName = getArguments().getString("dealName");
		userEmail = getArguments().getString("userEmail");
		eventKey = getArguments().getString("eventKey");

		View rateView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_rating_dialog, null);
		mRatingBar = (RatingBar) rateView.findViewById(R.id.ratingBarProduct);

		return new AlertDialog.Builder(getActivity())
				.setTitle("Rate this product")
				.setView(rateView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// A rating of zero sends nothing, yet the dialog still closes
								// because the AlertDialog button dismisses it.
								if (mRatingBar.getRating() > 0) {
									JSONObject json = new JSONObject();
									try {
										// The body's eventKey comes from an integer resource, not
										// from the eventKey argument, which is used only for
										// analytics in the handler.
										json.put("eventKey", getResources().getInteger(R.integer.event_id));

										// Get user credentials from preferences
										SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
										String email = settings.getString("email", "");
										String password = settings.getString("password", "");

										JSONObject jsonUser = new JSONObject();
										jsonUser.put("email", email);
										jsonUser.put("password", password);
										json.put("user", jsonUser);

										// dealId must be a decimal integer string, because
										// Integer.parseInt throws NumberFormatException and the
										// catch below handles only JSONException. The cast
										// truncates the rating, so 3.5 stars is sent as 3.
										json.put("id", Integer.parseInt(dealId));
										json.put("rating", (int)mRatingBar.getRating());
									} catch (JSONException e) {
										e.printStackTrace();
									}

									try {
										// If building the entity throws, the exception is only
										// printed and no request is sent.
										HttpEntity entity = new StringEntity(json.toString());
										ApiClient.post(getActivity().getApplicationContext(), "deals/rate", entity , new RateDealResponseHandler(getActivity()));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
							}
						})

				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
	}

	private class RateDealResponseHandler extends JsonHttpResponseHandler {
	    private static final String TAG = "RateDealResponseHandler";
	    // The dialog is dismissed, and so removed, before the answer arrives; its activity is kept.
	    private final Activity mActivity;

	    public RateDealResponseHandler(Activity activity) {
	        mActivity = activity;
	    }

	    @Override
	    public void onSuccess(JSONObject result) {
	        if (DEBUG) Log.d(TAG, ".onSuccess()...");

	        // While the activity is finishing, the handler skips the analytics, the rating refresh
	        // and the log.
	        if (!mActivity.isFinishing()) {
	            Map<String, String> param = new HashMap<String, String>();
	            param.put("EventKey", eventKey);
	            param.put("Email", userEmail);
	            param.put("Deal ID", "" + dealId);
	            param.put("Deal Name", dealName);
	            FlurryAgent.logEvent("Rate", param);
	
	            EventsTracker tracker = EventsTracker.getInstance((Application)mActivity.getApplication());
	            Map<String, String> parameter = new HashMap<String, String>();
	            parameter.put("entity_type", "Rate");
	            parameter.put("entity_name", dealName);
	            parameter.put("navigation_type", "Navigation");
	            parameter.put("entity_id", dealId);
	            tracker.Log(parameter);
	
	            // getTargetFragment is read from the outer dialog fragment; when no target was set
	            // it is null, and the instanceof check then skips the refresh.
	            Fragment parentFragment = (Fragment) getTargetFragment();
	            if (parentFragment instanceof DealDetailsFragment && parentFragment.isAdded()) {
	            	((DealDetailsFragment) parentFragment).UpdateRating();
	            }
	            Log.e(TAG,result.toString());
	        }
	    }
	
	    @Override
	    public void onFailure(Throwable e) {
	        // The one-argument failure passes a null response on, so both failure paths show the
	        // same alert.
	        onFailure(e, (String) null);
	    }

	    @Override
	    public void onFailure(Throwable e, String response) {
	        if (DEBUG) Log.d(TAG, ".onFailure()...");

	        // The alert is built on the saved activity, not on the dismissed fragment, and is
	        // skipped while that activity is finishing.
	        if (!mActivity.isFinishing()) {
	            Dialog alert = new AlertDialog.Builder(mActivity).setTitle("Alert").setMessage("No internet connection. Please check and try again.").setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            }).create();
	            alert.show();

	            Log.e(TAG, e.toString());
	        }
	    }
	}
}
