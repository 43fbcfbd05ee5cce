/*
 * Shows one deal's details inside the main activity, fetching them from the server and filling the
 * screen as each response arrives. onViewCreated reads the deal id from the fragment arguments and
 * posts a details request. Its handler fills the shared mProductInfo and mExhibitorInfo objects
 * and renders them, then chains the review and exhibitor-detail requests, which need ids taken
 * from that response. Later clicks on cart, favourite, brochure, postcode and quote buttons each
 * post their own request. Each request's response handler updates the same fields and views, and
 * most handlers skip view work once the fragment is no longer visible.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.dialog.PostCodeDialogFragment;
import au.com.rallaNo.dialog.ReviewDialogFragment;
import au.com.rallaNo.dialog.ShareDialogFragment;
import au.com.rallaNo.entity.ExhibitorInfo;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.ProductInfo;
import au.com.rallaNo.entity.ReviewInfo;
import au.com.rallaNo.entity.ShippingAddressInfo;
import au.com.rallaNo.entity.ShippingDeliverInfo;
import au.com.rallaNo.util.UiUtil;
import au.com.rallaNo.util.Utils;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for most of its buttons, so onClick routes clicks by view id.
 * Every network call goes through ApiClient.post with a JSON body carrying the event key and, when
 * preferences exist, a user object built from the stored email and password.
 */
public class DealDetailsFragmentBase extends Fragment implements View.OnClickListener {
	public static final String TAG = "DealDetailsFragment";
	
	/**
	 * Only gates the extra log lines written while saving downloaded product images.
	 */
	private static boolean DEBUG = true;
	
	// request code to identify the activity that has come back with a result (the MapActivity)
	static final int MAP_LAUNCH_REQUEST = 1;
	
	/**
	 * Opened in onCreateView, so any code that reads it runs after the view exists; the later null
	 * checks guard against that not having happened.
	 */
	private SharedPreferences mSettingPref;
	
	// the following members are the UI elements
	private LinearLayout mBaseLayout;
	private TextView mTitleTv;
	private RatingBar mRatingBar;
	private TextView mPriceTv;
	private TextView mSpecPriceTv;
	private TextView mRatingTv;
	private ViewSwitcher mDesReviewSwitcher;
	private RelativeLayout mDesLayout;
	private RelativeLayout mReviewLayout;
	private LinearLayout mProductDeliverView;
	private Button mDesBtn;
	private Button mReviewBtn;
	private Button mReviewAddBtn;
	private Button mGetQuoteBtn;
	private EditText mDeliverEditView;
	private TextView mDeliverHintView;
	private RelativeLayout mDeliverFastest;
	private RelativeLayout mDeliverCheapest;

	private ImageView mImageView;
	private ProgressBar mImageProBar;
	
	// review layout
	private LinearLayout mReviewEmptyView;
	private RelativeLayout mReviewContentView;
	private ImageView mReviewPre;
	private ImageView mReviewNext;
	private TextView mReviewTitle;
	private RatingBar mReviewRatingBar;
	private TextView mReviewDate;
	private TextView mReviewText;
	/**
	 * Position of the review currently shown, zero-based; onClick clamps it and
	 * displayProductReviews renders it as a one-based "(n/total)" suffix on the reviews button.
	 */
	private int mReviewIndex;

	// Description
	private TextView mDesTextView;
	
	private LinearLayout mExhibitorContainer;
	private TextView mExhibitorTitleView;
	private TextView mExhibitorStandView;
	private Button mExhibitorMapBtn;
	private Button mExhibitorFavBtn;
	private Button mExhibitorShareBtn;
	private ImageView mExhibitorImageView;
	private View mExhibitorMapBtn_container;
	
	private Button mAddToCartBtn;
	private Button mBuyFromStore;
	private Button mCallStore;
	private Button mMoreInfoButton;

	private int mStandPadding;
	private int mHalfPadding;
	/**
	 * Ids of deals already added to the cart, read from the "cart_ids" preference. It stays null
	 * when that preference was never written, so every use checks for null first.
	 */
	private Set<String> mCartIdSet;
	
	/**
	 * Stays null until the exhibitor details response arrives, so openMap does nothing before
	 * then. Once built it holds stand, id, coordinates, name, map id and the "from" marker that
	 * MapActivity receives as extras.
	 */
	private Bundle mMapBundle;

	/**
	 * Counts product image downloads still running. displayProductDetailResult sets it, and each
	 * ProductImageLoadTask decrements it when it finishes; the image view reappears only once it
	 * reaches zero.
	 */
	private int mNumberOfImagesLeftToDownload;
	
	private LinearLayout mBrochureBtnContainer;
	private ImageButton mBrochureBtn;
	private LinearLayout mMapBtnContainer;
	private ImageButton mMapBtn;
	private ImageButton mShareBtn;
	private ImageButton mFavBtn;
	private ProgressDialog mProgressDialog;
	
	// detail holding structures
	private ProductInfo mProductInfo = new ProductInfo();
	/**
	 * Filled only partly by the deal-details response (id, name, stand, phone, map coordinates,
	 * images) and completed by the exhibitor-details response.
	 */
	private ExhibitorInfo mExhibitorInfo = new ExhibitorInfo();
	private ArrayList<ReviewInfo> mReviewInfoList = new ArrayList<ReviewInfo>();
	private ArrayList<ShippingAddressInfo> mShippingAddressList = new ArrayList<ShippingAddressInfo>();
	private ArrayList<ShippingDeliverInfo> mShippingDeliverInfo = new ArrayList<ShippingDeliverInfo>();
	private String specialDealListId;
	private int favIconId;
	private int favedIconId;
	private int shareIconId;
	/**
	 * Deal id from the "id" argument; stays 0 when that argument is absent, and that 0 is then
	 * posted as the id in requestProductDetail.
	 */
	private int mId;
	/**
	 * Analytics attributes sent with the "Deal Details Page" event. They are started in
	 * onViewCreated and extended with deal and exhibitor fields once the details response is
	 * parsed.
	 */
	private Map<String, String> mParameters;
	
	public DealDetailsFragmentBase() {
	}
	
