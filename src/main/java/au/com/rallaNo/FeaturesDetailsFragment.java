/*
 * Fetches one feature's details from the server and fills this screen with them, then lets the
 * user toggle the feature as a favourite, share it, open the map or have speaker notes emailed.
 * onCreateView binds the widgets and creates the analytics map. onStart reads the stored email and
 * password, posts a details request for the "id" argument and hands the reply to
 * GetFeatureDetailsResponseHandler. That handler parses the feature and its coming-up list, then
 * calls displayResult, which formats the times, wires the buttons and shows a cached image or
 * starts a ListImageDownloadTask. The schedule button and FavouriteResponseHandler share
 * mFfavouritedFlag, which only a successful server reply flips.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.dialog.ShareDialogFragment;
import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details of a single feature and lets the user schedule, share
 * or locate it.
 */
public class FeaturesDetailsFragment extends Fragment {

    /** Used for logging. */
    private static final String TAG = "FeaturesDetailsFragment";
    /**
     * Gates the verbose Log.d calls in the download task and the response handlers; the Log.d and
     * Log.e calls written without this check always run.
     */
    private static boolean DEBUG = true;

    private TextView mFeatureNameTextView;
    private TextView mFeatureTimeTextView;
    private ImageButton mSpeakerNoteButton;
    /**
     * Wraps the speaker-note button; displayResult shows it only when the server reports
     * docUploaded as 1.
     */
    private View mSpeakerNoteBtnContainer;
    private ImageButton mViewMapButton;
    /**
     * Wraps the map button; displayResult hides it when either map coordinate is missing or "0".
     */
    private View mMapBtnContainer;
    private ImageButton  mShareButton;
    private ImageButton  mScheduleButton;
    private ImageView mFeatureImageView;
    private ProgressBar mFeatureImageProgressBar;
    private WebView mFeatureDescriptionWebView;
    /**
     * Lists the other coming-up features, filled from the details reply with the current feature
     * left out.
     */
    private ListView mCominFeatureList;
    /**
     * Analytics key/value pairs: onStart puts the event key and email, and the details handler
     * adds the feature id and name. The map is created in onCreateView, so onStart relies on that
     * having run first.
     */
    private Map<String, String> mParameters;
    /**
     * Holds "1" while the feature is a favourite. displayResult sets it from server data, and
     * FavouriteResponseHandler flips it only on an error-free reply. The schedule listener and
     * both favourite callbacks call equals on it; they can only run after displayResult has set
     * it, because that method installs the listener.
     */
    private String          		mFfavouritedFlag;


