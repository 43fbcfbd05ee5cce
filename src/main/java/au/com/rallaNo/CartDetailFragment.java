/*
 * Shows the shopping cart as an expandable list of products grouped by exhibitor stand, with a
 * footer for entering a delivery postcode, choosing shipping rates and going to checkout. Cart,
 * grouping and shipping data live in the CartDataMgr singleton. Each server call posts a JSON body
 * through ApiClient, and its own response handler rebuilds that shared data and then redraws the
 * list or the cost footer. The usual order is getCart, then a postcode search, then a shipping
 * quote; after the quote, product rows show rate spinners whose choices feed the delivery total.
 * Settings and the last postcode persist in shared preferences, and thumbnails load in cancellable
 * background tasks backed by an in-memory cache.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import au.com.rallaNo.Logic.CartDataMgr;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.dialog.PostCodeDialogFragment;
import au.com.rallaNo.dialog.QuantityChangeDialogFragment;
import au.com.rallaNo.dialog.QuantityChangeDialogFragmentBase;
import au.com.rallaNo.entity.CartProductInfo;
import au.com.rallaNo.entity.ExhibitorInfo;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.ShippingAddressInfo;
import au.com.rallaNo.entity.ShippingDeliverInfo;
import au.com.rallaNo.util.Utils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnButtonsClickedListener so the quantity dialog can report back; onQuantityClicked
 * makes this fragment the dialog's target before showing it.
 */
public class CartDetailFragment extends Fragment implements QuantityChangeDialogFragmentBase.OnButtonsClickedListener{

	private static final String TAG = "CartDetailFragment";

	private LayoutInflater mLayoutInflater;
	private RelativeLayout mEmptyLayout;
	private ExpandableListView mExpandableListView;
	private ExpandableListAdapter mAdapter;
	private Button mEmptyBtn;
	private TextView mCheckoutHint;
	private TextView mDeliverTitleView;
	private TextView mDeliverHintView;
	private EditText mDeliverEditView;
	private Button mDeliverQuoteBtn;
	private TextView mCostSubText;
	private TextView mCostGSTText;
	private TextView mCostDeliveryText;
	private TextView mCostTotalText;
	private Button mCheckoutBtn;

	/**
	 * The four cost values are reset to zero and recomputed on every updateCostView call, so they
	 * only mirror what the footer currently shows.
	 */
	private float mCostSubValue;
	private float mCostGSTValue;
	private float mCostDeliveryValue;
	private float mCostTotalValue;
	/**
	 * True once a postcode has been quoted or restored from preferences. It decides what the quote
	 * button does, whether checkout proceeds, and whether a cart reload asks for a new quote.
	 */
	private Boolean mIsQuoteExist;

	private ProgressDialog mProgressDialog;
	private SharedPreferences mSettingPref;
	/**
	 * Stays false until the first successful quote. While false, getChildView hides every
	 * delivery-method layout. Nothing in this class sets it back to false.
	 */
	private Boolean mIsDeliverExist = false;

	/**
	 * Thumbnail bitmaps keyed by URL. Only successful downloads are added. The 20 is an initial
	 * capacity, not a size limit.
	 */
	private LinkedHashMap<String, Bitmap> mBitmapCacheMap = new LinkedHashMap<String, Bitmap>(20);

