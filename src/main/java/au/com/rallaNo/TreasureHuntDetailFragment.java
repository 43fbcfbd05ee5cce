/*
 * Shows the detail screen for one deal found in a treasure hunt, together with the exhibitor that
 * offers it, and lets the user favourite, share, map, order a brochure for, add to cart or get
 * shipping quotes for it. Every server call goes through ApiClient.post with a JSON body built
 * from the event id resource, and most bodies also carry a user object made from the email and
 * password stored in shared preferences. onViewCreated reads the arguments and starts
 * requestProductDetail. GetDealDetailsResponseHandler fills the shared mProductInfo and
 * mExhibitorInfo, renders them through displayProductDetailResult, and then asks for reviews and
 * for full exhibitor details. Each response handler changes views only while isVisible() is true,
 * and the handlers that showed the shared progress dialog hide it again before that check.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch below handles most of the screen's buttons through this interface. The main
 * image and the more-info button get their own listeners in displayProductDetailResult.
 */
public class TreasureHuntDetailFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "DealDetailsFragment";
	/**
	 * Turns on the extra storage logging in ProductImageLoadTask.
	 */
	private static boolean DEBUG = true;
	
	private LinearLayout mBaseLayout;
	private TextView mTitleTv;
	private RatingBar mRatingBar;
	private ImageView mImageView;
	private ProgressBar mImageProBar;
	private TextView mPriceTv;
	private TextView mSpecPriceTv;
	private TextView mRatingTv;
	private ImageButton mMapBtn;
	private ImageButton mShareBtn;
	private ImageButton mFavBtn;
	private Button mMoreInfoButton;
	private LinearLayout mBrochureBtnContainer;
	private LinearLayout mMapBtnContainer;
	private ImageButton mBrochureBtn;
	private Button mAddToCartBtn;

    private Button mReviewBtn;
    private Button mDesBtn;
    private ViewSwitcher mDesReviewSwitcher;
    private RelativeLayout mDesLayout;
    private TextView mDesTextView;
    private RelativeLayout mReviewLayout;
    private LinearLayout mReviewEmptyView;
    private Button mReviewAddBtn;

    private LinearLayout mProductDeliverView;
    private Button mGetQuoteBtn;
    private EditText mDeliverEditView;
    private TextView mDeliverHintView;
    private RelativeLayout mDeliverFastest;
    private RelativeLayout mDeliverCheapest;

    private LinearLayout mExhibitorContainer;
	private TextView mExhibitorTitleView;
	private TextView mExhibitorStandView;
	private ImageView mExhibitorImageView;
    private Button mExhibitorMapBtn;
    private Button mExhibitorFavBtn;
    private Button mExhibitorShareBtn;
	
	/**
	 * Created up front and then filled in place by the response handlers. onViewCreated seeds its
	 * detail id from the arguments, and GetDealDetailsResponseHandler later replaces it with the
	 * id string the server returns.
	 */
	private ProductInfo mProductInfo = new ProductInfo();
	/**
	 * Sent as dealListID in the details request and in the favourite request. When it is non-empty
	 * and the screen was opened from a scan, it triggers an immediate favourite call.
	 */
	private String mTreasureHuntId;
	/**
	 * Raw scan-mode argument; isTreasureHuntFromScan treats only "1", ignoring case, as true.
	 */
	private String mTreasureHuntScanMode;
	/**
	 * Filled twice: partly from the "exhibitor" block of the deal details, then fully by
	 * GetExhibitorDetailsResponseHandler, which overwrites the same fields.
	 */
	private ExhibitorInfo mExhibitorInfo = new ExhibitorInfo();
    private ArrayList<ReviewInfo> mReviewInfoList = new ArrayList<ReviewInfo>();
    /**
     * Rebuilt on each successful postcode search. One match goes straight to a quote; more than
     * one goes to the chooser dialog.
     */
    private ArrayList<ShippingAddressInfo> mShippingAddressList = new ArrayList<ShippingAddressInfo>();
    /**
     * Options from the latest quote. Entry 0 fills the fastest row and entry 1 fills the cheapest
     * row; any further entries are not shown.
     */
    private ArrayList<ShippingDeliverInfo> mShippingDeliverInfo = new ArrayList<ShippingDeliverInfo>();
	/**
	 * Integer deal id from the arguments. It is sent as "id" in the details, rating and favourite
	 * requests, while reviews, cart, brochure and quote requests use mProductInfo's string id
	 * instead.
	 */
	private int mId;
	private String specialDealListId;
	
	/**
	 * A single dialog shared by the cart, brochure, postcode and quote requests.
	 * showProgressDialog reuses it, so only one progress message is ever on screen.
	 */
	private ProgressDialog mProgressDialog;
	private SharedPreferences mSettingPref;

	/**
	 * Set in displayProductDetailResult to the number of images still to fetch. Each
	 * ProductImageLoadTask decrements it, and the spinner stays up until it reaches zero.
	 */
	private int mNumberOfImagesLeftToDownload;

	/**
	 * Stays null until exhibitor details arrive, so openMap does nothing before then.
	 */
	private Bundle mMapBundle;
	
	/**
	 * Analytics parameters. They start with email, event key and source, gain deal and exhibitor
	 * fields from the details response, and are then logged with FlurryAgent.
	 */
	private Map<String, String> mParameters;
	private View mExhibitorMapBtn_container;

    private int mHalfPadding;
    private int mStandPadding;

    /**
     * Product ids already added to the cart, read from the "cart_ids" preference. It may be null
     * when nothing has been stored yet.
     */
    private Set<String> mCartIdSet;
	

	public TreasureHuntDetailFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_treasurehunt_detail, container, false);
		
		mBaseLayout = (LinearLayout)view.findViewById(R.id.deal_details_linearlayout);

		mTitleTv = (TextView)view.findViewById(R.id.product_detail_title_textview);
		mRatingBar = (RatingBar)view.findViewById(R.id.product_detail_ratingline_ratingbar);
		mImageView = (ImageView)view.findViewById(R.id.dealImageView);
		mImageProBar = (ProgressBar)view.findViewById(R.id.dealImageProgressBar);
		mPriceTv = (TextView)view.findViewById(R.id.product_detail_price_text_first);
		mSpecPriceTv = (TextView)view.findViewById(R.id.product_detail_price_text_two);
		mRatingTv = (TextView)view.findViewById(R.id.product_detail_ratingline_review);
		mMapBtn = (ImageButton)view.findViewById(R.id.buttonMap);
		mShareBtn = (ImageButton)view.findViewById(R.id.buttonShare);
		mFavBtn = (ImageButton)view.findViewById(R.id.buttonFound);
		// Looked up through mBaseLayout rather than the root view, so that layout must contain the
		// button.
		mMoreInfoButton = (Button)mBaseLayout.findViewById(R.id.buttonRequestMoreInfo);
		mBrochureBtnContainer = (LinearLayout)view.findViewById(R.id.buttonBrochure_container);
		mMapBtnContainer = (LinearLayout)view.findViewById(R.id.buttonMap_container);
		mBrochureBtn = (ImageButton)view.findViewById(R.id.buttonBrochure);
		mAddToCartBtn = (Button)view.findViewById(R.id.btn_add_to_card);
        // The add-to-cart, review, description and quote buttons get listeners now. The map, share
        // and brochure buttons are bound only in displayProductDetailResult, so taps on them
        // before the details load do nothing.
        mAddToCartBtn.setOnClickListener(this);
        mReviewBtn = (Button)view.findViewById(R.id.product_detail_review_btn);
        mReviewBtn.setOnClickListener(this);
        mDesBtn = (Button)view.findViewById(R.id.product_detail_des_btn);
        mDesBtn.setOnClickListener(this);
        // The description tab starts selected and the switcher starts on child 0, the description
        // layout. onClick relies on this pairing when it compares getCurrentView.
        mDesBtn.setSelected(true);
        mDesReviewSwitcher = (ViewSwitcher)view.findViewById(R.id.product_detail_des_review_switcher);
        mDesReviewSwitcher.setDisplayedChild(0);
        mProductDeliverView = (LinearLayout)view.findViewById(R.id.product_detail_deliver_container);

        mDesLayout = (RelativeLayout)view.findViewById(R.id.product_detail_des_layout);
        mDesTextView = (TextView)view.findViewById(R.id.product_detail_des_textview);

        mReviewLayout = (RelativeLayout)view.findViewById(R.id.product_detail_review_layout);
        mReviewEmptyView = (LinearLayout)view.findViewById(R.id.product_detail_review_empty);
        mReviewAddBtn = (Button)view.findViewById(R.id.product_detail_review_add_btn);
        mReviewAddBtn.setOnClickListener(this);

        mGetQuoteBtn = (Button)view.findViewById(R.id.product_detail_get_quote_btn);
        mGetQuoteBtn.setOnClickListener(this);
        mDeliverEditView = (EditText)view.findViewById(R.id.product_detail_deliver_editview);
        mDeliverHintView = (TextView)view.findViewById(R.id.product_detail_deliver_hintview);
        mDeliverFastest = (RelativeLayout)view.findViewById(R.id.product_detail_deliver_fastest);
        mDeliverCheapest = (RelativeLayout)view.findViewById(R.id.product_detail_deliver_cheapest);

        mExhibitorContainer = (LinearLayout)view.findViewById(R.id.exhibitor_detail_container);
		mExhibitorTitleView = (TextView)view.findViewById(R.id.exhibitor_title_name_view);
        // The exhibitor title and image are clickable from creation, and their click handler
        // parses mExhibitorInfo's id.
        mExhibitorTitleView.setOnClickListener(this);
		mExhibitorStandView = (TextView)view.findViewById(R.id.exhibitor_title_stand_view);
		mExhibitorImageView = (ImageView)view.findViewById(R.id.exhibitor_detail_imageview);
		mExhibitorImageView.setOnClickListener(this);
        mExhibitorMapBtn = (Button)view.findViewById(R.id.exhibitor_detail_button_map);
        mExhibitorFavBtn = (Button)view.findViewById(R.id.exhibitor_detail_button_fav);
        mExhibitorShareBtn = (Button)view.findViewById(R.id.exhibitor_detail_button_share);
		mExhibitorMapBtn_container = view.findViewById(R.id.exhibitor_detail_button_map_container);

		// Preferences are loaded here, before onViewCreated reads them for the email, postcode,
		// cart ids and action bar title.
		mSettingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        // Pixel sizes resolved from dimension resources for the current screen density.
        mHalfPadding = getResources().getDimensionPixelSize(R.dimen.half_padding);
        mStandPadding = getResources().getDimensionPixelSize(R.dimen.standard_padding);

		return view;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		Log.d(TAG, "[onViewCreated] + BEGIN");
		// A fresh map on every view creation, so parameters from an earlier visit do not carry
		// over into the analytics event.
		mParameters = new HashMap<String, String>();
		mParameters.clear();

		if (mSettingPref != null) {
			// A missing email is recorded as an empty string rather than left out.
			String email = mSettingPref.getString("email", "");
			mParameters.put("Email", email);
		}
		mParameters.put("Event Key", ""+getResources().getInteger(R.integer.event_id));
		mParameters.put("Tracked Object", "Deal");

        if (mSettingPref != null) {
            // Pre-fills the postcode field with the value that requestSearchPostcode saved on an
            // earlier successful 4-character entry.
            String postCode = mSettingPref.getString("postCode", null);
            if (!TextUtils.isEmpty(postCode)) {
                mDeliverEditView.setText(postCode);
            }
        }

        if(mSettingPref != null){
            // Android requires that a string set returned by getStringSet not be modified, which
            // is why AddToCartResponseHandler copies it before adding an id.
            mCartIdSet = mSettingPref.getStringSet("cart_ids", null);
        }

        // The action bar title comes from the stored treasureName, and "Product" is used when none
        // is stored.
        String thName = mSettingPref.getString("treasureName", null);
        if (thName == null) {
            thName = "Product";
        }

		((MainFragmentActivity)getActivity()).setActionBarTitle(thName);
		((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
		((MainFragmentActivity)getActivity()).hideExtraButtons();
		
		// The caller must supply arguments, because bun is dereferenced without a check. The
		// "product_title" key is read even when "id" is absent.
		Bundle bun = getArguments(); 
		if(bun.containsKey("id")){
			if(bun.containsKey("source")){
				mParameters.put("Source", bun.getString("source"));
			}
			mId = bun.getInt("id");
			mProductInfo.setDetailId(String.valueOf(mId));
			mTreasureHuntId = bun.getString("treasureHuntId");
			mTreasureHuntScanMode = bun.getString("treasureHunt_scan_mode");
			// When a hunt id is present and the screen came from a scan, the item is posted as
			// found straight away. In scan mode addOrRemoveFavDeal always chooses add_favorites,
			// whatever the favourite flag holds.
			if (!TextUtils.isEmpty(mTreasureHuntId) && isTreasureHuntFromScan()) {
				addOrRemoveFavDeal(mTreasureHuntId);
			}
			specialDealListId = bun.getString("specialDealListId");
		}
		String titleName = bun.getString("product_title");
		Log.d(TAG, "[onViewCreated] titleName = "+titleName);
		// Shows the title passed in by the caller so the header is filled before the network
		// reply; displayProductDetailResult overwrites it with the server name if that name is
		// non-empty.
		if(!TextUtils.isEmpty(titleName) && mTitleTv != null)
			mTitleTv.setText(titleName);
		
		// Starts the chain: deal details, then display, then reviews and exhibitor details.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonMap:
		// Both map buttons share one path. openMap needs mMapBundle, which exists only after
		// exhibitor details arrive.
		case R.id.exhibitor_detail_button_map:
			openMap();
			break;
		
		case R.id.buttonShare:
			shareProduct();
			break;
		
		case R.id.buttonBrochure:
			requestBrochure();
			break;
		
		case R.id.btn_add_to_card:
			requestAddToCart();
			break;

        case R.id.product_detail_des_btn:
            // The switcher has two children, description and review. Each tab moves it only when
            // the other child is showing, so repeated taps on the same tab cannot step past the
            // intended page.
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

        case R.id.product_detail_review_add_btn:
            Log.d(TAG, "[onClick] product_detail_review_add_btn");
            showAddReviewDialog();
            break;

        case R.id.product_detail_get_quote_btn:
            requestSearchPostcode();
            break;

		case R.id.exhibitor_detail_imageview:
		case R.id.exhibitor_title_name_view:
			// Opens the exhibitor screen for this deal's exhibitor and tags the source as "Deal
			// Detail View" for its analytics.
			Bundle bun = new Bundle();
			bun.putInt("id", Integer.parseInt(mExhibitorInfo.getExhibitorId()));
			bun.putString("source", "Deal Detail View");

			android.support.v4.app.Fragment nextFragment = new ExhibitorDetailsFragment();
			nextFragment.setArguments(bun);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, nextFragment);
			// Replaces this fragment in the shared container and adds the change to the back
			// stack, so Back returns to this deal.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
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
	 * Returns true only for a non-null mode equal to "1", ignoring case; null and any other value
	 * give false.
	 */
	private boolean isTreasureHuntFromScan() {
		return (mTreasureHuntScanMode != null && mTreasureHuntScanMode.equalsIgnoreCase("1"));
	}

	/**
	 * Copies mProductInfo and mExhibitorInfo into the views. It runs only from
	 * GetDealDetailsResponseHandler after both have been parsed, so the fields it reads are
	 * already set.
	 */
	private void displayProductDetailResult() {
		String titleName = mProductInfo.getDetailName();
		if(!TextUtils.isEmpty(titleName)){
			mTitleTv.setText(titleName);
		}

		int rating = mProductInfo.getRating();
		mRatingBar.setRating(rating);

		// The rating count appears in parentheses, for example 12 ratings gives "(12)".
		mRatingTv.setText("("+mProductInfo.getNumberRatings()+")");

		/* Check if images are local, otherwise download images */
		if(mProductInfo.getImages() != null && !mProductInfo.getImages().isEmpty() ) {
			boolean[] needToDownload = new boolean[mProductInfo.getImages().size()];

			int imageListSize = mProductInfo.getImages().size();
			// The listener captures the id and image count now, so the full-screen viewer gets the
			// list size known at this moment.
			mImageView.setOnClickListener(new ImageOnClickListener(mProductInfo.getDetailId(), imageListSize));
			for(int i = 0; i < imageListSize; i++) {
				needToDownload[i] = true;

				Bitmap bmp = StorageUtilities.getImageFromExternalStorage(StorageUtilities.getAppExternalStoragePath(getActivity()) + mProductInfo.getDetailId() + "_" + i + "_large.png");
				if(bmp != null) {
					needToDownload[i] = false;
					// A cached first image is shown at once and the spinner is hidden. Cached
					// images at other indexes are only marked as not needing a download.
					if(i == 0) {
						//display the first thumb image
						mImageView.setImageBitmap(bmp);
						mImageView.setVisibility(View.VISIBLE);
						mImageProBar.setProgress(0);
						mImageProBar.setVisibility(View.GONE);
					}
				}
			}

			// The counter is set before any task starts, because each task decrements it in
			// onPostExecute. For example, three images with only image 1 cached gives a count of 2
			// and two tasks.
			mNumberOfImagesLeftToDownload = 0;
			for(int i = 0; i < imageListSize; i++) {
				if(needToDownload[i]) {
					mNumberOfImagesLeftToDownload++;
				}
			}

			if(mNumberOfImagesLeftToDownload > 0) {
				for(int i = 0; i < imageListSize; i++) {
					if(needToDownload[i]) {
						ProductImageLoadTaskInputs taskInputs = new ProductImageLoadTaskInputs();
						taskInputs.rowId = i;
						taskInputs.imgUrl = mProductInfo.getImages().get(i);
						// Uses the same name pattern as the cache lookup above, so a later visit
						// finds the saved file.
						taskInputs.imageFilename = ""+mProductInfo.getDetailId()+"_"+i+"_large.png";

						new ProductImageLoadTask(taskInputs).execute();
					}
				}
			}
		}
		else {
			// With no image list, the default thumbnail is shown and the spinner is hidden.
			mImageView.setImageResource(R.drawable.default_deal_large_thumb);
			mImageProBar.setProgress(0);
			mImageProBar.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
		}

		double rrpPrice = 0;
		String price = mProductInfo.getPrice();
		try {
		   // A null or non-numeric price throws inside the try and leaves the value at 0, which
		   // the branches below treat as no price.
		   rrpPrice = Double.parseDouble(price);
		} catch(Exception e) {}

		String priceText = mProductInfo.getPriceText();

		double dealPrice = 0;
		String specialPrice = mProductInfo.getSpecialPriceText();
		try {
			dealPrice = Double.parseDouble(specialPrice);
		} catch(Exception e) {}
		
		// The "#.00" pattern always prints two decimals and has no forced leading zero, so 12.5
		// becomes "12.50" and 0.5 becomes ".50".
		DecimalFormat df = new DecimalFormat("#.00");
		// With both prices set, the deal price is the main figure and the second line shows
		// priceText or the saving. For example, RRP 100 and deal 79.5 give "$79.50" and "Save
		// $20.50".
		if((rrpPrice > 0) && (dealPrice > 0)) {
			//both RRP and Deal price available
			mPriceTv.setText("$"+df.format(dealPrice));
			if(!TextUtils.isEmpty(priceText)) {
	            mSpecPriceTv.setText(priceText);
			}
			else {
				mSpecPriceTv.setText("Save $"+ df.format(rrpPrice - dealPrice));
			}
		}

		if((rrpPrice > 0) && (dealPrice == 0)) {
			//only RRP price available
			mPriceTv.setText("$"+df.format(rrpPrice));
			
			if(!TextUtils.isEmpty(priceText)) {
	            mSpecPriceTv.setText(priceText);
			}
		}

		// With no prices, mPriceTv is left untouched. A deal price with no RRP matches none of the
		// three branches, so it leaves both price views as they were.
		if((rrpPrice == 0) && (dealPrice == 0)) {
			//No prices are listed...
			if(!TextUtils.isEmpty(priceText)) {
	            mSpecPriceTv.setText(priceText);
			}
		}

		Integer dealHasBrochure = mProductInfo.getHasBrochure();
		// A value of 1 shows the brochure button and binds its click, 0 hides the container, and
		// any other value leaves the layout default.
		if(dealHasBrochure == 1) {
			mBrochureBtnContainer.setVisibility(View.VISIBLE);
			mBrochureBtn.setOnClickListener(this);
		}
		else if(dealHasBrochure == 0) {
			mBrochureBtnContainer.setVisibility(View.GONE);
		}

		mMapBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);

		// The found or not-found drawable is picked from the favourite flag; any positive value
		// counts as found.
		if(mProductInfo.getIsFavorite() > 0) {
			mFavBtn.setBackgroundResource(R.drawable.button_found);
		}
		else {
			mFavBtn.setBackgroundResource(R.drawable.button_not_found);
		}

		/* Only display Add to Cart button control if hide_add_to_cart_control == false AND deal type == sellable */
		String type = mProductInfo.getDetailType();
		// The cart and delivery controls appear only when the hide preference is false and the
		// type equals "sellable", ignoring case. Otherwise the more-info button opens the form URL
		// when that URL is non-empty.
		if((mSettingPref.getBoolean("hide_add_to_cart_control", false) == false) && (type.equalsIgnoreCase("sellable") == true)) {
			mMoreInfoButton.setVisibility(View.GONE);
			mAddToCartBtn.setVisibility(View.VISIBLE);

            mProductDeliverView.setVisibility(View.VISIBLE);
		}
		else {
			mAddToCartBtn.setVisibility(View.GONE);

            mProductDeliverView.setVisibility(View.GONE);
			final String mWebsiteUrl = mProductInfo.getFormurl();
			if(!mWebsiteUrl.equals("")) {
				mMoreInfoButton.setVisibility(View.VISIBLE);
				mMoreInfoButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// "fit" is passed as true to WebFragment together with the form URL.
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
			}
			else {
				mMoreInfoButton.setVisibility(View.GONE);
			}
		}
		// A positive stock whose id is already in the stored cart set shows the in-cart label,
		// disabled. A stock of 0 shows the out label, disabled. A negative stock leaves the button
		// unchanged.
		if(mProductInfo.getStock() > 0){
			if(mCartIdSet != null && !mCartIdSet.isEmpty() && mCartIdSet.contains(mProductInfo.getDetailId())){
				mAddToCartBtn.setText(R.string.button_in_cart);
				mAddToCartBtn.setEnabled(false);
				mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
			}
		}else if(mProductInfo.getStock() == 0){
			mAddToCartBtn.setText(R.string.button_out_cart);
			mAddToCartBtn.setEnabled(false);
			mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
		}

        /* Description */
        String descriptionValue = mProductInfo.getDescription();
        mDesTextView.setText(descriptionValue);


        /* Exhibitor details */
        if(TextUtils.isEmpty(mExhibitorInfo.getExhibitorId())){
        	mExhibitorContainer.setVisibility(View.GONE);
        }else{
        	mExhibitorContainer.setVisibility(View.VISIBLE);
        	String exhibitorName = mExhibitorInfo.getExhibitorName();
        	mExhibitorTitleView.setText(exhibitorName);
        	String exhibitorStand = mExhibitorInfo.getExhibitorStand();
        	if(TextUtils.isEmpty(exhibitorStand)){
        		mExhibitorStandView.setVisibility(View.GONE);
        	}else{
        		((MainFragmentActivity)getActivity()).showMapButton();
        		mExhibitorStandView.setVisibility(View.VISIBLE);
        		mExhibitorStandView.setText(getResources().getString(R.string.cart_detail_stand_prefix) + exhibitorStand);
        	}
        	// A placeholder is set first, and the first exhibitor image replaces it only if the
        	// download returns a bitmap.
        	mExhibitorImageView.setImageResource(R.drawable.default_exhibitor);
        	if(mExhibitorInfo.getExhibitorImages() != null && mExhibitorInfo.getExhibitorImages().size() > 0) {
        		new ExhibitorImageLoadTask().execute(mExhibitorInfo.getExhibitorImages().get(0));
        	}
        	mExhibitorMapBtn.setOnClickListener(this);
        	mExhibitorShareBtn.setOnClickListener(this);
        	mExhibitorFavBtn.setOnClickListener(this);
        }
	}
	
	/**
	 * Opens the full-screen image display for a deal. It acts only when the host activity is a
	 * MainFragmentActivity.
	 */
	private class ImageOnClickListener implements View.OnClickListener {
		private String mDealId;
		private int mNumberOfImages;
		
		public ImageOnClickListener(String dealId, int numberOfImages) {
			mDealId = dealId;
			mNumberOfImages = numberOfImages;
		}

		@Override
		public void onClick(View v) {
			Activity activity = (Activity)getActivity();
			if(activity instanceof MainFragmentActivity) {
				((MainFragmentActivity)activity).showImageDisplay(mDealId, mNumberOfImages);
			}
		}
	}
	
	/* Class to download an image using an AsyncTask, display a progress spinner
	 * until completed, then display downloaded image.
	 */
	private class ProductImageLoadTask extends AsyncTask <Void, Void, Bitmap> {
		/**
		 * Holds the row index, the URL and the cache file name for one image download.
		 */
		public ProductImageLoadTaskInputs mInputs;

		public ProductImageLoadTask(ProductImageLoadTaskInputs inputs) {
			mInputs = inputs;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread for every task, so the main image stays hidden until the last
			// download finishes.
			mImageProBar.setVisibility(View.VISIBLE);
			mImageProBar.setProgress(1);
			mImageView.setVisibility(View.GONE);
		}

		@Override
		protected Bitmap doInBackground(Void... nada) {
			String imgUrl = mInputs.imgUrl;
			// Runs off the UI thread. A failed download returns null and skips saving.
			Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
			if(bmp != null) {
				Uri.parse(imgUrl);
				String imgFileName = mInputs.imageFilename;

				// Save freshly downloaded image to local storage
				if(DEBUG) Log.d(TAG, "...saving freshly downloaded image to local storage...imgFileName: "+imgFileName);
				Log.d(TAG, "Statues of Storage System :"+StorageUtilities.isExternalStorageCurrentlyWritable());
				// The result of the save is only logged. A failed save means the image is
				// downloaded again on the next visit.
				if(StorageUtilities.saveImageToExternalStorage(getActivity(), "", imgFileName, bmp) == true) {
					if(DEBUG) Log.d(TAG, "...successfully saved freshly downloaded image to local external storage...");
				}
				else {
					if(DEBUG) Log.d(TAG, "...FAILED to save freshly downloaded image to local storage!");
				}
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Only row 0 is put into the main image view; the other rows are fetched just to fill
			// the cache for the full-screen viewer.
			if(isVisible()) {
				if(mInputs.rowId == 0) {
					mImageView.setImageBitmap(result);
				}
			}

			// The counter drops even when the fragment is not visible, so it stays matched to the
			// number of finished tasks. For example, with 2 pending, the first finish leaves 1 and
			// the spinner stays, and the second makes it 0 and the image appears.
			mNumberOfImagesLeftToDownload--;
			if((mNumberOfImagesLeftToDownload <= 0) && (isVisible())) {
				mImageView.setVisibility(View.VISIBLE);
				mImageProBar.setProgress(0);
				mImageProBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Plain holder for one download: which image, where to fetch it and under what cache name.
	 */
	private class ProductImageLoadTaskInputs {
		String imgUrl = null;
		String imageFilename = null;
		int rowId = 0;
	}

    /**
     * Posts deals/get_details again, without a dealListID, only to refresh the rating. The
     * eventKey is added only while the fragment is attached, because getResources needs the host.
     */
    public void UpdateRating() {
        JSONObject obj = new JSONObject();
        try {
            if (isAdded()) {
                obj.put("eventKey", getResources().getInteger(R.integer.event_id));
            }
            if(mSettingPref != null) {
                String email = mSettingPref.getString("email", "");
                String password = mSettingPref.getString("password", "");
                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                obj.put("user", user);
            }
            obj.put("id", mId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpEntity entity = new StringEntity(obj.toString());
            ApiClient.post(getActivity().getApplicationContext(), "deals/get_details", entity,
                    new UpdateRatingResponseHandler());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Updates the rating text and bar from the "deal" block and re-enables the favourite and share
     * buttons whether or not the server flagged an error.
     */
    private class UpdateRatingResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "GetDealDetailsResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            if(isVisible()) {

                try {
                    JSONObject jObj = null;
                    boolean error = response.getBoolean("error");
                    if(error == false) {
                        jObj = response.getJSONObject("deal");
                        // The count is written as "Rated N times", unlike the "(N)" form used in
                        // displayProductDetailResult.
                        mRatingTv.setText("Rated " + jObj.getInt("numberRatings") + " times");
                        mRatingBar.setRating(jObj.getInt("rating"));
                    }

                } catch(JSONException e) {
                    e.printStackTrace();
                }

                mFavBtn.setEnabled(true);
                mShareBtn.setEnabled(true);
            }
        }

        @Override
        public void onFailure(Throwable arg0, String arg1) {
            Log.e(TAG, "[onFailure] "+arg0.toString());

            if (isVisible()) {
                mFavBtn.setEnabled(true);
                mShareBtn.setEnabled(true);
                new AlertDialog.Builder(getActivity())
                        .setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Nothing to do
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * The body carries this deal's integer id in an "ids" array and the hunt id as dealListID.
     */
    private void addOrRemoveFavDeal(String treasureHuntId) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("eventKey", getResources().getInteger(R.integer.event_id));
            if(mSettingPref != null) {
                String email = mSettingPref.getString("email", "");
                String password = mSettingPref.getString("password", "");
                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                obj.put("user", user);
            }

            JSONArray idsArray = new JSONArray();
            idsArray.put(mId);
            obj.put("ids", idsArray);
            obj.put("dealListID", treasureHuntId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpEntity entity = new StringEntity(obj.toString());
            // Removes the deal only when it is already a favourite and the screen was not opened
            // from a scan; every other case adds it. FavProductResponseHandler applies the same
            // test to decide which way to flip the local state.
            if (mProductInfo.getIsFavorite() > 0 && !isTreasureHuntFromScan()) {
                ApiClient.post(getActivity().getApplicationContext(), "deals/remove_favorites", entity, new FavProductResponseHandler());
            } else {
                ApiClient.post(getActivity().getApplicationContext(), "deals/add_favorites", entity, new FavProductResponseHandler());
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

	/**
	 * The button is disabled before posting. Both success and failure in
	 * FavExhibitorResponseHandler re-enable it, which blocks double taps while a request is in
	 * flight.
	 */
	private void addOrRemoveFavExhibitor() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("eventKey", getResources().getInteger(R.integer.event_id));
			if(mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				obj.put("user", user);
			}

			JSONArray idsArray = new JSONArray();
			// The exhibitor id is sent as a number, so it must parse as an integer.
			idsArray.put(Integer.parseInt(mExhibitorInfo.getExhibitorId()));
			obj.put("ids", idsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity entity = new StringEntity(obj.toString());
			mExhibitorFavBtn.setEnabled(false);
			// The choice between add and remove follows the exhibitor's current favourite flag;
			// the handler flips that flag only on success.
			if(mExhibitorInfo.getIsFavorite() > 0) {
				ApiClient.post(getActivity().getApplicationContext(), "exhibitors/remove_favorites", entity,
						new FavExhibitorResponseHandler());
			} else {
				ApiClient.post(getActivity().getApplicationContext(), "exhibitors/add_favorites", entity,
						new FavExhibitorResponseHandler());
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

    public void showAddReviewSuccessDialog() {
        Log.d(TAG, "[showAddReviewSuccessDialog]");

    }

    /**
     * Public entry for a quote on one chosen address. SearchPostCodeResponseHandler calls it when
     * exactly one address matches. It shows the progress dialog, which GetQuoteResponseHandler
     * hides.
     */
    public void requestGetQuote(ShippingAddressInfo shippingAddressInfo) {
        Log.d(TAG, "[requestGetQuote]");

        /* Show Progress Dialog */
        showProgressDialog(getResources().getString(R.string.dialog_request_get_shipping_quote));

        JSONObject obj = new JSONObject();
        try {
            obj.put("region_id", shippingAddressInfo.getRegion_id());
            obj.put("city", shippingAddressInfo.getCity());
            obj.put("id", mProductInfo.getDetailId());
            obj.put("productPage", 1);
            if(mSettingPref != null) {
                String email = mSettingPref.getString("email", "");
                String password = mSettingPref.getString("password", "");
                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                obj.put("user", user);
            }
            obj.put("eventKey", getResources().getInteger(R.integer.event_id));
            // The country is always "AU", and productPage is fixed at 1.
            obj.put("country_id", "AU");
            obj.put("postCode", shippingAddressInfo.getPostcode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpEntity entity = new StringEntity(obj.toString());
            ApiClient.post(getActivity().getApplicationContext(), "shopping/getShippingQuote", entity,
                    new GetQuoteResponseHandler(shippingAddressInfo));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    private void showAddReviewDialog() {
        // email stays null when preferences were never loaded, and is passed on to the review
        // dialog as null in that case.
        String email = null;
        if(mSettingPref != null) {
            email = mSettingPref.getString("email", "");
        }
        ReviewDialogFragment fragment = new ReviewDialogFragment(mProductInfo.getDetailId(),
                mProductInfo.getDetailName(), email, String.valueOf(getResources().getInteger(R.integer.event_id)));
        fragment.show(getSupportFragmentManager().beginTransaction());
    }

    /**
     * Lets the user pick among several matching addresses when the postcode search returns more
     * than one.
     */
    private void showPostCodeChooseDialog(ArrayList<ShippingAddressInfo> mAddressList) {
        PostCodeDialogFragment postCodeDialogFragment = new PostCodeDialogFragment(mAddressList);
        postCodeDialogFragment.show(getSupportFragmentManager().beginTransaction());
    }

	/**
	 * Handles both the found-in-scan flow and the normal favourite toggle for this deal.
	 */
	private class FavProductResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavProductResponseHandler";
		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] "+response.toString());

			if(isVisible()) {
				try {
					boolean error = response.getBoolean("error");
					if (!error) {

						// A "left" field means the hunt progress is reported. "0" shows the
						// completion message; any other value is shown as is, so "3" gives "Only 3
						// more to go!".
						if (response.has("left")) {
							String numberOfItemToFind = response.getString("left");
							if (numberOfItemToFind.equalsIgnoreCase("0")) {
								new AlertDialog.Builder(getActivity())
										.setTitle("Congratulations!")
										.setMessage(getResources().getString(R.string.treasure_hunt_complete_message))
										.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//Nothing to do
												dialog.dismiss();
											}
										})
										.create()
										.show();
							} else {
								new AlertDialog.Builder(getActivity())
										.setTitle("Product Found")
										.setMessage(String.format("You have found an item! Only %s more to go!", numberOfItemToFind))
										.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//Nothing to do
												dialog.dismiss();
											}
										})
										.create()
										.show();
							}
						}

						// Mirrors the request's choice. It clears the flag and removes the deal
						// from the global "deals" favourites, keyed by its Integer id, or sets the
						// flag and stores a summary row under that key.
						if (mProductInfo.getIsFavorite() > 0 && !isTreasureHuntFromScan()) {
							mProductInfo.setIsFavorite(0);
							// update favorites
							Map ids = (Map) Globals.getInstance().getMyFavourite().get("deals");
							ids.remove(Integer.valueOf(mProductInfo.getDetailId()));

							mFavBtn.setBackgroundResource(R.drawable.button_not_found);
						} else {
							mProductInfo.setIsFavorite(1);
							//update favorites
							Map<String, Object> row = new HashMap<String, Object>();
							row.put("id", Integer.valueOf(mProductInfo.getDetailId()));
							row.put("name", mProductInfo.getDetailName());
							row.put("price", mProductInfo.getPrice());
							row.put("priceText", mProductInfo.getPriceText());
							row.put("rating", mProductInfo.getRating());
							row.put("thumbImage", mProductInfo.getThumb());
							Map favourites = (Map) Globals.getInstance().getMyFavourite().get("deals");
							favourites.put((Integer) row.get("id"), row);

							mFavBtn.setBackgroundResource(R.drawable.button_found);
						}
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable arg0, String arg1) {
			Log.e(TAG, "[onFailure] "+arg0.toString());

			if (isVisible()) {
				new AlertDialog.Builder(getActivity()).setTitle("Alert")
						.setMessage("No internet connection. Please check and try again.")
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//Nothing to do
								dialog.dismiss();
							}
						}).create().show();
			}
		}
	}

    /**
     * Parses the matching addresses for the entered postcode and decides whether a quote can be
     * requested directly.
     */
    private class SearchPostCodeResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "SearchPostCodeResponseHandler";
        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] "+response.toString());

            /* Dismiss Progress Dialog */
            hideProgressDialog();

            if(isVisible()) {
                try {
                    boolean error = response.getBoolean("error");
                    JSONArray jArray = null;
                    if (!error) {
                        jArray = response.getJSONArray("shippingAddress");
                        mShippingAddressList.clear();
                        for (int i = 0; i < jArray.length(); ++i) {
                                JSONObject jObj = jArray.getJSONObject(i);
                                ShippingAddressInfo shippingAddressInfo = new ShippingAddressInfo();
                                shippingAddressInfo.setPostcode(jObj.getString("postcode"));
                                shippingAddressInfo.setRegion_id(jObj.getString("region_id"));
                                shippingAddressInfo.setCity(jObj.getString("city"));
                                shippingAddressInfo.setState(jObj.getString("state"));
                                shippingAddressInfo.setFulltext(jObj.getString("fulltext"));

                                mShippingAddressList.add(shippingAddressInfo);
                        }
                        // An empty result shows nothing, exactly one match requests a quote at
                        // once, and two or more open the chooser.
                        if (!mShippingAddressList.isEmpty()) {
                            if (mShippingAddressList.size() == 1) {
                                requestGetQuote(mShippingAddressList.get(0));
                            } else {
                                showPostCodeChooseDialog(mShippingAddressList);
                            }
                        }
                    } else {
                        Log.e(TAG, "no data");
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable arg0, String arg1) {
            Log.e(TAG, "[onFailure] "+arg0.toString());

            /* Dismiss Progress Dialog */
            hideProgressDialog();

            if (isVisible()) {
                new AlertDialog.Builder(getActivity()).setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Nothing to do
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

	/**
	 * Flips the exhibitor favourite after a successful add or remove and keeps the global
	 * "exhibitors" favourites map in step.
	 */
	private class FavExhibitorResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavExhibitorResponseHandler";
		@Override
		public void onSuccess(JSONObject response) {
			// Re-enabled first, outside the visibility check, to undo the disable made in
			// addOrRemoveFavExhibitor.
			mExhibitorFavBtn.setEnabled(true);
			Log.i(TAG, "[onSuccess] "+response.toString());

			if(isVisible()) {
				try {
					boolean error = response.getBoolean("error");
					if (!error) {

						// Sets the button icon, label and colour for the new state. Both branches
						// key the global map by the Integer form of the id, while the stored row
						// keeps the id as a String.
						if (mExhibitorInfo.getIsFavorite() > 0) {
							mExhibitorInfo.setIsFavorite(0);
							// update favorites
							mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_normal, 0, 0, 0);
							mExhibitorFavBtn.setText("Favourite");
							mExhibitorFavBtn.setTextColor(Color.parseColor("#333333"));
							Map favourites = (Map) Globals.getInstance().getMyFavourite().get("exhibitors");
							favourites.remove(Integer.valueOf(mExhibitorInfo.getExhibitorId()));
						} else {
							mExhibitorInfo.setIsFavorite(1);
							mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_selected, 0, 0, 0);
							mExhibitorFavBtn.setText("Favourited");
							mExhibitorFavBtn.setTextColor(Color.parseColor("#ffc000"));
							//update favorites
							Map<String, Object> row = new HashMap<String, Object>();
							row.put("id", mExhibitorInfo.getExhibitorId());
							row.put("name", mExhibitorInfo.getExhibitorName());
							row.put("stand", mExhibitorInfo.getExhibitorStand());

							Map favourites = (Map) Globals.getInstance().getMyFavourite().get("exhibitors");
							favourites.put(Integer.valueOf(mExhibitorInfo.getExhibitorId()), row);
						}
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Sends the one-argument failure into the two-argument form, so both failure paths
		 * re-enable the button and alert the user.
		 */
		@Override
		public void onFailure(Throwable arg0) {
			onFailure(arg0, (String) null);
		}

		@Override
		public void onFailure(Throwable arg0, String arg1) {
			mExhibitorFavBtn.setEnabled(true);
			Log.e(TAG, "[onFailure] "+arg0.toString());

			if (isVisible()) {
				new AlertDialog.Builder(getActivity()).setTitle("Alert")
						.setMessage("No internet connection. Please check and try again.")
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//Nothing to do
								dialog.dismiss();
							}
						}).create().show();
			}
		}
	}

    /**
     * The exhibitor share passes an empty image URL to the share dialog; the deal share below
     * passes one.
     */
    private void shareExhibitor() {
        Map<String, Object> mInput = new HashMap<String, Object>();
        mInput.put("type", "exhibitor");
        mInput.put("exhibitorName", mExhibitorInfo.getExhibitorName());
        mInput.put("websiteUrl", mExhibitorInfo.getWebsiteUrl());
        mInput.put("exhibitionName", getResources().getString(R.string.app_name_long));
        mInput.put("id", mExhibitorInfo.getExhibitorId());
        mInput.put("shareName", mExhibitorInfo.getExhibitorName());

        FragmentManager fm = getSupportFragmentManager();
        ShareDialogFragment shareDialog = new ShareDialogFragment(mInput, "", "Exhibitor");
        shareDialog.show(fm, "fragment_share_exhibitor_dialog");
    }

    /**
     * The share passes the cached path of image 0 and the first remote image URL, or "" when the
     * deal has no images.
     */
    private void shareProduct() {
        Map<String, Object> mInput = new HashMap<String, Object>();
        mInput.put("type", "deal");
        mInput.put("name", mProductInfo.getDetailName());
        mInput.put("websiteUrl", mProductInfo.getWebsiteUrl());
        mInput.put("exhibitionName", getResources().getString(R.string.app_name_long));
        mInput.put("id", mProductInfo.getDetailId());
        mInput.put("shareName", mProductInfo.getDetailName());
        mInput.put("initialCachedImage", StorageUtilities.getAppExternalStoragePath(getActivity()) + mProductInfo.getDetailId() + "_0_large.png");

        FragmentManager fm = getSupportFragmentManager();
        ShareDialogFragment shareDialog = new ShareDialogFragment(mInput,
                mProductInfo.getImages().size() > 0 ? mProductInfo.getImages().get(0) : "", "Product");
        shareDialog.show(fm, "fragment_share_product_dialog");

    }

	/**
	 * Does nothing until GetExhibitorDetailsResponseHandler has built mMapBundle. It marks the
	 * bundle as coming from "deal" before starting MapActivity.
	 */
	private void openMap() {
		if(mMapBundle != null) {
			Intent intent = new Intent(getActivity().getBaseContext(), MapActivity.class);
			mMapBundle.putString("from", "deal");
			intent.putExtras(mMapBundle);
			startActivity(intent);
		}
	}

	/* Code to show / hide Progress Dialog */
	private void showProgressDialog(String progressTitle) {
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getSupportActivity());
		}
		else if(mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(progressTitle);
		mProgressDialog.show();
	}

	/**
	 * Does nothing when the dialog was never created or is already hidden.
	 */
	private void hideProgressDialog() {
		if((mProgressDialog != null) && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	//--------------------------------------------------------------------------------------------
	//
	// REQUESTS
	// ** requestProductDetail **
	private void requestProductDetail() {
		Log.d(TAG, "[requestProductDetail]");

		JSONObject obj = new JSONObject();
		try {
			obj.put("eventKey", getResources().getInteger(R.integer.event_id));
			if(mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				String dealListID = mTreasureHuntId;

				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
                obj.put("dealListID", dealListID);
				obj.put("user", user);
			}

			obj.put("id", mId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity entity = new StringEntity(obj.toString());
			ApiClient.post(getActivity().getApplicationContext(), "deals/get_details", entity,
					new GetDealDetailsResponseHandler());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

    // ** requestProductReviews **
    private void requestProductReviews() {
        Log.d(TAG, "[requestProductReviews]");

        JSONObject obj = new JSONObject();
        try {
            obj.put("eventKey", getResources().getInteger(R.integer.event_id));
            if(mSettingPref != null) {
                String email = mSettingPref.getString("email", "");
                String password = mSettingPref.getString("password", "");

                JSONObject user = new JSONObject();
                user.put("email", email);
                user.put("password", password);
                obj.put("user", user);
            }

            obj.put("id", mProductInfo.getDetailId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            HttpEntity entity = new StringEntity(obj.toString());
            ApiClient.post(getActivity().getApplicationContext(), "deals/getProductReview", entity,
                    new GetProductReviewResponseHandler());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    // ** requestExhibitorDetail **
	private void requestExhibitorDetail() {
		Log.d(TAG, "[requestExhibitorDetail]");

		JSONObject obj = new JSONObject();
		try {
			obj.put("eventKey", getResources().getInteger(R.integer.event_id));
			if(mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");

				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				obj.put("user", user);
			}

			obj.put("id", mExhibitorInfo.getExhibitorId());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity entity = new StringEntity(obj.toString());
			ApiClient.post(getActivity().getApplicationContext(), "exhibitors/get_details", entity,
					new GetExhibitorDetailsResponseHandler());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	// ** requestAddToCart **
	private void requestAddToCart() {
		Log.d(TAG, "[requestAddToCart] + BEGIN");

		/* Show Progress Dialog */
		showProgressDialog(getResources().getString(R.string.dialog_request_add_to_cart));

		JSONObject obj = new JSONObject();
		try {
			obj.put("eventKey", getResources().getInteger(R.integer.event_id));
			if(mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");

				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				obj.put("user", user);
			}

			// Unlike the favourite calls, the cart "ids" array holds objects of the form {"id":
			// ...} rather than bare numbers.
			JSONArray idsArray = new JSONArray();
			JSONObject idObj = new JSONObject();
			idObj.put("id", mProductInfo.getDetailId());
			idsArray.put(idObj);
			obj.put("ids", idsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity entity = new StringEntity(obj.toString());
			ApiClient.post(getActivity().getApplicationContext(), "shopping/addToCart", entity,
					new AddToCartResponseHandler());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		Log.d(TAG, "[requestAddToCart] + END");
	}

    // ** requestSearchPostcode **
    private void requestSearchPostcode() {
        if (mDeliverEditView != null && mDeliverEditView.getEditableText() != null) {
            String postCode = mDeliverEditView.getEditableText().toString();
            // Only a 4-character entry goes ahead: "2000" proceeds, while "200" or "20000" do
            // nothing and give no message.
            if (postCode != null && postCode.length() == 4) {

                if (mSettingPref != null) {
                    // The postcode is saved before the request, so it is pre-filled next time even
                    // if the search fails.
                    SharedPreferences.Editor editor = mSettingPref.edit();
                    editor.putString("postCode", postCode);
                    Utils.commitOrApplyPref(editor);
                }

                /* Show Progress Dialog */
                showProgressDialog(getResources().getString(R.string.dialog_request_search_postcode));

                JSONObject obj = new JSONObject();
                try {
                    obj.put("eventKey", getResources().getInteger(R.integer.event_id));
                    if(mSettingPref != null) {
                        String email = mSettingPref.getString("email", "");
                        String password = mSettingPref.getString("password", "");

                        JSONObject user = new JSONObject();
                        user.put("email", email);
                        user.put("password", password);
                        obj.put("user", user);
                    }

                    obj.put("postCode", postCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    HttpEntity entity = new StringEntity(obj.toString());
                    ApiClient.post(getActivity().getApplicationContext(), "shopping/postcodeSearch", entity,
                            new SearchPostCodeResponseHandler());
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

	// --------------------------------------------------------------------------------------------
	//
	// HANDLERS / DIALOGS

	// ** GetExhibitorDetailsResponseHandler **
	private class GetExhibitorDetailsResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetExhibitorDetailsResponseHandler";
		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] "+response.toString());
			if(isVisible()) {
				try {
					JSONObject jObj = null;
					JSONArray jArray = null;
					
					boolean error = response.getBoolean("error");
					if(error == false) {
						jObj = response.getJSONObject("exhibitor");
						mExhibitorInfo.setExhibitorId(jObj.getString("id"));
						mExhibitorInfo.setExhibitorStand(jObj.getString("stand"));
						mExhibitorInfo.setExhibitorName(jObj.getString("name"));
						mExhibitorInfo.setDescription(jObj.getString("description"));
						mExhibitorInfo.setWebsiteUrl(jObj.getString("websiteUrl"));
						mExhibitorInfo.setIsFavorite(jObj.getInt("isFavorite"));
						mExhibitorInfo.setBrochure(jObj.getInt("brochure"));
						mExhibitorInfo.setExhibitorMapY(jObj.getString("mapY"));
						mExhibitorInfo.setExhibitorMapX(jObj.getString("mapX"));
						mExhibitorInfo.setIsPremium(jObj.getInt("isPremium"));
						mExhibitorInfo.setIsAcceptingNewsletter(jObj.getInt("isAcceptingNewsletter"));
						mExhibitorInfo.setIsSubscribedToNewsletter(jObj.getInt("isSubscribedToNewsletter"));

						jArray = jObj.getJSONArray("images");
						ArrayList<String> exhibitorImageList = new ArrayList<String>();
						for(int i = 0; i < jArray.length(); i++) {
							String imageUrl = jArray.getString(i);
							exhibitorImageList.add(imageUrl);
						}
						mExhibitorInfo.setExhibitorImages(exhibitorImageList);

						// The favourited branch also changes the label and colour. The other
						// branch changes only the icon and keeps the layout's text.
						if(mExhibitorInfo.getIsFavorite() > 0) {
							mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_selected, 0, 0, 0);
                            mExhibitorFavBtn.setText("Favourited");
                            mExhibitorFavBtn.setTextColor(Color.parseColor("#ffc000"));
						}
						else {
							mExhibitorFavBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fav_normal, 0, 0, 0);
						}
						
						// map related
						mMapBundle = new Bundle();
		        		mMapBundle.putString("stand", mExhibitorInfo.getExhibitorStand());
		        		mMapBundle.putString("id", mExhibitorInfo.getExhibitorId());
		        		mMapBundle.putString("xCord", mExhibitorInfo.getExhibitorMapX());
		        		mMapBundle.putString("yCord", mExhibitorInfo.getExhibitorMapY());
		        		mMapBundle.putString("name", mExhibitorInfo.getExhibitorName());
						mMapBundle.putString("mapId", jObj.getString("map_ids"));
						mMapBundle.putString("from", "deal");
						
						// The map is offered only when the x coordinate is not "0", "" or
						// "0.000000". For example, "12.5" shows both map containers, while
						// "0.000000" hides them and clears the activity's map button.
						if( !(mMapBundle.getString("xCord").equals("0") || mMapBundle.getString("xCord").equals("") || mMapBundle.getString("xCord").equals("0.000000")) ) {
							((MainFragmentActivity)getActivity()).showMapButton(mMapBundle);
							mExhibitorMapBtn_container.setVisibility(View.VISIBLE);
                            mMapBtnContainer.setVisibility(View.VISIBLE);
						}
						else {
							((MainFragmentActivity)getActivity()).clearMapButton();
							mExhibitorMapBtn_container.setVisibility(View.GONE);
                            mMapBtnContainer.setVisibility(View.GONE);
						}
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable arg0, String arg1) {
			Log.e(TAG, "[onFailure] "+arg0.toString());

			if (isVisible()) {
				new AlertDialog.Builder(getActivity()).setTitle("Alert")
						.setMessage("No internet connection. Please check and try again.")
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//Nothing to do
								dialog.dismiss();
							}
						}).create().show();
			}
		}
	}

	// ** GetDealDetailsResponseHandler **
	private class GetDealDetailsResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "GetDealDetailsResponseHandler";
		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] "+response.toString());
			
			if(isVisible()) {
				try {
					JSONObject jObj = null;
					JSONArray jArray = null;

					boolean error = response.getBoolean("error");
					if(error == false) {
						
						jObj = response.getJSONObject("exhibitor");
						mExhibitorInfo.setExhibitorId(jObj.getString("id"));
						mExhibitorInfo.setExhibitorStand(jObj.getString("stand"));
						mExhibitorInfo.setExhibitorName(jObj.getString("name"));
						mExhibitorInfo.setExhibitorMapX(jObj.getString("mapX"));
						mExhibitorInfo.setExhibitorMapY(jObj.getString("mapY"));
						
						jArray = jObj.getJSONArray("images");
						ArrayList<String> exhibitorImageList = new ArrayList<String>();
						for(int i = 0; i < jArray.length(); i++) {
							String imageUrl = jArray.getString(i);
							exhibitorImageList.add(imageUrl);
						}
						mExhibitorInfo.setExhibitorImages(exhibitorImageList);

						jObj = response.getJSONObject("deal");
						mProductInfo.setDetailId(jObj.getString("id"));
						mProductInfo.setDetailName(jObj.getString("name"));
						mProductInfo.setFormurl(jObj.getString("formurl"));
						mProductInfo.setPrice(jObj.getString("price"));
						mProductInfo.setPriceText(jObj.getString("priceText"));
						mProductInfo.setSpecialPriceText(jObj.getString("specialPriceText"));
						mProductInfo.setDetailType(jObj.getString("type"));
						mProductInfo.setStock(jObj.getInt("stock"));
						mProductInfo.setDescription(jObj.getString("description"));
						// numberRatings is the only optional field and defaults to 0; every other
						// key must be present.
						mProductInfo.setNumberRatings(jObj.has("numberRatings")?jObj.getInt("numberRatings"): 0);
						mProductInfo.setIsFavorite(jObj.getInt("isFavorite"));
						mProductInfo.setRating(jObj.getInt("rating"));
						mProductInfo.setWebsiteUrl(jObj.getString("websiteUrl"));
						mProductInfo.setHasBrochure(jObj.getInt("brochure"));
				        mParameters.put("Deal ID", mProductInfo.getDetailId());
				        mParameters.put("Deal Name", mProductInfo.getDetailName());
				        mParameters.put("Exhibitor ID", mExhibitorInfo.getExhibitorId());
				        mParameters.put("Exhibitor Name", mExhibitorInfo.getExhibitorName());
				        mParameters.put("Exhibitor Stand", mExhibitorInfo.getExhibitorStand());
				        // The analytics event fires only after the deal and exhibitor fields have
				        // been added to the parameters.
				        FlurryAgent.logEvent("Deal Details Page", mParameters);

						jArray = jObj.getJSONArray("images");
						ArrayList<String> imageList = new ArrayList<String>();
						for(int i = 0; i < jArray.length(); i++) {
							String imageUrl = jArray.getString(i);
							imageList.add(imageUrl);
						}
						mProductInfo.setImages(imageList);

						// The order matters: the display needs both info objects filled, and
						// requestExhibitorDetail needs the exhibitor id set above.
						displayProductDetailResult();
                        requestProductReviews();
						requestExhibitorDetail();
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable arg0, String arg1) {
			Log.e(TAG, "[onFailure] "+arg0.toString());
			
			if (isVisible()) {
				new AlertDialog.Builder(getActivity()).setTitle("Alert")
						.setMessage("No internet connection. Please check and try again.")
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		}
	}

    // ** GetProductReviewResponseHandler **
    private class GetProductReviewResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "GetProductReviewResponseHandler";
        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] "+response.toString());

        }

        @Override
        public void onFailure(Throwable arg0, String arg1) {
            Log.e(TAG, "[onFailure] "+arg0.toString());

            if (isVisible()) {
                new AlertDialog.Builder(getActivity()).setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Nothing to do
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

	/**
	 * Downloads the first exhibitor image in the background. A null bitmap leaves the placeholder
	 * in place.
	 */
	private class ExhibitorImageLoadTask extends AsyncTask <String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(String... nada) {
			return ImageDownloader.downloadBitmap(nada[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if(isVisible()) {
				if(bitmap != null)
					mExhibitorImageView.setImageBitmap(bitmap);
			}
		}
	}

	// ** AddToCartResponseHandler **
	private class AddToCartResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "AddToCartResponseHandler";
		@Override
		public void onSuccess(JSONObject response) {
			// Calls the base handler, then hides the progress dialog before the visibility check.
			super.onSuccess(response);

			/* Dismiss Progress Dialog */
			hideProgressDialog();

			Log.i(TAG, "[onSuccess] "+response.toString());
			if(isVisible()) {
				try {
					boolean error = response.getBoolean("error");
					if(error == false) {
						if(mAddToCartBtn != null) {
							mAddToCartBtn.setText(R.string.button_in_cart);
							mAddToCartBtn.setEnabled(false);
							mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
						}

                        if(mSettingPref != null){
                            Set<String> storedCartIds = mSettingPref.getStringSet("cart_ids",null);
                            // The stored set is copied into a new HashSet, or a new empty set is
                            // made, and the id is added to the copy. The key is removed and
                            // committed before the new set is stored.
                            mCartIdSet = storedCartIds != null ? new HashSet<String>(storedCartIds) : new HashSet<String>();
                            mCartIdSet.add(mProductInfo.getDetailId());
                            SharedPreferences.Editor editor = mSettingPref.edit();
                            editor.remove("cart_ids");
                            Utils.commitOrApplyPref(editor);
                            editor.putStringSet("cart_ids",mCartIdSet);
                            Utils.commitOrApplyPref(editor);
                        }
					}
					// Called for both outcomes: success shows a confirmation, while an error flag
					// switches the button to the out label.
					displayAddToCartDialog(error);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable arg0, String arg1) {
			super.onFailure(arg0, arg1);

			/* Dismiss Progress Dialog */
			hideProgressDialog();

			Log.e(TAG, "[onFailure] "+arg0.toString());

			if (isVisible()) {
				new AlertDialog.Builder(getActivity()).setTitle("Alert")
						.setMessage("No internet connection. Please check and try again.")
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//Nothing to do
								dialog.dismiss();
							}
						}).create().show();
			}
		}
	}

    // ** GetQuoteResponseHandler **
    private class GetQuoteResponseHandler extends JsonHttpResponseHandler {
        /**
         * Keeps the chosen address so the hint can name its city and postcode.
         */
        private static final String TAG = "GetQuoteResponseHandler";
        private ShippingAddressInfo shippingAddressInfo;
        public GetQuoteResponseHandler(ShippingAddressInfo shippingAddressInfo) {
            this.shippingAddressInfo = shippingAddressInfo;
        }
        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] "+response.toString());

            /* Dismiss Progress Dialog */
            hideProgressDialog();

            if(isVisible()) {
                try {
                    JSONArray jArray = null;
                    JSONObject jObj = null;

                    boolean error = response.getBoolean("error");
                    if (!error) {
                        // Only the first quote is read. Its "shipping" entries replace
                        // mShippingDeliverInfo.
                        jArray = response.getJSONArray("quotes");
                        jObj = jArray.getJSONObject(0);
                        JSONArray shippingArray = jObj.getJSONArray("shipping");

                        mShippingDeliverInfo.clear();
                        for (int i = 0; i < shippingArray.length(); i++) {
                            JSONObject object = shippingArray.getJSONObject(i);
                            ShippingDeliverInfo shippingDeliverInfo = new ShippingDeliverInfo();
                            shippingDeliverInfo.setShippingType(object.getString("shippingType"));
                            shippingDeliverInfo.setShippingLength(object.getString("shippingLength"));
                            shippingDeliverInfo.setShippingCost(object.getString("shippingCost"));
                            mShippingDeliverInfo.add(shippingDeliverInfo);
                        }
                        /** Display delivery info **/
                        if (!mShippingDeliverInfo.isEmpty()) {

                            for (int i = 0; i < mShippingDeliverInfo.size(); i++) {
                                ShippingDeliverInfo deliverInfo = mShippingDeliverInfo.get(i);

                                if (mDeliverHintView != null) {
                                    // The same hint is set on every pass of the loop, for example
                                    // "Shipping Options for Sydney 2000".
                                    String deliveHint = "Shipping Options for " + shippingAddressInfo.getCity() + " " + shippingAddressInfo.getPostcode();
                                    mDeliverHintView.setText(deliveHint);
                                }
                                // Costs are shown as US currency, so "9.5" gives "$9.50", and an
                                // empty or null cost shows "$0.00".
                                NumberFormat currentFormatUS = NumberFormat.getCurrencyInstance(Locale.US);
                                // Index 0 fills and shows the fastest row and index 1 fills and
                                // shows the cheapest row. The rows are not hidden when fewer
                                // options come back.
                                if (i == 0 && mDeliverFastest != null) {
                                    mDeliverFastest.setVisibility(View.VISIBLE);
                                    TextView fastTypeText = (TextView) mDeliverFastest.findViewById(R.id.product_detail_deliver_fastest_type);
                                    fastTypeText.setText(deliverInfo.getShippingType());

                                    TextView fastLengthText = (TextView) mDeliverFastest.findViewById(R.id.product_detail_deliver_fastest_length);
                                    fastLengthText.setText(deliverInfo.getShippingLength());

                                    TextView fastCostText = (TextView) mDeliverFastest.findViewById(R.id.product_detail_deliver_fastest_cost);
                                    String costString = deliverInfo.getShippingCost();
                                    float costValue = 0;
                                    if (costString != null && !TextUtils.isEmpty(costString)) {
                                        costValue = Float.parseFloat(costString);
                                    }
                                    fastCostText.setText(currentFormatUS.format(costValue));
                                }
                                if (i == 1 && mDeliverCheapest != null) {
                                    mDeliverCheapest.setVisibility(View.VISIBLE);
                                    TextView cheapTypeText = (TextView) mDeliverCheapest.findViewById(R.id.product_detail_deliver_cheapest_type);
                                    cheapTypeText.setText(deliverInfo.getShippingType());

                                    TextView cheapLengthText = (TextView) mDeliverCheapest.findViewById(R.id.product_detail_deliver_cheapest_length);
                                    cheapLengthText.setText(deliverInfo.getShippingLength());

                                    TextView cheapCostText = (TextView) mDeliverCheapest.findViewById(R.id.product_detail_deliver_cheapest_cost);
                                    String costString = deliverInfo.getShippingCost();
                                    float costValue = 0;
                                    if (costString != null && !TextUtils.isEmpty(costString)) {
                                        costValue = Float.parseFloat(costString);
                                    }
                                    cheapCostText.setText(currentFormatUS.format(costValue));
                                }
                            }

                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Throwable arg0, String arg1) {
            Log.e(TAG, "[onFailure] "+arg0.toString());

            /* Dismiss Progress Dialog */
            hideProgressDialog();

            if (isVisible()) {
                new AlertDialog.Builder(getActivity()).setTitle("Alert")
                        .setMessage("No internet connection. Please check and try again.")
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Nothing to do
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }


	// ** BrochureResponseHandler **
	private class BrochureResponseHandler extends JsonHttpResponseHandler {
		/**
		 * Shows the brochure outcome dialog on success. Only the one-argument failure is
		 * overridden here, and it logs without alerting the user.
		 */
		private static final String TAG = "BrochureResponseHandler";
		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] "+response.toString());

			/* Dismiss Progress Dialog */
			hideProgressDialog();

			if(isVisible()) {
				try {
					boolean error = response.getBoolean("error");
					displayBrochureDialog(error);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable arg0) {
			arg0.printStackTrace();

			/* Dismiss Progress Dialog */
			hideProgressDialog();

			Log.e(TAG, "[onFailure] "+arg0.toString());
		}
	}

	/**
	 * On failure no dialog appears. The button is set to the out label and disabled, the same look
	 * used for zero stock.
	 */
	private void displayAddToCartDialog(boolean failed) {
		if(failed == false) {
			Dialog alert = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_add_to_cart_success_title)
			.setMessage(R.string.dialog_add_to_cart_success_text)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Nothing to do
					dialog.dismiss();
				}
			})
			.create();
	        alert.show();
		}
		else {
			mAddToCartBtn.setText(R.string.button_out_cart);
			mAddToCartBtn.setEnabled(false);
			mAddToCartBtn.setBackgroundColor(getResources().getColor(R.color.holo_blue_light));
		}
	}

	/**
	 * A failed request offers a try-again button that calls requestBrochure again, which shows the
	 * progress dialog anew.
	 */
	private void displayBrochureDialog(boolean failed) {
		if(failed == false) {
			Dialog alert = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_brochure_success_title)
			.setMessage(R.string.dialog_brochure_success_text)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Nothing to do
					dialog.dismiss();
				}
			})
			.create();
	        alert.show();
		}
		else {
			Dialog alert = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_brochure_failure_title)
			.setMessage(R.string.dialog_brochure_failure_text)
			.setPositiveButton(R.string.com_try_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					requestBrochure();
				}
			})
			.setNegativeButton(R.string.com_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Nothing to do
					dialog.dismiss();
				}
			})
			.create();
	        alert.show();
		}
	}

	// ** requestBrochure **
	private void requestBrochure() {
		Log.d(TAG, "[requestBrochure]");

		/* Show Progress Dialog */
		showProgressDialog(getResources().getString(R.string.dialog_request_brochure));

		JSONObject obj = new JSONObject();
		try {
			obj.put("eventKey", getResources().getInteger(R.integer.event_id));
			obj.put("id", mProductInfo.getDetailId());
			if(mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");

				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				obj.put("user", user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity entity = new StringEntity(obj.toString());
			ApiClient.post(getActivity().getApplicationContext(), "deals/get_brochure", entity,
					new BrochureResponseHandler());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

}