    /**
     * Inflates the layout and keeps references to every widget that displayResult and the
     * callbacks later update.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fView = inflater.inflate(R.layout.fragment_feature_details, container, false);

        // Get a reference to the UI widget in the fragment
        mFeatureNameTextView = (TextView)fView.findViewById(R.id.featureDetailTitleName);
        mFeatureTimeTextView = (TextView)fView.findViewById(R.id.featureDetailTitleTime);
        mSpeakerNoteButton = (ImageButton)fView.findViewById(R.id.buttonSpeakerNote);
        mSpeakerNoteBtnContainer = fView.findViewById(R.id.speakerNoteBtnContainer);
        mViewMapButton = (ImageButton)fView.findViewById(R.id.buttonViewMap);
        mMapBtnContainer = fView.findViewById(R.id.mapBtnContainer);
        mShareButton = (ImageButton)fView.findViewById(R.id.buttonShare);
        mScheduleButton = (ImageButton)fView.findViewById(R.id.buttonSchedule);
        mFeatureDescriptionWebView = (WebView) fView.findViewById(R.id.webViewDescription);
        mFeatureImageView = (ImageView)fView.findViewById(R.id.featureDetailImg);
        mFeatureImageProgressBar = (ProgressBar)fView.findViewById(R.id.featureImageProgressBar);
        mCominFeatureList = (ListView)fView.findViewById(R.id.cominupFeatureList);

        // Initialize the map used to hold event parameters
        mParameters = new HashMap<String, String>();

        return fView;
    }

    /**
     * Runs each time the fragment starts, so the details request is sent again on every start, for
     * example when returning from another screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Cleared so that a feature id and name left over from an earlier start don't stay next to
        // the fresh event key and email.
        mParameters.clear();

        // Read the user's credentials from shared preferences.
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
        // A missing email becomes an empty string, so the request is still built and sent.
        String email = settings.getString("email", "");
        // The integer event key is stored as text by concatenating it with an empty string,
        // because the map holds only strings.
        mParameters.put("Event Key", ""+getResources().getInteger(R.integer.event_id));
        mParameters.put("Email", email);

        // Show actionbar Home button and title
        ((MainFragmentActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.button_label_features));
        ((MainFragmentActivity) getActivity()).setActionBarHomeButton( true );

        // show mapbutton
        ((MainFragmentActivity) getActivity()).showMapButton();


        // Callers must supply an arguments bundle. Without an "id" key no request is sent, and the
        // screen keeps only its layout defaults.
        Bundle bun = getArguments();
        if (bun.containsKey("id")) {
            int id = bun.getInt("id");
            String name  = bun.getString("name");

            // The name from the arguments is shown at once, so the title appears before the server
            // replies; displayResult later overwrites it with the server's name.
            if (mFeatureNameTextView != null) {
                mFeatureNameTextView.setText(name);
            }


            // Request body shape: {"eventKey": n, "user": {"email", "password"}, "id": id}. The
            // speaker-note request uses the same shape, and the schedule request swaps "id" for an
            // "ids" array.
            JSONObject request = new JSONObject();
            try {

                final int eventKey = getResources().getInteger(R.integer.event_id);

                request.put("eventKey", eventKey);
                String password = settings.getString("password", "");
                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                request.put("user", user);
                request.put("id", id);

            } catch (JSONException e) {
                // If a put failed, the request would still be sent with the fields added up to
                // that point.
                e.printStackTrace();
            }
            // Build request
            StringEntity requestBody;
            try {
                // Wraps the JSON text as the HTTP body. If that throws
                // UnsupportedEncodingException, the post below is skipped and the screen gets no
                // details.
                requestBody = new StringEntity(request.toString());

                // Send request
                ApiClient.post(getActivity().getApplicationContext(),
                        "features/get_details",
                        requestBody, new GetFeatureDetailsResponseHandler());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

    }


    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * This method is displays the result retrieved from the server.
     */
    private void displayResult(Map<String, Object> result, ArrayList<String> images, ArrayList<Map<String, String>> subFeatureList) {
        // One try covers the whole method, so a ParseException from either time string skips
        // everything after it. The buttons then stay unwired and the image stays unloaded.
        try {
            final String name = (String)result.get("name");
            mFeatureNameTextView.setText(name);
            String sTime = (String)result.get("startTime");
            // Times arrive in 24-hour "yyyy-MM-dd HH:mm:ss" form and are parsed in the device's
            // default time zone.
            Date sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sTime);
            Calendar sCalendar = new GregorianCalendar();
            sCalendar.setTime(sDate);
            String eTime = (String)result.get("endTime");

            Date eDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(eTime);
            Calendar eCalendar = new GregorianCalendar();
            eCalendar.setTime(eDate);

            // Calendar.HOUR runs 0 to 11, so both midnight and noon come back as 0 and are shown
            // as 12. For example, a clock part of 00:30:00 gives 12:30am in an English locale.
            int timeStartHour = sCalendar.get(Calendar.HOUR);
            if (timeStartHour == 0) {
                timeStartHour = 12;
            }
            int timeEndHour = eCalendar.get(Calendar.HOUR);
            if (timeEndHour == 0) {
                timeEndHour = 12;
            }
            // Builds "hh:mmam" or "hh:mmpm". A clock part of 13:05:00 gives HOUR 1, minute 5 and
            // marker "PM", so the result is "01:05pm".
            String timeStart = String.format("%02d", timeStartHour) + ":"
                    + String.format("%02d", sCalendar.get(Calendar.MINUTE))
                    + sCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()).toLowerCase();
            String timeEnd = String.format("%02d", timeEndHour) + ":"
                    + String.format("%02d", eCalendar.get(Calendar.MINUTE))
                    + eCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()).toLowerCase();

            // The cast works because the details handler stored the id with getString.
            final String id = (String)result.get("id");
            // isFavorite
            String favourited = result.get("isFavourite").toString();
            mFfavouritedFlag = favourited;
            if (favourited != null && favourited.equals("1")) {
                mScheduleButton.setBackgroundResource(R.drawable.button_scheduled);
            } else {
                mScheduleButton.setBackgroundResource(R.drawable.button_schedule);
            }

            // Builds a request whose "ids" array holds only this feature's id. It then disables
            // the button, switches its background to the new state ahead of the reply, and posts
            // to the remove or add endpoint depending on the current flag. The flag itself changes
            // only in FavouriteResponseHandler.
            mScheduleButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       // Build request
                                                       JSONObject request = new JSONObject();
                                                       try {
                                                           final int eventKey =  getResources().getInteger(R.integer.event_id);
                                                           request.put("eventKey", eventKey);

                                                           SharedPreferences settings = getSharedPreferences(getString(R.string.shared_preferences), 0);
                                                           String email = settings.getString("email", "");
                                                           String password = settings.getString("password", "");
                                                           JSONObject user = new JSONObject();
                                                           user.put("email", email);
                                                           user.put("password", password);


                                                           request.put("user", user);

                                                           JSONArray ids = new JSONArray();
                                                           ids.put(id);
                                                           request.put("ids", ids);
                                                       } catch (JSONException e) {
                                                           e.printStackTrace();
                                                       }
                                                       StringEntity requestBody;
                                                       try {
                                                           requestBody = new StringEntity(request.toString());

                                                           // Keeps a second tap from sending another toggle
                                                           // while the flag still holds the old state. Both
                                                           // FavouriteResponseHandler callbacks enable the
                                                           // button again.
                                                           mScheduleButton.setEnabled(false);
                                                           // For example, with the flag at "1" the button shows
                                                           // the unscheduled image and remove_favorites is
                                                           // called. With any other value it shows the
                                                           // scheduled image and add_favorites is called.
                                                           if (mFfavouritedFlag.equals("1")) {
                                                               mScheduleButton.setBackgroundResource(R.drawable.button_schedule);
                                                               ApiClient.post(getActivity(), "features/remove_favorites", requestBody, new FavouriteResponseHandler());
                                                           } else {
                                                               mScheduleButton.setBackgroundResource(R.drawable.button_scheduled);
                                                               ApiClient.post(getActivity(), "features/add_favorites", requestBody, new FavouriteResponseHandler());
                                                           }

                                                       } catch (UnsupportedEncodingException e) {
                                                           e.printStackTrace();
                                                       }
                                                   }
                                               }

            );

            // A coordinate missing from the result is treated as "0", which the check below treats
            // the same as no position.
            String mapX = (String) result.get("mapX");
            if (mapX == null) {
                mapX = "0";
            }
            String mapY = (String) result.get("mapY");
            if (mapY == null) {
                mapY = "0";
            }
            // Either coordinate at "0" hides the map container. This code only hides it and never
            // makes it visible again.
            if (mapX.equals("0") || mapY.equals("0")) {
                mMapBtnContainer.setVisibility(View.GONE);
            }

            // speaker notes button
            int docUpdated = ((Integer)result.get("docUploaded")).intValue();
            if ( docUpdated == 1) {
                mSpeakerNoteBtnContainer.setVisibility(View.VISIBLE);
                // Posts the feature id with the user's credentials to the send_email endpoint.
                // SendEmailResponseHandler shows a short toast when the reply succeeds.
                mSpeakerNoteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Build request
                        JSONObject request = new JSONObject();
                        try {
                            final int eventKey =  getResources().getInteger(R.integer.event_id);
                            request.put("eventKey", eventKey);

                            SharedPreferences settings = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
                            String email = settings.getString("email", "");
                            String password = settings.getString("password", "");
                            JSONObject user = new JSONObject();
                            user.put("email", email);
                            user.put("password", password);
                            request.put("user", user);

                            request.put("id",id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        StringEntity requestBody;
                        try {
                            requestBody = new StringEntity(request.toString());

                            // Send request
                            ApiClient.post(getActivity().getApplicationContext(),
                                    "/features/send_email",
                                    requestBody, new SendEmailResponseHandler());

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }
                );
            } else {
                mSpeakerNoteBtnContainer.setVisibility(View.GONE);
            }

            // Set Onclick listener
            mShareButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Define a share map describing the feature to share
                    Map<String, Object> shareMap = new HashMap<String, Object>();
                    // Describes the feature for ShareDialogFragment. The feature name goes in
                    // under both "name" and "shareName", and the long app name fills
                    // "exhibitionName".
                    shareMap.put("type", "feature");
                    shareMap.put("name", name);
                    shareMap.put("exhibitionName", getResources().getString(R.string.app_name_long));
                    shareMap.put ( "id", id );
                    shareMap.put ( "shareName", name);

                    // The dialog is shown through the support fragment manager with the tag
                    // "fragment_share_dialog".
                    FragmentManager fm = getSupportFragmentManager();
                    ShareDialogFragment editNameDialog = new ShareDialogFragment(shareMap, "","Feature");
                    editNameDialog.show(fm, "fragment_share_dialog");
                }
            });

            // For example, location "Hall A" with the times above gives "Hall A, 01:05pm -
            // 02:00pm".
            String locAndtime = (String)result.get("location") + ", " + timeStart + " - " + timeEnd;

            mFeatureTimeTextView.setText(locAndtime);
            // Setup image button
            mViewMapButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    // The map opens only when the host activity is a MainFragmentActivity; with
                    // any other host the tap does nothing.
                    final Activity activity = (Activity) getActivity();
                    if (activity instanceof MainFragmentActivity) {
                        ((MainFragmentActivity) activity).showMap();
                    }
                }
            });

            // Setup webView
            mFeatureDescriptionWebView.loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">body {color:black; line-height:21px;}</style></head><body>"+ (String)result.get("description") + "</body></html>", "text/html", "UTF-8", null);
            // The description HTML is wrapped in a minimal page with black text and a 21px line
            // height, then loaded with no base URL. setLayerType exists only from API level 11,
            // hence the version check before switching the WebView to a software layer.
            if (Build.VERSION.SDK_INT >= 11)
            {
                mFeatureDescriptionWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }


            // set the image to be displayed
            if (images.size() > 0) {
                // Only the first image URL is used; any further URLs collected by the handler are
                // ignored here.
                String imageUrl = images.get(0);
                // The cache path is the app's external storage path plus the sanitised name plus
                // "_0_feature.png". The download task saves under the same file name, so a later
                // visit finds it; for example, name "Q&A/Panel" gives "Q&A_Panel_0_feature.png".
                boolean needToDownloadImage = true;
                // Check to see if the image to be downloaded
                // has been downloaded and saved to local device.

                String tempImagePath = StorageUtilities.getAppExternalStoragePath(getActivity())
                        + toFileNamePart(name)
                        + "_" +"0"
                        + "_"
                        + "feature"
                        + ".png";
                // A non-null bitmap means the cached file exists and decodes, so no download is
                // needed.
                Bitmap bmp = StorageUtilities.getImageFromExternalStorage ( tempImagePath );
                if ( bmp != null ) {
                    needToDownloadImage = false;
                }

                // if the image hasn't been downloaded previously, then we can go ahead
                // and download it now. Otherwise, we will just use the one from the local device.
                if ( needToDownloadImage ){
                    // The image view stays hidden behind the progress bar until onPostExecute
                    // swaps them back.
                    mFeatureImageView.setVisibility(View.GONE);
                    mFeatureImageProgressBar.setProgress(1);
                    mFeatureImageProgressBar.setVisibility(View.VISIBLE);
                    // Prepare variables that are need to be passed to
                    // the download method below.
                    FeaturesDetailsFragment.ListImageDownloadTaskInputs taskInputs = new FeaturesDetailsFragment.ListImageDownloadTaskInputs();
                    taskInputs.imgUrl = imageUrl;
                    taskInputs.imageFilename = toFileNamePart(name)
                            + "_" +"0"
                            + "_"
                            + "feature"
                            + ".png";
                    // The task's inputs carry the same file name as the cache check above, so the
                    // saved file is found next time.
                    download ( mFeatureImageView, taskInputs);
                } else {
                    mFeatureImageView.setImageBitmap(bmp);
                }
            } else {
                // A feature with no images shows the default drawable and starts no download.
                mFeatureImageView.setImageResource(R.drawable.default_exhibitor);
            }

            // The adapter gets the coming-up list, which the handler already built without the
            // current feature.
            mCominFeatureList.setAdapter(new ComingupFeatureListAdapter(getActivity(), subFeatureList));


        } catch (ParseException e1) {
            // A bad time string is only printed, which leaves the screen partly filled.
            e1.printStackTrace();
        }



    }


    /**
     * Turns a feature name into a single file name component by replacing
     * path separators.
     */
    private static String toFileNamePart(String name) {
        // String.valueOf turns a null name into "null", giving "null_0_feature.png". Replacing
        // both slash kinds keeps a name from adding directory levels; for example, "A/B\C" becomes
        // "A_B_C".
        return String.valueOf(name).replace('/', '_').replace('\\', '_');
    }

    /**
     * This method initiates the AsyncTask to download an image.
     * The download runs on a background thread so that it
     * does not block the UI thread.
     **/
    public void download (ImageView imageView,
                           FeaturesDetailsFragment.ListImageDownloadTaskInputs inputs) {
        // Starts a task only when cancelPotentialDownload allows it. It then keeps a weak
        // reference to the view and shows a DownloadedDrawable that points at the new task, so
        // later calls and onPostExecute can tell which task owns the view.
        if (cancelPotentialDownload(inputs.imgUrl, imageView)) {
            // Store a reference to the target ImageView...
            //
            inputs.imageViewReference = new WeakReference<ImageView>(imageView);
            FeaturesDetailsFragment.ListImageDownloadTask task = new FeaturesDetailsFragment.ListImageDownloadTask(inputs);

            // Make the AsyncTask aware of the ImageView it will update in onPostExecute().
            FeaturesDetailsFragment.DownloadedDrawable downloadedDrawable =
                    new FeaturesDetailsFragment.DownloadedDrawable(task);
            // The placeholder binds the task to the view before execute. onPostExecute compares
            // against this binding, and any result from a task that is no longer bound is dropped.
            imageView.setImageDrawable(downloadedDrawable);

            // doInBackground runs on a background thread, and onPostExecute runs on the UI thread
            // once it returns.
            task.execute();
        }
    }

    /**
     * Returns true if the current download has been canceled or if there
     * was no download in progress on this image view. Returns false if the
     * download in progress deals with the same url. The download is not
     * stopped in that case.
     **/
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        // Case by case: no task is bound, so it returns true. The bound task fetches the same URL,
        // so it returns false and that task keeps running. The bound task has a null or different
        // URL, so it is cancelled with interruption allowed, and the method returns true.
        FeaturesDetailsFragment.ListImageDownloadTask
                bitmapDownloaderTask =
                getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.mInputs.imgUrl;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }

        return true;
    }

    /**
     * @method getBitmapDownloaderTask
     *
     * @brief
     *  * returns the bitmap downloader task associated with a
     *  * given image view.
     *
     **/
    private static ListImageDownloadTask getBitmapDownloaderTask(ImageView imageView) {
        // Returns null when the view is null, when it is not showing a DownloadedDrawable, or when
        // the task the drawable points to has been garbage collected.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof FeaturesDetailsFragment.DownloadedDrawable) {
                FeaturesDetailsFragment.DownloadedDrawable downloadedDrawable = (FeaturesDetailsFragment.DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }

        return null;
    }

    /**
     * A fake Drawable that will be attached to the ImageView while the download is in progress.
     *
     * <p>Contains a reference to the actual download task, so that a download task can be stopped
     * if a new binding is required, and makes sure that only the last started download process can
     * bind its result, independently of the download finish order.</p>
     */
    static class DownloadedDrawable extends ColorDrawable {
        /**
         * A weak reference, so the placeholder does not keep a finished or abandoned task alive;
         * the drawable itself paints a plain yellow colour while it is shown.
         */
        private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask) {
            super(Color.YELLOW);
            bitmapDownloaderTaskReference =
                    new WeakReference<ListImageDownloadTask>(bitmapDownloaderTask);
        }

        public ListImageDownloadTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * @class ListImageDownloadTask
     *
     * @brief
     * The ListImageDownloadTask downloads an image from a url, saves it to
     * external storage and attaches the bitmap to an Image View, but only
     * if the view is still associated with this task.
     *
     *  The ListImageDownloadTaskInputs class abstracts all the variables that
     *  needs to be passed to the doInBackground() task of the AsyncTask.
     */
    private class ListImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Public so that cancelPotentialDownload can compare its imgUrl with a new request. Being
         * an inner class, the task also reaches getActivity and the fragment's widgets.
         */
        public FeaturesDetailsFragment.ListImageDownloadTaskInputs mInputs;

        public ListImageDownloadTask(FeaturesDetailsFragment.ListImageDownloadTaskInputs inputs) {
            mInputs = inputs;
        }

        @Override
        protected void onPreExecute() {
            // Do absolutely nothing
        }

        @Override
        protected Bitmap doInBackground(Void... nada) {
            // Stays null when the download fails; onPostExecute then puts the default image in its
            // place.
            Bitmap b = null;

            // obtain all the necessary variables we need for this download.
            String imgUrl = mInputs.imgUrl;
            // A null bitmap is treated as a failed download and nothing is saved.
            Bitmap bmp = ImageDownloader.downloadBitmap ( imgUrl );
            if ( bmp != null ) {
                Uri.parse(imgUrl);
                String imgFileName = mInputs.imageFilename;
                if ( DEBUG ) Log.d(TAG, "...saving freshly downloaded image to local storage...imgFileName: " + imgFileName );
                // write the downloaded image to external storage
                boolean saved = StorageUtilities.saveImageToExternalStorage(getActivity(), "", imgFileName, bmp);
                if ( saved != false ) {
                    if ( DEBUG ) Log.d(TAG, "...successfully saved freshly downloaded image to local external storage...");
                } else {
                    if ( DEBUG ) Log.d(TAG, "...FAILED to save freshly downloaded image to local storage!");
                }
                b = bmp;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // If a newer download has replaced the placeholder, getBitmapDownloaderTask returns
            // that other task. The equality check below then fails and this result is dropped.
            if (mInputs.imageViewReference != null) {
                ImageView imageView = mInputs.imageViewReference.get();
                FeaturesDetailsFragment.ListImageDownloadTask bitmapDownloaderTask =
                        getBitmapDownloaderTask(imageView);

                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                    // Set the default image instead
                    if (b == null) {
                        Log.d(TAG, "Image not available - replacing with temporary image");
                        // The default image is decoded only while the fragment is attached.
                        // Otherwise b stays null and the view would be cleared.
                        if (getActivity() != null) {
                            b = BitmapFactory.decodeResource(
                                    getActivity().getResources(), R.drawable.default_exhibitor);
                        }
                    }

                    // update view
                    if (isVisible()) {
                        // Runs only while the fragment is visible. It resets and hides the
                        // progress bar and shows the image view again, which displayResult hid
                        // before the download.
                        imageView.setImageBitmap(b);
                        mFeatureImageProgressBar.setProgress(0);
                        mFeatureImageProgressBar.setVisibility(View.GONE);
                        mFeatureImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

    }

    /**
     * displayResult fills imgUrl and imageFilename, and download fills imageViewReference just
     * before starting the task.
     */
    private class ListImageDownloadTaskInputs {
        String imgUrl                                                   = null;
        WeakReference<ImageView> imageViewReference = null;
        String imageFilename                                   = null;
    }

    /**
     * Handles only success: the toast appears only while the fragment is attached to an activity.
     */
    private class SendEmailResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(JSONObject response) {

            if (isAdded()) {
                Toast.makeText(getActivity(), "Sent out" , Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ends a favourite toggle started by the schedule button and keeps the button, its background
     * and mFfavouritedFlag in line with the server's answer.
     */
    private class FavouriteResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(JSONObject response) {
        	// The button is enabled again before the attachment check, so it never stays disabled
        	// after a reply.
        	mScheduleButton.setEnabled(true);
            if (DEBUG) Log.d(TAG, ".onSuccess()...");

            if (isAdded()) {
                // First puts back the background for the unchanged flag, undoing the early switch,
                // then flips both only when the reply has no error. For example, flag "0" and a
                // tap post add_favorites; error false gives flag "1" and the scheduled image,
                // while error true leaves flag "0" and the unscheduled image.
                mScheduleButton.setBackgroundResource(mFfavouritedFlag.equals("1") ? R.drawable.button_scheduled : R.drawable.button_schedule);
                try {
                    // A reply without an "error" field throws here, so the flag stays unchanged
                    // and the reset background stays.
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        if (mFfavouritedFlag.equals("1")) {
                            mScheduleButton.setBackgroundResource(R.drawable.button_schedule);
                            mFfavouritedFlag = "0";
                        } else {
                            mScheduleButton.setBackgroundResource(R.drawable.button_scheduled);
                            mFfavouritedFlag = "1";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The full reply is logged at error level whatever it contained.
                Log.e(TAG, response.toString());
            }
        }

        @Override
        public void onFailure(Throwable error) {
        	// Passes a null content string so both failure overloads run the same code.
        	onFailure(error, (String) null);
        }

        @Override
        public void onFailure(Throwable error, String content) {
        	// The button is enabled again, and its background is restored below whether or not the
        	// dialog appears.
        	mScheduleButton.setEnabled(true);
            if (DEBUG) Log.d(TAG, ".onFailure()...");

            // Show alert dialog when not able to connect to the server
            if (isVisible()) {
                // Shown only while visible. Pressing OK dismisses it and calls onBackPressed,
                // which leaves this screen.
                Dialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        getActivity().onBackPressed();
                                    }
                                })
                        .create();
                alert.show();
            }
            // The flag was not changed, so this undoes the background switch the click made ahead
            // of the reply.
            mScheduleButton.setBackgroundResource(mFfavouritedFlag.equals("1") ? R.drawable.button_scheduled : R.drawable.button_schedule);

            Log.e(TAG, error.toString());
        }
    }

    /**
     * @class GetFeatureDetailsResponseHandler
     *
     * @brief
     * The response handler for retrieving a feature
     **/
    private class GetFeatureDetailsResponseHandler extends JsonHttpResponseHandler {
        /**
         * Shadows the outer TAG, so this handler's log lines carry their own tag.
         */
        private static final String TAG = "GetFeatureDetailsResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            if (DEBUG) Log.d(TAG, ".onSuccess()...");

            // The reply is parsed only while the fragment is visible; otherwise it is just logged
            // below.
            if (isVisible()) {
                ArrayList<String> images = new ArrayList<String>();
                String imageUrl = null;
                Map<String, Object> result = new HashMap<String, Object>();
                ArrayList<Map<String, String>> subFeatureList = new ArrayList<Map<String, String>>();

                try {
                    // A reply with error true displays nothing; the screen keeps the name from the
                    // arguments.
                    boolean error = response.getBoolean("error");
                    if (!error) {

                        // Every field is required. A missing one throws JSONException, which skips
                        // the display entirely. The server's "isFavorite" is stored under
                        // "isFavourite", and it and "docUploaded" are stored as Integers for
                        // displayResult's casts.
                        JSONObject feature = response.getJSONObject("feature");
                        result.put("id", feature.getString("id"));
                        result.put("name", feature.getString("name"));
                        result.put("location", feature.getString("location"));
                        result.put("startTime", feature.getString("startTime"));
                        result.put("endTime", feature.getString("endTime"));
                        result.put("description", feature.getString("description"));
                        result.put("isFavourite", feature.getInt("isFavorite"));
                        result.put("docUploaded", feature.getInt("docUploaded"));
                        result.put("mapX", feature.getString("mapX"));
                        result.put("mapY", feature.getString("mapY"));

                        // Record event parameters
                        mParameters.put("Feature ID", feature.getString("id"));
                        mParameters.put("Feature Name", feature.getString("name"));

                        // Log to Flurry
                        FlurryAgent.logEvent("Feature Details Page");

                        // Log Events
                        EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());

                        // The tracker gets the entity type, name and id, plus "Navigation" as the
                        // navigation type.
                        Map<String, String> parameter = new HashMap<String, String>();

                        parameter.put("entity_type", "Feature");
                        parameter.put("entity_name", feature.getString("name") );
                        parameter.put("navigation_type", "Navigation");
                        parameter.put("entity_id", feature.getString("id"));

                        tracker.Log(parameter);


                        // Every image URL is collected in order; displayResult uses only the first
                        // one.
                        JSONArray imagesArray = feature.getJSONArray("images");
                        for (int i = 0; i < imagesArray.length(); i++) {
                            imageUrl = imagesArray.getString(i);
                            images.add(imageUrl);
                         }
                        // set up the Coming Up features
                        if (response.has("comingUpfeatures")) {
                            // The coming-up list is optional. Any entry whose id matches the
                            // current feature is skipped, and each kept entry needs all seven
                            // string fields, or the whole display is skipped.
                            JSONArray comingUpfeatures = response.getJSONArray("comingUpfeatures");
                            for (int i = 0; i < comingUpfeatures.length(); i++) {
                                JSONObject sub = comingUpfeatures.getJSONObject(i);
                                String subId = sub.getString("id");

                                if (subId != null &&  !subId.equals(feature.getString("id"))) {
                                    Map<String, String> cominFeature = new HashMap<String, String>();

                                    cominFeature.put("id", subId);
                                    cominFeature.put("name", sub.getString("name"));
                                    cominFeature.put("location", sub.getString("location"));
                                    cominFeature.put("startTime", sub.getString("startTime"));
                                    cominFeature.put("endTime", sub.getString("endTime"));
                                    cominFeature.put("mapX", sub.getString("mapX"));
                                    cominFeature.put("mapY", sub.getString("mapY"));

                                    // add to the CominFeatureList
                                    subFeatureList.add(cominFeature);
                                }
                            }
                        }

                        // Called only after every field has parsed, so displayResult never sees a
                        // partly filled result.
                        displayResult(result, images, subFeatureList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The reply is logged whether or not it was parsed.
            Log.e(TAG, response.toString());
        }

        /**
         * Only this two-argument failure overload is overridden here. The alert's OK button only
         * dismisses it, so the user stays on this screen.
         */
        @Override
        public void onFailure(Throwable error, String content) {
            if (DEBUG) Log.d(TAG, ".onFailure()...");

            // Show alert dialog when not able to connect to the server
            if (isVisible()) {
                Dialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
                alert.show();
            }

            Log.e(TAG, error.toString());
        }
    }
}
