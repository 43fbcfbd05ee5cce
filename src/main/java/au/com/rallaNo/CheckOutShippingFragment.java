/*
 * Runs the shipping step of checkout. It shows either a summary of a saved address or an editable
 * address form, lets the user look up a four-digit postcode and fetch shipping quotes, and moves
 * on to the payment step once the form is valid. Saved values are read from SharedPreferences when
 * the view is built, and written back when the form passes validation or the default-address
 * checkbox changes. A postcode lookup posts to shopping/postcodeSearch, and its handler stores the
 * matches in CartDataMgr. One match requests a quote at once and several open a chooser; the quote
 * handler then rebuilds CartDataMgr's per-warehouse rates and returns the postcode area to
 * read-only.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.rallaNo.Logic.CartDataMgr;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.dialog.AlertDialogFragment;
import au.com.rallaNo.dialog.PostCodeDialogFragment;
import au.com.rallaNo.entity.CartProductInfo;
import au.com.rallaNo.entity.ShippingAddressInfo;
import au.com.rallaNo.entity.ShippingDeliverInfo;
import au.com.rallaNo.util.Utils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.entity.StringEntity;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutShippingFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "CheckOutShippingFragment";

	private LinearLayout customerInfoExistContainer;
	private LinearLayout customerInfoNewContainer;
	/**
	 * Set true when the postcode editor is opened and again when a quote succeeds; the quote
	 * handler reads it before switching the postcode area back to read-only.
	 */
	private boolean mIsQuoteExist;
	private Button changePostcodeQuoteBtn;
	private TextView postcodeExistShowTv;
	private TextView postcodeNewShowTv;
	private EditText changePostcodeEt;
	private Button changePostCodeBtn;
	/**
	 * Postcode text shown in both postcode views; it is loaded from the "postText" preference,
	 * which the quote handler fills with the chosen address's full text, not from "postCode".
	 */
	private String postCode;
	/**
	 * True when a non-empty first name was saved; together with defaultShippingAddressBool it
	 * decides whether the summary or the form is shown.
	 */
	private boolean alreadyHasUserInfo;
	private EditText firstNameEt;
	private EditText lastNameEt;
	private EditText telephoneEt;
	private EditText addressLine1Et;
	private EditText addressLine2Et;
	private TextView nameTv;
	private TextView addressTv;
	private String customer_first_name;
	private String customer_last_name;
	private String telephone_number;
	private String address_one;
	private String address_two;
	/**
	 * Mirrors both the checkbox and the "key_default_shipping_address" preference, which are kept
	 * in step on every toggle.
	 */
	private boolean defaultShippingAddressBool;
	/**
	 * When true, checkInputDataValid checks and saves the form fields; when false, it passes
	 * without checks and relies on the saved summary.
	 */
	private boolean isEditingBillingAdress;
	private CheckBox makeDefaultShippingAddressCb;
	/**
	 * Created lazily on first use and reused by both the postcode search and the quote request.
	 */
	private ProgressDialog mProgressDialog;
	private SharedPreferences sharePrefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "[onCreateView] begin.");
		// attachToRoot is false because the inflated layout is placed into a ScrollView below
		// rather than into the container.
		View view = inflater.inflate(R.layout.fragment_checkout_shipping, container, false);
		// Preferences must be opened before initUiComponent, which reads every saved field from
		// them.
		sharePrefs = this.getSharedPreferences(
				getResources().getString(R.string.shared_preferences),
				Context.MODE_PRIVATE);
		initUiComponent(view);
		// Wrapping lets the long form scroll; the ScrollView, not the inflated layout, becomes the
		// fragment's root view.
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(view);
		Log.d(TAG, "[onCreateView] end.");
		return scrollView;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		Log.d(TAG, "[onViewCreated] + BEGIN");
		Log.d(TAG, "[onViewCreated] + END");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "[onDestroyView] + BEGIN");
		Log.d(TAG, "[onDestroyView] + END");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			// Switches from the summary to the editable form, and the flag makes the next
			// validation read from the form fields.
			case R.id.change_shipping_detail_btn:
				isEditingBillingAdress = true;
				customerInfoNewContainer.setVisibility(View.VISIBLE);
				customerInfoExistContainer.setVisibility(View.GONE);
				break;
			// Opens the postcode editor by hiding the change button and showing the input and
			// quote button; changeToPostcodeExistUI reverses exactly these three views.
			case R.id.change_post_code_btn: //Display Quote Container
				mIsQuoteExist = true;
				changePostCodeBtn.setVisibility(View.GONE);
				changePostcodeEt.setVisibility(View.VISIBLE);
				changePostcodeQuoteBtn.setVisibility(View.VISIBLE);
				break;
			case R.id.shipping_postcode_quote_btn://request the server to get quote with updated postcode
				requestSearchPostcode();
				break;
			case R.id.payment_details_btn: //display CheckOutPaymentFragment

				// Validation also saves the form values, so leaving for payment always stores what
				// was entered.
				if(checkInputDataValid()){

					Fragment nextFragment = new CheckOutPaymentFragment();
					FragmentTransaction fragmentChange = getSupportFragmentManager().beginTransaction();
					fragmentChange.replace(R.id.fragment_container, nextFragment);
					fragmentChange.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// Added to the back stack so pressing back returns to this shipping step.
					fragmentChange.addToBackStack(null);
					fragmentChange.commit();
				}

				break;
		}

	}

	private void initUiComponent(View view) {
		Log.d(TAG, "[initUiComponent] begin.");
		// Every read falls back to null, or false for the flag, so a first visit has no saved
		// customer.
		customer_first_name = sharePrefs.getString("key_customer_first_name", null);
		customer_last_name = sharePrefs.getString("key_customer_last_name", null);
		telephone_number = sharePrefs.getString("key_telephone_number", null);
		address_one = sharePrefs.getString("key_address_one", null);
		address_two = sharePrefs.getString("key_address_two", null);
		defaultShippingAddressBool = sharePrefs.getBoolean("key_default_shipping_address", false);
		// Reads "postText", which holds the full address text saved after a quote succeeds, not
		// the raw four-digit "postCode".
		postCode = sharePrefs.getString("postText", null);

		customerInfoExistContainer = (LinearLayout) view.findViewById(R.id.exist_shipping_detials_container);
		customerInfoNewContainer = (LinearLayout) view.findViewById(R.id.new_shipping_detials_container);
		// Only the first name decides whether saved details exist; the other fields may still be
		// empty.
		alreadyHasUserInfo = !TextUtils.isEmpty(customer_first_name);

		//assume there is no exist customer info if "defaultShippingAddressBool" is 'false'

		customerInfoExistContainer.setVisibility(defaultShippingAddressBool && alreadyHasUserInfo ? View.VISIBLE : View.GONE);
		// Example: default flag true and first name "Ann" show the summary and hide the form; if
		// either is false or empty, only the form shows.
		customerInfoNewContainer.setVisibility(defaultShippingAddressBool && alreadyHasUserInfo ? View.GONE : View.VISIBLE);
		// Derived from the visibility just set, so the editing flag always matches the container
		// that is on screen.
		isEditingBillingAdress = (customerInfoExistContainer.getVisibility() != View.VISIBLE);

		/** ------------------- Change Post Code Start -----------------**/
		changePostCodeBtn = (Button) view.findViewById(R.id.change_post_code_btn);
		changePostCodeBtn.setOnClickListener(this);
		/** ------------------- Change Post Code End -----------------**/

		/** ------------------- Change Shipping Address Start --------------**/
		Button changeShippingDetailBtn = (Button) view.findViewById(R.id.change_shipping_detail_btn);
		changeShippingDetailBtn.setOnClickListener(this);
		Button paymentDetailsBtn = (Button) view.findViewById(R.id.payment_details_btn);
		paymentDetailsBtn.setOnClickListener(this);
		makeDefaultShippingAddressCb = (CheckBox) view.findViewById(R.id.default_shipping_address_check_box_iv_btn);
		// The checkbox is checked before its listener is attached, so restoring the saved state
		// does not write it straight back.
		makeDefaultShippingAddressCb.setChecked(defaultShippingAddressBool);
        makeDefaultShippingAddressCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is stored at once, independent of whether the form later passes
				// validation.
				defaultShippingAddressBool = isChecked;
				storeDefaultAddressFlag();
            }
        });
		//initialize address fields and store
		firstNameEt = (EditText) view.findViewById(R.id.first_name_et);
		// Only non-empty saved values are put into the fields, so empty fields keep their layout
		// hints.
		if (!TextUtils.isEmpty(customer_first_name)) {
			firstNameEt.setText(customer_first_name);
		}
		lastNameEt = (EditText) view.findViewById(R.id.last_name_et);
		if (!TextUtils.isEmpty(customer_last_name)) {
			lastNameEt.setText(customer_last_name);
		}
		telephoneEt = (EditText) view.findViewById(R.id.telephone_et);
		if (!TextUtils.isEmpty(telephone_number)) {
			telephoneEt.setText(telephone_number);
		}
		addressLine1Et = (EditText) view.findViewById(R.id.address_line_one_et);
		if (!TextUtils.isEmpty(address_one)) {
			addressLine1Et.setText(address_one);
		}

		addressLine2Et = (EditText) view.findViewById(R.id.address_line_two_et);
		if (!TextUtils.isEmpty(address_two)) {
			addressLine2Et.setText(address_two);
		}
		postcodeNewShowTv = (TextView) view.findViewById(R.id.post_code_show_tv);
		postcodeNewShowTv.setText(postCode);
		/** ------------------- Display Quote Start -----------------**/
		changePostcodeEt = (EditText) view.findViewById(R.id.shipping_postcode_change_editview);
		changePostcodeQuoteBtn = (Button) view.findViewById(R.id.shipping_postcode_quote_btn);
		changePostcodeQuoteBtn.setOnClickListener(this);
		/** ------------------- Display Quote End -----------------**/

		/** ------------------- Display Existing Customer Info -----------------**/
		nameTv = (TextView) view.findViewById(R.id.custom_name_tv);
		addressTv = (TextView) view.findViewById(R.id.address_details_tv);
		postcodeExistShowTv = (TextView) view.findViewById(R.id.postcode_detial_tv);
		postcodeExistShowTv.setText(postCode);
		if (alreadyHasUserInfo) {
			// The summary joins saved values, e.g. "Ann" and "Lee" give "Ann Lee", and the address
			// lines are joined with a comma.
			nameTv.setText(customer_first_name + " " + customer_last_name);
			addressTv.setText(address_one + ", " + address_two);
			postcodeExistShowTv.setText(postCode);
		}
		/** ------------------- Display Existing Customer Info End -----------------**/
	}
	

	/**
	 * 
	 * <p/>
	 * checkInput Valid by checking all text field is valid or not, if all valid return true else return false
	 *
	 * @return
	 */
	private boolean checkInputDataValid() {
		String firstName, lastName, telephonenumber, address1, address2, postcode;
		// When the summary is shown the method returns true with no checks, so the previously
		// saved details are used as they are.
		if (isEditingBillingAdress) {
			firstName = firstNameEt.getText().toString();
			lastName = lastNameEt.getText().toString();
			telephonenumber = telephoneEt.getText().toString();
			address1 = addressLine1Et.getText().toString();
			address2 = addressLine2Et.getText().toString();
			postcode = postcodeNewShowTv.getText().toString();

			// Checks run in the order postcode, first name, last name, telephone and address line
			// one; the first empty one shows a dialog and stops. Address line two may be empty.
			if (TextUtils.isEmpty(postcode)) { //Postcode Valid

				showDialogForValidField("Postcode " + getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),
						getResources().getString(R.string.alert_dialog_invalid_field_msg));
				return false;
			} else if (TextUtils.isEmpty(firstName)) { //First Name Valid

				showDialogForValidField(getResources().getString(R.string.checkout_et_hint_first_name) + " "
						+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),
						getResources().getString(R.string.alert_dialog_invalid_field_msg));
				return false;
			} else if (TextUtils.isEmpty(lastName)) { //Last Name Valid

				showDialogForValidField(getResources().getString(R.string.checkout_et_hint_last_name) + " "
						+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),
						getResources().getString(R.string.alert_dialog_invalid_field_msg));
				return false;
			} else if (TextUtils.isEmpty(telephonenumber)) { //Telephone Valid

				showDialogForValidField(getResources().getString(R.string.checkout_et_hint_telephone) + " "
						+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),
						getResources().getString(R.string.alert_dialog_invalid_field_msg));
				return false;
			} else if (TextUtils.isEmpty(address1)) { //Address1 Valid

				showDialogForValidField(getResources().getString(R.string.checkout_et_hint_address_line_one) + " "
						+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),
						getResources().getString(R.string.alert_dialog_invalid_field_msg));
				return false;
			}
			// Fields are copied and persisted only after every check passes; postCode is updated
			// in memory, but storeUserInfos does not write it.
			customer_first_name = firstName;
			customer_last_name = lastName;
			telephone_number = telephonenumber;
			address_one = address1;
			address_two = address2;
			postCode = postcode;
			storeUserInfos();
		}
		return true;
	}
	
	/**
	 * 
	 * <p/>
	 * showDialogForValidField
	 *
	 * @param title
	 * @param msg
	 */
	private void showDialogForValidField(String title, String msg) {
		// Each call adds a new dialog fragment through its own transaction.
		AlertDialogFragment alertDialogFragment = new AlertDialogFragment(title, msg);
		alertDialogFragment.show(getSupportFragmentManager().beginTransaction());
	}
	
	/**
	 * 
	 * <p/>
	 * update user info, 
	 * firstname, lastname, telephonenumber, address1, address2. store user info in sharePrefs
	 */
	private void storeUserInfos() {
		// Keys match those read in initUiComponent, so the next visit pre-fills the form and can
		// show the summary.
		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.putString("key_customer_first_name", customer_first_name);
		editor.putString("key_customer_last_name", customer_last_name);
		editor.putString("key_telephone_number", telephone_number);
		editor.putString("key_address_one", address_one);
		editor.putString("key_address_two", address_two);
		
		Utils.commitOrApplyPref(editor);
	}
	
	/**
	 * record whether make the address default way.
	 */
	private void storeDefaultAddressFlag() {
		// Written under the same key that initUiComponent reads to choose between summary and
		// form.
		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.putBoolean("key_default_shipping_address", defaultShippingAddressBool);
		
		Utils.commitOrApplyPref(editor);
	}

	/**
	 * request to search postcode list to choose
	 */
	private void requestSearchPostcode() {
		// Returns quietly if the postcode input is not available.
		if (changePostcodeEt == null || changePostcodeEt.getEditableText() == null)
			return;
		String postCode = changePostcodeEt.getEditableText().toString();
		// Only exactly four characters are sent, with no digit check; e.g. "2000" goes ahead,
		// while "200" returns with no dialog or message.
		if (postCode == null || postCode.length() != 4)
			return;

		// The progress dialog is shown before the request, and both callbacks of the search
		// handler hide it.
		showProgressDialog(getResources().getString(R.string.dialog_request_search_postcode));
		if(sharePrefs != null){
			SharedPreferences.Editor editor = sharePrefs.edit();
			// Stored under "postCode", which requestGetQuote reads when it is called without an
			// address.
			editor.putString("postCode", postCode);

			Utils.commitOrApplyPref(editor);
		}


		JSONObject jsonParams = new JSONObject();
		try {
			// The body carries the event id from resources, the saved email and password (empty
			// strings if absent), and the postcode.
			jsonParams.put("eventKey", getResources().getInteger(R.integer.event_id));
			if(sharePrefs != null){
				String email = sharePrefs.getString("email", "");
				String password = sharePrefs.getString("password", "");
				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				jsonParams.put("user", user);
			}

			jsonParams.put("postCode", postCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// If the entity cannot be built, no request is sent and neither handler callback runs.
			StringEntity entity = new StringEntity(jsonParams.toString());
				ApiClient.post(getActivity().getApplicationContext(), "shopping/postcodeSearch", entity, new SearchPostCodeResponseHandler());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void showProgressDialog(String msg) {
		// Reuses one dialog; a showing one is dismissed first so the new message is shown fresh.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getSupportActivity());
		} else if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	private void showPostCodeChooseDialog(ArrayList<ShippingAddressInfo> shippingAddressInfoList) {
		// The chooser receives the whole list of matches held by CartDataMgr.
		PostCodeDialogFragment dialogFragment = new PostCodeDialogFragment(shippingAddressInfoList);
		dialogFragment.show(getSupportFragmentManager().beginTransaction());
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/**
	 * Request to get rate quote information
	 * If parameter "shippingAddressInfo" is null, then search the information from sharedPreferences.
     * Otherwise just use shippingAddressInfo to request it.
	 * @param shippingAddressInfo
	 */
	public void requestGetQuote(ShippingAddressInfo shippingAddressInfo) {
		// Public and takes an optional address. Sends the event id, the saved credentials, the ids
		// of every cart product and the address fields to shopping/getShippingQuote.
		Log.d(TAG, "[requestGetQuote]");
		showProgressDialog(getResources().getString(R.string.dialog_request_get_shipping_quote));

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("eventKey", getResources().getInteger(R.integer.event_id));
			jsonParams.put("productPage", "0");
			if(sharePrefs != null) {
				String email = sharePrefs.getString("email", "");
				String password = sharePrefs.getString("password", "");
				JSONObject user = new JSONObject();
				user.put("email", email);
				user.put("password", password);
				jsonParams.put("user", user);
			}
			JSONArray ids = new JSONArray();
			// Ids follow the cart list's order; an empty cart sends an empty "ids" array.
			for(CartProductInfo cartProductInfo : CartDataMgr.getInstance().getProductList()){
				ids.put(cartProductInfo.getId());
			}

			jsonParams.put("ids", ids);

			String regionid;
			String city;
			String poscode;

			// A given address is used as is; otherwise one is rebuilt from preferences, so the
			// handler always gets a non-null object to save.
			if(shippingAddressInfo != null){
				regionid = shippingAddressInfo.getRegion_id();
				city = shippingAddressInfo.getCity();
				poscode  =shippingAddressInfo.getPostcode();
				shippingAddressInfo.getFulltext();
				shippingAddressInfo.getState();
			}else{
				regionid = sharePrefs.getString("region_id", null);
				city = sharePrefs.getString("city", null);
				poscode = sharePrefs.getString("postCode", null);
				String postText = sharePrefs.getString("postText", null);
				String state = sharePrefs.getString("state", null);

				shippingAddressInfo = new ShippingAddressInfo();
				shippingAddressInfo.setRegion_id(regionid);
				shippingAddressInfo.setCity(city);
				shippingAddressInfo.setState(state);
				shippingAddressInfo.setPostcode(poscode);
				shippingAddressInfo.setFulltext(postText);
			}

			jsonParams.put("region_id", regionid);
			jsonParams.put("city", city);
			// Country is always sent as "AU", whatever address is chosen.
			jsonParams.put("country_id", "AU");
			jsonParams.put("postCode", poscode);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			StringEntity entity = new StringEntity(jsonParams.toString());
			// The handler keeps the address so its fields are saved only if the server reports
			// success.
			ApiClient.post(getActivity().getApplicationContext(), "shopping/getShippingQuote", entity, new GetQuoteResponseHandler(shippingAddressInfo));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * should be change UI after get quote request has success
	 * @param postText
     */
	private void changeToPostcodeExistUI(String postText){
		Log.d(TAG, "[changeToPostcodeExistUI] +  BEGIN");
		// Returns the postcode area to read-only and shows the chosen full text in both the form
		// and summary views.
		changePostCodeBtn.setVisibility(View.VISIBLE);
		postcodeNewShowTv.setText(postText);
		postcodeExistShowTv.setText(postText);

		changePostcodeEt.setVisibility(View.GONE);
		changePostcodeQuoteBtn.setVisibility(View.GONE);
		Log.d(TAG, "[changeToPostcodeExistUI] + END");
	}
	/**
	 * Handler for getting rate quote response after sending postcode
	 */
	private class GetQuoteResponseHandler extends JsonHttpResponseHandler {

		private static final String TAG = "GetQuoteResponseHandler";
		/**
		 * Address the quote was requested for; its fields are saved to preferences when the
		 * response reports no error.
		 */
		private ShippingAddressInfo shippingAddressInfo;
		public GetQuoteResponseHandler(ShippingAddressInfo shippingAddressInfo) {
			this.shippingAddressInfo = shippingAddressInfo;
		}

		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] " + response.toString());
			// The progress dialog is hidden before the visibility check, so it closes even if the
			// user has left this screen.
			hideProgressDialog();
			//detect dead fragment or not
			if (!isVisible())
				return;

			try {
				// A missing "error" key throws JSONException, which is caught below, leaving
				// preferences and cart data untouched.
				boolean isError = response.getBoolean("error");
				if(!isError){//get quote success
					mIsQuoteExist = true;
					// Only a successful quote saves the address, so "postText" always names an
					// address that returned rates.
					SharedPreferences.Editor editor = sharePrefs.edit();
					editor.putString("postText",shippingAddressInfo.getFulltext());
					editor.putString("city",shippingAddressInfo.getCity());
					editor.putString("region_id", shippingAddressInfo.getRegion_id());
					editor.putString("state", shippingAddressInfo.getState());

					Utils.commitOrApplyPref(editor);

					// All three stores are cleared first so warehouses and rates from an earlier
					// postcode do not survive the rebuild.
					CartDataMgr.getInstance().clearDeliverMap();
					CartDataMgr.getInstance().clearProductHouseMap();
					CartDataMgr.getInstance().clearHouseList();
					// Every top-level key except "error" is treated as a warehouse id whose object
					// holds "rates" and "items". E.g.
					// {"error":false,"12":{"rates":[...],"items":["101","102"]}} adds warehouse 12
					// and maps products 101 and 102 to its rates and to warehouse 12.
					Iterator<String> iters = response.keys();
					while(iters.hasNext()){
						String houseId = iters.next();
						if(houseId.equalsIgnoreCase("error")){
							iters.remove();
						}else{
							CartDataMgr.getInstance().addHouseList(houseId);
							JSONObject value = response.getJSONObject(houseId);

						/*Initialize json object*/
						JSONArray rates = value.getJSONArray("rates");

						/*Record rateinfo*/
							ArrayList<ShippingDeliverInfo> rateList = new ArrayList<ShippingDeliverInfo>();
							// One rate list is built per warehouse, and that same list object is
							// given to each of its products.
							for(int i=0;i<rates.length();i++){
								JSONObject tempObject = rates.getJSONObject(i);
								ShippingDeliverInfo deliverInfo = new ShippingDeliverInfo();
								deliverInfo.setRateMethod(tempObject.getString("method"));
								deliverInfo.setRatePrice(tempObject.getString("price"));
								deliverInfo.setRateValue(tempObject.getString("value"));
								rateList.add(deliverInfo);
							}

							JSONArray items = value.getJSONArray("items");
							for(int i=0; i< items.length();i++){
								// Each item is cast to String, so product ids are expected as JSON
								// strings.
								String productId = (String) items.get(i);
								CartDataMgr.getInstance().addDeliverInfo(productId, rateList);
								CartDataMgr.getInstance().addProductHouse(productId, houseId);
							}

							Log.d(TAG, "[onSuccess] mCartDeliverMap = " + CartDataMgr.getInstance().getDeliverMap());
							Log.d(TAG, "[onSuccess] mCartProductHouseMap = " + CartDataMgr.getInstance().getProductHouseMap());
						}

					}
					// The flag was set true above, so after a successful response the postcode
					// area always returns to read-only.
					if(mIsQuoteExist) {
						changeToPostcodeExistUI(shippingAddressInfo.getFulltext());
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// Every failure, whatever its cause, is reported as a missing internet connection.
			Log.e(TAG, "[onFailure] " + error.toString());
			hideProgressDialog();
			//detect dead fragment or not
			if (!isVisible())
				return;

			// The alert is built only while the fragment is still visible, since it needs a live
			// activity.
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and " + "try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
		}
	}
	/**Handler for getting postcode response after sending postcode request */
	private class SearchPostCodeResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "SearchPostCodeResponseHandler";

		@Override
		public void onSuccess(JSONObject response) {
			Log.i(TAG, "[onSuccess] " + response.toString());
			hideProgressDialog();
			//detect dead fragment or not
			if (!isVisible())
				return;

			try {
				// Expects "error" and, on success, a "shippingAddress" array whose objects each
				// have postcode, region_id, city, state and fulltext.
				boolean isError = response.getBoolean("error");
				if(!isError){//get postcode success
					JSONArray shippingAddressList = response.getJSONArray("shippingAddress");

					// Cleared before filling, so the stored list holds only the matches from this
					// lookup.
					CartDataMgr.getInstance().clearShippingAddressList();
					for(int i=0; i<shippingAddressList.length();i++) {
						JSONObject tempObject = shippingAddressList.getJSONObject(i);
						ShippingAddressInfo shippingAddressInfo = new ShippingAddressInfo();
						shippingAddressInfo.setPostcode(tempObject.getString("postcode"));
						shippingAddressInfo.setRegion_id(tempObject.getString("region_id"));
						shippingAddressInfo.setCity(tempObject.getString("city"));
						shippingAddressInfo.setState(tempObject.getString("state"));
						shippingAddressInfo.setFulltext(tempObject.getString("fulltext"));
						CartDataMgr.getInstance().addShippingAddress(shippingAddressInfo);
					}

					// An empty match list does nothing further; the progress dialog is already
					// hidden and no message is shown.
					if(!CartDataMgr.getInstance().getShippingAddressList().isEmpty()) {
						//if just one item in the list request the quote directly
						if(CartDataMgr.getInstance().getShippingAddressList().size() == 1){
							requestGetQuote(CartDataMgr.getInstance().getShippingAddressList().get(0));
						}else{//otherwise show the postcode list
							showPostCodeChooseDialog(CartDataMgr.getInstance().getShippingAddressList());
						}
					}

				} else {
					// A server-reported error is only logged, and the user sees no dialog.
					Log.e(TAG, "no data");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable error, String content) {
			// Same handling as the quote failure: the dialog is hidden and, if still visible, a
			// generic connection alert is shown.
			Log.e(TAG, "[onFailure] " + error.toString());
			hideProgressDialog();
			//detect dead fragment or not
			if (!isVisible())
				return;
			
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle("Alert")
					.setMessage("No internet connection. Please check and " + "try again.")
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
		}
	}

}
