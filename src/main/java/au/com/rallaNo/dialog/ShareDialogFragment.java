/*
 * Shows a share dialog for a deal, exhibitor, speaker or feature described by a map of strings,
 * and hands the chosen item to Facebook, Twitter, SMS or mail. onCreateDialog reads the arguments
 * and may first swap the map's website URL for a shortened one, keeping the buttons hidden until
 * that reply arrives. A button tap records the network in mNetwork, builds the message texts in
 * SetupMessage and posts a share count to the server. When that request ends, on success or
 * failure, startSharing picks the matching start method, which launches the share screen, logs
 * analytics and dismisses the dialog. The Cancel button clears mPresent, and each start method
 * does nothing while it is false.
 */
package au.com.rallaNo.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import au.com.rallaNo.FacebookActivity;
import au.com.rallaNo.R;
import au.com.rallaNo.ShareCompetitionDetailFragment;
import au.com.rallaNo.TwitterActivity;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDialogFragment extends DialogFragment {

  private static final boolean DEBUG = true;
  private static final String TAG = "ShareDialogFragment";

  private LinearLayout mShareLinearLayout;
  private RelativeLayout mProgressRelativeLayout;

  private Button mFacebookButton;
  private Button mTwitterButton;
  private Button mSMSButton;
  private Button mMailButton;

  /**
   * mShareMessage is the full text used for Facebook and mail; mTwitterOrSMSShareMessage is the
   * same text, cut down by SetupMessage when it exceeds 140 characters.
   */
  private String mShareMessage, mTwitterOrSMSShareMessage;
  private String mShareName;
  private String mShareObject;
  /**
   * Built from the "message" argument; TinyURLHandler overwrites its "websiteUrl" entry with the
   * shortened URL, so SetupMessage must run after that reply to pick it up.
   */
  private Map<String, Object> mMessage;
  private String mShareId;
  private String mShareImage;
  /**
   * Local path of an image file to attach to mail; reset to "" in onCreateDialog and only set when
   * the map carries "initialCachedImage".
   */
  private String mCachedImage;
  /**
   * Holds one of the literals "Facebook", "Twitter", "SMS" or "Mail", set by a button listener
   * before the share-count request and read by startSharing when it returns.
   */
  private String mNetwork;

  private String mSourcePage;

  /**
   * True from onCreateDialog until Cancel is pressed, so a server reply that arrives after
   * cancelling opens no share screen.
   */
  private boolean mPresent;

  /**
   * The framework recreates fragments through a public no-argument constructor; state then comes
   * back only through the arguments set below.
   */
  public ShareDialogFragment() {
  }

  // The message, picture and source page are kept in the arguments, so the dialog is restored
  // with them.
  public ShareDialogFragment(Map<String, Object> message, String picture, String sourcePage) {
    Bundle args = new Bundle();
    // Wrapped in a HashMap because Bundle needs a Serializable value and the Map interface is not
    // one.
    args.putSerializable("message", new HashMap<String, Object>(message));
    args.putString("picture", picture);
    args.putString("sourcePage", sourcePage);
    setArguments(args);
  }

  /**
   * Passes the full message and the picture URL together with the type, id, name and source page,
   * so FacebookActivity can post and report the share.
   */
  private void startFacebookShare() {
    if (mPresent) {
      Intent intent = new Intent(getActivity(), FacebookActivity.class);
      intent.putExtra("message",      mShareMessage);
      intent.putExtra("picture",      mShareImage);
      intent.putExtra("shareObject",  mShareObject);
      intent.putExtra("shareId",      mShareId);
      intent.putExtra("shareName",    mShareName);
      intent.putExtra("sourcePage",   mSourcePage);
      getActivity().startActivity(intent);
      dismiss();
    }
  }

  /**
   * Same as the Facebook path but sends the shortened text and no picture.
   */
  private void startTwitterShare() {
    if (mPresent) {
      Intent intent = new Intent(getActivity(), TwitterActivity.class);
      intent.putExtra("message",     mTwitterOrSMSShareMessage);
      intent.putExtra("shareObject", mShareObject);
      intent.putExtra("shareId",     mShareId);
      intent.putExtra("shareName",   mShareName);
      intent.putExtra("sourcePage",  mSourcePage);
      getActivity().startActivity(intent);
      dismiss();
    }
  }

  /**
   * Targets a fixed compose activity by package and class name rather than offering a chooser,
   * then logs the share to Flurry and to EventsTracker.
   */
  private void startMailShare() {
    if (mPresent) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
      intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name_long));
      intent.putExtra(Intent.EXTRA_TEXT, mShareMessage);
      intent.putExtra("eventKey", getResources().getInteger(R.integer.event_id));

      // Attaches the image only when both the cached path and the picture URL are non-empty. The
      // MIME type comes from the lowercased extension, so "/tmp/a.PNG" gives image/png; any other
      // extension still attaches the file but leaves the type unset.
      if (!mCachedImage.equals("") && !mShareImage.equals("")) {
        if (mCachedImage.toLowerCase().endsWith(".png")) {
          intent.setType("image/png");
        } else if (mCachedImage.toLowerCase().endsWith(".jpg")) {
          intent.setType("image/jpg");
        }

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mCachedImage)));
      } else {
        // With no image, the text-only type is set instead.
        intent.setType("plain/text");
      }

      getActivity().startActivity(intent);

      // The user's email comes from the app's shared preferences and is "" when none was stored.
      SharedPreferences settings = getSharedPreferences(
          getResources().getString(R.string.shared_preferences), 0);
      String email = settings.getString("email", "");

      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("EventKey", "" + getResources().getInteger(R.integer.event_id));
      parameters.put("Email", email);
      parameters.put("Shared Object", mShareObject);
      // The analytics key names follow mShareObject; "Speaker" and "Feature" both fall to the last
      // branch and are logged under the Feature keys.
      if (mShareObject.equals("Deal")) {
        parameters.put("Deal ID", "" + mShareId);
        parameters.put("Deal Name", mShareName);
      } else if (mShareObject.equals("Exhibitor")) {
        parameters.put("Exhibitor ID", "" + mShareId);
        parameters.put("Exhibitor Name", mShareName);
      } else {
        parameters.put("Feature ID", "" + mShareId);
        parameters.put("Feature Name", mShareName);
      }
      FlurryAgent.logEvent("Mail", parameters);

      // A second tracker records the same share with generic entity fields, using the source page
      // as the navigation type.
      EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
      Map<String, String> parameter = new HashMap<String, String>();
      parameter.put("entity_type",     "Mail");
      parameter.put("entity_name",     mShareName);
      parameter.put("navigation_type", mSourcePage);
      parameter.put("entity_id",       mShareId);
      tracker.Log(parameter);

      dismiss();
    }
  }

  /**
   * Opens the messaging app with the shortened text prefilled through the "sms_body" extra, then
   * logs exactly as the mail path does but under the "SMS" event name.
   */
  private void startSMSShare() {
    if (mPresent) {
      Intent smsIntent = new Intent(Intent.ACTION_VIEW);
      smsIntent.putExtra("sms_body", mTwitterOrSMSShareMessage);
      smsIntent.setType("vnd.android-dir/mms-sms");
      getActivity().startActivity(smsIntent);

      // Flurry + EventsTracker logging
      SharedPreferences settings = getSharedPreferences(
          getResources().getString(R.string.shared_preferences), 0);
      String email = settings.getString("email", "");

      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("EventKey", "" + getResources().getInteger(R.integer.event_id));
      parameters.put("Email", email);
      parameters.put("Shared Object", mShareObject);
      if (mShareObject.equals("Deal")) {
        parameters.put("Deal ID", "" + mShareId);
        parameters.put("Deal Name", mShareName);
      } else if (mShareObject.equals("Exhibitor")) {
        parameters.put("Exhibitor ID", "" + mShareId);
        parameters.put("Exhibitor Name", mShareName);
      } else {
        parameters.put("Feature ID", "" + mShareId);
        parameters.put("Feature Name", mShareName);
      }
      FlurryAgent.logEvent("SMS", parameters);

      EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
      Map<String, String> parameter = new HashMap<String, String>();
      parameter.put("entity_type",     "SMS");
      parameter.put("entity_name",     mShareName);
      parameter.put("navigation_type", mSourcePage);
      parameter.put("entity_id",       mShareId);
      tracker.Log(parameter);

      dismiss();
    }
  }

  /**
   * Relies on getDialog() being the AlertDialog built in onCreateDialog, whose neutral button is
   * Cancel.
   */
  private void enableCancelButton() {
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
  }

  /**
   * Called just before the share-count post, so Cancel stays off until one of the handler
   * callbacks turns it back on.
   */
  private void disableCancelButton() {
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
  }

  /**
   * Compares by reference, which matches because mNetwork is only ever assigned these same string
   * literals. Any other value, including null when no button was tapped, starts nothing.
   */
  private void startSharing() {
    if (mNetwork == "Facebook") {
      startFacebookShare();
    } else if (mNetwork == "Twitter") {
      startTwitterShare();
    } else if (mNetwork == "Mail") {
      startMailShare();
    } else if (mNetwork == "SMS") {
      startSMSShare();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The arguments are read on every dialog creation, so a recreated dialog rebuilds its state
    // from them; the cached image is cleared and set again only by SetupMessage.
    mMessage = (Map<String, Object>) getArguments().getSerializable("message");
    mShareImage = getArguments().getString("picture");
    mCachedImage = "";
    mSourcePage = getArguments().getString("sourcePage");

    // Using LayoutInflator to get View
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_dialog, null);

    mShareLinearLayout = (LinearLayout)view.findViewById(R.id.shareLinearLayout);
    mProgressRelativeLayout = (RelativeLayout)view.findViewById(R.id.progressRelativeLayout);

    // Must be true before any button can lead to a share, since every start method checks it.
    mPresent = true;

    // Get a shortened URL first
    if (mMessage.containsKey("websiteUrl")) {
      // The request URL is the shortener resource with the raw URL appended. The buttons stay
      // hidden until TinyURLHandler answers, which keeps a tap from using the long URL. An empty
      // or missing URL skips the request and shows the buttons at once.
      String url = (String) mMessage.get("websiteUrl");

      if (!TextUtils.isEmpty(url)) {
        mProgressRelativeLayout.setVisibility(View.VISIBLE);
        mShareLinearLayout.setVisibility(View.GONE);
        ApiClient.getNoAuth(getResources().getString(R.string.url_shortener) + url, null, new TinyURLHandler());
      }
    }

    mFacebookButton = (Button) view.findViewById(R.id.facebookButton);
    // Each button follows the same order: set the network, build the texts from the current map,
    // then post the share count. The share itself only starts from the response handler.
    mFacebookButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        mNetwork = "Facebook";
        SetupMessage();
        requestAddNetworkShare();
      }
    });

    mTwitterButton = (Button) view.findViewById(R.id.twitterButton);
    mTwitterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        mNetwork = "Twitter";
        SetupMessage();
        requestAddNetworkShare();
      }
    });

    mSMSButton = (Button) view.findViewById(R.id.smsButton);
    mSMSButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        mNetwork = "SMS";
        SetupMessage();
        requestAddNetworkShare();
      }
    });

    mMailButton = (Button) view.findViewById(R.id.emailButton);
    mMailButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        mNetwork = "Mail";
        SetupMessage();
        requestAddNetworkShare();
      }
    });

    // Using Builder to build Dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
      .setTitle("Share")
      .setView(view)
      // Neutral Button (Cancel)
      .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        // Clearing mPresent here makes any pending response skip the share screens.
        public void onClick(DialogInterface dialog, int id) {

          mPresent = false;

          dialog.dismiss();
        }
      });

    // The dialog's content view is the inflated layout, so the progress and button containers
    // found above live inside it.
    return builder.create();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Coming back from a started activity posts the share count again with the current mNetwork,
    // and that reply calls startSharing once more.
    requestAddNetworkShare();
  }

  @Override
  public void onStart() {
    // Touches outside the dialog do not close it, so it is closed only through Cancel, a completed
    // share or the system.
    super.onStart();
    ((AlertDialog) getDialog()).setCanceledOnTouchOutside(false);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Builds both message texts, the share type, id and name from the map. Nothing changes when the
   * map has no "type", and an unknown type leaves mShareObject and the texts from any earlier
   * call.
   */
  public void SetupMessage() {
    if (mMessage.containsKey("type")) {
      // concat message
      String msgType = (String) mMessage.get("type");
      if (msgType.equals("deal")) {
        // deal
        mShareObject = "Deal";
        String msgName          = (String) mMessage.get("name");
        String msgExhibitorName = (String) mMessage.get("exhibitorName");
        String msgWebsiteUrl    = (String) mMessage.get("websiteUrl");
        String msgExhibitionName = (String) mMessage.get("exhibitionName");

        mShareMessage =
            getResources().getString(R.string.share_product_msg_part1) +
            msgName                                                    +
            getResources().getString(R.string.share_msg_conj)          +
            msgExhibitorName                                           +
            getResources().getString(R.string.share_product_msg_part2) +
            msgExhibitionName + " " + msgWebsiteUrl;

        mTwitterOrSMSShareMessage = mShareMessage;

        // Short text falls back in three steps: full text, then the text without the exhibition
        // name, then a fixed phrase plus the URL. For example, a 160-character full text whose
        // shorter form is 120 characters uses the shorter form.
        if (mTwitterOrSMSShareMessage.length() > 140) {
          // Try shortening this before giving up!
          mTwitterOrSMSShareMessage =
              getResources().getString(R.string.share_product_msg_part1) +
              msgName                                                    +
              getResources().getString(R.string.share_msg_conj)          +
              msgExhibitorName + " " + msgWebsiteUrl;

          if (mTwitterOrSMSShareMessage.length() > 140) {
            mTwitterOrSMSShareMessage = "Check out this great deal! " + msgWebsiteUrl;
          }
        }
      } else if (msgType.equals("exhibitor")) {
        // exhibitor
        mShareObject = "Exhibitor";
        String msgExhibitorName = (String) mMessage.get("exhibitorName");
        String msgWebsiteUrl    = (String) mMessage.get("websiteUrl");
        String msgExhibitionName = (String) mMessage.get("exhibitionName");

        mShareMessage = getResources().getString(R.string.share_exhibitor_msg_part1) +
            msgExhibitorName + getResources().getString(R.string.share_exhibitor_msg_part2) +
            msgExhibitionName + " " + msgWebsiteUrl;

        mTwitterOrSMSShareMessage = mShareMessage;

        if (mTwitterOrSMSShareMessage.length() > 140) {
          // Try shortening this before giving up!
          mTwitterOrSMSShareMessage =
              getResources().getString(R.string.share_exhibitor_msg_part1) +
              msgExhibitorName + "'s deals! " + msgWebsiteUrl;

          if (mTwitterOrSMSShareMessage.length() > 140) {
            mTwitterOrSMSShareMessage = "Check out these great deals! " + msgWebsiteUrl;
          }
        }
      } else if (msgType.equals("speaker")) {
        // speaker
        mShareObject = "Speaker";
        // For speakers the speaker's name goes in the variable used elsewhere for the exhibitor,
        // filling the same slot in the template.
        String msgExhibitorName = (String) mMessage.get("speakerName");
        String msgWebsiteUrl    = (String) mMessage.get("websiteUrl");
        String msgExhibitionName = (String) mMessage.get("exhibitionName");

        mShareMessage = getResources().getString(R.string.share_speakers_msg_part1) +
            msgExhibitorName + getResources().getString(R.string.share_speakers_msg_part2) +
            msgExhibitionName + " " + msgWebsiteUrl;

        mTwitterOrSMSShareMessage = mShareMessage;

        if (mTwitterOrSMSShareMessage.length() > 140) {
          // Try shortening this before giving up!
          mTwitterOrSMSShareMessage =
              getResources().getString(R.string.share_speakers_msg_part1) +
              msgExhibitorName + "'s profile! " + msgWebsiteUrl;

          if (mTwitterOrSMSShareMessage.length() > 140) {
            mTwitterOrSMSShareMessage = "Check out speaker's profile! " + msgWebsiteUrl;
          }
        }
      } else if (msgType.equals("feature")) {
        // feature
        mShareObject = "Feature";
        String msgName = (String) mMessage.get("name");
        String msgExhibitionName = (String) mMessage.get("exhibitionName");

        // Features use the app website resource instead of the map's URL, and the short text is
        // not cut down.
        mShareMessage = getResources().getString(R.string.share_sessions_msg_part1) +
            msgName + getResources().getString(R.string.share_sessions_msg_part2) +
            msgExhibitionName + " " + getResources().getString(R.string.app_website_url);

        mTwitterOrSMSShareMessage = mShareMessage;
      }

      // take id and name from mMessage to post to social/add_sharecount
      mShareId = (String) mMessage.get("id");
      mShareName = (String) mMessage.get("shareName");

      // Only this key sets an attachment; otherwise mCachedImage stays "" and mail goes out as
      // plain text.
      if (mMessage.containsKey("initialCachedImage")) {
        mCachedImage = (String) mMessage.get("initialCachedImage");
      }

      if (DEBUG) Log.d(TAG, "Share message: " + mShareMessage);
      if (DEBUG) Log.d(TAG, "Twitter or SMS Share message: " + mTwitterOrSMSShareMessage);
    }
  }

  /**
   * Hides the buttons behind the progress view, then posts {eventKey, user{email, password},
   * network, type, id}. Missing preferences give empty strings. A JSONException leaves a partly
   * filled object that is still posted.
   */
  protected void requestAddNetworkShare() {
    // set content
    mProgressRelativeLayout.setVisibility(View.VISIBLE);
    mShareLinearLayout.setVisibility(View.GONE);

    // setup message
    JSONObject message = new JSONObject();
    try {
      SharedPreferences settings = getSharedPreferences(
          getResources().getString(R.string.shared_preferences), 0);
      String mUserEmail    = settings.getString("email", "");
      String mUserPassword = settings.getString("password", "");

      // user
      JSONObject user = new JSONObject();
      user.put("email", mUserEmail);
      user.put("password", mUserPassword);

      // message
      message.put("eventKey",  getResources().getInteger(R.integer.event_id));
      message.put("user",      user);
      message.put("network",   mNetwork);
      message.put("type",      mShareObject);
      message.put("id",        mShareId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    HttpEntity entity = null;
    try {
      // StringEntity uses its default charset. If it throws, no post is made, so no handler runs
      // and Cancel is not disabled.
      entity = new StringEntity(message.toString());

      disableCancelButton();
      ApiClient.post(getSupportActivity(), "social/add_sharecount", entity, new
          AddNetworkShareResponseHandler());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }

  /**
   * Both callbacks act only while the fragment is still added, since they touch its views,
   * resources and fragment manager.
   */
  private class AddNetworkShareResponseHandler extends JsonHttpResponseHandler {

    private final static String TAG = "AddNetworkShareResponseHandler";

    @Override
    public void onSuccess(JSONObject response) {
      if (DEBUG) Log.d(TAG, "onSuccess()...");

      if (isAdded()) {
        enableCancelButton();

        try {
          // A reply such as {"error":false,"shareGoal":1} shows the competition screen and then
          // shares; {"error":true} shares at once. A missing key throws JSONException, which skips
          // sharing and leaves the progress view showing.
          boolean error = response.getBoolean("error");
          if (DEBUG) Log.e(TAG, "Error is " + String.valueOf(error));

          if (!error) {
            int shareGoal = response.getInt("shareGoal");
            if (DEBUG) Log.e(TAG, "Share goal is " + String.valueOf(shareGoal));

            if (shareGoal == 1) {
              // Replaces whatever is in fragment_container and adds it to the back stack, so Back
              // returns to the previous screen.
              getFragmentManager().beginTransaction().replace(R.id.fragment_container, new ShareCompetitionDetailFragment())
                  .addToBackStack(null).commit();

              // Both branches call startSharing, and each start method then checks mPresent
              // itself.
              if (mPresent) {
                startSharing();
              } else {
                startSharing();
              }
            } else {
              startSharing();
            }
          } else {
            startSharing();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onFailure(Throwable error, String content) {
      if (DEBUG) Log.d(TAG, ".onFailure()...");

      if (isAdded()) {
        enableCancelButton();

        // hard coded alert
        AlertDialog alert =
          new AlertDialog.Builder(getActivity())
              .setTitle("Alert")
              .setMessage("No internet connection. Please check and try again.")
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                }
              })
              .create();

        alert.show();

        if (mPresent) {
          startSharing();
        }

        // Logs the failure unconditionally, unlike the debug-only logs above.
        Log.e(TAG, error.toString());
      }
    }
  }

  /**
   * Restores the buttons when the shortener answers, and on success stores the whole response body
   * as the new website URL.
   */
  private class TinyURLHandler extends AsyncHttpResponseHandler {

    private final static String TAG = "TinyURLHandler";

    @Override
    public void onSuccess(String response) {
      if (isAdded()) {
        if (DEBUG) Log.d(TAG, response);

        mProgressRelativeLayout.setVisibility(View.GONE);
        mShareLinearLayout.setVisibility(View.VISIBLE);
        // Stored in the shared map so the next SetupMessage call builds its texts with this URL.
        mMessage.put("websiteUrl", response);
      }
    }

    @Override
    public void onFailure(Throwable error, String content) {
      if (isAdded()) {
        // On failure the map keeps the original long URL, so sharing still works with it.
        mProgressRelativeLayout.setVisibility(View.GONE);
        mShareLinearLayout.setVisibility(View.VISIBLE);

        // hard-coded alert
        AlertDialog alert =
            new AlertDialog.Builder(getActivity())
                .setTitle("Alert")
                .setMessage("No internet connection. Please check and try again.")
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                  }
                })
                .create();

        alert.show();
      }
    }
  }
}
