/*
 * Shows a dialog where the user picks stars and types an optional title and text, then posts them
 * as a review to deals/submitProductReview through ApiClient. The deal and user strings come from
 * the fragment arguments in onCreate. The view's buttons either dismiss the dialog or call
 * submitReview, which builds the JSON body and hands the reply to an inner handler. That handler
 * acts only while this fragment is still added: on success it logs analytics, dismisses the
 * dialog, notifies the DealDetailsFragment in the activity's fragment container and shows a
 * confirmation alert. On failure it shows a connection alert.
 */
package au.com.rallaNo.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;

import au.com.rallaNo.DealDetailsFragment;
import au.com.rallaNo.R;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewDialogFragment extends DialogFragment {
	private static final String TAG = "ReviewDialogFragment";
	private static final boolean DEBUG = true;

	private RatingBar mRatingBar;
	private EditText mTitleEditText;
	private EditText mContentEditText;
	private String dealId;
	private String dealName;
	private String userEmail;
	private String eventKey;

	/**
	 * The framework re-creates the fragment through this no-argument constructor; onCreate then
	 * reads the deal from the restored arguments.
	 */
	public ReviewDialogFragment() {
	}

	// The deal and user are kept in the arguments, so the dialog is restored with them.
	public ReviewDialogFragment(String dealId_, String dealName_,
			String userEmail_, String eventKey_) {
		Bundle args = new Bundle();
		args.putString("dealId", dealId_);
		args.putString("dealName", dealName_);
		args.putString("userEmail", userEmail_);
		args.putString("eventKey", eventKey_);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read in onCreate, which runs before onCreateView, so the fields are set
		// before any button can be pressed.
		dealId = getArguments().getString("dealId");
		dealName = getArguments().getString("dealName");
		userEmail = getArguments().getString("userEmail");
		eventKey = getArguments().getString("eventKey");

		// Both calls run before the view exists; STYLE_NO_TITLE removes the window's title bar.
		setDialogType(DialogType.Dialog);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.dialog_submit_review, container, false);
		mRatingBar = (RatingBar) v.findViewById(R.id.submit_review_ratingbar);
		mTitleEditText = (EditText) v
				.findViewById(R.id.submit_review_title_editview);
		mContentEditText = (EditText) v
				.findViewById(R.id.submit_review_content_editview);

		Button cancelBtn = (Button) v.findViewById(R.id.submit_review_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Confirm does not dismiss. The dialog stays open until the server answers, so the user
		// can retry after a failure.
		Button confirmBtn = (Button) v.findViewById(R.id.submit_review_confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitReview();
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
	}

	private void submitReview() {
		// With zero stars a confirm tap does nothing and the dialog stays open.
		if (mRatingBar.getRating() > 0) {
			JSONObject json = new JSONObject();
			try {

				json.put("eventKey", getResources().getInteger(R.integer.event_id));

				SharedPreferences settings = getActivity()
						.getSharedPreferences(
								getResources().getString(
										R.string.shared_preferences), 0);
				String email = settings.getString("email", "");
				String password = settings.getString("password", "");

				JSONObject jsonUser = new JSONObject();
				jsonUser.put("email", email);
				jsonUser.put("password", password);
				json.put("user", jsonUser);

				JSONObject jsonReview = new JSONObject();
				// dealId must parse as an integer, since only JSONException is caught below. The
				// cast truncates stars, so 4.5 is sent as 4.
				jsonReview.put("id", Integer.parseInt(dealId));
				jsonReview.put("stars", (int) mRatingBar.getRating());
				// Title and text are added only when their views and editable text exist; an empty
				// field is still sent as an empty string.
				if (mTitleEditText != null
						&& mTitleEditText.getEditableText() != null) {
					jsonReview.put("title", mTitleEditText.getEditableText()
							.toString());
				}
				if (mContentEditText != null
						&& mContentEditText.getEditableText() != null) {
					jsonReview.put("reviewText", mContentEditText
							.getEditableText().toString());
				}
				json.put("review", jsonReview);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// The entity is encoded as UTF-8, so non-ASCII review text is sent as entered. A
				// failed charset lookup is only printed, and no request is made.
				HttpEntity entity = new StringEntity(json.toString(), "UTF-8");
				ApiClient.post(getActivity().getApplicationContext(),
						"deals/submitProductReview", entity,
						new SubmitReviewResponseHandler());
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
	}

	private class SubmitReviewResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "SubmitReviewResponseHandler";

		@Override
		public void onSuccess(JSONObject result) {
			if (DEBUG)
				Log.i(TAG, "[onSuccess] " + result.toString());

			// The isAdded check skips all work when the reply arrives after the user cancelled or
			// the fragment was detached, which is when getActivity and the fragment manager can no
			// longer be used.
			if (ReviewDialogFragment.this.isAdded()) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("EventKey", eventKey);
				param.put("Email", userEmail);
				param.put("Deal ID", "" + dealId);
				param.put("Deal Name", dealName);
				FlurryAgent.logEvent("SubmitReview", param);

				EventsTracker tracker = EventsTracker
						.getInstance(getSupportApplication());
				Map<String, String> parameter = new HashMap<String, String>();
				// The tracker entry uses entity_type Rate, the same value the rating dialog sends.
				parameter.put("entity_type", "Rate");
				parameter.put("entity_name", dealName);
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", dealId);
				tracker.Log(parameter);

				// The container fragment is looked up before dismiss(), while this fragment is
				// still attached to its manager.
				Fragment parentFragment = (Fragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container);
				dismiss();

				if (parentFragment instanceof DealDetailsFragment) {
					((DealDetailsFragment) parentFragment)
							.showAddReviewSuccessDialog();
				}

				// This confirmation alert is shown on the activity even though the dialog has just
				// been dismissed.
				Dialog alert = new AlertDialog.Builder(getActivity())
						.setTitle("Review Successfully Submitted")
						.setMessage(
								"Thanks for submitting your review for approval. It will appear in the app once it has been approved.")
						.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				alert.show();
			}
		}

		@Override
		public void onFailure(Throwable e) {
			// The one-argument failure passes a null response on, so both failure paths share one
			// alert.
			onFailure(e, (String) null);
		}

		@Override
		public void onFailure(Throwable e, String response) {
			Log.e(TAG, "[onFailure] " + e.toString());

			// The alert is skipped once the fragment is no longer added, because getActivity would
			// then give no window to build it on.
			if (ReviewDialogFragment.this.isAdded()) {
				Dialog alert = new AlertDialog.Builder(getActivity())
						.setTitle("Alert")
						.setMessage(
								"No internet connection. Please check and try again.")
						.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				alert.show();
			}
		}
	}
}
