/*
 * Loads one exhibitor's details from the API server, shows them, and lets the user favourite,
 * share, subscribe to, call, map or request a brochure from that exhibitor. onCreateView binds the
 * views and seeds the analytics parameters, then onStart posts the "id" argument to
 * exhibitors/get_details. GetExhibitorDetailsResponseHandler fills the shared result map, logs the
 * analytics event, asks deals/get_list whether any deals exist and calls displayResult, which
 * fills the views and attaches the click listeners. Each later request has its own inner
 * JsonHttpResponseHandler, which updates mIsFavourite, isSubscribed and the buttons only while the
 * fragment is visible. The exhibitor image is read from external storage or downloaded on an
 * AsyncTask, which is tied to its ImageView through a DownloadedDrawable placeholder.
 */
package au.com.rallaNo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.dialog.ShareDialogFragment;
import au.com.rallaNo.entity.Globals;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorDetailsFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ExhibitorDetailsFragment";    
	/**
	 * Gates the Log.d traces in the response handlers and in the image download task; the Log.e
	 * calls are not gated by it.
	 */
	private static boolean DEBUG = true;

	/* 
	 * This boolean variable is used to verify whether the current user has subscribed the 
	 * selected exhibitor to the mailing list or not.
	 */
	private Boolean isSubscribed;

	/**
	 * View references bound in onCreateView; displayResult, onClick and the response handlers all
	 * use them, so none of them may run before onCreateView.
	 */
	private TextView mStandTextView;
	private TextView mStandNameTextView;
	private ImageView mExhibitorImageView;
	private ProgressBar mExhibitorImageProgressBar;
	private ImageButton mMapButton;
	private ListView mDealSubListListView;

	private Button mViewDealsButton;
	private ImageButton mShareButton;

	private ImageButton mFavouriteThisExhibitorButton;
	private Button mCallStore;
	private LinearLayout mBrochureBtnLayout;
	private LinearLayout mMapBtnLayout;
	private Button mViewCompetitionButton;
	private ImageButton mBrochureImageButton;
	private WebView mExhibitorDescriptionWebView;
	/**
	 * Set from the integer "id" argument in onStart, then replaced with the server's id string in
	 * displayResult; requestBrochure, requestingSubscribeStateChange and getExhibitorId parse it
	 * back with Integer.parseInt, so it must hold digits by then.
	 */
	private String mExhibitorId;
	private String mWebsiteUrl;
	/**
	 * One dialog reused by showProgressDialog and closed by hideProgressDialog, which onStop and
	 * the details handler both call.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Favourite flag taken from the server's isFavorite field, where any value above zero means
	 * favourited; the favourite listener picks its endpoint from it, and only
	 * FavouriteResponseHandler.onSuccess changes it afterwards, to 0 or 1.
	 */
	private int mIsFavourite;

	private Button mSubscribeButton;
	/**
	 * The subscribe button's first background, captured once so that the unsubscribed state can
	 * put it back after the green drawable has been applied.
	 */
	private Drawable buttonDefault;

	/**
	 * Analytics parameters for the "Exhibitor Details Page" event: built here, given Source in
	 * onStart and the exhibitor id and name by the details handler just before logging.
	 */
	private Map<String, String> mParameters;

	/**
	 * Takes no arguments; the exhibitor to show arrives through the argument bundle read in
	 * onStart.
	 */
	public ExhibitorDetailsFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);
		mStandTextView = (TextView) view.findViewById(R.id.exhibitorStandTextView);
		mStandNameTextView = (TextView) view.findViewById(R.id.exhibitorStandNameTextView);
		mExhibitorImageView = (ImageView) view.findViewById(R.id.exhibitorImageView);
		mExhibitorImageProgressBar = (ProgressBar) view.findViewById(R.id.exhibitorImageProgressBar);
		mExhibitorDescriptionWebView = (WebView) view.findViewById(R.id.webViewDescription);
		mDealSubListListView = (ListView) view.findViewById(R.id.lstViewDealSubList);
		mFavouriteThisExhibitorButton = (ImageButton) view.findViewById(R.id.buttonFavorite);
		mViewDealsButton = (Button) view.findViewById(R.id.buttonViewDeals);
		mShareButton = (ImageButton) view.findViewById(R.id.buttonShare);
		mBrochureImageButton = (ImageButton) view.findViewById(R.id.buttonBrochure);
		mBrochureBtnLayout = (LinearLayout) view.findViewById(R.id.buttonBrochure_container);
		mMapBtnLayout =  (LinearLayout) view.findViewById(R.id.buttonMap_container);
		mMapButton = (ImageButton) view.findViewById(R.id.buttonMap);
		mSubscribeButton = (Button) view.findViewById(R.id.buttonSubscribe);
		mViewCompetitionButton = (Button) view.findViewById(R.id.buttonViewCompetition);

		// The call button is given this fragment as listener here; displayResult later shows it
		// only when the exhibitor has a phone number.
		mCallStore = ((Button) view.findViewById(R.id.btn_call_store));
		mCallStore.setOnClickListener(this);

		mParameters = new HashMap<String, String>();
		mParameters.clear();
		SharedPreferences settings = getSharedPreferences(this.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

		// Empty when no email has been stored, and the Email parameter is then sent as an empty
		// string.
		String email = settings.getString("email", "");
		// The integer event id is turned into a string by concatenation, because the analytics map
		// holds only strings.
		mParameters.put( "Event Key", ""+this.getResources().getInteger(R.integer.event_id) );
		mParameters.put( "Email", email);
		mParameters.put( "Tracked Object", "Exhibitor");

		return(view);
	}    

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		// Verify that the argument bundle has an integer key value called id
		// to indicate what exhibitor ID to search for.  If there is no value
		// you cancel the attempt at trying to load the exhibit
		super.onStart();        
		
		((MainFragmentActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.button_exhibitors));
		((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
		((MainFragmentActivity)getActivity()).hideExtraButtons();


		// Without an "id" key nothing is requested and no progress dialog is shown, so the screen
		// keeps its layout defaults. onStart runs again each time the fragment restarts, so the
		// details are fetched again then.
		Bundle bun = getArguments();
		if (bun.containsKey("id")) {

			// Source is added only when the caller passed it, so events from other entry points
			// carry no Source entry.
			if(bun.containsKey("source"))
			{
				mParameters.put( "Source", bun.getString("source"));
			}
			
			int id = bun.getInt("id");
			mExhibitorId = String.valueOf(id);


			// Display the 'Please standby...' progress dialog
			showProgressDialog(getResources().getString(R.string.dialog_request_exhibitor_detail));

			// Send an API request to the exhibitors/get_details route to get the required info

			// Set up the JSON object to be sent to the API server with the request
			JSONObject request = new JSONObject();
			// If a put throws, the exception is only printed and the request is still sent with
			// whatever keys were already added.
			try {
				request.put("eventKey", getResources().getInteger(R.integer.event_id));

				SharedPreferences settings = getActivity().getSharedPreferences(this.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

				String email = settings.getString("email", "");
				String password = settings.getString("password", "");

				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);

				request.put("user", user);
				request.put("id", id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Convert the JSONObject into a String Entity object for transmission to the 
			// API server
			try {
				// StringEntity's constructor declares UnsupportedEncodingException; on that path
				// no request is sent and the progress dialog stays until onStop.
				HttpEntity requestBody = new StringEntity(request.toString());

				// Now submit the request using the ApiClient's post()
				// static method
				ApiClient.post(getActivity().getApplicationContext(), 
						"exhibitors/get_details", 
						requestBody, new GetExhibitorDetailsResponseHandler());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the dialog so that it does not stay on screen after the fragment stops, even when
		// no response has arrived.
		hideProgressDialog();
	}

	/**
	 * Asks deals/get_list for at most one deal (amount 1) filtered to this exhibitor.
	 * GetExhibitorDealsResponseHandler only checks whether the returned array is empty, which
	 * decides if the View Deals button is shown. The isVisible guard skips the request when the
	 * details response arrives while the fragment is hidden.
	 */
	private void GetAvailableDealCount(int id) {
		if (this.isVisible()) {
			// Set up the JSON object to be sent to the API server with the request
			JSONObject dealRequest = new JSONObject();
			try {
				JSONObject user;
				dealRequest.put("eventKey", getResources().getInteger(R.integer.event_id));

				SharedPreferences settings = getActivity().getSharedPreferences(this.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

				String email = settings.getString("email", "");
				String password = settings.getString("password", "");

				user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				dealRequest.put("user", user);

				dealRequest.put("amount", 1);
				JSONArray exhibitorFilter = new JSONArray();
				exhibitorFilter.put(id);
				dealRequest.put("exhibitorFilter", exhibitorFilter);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Convert the JSONObject into a String Entity object for transmission to the 
			// API server
			try {
				HttpEntity requestBody = new StringEntity(dealRequest.toString());

				// Now submit the request using the ApiClient's post()
				// static method            
				ApiClient.post(getActivity().getApplicationContext(), 
						"deals/get_list", 
						requestBody, new GetExhibitorDealsResponseHandler());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null before onStart has set an id; Integer.valueOf throws NumberFormatException if the
	 * stored string is not numeric.
	 */
	public Integer getExhibitorId() {
		return(mExhibitorId == null ? null : Integer.valueOf(mExhibitorId));
	}

	/**
	 * Shared between the details handler, which fills it, displayResult, onClick (phone) and
	 * FavouriteResponseHandler (id, and the whole map stored as a favourite). It is never cleared,
	 * so keys from an earlier response stay in it when onStart fetches again.
	 */
	Map<String,Object> result = new HashMap<String, Object>();
	/**
	 * Built by displayResult and read by openMap, so it is null until the first details response
	 * has been shown.
	 */
	private Bundle mapBundle;

	@SuppressLint("NewApi")
	private void displayResult(Map<String, Object> result, ArrayList<String> images, ArrayList<Map<String, String>> dealList) {

		String exhibitorStand = (String) result.get("stand");

		mapBundle = new Bundle(); 
		// A mapId is present only when the response had a non-empty map_ids; without one the map
		// button gets the "coming soon" dialog listener instead.
		if(result.get("mapId") != null)
		{
			mapBundle.putString ("stand", (String) result.get("stand"));
			mapBundle.putString ("id", (String) result.get("id"));
			mapBundle.putString ("xCord", (String) result.get("mapX"));
			mapBundle.putString ("yCord", (String) result.get("mapY"));
			mapBundle.putString ("name", (String) result.get("name"));
			mapBundle.putString("mapId", result.get("mapId").toString());
			mapBundle.putString ("from","exhibitor");    

			// The pin counts as placed when either coordinate is above zero; for example mapX "0"
			// and mapY "140.5" show the button, while both "0" hide it. Non-numeric strings make
			// parseDouble throw.
			if(Double.parseDouble(mapBundle.getString("xCord"))>0.0 || Double.parseDouble(mapBundle.getString("yCord"))>0.0){//To check the valid map location
				mMapButton.setOnClickListener(this);
				mMapButton.setVisibility(View.VISIBLE); 
				mMapBtnLayout.setVisibility(View.VISIBLE);
			}
			else{
				mMapButton.setVisibility(View.GONE); 
				mMapBtnLayout.setVisibility(View.GONE);
			}

		}

		else//Show dialog if map is not valid
		{
			// This branch leaves the map button's visibility unchanged and only replaces its
			// listener.
			mMapButton.setOnClickListener(new View.OnClickListener(){                
				@Override
				public void onClick(View v) {
					Dialog alert =  new AlertDialog.Builder(getActivity())
					.setTitle("Map Location Coming Soon")
					.setMessage("A pindrop for this item will be available once we finalise the maps")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {                
							// Dismiss dialog if user clicks on OK button
							dialog.dismiss();
						}
					}).create();
					alert.show();
				}                

			});
		}

		// An empty stand shows a single space instead of the prefix on its own.
		if (exhibitorStand.equals("")) {
			mStandTextView.setVisibility(View.VISIBLE);
			mStandTextView.setText(" ");
		} else {
			mStandTextView.setVisibility(View.VISIBLE);
			mStandTextView.setText(this.getResources().getString(R.string.cart_detail_stand_prefix) + exhibitorStand);
		}
		final String exhibitorName = (String) result.get("name");
		mStandNameTextView.setText(exhibitorName);
		mDealSubListListView.setAdapter(new ExhibitorDetailSubDealListAdapter(getActivity(), dealList));
		// The description is placed inside the HTML body as given, so any markup in it is
		// rendered; the inline style sets black text and a 21px line height.
		mExhibitorDescriptionWebView.loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">body {color:black; line-height:21px;}</style></head><body>" 
				+ (String) result.get("description") + "</body></html>", "text/html", "UTF-8", null);

		// setLayerType exists only from API 11, hence the version check and the NewApi suppression
		// on this method.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			mExhibitorDescriptionWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		final String exhibitorId = (String) result.get("id");
		mExhibitorId = exhibitorId;
		// The handler stores isFavorite as a boxed int, so this cast holds for values from
		// GetExhibitorDetailsResponseHandler.
		mIsFavourite = (Integer) result.get("isFavourite");
		if (mIsFavourite > 0) {
			mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourited);
		} else {
			mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourite);
		}

		Integer exhibitorHasBrochure = (Integer) result.get("hasBrochure");

		Log.d(TAG, "[displayResult] hasBrochure = " + exhibitorHasBrochure);
		// Values other than 0 or 1 leave the brochure views as they were.
		if (exhibitorHasBrochure == 1) {

			// Toggle the visibility of the brochure ImageButton so it's visible
			mBrochureImageButton.setVisibility(View.VISIBLE);
			mBrochureBtnLayout.setVisibility(View.VISIBLE);

			/* 
			 * Set the onClickListener operation for the brochure button to send out an API request 
			 * to the rallaNo API server when clicked
			 */
			mBrochureBtnLayout.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestBrochure(Integer.parseInt(mExhibitorId));
				}
			});

			mBrochureImageButton.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick(View v) {            		
					try {
						requestBrochure(Integer.parseInt(mExhibitorId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (exhibitorHasBrochure == 0){
			// Ensure that the brochure button is hidden if the exhibitor has no 
			// brochure and make it so the user can't interact with it
			mBrochureImageButton.setVisibility(View.GONE);
			mBrochureBtnLayout.setVisibility(View.GONE);
		}

		// True only when the stored value equals Integer 1, so a missing key or a value such as 2
		// hides the button.
		Boolean isEnableSubscribeButton = (result.get("isAcceptingNewsletter") == null) ? 
				false : result.get("isAcceptingNewsletter").equals(1);
				isSubscribed = (result.get("isSubscribedToNewsletter") == null) ? 
						false : result.get("isSubscribedToNewsletter").equals(1);

						if (isEnableSubscribeButton) {
							mSubscribeButton.setVisibility(View.VISIBLE);
							mSubscribeButton.setText(isSubscribed ? 
                                    R.string.button_label_unsubscribe : R.string.button_label_subscribe);
							// Captured only once, so that later calls cannot record the green
							// drawable as the default.
							if (buttonDefault == null) {
								buttonDefault = mSubscribeButton.getBackground();
							}
							if (isSubscribed) {
								mSubscribeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_holo));
							} else {
								mSubscribeButton.setBackgroundDrawable(buttonDefault);
							}
							// Taps go to onClick, which confirms before subscribing or opens the
							// subscription manager when already subscribed.
							mSubscribeButton.setOnClickListener(this);
						} else {
							mSubscribeButton.setVisibility(View.GONE);
						}

						// Both keys come from the first competition in the response; either one
						// missing hides the button.
						if (result.containsKey("competitionId") && result.containsKey("competitionFormUrl")) {
							final int competitionId = (Integer) result.get("competitionId");
							final String competitionFormUrl = (String) result.get("competitionFormUrl");
							mViewCompetitionButton.setVisibility(View.VISIBLE);
							mViewCompetitionButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										showCompetitionDetail(competitionId, competitionFormUrl);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							mViewCompetitionButton.setVisibility(View.GONE);
						}       

						if (images.size() > 0) {

							boolean needToDownloadImage = true;

							String imgUrl = images.get(0);
							String name = (String) result.get("name");
							// Cache name built from id and name, for example id "42" and name
							// "Acme" give "42_Acme_detail.png"; the download below saves under the
							// same name, so the next visit reads it locally.
							String imgFileName =  "" + exhibitorId + "_" + name + "_detail.png"; 

							String imgPath = null;
							Bitmap bmp = null;

							// The storage path and the file name are joined directly, with no
							// separator added here.
							imgPath = StorageUtilities.getAppExternalStoragePath(getActivity()) + imgFileName;

							bmp = StorageUtilities.getImageFromExternalStorage(imgPath);

							if (bmp != null)
								Log.d(TAG, "Image size width: "+bmp.getWidth() + " height: " + bmp.getHeight());
							if (bmp != null) {						
								needToDownloadImage = false;
							}

							if (needToDownloadImage) {
								// Image was not found in local storage, need to download it from remote
								mExhibitorImageView.setVisibility(View.GONE);
								// The image view is hidden and the progress bar shown;
								// onPostExecute reverses both once the bitmap arrives.
								mExhibitorImageProgressBar.setProgress(1);
								mExhibitorImageProgressBar.setVisibility(View.VISIBLE);

								ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();
								taskInputs.imgUrl = imgUrl;
								taskInputs.imageFilename = "" + exhibitorId + "_" + name + "_detail.png";
								// download puts a DownloadedDrawable on the image view, which
								// marks it as owned by this task until onPostExecute replaces it.
								download(mExhibitorImageView, taskInputs);

							} else {
								mExhibitorImageView.setImageBitmap(bmp);
							}

						} else {
							mExhibitorImageView.setImageResource(R.drawable.default_exhibitor);
						}

						String websiteUrl;

						// TextUtils.isEmpty covers both a missing key and an empty string; either
						// one makes sharing fall back to the app's own website URL.
						if (TextUtils.isEmpty((String) result.get("websiteUrl"))) {
							websiteUrl = getResources().getString(R.string.app_website_url);
						} else {
							websiteUrl = (String) result.get("websiteUrl");
						}
						final String shareWebsiteUrl = websiteUrl;
						mShareButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d(TAG, "Share this exhibitor");
								Map<String,Object> input = new HashMap<String, Object>();
								input.put("type", "exhibitor");
								input.put("exhibitorName", exhibitorName);
								input.put("websiteUrl", shareWebsiteUrl);
								input.put("exhibitionName", getResources().getString(R.string.app_name_long));
								input.put("id", exhibitorId);
								input.put("shareName", exhibitorName);

								FragmentManager fm = getSupportFragmentManager();

								// The share dialog gets the exhibitor fields in input, an empty
								// second argument and "Exhibitor" as the type.
								new ShareDialogFragment(
										input, 
										"", 
										"Exhibitor"
										).show(fm, "fragment_share_dialog");
							}
						});

						mFavouriteThisExhibitorButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								// The body sends the single exhibitor id inside an "ids" array;
								// parseInt throws if the id is not numeric.
								JSONObject request = new JSONObject();
								try {
									request.put("eventKey", getResources().getInteger(R.integer.event_id));

									SharedPreferences settings = getActivity().getSharedPreferences(ExhibitorDetailsFragment.this.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

									String email = settings.getString("email", "");
									String password = settings.getString("password", "");

									JSONObject user = new JSONObject();
									user.put("email", email);
									user.put("password", password);
									request.put("user", user);

									JSONArray ids = new JSONArray();
									ids.put(Integer.parseInt(exhibitorId));
									request.put("ids", ids);
								} catch (JSONException e) {
									e.printStackTrace();
								}


								// Convert the JSONObject into a String Entity object for transmission to the 
								// API server
								try {
									HttpEntity requestBody = new StringEntity(request.toString());

									// The endpoint is chosen from mIsFavourite, which does not
									// change until a response arrives. The button stays disabled
									// until then, so a second tap sends nothing.
									mFavouriteThisExhibitorButton.setEnabled(false);
									if (mIsFavourite > 0) {
										// The icon is swapped before the server answers;
										// FavouriteResponseHandler.onFailure sets it back from the
										// unchanged mIsFavourite.
										mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourite);

										// Now submit the request to remove the exhibit from favourites
										ApiClient.post(getActivity().getApplicationContext(), 
												"exhibitors/remove_favorites", 
												requestBody, new FavouriteResponseHandler());                	
									} else {
										mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourited);
										// Now submit the request to add the exhibit to favourites
										ApiClient.post(getActivity().getApplicationContext(), 
												"exhibitors/add_favorites", 
												requestBody, new FavouriteResponseHandler());                	
									}

								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						});

						mViewDealsButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								// DealsListFragment receives the id, stand and name as strings,
								// and the transaction goes on the back stack so that Back returns
								// to this screen.
								Bundle bun = new Bundle();
								bun.putString("exhibitor_id", exhibitorId);
								bun.putString("exhibitor_stand", exhibitorStand);
								bun.putString("exhibitor_name", exhibitorName);

								Fragment nextFragment = new DealsListFragment();
								nextFragment.setArguments(bun);

								FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.fragment_container, nextFragment);
								fragmentTransaction.addToBackStack(null);
								fragmentTransaction.commit();
							}
						});


						// The handler stores "" when the response has no phone, so the call button
						// shows only for a non-empty number.
						mCallStore.setVisibility(TextUtils.isEmpty((String) result.get("phone")) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Opens the competition form in a WebFragment; the competition flag is passed as the string
	 * "true", and the transaction goes on the back stack.
	 */
	private void showCompetitionDetail(int id, String formUrl) {
		// Navigate to competition
		Bundle bun = new Bundle();
		bun.putString("web_url", formUrl);
		bun.putString("competition", "true");
		bun.putInt("competitionID", id);

		Fragment nextFragment = new WebFragment();
		nextFragment.setArguments(bun);
		// Not tracked by flurry
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, nextFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/* 
	 * Navigate to map page
	 */
	private void openMap() {

		// Only reached through the map button's listener, which displayResult sets only after
		// filling mapBundle, so mapBundle is non-null here.
		Intent intent = new Intent(getActivity().getBaseContext(), MapActivity.class);
		mapBundle.putString("from","exhibitor"); 
		intent.putExtras(mapBundle);

		startActivity(intent);
	}

	/**
	 * Posts {eventKey, id, user:{email, password}} to exhibitors/get_brochure;
	 * BrochureResponseHandler turns the response's error flag into the success or failure dialog.
	 */
	private void requestBrochure(int id) {

		JSONObject request = new JSONObject();
		try {
			request.put("eventKey", getResources().getInteger(R.integer.event_id));
			request.put("id", id);

			SharedPreferences settings = getActivity().getSharedPreferences(this.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

			JSONObject user = new JSONObject();
			user.put("email", settings.getString("email", ""));
			user.put("password", settings.getString("password", ""));
			request.put("user", user);


		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity requestBody = new StringEntity(request.toString());

			// Now submit the request using the ApiClient's post()
			// static method
			ApiClient.post(getActivity().getApplicationContext(), 
					"exhibitors/get_brochure", 
					requestBody, new BrochureResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}   
	}

	/**
	 * When failed is true, Try Again calls requestBrochure again, so the user can keep retrying
	 * until it succeeds or they cancel; otherwise an OK-only success dialog is shown.
	 */
	private void displayBrochureDialog(boolean failed) {

		if (failed) {
			// Dialog saying that the brochure could not be accessed - try again or cancel?
			// Need to create a custom dialog box to force user to click on 
			// button to either 'Try Again', or 'Cancel'
			Dialog alert = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_brochure_failure_title)
			.setMessage(R.string.dialog_brochure_failure_text)
			.setPositiveButton(R.string.com_try_again, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) { 
					ExhibitorDetailsFragment.this.requestBrochure(Integer.parseInt(mExhibitorId));
				}
			}).setNegativeButton(R.string.com_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {                
					// Dismiss dialog if user clicks on Cancel button
					dialog.dismiss();
				}
			}).create();
			alert.show();


		} else {
			// Dialog saying the the brochure was successfully accessed
			Dialog alert =  new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_brochure_success_title)
			.setMessage(R.string.dialog_brochure_success_text)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {                
					// Dismiss dialog if user clicks on OK button
					dialog.dismiss();
				}
			}).create();
			alert.show();
		}
	}

	private class GetExhibitorDetailsResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetExhibitorDetailsResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			if (DEBUG)
				Log.d(TAG, ".onSuccess()...");
			// A response that arrives while the fragment is hidden is dropped: result is not
			// filled and the progress dialog is left for onStop.
			if (ExhibitorDetailsFragment.this.isVisible()) {
				// Hide the 'standby' dialog that's been shown because there's been a 
				// non-zero duration between the request and the response
				hideProgressDialog();

				// Extract the list of deals and images from the response add those to 
				// the 'result' Map object that gets sent to the displayResult() method
				// as the first argument. The second argument is the images ArrayList
				// and the third argument ArrayList is the deal list
				ArrayList<String> images = new ArrayList<String>();            

				try {
					// getBoolean throws when "error" is missing; the catch below only prints it,
					// so nothing is displayed even though the dialog is already hidden.
					boolean error = response.getBoolean("error");

					if (!error) {
						JSONObject exhibitor = response.getJSONObject("exhibitor");

						// id, stand, name, description, websiteUrl, isFavorite, brochure, mapX,
						// mapY and images are required, because getString, getInt and getJSONArray
						// throw when a key is absent and the whole display is skipped.
						result.put("id", exhibitor.getString("id"));
						result.put("stand", exhibitor.getString("stand"));
						result.put("name", exhibitor.getString("name"));
						result.put("description", exhibitor.getString("description"));
						result.put("websiteUrl", exhibitor.getString("websiteUrl"));
						result.put("isFavourite", exhibitor.getInt("isFavorite"));
						result.put("hasBrochure", exhibitor.getInt("brochure"));
						
						result.put("mapY", exhibitor.getString("mapY"));
						result.put("mapX", exhibitor.getString("mapX"));
						result.put("phone", exhibitor.has("phone") ? exhibitor.getString("phone") : "");  

						// map_ids is stored only when present and non-empty; getInt accepts a
						// number or a numeric string, so "7" gives 7.
						if(exhibitor.has("map_ids"))
						{
							if(!exhibitor.getString("map_ids").equalsIgnoreCase(""))
								result.put("mapId", exhibitor.getInt("map_ids"));
						}
						
						if (exhibitor.has("isAcceptingNewsletter")) {
							result.put("isAcceptingNewsletter", exhibitor.getInt("isAcceptingNewsletter"));
						}

						if (exhibitor.has("isSubscribedToNewsletter")) {
							result.put("isSubscribedToNewsletter", exhibitor.getInt("isSubscribedToNewsletter"));
						}

						mParameters.put("Exhibitor ID", exhibitor.getString("id"));
						mParameters.put("Exhibitor Name", exhibitor.getString("name"));
						// The event is logged before the images and deals are parsed, so a later
						// parse failure still leaves the event recorded.
						FlurryAgent.logEvent("Exhibitor Details Page", mParameters);

						// Need to walk through the images list to add each image to
						// the ArrayList object as a single URL string
						JSONArray imagesArray = exhibitor.getJSONArray("images");
						for (int i = 0; i < imagesArray.length(); i++) {
							String imageUrl = imagesArray.getString(i);
							images.add(imageUrl);
						}

						// Only the first competition is used; displayResult needs both of its keys
						// before it shows the competition button.
						if (response.has("competitions")) {
							JSONArray competitions = response.getJSONArray("competitions");
							if (competitions != null && competitions.length() > 0) {
								JSONObject competition = (JSONObject) competitions.get(0);
								result.put("competitionId", competition.getInt("id"));
								result.put("competitionFormUrl", competition.getString("formUrl"));
							}
						}

						int id = Integer.parseInt(exhibitor.getString("id"));
						// The deal-count request runs alongside this screen's display; its handler
						// touches only mViewDealsButton, so the two can finish in either order.
						GetAvailableDealCount(id);


						// Collect any deals included in the response
						ArrayList<Map<String, String>> dealList = new ArrayList<Map<String, String>>();
						if (response.has("deals")) {

							JSONArray dealJArray = response.getJSONArray("deals");
							for (int i = 0; i < dealJArray.length(); i++) {
								JSONObject jDeal = dealJArray.getJSONObject(i);
								if (jDeal != null) {
									Map<String, String> dealMap = new HashMap<String, String>();
									dealMap.put("id", jDeal.getString("id"));
									dealMap.put("name", jDeal.getString("name"));
									dealMap.put("price", jDeal.getString("price"));
									dealMap.put("rating", jDeal.getString("rating"));
									dealMap.put("priceText", jDeal.getString("priceText"));
									dealMap.put("isFavorite", String.valueOf(jDeal.getInt("isFavorite")));
									dealMap.put("specialPriceText", jDeal.getString("specialPriceText"));
									// Check if deal has an image; if not then set the thumb URL link
									// to a default blank string
									dealMap.put("thumbImage", jDeal.has("thumbImage") ? 
                                            jDeal.getString("thumbImage") : "");
									dealList.add(dealMap);
								}
							}            			
						}

						displayResult(result, images, dealList);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			Log.e(TAG, response.toString());
		}

		@Override
		public void onFailure(Throwable error) {
			// Delegates with null content so that both failure overloads show the same alert.
			onFailure(error, (String) null);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (DEBUG)
				Log.d(TAG, ".onFailure()...");
			// The dialog is hidden even when the fragment is not visible, unlike the success path.
			hideProgressDialog();

			if (ExhibitorDetailsFragment.this.isVisible()) {
				Dialog alert =  new AlertDialog.Builder(getActivity())
				.setTitle("Alert")
				.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {                
						// Dismiss dialog if user clicks on OK button
						dialog.dismiss();
					}
				}).create();
				alert.show();
			}

			Log.e(TAG, error.toString());
		}             
	}

	private class GetExhibitorDealsResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetExhibitorDealsResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			if (DEBUG)
				Log.d(TAG, ".onSuccess()...");
			if (ExhibitorDetailsFragment.this.isVisible()) {

				try {
					boolean error = response.getBoolean("error");

					if (!error) {
						JSONArray deals = response.getJSONArray("deals");

						// An empty array hides and disables View Deals; a response with error set
						// does the same below.
						if (deals.length() > 0) {
							mViewDealsButton.setVisibility(View.VISIBLE);
							mViewDealsButton.setEnabled(true);            				
						} else {
							mViewDealsButton.setVisibility(View.GONE);
							mViewDealsButton.setEnabled(false);            				
						}

					} else {
						mViewDealsButton.setVisibility(View.GONE);
						mViewDealsButton.setEnabled(false);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			Log.e(TAG, response.toString());
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (DEBUG)
				Log.d(TAG, ".onFailure()...");

			if (ExhibitorDetailsFragment.this.isVisible()) {
				mViewDealsButton.setVisibility(View.GONE);
				mViewDealsButton.setEnabled(false);

				Dialog alert =  new AlertDialog.Builder(getActivity())
				.setTitle("Alert")
				.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {                
						// Dismiss dialog if user clicks on OK button
						dialog.dismiss();
					}
				}).create();
				alert.show();
			}

			Log.e(TAG, error.toString());
		}
	}

	/**
	 * Its onSuccess passes the response's error flag straight to displayBrochureDialog as failed.
	 * Its onFailure only prints the error, so a network failure shows no brochure dialog.
	 */
	private class BrochureResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "BrochureResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			if (ExhibitorDetailsFragment.this.isVisible()) {
				try {
					boolean error = response.getBoolean("error");
					ExhibitorDetailsFragment.this.displayBrochureDialog(error);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable e) {
			e.printStackTrace();
		}
	}

	private class FavouriteResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavouriteResp";

		@Override
		public void onSuccess(JSONObject response) {
			// Re-enabled before the visibility check so that the button works again even if the
			// response lands while the fragment is hidden.
			mFavouriteThisExhibitorButton.setEnabled(true);
			if (DEBUG)
				Log.d(TAG, ".onSuccess()...");
			if (ExhibitorDetailsFragment.this.isVisible()) {
				try {
					boolean error = response.getBoolean("error");
					if (!error) {
						// The state flips only when the server reports no error; the Globals
						// favourites map under "exhibitors", keyed by the numeric exhibitor id, is
						// updated to match.
						if (mIsFavourite > 0) {
							mIsFavourite = 0;
							mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourite);
							Globals.getInstance().getMyFavourite();
							Globals.getInstance().getMyFavourite().get("exhibitors").remove(Integer.valueOf((String)result.get("id")));
						} else { 
							mIsFavourite = 1;
							mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourited);
							Globals.getInstance().getMyFavourite();
							Globals.getInstance().getMyFavourite().get("exhibitors").put((Integer.valueOf((String)result.get("id"))), (Map<String, Object>) result);
						}
					}
					mFavouriteThisExhibitorButton.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.e(TAG, response.toString());
		}

		@Override
		public void onFailure(Throwable error) {
			onFailure(error, (String) null);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (DEBUG)
				Log.d(TAG, ".onFailure()...");

			if (ExhibitorDetailsFragment.this.isVisible()) {
				Dialog alert =  new AlertDialog.Builder(getActivity())
				.setTitle("Alert")
				.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {                
						dialog.dismiss();
					}
				}).create();
				alert.show();

				// mIsFavourite was not changed on this path, so this undoes the icon swap made
				// when the button was tapped.
				if (mIsFavourite > 0) {
					mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourited);
				} else {
					mFavouriteThisExhibitorButton.setBackgroundResource(R.drawable.button_favourite);
				}
			}
			// Runs whether or not the fragment is visible, so a failed request never leaves the
			// button disabled.
			mFavouriteThisExhibitorButton.setEnabled(true);

			Log.e(TAG, error.toString());
		}
	}

	private class SubscribeStateChangeResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "SubscribeStateChangeResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			if (DEBUG)
				Log.d(TAG, ".onSuccess()...");
			if (ExhibitorDetailsFragment.this.isVisible()) {
				try {
					boolean error = response.getBoolean("error");
					if (!error) {
						// Flips the local flag only after the server confirms. The green
						// background is applied only when the new state is subscribed; this
						// handler never restores buttonDefault.
						isSubscribed = !isSubscribed;
						mSubscribeButton.setText(isSubscribed ? 
								R.string.button_label_unsubscribe : R.string.button_label_subscribe);
						if (isSubscribed) {
							mSubscribeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button_holo));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Log.e(TAG, response.toString());
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (DEBUG)
				Log.d(TAG, ".onFailure()...");

			if (ExhibitorDetailsFragment.this.isVisible()) {
				Dialog alert =  new AlertDialog.Builder(getActivity())
				.setTitle("Alert")
				.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {                
						dialog.dismiss();
					}
				}).create();
				alert.show();
			}

			Log.e(TAG, error.toString());
		}
	}

	/**
	 * If the view is already loading the same URL, nothing happens. Otherwise any older task bound
	 * to the view has been cancelled, and the new task is marked on the view through a
	 * DownloadedDrawable before it starts.
	 */
	public void download(ImageView imageView, ListImageDownloadTaskInputs inputs) {

		if (cancelPotentialDownload(inputs.imgUrl, imageView)) {
			inputs.imageViewReference = new WeakReference<ImageView>(imageView);

			ListImageDownloadTask task = new ListImageDownloadTask(inputs);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);            
			imageView.setImageDrawable(downloadedDrawable);
			task.execute();
		}
	}    

	/**
	 * Plain holder passed to ListImageDownloadTask; imageViewReference is filled by download, not
	 * by displayResult.
	 */
	private class ListImageDownloadTaskInputs {
		String imgUrl = null;
		String imageFilename = null;
		/**
		 * Held weakly, so the task does not keep the view alive after the screen is gone.
		 */
		WeakReference<ImageView> imageViewReference;
	}

	private class ListImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
		public ListImageDownloadTaskInputs mInputs;

		public ListImageDownloadTask(ListImageDownloadTaskInputs inputs) {
			mInputs = inputs;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void ... nada) {
			String imgUrl = mInputs.imgUrl;
			Bitmap bmp = null;

			// Runs off the main thread; a null bitmap skips saving and makes onPostExecute fall
			// back to the default image.
			bmp = ImageDownloader.downloadBitmap(imgUrl);            

			if (bmp != null) {
				Uri.parse(imgUrl);

				String imgFileName = "";
				imgFileName = mInputs.imageFilename;

				if (DEBUG)
					Log.d(TAG, "...saving freshly downloaded image to local storage...imgFileName: " + imgFileName);

				// A failed save is only logged, and the downloaded bitmap is still returned for
				// display.
				if (StorageUtilities.saveImageToExternalStorage(ExhibitorDetailsFragment.this.getActivity(), "", imgFileName, bmp)) {
					if (DEBUG)
						Log.d(TAG, "...successfully saved freshly downloaded image to local external storage...");
				}
				else
					if (DEBUG)
						Log.d(TAG, "...FAILED to save freshly downloaded image to local storage!");

				return(bmp);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// If the view has been collected, getBitmapDownloaderTask returns null and the
			// comparison below fails; the same happens when a newer task or a plain image has
			// since replaced the DownloadedDrawable, so stale results are dropped.
			if (mInputs.imageViewReference != null) {
				ImageView imageView = mInputs.imageViewReference.get();

				ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				// Only update the view if it is still bound to this task
				if (this == bitmapDownloaderTask) {
					// The default exhibitor image stands in when the download failed, as long as
					// the fragment is still attached to an activity.
					if (result == null) {
						Log.d(TAG, "Image not available - replacing with temporary image");
						if (ExhibitorDetailsFragment.this.getActivity() != null) {
							result = BitmapFactory.decodeResource(ExhibitorDetailsFragment.this.getActivity().getResources(), R.drawable.default_exhibitor);
						}
					}

					if (ExhibitorDetailsFragment.this.isVisible()) {
						imageView.setImageBitmap(result);
						mExhibitorImageProgressBar.setProgress(0);
						mExhibitorImageProgressBar.setVisibility(View.GONE);
						mExhibitorImageView.setVisibility(View.VISIBLE);
					}

				}
			}
		}
	}    


	/**
	 * Returns true if the current download has been canceled or if there was no download in 
	 * progress on this image view.
	 * Returns false if the download in progress deals with the same URL. The download is not 
	 * stopped in that case.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		final String bitmapUrl;
		if (bitmapDownloaderTask != null) {
			bitmapUrl = bitmapDownloaderTask.mInputs.imgUrl;
			// A running task with a null URL counts as different and is cancelled too; for
			// example, a task on URL A gets cancel(true) when B is requested.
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
	 * A yellow placeholder that marks which download task owns an ImageView; it holds the task
	 * weakly so that the drawable does not keep a finished task alive.
	 */
	static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference; 

		public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask) {
			super(Color.YELLOW);            
			bitmapDownloaderTaskReference = new WeakReference<ListImageDownloadTask>(bitmapDownloaderTask);
		}

		public ListImageDownloadTask getBitmapDownloaderTask() {
			return(bitmapDownloaderTaskReference.get());
		}
	}
	/**
	 * @param imageView Any imageView 
	 * @return Retrieve the currently active download task (if any) associated with this imageView. 
	 * null if there is no such task.
	 */
	private static ListImageDownloadTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return(downloadedDrawable.getBitmapDownloaderTask());
			}
		}

		return(null);
	}

	/**
	 * Posts {eventKey, user, id} to exhibitor/unsubscribe or exhibitor/subscribe, depending on
	 * isSubscribed. onClick calls it only while isSubscribed is false, after the user confirms
	 * joining.
	 */
	private void requestingSubscribeStateChange() {

		String url = null;

		if (isSubscribed) {
			url = "exhibitor/unsubscribe";
		} else {
			url = "exhibitor/subscribe";
		}

		// Set up the JSON object to be sent to the API server with the request
		JSONObject request = new JSONObject();
		try {
			request.put("eventKey", getResources().getInteger(R.integer.event_id));

			SharedPreferences settings = getActivity().getSharedPreferences(this.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

			String email = settings.getString("email", "");
			String password = settings.getString("password", "");

			JSONObject user = new JSONObject();
			user.put("email", email);
			user.put("password", password);
			request.put("user", user);

			// parseInt throws NumberFormatException outside this try if mExhibitorId is not
			// numeric, because only JSONException is caught here.
			request.put("id", Integer.parseInt(mExhibitorId));

		} catch (JSONException e) {
			e.printStackTrace();
		}


		// Convert the JSONObject into a String Entity object for transmission to the 
		// API server
		try {
			HttpEntity requestBody = new StringEntity(request.toString());

			// Now submit the request using the ApiClient's post()
			// static method
			ApiClient.post(getActivity().getApplicationContext(),
					url,
					requestBody, new SubscribeStateChangeResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		// In the shown code this fragment is set as listener on the call button, on the map button
		// when its location is valid, and on the subscribe button when newsletters are accepted.
		switch (v.getId()) {
		case R.id.buttonBrochure:
			requestBrochure(Integer.parseInt(mExhibitorId));
			break;

		case R.id.buttonMap:
			openMap();
			break;

		case R.id.btn_call_store:
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// The call button is visible only when the phone is non-empty, and the dialer opens
			// with a tel: URI for that number.
			intent.setData(Uri.parse("tel:"+result.get("phone").toString()));
			startActivity(intent);
			break;	  
		case R.id.buttonSubscribe:
			// Joining first asks for confirmation because registration details are shared with the
			// exhibitor; an existing subscriber is sent to ManageSubscriptionActivity instead of
			// unsubscribing here.
			if (!isSubscribed) {
				Dialog alert =  new AlertDialog.Builder(getActivity())
				.setTitle("Confirmation")
				.setMessage("By joining this exhibitor's mailing list, we will provide "
						+ "the exhibitor with the information you provided during registration. "
						+ "Would you like to continue?")
						.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {                          
								dialog.dismiss();
							}
						})
						.setNeutralButton(R.string.confirm_button_label_join, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								requestingSubscribeStateChange();
							}
						}).create();
				alert.show();
			} else {
				Intent mIntent = new Intent(getActivity(), ManageSubscriptionActivity.class);
				getActivity().startActivity(mIntent);
			}
			break;
		}
	}

	/**
	 * Creates the dialog once and reuses it; a dialog still showing is dismissed first, then shown
	 * again with the new message.
	 */
	private void showProgressDialog(String hintText) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getSupportActivity());            
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// Set the progress dialog properties
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(hintText);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		// Works before any dialog has been created and when it is already closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