	private Globals myApp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "[onCreateView] + BEGIN");

		// The application object carries the one-shot flag that tells this fragment it was opened
		// from a popup.
		myApp = (Globals)getActivity().getApplication();
		View view = null;
		// When the flag is set, it is cleared and a null view is returned, so this instance shows
		// nothing. mSettingPref is also left unset on this path; it is read only in the inflating
		// branch.
		if(myApp.isCartFragmentFromPopup() == true){
			myApp.setCartFragmentFromPopup(false);
		} else {
			view = inflater.inflate(R.layout.fragment_cart_detail, container, false);
			mSettingPref = getSharedPreferences(getResources().getString(R.string.shared_preferences),
					Context.MODE_PRIVATE);
			Log.d(TAG, "[onCreateView] + END");
		}
		return view;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		Log.d(TAG, "[onViewCreated] + BEGIN");
		// Kept in a field because the footer and every adapter row are inflated through it.
		mLayoutInflater = (LayoutInflater) getLayoutInflater();

		mEmptyLayout = (RelativeLayout)view.findViewById(R.id.empty_layout);
		mEmptyBtn = (Button)view.findViewById(R.id.empty_btn);
		mEmptyBtn.setOnClickListener(mOnClickListener);

		mExpandableListView = (ExpandableListView)view.findViewById(R.id.cart_detail_expandableListView);
		// The footer is attached here, before showCartListView installs an adapter, because older
		// ListView versions accept footer views only before an adapter is set.
		LinearLayout footer = (LinearLayout)mLayoutInflater.inflate(R.layout.cart_detail_footer, null);
		mExpandableListView.addFooterView(footer);

		mDeliverTitleView = (TextView)footer.findViewById(R.id.cart_detail_deliver_title);
		mDeliverHintView = (TextView)footer.findViewById(R.id.cart_detail_deliver_text);
		mDeliverEditView = (EditText)footer.findViewById(R.id.cart_detail_deliver_editview);

		mDeliverQuoteBtn = (Button)footer.findViewById(R.id.cart_detail_deliver_quote_btn);
		mDeliverQuoteBtn.setOnClickListener(mOnClickListener);
		mCostSubText = (TextView)footer.findViewById(R.id.cart_detail_cost_subtotal);
		mCostGSTText = (TextView)footer.findViewById(R.id.cart_detail_cost_gst);
		mCostDeliveryText = (TextView)footer.findViewById(R.id.cart_detail_cost_deliver);
		mCostTotalText = (TextView)footer.findViewById(R.id.cart_detail_cost_order_total);

		mCheckoutBtn = (Button)footer.findViewById(R.id.cart_detail_checkout_btn);
		mCheckoutBtn.setOnClickListener(mOnClickListener);
		// Checkout starts disabled when either hide flag is set. The postcode mode chosen below
		// may change this again.
		mCheckoutBtn.setEnabled(!mSettingPref.getBoolean("hide_price_control", false)
				&& !mSettingPref.getBoolean("hide_add_to_cart_control", false));
		mCheckoutHint = (TextView)footer.findViewById(R.id.cart_detail_checkout_hint);

		// A saved postText means a quote existed before. An empty string is treated like a missing
		// one, and the key is then removed so later starts also open in search mode.
		if (mSettingPref != null ) {
			String mLastPostCodeText = mSettingPref.getString("postText", null);
			if (!TextUtils.isEmpty(mLastPostCodeText)) {
				mIsQuoteExist = true;
				changeToPostcodeExistUI(mLastPostCodeText);
			} else {
				mIsQuoteExist = false;
				SharedPreferences.Editor editor = mSettingPref.edit();
				editor.remove("postText");
				Utils.commitOrApplyPref(editor);
				changeToPostcodeSearchUI();
			}
		}

		// The cart is requested after mIsQuoteExist is set, because GetCartResponseHandler reads
		// that flag to decide whether to re-request a quote.
		requestGetCart(false);
		Log.d(TAG, "[onViewCreated] + END");
	}

	@Override
	public void onStart() {
		super.onStart();
		((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
		((MainFragmentActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.cart_page_title));
		((MainFragmentActivity)getActivity()).hideExtraButtons();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "[onDestroyView] + BEGIN");
		Log.d(TAG, "[onDestroyView] + END");
	}

	// Requests a shipping quote for the cart items
	public void requestGetQuote(ShippingAddressInfo shippingAddressInfo) {
		Log.d(TAG, "[requestGetQuote]");
		// The progress dialog stays up until GetQuoteResponseHandler hides it on success or
		// failure.
		showProgressDialog(getResources().getString(R.string.dialog_request_get_shipping_quote));

		JSONObject jsonObject = new JSONObject();
		try {
			// Every request in this class starts with the event key from resources, plus a user
			// object holding the email and password stored in preferences.
			jsonObject.put("eventKey", getResources().getInteger(R.integer.event_id));
			jsonObject.put("productPage", "0");
			if (mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");

				JSONObject userObject = new JSONObject();
				userObject.put("email", email);
				userObject.put("password", password);

				jsonObject.put("user", userObject);
			}

			// The quote covers every product currently in CartDataMgr, sent as a flat array of
			// product id strings.
			JSONArray idsArray = new JSONArray();
			ArrayList<CartProductInfo> cartProductList = CartDataMgr.getInstance().getProductList();

			for (CartProductInfo cartProductInfo : cartProductList) {
				String id = cartProductInfo.getId();
				idsArray.put(id);
			}

			jsonObject.put("ids", idsArray);
			String region_id = null;
			String city = null;
			String state = null;
			String postCode = null;
			String fulltext = null;

			// A caller-supplied address wins. With null, the address saved by earlier searches and
			// quotes is read back from preferences.
			if (shippingAddressInfo != null) {
				region_id = shippingAddressInfo.getRegion_id();
				state = shippingAddressInfo.getState();
				city = shippingAddressInfo.getCity();
				postCode = shippingAddressInfo.getPostcode();
				fulltext = shippingAddressInfo.getFulltext();
			} else {
				region_id = mSettingPref.getString("region_id", null);
				city = mSettingPref.getString("city", null);
				state = mSettingPref.getString("state", null);
				postCode = mSettingPref.getString("postCode", null);
				fulltext = mSettingPref.getString("postText", null);

				// An address object is rebuilt from the stored values so that the response handler
				// can persist the same fields whichever source was used.
				shippingAddressInfo = new ShippingAddressInfo();
				shippingAddressInfo.setRegion_id(region_id);
				shippingAddressInfo.setCity(city);
				shippingAddressInfo.setState(state);
				shippingAddressInfo.setPostcode(postCode);
				shippingAddressInfo.setFulltext(fulltext);
			}

			// With org.json, putting a null value removes the key. So a field missing from
			// preferences is left out of the request rather than sent as null.
			jsonObject.put("region_id", region_id);
			jsonObject.put("city", city);
			jsonObject.put("country_id", "AU");
			jsonObject.put("postCode", postCode);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity entity = new StringEntity(jsonObject.toString());
			// The handler is given the address so that it can store it only after the server
			// accepts the quote.
			ApiClient.post(getActivity().getApplicationContext(), "shopping/getShippingQuote", entity,
					new GetQuoteResponseHandler(shippingAddressInfo));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a quote response into per-house rate lists and product-to-house links in CartDataMgr,
	 * then redraws the list and totals using that address.
	 */
	private class GetQuoteResponseHandler extends JsonHttpResponseHandler {
		private final static String TAG = "GetQuoteResponseHandler";

		ShippingAddressInfo shippingAddressInfo;
		public GetQuoteResponseHandler(ShippingAddressInfo addressInfo) {
			this.shippingAddressInfo = addressInfo;
		}

		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] " + response.toString());
			//handle the shipping quote response data
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			try {
				// A missing "error" key throws JSONException, which is only printed; in that case
				// no data or UI changes.
				boolean isError = response.getBoolean("error");
				if (!isError) {
					mIsQuoteExist = true;
					// postText, city, region_id and state are saved here. postCode was already
					// stored by requestSearchPostcode, and requestGetQuote(null) reads all five
					// back later.
					SharedPreferences.Editor editor = mSettingPref.edit();
					editor.putString("postText", shippingAddressInfo.getFulltext());
					editor.putString("city", shippingAddressInfo.getCity());
					editor.putString("region_id", shippingAddressInfo.getRegion_id());
					editor.putString("state", shippingAddressInfo.getState());
					Utils.commitOrApplyPref(editor);

					// All three house structures are cleared first so that houses or links from a
					// previous quote do not survive into this one.
					CartDataMgr.getInstance().clearDeliverMap();
					CartDataMgr.getInstance().clearProductHouseMap();
					CartDataMgr.getInstance().clearHouseList();

					// Every key other than "error" is a house id whose object holds "rates"
					// (method, price, value entries) and "items" (product id strings).
					Iterator<?> iters = response.keys();

					while (iters.hasNext()) {
						String houseId = (String) iters.next();
						if (houseId.equalsIgnoreCase("error")) {
							iters.remove();
						} else {
							CartDataMgr.getInstance().addHouseList(houseId);
							JSONObject jsonObject = response.getJSONObject(houseId);
							JSONArray ratesArray = jsonObject.getJSONArray("rates");
							// One rate list is built per house and the same list instance is
							// stored for every product in that house.
							ArrayList<ShippingDeliverInfo> deliverRates = new ArrayList<ShippingDeliverInfo>();

							for (int i = 0; i < ratesArray.length(); i++) {
								JSONObject object = ratesArray.getJSONObject(i);
								ShippingDeliverInfo shippingDeliverInfo = new ShippingDeliverInfo();
								shippingDeliverInfo.setRateMethod(object.getString("method"));
								shippingDeliverInfo.setRatePrice(object.getString("price"));
								shippingDeliverInfo.setRateValue(object.getString("value"));
								deliverRates.add(shippingDeliverInfo);
							}

							JSONArray itemArray = jsonObject.getJSONArray("items");
							for (int i = 0; i < itemArray.length(); i++) {
								// The cast requires each item to be a JSON string. A number there
								// would throw ClassCastException, which the JSONException catch
								// does not handle.
								String itemId = (String) itemArray.get(i);
								CartDataMgr.getInstance().addDeliverInfo(itemId, deliverRates);
								CartDataMgr.getInstance().addProductHouse(itemId, houseId);
							}

							Log.d(TAG, "[onSuccess] mCartDeliverMap = " + CartDataMgr.getInstance().getDeliverMap());
							Log.d(TAG, "[onSuccess] mCartProductHouseMap = " + CartDataMgr.getInstance().getProductHouseMap());
						}
					}


					// Sets mIsDeliverExist and collapses then re-expands each group so that child
					// rows redraw with their delivery layouts.
					refreshListWithDeliverInfo();

					// mIsQuoteExist was set at the start of this branch, so this always switches
					// the footer to show the quoted address.
					if (mIsQuoteExist) {
						changeToPostcodeExistUI(shippingAddressInfo.getFulltext());
					}

					// The cost map may still be empty at this point. Spinner selections recorded
					// while the rows redraw call updateCostView again, and the delivery line
					// follows them.
					updateCostView();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			// Every transport failure, whatever its cause, shows the same no-connection alert once
			// the progress dialog is gone.
			Log.e(TAG, "[onFailure] " + e.toString());
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle("Alert")
			.setMessage("No internet connection. Please check and try again.")
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			alert.show();
		};
	}

	/**
	 * Puts the footer into postcode-entry mode. Checkout is disabled and the stored postText is
	 * dropped, so restarting the screen also opens in this mode.
	 */
	private void changeToPostcodeSearchUI() {
		Log.d(TAG, "[changeToPostcodeSearchUI] + BEGIN");

		mDeliverTitleView.setText(getResources().getString(R.string.cart_detail_deliver_option_title_search));
		mDeliverEditView.setVisibility(View.VISIBLE);
		String mLastPostCode = mSettingPref.getString("postCode", null);
		// The last searched postcode pre-fills the field. When there is none, only composing text
		// is cleared, and any typed text stays.
		if (!TextUtils.isEmpty(mLastPostCode)) {
			mDeliverEditView.setText(mLastPostCode);
		} else {
			mDeliverEditView.clearComposingText();
		}

		mDeliverHintView.setText(getResources().getString(R.string.cart_detail_deliver_option_text_search));
		mDeliverQuoteBtn.setText(getResources().getString(R.string.button_label_get_quote));
		mCheckoutHint.setVisibility(View.VISIBLE);
		mCheckoutBtn.setEnabled(false);

		// Clearing the flag makes the next quote-button press run a postcode search instead of
		// switching modes again.
		mIsQuoteExist = false;
		SharedPreferences.Editor editor = mSettingPref.edit();
		editor.remove("postText");
		Utils.commitOrApplyPref(editor);
		Log.d(TAG, "[changeToPostcodeSearchUI] + END");
	}

	/**
	 * Puts the footer into quoted mode: the edit box is hidden, the quoted address is shown
	 * highlighted, and the button becomes a change-postcode action.
	 */
	private void changeToPostcodeExistUI(String LastPostCodeText) {
		Log.d(TAG, "[changeToPostcodeExistUI] +  BEGIN");

		mDeliverTitleView.setText(getResources().getString(R.string.cart_detail_deliver_option_title_exist));

		mDeliverEditView.setVisibility(View.GONE);

		String mTverPrefix = getResources().getString(R.string.cart_detail_deliver_option_text_exist);
		// Colour and bold cover only the address after the prefix. For example, with a
		// 10-character prefix and the text "3000 CITY", both spans run from index 10 to the end.
		SpannableString spannableString = new SpannableString(mTverPrefix + LastPostCodeText);
		ForegroundColorSpan spancolor = new ForegroundColorSpan(getResources().getColor(R.color.highlight_blue));
		spannableString.setSpan(spancolor, mTverPrefix.length(),
				spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		StyleSpan span = new StyleSpan(android.graphics.Typeface.BOLD);
		spannableString.setSpan(span, mTverPrefix.length(), spannableString.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		mDeliverHintView.setText(spannableString);
		mDeliverQuoteBtn.setText(getResources().getString(R.string.button_label_change_postcode));
		mCheckoutHint.setVisibility(View.GONE);
		// Checkout uses the same hide-flag rule as in onViewCreated, so a quote alone does not
		// enable it when prices or add-to-cart are hidden.
		mCheckoutBtn.setEnabled(!mSettingPref.getBoolean("hide_price_control", false)
				&& !mSettingPref.getBoolean("hide_add_to_cart_control", false));
		Log.d(TAG, "[changeToPostcodeExistUI] + END");
	}

	/**
	 * Validates the typed postcode, stores it, and asks the server for matching addresses.
	 * SearchPostCodeResponseHandler then quotes one match directly or lets the user choose.
	 */
	private void requestSearchPostcode() {
		String searchPostCode = null;
		if(mDeliverEditView != null && mDeliverEditView.getEditableText() != null){
			searchPostCode = mDeliverEditView.getEditableText().toString();
		}else{
			return;
		}
		
		if (searchPostCode == null) {
			return;
		} else {
			// Only length is checked. For example, "300" brings up the postcode alert and stops,
			// while "3000" or any string of four or more characters goes on.
			if (searchPostCode.length() < 4) {
				showPostCodeAlertDialog();
				return;
			}
		}
		
		// The soft keyboard is hidden before the progress dialog covers the screen.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(mDeliverEditView.getWindowToken(), 0);    	

		showProgressDialog(getResources().getString(R.string.dialog_request_search_postcode));

		// The postcode is saved before the request so that the search UI can pre-fill it later and
		// requestGetQuote(null) can send it.
		if (mSettingPref != null) {
			SharedPreferences.Editor editor = mSettingPref.edit();
			editor.putString("postCode", searchPostCode);
			Utils.commitOrApplyPref(editor);

		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("eventKey", getResources().getInteger(R.integer.event_id));
			if (mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");

				JSONObject userObject = new JSONObject();
				userObject.put("email", email);
				userObject.put("password", password);

				jsonObject.put("user", userObject);
			}

			jsonObject.put("postCode", searchPostCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpEntity entity = new StringEntity(jsonObject.toString());
			ApiClient.post(getActivity().getApplicationContext(), "shopping/postcodeSearch", entity,
					new SearchPostCodeResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills CartDataMgr's shipping address list from the "shippingAddress" array, replacing any
	 * earlier results.
	 */
	private class SearchPostCodeResponseHandler extends JsonHttpResponseHandler {
		private final static String TAG = "SearchPostCodeResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] " + response.toString());
			//handle the postcode response data
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			try {
				boolean isError = response.getBoolean("error");
				if (!isError) {
					JSONArray postCodeArray = response.getJSONArray("shippingAddress");
					CartDataMgr.getInstance().clearShippingAddressList();
					for (int i = 0; i < postCodeArray.length(); i++) {
						JSONObject object = postCodeArray.getJSONObject(i);
						ShippingAddressInfo shippingAddressInfo = new ShippingAddressInfo();
						shippingAddressInfo.setPostcode(object.getString("postcode"));
						shippingAddressInfo.setRegion_id(object.getString("region_id"));
						shippingAddressInfo.setCity(object.getString("city"));
						shippingAddressInfo.setState(object.getString("state"));
						shippingAddressInfo.setFulltext(object.getString("fulltext"));
						CartDataMgr.getInstance().addShippingAddress(shippingAddressInfo);
					}

					// With no matches, nothing follows and the footer stays in search mode. With
					// exactly one match, a quote is requested at once. With several, a chooser
					// dialog opens.
					if (!CartDataMgr.getInstance().getShippingAddressList().isEmpty()) {
						if (CartDataMgr.getInstance().getShippingAddressList().size() == 1) {
							requestGetQuote(CartDataMgr.getInstance().getShippingAddressList().get(0));
						} else {
							showPostCodeChooseDialog(CartDataMgr.getInstance().getShippingAddressList());
						}
					}
				} else {
					Log.e(TAG, "no data");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			Log.e(TAG, "[onFailure] " + e.toString());
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle("Alert")
			.setMessage("No internet connection. Please check and try again.")
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			alert.show();
		};
	}

	private void showPostCodeChooseDialog(ArrayList<ShippingAddressInfo> shippingAddressList) {
		// The chooser gets the same list instance held by CartDataMgr.
		PostCodeDialogFragment postCodeDialog = new PostCodeDialogFragment(shippingAddressList);
		postCodeDialog.show(getSupportFragmentManager().beginTransaction());
	}

	private void showPostCodeAlertDialog() {
		// Shown when the typed postcode has fewer than four characters; it only dismisses and
		// sends no request.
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
	 * Rebuilds the footer totals from the product list and the per-product rates in the cart cost
	 * map. Text views are null-checked because this can run before or without the footer.
	 */
	private void updateCostView() {

		Log.i(TAG, "[updateCostView] + ----"
				+ "> BEGIN");
		mCostSubValue = 0.0f;
		mCostGSTValue = 0.0f;
		mCostDeliveryValue = 0.0f;
		mCostTotalValue = 0.0f;

		ArrayList<CartProductInfo> productList = CartDataMgr.getInstance().getProductList();
		Log.d(TAG, "[updateCostView] mCartProductList + "
				+ productList);

		for (CartProductInfo cartProductInfo : productList) {
			// Product prices have had commas removed in GetCartResponseHandler, so
			// Float.parseFloat accepts them. For example, qty 2 at "25.00" adds 50 to the
			// subtotal.
			float total = cartProductInfo.getQty() * Float.parseFloat(cartProductInfo.getProductPrice());
			mCostSubValue += total;
		}

		if (mCostSubText != null) {
			mCostSubText.setText(Utils.formatToCurrentStr(mCostSubValue));
		}

		// GST is treated as already included in the prices, so the shown amount is one eleventh of
		// the subtotal. For example, a subtotal of 110 gives 10.
		mCostGSTValue = mCostSubValue/11;
		Log.i(TAG, "[updateCostView] mCostGSTValue = " + mCostGSTValue);
		if (mCostGSTText != null) {
			mCostGSTText.setText(Utils.formatToCurrentStr(mCostGSTValue));
		}

		// The map holds one chosen rate per product id whose row showed a spinner. Its prices are
		// summed into the delivery cost.
		HashMap<String, ShippingDeliverInfo> cartCostMap = CartDataMgr.getInstance().getCartCostMap();
		Iterator<ShippingDeliverInfo> iters = cartCostMap.values().iterator();

		while (iters.hasNext()) {
			ShippingDeliverInfo shippingDeliverInfo = (ShippingDeliverInfo) iters.next();
			float cost = Float.valueOf(shippingDeliverInfo.getRatePrice());
			mCostDeliveryValue += cost;
		}

		Log.i(TAG, "[updateCostView] mCostDeliveryValue = " + mCostDeliveryValue);
		if (mCostDeliveryText != null) {
			mCostDeliveryText.setText(Utils.formatToCurrentStr(mCostDeliveryValue));
		}

		// GST is not added to the total. For example, a subtotal of 110 with 15 delivery gives
		// 125.
		mCostTotalValue = mCostSubValue + mCostDeliveryValue;
		Log.i(TAG, "[updateCostView] mCostTotalValue = " + mCostTotalValue);
		if (mCostTotalText != null) {
			mCostTotalText.setText(Utils.formatToCurrentStr(mCostTotalValue));
		}

		Log.i(TAG, "[updateCostView] + ---" + "> END");
	}

	/**
	 * The adapter ignores data-set observers, so collapsing and re-expanding every group is how
	 * child rows get rebuilt with the delivery information.
	 */
	private void refreshListWithDeliverInfo() {
		ArrayList<ExhibitorInfo> cartGroupList = CartDataMgr.getInstance().getGroupList();
		mIsDeliverExist = true;

		for (int i = 0; i < cartGroupList.size(); i++) {
			Log.d(TAG, "[showCartListView] collapseGroup and expandGroup i = " + i);
			mExpandableListView.collapseGroup(i);
			mExpandableListView.expandGroup(i, false);
		}
	}

	/**
	 * isUpdate only selects the progress message; remove and quantity updates pass true, and the
	 * first load passes false.
	 */
	private void requestGetCart(boolean isUpdate) {
		Log.d(TAG, "[requestGetCart] + BEGIN");
		if (isUpdate) {
			showProgressDialog(getResources().getString(R.string.dialog_request_update_cart));			
		} else {
			showProgressDialog(getResources().getString(R.string.dialog_request_get_cart));
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("eventKey", getResources().getInteger(R.integer.event_id));
			if (mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject userObject = new JSONObject();
				userObject.put("email", email);
				userObject.put("password", password);

				jsonObject.put("user", userObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpEntity entity = new StringEntity(jsonObject.toString());
			ApiClient.post(getActivity().getApplicationContext(), "shopping/getCart", entity,
					new GetCartResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "[requestGetCart] + END");
	}

	/**
	 * Rebuilds the cart from the server on success, or shows the empty-cart layout when the server
	 * reports an error.
	 */
	private class GetCartResponseHandler extends JsonHttpResponseHandler {
		private final static String TAG = "GetCartResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.i(TAG, "[onSuccess] " + response.toString());
			//handle the cart response data
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			try {
				boolean isError = response.getBoolean("error");
				if (!isError) {
					// Rebuild the cart product list and its exhibitor groups
					CartDataMgr.getInstance().clearProductList();
					CartDataMgr.getInstance().clearChildProductMap();
					CartDataMgr.getInstance().clearGroupList();

					// Each entry carries the exhibitor stand and name, product id, qty, name,
					// price and thumbnail. Every one of these keys is read with a throwing getter,
					// so a missing key ends the parse.
					JSONArray idsArray = response.getJSONArray("ids");
					Set<String> idSet = new HashSet<String>();

					for (int i = 0; i < idsArray.length(); i++) {
						JSONObject idObj = idsArray.getJSONObject(i);
						CartProductInfo info = new CartProductInfo();
						info.setExhibitorStand(idObj.getString("exhibitorStand"));
						info.setExhibitorName(idObj.getString("exhibitorName"));
						info.setId(idObj.getString("id"));
						int qty = idObj.getInt("qty");
						info.setQty(qty);
						info.setProductName(idObj.getString("productName"));
						String price = idObj.getString("productPrice");
						// Thousands separators are stripped so the price parses. For example,
						// "1,250.00" becomes "1250.00", and with qty 2 the row total is the string
						// "2500.0".
						price = price.replace(",", "");
						info.setProductPrice(price);
						info.setRowTotal(String.valueOf(Float.parseFloat(price) * qty));
						info.setProductThumbnail(idObj.getString("productThumbnail"));
						CartDataMgr.getInstance().addToProductList(info);
						String id = idObj.getString("id");
						idSet.add(id);
					}

					// The stored cart_ids set is replaced with exactly the ids just received. The
					// key is removed and written first, and the new set is written in a second
					// step.
					if (mSettingPref != null) {
						SharedPreferences.Editor editor = mSettingPref.edit();
						editor.remove("cart_ids");
						Utils.commitOrApplyPref(editor);

						editor.putStringSet("cart_ids", idSet);
						Utils.commitOrApplyPref(editor);
					}

					ArrayList<CartProductInfo> cartProductList = CartDataMgr.getInstance().getProductList();

					// Products are grouped by stand in first-seen order. For example, stands S1,
					// S2, S1 give groups [S1, S2], with two children under S1.
					if (cartProductList != null && !cartProductList.isEmpty()) {
						List<CartProductInfo> temp = null;

						for (CartProductInfo cartProductInfo : cartProductList) {
							temp = CartDataMgr.getInstance().getChildProductMap().get(cartProductInfo.getExhibitorStand());

							if (temp == null) {
								temp = new ArrayList<CartProductInfo>();
								CartDataMgr.getInstance().addChildProductMap(cartProductInfo.getExhibitorStand(), temp);
								ExhibitorInfo exhibitorInfo = new ExhibitorInfo();
								exhibitorInfo.setExhibitorName(cartProductInfo.getExhibitorName());
								exhibitorInfo.setExhibitorStand(cartProductInfo.getExhibitorStand());
								CartDataMgr.getInstance().addToGroupList(exhibitorInfo);
							}
							temp.add(cartProductInfo);
						}
					}

					// The list is shown before any re-quote, so rows first render without delivery
					// spinners.
					showCartListView();

					// When a quote existed, it is re-requested with the stored address, because a
					// reload may have changed which products need shipping.
					if (mIsQuoteExist) {
						requestGetQuote(null);
					}

				} else {
					// A server error flag is handled as an empty cart: the list is hidden, the
					// empty layout is shown, and an empty cart_ids set is stored.
					if (mExpandableListView != null && mEmptyLayout != null){
						mExpandableListView.setVisibility(View.GONE);
						mEmptyLayout.setVisibility(View.VISIBLE);

						if (mSettingPref != null) {
            				Set<String> mCartIdSet = mSettingPref.getStringSet("cart_ids", null);
            				if (null == mCartIdSet) {
            					mCartIdSet = new HashSet<String>();
            				} else {
            					mCartIdSet.clear();
            				}

            				SharedPreferences.Editor editor = mSettingPref.edit();
            				editor.remove("cart_ids");
            				Utils.commitOrApplyPref(editor);

            				editor.putStringSet("cart_ids", mCartIdSet);
            				Utils.commitOrApplyPref(editor);
            			}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			super.onFailure(e, errorResponse);
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle("Alert")
			.setMessage("No internet connection. Please check and try again.")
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
	 * Installs a new adapter and expands every group. If the group list or list view is null, it
	 * only logs.
	 */
	private void showCartListView() {
		Log.d(TAG, "[showCartListView]  + BEGIN");

		//update the group list of expandable listview
		ArrayList<ExhibitorInfo> cartGroupList = CartDataMgr.getInstance().getGroupList();

		if (cartGroupList != null && mExpandableListView != null) {
			// Chosen rates are cleared here so that only the spinners drawn for this list fill the
			// cost map again.
			CartDataMgr.getInstance().clearCartCostMap();

			mAdapter = new CartExpandableListAdapter();

			mExpandableListView.setChildDivider(null);
			mExpandableListView.setAdapter(mAdapter);

			for (int i = 0; i < cartGroupList.size(); i++) {
				Log.d(TAG, "[showCartListView]  expandGroup i = " + i);
				mExpandableListView.expandGroup(i, false);
			}
			Log.d(TAG, "[showCartListView]  + END");
		} else {
			Log.e(TAG, "[showCartListView] the data is null or listview is null");
		}
	}

	/**
	 * Reads CartDataMgr on every call and keeps no copy. Because observers are ignored, the list
	 * refreshes only through setAdapter or collapsing and expanding groups.
	 */
	private class CartExpandableListAdapter implements ExpandableListAdapter{

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			Log.i(TAG, "[registerDataSetObserver] + BEGIN");
			Log.i(TAG, "[registerDataSetObserver] + END");
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			Log.d(TAG, "[unregisterDataSetObserver]");
		}

		@Override
		public int getGroupCount() {
			// Group and child counts come from the same group list and stand-to-product map that
			// GetCartResponseHandler built together, so every group's stand has a product list.
			return CartDataMgr.getInstance().getGroupList().size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String exhibitorStand = CartDataMgr.getInstance().getGroupList().get(groupPosition).getExhibitorStand();
			return CartDataMgr.getInstance().getChildProductMap().get(exhibitorStand).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return CartDataMgr.getInstance().getGroupList().get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String exhibitorStand = CartDataMgr.getInstance().getGroupList().get(groupPosition).getExhibitorStand();
			return CartDataMgr.getInstance().getChildProductMap().get(exhibitorStand).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds is false, so ids change when the cart is
			// rebuilt.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Log.i(TAG, "[getGroupView] groupPosition = " + groupPosition);
			// Recycled group rows are refilled with this group's name and stand label.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.cart_detail_exhibitor_item, null);
			}

			ExhibitorInfo exhibitorInfo = CartDataMgr.getInstance().getGroupList().get(groupPosition);
			TextView exhibotorTitle = (TextView)convertView.findViewById(R.id.cart_detail_exhibitor_title);
			exhibotorTitle.setText(exhibitorInfo.getExhibitorName());

			TextView exhibotorStand = (TextView)convertView.findViewById(R.id.cart_detail_exhibitor_stand);
			exhibotorStand.setText(getResources().getString(R.string.cart_detail_stand_prefix) + exhibitorInfo.getExhibitorStand());

			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Log.i(TAG, "[getChildView] groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", isLastChild = " + isLastChild);
			if (convertView == null) {
				Log.i(TAG, "[getChildView] convertView is null, do inflate");
				convertView = mLayoutInflater.inflate(R.layout.cart_detail_child_item);

			} else {
				Log.i(TAG, "[getChildView] convertView is not null, do nothing");
			}
			LinearLayout productLayout = (LinearLayout)convertView.findViewById(R.id.cart_detail_product_item);
			LinearLayout deliverLayout = (LinearLayout)convertView.findViewById(R.id.cart_detail_deliver_method);

			String exhibitorStand = CartDataMgr.getInstance().getGroupList().get(groupPosition).getExhibitorStand();
			Log.d(TAG, "[getChildView] exhibitorStand = " + exhibitorStand);
			List<CartProductInfo> list = CartDataMgr.getInstance().getChildProductMap().get(exhibitorStand);
			Log.d(TAG, "[getChildView] Under exhibitorStand = " + exhibitorStand + " 's product list = " + list);

			HashMap<String, String> cartProductHouseMap = CartDataMgr.getInstance().getProductHouseMap();

			// The delivery layout shows under the last product of each consecutive run that shares
			// a house id. For example, p1(h1), p2(h1), p3(h2) hides it for p1 and shows it for p2
			// and p3.
			if (list != null && !list.isEmpty() && !cartProductHouseMap.isEmpty()) {
				String productId = list.get(childPosition).getId();
				String houseId = cartProductHouseMap.get(productId);
				Log.d(TAG, "[getChildView] current child productId = " + productId);
				Log.d(TAG, "[getChildView] current child houseId = " + houseId);

				String nextProductId = null;

				if ((childPosition + 1) < list.size()) {
					nextProductId = list.get(childPosition+1).getId();
				}

				String nextHouseId = cartProductHouseMap.get(nextProductId);

				Log.d(TAG, "[getChildView] next child productId = " + nextProductId);
				Log.d(TAG, "[getChildView] next child houseId = " + nextHouseId);

				// Until a quote has succeeded, no row shows delivery options, whatever the house
				// links say.
				if (!mIsDeliverExist) {
					deliverLayout.setVisibility(View.GONE);
				} else if (!TextUtils.isEmpty(nextProductId)) {
					if (!nextHouseId.equalsIgnoreCase(houseId)) {
						Log.d(TAG, "[getChildView] SHOW deliver method layout");
						deliverLayout.setVisibility(View.VISIBLE);
					} else {
						Log.d(TAG, "[getChildView] HIDE deliver method layout");
						deliverLayout.setVisibility(View.GONE);
					}
				} else {
					deliverLayout.setVisibility(View.VISIBLE);
				}

			} 

			// The product is taken from the stand's list even when the house map is empty, so rows
			// still render before any quote.
			final CartProductInfo productInfo = list.get(childPosition);
			TextView productTitle = (TextView)convertView.findViewById(R.id.cart_detail_product_title);
			productTitle.setText(productInfo.getProductName());

			ImageButton removeBtn = (ImageButton)productLayout.findViewById(R.id.cart_detail_product_remove_btn);
			removeBtn.setTag(productInfo);
			removeBtn.setOnClickListener(mOnClickListener);

			// Attach a listener to the quantity button
			Button btn_cart_detail_quantity = (Button) convertView.findViewById(R.id.cart_detail_btn_quantity);

			String text_quantity = String.valueOf(productInfo.getQty());
			btn_cart_detail_quantity.setText(text_quantity);

			// When either hide flag is set, the remove button is hidden and the quantity button is
			// disabled, so neither path can change the cart.
			if (mSettingPref.getBoolean("hide_price_control", false) || mSettingPref.getBoolean("hide_add_to_cart_control", false)){
				removeBtn.setVisibility(View.INVISIBLE);
				btn_cart_detail_quantity.setEnabled(false);
			} else {
				btn_cart_detail_quantity.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						onQuantityClicked(v);
					}
				});
			}

			TextView productCost = (TextView)convertView.findViewById(R.id.cart_detail_product_cost);
			productCost.setText(Utils.formatToCurrentStr(productInfo.getRowTotal()));
			// The row price is hidden only by hide_price_control; hide_add_to_cart_control leaves
			// it visible.
			productCost.setVisibility(mSettingPref.getBoolean("hide_price_control", false) ? View.GONE : View.VISIBLE);

			// Visibility was just decided above, so a spinner is filled only on rows that end a
			// house run.
			if (deliverLayout.getVisibility() == View.VISIBLE) {
				final Spinner deliverSpinner = (Spinner)deliverLayout.findViewById(R.id.cart_detail_product_deliver_method_spinner);
				HashMap<String, ShippingDeliverInfo> mCartCostMap = CartDataMgr.getInstance().getCartCostMap();
				Log.d(TAG, "[getChildView] mCartCostMap = " + mCartCostMap);
				Log.d(TAG, "[getChildView] productInfo = " + productInfo);
				ShippingDeliverInfo choosedDeliverInfo = mCartCostMap.get(productInfo.getId());
				Log.d(TAG, "[getChildView] choosedDeliverInfo = " + choosedDeliverInfo);
				final List<ShippingDeliverInfo> deliverInfoslist = CartDataMgr.getInstance().getDeliverMap().get(productInfo.getId());
				// A product with no rates returns here, before the thumbnail code below runs.
				if (deliverInfoslist == null) return convertView;

				ArrayList<String> deliverStrList = new ArrayList<String>();
				int choosePos = 0;
				int tempPos = 0;
				// choosePos becomes the index of the previously chosen method. For example, with
				// [A, B, C] and B chosen: A makes tempPos 1, then B sets choosePos to 1 and skips
				// the increment.
				for (ShippingDeliverInfo shippingDeliverInfo : deliverInfoslist) {
					String method = shippingDeliverInfo.getRateMethod();
					String formatPrice = Utils.formatToCurrentStr(shippingDeliverInfo.getRatePrice());
					deliverStrList.add(method + formatPrice);
					if (choosedDeliverInfo != null && choosedDeliverInfo.getRateMethod().equalsIgnoreCase(method)) {
						choosePos = tempPos;
						continue;
					}

					tempPos++;
				}

				ArrayAdapter<String> deliverSpinnerAdapter = new ArrayAdapter<String>(getSupportActivity(),
						R.layout.simple_spinner_arrow, deliverStrList);
				deliverSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				deliverSpinner.setAdapter(deliverSpinnerAdapter);
				deliverSpinner.setSelection(choosePos);
				deliverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						Log.d(TAG, "[deliverSpinner][onItemSelected] position = " + position);

						// The selection is stored by product id and costs are recomputed. A
						// spinner also reports its initial selection, so a preselected rate
						// reaches the cost map without user input.
						deliverSpinner.setSelection(position, true);

						ShippingDeliverInfo shippingDeliverInfo = deliverInfoslist.get(position);
						shippingDeliverInfo.getRatePrice();
						CartDataMgr.getInstance().setCartCostMap(productInfo.getId(), shippingDeliverInfo);

						updateCostView();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}

			// A cache hit replaces the view's DownloadedDrawable, so any task still loading for
			// this recycled view no longer matches in onPostExecute and will not overwrite the
			// image.
			ImageView productThumb = (ImageView)convertView.findViewById(R.id.cart_detail_product_img);
			String thumbUrl = productInfo.getProductThumbnail();
			if (mBitmapCacheMap != null && mBitmapCacheMap.containsKey(thumbUrl)) {
				Log.e(TAG, "find bmp in cache");
				productThumb.setImageBitmap(mBitmapCacheMap.get(thumbUrl));
			}
			else {
				Log.e(TAG, "find bmp not in cache, need download");
				ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();

				taskInputs.imgUrl = productInfo.getProductThumbnail();

				taskInputs.imageFilename = productInfo.getProductThumbnail();

				download(productThumb, taskInputs);
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children cannot be selected as list items; all interaction goes through the buttons
			// and spinner inside each row.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return CartDataMgr.getInstance().getGroupList().isEmpty();
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			// Both combined ids are always 0, so the list cannot tell rows apart by id.
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		/**
		 * Finds the tapped row's group and child by walking parents from the button. This depends
		 * on the button sitting four levels below the product layout, inside the child item,
		 * inside the list view.
		 */
		private void onQuantityClicked(View v) {
			LinearLayout ll_cart_detail_product_item = (LinearLayout) v.getParent().getParent().getParent().getParent();
			LinearLayout ll_cart_detail_child_item = (LinearLayout) ll_cart_detail_product_item.getParent();
			ExpandableListView elv = (ExpandableListView) ll_cart_detail_child_item.getParent();

			// The flat list position is converted to a packed position and then split into group
			// and child indexes, which are used to look up the product.
			int child_flatPos = elv.getPositionForView(ll_cart_detail_child_item);
			long packedPos = elv.getExpandableListPosition(child_flatPos);
			int child_Pos =  ExpandableListView.getPackedPositionChild(packedPos);
			int group_Pos = ExpandableListView.getPackedPositionGroup(packedPos);

			String exhibitorStand = CartDataMgr.getInstance().getGroupList().get(group_Pos).getExhibitorStand();
			List<CartProductInfo> list = CartDataMgr.getInstance().getChildProductMap().get(exhibitorStand);
			inQtyChangingProductInfo = list.get(child_Pos);
			inQtyChangingPos = child_Pos;

			Bundle arg = new Bundle();
			arg.putInt("qty", inQtyChangingProductInfo.getQty());
			arg.putInt("minQty", inQtyChangingProductInfo.getMinimum_sale_quantity());
			QuantityChangeDialogFragment dialogFragment_changeQuantity = new QuantityChangeDialogFragment();
			dialogFragment_changeQuantity.setArguments(arg);
			// Making this fragment the target lets the dialog call OnDialogFragmentButtonsClicked,
			// which reads the product stored just above.
			dialogFragment_changeQuantity.setTargetFragment(CartDetailFragment.this, 0);
			dialogFragment_changeQuantity.show(getSupportFragmentManager().beginTransaction(), "QuantityDialogFragment");

		}
	}

	/**
	 * One listener serves the footer buttons, the empty-cart button and every row's remove button,
	 * told apart by view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.cart_detail_deliver_quote_btn:
				// With a quote present, the button only switches back to search mode. Otherwise it
				// starts a postcode search.
				if (mIsQuoteExist) {
					//change postcode
					changeToPostcodeSearchUI();
				} else {
					requestSearchPostcode();
				}
				break;

			case R.id.cart_detail_checkout_btn:
				// postText is passed to the shipping step. The transaction is added to the back
				// stack so Back returns to this cart.
				if (mIsQuoteExist) {
					Bundle bundle = new Bundle();
					bundle.putString("postText", mSettingPref.getString("postText", null));
					CheckOutShippingFragment shippingFragment = new CheckOutShippingFragment();
					shippingFragment.setArguments(bundle);
					android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();
					android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.fragment_container, shippingFragment,"CheckOutShippingFragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				} else {
					Toast.makeText(getSupportActivity(), "Cannot do checkout, Please do Get Quote!", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.cart_detail_product_remove_btn:
				// The tag was set to the row's product in getChildView.
				CartProductInfo cartProductInfo = (CartProductInfo)v.getTag();
				showRemoveProductDialog(cartProductInfo);
				break;
			case R.id.empty_btn:
				//back to "Browse deals"
				Fragment dealsListFragment = new DealsListFragment();
				Bundle arguments = new Bundle();
				arguments.putString("categoryType", "categoryList");

				dealsListFragment.setArguments(arguments);
				android.support.v4.app.FragmentManager dealsFragmentManager = getFragmentManager();
				FragmentTransaction dealsFragmentTransaction = dealsFragmentManager.beginTransaction();

				dealsFragmentTransaction.replace(R.id.fragment_container, dealsListFragment, "DealDetailsFragment");
				dealsFragmentTransaction.addToBackStack(null);
				dealsFragmentTransaction.commit();
				
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The confirm button triggers the removal request; cancel only dismisses the dialog.
	 */
	private void showRemoveProductDialog(final CartProductInfo cartProductInfo) {
		AlertDialog alert = new AlertDialog.Builder(getActivity())
		.setMessage("Do you want remove this item from cart?")
		.setPositiveButton(R.string.com_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestRemoveProduct(cartProductInfo);
			}
		})
		.setNeutralButton(R.string.com_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create();
		alert.show();
	}

	/**
	 * Sends a one-item ids array holding only the product id. RemoveProductResponseHandler then
	 * reloads the cart.
	 */
	private void requestRemoveProduct(CartProductInfo cartProductInfo) {
		showProgressDialog(getResources().getString(R.string.dialog_request_remove_from_cart));
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("eventKey", getResources().getInteger(R.integer.event_id));
			if (mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject userObject = new JSONObject();
				userObject.put("email", email);
				userObject.put("password", password);
				jsonObject.put("user", userObject);
			}
			JSONArray idsArray = new JSONArray();
			JSONObject idObj = new JSONObject();
			idObj.put("id", cartProductInfo.getId());
			idsArray.put(idObj);
			jsonObject.put("ids", idsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpEntity entity = new StringEntity(jsonObject.toString());
			ApiClient.post(getActivity().getApplicationContext(), "shopping/removeFromCart", entity,
					new RemoveProductResponseHandler(cartProductInfo.getId()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the removed id so that, once the server confirms, it can be dropped from the stored
	 * cart_ids set before the cart reloads.
	 */
	private class RemoveProductResponseHandler extends JsonHttpResponseHandler {
		private final static String TAG = "RemoveProductResponseHandler";
		private String mProductId;

		RemoveProductResponseHandler(String productId) {
			this.mProductId = productId;
		}

		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] " + response.toString());

			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			try {
				boolean isError = response.getBoolean("error");
				if (!isError) {
					Log.i(TAG, "remove succussed");
					if (mSettingPref != null) {
						// The set comes back null when cart_ids was never stored. The id is
						// removed from it, and the key is removed and written before the set is
						// put back.
						Set<String> cartIdSet = mSettingPref.getStringSet("cart_ids", null);
						cartIdSet.remove(mProductId);
						SharedPreferences.Editor editor = mSettingPref.edit();
						editor.remove("cart_ids");
						Utils.commitOrApplyPref(editor);
						editor.putStringSet("cart_ids", cartIdSet);
						Utils.commitOrApplyPref(editor);
					}
					// The full cart is reloaded instead of editing local lists, so groups, rows
					// and totals are rebuilt from the server.
					requestGetCart(true);
				} else {
					Log.e(TAG, "remove failed");
					hideProgressDialog();
				}
			} catch (JSONException e) {
				hideProgressDialog();
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			Log.e(TAG, "[onFailure] " + e.toString());
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle("Alert")
			.setMessage("No internet connection. Please check and try again.")
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			alert.show();
		};
	}

	/**
	 * Sends a single {id, qty} entry to updateCart. The new quantity is also given to the handler
	 * so it can be applied locally on success.
	 */
	private void requestUpdateQty(String productId, int newQty){
		showProgressDialog(getResources().getString(R.string.dialog_request_update_quantity));

		final int updateQty = newQty;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("eventKey", getResources().getInteger(R.integer.event_id));
			if (mSettingPref != null) {
				String email = mSettingPref.getString("email", "");
				String password = mSettingPref.getString("password", "");
				JSONObject userObject = new JSONObject();
				userObject.put("email", email);
				userObject.put("password", password);
				jsonObject.put("user", userObject);
			}
			JSONArray idsArray = new JSONArray();
			JSONObject idObj = new JSONObject();

			idObj.put("id", productId);
			idObj.put("qty", updateQty);
			idsArray.put(idObj);
			jsonObject.put("ids", idsArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			HttpEntity entity = new StringEntity(jsonObject.toString());
			ApiClient.post(getActivity().getApplicationContext(), "shopping/updateCart", entity, new UpdateQtyResponseHandler(newQty));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success, the new quantity is set on the product picked in onQuantityClicked and the cart
	 * reloads. A server error flag is only logged.
	 */
	private class UpdateQtyResponseHandler extends JsonHttpResponseHandler {
		private final static String TAG = "UpdateQtyResponseHandler";
		private int updateQty;

		private UpdateQtyResponseHandler(int updateQty) {
			this.updateQty = updateQty;
		}

		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] " + response.toString());

			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			try {
				boolean isError = response.getBoolean("error");
				if (!isError) {
					Log.i(TAG, "update succussed");
					// The product object is replaced by the reload that follows, so this local
					// change matters only until that response arrives.
					inQtyChangingProductInfo.setQty(updateQty);
					requestGetCart(true);
				} else {
					Log.e(TAG, "update failed");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable e, String errorResponse) {
			Log.e(TAG, "[onFailure] " + e.toString());
			hideProgressDialog();

			if (isVisible() == false) {
				return;
			}

			AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setTitle("Alert")
			.setMessage("No internet connection. Please check and try again.")
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
			alert.show();
		};
	}

	/**
	 * Set by onQuantityClicked and read by the dialog callback and UpdateQtyResponseHandler. Only
	 * one quantity change can be tracked at a time.
	 */
	CartProductInfo inQtyChangingProductInfo = null;
	int inQtyChangingPos = 0;

	@Override
	public void OnDialogFragmentButtonsClicked(View v, String tag) {

		if(inQtyChangingProductInfo != null){
			// The quantity EditText is found as a sibling of the tapped dialog button, so the
			// dialog layout must keep both under one parent.
			ViewGroup ll_quantity = (ViewGroup) v.getParent();
			EditText quantityEdit = (EditText) ll_quantity.findViewById(R.id.et_quantity);
			String newQuantity = quantityEdit.getText().toString();
			int quantity = Integer.parseInt(newQuantity);

			// A request is sent only when the number differs from the product's current quantity.
			// Typing the same value does nothing.
			if(quantity != inQtyChangingProductInfo.getQty()){
				requestUpdateQty(inQtyChangingProductInfo.getId(), quantity);
			}
		}
	}

	/**
	 * One dialog is reused. If it is already showing, it is dismissed and shown again with the new
	 * text, which is what happens on chained requests such as search then quote.
	 */
	private void showProgressDialog(String hintText) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getSupportActivity());
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(hintText);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Starts a download unless the same URL is already loading for this view. The placeholder
	 * drawable holds the task so that later binds of this view can find and cancel it.
	 */
	public void download(ImageView imageView, ListImageDownloadTaskInputs inputs) {
		if (cancelPotentialDownload(inputs.imgUrl, imageView)) {
			inputs.imageViewReference = new WeakReference<ImageView>(imageView);
			ListImageDownloadTask task = new ListImageDownloadTask(inputs);
			//set temp image
			Drawable myDrawable = getResources().getDrawable(R.drawable.default_deal_small_thumb);
			Bitmap tempImage = ((BitmapDrawable) myDrawable).getBitmap();
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task, getResources(), tempImage);
			imageView.setImageDrawable(downloadedDrawable);
			task.execute();
		}

	}

	/**
	 * Returns false only when the view's current task loads the same URL. A task for another URL
	 * is cancelled and true is returned.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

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
	 * Only a DownloadedDrawable links back to a task, so a view showing a finished or cached
	 * bitmap reports no task.
	 */
	private static ListImageDownloadTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	static class DownloadedDrawable extends BitmapDrawable {
		/**
		 * A weak reference lets the placeholder drawable link to its task without keeping a
		 * finished task alive.
		 */
		private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask, Resources res, Bitmap bm) {
			super(res, bm);
			bitmapDownloaderTaskReference =
					new WeakReference<ListImageDownloadTask>(bitmapDownloaderTask);
		}

		public ListImageDownloadTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	private class ListImageDownloadTaskInputs {
		/**
		 * The view is held weakly so a pending download does not keep a detached row alive.
		 */
		public WeakReference<ImageView> imageViewReference;
		public String imgUrl = null;
		public String imageFilename = null;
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
		protected Bitmap doInBackground(Void... nada) {
			String imgUrl = mInputs.imgUrl;
			Bitmap bmp = null;

			// Runs off the main thread. A failed download yields null, which onPostExecute
			// replaces with the placeholder.
			Bitmap bitmapOriginal = ImageDownloader.downloadBitmap(imgUrl);
			if (bitmapOriginal == null) {
				bmp = null;
			}
			else {
				bmp = bitmapOriginal;
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The view may be gone, or recycled to another task; the bitmap is applied only when
			// the view still points at this task.
			if (mInputs.imageViewReference != null) {
				ImageView imageView = mInputs.imageViewReference.get();
				ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Change bitmap only if this process is still associated with it
				if (this == bitmapDownloaderTask) {
					// The placeholder from resources is not cached, so a later bind of this row
					// tries the download again.
					if (result == null) {
						Log.d(TAG,"Image not available - replacing with temporary image");
						result = BitmapFactory.decodeResource(getSupportActivity().getResources(),
								R.drawable.default_deal_small_thumb);
					}
					else {
						//save bitmap
						mBitmapCacheMap.put(mInputs.imgUrl, result);
					}

					imageView.setImageBitmap(result);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

}