	/**
	 * Inflates the layout and looks up every view this class uses, wiring the buttons whose click
	 * targets exist before any data arrives. Buttons that depend on loaded data (map, share,
	 * favourite, brochure, exhibitor actions) are wired later in displayProductDetailResult.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_deal_details, container, false);
		
		// Opened in mode 0 (private) under the name from R.string.shared_preferences; the keys
		// read later ("email", "password", "postCode", "cart_ids", the hide flags) all come from
		// this one store.
		mSettingPref = this.getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);
		
		// top-level layout
		mBaseLayout = (LinearLayout) v.findViewById(R.id.deal_details_linearlayout);
		
		// details
		mTitleTv = (TextView) v.findViewById(R.id.product_detail_title_textview);
		mRatingBar = (RatingBar) v.findViewById(R.id.product_detail_ratingline_ratingbar);
		
		mImageView = (ImageView) v.findViewById(R.id.dealImageView);
		// The screen size is only logged; nothing else reads these values.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		Log.d(TAG, "[onCreateView] screen width = " + widthPixels);
		Log.d(TAG, "[onCreateView] screen height = " + heightPixels);
		
		mImageProBar = (ProgressBar) v.findViewById(R.id.dealImageProgressBar);
		mPriceTv = (TextView) v.findViewById(R.id.product_detail_price_text_first);
		mSpecPriceTv = (TextView) v.findViewById(R.id.product_detail_price_text_two);
		// When the "hide_price_control" flag is set, both price lines are hidden and, below, the
		// add-to-cart button is disabled, so a hidden price can't be bought from this screen.
		mPriceTv.setVisibility(mSettingPref.getBoolean("hide_price_control", false) ? View.GONE : View.VISIBLE);
		mSpecPriceTv.setVisibility(mSettingPref.getBoolean("hide_price_control", false) ? View.GONE : View.VISIBLE);
		
		mRatingTv = (TextView) v.findViewById(R.id.product_detail_ratingline_review);
		mMapBtn = (ImageButton) v.findViewById(R.id.buttonMap);
		mShareBtn = (ImageButton) v.findViewById(R.id.buttonShare);
		mFavBtn = (ImageButton) v.findViewById(R.id.buttonFavorite);

		mMoreInfoButton = (Button) v.findViewById(R.id.buttonRequestMoreInfo);
		mBrochureBtnContainer = (LinearLayout) v.findViewById(R.id.buttonBrochure_container);
		mMapBtnContainer = (LinearLayout) v.findViewById(R.id.buttonMap_container);
		mBrochureBtn = (ImageButton) v.findViewById(R.id.buttonBrochure);
		mAddToCartBtn = (Button) v.findViewById(R.id.btn_add_to_card);
		mAddToCartBtn.setOnClickListener(this);
		mAddToCartBtn.setEnabled(!mSettingPref.getBoolean("hide_price_control", false));
		
		mCallStore = (Button) v.findViewById(R.id.btn_call_store);
		mCallStore.setOnClickListener(this);
		mBuyFromStore = (Button) v.findViewById(R.id.btn_buy_from_store);
		mBuyFromStore.setOnClickListener(this);
		mReviewBtn = (Button) v.findViewById(R.id.product_detail_review_btn);
		mReviewBtn.setOnClickListener(this);
		mDesBtn = (Button) v.findViewById(R.id.product_detail_des_btn);
		mDesBtn.setOnClickListener(this);
		// The description tab starts selected and child 0 of the switcher, the description layout,
		// starts shown, matching the guards in onClick that compare the current view against each
		// layout.
		mDesBtn.setSelected(true);
		
		mDesReviewSwitcher = (ViewSwitcher) v.findViewById(R.id.product_detail_des_review_switcher);
		mDesReviewSwitcher.setDisplayedChild(0);
		mProductDeliverView = (LinearLayout) v.findViewById(R.id.product_detail_deliver_container);
		
		mDesLayout = (RelativeLayout) v.findViewById(R.id.product_detail_des_layout);
		mDesTextView = (TextView) v.findViewById(R.id.product_detail_des_textview);
		
		mReviewLayout = (RelativeLayout) v.findViewById(R.id.product_detail_review_layout);
		
		mReviewEmptyView = (LinearLayout) v.findViewById(R.id.product_detail_review_empty);
		mReviewContentView = (RelativeLayout) v.findViewById(R.id.product_detail_review_content);
		mReviewPre = (ImageView) v.findViewById(R.id.product_detail_review_pre);
		mReviewPre.setOnClickListener(this);
		mReviewNext = (ImageView) v.findViewById(R.id.product_detail_review_next);
		mReviewNext.setOnClickListener(this);
		mReviewTitle = (TextView) v.findViewById(R.id.product_detail_review_title);
		mReviewRatingBar = (RatingBar) v.findViewById(R.id.product_detail_review_rating);
		mReviewDate = (TextView) v.findViewById(R.id.product_detail_review_date);
		mReviewText = (TextView) v.findViewById(R.id.product_detail_review_text);
		
		mReviewAddBtn = (Button) v.findViewById(R.id.product_detail_review_add_btn);
		mReviewAddBtn.setOnClickListener(this);
		mGetQuoteBtn = (Button) v.findViewById(R.id.product_detail_get_quote_btn);
		mGetQuoteBtn.setOnClickListener(this);
		
		mDeliverEditView = (EditText) v.findViewById(R.id.product_detail_deliver_editview);
		mDeliverHintView = (TextView) v.findViewById(R.id.product_detail_deliver_hintview);
		mDeliverFastest = (RelativeLayout) v.findViewById(R.id.product_detail_deliver_fastest);
		mDeliverCheapest = (RelativeLayout) v.findViewById(R.id.product_detail_deliver_cheapest);
		
		mExhibitorContainer = (LinearLayout) v.findViewById(R.id.exhibitor_detail_container);
		mExhibitorTitleView = (TextView) v.findViewById(R.id.exhibitor_title_name_view);
		mExhibitorTitleView.setOnClickListener(this);
		mExhibitorStandView = (TextView) v.findViewById(R.id.exhibitor_title_stand_view);
		mExhibitorImageView = (ImageView) v.findViewById(R.id.exhibitor_detail_imageview);
		mExhibitorImageView.setOnClickListener(this);
		mExhibitorMapBtn = (Button) v.findViewById(R.id.exhibitor_detail_button_map);
		mExhibitorFavBtn = (Button) v.findViewById(R.id.exhibitor_detail_button_fav);
		mExhibitorShareBtn = (Button) v.findViewById(R.id.exhibitor_detail_button_share);
		mExhibitorMapBtn_container = v.findViewById(R.id.exhibitor_detail_button_map_container);
		
		// Both paddings are read in pixels here and not used elsewhere in this class.
		mHalfPadding = getResources().getDimensionPixelSize(R.dimen.half_padding);
		mStandPadding = getResources().getDimensionPixelSize(R.dimen.standard_padding);
		
		return v;
	}
	
	/**
	 * Runs after onCreateView, so mSettingPref and the views are already set. It builds the
	 * analytics parameters, restores the saved postcode and cart ids, sets the action bar, reads
	 * the arguments, then starts the details request.
	 */
	@Override
	public void onViewCreated(View v) {
		super.onViewCreated(v);
		Log.d(TAG, "[onViewCreated] + BEGIN");
		
		// A fresh map on each view creation, so attributes from an earlier deal don't carry over;
		// the clear on the new empty map changes nothing.
		mParameters = new HashMap<String, String>();
		mParameters.clear();
		if (mSettingPref != null) {
			String username = mSettingPref.getString("email", "");
			mParameters.put("Email", username);
		}
		mParameters.put("Event Key", "" + getResources().getInteger(R.integer.event_id));
		mParameters.put("Tracked Object", "Deal");
		
		// Pre-fills the delivery field with the postcode saved by the last quote search, so
		// requestSearchPostcode can be run again without retyping.
		if (mSettingPref != null) {
			String postCode = mSettingPref.getString("postCode", null);
			if (!TextUtils.isEmpty(postCode)) {
				mDeliverEditView.setText(postCode);
			}
		}
		
		if(mSettingPref!=null){
			mCartIdSet = mSettingPref.getStringSet("cart_ids", null);
		}
		
		((MainFragmentActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.show_deal_title));
		((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
		((MainFragmentActivity) getActivity()).hideExtraButtons();
		
		// The arguments bundle is used without a null check, so callers must always set one.
		Bundle bun = getArguments();
		
		// "source" and "specialDealListId" are read only when "id" is present. Without "id", mId
		// stays 0 and the detail id stays unset.
		if(bun.containsKey("id")) {
			if (bun.containsKey("source")) {
				mParameters.put("Source", bun.getString("source"));
			}
			mId = bun.getInt("id");
			mProductInfo.setDetailId(String.valueOf(mId));
			specialDealListId = bun.getString("specialDealListId");
		}
		// The title from the arguments is shown at once, before the server answers;
		// displayProductDetailResult replaces it with the server name when that name is non-empty.
		String titleName = bun.getString("product_title");
		Log.d(TAG, "[onViewCreated] titleName = " + titleName);
		if (!TextUtils.isEmpty(titleName) && mTitleTv != null)
			mTitleTv.setText(titleName);
		
		// Starts the request chain: details, then reviews and exhibitor details from inside the
		// details handler.
		requestProductDetail();
		Log.d(TAG, "[onViewCreated] + END");
	}

	@Override
	public void onStart() {
		super.onStart();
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
	 * Dispatches every click routed to this listener by view id. The map button at the top and the
	 * exhibitor's map button share one case, as do the exhibitor name and image. Ids with no case
	 * fall to default and do nothing.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.buttonBrochure:
			// brochure button
			requestBrochure();
			break;
		
		case R.id.buttonMap:
		case R.id.exhibitor_detail_button_map:
			// map button
			openMap();
			break;
		
		case R.id.buttonShare:
			// share button
			shareProduct();
			break;
		
		case R.id.buttonFavorite:
			// add or remove favourite
			addOrRemoveFavDeal();
			break;
		
		case R.id.btn_add_to_card:
			// request add to cart
			requestAddToCart();
			break;
		
		case R.id.btn_call_store:
		{
			// "Phone" button
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call;
			// the number is the exhibitor phone, and displayProductDetailResult hides this button
			// when that phone is empty.
			callIntent.setData(Uri.parse("tel:" + mExhibitorInfo.getPhone()));
			
			startActivity(callIntent);
		}
		break;
		
		case R.id.btn_buy_from_store:
		{
			// Opens the deal's external web address in whatever app handles ACTION_VIEW; this
			// button is made visible only for "Lead" deals with a non-empty externalWebUrl.
			Intent intent_view = new Intent();
			intent_view.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(mProductInfo.getExternalWebUrl());
			intent_view.setData(content_url);
			
			startActivity(intent_view);
		}
		break;
		
		case R.id.product_detail_des_btn:
			// The switcher holds two children, description then review, so showPrevious and
			// showNext just move between them; the guard stops a second tap from flipping back to
			// the other tab.
			if (mDesReviewSwitcher.getCurrentView() != mDesLayout) {
				mDesReviewSwitcher.showPrevious();
				
				mReviewBtn.setSelected(false);
				mDesBtn.setSelected(true);
			}
			break;
			
		case R.id.product_detail_review_btn:
			if (mDesReviewSwitcher.getCurrentView() != mReviewLayout) {
				mDesReviewSwitcher.showNext();
				
				mDesBtn.setSelected(false);
				mReviewBtn.setSelected(true);
			}
			break;
			
		case R.id.product_detail_review_pre:
			// Moves back one review and clamps at 0. With 3 reviews at index 0, a tap leaves the
			// index at 0 and redraws "(1/3)".
			mReviewIndex--;
			if (mReviewIndex < 0)
				mReviewIndex = 0;
			
			displayProductReviews(mReviewIndex);
			break;
			
		case R.id.product_detail_review_next:
			// Moves forward one review and clamps at the last one. With 3 reviews at index 2, the
			// index becomes 3, is set back to 2 and shows "(3/3)". With an empty list the clamp
			// gives -1, which displayProductReviews treats as no review.
			mReviewIndex++;
			if (mReviewIndex >= mReviewInfoList.size())
				mReviewIndex = mReviewInfoList.size() - 1;
			
			displayProductReviews(mReviewIndex);
			break;
			
		case R.id.product_detail_review_add_btn:
			Log.d(TAG, "[onClick] product_detail_review_add_btn");
			
			showAddReviewDialog();
			break;
			
		// A four-digit postcode resolves to a shipping address first; the quote itself is
		// requested only once that address is known.
		case R.id.product_detail_get_quote_btn:
			// here, the "searchpostcode" endpoint is called first. the "get shipping quote"
			// endpoint is concatenated to its response handler's onSuccess method.
			requestSearchPostcode();
			break;
		
		case R.id.exhibitor_title_name_view:
		case R.id.exhibitor_detail_imageview:
		{
			// The exhibitor id is a string from the server and is parsed to an int here; the
			// exhibitor fragment is pushed onto the back stack so Back returns to this deal.
			Bundle bun = new Bundle();
			bun.putInt("id", Integer.parseInt(mExhibitorInfo.getExhibitorId()));
			bun.putString("source", "Deal Detail View");
			
			android.support.v4.app.Fragment nextFragment = new ExhibitorDetailsFragment();
			nextFragment.setArguments(bun);
			
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, nextFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
		break;
		
		case R.id.exhibitor_detail_button_share:
			shareExhibitor();
			break;
			
		case R.id.exhibitor_detail_button_fav:
			addOrRemoveFavExhibitor();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Renders the review at the given index and puts the position on the reviews button; for 2
	 * reviews and index 0 the button reads the reviews label followed by "(1/2)". With no reviews
	 * only the plain label is set. An index outside the list leaves every view unchanged.
	 */
	private void displayProductReviews(int reviewIndex) {
		if (mReviewInfoList == null || mReviewInfoList.isEmpty()) {
			mReviewBtn.setText(getResources().getString(R.string.button_label_reviews));
		} else {
			if (reviewIndex >= 0 && reviewIndex < mReviewInfoList.size()) {
				ReviewInfo reviewInfo = mReviewInfoList.get(reviewIndex);
				String reviewProgress = "(" + (reviewIndex + 1) + "/" + mReviewInfoList.size() + ")";
				mReviewBtn.setText(getResources().getString(R.string.button_label_reviews) + reviewProgress);
				
				mReviewTitle.setText(reviewInfo.getTitle());
				mReviewRatingBar.setRating(reviewInfo.getStars());
				mReviewDate.setText(reviewInfo.getReviewDate());
				mReviewText.setText(reviewInfo.getReviewText());
			}
		}
	}
	
	/**
	 * Copies the parsed mProductInfo and mExhibitorInfo into the views: title, rating, images,
	 * price, action buttons by deal type, stock state, description and the exhibitor card. It must
	 * run after the details handler has filled both objects, and it starts the image downloads as
	 * a side effect.
	 */
	private void displayProductDetailResult() {
		// title
		String titleName = mProductInfo.getDetailName();
		if (!TextUtils.isEmpty(titleName))
			mTitleTv.setText(titleName);
		
		// rating
		int rating = mProductInfo.getRating();
		mRatingBar.setRating(rating);
		mRatingTv.setText("(" + mProductInfo.getNumberRatings() + ")");
		// First pass at the call button from the phone alone; the type-based branch below can
		// override it for deals that are not "sellable".
		mCallStore.setVisibility(TextUtils.isEmpty(mExhibitorInfo.getPhone()) ? View.GONE : View.VISIBLE);
		
		// process multiple images for this product
		if(mProductInfo.getImages() == null || mProductInfo.getImages().isEmpty()) {
			// With no images the default thumbnail is shown, no click-through listener is set and
			// no download starts.
			mImageView.setImageResource(R.drawable.default_deal_large_thumb);
			mImageProBar.setProgress(0);
			mImageProBar.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
		} else {
			// First pass: each image is looked up in external storage under
			// "<detailId>_<index>_large.png", for example "42_1_large.png", and flagged for
			// download only if it is missing. A cached first image is shown right away.
			boolean[] needToDownload = new boolean[mProductInfo.getImages().size()];
			int imageListSize = mProductInfo.getImages().size();
			mImageView.setOnClickListener(new ImageOnClickListener(mProductInfo.getDetailId(), imageListSize));
			for (int counter = 0 ; counter < imageListSize; counter++) {
				// check if image exists in external storage:
				needToDownload[counter] = true;
				// The same file name pattern is used when saving in ProductImageLoadTask and by
				// shareProduct for image 0, so changing it here breaks the cache lookups there.
				Bitmap bmp = StorageUtilities.getImageFromExternalStorage(StorageUtilities.getAppExternalStoragePath(getActivity()) + mProductInfo.getDetailId() + "_"+counter+"_large.png");
				if (bmp != null) {
					needToDownload[counter] = false;
					if (counter == 0) {
						mImageView.setImageBitmap(bmp);
						mImageView.setVisibility(View.VISIBLE);
						mImageProBar.setProgress(0);
						mImageProBar.setVisibility(View.GONE);
					}
				}
			}
			
			// do the download:
			mNumberOfImagesLeftToDownload = 0;
			// The counter is fully set before any task starts, so a task that finishes early can't
			// bring it to zero while others are still pending. For 3 images with only image 0
			// cached it becomes 2, and two tasks start.
			for (int counter = 0 ; counter < imageListSize ; counter++) {
				if(needToDownload[counter]) {
					mNumberOfImagesLeftToDownload++;
				}
			}
			if (mNumberOfImagesLeftToDownload > 0) {
				for (int counter = 0 ; counter < imageListSize ; counter++) {
					if(needToDownload[counter]) {
						ProductImageLoadTaskInputs taskInputs = new ProductImageLoadTaskInputs();
						taskInputs.rowId = counter;
						taskInputs.imgUrl = mProductInfo.getImages().get(counter);
						taskInputs.imageFilename = mProductInfo.getDetailId()+"_"+counter+"_large.png";
						new ProductImageLoadTask(taskInputs).execute();
					}
				}
			}
		}
		
		// price
		String price = mProductInfo.getPrice();
		double rrpPrice = 0;
		try {
			rrpPrice = Double.parseDouble(price.replace(",", ""));
		} catch (Exception e) {
			rrpPrice = 0;
		}
		String priceText = mProductInfo.getPriceText();
		String specialPrice = mProductInfo.getSpecialPriceText();
		double dealPrice = 0;
		try {
			dealPrice = Double.parseDouble(specialPrice.replace(",", ""));
		} catch (Exception e) {
			dealPrice = 0;
		}
		DecimalFormat df = new DecimalFormat("#,###.00");
		// Prices are parsed with commas removed, and unparsable or missing values count as 0.
		// Price "1,299.5" gives 1299.5, formatted by "#,###.00" as "$1,299.50". When a special
		// price parses above 0 it is shown instead of the regular one.
		if(rrpPrice > 0 && dealPrice > 0) {
			mPriceTv.setText("$"+df.format(dealPrice));
			if(!TextUtils.isEmpty(priceText)) {
				mSpecPriceTv.setText(priceText);
			}
		} else if (rrpPrice > 0 && dealPrice == 0) {
			mPriceTv.setText("$"+df.format(rrpPrice));
			if(!TextUtils.isEmpty(priceText)) {
				mSpecPriceTv.setText(priceText);
			}
		}
		
		// With neither price parseable, only the free-text price is shown, in the second price
		// line; the first line keeps its layout text.
		if(rrpPrice == 0 && dealPrice == 0 && !TextUtils.isEmpty(priceText)) {
			mSpecPriceTv.setText(priceText);
		}
		
		// buttons
		Integer dealHasBrochure = mProductInfo.getHasBrochure();
		// The brochure flag is compared by unboxing, so values other than 1 or 0 leave the
		// container as the layout set it, and the button gets no listener.
		if(dealHasBrochure == 1) {
			// the button is shown whenever the deal reports a brochure;
			// the server response decides whether the request succeeds.
			mBrochureBtnContainer.setVisibility(View.VISIBLE);
			mBrochureBtn.setOnClickListener(this);
		} else if(dealHasBrochure == 0) {
			mBrochureBtnContainer.setVisibility(View.GONE);
		} 
		
		mMapBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		
		// Any positive isFavorite counts as favourited; refreshFavIcon and
		// FavProductResponseHandler use the same rule.
		if (mProductInfo.getIsFavorite() > 0) {
			mFavBtn.setBackgroundResource(R.drawable.button_favourited);
		} else {
			mFavBtn.setBackgroundResource(R.drawable.button_favourite);
		}
		
		mFavBtn.setOnClickListener(this);
		
		// buy/cart field
		final String mWebsiteUrl;
		String type = mProductInfo.getDetailType();
		
		// The cart and delivery quote apply only to "sellable" deals, and only when the
		// "hide_add_to_cart_control" preference is off. Every other type gets the lead buttons
		// instead.
		if (mSettingPref.getBoolean("hide_add_to_cart_control", false) || !type.equalsIgnoreCase("sellable")) {
			// This could be a lead or other type
			mAddToCartBtn.setVisibility(View.GONE);
			mProductDeliverView.setVisibility(View.GONE);
			
			// Held in a final local because the anonymous listener below captures it; it is the
			// deal's form address, not its website.
			mWebsiteUrl = mProductInfo.getFormurl(); // get formurl
			
			// For a "Lead" with a phone number, calling replaces the more-info button. Otherwise
			// the call button is hidden and more-info is shown only when a form address exists.
			if (type.equalsIgnoreCase("Lead") && !TextUtils.isEmpty(mExhibitorInfo.getPhone())) {
				// This will be when a lead item needs a phone represenative to call
				mCallStore.setVisibility(View.VISIBLE);
				mMoreInfoButton.setVisibility(View.GONE);
			}
			else {
				mCallStore.setVisibility(View.GONE);
				
				// set up lead button
				if (type.equalsIgnoreCase("Lead") && !mWebsiteUrl.equals("")) {
					mMoreInfoButton.setVisibility(View.VISIBLE);
					
					// Opens the form address in a WebFragment with "fit" set, pushed onto the back
					// stack so Back returns here.
					mMoreInfoButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Bundle bun = new Bundle();
							bun.putString("web_url", mWebsiteUrl);
							bun.putBoolean("fit", true);
							Fragment nextFragment = new WebFragment();
							nextFragment.setArguments(bun);
							
							FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.fragment_container, nextFragment);
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
					});
					
				} else {
					mMoreInfoButton.setVisibility(View.GONE);
				}
			}
			// The buy-from-store button is decided apart from the call and more-info choice, so a
			// "Lead" deal can show both it and one of those.
			if (type.equalsIgnoreCase("Lead") && !TextUtils.isEmpty(mProductInfo.getExternalWebUrl())) {
				mBuyFromStore.setVisibility(View.VISIBLE);
			} else {
				mBuyFromStore.setVisibility(View.GONE);
			}
		}
		else {
			// Sellable path: more-info is hidden and the cart and delivery views are shown. The
			// call button keeps the phone-based state set earlier.
			mMoreInfoButton.setVisibility(View.GONE);
			mAddToCartBtn.setVisibility(View.VISIBLE);
			mProductDeliverView.setVisibility(View.VISIBLE);
		}
		
		// stock
		if(mProductInfo.getStock() > 0) {
			// With stock left, the button switches to "in cart" and is disabled only if the deal's
			// id is in the saved cart set. Stock 0 always shows the out label. A negative stock
			// leaves the button as it was.
			if(mCartIdSet!=null) {
				if(!mCartIdSet.isEmpty()) {
					if (mCartIdSet.contains(mProductInfo.getDetailId())) {
						mAddToCartBtn.setText(R.string.button_in_cart);
						mAddToCartBtn.setEnabled(false);
						mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
					}
				}
			}
		} else if (mProductInfo.getStock() == 0) {
			mAddToCartBtn.setText(R.string.button_out_cart);
			mAddToCartBtn.setEnabled(false);
			mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
		}
		
		// description
		String descriptionValue = mProductInfo.getDescription();
		mDesTextView.setText(descriptionValue);
		
		// details
		if (TextUtils.isEmpty(mExhibitorInfo.getExhibitorId())) {
			// The exhibitor card is hidden when the details response carried no exhibitor id.
			mExhibitorContainer.setVisibility(View.GONE);
		} else {
			mExhibitorContainer.setVisibility(View.VISIBLE);
			
			// title and stand
			String exhibitorName = mExhibitorInfo.getExhibitorName();
			mExhibitorTitleView.setText(exhibitorName);
			String exhibitorStand = mExhibitorInfo.getExhibitorStand();
			if (TextUtils.isEmpty(exhibitorStand)) {
				mExhibitorStandView.setVisibility(View.GONE);
			} else {
				mExhibitorStandView.setVisibility(View.VISIBLE);
				mExhibitorStandView.setText(getResources().getString(R.string.cart_detail_stand_prefix) + exhibitorStand);
			}
			
			// The default picture is set first so a failed or slow download still leaves an image;
			// only the first exhibitor image is ever fetched.
			mExhibitorImageView.setImageResource(R.drawable.default_exhibitor);
			if(mExhibitorInfo.getExhibitorImages() != null && mExhibitorInfo.getExhibitorImages().size() > 0) {
				// Just load the first exhibitor image
				new ExhibitorImageLoadTask().execute(mExhibitorInfo.getExhibitorImages().get(0));
			}
			
			mExhibitorMapBtn.setOnClickListener(this);
			mExhibitorShareBtn.setOnClickListener(this);
			mExhibitorFavBtn.setOnClickListener(this);
		}
	}
	
	/**
	 * Re-posts the deal-details request and refreshes only the rating line and rating bar from the
	 * answer, through UpdateRatingResponseHandler.
	 */
	public void UpdateRating(){
		JSONObject jsonBody = new JSONObject();
		try {
			
			// The event key is added only while the fragment is attached, because getResources
			// needs the host activity.
			if(isAdded()){
				int event_key = getResources().getInteger(R.integer.event_id);
				jsonBody.put("eventKey", event_key);
			}
			
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				
				jsonBody.put("user", jsonAuth);
			}
			
			jsonBody.put("id", mId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonBody.toString());
			ApiClient.post(getActivity().getApplicationContext(), "deals/get_details", entity, new UpdateRatingResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads only the deal's rating and rating count from the details response. It re-enables the
	 * favourite and share buttons whether the response succeeds or fails, provided the fragment is
	 * still visible.
	 */
	private class UpdateRatingResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetDealDetailsResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			// When the fragment is no longer visible the response is ignored, so a late reply
			// can't touch views that are gone.
			boolean visible = isVisible();
			if (visible) {
				ArrayList<Map<String, Object>> responseArray = new ArrayList<Map<String, Object>>();
				Map<String, Object> currentRow = new HashMap<String, Object>();
				
				try {
					if (!jsonObject.getBoolean("error")) {
						JSONObject deal = jsonObject.getJSONObject("deal");
						mRatingTv.setText("Rated " + deal.getInt("numberRatings") + " times");
						mRatingBar.setRating(deal.getInt("rating"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				mFavBtn.setEnabled(true);
				mShareBtn.setEnabled(true);
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorString) {
			Log.e(TAG, "[onFailure] " + e.toString());
			if(isVisible()){
				mFavBtn.setEnabled(true);
				mShareBtn.setEnabled(true);
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Handles the main details response. It fills the exhibitor basics and the full deal, logs the
	 * analytics event, renders the screen, then starts the reviews and exhibitor-detail requests.
	 */
	private class GetDealDetailsResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetDealDetailsResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			// When the fragment is no longer visible, nothing is parsed, so the follow-up review
			// and exhibitor requests are not sent either.
			if (isVisible()) {
				try {
					if (!jsonObject.getBoolean("error")) {
						JSONObject exhibitor = jsonObject.getJSONObject("exhibitor");
						mExhibitorInfo.setExhibitorId(exhibitor.getString("id"));
						mExhibitorInfo.setExhibitorStand(exhibitor.getString("stand"));
						mExhibitorInfo.setExhibitorName(exhibitor.getString("name"));
						// Only "phone", "numberRatings" and "externalWebUrl" are optional. Any
						// other missing key throws JSONException, which skips the rest of this
						// block, including rendering and the follow-up requests.
						mExhibitorInfo.setPhone(exhibitor.has("phone") ? exhibitor.getString("phone") : "");
						mExhibitorInfo.setExhibitorMapX(exhibitor.getString("mapX"));
						mExhibitorInfo.setExhibitorMapY(exhibitor.getString("mapY"));
						// Exhibitor image URLs are copied in order; displayProductDetailResult
						// loads only the first.
						JSONArray exhibitorImagesJson = exhibitor.getJSONArray("images");
						ArrayList<String> exhibitorImageList = new ArrayList<String>();
						for(int index = 0 ; index < exhibitorImagesJson.length() ; index++) {
							String imageUrl = exhibitorImagesJson.getString(index);
							exhibitorImageList.add(imageUrl);
						}
						mExhibitorInfo.setExhibitorImages(exhibitorImageList);
						
						// The deal id from the response replaces the one taken from the arguments,
						// and requestProductReviews posts this value.
						JSONObject deal = jsonObject.getJSONObject("deal");
						mProductInfo.setDetailId(deal.getString("id"));
						mProductInfo.setDetailName(deal.getString("name"));
						mProductInfo.setFormurl(deal.getString("formurl"));
						mProductInfo.setPrice(deal.getString("price"));
						mProductInfo.setPriceText(deal.getString("priceText"));
						mProductInfo.setSpecialPriceText(deal.getString("specialPriceText"));
						mProductInfo.setDetailType(deal.getString("type"));
						mProductInfo.setStock(deal.getInt("stock"));
						mProductInfo.setDescription(deal.getString("description"));
						// A missing rating count becomes 0, which shows as "(0)" beside the stars.
						mProductInfo.setNumberRatings(deal.has("numberRatings") ? deal.getInt("numberRatings") : 0);
						mProductInfo.setIsFavorite(deal.getInt("isFavorite"));
						mProductInfo.setRating(deal.getInt("rating"));
						mProductInfo.setWebsiteUrl(deal.getString("websiteUrl"));
						mProductInfo.setHasBrochure(deal.getInt("brochure"));
						// When the key is absent the earlier value is kept, which is empty on a
						// new ProductInfo, and the buy-from-store button then stays hidden.
						if(deal.has("externalWebUrl")) {
							mProductInfo.setExternalWebUrl(deal.getString("externalWebUrl"));
						}
						
						// add to parameters
						mParameters.put("Deal ID", mProductInfo.getDetailId());
						// The ids and names are added only now because they come from this
						// response; the event is logged once per successful load.
						mParameters.put("Deal Name", mProductInfo.getDetailName());
						mParameters.put("Exhibitor ID", mExhibitorInfo.getExhibitorId());
						mParameters.put("Exhibitor Name", mExhibitorInfo.getExhibitorName());
						mParameters.put("Exhibitor Stand", mExhibitorInfo.getExhibitorStand());
						FlurryAgent.logEvent("Deal Details Page", mParameters);
						
						// The deal images are set last, just before displayProductDetailResult
						// reads them.
						JSONArray imagesArray = deal.getJSONArray("images");
						ArrayList<String> imageList = new ArrayList<String>();
						for(int index = 0 ; index < imagesArray.length() ; index++) {
							String imageUrl = imagesArray.getString(index);
							imageList.add(imageUrl);
						}
						mProductInfo.setImages(imageList);
						
						// Rendering must follow the parsing above, because it reads every field
						// set in this block.
						displayProductDetailResult();
						
						// Sent after the deal id from the response is stored, since the reviews
						// request posts that id.
						requestProductReviews();
						
						// Sent last, because it posts the exhibitor id parsed above; before that
						// id is set, the request would carry no exhibitor.
						requestExhibitorDetail();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorString) {
			Log.e(TAG, "[onFailure] " + e.toString());
			if(isVisible()){
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Replaces the review list with the server's reviews and shows the first one. An error flag
	 * shows the empty view instead.
	 */
	private class GetProductReviewResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetProductReviewResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			if (isVisible()) {
				try {
					// The content view is shown before the array is parsed, so a parse failure
					// later in this block leaves both the empty view and the content view visible.
					if (!jsonObject.getBoolean("error")) {
						mReviewEmptyView.setVisibility(View.GONE);
						mReviewContentView.setVisibility(View.VISIBLE);
						
						JSONArray reviewArray = jsonObject.getJSONArray("review");
						// The list is cleared before refilling so repeated loads don't append
						// duplicates.
						mReviewInfoList.clear();
						
						for (int index = 0; index < reviewArray.length(); index++) {
							JSONObject reviewObject = reviewArray.getJSONObject(index);
							
							ReviewInfo reviewInfo = new ReviewInfo();
							reviewInfo.setTitle(reviewObject.getString("title"));
							reviewInfo.setStars(reviewObject.getInt("stars"));
							reviewInfo.setReviewDate(reviewObject.getString("reviewDate"));
							reviewInfo.setReviewText(reviewObject.getString("reviewText"));
							
							mReviewInfoList.add(reviewInfo);
						}
						// Each fresh load starts at the first review. If the array is empty,
						// displayProductReviews just resets the button label.
						mReviewIndex = 0;
						
						displayProductReviews(mReviewIndex);
					} else {
						mReviewEmptyView.setVisibility(View.VISIBLE);
						mReviewContentView.setVisibility(View.GONE);
					}
				} catch (JSONException e1) {
					// On malformed JSON the empty view is made visible, and the content view keeps
					// whatever state it had.
					mReviewEmptyView.setVisibility(View.VISIBLE);
					e1.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorString) {
			Log.e(TAG, "[onFailure] " + e.toString());
			if (isVisible()) {
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				alert.show();
			}
		}
	}
	
	public void showAddReviewSuccessDialog() {
		Log.d(TAG, "[showAddReviewSuccessDialog]");
	}

	/**
	 * Completes mExhibitorInfo with the fields the deal response lacks. It sets the exhibitor
	 * favourite button's look and builds mMapBundle for openMap. It also decides whether either
	 * map button is shown.
	 */
	private class GetExhibitorDetailsResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetExhibitorDetailsResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			if (isVisible()) {
				try {
					// Keys here are all required; a missing one throws JSONException and leaves
					// mMapBundle null, so the map buttons do nothing.
					if (!jsonObject.getBoolean("error")) {
						JSONObject exhibitor = jsonObject.getJSONObject("exhibitor");
						mExhibitorInfo.setExhibitorId(exhibitor.getString("id"));
						mExhibitorInfo.setExhibitorStand(exhibitor.getString("stand"));
						mExhibitorInfo.setExhibitorName(exhibitor.getString("name"));
						mExhibitorInfo.setDescription(exhibitor.getString("description"));
						mExhibitorInfo.setWebsiteUrl(exhibitor.getString("websiteUrl"));
						mExhibitorInfo.setIsFavorite(exhibitor.getInt("isFavorite"));
						mExhibitorInfo.setBrochure(exhibitor.getInt("brochure"));
						mExhibitorInfo.setExhibitorMapY(exhibitor.getString("mapY"));
						mExhibitorInfo.setExhibitorMapX(exhibitor.getString("mapX"));
						mExhibitorInfo.setIsPremium(exhibitor.getInt("isPremium"));
						mExhibitorInfo.setIsAcceptingNewsletter(exhibitor.getInt("isAcceptingNewsletter"));
						mExhibitorInfo.setIsSubscribedToNewsletter(exhibitor.getInt("isSubscribedToNewsletter"));
						mExhibitorInfo.setExhibitorMapId(exhibitor.getString("map_ids"));
						
						JSONArray exhibitorImagesJson = exhibitor.getJSONArray("images");
						ArrayList<String> exhibitorImageList = new ArrayList<String>();
						for(int index = 0 ; index < exhibitorImagesJson.length() ; index++) {
							String imageUrl = exhibitorImagesJson.getString(index);
							exhibitorImageList.add(imageUrl);
						}
						mExhibitorInfo.setExhibitorImages(exhibitorImageList);
						
						// A favourited exhibitor gets the selected icon, the text "Favourited" and
						// a coloured label; otherwise only the icon is set and the layout's text
						// is kept.
						if(mExhibitorInfo.getIsFavorite() > 0) {
		                	mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_selected, 0, 0, 0);
		                	mExhibitorFavBtn.setText("Favourited");
		                	mExhibitorFavBtn.setTextColor(Color.parseColor("#ffc000"));	
						} else {
							mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_normal, 0, 0, 0);
						}
						
						// A new bundle is built on every successful response, and openMap hands it
						// to MapActivity as extras.
						mMapBundle = new Bundle();
						mMapBundle.putString("stand", mExhibitorInfo.getExhibitorStand());
						mMapBundle.putString("id", mExhibitorInfo.getExhibitorId());
						mMapBundle.putString("xCord", mExhibitorInfo.getExhibitorMapX());
						mMapBundle.putString("yCord", mExhibitorInfo.getExhibitorMapY());
						mMapBundle.putString("name", mExhibitorInfo.getExhibitorName());
						mMapBundle.putString("mapId", mExhibitorInfo.getExhibitorMapId());
						mMapBundle.putString("from", "deal");
						
						// hide the map buttons when the exhibitor has no x coordinate
						if(mMapBundle.getString("xCord").equals("0") || mMapBundle.getString("xCord").equals("") || mMapBundle.getString("xCord").equals("0.000000") || Double.parseDouble(mMapBundle.getString("xCord")) > -0.0000001 && Double.parseDouble(mMapBundle.getString("xCord")) < 0.0000001){
		        	        // An x coordinate counts as missing when it is "0", empty, "0.000000",
		        	        // or parses to within 0.0000001 of zero. So "-0.00000005" hides both
		        	        // map buttons, while "12.5" shows them.
		        	        mExhibitorMapBtn_container.setVisibility(View.GONE);
		       	       		mMapBtnContainer.setVisibility(View.GONE);
		              	}else{
		        		mExhibitorMapBtn_container.setVisibility(View.VISIBLE);
		        		mMapBtnContainer.setVisibility(View.VISIBLE);
					}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorString) {
			Log.e(TAG, "[onFailure] " + e.toString());
			if(isVisible()){
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Posts a shipping quote request for the chosen address and this deal under a progress dialog.
	 * Inside this class it is called from SearchPostCodeResponseHandler when exactly one address
	 * matches.
	 */
	public void requestGetQuote(ShippingAddressInfo shippingAddressInfo) {
		Log.d(TAG, "[requestGetQuote]");
		
		// construct progress dialog
		showProgressDialog(getResources().getString(R.string.dialog_request_get_shipping_quote));
		
		// construct json object to send
		JSONObject jsonBody = new JSONObject();
		try {
			// The region id, city and postcode all come from the address found by the postcode
			// search, and the "id" is this deal's id.
			jsonBody.put("region_id", shippingAddressInfo.getRegion_id());
			jsonBody.put("city", shippingAddressInfo.getCity());
			jsonBody.put("id", mProductInfo.getDetailId());
			jsonBody.put("productPage", 1);
			
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
			
			int event_key = getResources().getInteger(R.integer.event_id);
			jsonBody.put("eventKey", event_key);
			
			// The country is always sent as "AU".
			jsonBody.put("country_id", "AU");
			jsonBody.put("postCode", shippingAddressInfo.getPostcode());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonBody.toString());
			// The address goes to the handler as well, so the hint can name the city and postcode
			// the quote is for.
			ApiClient.post(getActivity().getApplicationContext(), "shopping/getShippingQuote", entity, new GetQuoteResponseHandler(shippingAddressInfo));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders the shipping options of the first quote. The first option fills the fastest panel
	 * and the second fills the cheapest panel; any further options are parsed but not shown.
	 */
	private class GetQuoteResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetQuoteResponseHandler";
		/**
		 * Kept only to build the hint text "Shipping Options for <city> <postcode>".
		 */
		private ShippingAddressInfo shippingAddressInfo;
		
		public GetQuoteResponseHandler(ShippingAddressInfo shippingAddressInfo) {
			this.shippingAddressInfo = shippingAddressInfo;
		}
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			// hide progress dialog
			hideProgressDialog();
			// The progress dialog is hidden before the visibility check, so it is dismissed even
			// when the rest is skipped.
			if(isVisible()){
				try {
					if (!jsonObject.getBoolean("error")) {
						// An empty "quotes" array throws JSONException here, and nothing is shown.
						JSONArray quotesArray = jsonObject.getJSONArray("quotes");
						// only the first quote is used
						JSONObject firstObject = quotesArray.getJSONObject(0);
						JSONArray shippingArray = firstObject.getJSONArray("shipping");
						
						// construct list
						mShippingDeliverInfo.clear();
						
						// put data into collection object
						for (int index = 0; index < shippingArray.length(); index++) {
							JSONObject object = shippingArray.getJSONObject(index);
							
							ShippingDeliverInfo shippingDeliverInfo = new ShippingDeliverInfo();
							// Null or missing fields are skipped, leaving the matching
							// ShippingDeliverInfo field unset; a cost left that way is shown as 0.
							if(!object.isNull("shippingType")){
								shippingDeliverInfo.setShippingType(object.getString("shippingType"));
							}
							if(!object.isNull("shippingLength")){
								shippingDeliverInfo.setShippingLength(object.getString("shippingLength"));
							}
							if(!object.isNull("shippingCost")){
								shippingDeliverInfo.setShippingCost(object.getString("shippingCost"));
							}
							
							mShippingDeliverInfo.add(shippingDeliverInfo);
						}
						
						// The hint is set again on every pass with the same text; a single option
						// shows only the fastest panel.
						if (!mShippingDeliverInfo.isEmpty()) {
							for (int index = 0; index < mShippingDeliverInfo.size(); index++) {
								ShippingDeliverInfo deliverInfo = mShippingDeliverInfo.get(index);
								if (mDeliverHintView != null) {
									String deliveHint = "Shipping Options for " + shippingAddressInfo.getCity() + " " + shippingAddressInfo.getPostcode();
									mDeliverHintView.setText(deliveHint);
								}
								// Costs are formatted as US currency, so "12.5" shows as "$12.50".
								// A non-numeric cost string makes Float.parseFloat throw, which
								// this block does not catch.
								NumberFormat fmtCurrencyUS = NumberFormat.getCurrencyInstance(Locale.US);
								
								// Display shipping the fastest
								if (index == 0 && mDeliverFastest != null) {
									mDeliverFastest.setVisibility(View.VISIBLE);
									
									TextView typeTv = (TextView) mDeliverFastest.findViewById(R.id.product_detail_deliver_fastest_type);
									typeTv.setText(deliverInfo.getShippingType());
									
									TextView lengthTv = (TextView) mDeliverFastest.findViewById(R.id.product_detail_deliver_fastest_length);
									lengthTv.setText(deliverInfo.getShippingLength());
									
									TextView costTv = (TextView) mDeliverFastest.findViewById(R.id.product_detail_deliver_fastest_cost);
									String costString = deliverInfo.getShippingCost();
									// Null and empty both fall back to 0 here, so a missing cost
									// shows "$0.00".
									float costValue = 0f;
									if(costString!=null && !TextUtils.isEmpty(costString)){
										costValue = Float.parseFloat(costString);
									}
									costTv.setText(fmtCurrencyUS.format(costValue));
								}
								
								// Display shipping the cheapest
								if (index == 1 && mDeliverCheapest != null) {
									// The second option goes in the cheapest panel; both panels
									// are made visible only when an option fills them.
									mDeliverCheapest.setVisibility(View.VISIBLE);
									
									TextView typeTv = (TextView) mDeliverCheapest.findViewById(R.id.product_detail_deliver_cheapest_type);
									typeTv.setText(deliverInfo.getShippingType());
									
									TextView lengthTv = (TextView) mDeliverCheapest.findViewById(R.id.product_detail_deliver_cheapest_length);
									lengthTv.setText(deliverInfo.getShippingLength());
									
									TextView costTv = (TextView) mDeliverCheapest.findViewById(R.id.product_detail_deliver_cheapest_cost);
									String costString = deliverInfo.getShippingCost();
									float costValue = 0f;
									if(costString!=null && !TextUtils.isEmpty(costString)) costValue = Float.parseFloat(costString);
									costTv.setText(fmtCurrencyUS.format(costValue));
								}
							}
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorString) {
			Log.e(TAG, "[onFailure] " + e.toString());
			
			// hide progress dialog
			hideProgressDialog();
			if(isVisible()){
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Marks the deal as in the cart on success, records its id in the saved "cart_ids" set, then
	 * shows a success or failure dialog through displayAddToCartDialog.
	 */
	private class AddToCartResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "AddToCartResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			// The superclass handler runs before the dialog is hidden and the response is read.
			super.onSuccess(jsonObject);
			
			// hide progress dialog
			hideProgressDialog();
			
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			if (isVisible()) {
				try {
					// The error flag is read once, both to choose whether to update the cart and
					// to pick the dialog.
					boolean error = jsonObject.getBoolean("error");
					if (!error) {
						if(mAddToCartBtn != null) {
							mAddToCartBtn.setText(R.string.button_in_cart);
							mAddToCartBtn.setEnabled(false);
							mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
						}
						// The set is read again from preferences rather than from mCartIdSet, and
						// a new HashSet is created when the key has never been written.
						if(mSettingPref!=null){
							mCartIdSet = mSettingPref.getStringSet("cart_ids", null);
							if(mCartIdSet==null){
								mCartIdSet = new HashSet<String>();
							}
							mCartIdSet.add(mProductInfo.getDetailId());
							// The key is removed and committed first, then the updated set is
							// written and committed in a second step, both through
							// Utils.commitOrApplyPref.
							SharedPreferences.Editor editor = mSettingPref.edit();
							editor.remove("cart_ids");
							Utils.commitOrApplyPref(editor);
							editor.putStringSet("cart_ids", mCartIdSet);
							Utils.commitOrApplyPref(editor);
						}
					}
					// Runs on error and on success alike; with error set it also shows the out
					// label on the button and disables it.
					displayAddToCartDialog(error);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorString) {
			super.onFailure(e, errorString);
			
			// hide progress dialog
			hideProgressDialog();
			
			Log.e(TAG, "[onFailure] " + e.toString());
			
			if (isVisible()) {
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Handles the postcode search. It turns each match into a ShippingAddressInfo, quotes a single
	 * match at once, and asks the user to pick when several come back. No matches, or an error
	 * flag, end the flow with no message.
	 */
	private class SearchPostCodeResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "SearchPostCodeResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			// hide progress dialog
			hideProgressDialog();
			if(isVisible()){
				try {
					if (!jsonObject.getBoolean("error")) {
						// The list is cleared before refilling, so the choose dialog sees only
						// this search's matches.
						JSONArray postCodeArray = jsonObject.getJSONArray("shippingAddress");
						
						// construct list
						mShippingAddressList.clear();
						
						// put data into collection object
						for (int index = 0; index < postCodeArray.length(); index++) {
							JSONObject object = postCodeArray.getJSONObject(index);
							
							ShippingAddressInfo shippingAddressInfo = new ShippingAddressInfo();
							shippingAddressInfo.setPostcode(object.getString("postcode"));
							shippingAddressInfo.setRegion_id(object.getString("region_id"));
							shippingAddressInfo.setCity(object.getString("city"));
							shippingAddressInfo.setState(object.getString("state"));
							shippingAddressInfo.setFulltext(object.getString("fulltext"));
							
							mShippingAddressList.add(shippingAddressInfo);
						}
						
						// a single match is quoted directly, several matches let the user choose
						if (!mShippingAddressList.isEmpty()) {
							if (mShippingAddressList.size() == 1) {
								ShippingAddressInfo shippingAddressInfo = mShippingAddressList.get(0);
								// Goes straight to the quote; requestGetQuote opens its own
								// progress dialog after this handler hid the search one.
								requestGetQuote(shippingAddressInfo);
							} else {
								showPostCodeChooseDialog(mShippingAddressList);
							}
						}
						
					} else {
						Log.e(TAG, "no data");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}		
			}
		}
		
		@Override
		public void onFailure(Throwable e, String errorString) {
			Log.e(TAG, "[onFailure] " + e.toString());
			
			// hide progress dialog
			hideProgressDialog();
			if(isVisible()){
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Reports the brochure request outcome through displayBrochureDialog; the error flag decides
	 * between the retry dialog and the success dialog.
	 */
	private class BrochureResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "BrochureResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			hideProgressDialog();
			if (isVisible()) {
				try {
					// A response without an "error" key throws JSONException and no dialog is
					// shown.
					boolean error = jsonObject.getBoolean("error");
					displayBrochureDialog(error);
					} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		/**
		 * Only the one-argument failure callback is overridden, so a failure just hides the
		 * progress dialog and logs, with no message to the user.
		 */
		@Override
		public void onFailure(Throwable e)
		{
			e.printStackTrace();
			hideProgressDialog();
			Log.e(TAG, "[onFailure] " + e.toString());
		}
	}

	/**
	 * Confirms a favourite toggle started by addOrRemoveFavDeal. On success it flips isFavorite
	 * and updates the "deals" map in Globals; in every case it sets the icon back to match the
	 * stored state.
	 */
	private class FavProductResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavProductResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			// Re-enabled before the visibility check, because addOrRemoveFavDeal disabled it to
			// stop repeat taps.
			mFavBtn.setEnabled(true);
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			if (isVisible()) {
				try {
					// First puts back the icon for the state before the toggle, undoing the icon
					// change made when the request was sent; the success branch below then sets
					// the icon for the new state.
					refreshFavIcon();
					boolean error = jsonObject.getBoolean("error");
					if (!error) {
						// Removing favourite: the entry is deleted from the global "deals" map by
						// integer id, so the detail id must be a numeric string.
						if(mProductInfo.getIsFavorite() > 0) {
							mProductInfo.setIsFavorite(0);
							
							((Map<Integer, Map<String, Object>>) Globals.getInstance().getMyFavourite().get("deals")).remove(Integer.valueOf(mProductInfo.getDetailId()));
							
							mFavBtn.setBackgroundResource(R.drawable.button_favourite);
						} else {
							mProductInfo.setIsFavorite(1);

							// Adding favourite: builds the row stored in the global "deals" map,
							// keyed by the same integer id that the remove branch deletes.
							Map<String,Object> row = new HashMap<String, Object>();
							
							row.put("id",Integer.valueOf(mProductInfo.getDetailId()));
							row.put("name",mProductInfo.getDetailName());
							row.put("price",mProductInfo.getPrice());
							row.put("priceText",mProductInfo.getPriceText());
							row.put("rating",mProductInfo.getRating());
							row.put("thumbImage",mProductInfo.getThumb());
							
							Globals.getInstance().getMyFavourite();
							//Update the global variable with the new entry
							((Map)Globals.getInstance().getMyFavourite().get("deals")).put((Integer)row.get("id"), row);
							
							mFavBtn.setBackgroundResource(R.drawable.button_favourited);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		}

		/**
		 * The one-argument failure callback is sent to the two-argument one, so both failure paths
		 * re-enable the button and restore the icon.
		 */
		@Override
		public void onFailure(Throwable e) {
			onFailure(e, (String) null);
		}

		@Override
		public void onFailure(Throwable e, String errorString) {
			// Re-enabling and the icon reset come before the alert, so a failed toggle leaves the
			// icon showing the unchanged state.
			mFavBtn.setEnabled(true);
			Log.e(TAG, "[onFailure] " + e.toString());
			if (isVisible()) {
				refreshFavIcon();
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Confirms an exhibitor favourite toggle. On success it flips isFavorite, restyles the
	 * exhibitor favourite button and updates the "exhibitors" map in Globals.
	 */
	private class FavExhibitorResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavExhibitorResponseHandler";
		
		@Override
		public void onSuccess(JSONObject jsonObject) {
			// Re-enabled at once, since addOrRemoveFavExhibitor disabled it while the request was
			// in flight.
			mExhibitorFavBtn.setEnabled(true);
			Log.i(TAG, "[onSuccess] " + jsonObject.toString());
			
			if (isVisible()) {
				try {
					boolean error = jsonObject.getBoolean("error");
					if (!error) {
						// The icon is not changed when the request is sent, so unlike the deal
						// favourite it changes only here, after the server confirms.
						if(mExhibitorInfo.getIsFavorite() > 0) {
							mExhibitorInfo.setIsFavorite(0);
							mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_normal, 0, 0, 0);
							mExhibitorFavBtn.setText("Favourite");
		                	mExhibitorFavBtn.setTextColor(Color.parseColor("#333333"));
							
							((Map<Integer, Map<String, Object>>) Globals.getInstance().getMyFavourite().get("exhibitors")).remove(Integer.valueOf(mExhibitorInfo.getExhibitorId()));
						} else {
							mExhibitorInfo.setIsFavorite(1);
							mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_selected, 0, 0, 0);
		                	mExhibitorFavBtn.setText("Favourited");
		                	mExhibitorFavBtn.setTextColor(Color.parseColor("#ffc000"));
							
							Map<String,Object> row = new HashMap<String, Object>();
							
							// The row stores the id as a string while the map key is the parsed
							// integer.
							row.put("id",mExhibitorInfo.getExhibitorId());
							row.put("name",mExhibitorInfo.getExhibitorName());
							row.put("stand",mExhibitorInfo.getExhibitorStand());
							
							//Update the global variable with the new entry
							((Map<Integer, Map<String, Object>>) Globals.getInstance().getMyFavourite().get("exhibitors")).put(Integer.valueOf(mExhibitorInfo.getExhibitorId()), row);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * The one-argument failure callback goes to the two-argument one so the button is
		 * re-enabled either way.
		 */
		@Override
		public void onFailure(Throwable e) {
			onFailure(e, (String) null);
		}

		@Override
		public void onFailure(Throwable e, String errorString) {
			mExhibitorFavBtn.setEnabled(true);
			Log.e(TAG, "[onFailure] " + e.toString());
			
			if (isVisible()) {
				AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and try again.")
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
				alert.show();
			}
		}
	}

	/**
	 * Downloads only the first exhibitor image. The bitmap replaces the default picture only if
	 * the download returned one and the fragment is still visible.
	 */
	private class ExhibitorImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Runs off the main thread; only urls[0] is used.
			return ImageDownloader.downloadBitmap(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(isVisible()){
				if (bitmap != null) {
					mExhibitorImageView.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	/**
	 * Downloads one product image off the main thread and caches it in external storage under the
	 * name prepared in displayProductDetailResult. Only image 0 is drawn; every task counts down
	 * mNumberOfImagesLeftToDownload.
	 */
	private class ProductImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		public ProductImageLoadTaskInputs mInputs;
		
		public ProductImageLoadTask(ProductImageLoadTaskInputs inputs) {
			mInputs = inputs;
		}

		/**
		 * The main image is hidden while any download runs, even when image 0 was already drawn
		 * from the cache.
		 */
		@Override
		protected void onPreExecute() {
			mImageProBar.setVisibility(View.VISIBLE);
			mImageProBar.setProgress(1);
			mImageView.setVisibility(View.GONE);
		}

		/**
		 * The bitmap is returned whether or not saving succeeds, so a failed save costs only the
		 * cache, and a failed download returns null.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			String imgUrl = mInputs.imgUrl;
			Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
			if (bmp != null) {
				Uri imgUri = Uri.parse(imgUrl);
				String imgFileName = mInputs.imageFilename;
				
				if (DEBUG)
					Log.d(TAG, "...saving freshly downloaded image to local storage...imgFileName: " + imgFileName);
				
				// try to save the file to local external storage:
				Log.d(TAG, "Statues of Storage System :" + StorageUtilities.isExternalStorageCurrentlyWritable());
				
				// Saved under the "<detailId>_<index>_large.png" name that
				// displayProductDetailResult looks up first on the next visit.
				if (StorageUtilities.saveImageToExternalStorage(getActivity(), "", imgFileName, bmp)) {
					if (DEBUG)
						Log.d(TAG, "...successfully saved freshly downloaded image to local external storage...");
				} else {
					if (DEBUG)
						Log.d(TAG, "...FAILED to save freshly downloaded image to local storage!");
				}
				
				return bmp;
			} else {
				return null;
			}
		}

		/**
		 * A null result for image 0 still reaches setImageBitmap and clears the image view.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			if (isVisible() && mInputs.rowId == 0) {
				mImageView.setImageBitmap(result);
			}
			// Counted down even when the fragment is no longer visible, so the total stays
			// consistent; the image view is restored only when the last task finishes while
			// visible.
			mNumberOfImagesLeftToDownload--;
			if (mNumberOfImagesLeftToDownload <= 0 && isVisible()) {
				mImageView.setVisibility(View.VISIBLE);
				mImageProBar.setProgress(0);
				mImageProBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Per-task inputs: the image URL, the cache file name, and the image's index, where 0 marks
	 * the image drawn in the main view.
	 */
	private class ProductImageLoadTaskInputs {
		String imgUrl = null;
		String imageFilename = null;
		int rowId = 0;
	}
	
	/**
	 * Opens the full image viewer for this deal, passing the detail id and the image count
	 * captured when the listener was set.
	 */
	private class ImageOnClickListener implements View.OnClickListener{
        private String mDealId;
		private int mNumberOfImages;
		
		public ImageOnClickListener(String dealId, int numberOfImages){
			mDealId = dealId;
        	mNumberOfImages = numberOfImages;
        }
		
        @Override
        public void onClick(View v){
            
          // When the host is not a MainFragmentActivity the click does nothing.
          android.app.Activity activity = getActivity();
          if(activity instanceof MainFragmentActivity){
	          // call back to activity to show the images of this deal
	          ((MainFragmentActivity)activity).showImageDisplay(mDealId, mNumberOfImages);
          }
        }	
	}
	

	/**
	 * Builds the share payload for the exhibitor and shows the share dialog with an empty image
	 * URL.
	 */
	private void shareExhibitor() {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("type", "exhibitor");
		input.put("exhibitorName", mExhibitorInfo.getExhibitorName());
		input.put("websiteUrl", mExhibitorInfo.getWebsiteUrl());
		input.put("exhibitionName", getResources().getString(R.string.app_name_long));
		input.put("id", mExhibitorInfo.getExhibitorId());
		input.put("shareName", mExhibitorInfo.getExhibitorName());
		
		FragmentManager fm = getSupportFragmentManager();
		ShareDialogFragment shareDialog = new ShareDialogFragment(input, "", "Exhibitor");
		shareDialog.show(fm, "fragment_share_exhibitor_dialog");
	}
	
	/**
	 * Builds the share payload for the deal. It includes the path of the cached first image and
	 * passes the first image URL, or an empty string when the deal has no images.
	 */
	private void shareProduct() {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("type", "deal");
		input.put("name", mProductInfo.getDetailName());
		input.put("exhibitorName", mExhibitorInfo.getExhibitorName());
		input.put("websiteUrl", mProductInfo.getWebsiteUrl());
		input.put("exhibitionName", getResources().getString(R.string.app_name_long));
		input.put("id", mProductInfo.getDetailId());
		input.put("shareName", mProductInfo.getDetailName());
		// Points at the cache file that displayProductDetailResult or ProductImageLoadTask writes
		// for image 0; the file may not exist yet if that download has not finished.
		input.put("initialCachedImage", StorageUtilities.getAppExternalStoragePath(getActivity()) + mProductInfo.getDetailId() + "_0_large.png");
		FragmentManager fm = getSupportFragmentManager();
		ShareDialogFragment shareDialog = new ShareDialogFragment(input, mProductInfo.getImages().size() == 0 ? "" : mProductInfo.getImages().get(0), "Product");
		shareDialog.show(fm, "fragment_share_product_dialog");
	}

	/**
	 * Sends an add or remove request for this deal depending on the current isFavorite. The icon
	 * switches right away and the button is disabled until FavProductResponseHandler answers.
	 */
	private void addOrRemoveFavDeal() {
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("eventKey", getResources().getInteger(R.integer.event_id));
			
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
			
			JSONArray jsonDealIdArray = new JSONArray();
			// The detail id is parsed to an int; a non-numeric id throws NumberFormatException
			// here.
			jsonDealIdArray.put(Integer.parseInt(mProductInfo.getDetailId()));
			jsonBody.put("ids", jsonDealIdArray);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		
		try {
			entity = new StringEntity(jsonBody.toString());
			// Disabled only once the entity is built, so an encoding failure leaves the button
			// usable.
			mFavBtn.setEnabled(false);
			// isFavorite itself is not changed here; the handler flips it after the server
			// confirms, and refreshFavIcon puts the icon back if it fails.
			if(mProductInfo.getIsFavorite() > 0) {
				mFavBtn.setBackgroundResource(R.drawable.button_favourite);
				ApiClient.post(getActivity().getApplicationContext(), "deals/remove_favorites", entity, new FavProductResponseHandler());
			} else {
				mFavBtn.setBackgroundResource(R.drawable.button_favourited);
				ApiClient.post(getActivity().getApplicationContext(), "deals/add_favorites", entity, new FavProductResponseHandler());
			}
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sets the icon from the stored isFavorite, where any value above 0 means favourited.
	 */
	private void refreshFavIcon() {
		mFavBtn.setBackgroundResource(mProductInfo.getIsFavorite() > 0 ? R.drawable.button_favourited : R.drawable.button_favourite);
	}
	
	/**
	 * Sends an add or remove request for the exhibitor, choosing the endpoint by its current
	 * isFavorite; the visible state changes only in FavExhibitorResponseHandler.
	 */
	private void addOrRemoveFavExhibitor() {
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("eventKey", getResources().getInteger(R.integer.event_id));
			
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
			
			JSONArray jsonDealIdArray = new JSONArray();
			jsonDealIdArray.put(Integer.parseInt(mExhibitorInfo.getExhibitorId()));
			jsonBody.put("ids", jsonDealIdArray);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		
		try {
			entity = new StringEntity(jsonBody.toString());
			// Disabled until FavExhibitorResponseHandler runs, which re-enables it on both success
			// and failure.
			mExhibitorFavBtn.setEnabled(false);
			if(mExhibitorInfo.getIsFavorite() > 0) {
				ApiClient.post(getActivity().getApplicationContext(), "exhibitors/remove_favorites", entity, new FavExhibitorResponseHandler());
			} else {
				ApiClient.post(getActivity().getApplicationContext(), "exhibitors/add_favorites", entity, new FavExhibitorResponseHandler());
			}
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the map for the exhibitor's stand once the exhibitor details are loaded. An empty map
	 * id shows a toast instead, and a null bundle makes the tap do nothing.
	 */
	private void openMap() {
		if(mMapBundle != null) {
			if (mMapBundle.getString("mapId").equals("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						"A pindrop for this item will be available once we finalise the maps",
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(getActivity().getBaseContext(), MapActivity.class);
				// "from" is set again to "deal", the value the exhibitor handler already stored,
				// before the bundle becomes the intent extras.
				mMapBundle.putString("from", "deal");
				intent.putExtras(mMapBundle);
				startActivityForResult(intent, MAP_LAUNCH_REQUEST);
			}
		}
	}

	/**
	 * Handles only results from MapActivity: RESULT_OK opens the exhibitor chosen on the map.
	 * Cancelled or other results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MAP_LAUNCH_REQUEST){
			if(resultCode == Activity.RESULT_OK){
				Bundle arguments = new Bundle();
				// The map returns the exhibitor id as a string extra, which is parsed to an int
				// for ExhibitorDetailsFragment.
				arguments.putInt("id", Integer.valueOf(data.getStringExtra("id")));
				UiUtil.replaceFragment(getFragmentManager(), new ExhibitorDetailsFragment(), arguments);
			}
		}
	}
	
	/**
	 * Reuses one progress dialog for every request. A dialog still showing is dismissed and shown
	 * again with the new message, so only one is ever on screen.
	 */
	private void showProgressDialog(String hint) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getSupportActivity());
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(hint);
		mProgressDialog.show();
	}
	
	/**
	 * Does nothing when no dialog was ever created or it is already hidden, so every handler can
	 * call it unconditionally.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Requests the deal's brochure under a progress dialog; displayBrochureDialog may call it
	 * again through its "try again" button.
	 */
	private void requestBrochure() {
		Log.d(TAG, "[requestBrochure]");
		
		// show progress dialog
		showProgressDialog(getResources().getString(R.string.dialog_request_brochure));
		
		// construct the json object to send
		JSONObject jsonBody = new JSONObject();
		try {
			int event_key = getResources().getInteger(R.integer.event_id);
			jsonBody.put("eventKey", event_key);
			jsonBody.put("id", mProductInfo.getDetailId());
			
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonBody.toString());
			ApiClient.post(getActivity().getApplicationContext(), "deals/get_brochure", entity, new BrochureResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts this deal to the cart under a progress dialog; AddToCartResponseHandler updates the
	 * button and the saved cart ids.
	 */
	private void requestAddToCart() {
		Log.d(TAG, "[requestAddToCart] + BEGIN");
		
		// show the progress dialog
		showProgressDialog(getResources().getString(R.string.dialog_request_add_to_cart));
		
		// construct the post object
		JSONObject jsonBody = new JSONObject();
		try {
			int event_key = getResources().getInteger(R.integer.event_id);
			jsonBody.put("eventKey", event_key);
			
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
			
			// The ids go as an array of objects, each holding the id as a string, unlike the
			// favourite calls, which send bare integers.
			JSONArray idsArray = new JSONArray();
			JSONObject idObj = new JSONObject();
			idObj.put("id", mProductInfo.getDetailId());
			idsArray.put(idObj);
			
			jsonBody.put("ids", idsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonBody.toString());
			ApiClient.post(getActivity().getApplicationContext(), "shopping/addToCart", entity, new AddToCartResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "[requestAddToCart] + END");
	}

	/**
	 * Checks the entered postcode, saves it, hides the keyboard and posts the postcode search.
	 * Fewer than 4 characters shows the postcode alert instead, so "300" is refused and "3000"
	 * goes ahead.
	 */
	private void requestSearchPostcode() {
		if(mDeliverEditView!=null){
			Editable editable = mDeliverEditView.getEditableText();
			if(editable!=null){
				String postCode = editable.toString();
				if(postCode!=null){
					// Only the length is checked, so any text of 4 or more characters is saved and
					// sent.
					if (postCode.length() < 4) {
						showPostCodeAlertDialog();
					} else {
						// hide keyboard
				        InputMethodManager imm = (InputMethodManager) getSystemService(getActivity().INPUT_METHOD_SERVICE); 
				        imm.hideSoftInputFromWindow(mDeliverEditView.getWindowToken(), 0); 
				        
						// The postcode is saved before the request, so onViewCreated restores it
						// next time even if the search fails.
						if(mSettingPref!=null){
							SharedPreferences.Editor editor = mSettingPref.edit();
							editor.putString("postCode", postCode);
							Utils.commitOrApplyPref(editor);
						}
						// show progress dialog
						showProgressDialog(getResources().getString(R.string.dialog_request_search_postcode));
						
						// construct the json object to send
						JSONObject jsonBody = new JSONObject();
						try {
							int event_key = getResources().getInteger(R.integer.event_id);
							jsonBody.put("eventKey", event_key);
							
							if(mSettingPref!=null){
								String email = mSettingPref.getString("email", "");
								String password = mSettingPref.getString("password", "");
								JSONObject jsonAuth = new JSONObject();
								jsonAuth.put("email", email);
								jsonAuth.put("password", password);
								jsonBody.put("user", jsonAuth);
							}
							
							jsonBody.put("postCode", postCode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						StringEntity entity = null;
						try {
							entity = new StringEntity(jsonBody.toString());
							ApiClient.post(getActivity().getApplicationContext(), "shopping/postcodeSearch", entity, new SearchPostCodeResponseHandler());
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Posts the deal-details request for mId; GetDealDetailsResponseHandler starts every later
	 * load from its response.
	 */
	private void requestProductDetail() {
		Log.d(TAG, "[requestProductDetail]");
		
		JSONObject jsonBody = new JSONObject();
		
		try {
			int event_key = getResources().getInteger(R.integer.event_id);
			jsonBody.put("eventKey", event_key);
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
			// Sends mId from the arguments, which is 0 when no "id" argument was given.
			jsonBody.put("id", mId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonBody.toString());
			ApiClient.post(getActivity().getApplicationContext(), "deals/get_details", entity, new GetDealDetailsResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the reviews request for the deal. It is called from the details handler only after the
	 * response's id is stored in mProductInfo.
	 */
	private void requestProductReviews() {
		Log.d(TAG, "[requestProductReviews]");

		JSONObject jsonBody = new JSONObject();
		
		try {
			int event_key = getResources().getInteger(R.integer.event_id);
			jsonBody.put("eventKey", event_key);
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
			// Uses the detail id parsed from the details response, not mId.
			jsonBody.put("id", mProductInfo.getDetailId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonBody.toString());
			ApiClient.post(getActivity().getApplicationContext(), "deals/getProductReview", entity, new GetProductReviewResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the exhibitor-details request; it relies on the details handler having set the
	 * exhibitor id first.
	 */
	private void requestExhibitorDetail() {
		Log.d(TAG, "[requestExhibitorDetail]");
		
		JSONObject jsonBody = new JSONObject();
		
		try {
			int event_key = getResources().getInteger(R.integer.event_id);
			jsonBody.put("eventKey", event_key);
			if(mSettingPref!=null){
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject jsonAuth = new JSONObject();
				jsonAuth.put("email", email);
				jsonAuth.put("password", password);
				jsonBody.put("user", jsonAuth);
			}
			// Sends the id as the string stored by GetDealDetailsResponseHandler.
			jsonBody.put("id", mExhibitorInfo.getExhibitorId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonBody.toString());
			ApiClient.post(getActivity().getApplicationContext(), "exhibitors/get_details", entity, new GetExhibitorDetailsResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the user pick one of several matching addresses; the dialog gets the same list instance
	 * that the search handler keeps.
	 */
	private void showPostCodeChooseDialog(ArrayList<ShippingAddressInfo> shippingAddressList) {
		PostCodeDialogFragment dialog = new PostCodeDialogFragment(shippingAddressList);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		dialog.show(ft);
	}
	
	/**
	 * Opens the review dialog with the deal id and name, the stored email and the event key. The
	 * email is null only when preferences were never opened, and an empty string when none was
	 * saved.
	 */
	private void showAddReviewDialog() {
		String email = null;
		if(mSettingPref!=null){
			email = mSettingPref.getString("email", "");
		}
		ReviewDialogFragment dialog = new ReviewDialogFragment(mProductInfo.getDetailId(), mProductInfo.getDetailName(), email, String.valueOf(getResources().getInteger(R.integer.event_id)));
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		dialog.show(ft);
	}
	
	/**
	 * Tells the user a 4-digit postcode is needed; it is shown when requestSearchPostcode gets
	 * fewer than 4 characters.
	 */
	private void showPostCodeAlertDialog() {
		AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle("Postcode Required")
			.setMessage("Please enter your 4 digit postcode above to request a quote.")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		alert.show();
	}
	
	/**
	 * On failure the button gets the out label and is disabled, with no dialog. On success only
	 * the confirmation dialog is shown, because the handler already styled the button.
	 */
	private void displayAddToCartDialog(boolean failed) {
		if(failed) {
			mAddToCartBtn.setText(R.string.button_out_cart);
			mAddToCartBtn.setEnabled(false);
			mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
		} else {
			AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_add_to_cart_success_title)
				.setMessage(R.string.dialog_add_to_cart_success_text)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			alert.show();
		}
	}

	/**
	 * A failed request gets a dialog whose positive button calls requestBrochure again, with a new
	 * progress dialog and request. A successful one gets a plain confirmation.
	 */
	private void displayBrochureDialog(boolean failed) {
		if(failed) {
			AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_brochure_failure_title)
				.setMessage(R.string.dialog_brochure_failure_text)
				.setPositiveButton(R.string.com_try_again, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying starts a full new request, and the answer comes back through a
						// new BrochureResponseHandler.
						requestBrochure();
					}
				})
				.setNegativeButton(R.string.com_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			alert.show();
		} else {
			AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_brochure_success_title)
				.setMessage(R.string.dialog_brochure_success_text)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			alert.show();
		}
	}

}
