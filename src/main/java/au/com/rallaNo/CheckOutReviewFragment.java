/*
 * Shows the checkout review step: an expandable list of cart products grouped by exhibitor, with a
 * footer that holds shipping and billing address forms, cost totals and a pay button. Address
 * values come from SharedPreferences, and cart data comes from the CartDataMgr singleton. Changing
 * a postcode runs a postcode search, and for shipping also a shipping-quote request whose reply
 * rebuilds CartDataMgr's delivery maps. Paying runs a fixed chain of server calls, each started
 * from the previous response handler: shipping setAddress, billing setAddress, startCheckout, then
 * payOrderCreditCard with the card details RSA-encrypted under the public key that startCheckout
 * returned. Product thumbnails load through AsyncTasks tied to each ImageView by a placeholder
 * drawable, and finished bitmaps are kept in a per-fragment map.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.rallaNo.Logic.CartDataMgr;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.dialog.AlertDialogFragment;
import au.com.rallaNo.dialog.PostCodeDialogFragment;
import au.com.rallaNo.entity.CartProductInfo;
import au.com.rallaNo.entity.ExhibitorInfo;
import au.com.rallaNo.entity.ShippingAddressInfo;
import au.com.rallaNo.entity.ShippingDeliverInfo;
import au.com.rallaNo.util.Utilities;
import au.com.rallaNo.util.Utils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.preference.SharedPreferences.Editor;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.AdapterView.OnItemSelectedListener;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the footer and header buttons it wires up, so onClick dispatches
 * on view id. The fields below hold the address values under review, view references captured once
 * in initUiComponent, and results carried from one network step to the next.
 */
public class CheckOutReviewFragment extends Fragment implements
        View.OnClickListener {
    private static final String TAG = "CheckOutReviewFragment";

    /**
     * Created lazily by showProgressDialog and reused for every request. Each response handler
     * dismisses it through hideProgressDialog before its visibility check, so the dialog closes
     * even when the rest of the handler is skipped.
     */
    private ProgressDialog mProgressDialog;

    private SharedPreferences sharePrefs;

    /**
     * Shipping contact values. loadLocalData fills them from preferences, checkShippingInfoValid
     * replaces them with the edited form values, and setAddress reads them when it builds the
     * shipping request.
     */
    private String customer_first_name;
    private String customer_last_name;
    private String telephone_number;
    private String address_one;
    private String address_two;
    private String postCode;

    /**
     * Billing counterparts of the shipping fields above, read by setAddress when it is called with
     * false.
     */
    private String billingFirstName;
    private String billingLastName;
    private String billingTelephoneNum;
    private String billingAddressOne;
    private String billingAddressTwo;
    private String billingPostcode;

    /**
     * Each address section has a summary container ("exist") and an edit-form container ("new").
     * The Change buttons in onClick hide the first and show the second, and nothing here switches
     * them back.
     */
    private LinearLayout existShippingDetailsContainer;
    private LinearLayout newShippingDetailsContainer;
    private LinearLayout existBillingAddressContainer;
    private LinearLayout newBillingAddressContainer;

    private ExpandableListView orderList;

    private EditText firstNameEt;
    private EditText lastNameEt;
    private EditText telephoneEt;
    private EditText addressLine1Et;
    private EditText addressLine2Et;
    private TextView postcodeNewShowTv;

    private EditText billingFirstNameEt;
    private EditText billingLastNameEt;
    private EditText billingTelephoneEt;
    private EditText billingAddressLine1Et;
    private EditText billingAddressLine2Et;
    private TextView billingPostcodeNewShowTv;
    private EditText billingPostCodeEt;
    private EditText shippingPostCodeEt;

    private Button billingChangePostCodeBtn;
    private Button shippingChangePostCodeBtn;
    private Button billingSearchPostCodeBtn;
    private Button shippingSearchPostCodeBtn;

    /**
     * Set to true once the user opens the matching edit form. The validators read and save the
     * form fields only when the flag is true; otherwise the loaded values pass through unchanged.
     */
    private boolean shippingAddressInEditting;
    private boolean billingAddressInEditting;
    /**
     * True when the latest postcode search came from the shipping input and false for billing.
     * changeToPostcodeExistUI reads it to decide which section's label receives the chosen
     * address.
     */
    private boolean shippingOrBillingPostcodeChange;
    /**
     * Set to true by the shipping Change Postcode button and to false by the billing one. A single
     * search match requests a shipping quote only when it is true, and the chooser dialog is told
     * which address type is being picked.
     */
    private boolean isShippingChangingPostCode;
    /**
     * Set to true on a successful quote reply and not reset anywhere in this class.
     */
    private boolean mIsQuoteExist;

    /**
     * Candidates from the most recent successful postcode search. The list is cleared and refilled
     * on each such reply and passed to the chooser dialog when it holds more than one entry.
     */
    private ArrayList<ShippingAddressInfo> mShippingAddressList = new ArrayList<ShippingAddressInfo>();

    /**
     * Recomputed from zero by updateCostView: the subtotal from product quantities, GST as a share
     * of the subtotal, delivery from the chosen rates, and the total as subtotal plus delivery.
     */
    private float mCostSubValue;
    private float mCostGSTValue;
    private float mCostDeliveryValue;
    private float mCostTotalValue;

    private LayoutInflater mLayoutInflater;

    private TextView subtotalTv;
    private TextView gstTv;
    private TextView deliveryCostTv;
    private TextView orderTotalTv;

    /**
     * Both values come from the startCheckout reply and are used by startPay, so startPay has to
     * run after that reply has been handled.
     */
    private String quotedId;
    private String publicKey;

    /**
     * Must run before initUiComponent, which copies these fields into the footer views. A missing
     * key leaves its field null.
     */
    private void loadLocalData() {
        customer_first_name = sharePrefs.getString(
                "key_customer_first_name", null);
        customer_last_name = sharePrefs
                .getString("key_customer_last_name", null);
        telephone_number = sharePrefs.getString("key_telephone_number", null);
        address_one = sharePrefs.getString("key_address_one", null);
        address_two = sharePrefs.getString("key_address_two", null);
        // The shipping postcode shown in the footer is read from postText, which
        // GetQuoteResponseHandler overwrites with the full text of the quoted address.
        postCode = sharePrefs.getString("postText", null);

        billingFirstName = sharePrefs.getString("key_billing_first_name", null);
        billingLastName = sharePrefs.getString("key_billing_last_name", null);
        billingTelephoneNum = sharePrefs.getString(
                "key_billing_telephone_number", null);
        billingAddressOne = sharePrefs.getString("key_billing_address_one",
                null);
        billingAddressTwo = sharePrefs.getString("key_billing_address_two",
                null);
        billingPostcode = sharePrefs.getString("billingPostText", null);
    }

    /**
     * Thumbnail bitmaps keyed by image URL. ListImageDownloadTask fills the map, getChildView
     * checks it before it downloads, and onDestroyView empties it. The 20 is only the initial
     * capacity, not a size limit.
     */
    private LinkedHashMap<String, Bitmap> mBitmapCacheMap = new LinkedHashMap<String, Bitmap>(
            20);

    /**
     * Attaches the footer and the cart adapter to the list and expands every exhibitor group. It
     * then looks up the footer and header views and fills the address summaries and forms from the
     * fields that loadLocalData set.
     */
    private void initUiComponent(LayoutInflater inflater, View rootView) {
        mLayoutInflater = inflater;
        orderList = (ExpandableListView) rootView
                .findViewById(R.id.order_list);

        View footView = inflater.inflate(R.layout.checkout_review_footer);
        orderList.addFooterView(footView);

        ArrayList<ExhibitorInfo> mCartGroupList = CartDataMgr.getInstance()
                .getGroupList();
        // If the group list is null, the method returns here with the footer already attached but
        // none of its buttons or text views looked up or filled.
        if (null == mCartGroupList || null == orderList) {
            Log.e(TAG, "[showCartListView] "
                            + "the data is null or listview is null");
            return;
        }
        CartExpandableListAdapter adapter = new CartExpandableListAdapter();

        // Removes the divider between children. The loop below expands each group without
        // animation so every product row is visible; the adapter's expand and collapse callbacks
        // do nothing.
        orderList.setChildDivider(null);
        orderList.setAdapter(adapter);

        for (int i = 0; i < mCartGroupList.size(); i++) {
            Log.d(TAG, "[showCartListView]  expandGroup i = " + i);
            orderList.expandGroup(i, false);
        }

        Button payWithCreditCardBtn = (Button) footView
                .findViewById(R.id.pay_with_credit_card_btn);
        payWithCreditCardBtn.setOnClickListener(this);

        // Only the summary containers start visible. The edit-form containers stay GONE until a
        // Change button is pressed.
        existShippingDetailsContainer = (LinearLayout) footView
                .findViewById(R.id.exist_shipping_detials_container);
        newShippingDetailsContainer = (LinearLayout) footView
                .findViewById(R.id.new_shipping_detials_container);
        newShippingDetailsContainer.setVisibility(View.GONE);

        existBillingAddressContainer = (LinearLayout) footView
                .findViewById(R.id.exist_billing_detials_container);
        newBillingAddressContainer = (LinearLayout) footView
                .findViewById(R.id.new_billing_detials_container);
        newBillingAddressContainer.setVisibility(View.GONE);

        Button shippingAddressChangeBtn = (Button) footView
                .findViewById(R.id.change_shipping_detail_btn);
        shippingAddressChangeBtn.setOnClickListener(this);

        Button billingAddressChangeBtn = (Button) footView
                .findViewById(R.id.change_billing_detail_btn);
        billingAddressChangeBtn.setOnClickListener(this);

        TextView nameTextView = (TextView) footView
                .findViewById(R.id.custom_name_tv);
        // Summaries join the two halves with a space; for example, first name A and last name B
        // display as "A B".
        nameTextView.setText(customer_first_name + " " + customer_last_name);

        TextView addressTextView = (TextView) footView
                .findViewById(R.id.address_details_tv);
        addressTextView.setText(address_one + " " + address_two);

        TextView postcodeTv = (TextView) footView
                .findViewById(R.id.postcode_detial_tv);
        postcodeTv.setText(postCode);

        TextView billingNameTv = (TextView) footView
                .findViewById(R.id.billing_name_tv);
        billingNameTv.setText(billingFirstName + " " + billingLastName);

        TextView billingAddressTv = (TextView) footView
                .findViewById(R.id.billing_address_details_tv);
        billingAddressTv.setText(billingAddressOne + " " + billingAddressTwo);

        TextView billingPostcodeTv = (TextView) footView
                .findViewById(R.id.billing_post_code_exist_tv);
        billingPostcodeTv.setText(billingPostcode);

        // Kept as fields because updateCostView writes them later. updateCostView null-checks each
        // one before it writes.
        subtotalTv = (TextView) footView.findViewById(R.id.cart_detail_cost_subtotal);
        gstTv = (TextView) footView.findViewById(R.id.cart_detail_cost_gst);
        deliveryCostTv = (TextView) footView.findViewById(R.id.cart_detail_cost_deliver);
        orderTotalTv = (TextView) footView.findViewById(R.id.cart_detail_cost_order_total);

        firstNameEt = (EditText) footView.findViewById(R.id.first_name_et);
        lastNameEt = (EditText) footView.findViewById(R.id.last_name_et);
        telephoneEt = (EditText) footView.findViewById(R.id.telephone_et);
        addressLine1Et = (EditText) footView
                .findViewById(R.id.address_line_one_et);
        addressLine2Et = (EditText) footView
                .findViewById(R.id.address_line_two_et);
        postcodeNewShowTv = (TextView) footView
                .findViewById(R.id.post_code_show_tv);
        // The edit form's postcode label starts with the saved value, so checkShippingInfoValid
        // passes the postcode check if the user opens the form but keeps the postcode.
        postcodeNewShowTv.setText(postCode);

        billingFirstNameEt = (EditText) footView
                .findViewById(R.id.billing_first_name_et);
        billingLastNameEt = (EditText) footView
                .findViewById(R.id.billing_last_name_et);
        billingTelephoneEt = (EditText) footView
                .findViewById(R.id.billing_telephone_et);

        billingAddressLine1Et = (EditText) footView
                .findViewById(R.id.billing_address_line_one_et);
        billingAddressLine2Et = (EditText) footView
                .findViewById(R.id.billing_address_line_two_et);
        billingPostcodeNewShowTv = (TextView) footView
                .findViewById(R.id.billing_post_code_new_tv);

        billingPostcodeNewShowTv.setText(billingPostcode);

        // Each postcode area has a Change button that reveals an input and a search button.
        // changeToPostcodeExistUI hides them again once a result is applied.
        shippingChangePostCodeBtn = (Button) footView
                .findViewById(R.id.change_post_code_btn);
        shippingChangePostCodeBtn.setOnClickListener(this);

        shippingSearchPostCodeBtn = (Button) footView
                .findViewById(R.id.shipping_postcode_quote_btn);
        shippingSearchPostCodeBtn.setOnClickListener(this);

        billingChangePostCodeBtn = (Button) footView
                .findViewById(R.id.billing_change_post_code_btn);
        billingChangePostCodeBtn.setOnClickListener(this);

        billingSearchPostCodeBtn = (Button) footView
                .findViewById(R.id.billing_postcode_quote_btn);
        billingSearchPostCodeBtn.setOnClickListener(this);

        shippingPostCodeEt = (EditText) footView
                .findViewById(R.id.shipping_postcode_change_editview);
        billingPostCodeEt = (EditText) footView
                .findViewById(R.id.billing_postcode_change_editview);

        // Header buttons that go back through the activity: shipping calls onBackPressed twice and
        // payment calls it once.
        Button shippingBtn = (Button) rootView
                .findViewById(R.id.btn_checkout_shipping);
        shippingBtn.setOnClickListener(this);

        Button paymentBtn = (Button) rootView
                .findViewById(R.id.btn_checkout_payment);
        paymentBtn.setOnClickListener(this);

    }

    /**
     * Opens preferences before loadLocalData, and runs loadLocalData before initUiComponent,
     * because each step reads what the previous one set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView] begin.");

        View view = inflater.inflate(
                R.layout.fragment_checkout_review, null);

        sharePrefs = getSharedPreferences(this.getResources().getString(R.string.shared_preferences), Context.MODE_PRIVATE);

        loadLocalData();

        initUiComponent(inflater, view);

        Log.d(TAG, "[onCreateView] end.");

        return view;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        switch (vId) {
        // Switches the shipping section to its edit form. The flag makes checkShippingInfoValid
        // take values from the form instead of the loaded ones.
        case R.id.change_shipping_detail_btn:
            shippingAddressInEditting = true;
            existShippingDetailsContainer.setVisibility(View.GONE);
            newShippingDetailsContainer.setVisibility(View.VISIBLE);
            break;

        case R.id.change_billing_detail_btn:
            billingAddressInEditting = true;
            existBillingAddressContainer.setVisibility(View.GONE);
            newBillingAddressContainer.setVisibility(View.VISIBLE);
            break;

        // Both search buttons share one path. requestSearchPostcode uses the id to pick the input
        // field and to record which section the search is for.
        case R.id.shipping_postcode_quote_btn:
        case R.id.billing_postcode_quote_btn:
            requestSearchPostcode(vId);
            break;

        // Reveals the shipping postcode input and marks later search results as shipping, so a
        // single matching address also triggers a quote request.
        case R.id.change_post_code_btn:
            isShippingChangingPostCode = true;
            shippingPostCodeEt.setVisibility(View.VISIBLE);
            shippingSearchPostCodeBtn.setVisibility(View.VISIBLE);
            shippingChangePostCodeBtn.setVisibility(View.GONE);
            break;

        // Billing version of the above. It clears isShippingChangingPostCode, so a single match
        // only updates the billing label and requests no quote.
        case R.id.billing_change_post_code_btn:
            isShippingChangingPostCode = false;
            billingPostCodeEt.setVisibility(View.VISIBLE);
            billingSearchPostCodeBtn.setVisibility(View.VISIBLE);
            billingChangePostCodeBtn.setVisibility(View.GONE);
            break;

        // The && stops at the first validator that fails, so billing is not checked (and no second
        // dialog appears) when shipping fails. On success the chain starts with the shipping
        // address; the billing address is sent from the shipping reply.
        case R.id.pay_with_credit_card_btn:
            if (checkShippingInfoValid() && checkBillingInfoValid()) {
                setAddress(true);
            }
            break;

        case R.id.btn_checkout_shipping:
            this.getActivity().onBackPressed();
            this.getActivity().onBackPressed();
            break;

        case R.id.btn_checkout_payment:
            this.getActivity().onBackPressed();
            break;

        default:
            break;
        }

    }

    /**
     * Drops cached thumbnails along with the view hierarchy. The map object itself is kept, so a
     * recreated view starts with an empty cache.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBitmapCacheMap.clear();
    }

    /**
     * Returns true without any checks when the shipping form was never opened. Otherwise it checks
     * postcode, first name, last name, telephone and address line one in that order, shows a
     * dialog for the first empty one and returns false. Address line two may be empty. When all
     * checks pass, it copies the form into the shipping fields and saves them.
     */
    private boolean checkShippingInfoValid() {
        if (shippingAddressInEditting) {
            String firstName = firstNameEt.getText().toString();
            String lastName = lastNameEt.getText().toString();
            String telephoneNumber = telephoneEt.getText().toString();
            String addressOne = addressLine1Et.getText().toString();
            String addressTwo = addressLine2Et.getText().toString();
            String postCodeTmp = postcodeNewShowTv.getText().toString();

            // The postcode checked here is the label text set by changeToPostcodeExistUI or loaded
            // from preferences, not the raw four-digit search input.
            if (TextUtils.isEmpty(postCodeTmp)) {
                showDialogForValidField("Postcode " + getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),
                        getResources().getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            // Each dialog title is the field's hint string plus a shared postfix, and every field
            // uses the same message resource.
            if (TextUtils.isEmpty(firstName)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_first_name)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            if (TextUtils.isEmpty(lastName)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_last_name)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            if (TextUtils.isEmpty(telephoneNumber)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_telephone)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            if (TextUtils.isEmpty(addressOne)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_address_line_one)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            // The fields are replaced only after every check has passed, so a failed validation
            // leaves the earlier values untouched for setAddress.
            customer_first_name = firstName;
            customer_last_name = lastName;
            telephone_number = telephoneNumber;
            address_one = addressOne;
            address_two = addressTwo;
            postCode = postCodeTmp;
            storeUserInfos();

        }

        return true;
    }

    /**
     * Shows an AlertDialogFragment through a new transaction from the support fragment manager.
     * Callers return false right after, so only one such dialog appears per click.
     */
    private void showDialogForValidField(String title, String messgae) {
        AlertDialogFragment alertDialog = new AlertDialogFragment(title,
                messgae);

        alertDialog.show(getSupportFragmentManager().beginTransaction());
    }

    /**
     * Mirrors checkShippingInfoValid for the billing form, with the same order of checks and the
     * same skip when the form was never opened. It saves through storeNewBillingAddressInfos.
     */
    private boolean checkBillingInfoValid() {
        if (billingAddressInEditting) {
            String firstName = billingFirstNameEt.getText().toString();
            String lastName = billingLastNameEt.getText().toString();
            String telephoneNumber = billingTelephoneEt.getText().toString();
            String addressOne = billingAddressLine1Et.getText().toString();
            String addressTwo = billingAddressLine2Et.getText().toString();
            String postCodeTmp = billingPostcodeNewShowTv.getText().toString();

            if (TextUtils.isEmpty(postCodeTmp)) {
                showDialogForValidField("Postcode " + getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),
                        getResources().getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            if (TextUtils.isEmpty(firstName)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_first_name)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            if (TextUtils.isEmpty(lastName)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_last_name)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            if (TextUtils.isEmpty(telephoneNumber)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_telephone)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            if (TextUtils.isEmpty(addressOne)) {
                showDialogForValidField(
                        getResources().getString(
                                R.string.checkout_et_hint_address_line_one)
                                + " "
                                + getResources()
                                        .getString(
                                                R.string.alert_dialog_invalid_field_title_postfix),
                        getResources()
                                .getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            // As with shipping, billing fields change only once every check has passed.
            billingFirstName = firstName;
            billingLastName = lastName;
            billingTelephoneNum = telephoneNumber;
            billingAddressOne = addressOne;
            billingAddressTwo = addressTwo;
            billingPostcode = postCodeTmp;
            storeNewBillingAddressInfos();

        }

        return true;
    }

    /**
     * Writes the shipping values and calls commit, which saves synchronously. The postcode goes
     * under key_post_code, while loadLocalData takes the shipping postcode from postText.
     */
    private void storeUserInfos() {
        Editor editor = sharePrefs.edit();
        editor.putString("key_customer_first_name", customer_first_name);
        editor.putString("key_customer_last_name", customer_last_name);
        editor.putString("key_telephone_number", telephone_number);

        editor.putString("key_address_one", address_one);
        editor.putString("key_address_two", address_two);

        editor.putString("key_post_code", postCode);
        editor.commit();
    }

    /**
     * Writes the billing values with commit. The postcode goes under billingPostText, the same key
     * loadLocalData reads it back from.
     */
    private void storeNewBillingAddressInfos() {
        Editor editor = sharePrefs.edit();
        editor.putString("key_billing_first_name", billingFirstName);
        editor.putString("key_billing_last_name", billingLastName);
        editor.putString("key_billing_telephone_number", billingTelephoneNum);

        editor.putString("key_billing_address_one", billingAddressOne);
        editor.putString("key_billing_address_two", billingAddressTwo);

        editor.putString("billingPostText", billingPostcode);
        editor.commit();
    }

    /**
     * Recomputes all four totals from CartDataMgr and writes them to the footer. For example, two
     * items at 5.50 and one at 9.00 give a subtotal of 20.00 and GST of about 1.82; with one
     * chosen rate of 10.00 the total is 30.00.
     */
    private void updateCostView() {

        Log.i(TAG, "[updateCostView] + ----> BEGIN");

        mCostSubValue = 0;
        mCostGSTValue = 0;
        mCostDeliveryValue = 0;
        mCostTotalValue = 0;

        final ArrayList<CartProductInfo> mCartProductList = CartDataMgr
                .getInstance().getProductList();

        Log.d(TAG, "[updateCostView] mCartProductList + "
                + mCartProductList);

        for (CartProductInfo productInfo : mCartProductList) {
            // Line price is quantity times the parsed price string. A non-numeric price string
            // throws NumberFormatException, which this method does not catch.
            float price = productInfo.getQty()
                    * Float.parseFloat(productInfo.getProductPrice());
            mCostSubValue += price;
            Log.d(TAG, "[updateCostView] mCostSubValue + " + price);
        }

        if (null != subtotalTv) {
            subtotalTv.setText(Utils.formatToCurrentStr(mCostSubValue));
        }

        // GST is taken out of the subtotal rather than added to it: a subtotal of 110.00 gives
        // 10.00.
        mCostGSTValue = mCostSubValue / 11;
        Log.i(TAG, "[updateCostView] mCostGSTValue = " + mCostGSTValue);
        if (null != gstTv) {
            gstTv.setText(Utils.formatToCurrentStr(mCostGSTValue));
        }
        final HashMap<String, ShippingDeliverInfo> mCartCostMap = CartDataMgr
                .getInstance().getCartCostMap();

        Log.d(TAG, "[updateCostView] mCartCostMap + "
                + mCartCostMap);

        // The cart cost map is keyed by product id by the delivery spinner, so each product with a
        // chosen rate adds that rate's price once.
        for (ShippingDeliverInfo value : mCartCostMap.values()) {
            float price = Float.valueOf(value.getRatePrice());
            mCostDeliveryValue += price;
        }

        Log.i(TAG, "[updateCostView] mCostDeliveryValue = " + mCostDeliveryValue);
        if (null != deliveryCostTv) {
            deliveryCostTv.setText(Utils.formatToCurrentStr(mCostDeliveryValue));
        }

        // The total leaves out the GST figure, which is already inside the subtotal: a 20.00
        // subtotal plus 10.00 delivery gives 30.00.
        mCostTotalValue = mCostSubValue + mCostDeliveryValue;
        Log.i(TAG, "[updateCostView] mCostTotalValue = " + mCostTotalValue);
        if (null != orderTotalTv) {
            orderTotalTv.setText(Utils.formatToCurrentStr(mCostTotalValue));
        }

        Log.i(TAG, "[updateCostView] + ---> END");

    }

    /**
     * Picks the shipping or billing postcode input from the clicked id, records which section the
     * search is for, and posts the entered postcode with the event key and saved credentials to
     * shopping/postcodeSearch.
     */
    private void requestSearchPostcode(int clickId) {
        EditText etNum = null;

        if (clickId == R.id.shipping_postcode_quote_btn) {
            etNum = shippingPostCodeEt;
            shippingOrBillingPostcodeChange = true;
        } else if (clickId == R.id.billing_postcode_quote_btn) {
            etNum = billingPostCodeEt;
            shippingOrBillingPostcodeChange = false;
        }

        // An id that matches neither button leaves etNum null and ends here with no request.
        if (etNum == null || etNum.getEditableText() == null) {
            return;
        }

        String postCode = etNum.getEditableText().toString();
        // Only a four-character entry continues: 2000 proceeds, while 200 or 20000 return silently
        // with no dialog or message.
        if (null == postCode || postCode.length() != 4) {
            return;
        }

        showProgressDialog(getResources().getString(
                R.string.dialog_request_search_postcode));

        // The raw postcode is saved under postCode before the request is sent, so it stays saved
        // even if the search fails. requestGetQuote and setAddress later read this key.
        if (null != sharePrefs) {
            Editor editor = sharePrefs.edit();
            editor.putString("postCode", postCode);
            Utils.commitOrApplyPref(editor);
        }

        // A JSONException while building is only printed, and the request is still sent with
        // whatever keys were added before the failure.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("eventKey",
                    getResources().getInteger(R.integer.event_id));
            if (null != sharePrefs) {
                String email = sharePrefs.getString("email", "");
                String password = sharePrefs.getString("password", "");
                JSONObject userObject = new JSONObject();
                userObject.put("email", email);
                userObject.put("password", password);
                jsonObject.put("user", userObject);
            }

            jsonObject.put("postCode", postCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the entity cannot be built, the exception is printed and no request is sent, leaving
        // the progress dialog on screen.
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
            ApiClient.post(getActivity().getApplicationContext(),
                    "shopping/postcodeSearch", entity,
                    new SearchPostCodeResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses one dialog: it is created cancelable on first use, and otherwise dismissed if it is
     * showing. It is then given the new message and shown, so at most one progress dialog is up at
     * a time.
     */
    private void showProgressDialog(String showMsg) {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(getSupportActivity());
            mProgressDialog.setCancelable(true);
        } else {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(showMsg);
        mProgressDialog.show();
    }

    /**
     * Does nothing when no dialog has been created yet or the dialog is already hidden.
     */
    private void hideProgressDialog() {
        if (null != mProgressDialog) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Posts the ids of all cart products plus an address to shopping/getShippingQuote. With a
     * given address it uses that address. With null it rebuilds one from the region, city,
     * postcode, text and state saved in preferences, so GetQuoteResponseHandler receives a
     * non-null address either way.
     */
    public void requestGetQuote(ShippingAddressInfo selectedAdress) {
        Log.d(TAG, "[requestGetQuote]");
        showProgressDialog(getResources().getString(
                R.string.dialog_request_get_shipping_quote));
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("eventKey",
                    getResources().getInteger(R.integer.event_id));
            jsonObject.put("productPage", "0");

            if (null != sharePrefs) {
                String email = sharePrefs.getString("email", "");
                String password = sharePrefs.getString("password", "");
                JSONObject userObject = new JSONObject();
                userObject.put("email", email);
                userObject.put("password", password);
                jsonObject.put("user", userObject);
            }

            JSONArray jsonArray = new JSONArray();
            ArrayList<CartProductInfo> productInfos = CartDataMgr
                    .getInstance().getProductList();
            // Ids are sent in cart product list order; an empty cart sends an empty ids array.
            for (CartProductInfo productInfo : productInfos) {
                jsonArray.put(productInfo.getId());
            }
            jsonObject.put("ids", jsonArray);

            String regionId = "";
            String city = "";
            String postcode = "";
            String fulltext = "";
            String state = "";

            if (selectedAdress != null) {
                regionId = selectedAdress.getRegion_id();
                city = selectedAdress.getCity();
                postcode = selectedAdress.getPostcode();
                fulltext = selectedAdress.getFulltext();
                state = selectedAdress.getState();
            } else {
                // This branch reads sharePrefs without the null check used above, so it relies on
                // onCreateView having opened the preferences first.
                regionId = sharePrefs.getString("region_id", null);
                city = sharePrefs.getString("city", null);
                postcode = sharePrefs.getString("postCode", null);
                fulltext = sharePrefs.getString("postText", null);
                state = sharePrefs.getString("state", null);

                selectedAdress = new ShippingAddressInfo();
                selectedAdress.setRegion_id(regionId);
                selectedAdress.setCity(city);
                selectedAdress.setState(state);
                selectedAdress.setPostcode(postcode);
                selectedAdress.setFulltext(fulltext);
            }

            // org.json's put removes the key when the value is null, so a preference missing in
            // the fallback branch leaves that field out of the request.
            jsonObject.put("region_id", regionId);
            jsonObject.put("city", city);
            // The country is fixed to AU for every quote. setAddress sends the same code as
            // countryShortCode.
            jsonObject.put("country_id", "AU");
            jsonObject.put("postCode", postcode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
            ApiClient.post(getActivity().getApplicationContext(),
                    "shopping/getShippingQuote", entity,
                    new GetQuoteResponseHandler(selectedAdress));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the postcode-search reply. On success it replaces mShippingAddressList with one entry
     * per returned address. A single match is applied directly (followed by a quote request for
     * shipping), while several matches open the chooser dialog. An empty list changes nothing, and
     * an error reply is only logged.
     */
    private class SearchPostCodeResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "SearchPostCodeResponseHandler";

        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            hideProgressDialog();

            // The dialog is hidden before this check, so it closes even when the fragment is no
            // longer on screen and the rest of the handler is skipped.
            if (!isVisible()) {
                return;
            }

            try {
                // getBoolean throws JSONException when error is absent, which the catch below
                // prints and otherwise ignores.
                boolean error = response.getBoolean("error");
                if (!error) {
                    JSONArray shippingAddressArray = response
                            .getJSONArray("shippingAddress");
                    mShippingAddressList.clear();

                    for (int index = 0; index < shippingAddressArray.length(); index++) {
                        JSONObject jsonObject = shippingAddressArray
                                .getJSONObject(index);

                        ShippingAddressInfo shippingAddressInfo = new ShippingAddressInfo();
                        // Every field is read with getString. An address missing any of the five
                        // keys throws, leaving only the addresses parsed so far in the list and
                        // making no UI change.
                        shippingAddressInfo.setPostcode(jsonObject
                                .getString("postcode"));
                        shippingAddressInfo.setRegion_id(jsonObject
                                .getString("region_id"));
                        shippingAddressInfo.setCity(jsonObject
                                .getString("city"));
                        shippingAddressInfo.setState(jsonObject
                                .getString("state"));
                        shippingAddressInfo.setFulltext(jsonObject
                                .getString("fulltext"));

                        mShippingAddressList.add(shippingAddressInfo);
                    }

                    if (!mShippingAddressList.isEmpty()) {
                        if (mShippingAddressList.size() == 1) {
                            // Only shipping changes request a new quote. A billing postcode change
                            // only updates the billing label.
                            if (isShippingChangingPostCode) {
                                requestGetQuote(mShippingAddressList.get(0));
                            }
                            changeToPostcodeExistUI(mShippingAddressList.get(0)
                                    .getFulltext());
                        } else {
                            showPostCodeChooseDialog(mShippingAddressList,
                                    isShippingChangingPostCode);
                        }
                    }
                } else {
                    Log.e(TAG, "no data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Keeps the address the quote was requested for. On success it saves that address to
     * preferences, rebuilds CartDataMgr's house list, product-to-house map and per-product
     * delivery rates from the reply, and then shows the address in the postcode label. A failure
     * shows an alert.
     */
    private class GetQuoteResponseHandler extends JsonHttpResponseHandler {
        private static final String TAG = "GetQuoteResponseHandler";

        private ShippingAddressInfo shippingAddressInfo;

        public GetQuoteResponseHandler(ShippingAddressInfo selectedAdress) {
            this.shippingAddressInfo = selectedAdress;
        }

        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            hideProgressDialog();

            if (!isVisible()) {
                return;
            }

            try {
                boolean error = response.getBoolean("error");

                if (!error) {
                    mIsQuoteExist = true;
                    // The quoted address is stored under postText, city, region_id and state.
                    // setAddress later sends the city, state and region_id saved here, and
                    // loadLocalData shows postText as the shipping postcode.
                    Editor editor = sharePrefs.edit();
                    editor.putString("postText",
                            shippingAddressInfo.getFulltext());
                    editor.putString("city", shippingAddressInfo.getCity());
                    editor.putString("region_id",
                            shippingAddressInfo.getRegion_id());
                    editor.putString("state", shippingAddressInfo.getState());

                    Utils.commitOrApplyPref(editor);

                    // All three collections are cleared before the loop, so rates from an earlier
                    // quote do not stay behind for products the new reply leaves out.
                    CartDataMgr.getInstance().clearDeliverMap();
                    CartDataMgr.getInstance().clearProductHouseMap();
                    CartDataMgr.getInstance().clearHouseList();

                    // Every top-level key other than error is taken as a house id whose object
                    // holds a rates array and an items array of product ids.
                    Iterator<String> iters = response.keys();
                    while (iters.hasNext()) {
                        String houseId = iters.next();
                        // The error flag is matched case-insensitively and skipped so it is not
                        // treated as a house.
                        if (houseId.equalsIgnoreCase("error")) {
                            iters.remove();
                            continue;
                        }

                        CartDataMgr.getInstance().addHouseList(houseId);
                        JSONObject jsonObject = response.getJSONObject(houseId);
                        JSONArray ratesArray = jsonObject.getJSONArray("rates");
                        // One rates list is built per house, and that same list instance is stored
                        // for every item of the house.
                        ArrayList<ShippingDeliverInfo> deliverRates = new ArrayList<ShippingDeliverInfo>();
                        for (int index = 0; index < ratesArray.length(); index++) {
                            JSONObject object = ratesArray.getJSONObject(index);
                            ShippingDeliverInfo shippingDeliverInfo = new ShippingDeliverInfo();
                            shippingDeliverInfo.setRateMethod(object
                                    .getString("method"));
                            shippingDeliverInfo.setRatePrice(object
                                    .getString("price"));
                            shippingDeliverInfo.setRateValue(object
                                    .getString("value"));
                            deliverRates.add(shippingDeliverInfo);
                        }

                        // Each item id is mapped to this house's rates and to the house id.
                        // getChildView later compares the house ids of neighbouring products to
                        // decide where the delivery selector goes.
                        JSONArray itemArray = jsonObject.getJSONArray("items");
                        for (int index = 0; index < itemArray.length(); index++) {
                            String itemId = (String) itemArray.get(index);
                            CartDataMgr.getInstance().addDeliverInfo(itemId,
                                    deliverRates);
                            CartDataMgr.getInstance().addProductHouse(itemId,
                                    houseId);
                        }
                        Log.d(TAG, "[onSuccess] mCartDeliverMap = "
                                + CartDataMgr.getInstance().getDeliverMap());
                        Log.d(TAG, "[onSuccess] mCartProductHouseMap = "
                                + CartDataMgr.getInstance().getProductHouseMap());
                    }

                    // mIsQuoteExist was set to true earlier in this branch, so this runs on every
                    // successful reply that parses without throwing. changeToPostcodeExistUI then
                    // updates whichever section shippingOrBillingPostcodeChange names.
                    if (mIsQuoteExist) {
                        changeToPostcodeExistUI(shippingAddressInfo
                                .getFulltext());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Any failure that reaches this overload is reported as a missing internet connection,
         * whatever the throwable is.
         */
        @Override
        public void onFailure(Throwable e, String response) {
            Log.e(TAG, "[onFailure] " + e.toString());
            hideProgressDialog();

            if (!isVisible()) {
                return;
            }

            // Built only after the visibility check, so getActivity is used while the fragment is
            // still on screen.
            Dialog alert = new AlertDialog.Builder(getActivity())
                    .setTitle("Alert")
                    .setMessage(
                            "No internet connection. Please check and try again.")
                    .setNeutralButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            alert.show();
        }

    }

    /**
     * Hands the candidate list and the section flag to PostCodeDialogFragment, which is shown in a
     * new transaction.
     */
    private void showPostCodeChooseDialog(
            ArrayList<ShippingAddressInfo> addressList,
            boolean isShippingAddress) {
        PostCodeDialogFragment alertDialog = new PostCodeDialogFragment(
                addressList, isShippingAddress);

        alertDialog.show(getSupportFragmentManager().beginTransaction());
    }

    /**
     * Puts the chosen address text into the shipping or billing postcode label, selected by
     * shippingOrBillingPostcodeChange, and hides that section's input and search button again. The
     * label set here is what the two validators read as the postcode.
     */
    public void changeToPostcodeExistUI(String selectedAddress) {
        Log.d(TAG, "[changeToPostcodeExistUI] +  BEGIN");
        if (shippingOrBillingPostcodeChange) {
            shippingChangePostCodeBtn.setVisibility(View.VISIBLE);
            shippingSearchPostCodeBtn.setVisibility(View.GONE);
            shippingPostCodeEt.setVisibility(View.GONE);
            postcodeNewShowTv.setText(selectedAddress);
        } else {
            billingChangePostCodeBtn.setVisibility(View.VISIBLE);
            billingPostcodeNewShowTv.setText(selectedAddress);
            billingPostCodeEt.setVisibility(View.GONE);
            billingSearchPostCodeBtn.setVisibility(View.GONE);
        }
        Log.d(TAG, "[changeToPostcodeExistUI] + END");
    }

    /**
     * Sends one address to shopping/setAddress, taking names, address lines and telephone from the
     * shipping or billing fields according to the flag. Suburb, postcode, state and region_id come
     * from preferences for both types, from the keys written by requestSearchPostcode and
     * GetQuoteResponseHandler.
     */
    private void setAddress(boolean isShippingAddress) {
        if (isShippingAddress) {
            showProgressDialog("Set Shipping Address");
        } else {
            showProgressDialog("Set Billing Address");
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("eventKey",
                    getResources().getInteger(R.integer.event_id));

            jsonObject.put("addressType", isShippingAddress ? "shipping"
                    : "billing");
            // isDefault comes from a stored flag per address type and is sent as 1 or 0.
            boolean isDefault = false;
            // When sharePrefs is null the request carries only eventKey and addressType.
            if (null != sharePrefs) {

                if (isShippingAddress) {
                    isDefault = sharePrefs.getBoolean(
                            "key_default_shipping_address", false);
                } else {
                    isDefault = sharePrefs.getBoolean(
                            "key_default_billing_address", false);
                }

                jsonObject.put("isDefault", isDefault ? 1 : 0);
                String email = sharePrefs.getString("email", "");
                String password = sharePrefs.getString("password", "");

                JSONObject userObject = new JSONObject();
                userObject.put("email", email);
                userObject.put("password", password);
                jsonObject.put("user", userObject);

                JSONObject addressObj = new JSONObject();

                String suburb = sharePrefs.getString("city", "");
                addressObj.put("suburb", suburb);
                addressObj.put("addressLineOne",
                        isShippingAddress ? address_one : billingAddressOne);
                addressObj.put("addressLineTwo",
                        isShippingAddress ? address_two : billingAddressTwo);

                addressObj.put("firstName",
                        isShippingAddress ? customer_first_name
                                : billingFirstName);
                addressObj.put("lastName",
                        isShippingAddress ? customer_last_name
                                : billingLastName);
                addressObj.put("postCode",
                        sharePrefs.getString("postCode", ""));
                addressObj.put("state", sharePrefs.getString("state", ""));
                addressObj.put("region_id",
                        sharePrefs.getString("region_id", ""));

                addressObj.put("countryShortCode", "AU");

                addressObj.put("telephone",
                        isShippingAddress ? telephone_number
                                : billingTelephoneNum);

                jsonObject.put("address", addressObj);
            }

        } catch (Exception e) {
            // Any exception while building is only printed, and the partly built object is still
            // posted below.
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
            ApiClient.post(getActivity().getApplicationContext(),
                    "shopping/setAddress", entity,
                    new SetAdressResponseHandler(isShippingAddress));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Drives the first two payment steps. A successful shipping reply sends the billing address,
     * and a successful billing reply starts checkout. An error reply ends the chain silently once
     * the dialog is hidden.
     */
    private class SetAdressResponseHandler extends JsonHttpResponseHandler {
        boolean shippingAddress;

        public SetAdressResponseHandler(boolean isShippingAddress) {
            super();
            shippingAddress = isShippingAddress;
        }

        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            hideProgressDialog();

            if (!isVisible()) {
                return;
            }

            try {
                boolean error = response.getBoolean("error");
                if (!error) {
                    if (shippingAddress) {
                        setAddress(false);
                    } else {
                        startCheckout();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Sends credentials, the distinct rate values chosen for cart products, and the number of
     * houses from the last quote to shopping/startCheckout.
     */
    private void startCheckout() {
        showProgressDialog("Start checkout.");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("eventKey",
                    getResources().getInteger(R.integer.event_id));
            if (null != sharePrefs) {
                String email = sharePrefs.getString("email", "");
                String password = sharePrefs.getString("password", "");

                JSONObject userObject = new JSONObject();
                userObject.put("email", email);
                userObject.put("password", password);
                jsonObject.put("user", userObject);

                ArrayList<String> houseList = CartDataMgr.getInstance()
                        .getHouseList();

                // houseCnt counts every house added by the last successful quote, including houses
                // with no chosen rate in the cart cost map.
                int houseCnt = houseList.size();

                JSONArray ratesArray = new JSONArray();
                final HashMap<String, ShippingDeliverInfo> mCartCostMap = CartDataMgr
                        .getInstance().getCartCostMap();

                Set<String> keySet = mCartCostMap.keySet();
                // The HashSet drops duplicate rate values, so three products on the same rate send
                // one entry. The array follows the set's iteration order, not the cart order.
                Set<String> mRates = new HashSet<String>();
                for (String key : keySet) {
                    ShippingDeliverInfo value = mCartCostMap.get(key);
                    mRates.add(value.getRateValue());
                }
                for (String rate : mRates) {
                    ratesArray.put(rate);
                }

                jsonObject.put("shipping_method", ratesArray);

                jsonObject.put("total_origins", houseCnt);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
            ApiClient.post(getActivity().getApplicationContext(),
                    "shopping/startCheckout", entity,
                    new StartCheckResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the quote id and public key from a successful reply and goes straight to startPay. A
     * reply missing either key throws before startPay runs, and the catch only prints the
     * exception.
     */
    private class StartCheckResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            hideProgressDialog();

            if (!isVisible()) {
                return;
            }

            try {
                boolean error = response.getBoolean("error");
                if (!error) {

                    quotedId = response.getString("quoteId");
                    publicKey = response.getString("publicKey");
                    startPay();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Builds a JSON object of the card details passed in the fragment arguments and encrypts its
     * string form with RSA under the key from startCheckout. It then posts the Base64 ciphertext
     * with the quote id to shopping/payOrderCreditCard.
     */
    private void startPay() {
        showProgressDialog("Start pay.");
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("eventKey",
                    getResources().getInteger(R.integer.event_id));
            if (null != sharePrefs) {
                String email = sharePrefs.getString("email", "");
                String password = sharePrefs.getString("password", "");

                JSONObject userObject = new JSONObject();
                userObject.put("email", email);
                userObject.put("password", password);
                jsonObject.put("user", userObject);

                JSONObject ccObj = new JSONObject();
                // The arguments must hold the card keys read below. The card type is derived from
                // the number by Utilities.ValidateCreditCardType.
                Bundle bundle = getArguments();
                ccObj.put("cc", bundle.getString("key_card_number"));
                ccObj.put("type", Utilities.ValidateCreditCardType(bundle
                        .getString("key_card_number")));
                ccObj.put("em", bundle.getString("key_card_month"));
                ccObj.put("ey", bundle.getString("key_card_year"));
                ccObj.put("cv", bundle.getString("key_cvv"));
                ccObj.put("nm", bundle.getString("key_name_on_card"));

                // RSA with PKCS#1 v1.5 padding encrypts at most the key size in bytes minus 11 in
                // one doFinal; for example, a 2048-bit key allows 245 bytes. A larger card JSON
                // throws, the catch prints it, and the request goes out without encryptedData or
                // quoteId.
                Cipher encryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                PublicKey pk = Utilities.getPublicKey(publicKey);
                encryptCipher.init(Cipher.ENCRYPT_MODE, pk);
                byte[] cipherText = encryptCipher.doFinal(ccObj.toString().getBytes());
                String encrytedStr = new String(
                        Base64.encodeBase64(cipherText));

                String encryptedData = new String(
                        Base64.encodeBase64(cipherText));

                Log.d(TAG, "[startPay] encryptedData = " + encryptedData);

                // The Base64 text of the ciphertext is sent together with the quote id saved from
                // startCheckout.
                jsonObject.put("encryptedData", encryptedData);
                jsonObject.put("quoteId", quotedId);

            }
        } catch (Exception e) {
            // Any failure while building or encrypting is printed, and the request below is still
            // posted with the fields added up to that point.
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
            ApiClient.post(getActivity().getApplicationContext(),
                    "shopping/payOrderCreditCard", entity,
                    new StartPayResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success, replaces this fragment with ThanksPageFragment in fragment_container and adds
     * the change to the back stack. An error reply shows the server's message in a short toast.
     */
    private class StartPayResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            hideProgressDialog();

            if (!isVisible()) {
                return;
            }

            try {
                boolean error = response.getBoolean("error");
                if (!error) {
                    // jump to thanks page
                    Fragment fragment = new ThanksPageFragment();
                    FragmentTransaction transaction = getSupportFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment);
                    transaction
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    Toast.makeText(getSupportActivity(),
                            response.getString("message"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads groups and children from CartDataMgr on every call and holds no data of its own.
     * Groups are exhibitors; children are the products listed under the exhibitor's stand in the
     * child product map. Observers are not stored, so the list is not told when CartDataMgr
     * changes.
     */
    private class CartExpandableListAdapter implements ExpandableListAdapter {

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            Log.i(TAG, "[registerDataSetObserver] + BEGIN");

            Log.i(TAG, "[registerDataSetObserver] + END");
        }

        @Override
        public void unregisterDataSetObserver(
                DataSetObserver observer) {
            Log.d(TAG, "[unregisterDataSetObserver]");
        }

        @Override
        public int getGroupCount() {
            return CartDataMgr.getInstance().getGroupList().size();
        }

        /**
         * Children are found through the group's exhibitor stand, which is the key linking the
         * group list to the child product map.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            String exhibitorStand = CartDataMgr.getInstance().getGroupList()
                    .get(groupPosition).getExhibitorStand();
            return CartDataMgr.getInstance().getChildProductMap()
                    .get(exhibitorStand).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return CartDataMgr.getInstance().getGroupList().get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            String exhibitorStand = CartDataMgr.getInstance().getGroupList()
                    .get(groupPosition).getExhibitorStand();

            return CartDataMgr.getInstance().getChildProductMap()
                    .get(exhibitorStand).get(childPosition);
        }

        /**
         * Ids are plain positions, and hasStableIds returns false.
         */
        @Override
        public long getGroupId(int groupPosition) {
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

        /**
         * Reuses the row view when one is given and fills in the exhibitor name and the stand,
         * prefixed by the cart_detail_stand_prefix string.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            Log.i(TAG, "[getGroupView] groupPosition = "
                    + groupPosition);
            if (convertView == null) {
                convertView = mLayoutInflater
                        .inflate(R.layout.cart_detail_exhibitor_item, null);
            }

            ExhibitorInfo exhibitorInfo = CartDataMgr.getInstance()
                    .getGroupList().get(groupPosition);

            TextView exhibotorTitle = (TextView) convertView
                    .findViewById(R.id.cart_detail_exhibitor_title);
            exhibotorTitle.setText(exhibitorInfo.getExhibitorName());

            TextView exhibotorStand = (TextView) convertView
                    .findViewById(R.id.cart_detail_exhibitor_stand);
            exhibotorStand.setText(getResources().getString(
                    R.string.cart_detail_stand_prefix)
                    + exhibitorInfo.getExhibitorStand());
            return convertView;
        }

        /**
         * Set to true by any row's change-delivery button. One flag is shared by all rows.
         */
        private boolean changeDeliveryClicked = false;

        /**
         * Fills one product row: title, remove button, disabled quantity spinner, unit price and
         * thumbnail. It also decides whether this row carries the delivery selector: the selector
         * shows on the last product of each run of consecutive products from the same house, so
         * that run shares one selector.
         */
        @Override
        public View getChildView(final int groupPosition,
                                 final int childPosition, final boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            Log.i(TAG, "[getChildView] groupPosition = "
                    + groupPosition + ", childPosition = " + childPosition
                    + ", isLastChild = " + isLastChild);

            if (convertView == null) {
                Log.i(TAG, "[getChildView] convertView is null, do inflate");
                convertView = mLayoutInflater.inflate(
                        R.layout.cart_detail_child_item);
            } else {
                Log.i(TAG, "[getChildView] convertView is not null, do nothing");
            }

            LinearLayout productLayout = (LinearLayout) convertView
                    .findViewById(R.id.cart_detail_product_item);
            final LinearLayout deliverLayout = (LinearLayout) convertView
                    .findViewById(R.id.cart_detail_deliver_method);

            String exhibitorStand = CartDataMgr.getInstance().getGroupList()
                    .get(groupPosition).getExhibitorStand();

            Log.d(TAG, "[getChildView] exhibitorStand = "
                    + exhibitorStand);

            final List<CartProductInfo> list = CartDataMgr.getInstance()
                    .getChildProductMap().get(exhibitorStand);

            Log.d(TAG, "[getChildView] Under "
                    + "exhibitorStand = " + exhibitorStand
                    + " 's product list = " + list);

            final HashMap<String, String> cartProductHouseMap = CartDataMgr
                    .getInstance().getProductHouseMap();
            // The visibility choice runs only after a quote has filled the product-house map.
            // Before that, the deliver layout keeps whatever visibility the reused or newly
            // inflated view already has.
            if (null != list && !list.isEmpty() && !cartProductHouseMap.isEmpty()) {

                String productId = list.get(childPosition).getId();
                String houseId = cartProductHouseMap.get(productId);

                Log.d(TAG, "[getChildView] current child "
                        + "productId = " + productId);
                Log.d(TAG, "[getChildView] current child "
                        + "houseId = " + houseId);

                // Example: products A, B and C under one stand with houses H1, H1 and H2. A is
                // hidden because B is also H1, B is shown because C is H2, and C is shown because
                // it is the last child.
                int nextIndex = childPosition + 1;
                String nextProductId = null;

                if (nextIndex < list.size()) {
                    nextProductId = list.get(nextIndex).getId();
                }

                String nextHouseId = cartProductHouseMap.get(nextProductId);
                Log.d(TAG, "[getChildView] next child productId = "
                        + nextProductId);
                Log.d(TAG, "[getChildView] next child houseId = "
                        + nextHouseId);

                if (!TextUtils.isEmpty(nextProductId)) {
                    if (nextHouseId.equalsIgnoreCase(houseId)) {
                        Log.d(TAG, "[getChildView] HIDE deliver method layout");
                        deliverLayout.setVisibility(View.GONE);
                    } else {
                        Log.d(TAG, "[getChildView] SHOW deliver method layout");
                        deliverLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    deliverLayout.setVisibility(View.VISIBLE);
                }
            }

            final CartProductInfo productInfo = list.get(childPosition);
            org.holoeverywhere.widget.TextView productTitle = (org.holoeverywhere.widget.TextView) convertView
                    .findViewById(R.id.cart_detail_product_title);
            productTitle.setText(productInfo.getProductName());

            ImageButton removeBtn = (ImageButton) productLayout
                    .findViewById(R.id.cart_detail_product_remove_btn);
            removeBtn.setTag(productInfo);
            removeBtn.setOnClickListener(CheckOutReviewFragment.this);

            final Spinner qtySpinner = (Spinner) convertView
                    .findViewById(R.id.cart_detail_product_spinner);

            // The selection index is quantity minus one, so quantity 3 selects position 2. A
            // selection at position p sets the quantity to p + 1 and recomputes the costs.
            qtySpinner.setEnabled(false);
            ArrayAdapter<CharSequence> spinerAdapter = ArrayAdapter
                    .createFromResource(getActivity(), R.array.qty__array,
                            R.layout.simple_spinner_arrow);
            spinerAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            qtySpinner.setAdapter(spinerAdapter);
            qtySpinner.setSelection(productInfo.getQty() - 1);
            qtySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapView, View view, int position,
                                           long id) {
                    Log.d(TAG, "[qtySpinner][onItemSelected] "
                            + "position = " + position);
                    qtySpinner.setSelection(position, true);

                    productInfo.setQty(position + 1);
                    updateCostView();

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapView) {

                }
            });

            TextView productCost = (TextView) convertView
                    .findViewById(R.id.cart_detail_product_cost);
            // Shows the formatted unit price, not price times quantity.
            productCost.setText(Utils.formatToCurrentStr(productInfo.getProductPrice()));

            // Delivery setup runs only for rows whose deliver layout was made visible above.
            if (deliverLayout.getVisibility() == View.VISIBLE) {
                final TextView tips = (TextView) deliverLayout
                        .findViewById(R.id.cart_detail_product_deliver_method_text);
                tips.setVisibility(View.GONE);

                final Button changeDeliveryMethodBtn = (Button) deliverLayout
                        .findViewById(R.id.cart_change_delivery_method_btn);

                final Spinner deliverSpinner = (Spinner) deliverLayout
                        .findViewById(R.id.cart_detail_product_deliver_method_spinner);

                // The change button starts visible, with the tips hidden and the spinner disabled.
                // Pressing it enables the spinner, and picking an item disables the spinner again.
                changeDeliveryMethodBtn.setVisibility(View.VISIBLE);
                changeDeliveryMethodBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        changeDeliveryClicked = true;
                        changeDeliveryMethodBtn.setVisibility(View.GONE);
                        tips.setVisibility(View.VISIBLE);
                        deliverSpinner.setVisibility(View.VISIBLE);
                        deliverSpinner.setEnabled(true);
                    }
                });

                final HashMap<String, ShippingDeliverInfo> mCartCostMap = CartDataMgr
                        .getInstance().getCartCostMap();

                Log.d(TAG, "[getChildView] mCartCostMap = "
                        + mCartCostMap);
                Log.d(TAG, "[getChildView] productInfo = "
                        + productInfo);
                // The chosen rate for this product is looked up by product id in the cart cost
                // map. Null means no rate has been chosen yet, and the spinner then starts at
                // position 0.
                ShippingDeliverInfo choosedDeliverInfo = mCartCostMap
                        .get(productInfo.getId());
                Log.d(TAG, "[getChildView] choosedDeliverInfo = " + choosedDeliverInfo);

                final List<ShippingDeliverInfo> deliverInfoslist = CartDataMgr
                        .getInstance().getDeliverMap().get(productInfo.getId());

                ArrayList<String> deliverStrList = new ArrayList<String>();

                // choosePos finds the chosen method's index by counting entries before the match;
                // the continue skips the increment. For methods Standard, Express and Pickup with
                // Express chosen, tempPos is 1 when Express is reached, so choosePos becomes 1.
                int choosePos = 0;
                int tempPos = 0;

                for (ShippingDeliverInfo deliverInfo : deliverInfoslist) {
                    String method = deliverInfo.getRateMethod();
                    String price = deliverInfo.getRatePrice();
                    String formatPrice = Utils.formatToCurrentStr(price);
                    // Each entry is the method name followed directly by the formatted price, with
                    // no separator.
                    deliverStrList.add(method + formatPrice);

                    if (choosedDeliverInfo != null) {
                        if (choosedDeliverInfo.getRateMethod()
                                .equalsIgnoreCase(method)) {
                            choosePos = tempPos;
                            continue;
                        }
                    }
                    tempPos++;
                }

                deliverSpinner.setEnabled(false);
                ArrayAdapter<String> deliverSpinnerAdapter = new ArrayAdapter<String>(
                        getSupportActivity(),
                        R.layout.simple_spinner_arrow, deliverStrList);
                deliverSpinnerAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                deliverSpinner.setAdapter(deliverSpinnerAdapter);
                deliverSpinner.setSelection(choosePos);
                // Choosing a rate stores it for this product in the cart cost map, which
                // updateCostView sums and startCheckout sends. Only this row's product gets an
                // entry, even though its whole house shares the same rates list.
                deliverSpinner
                        .setOnItemSelectedListener(new OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(
                                    AdapterView<?> parent,
                                    View view, int position,
                                    long id) {
                                Log.d(TAG,
                                        "[deliverSpinner][onItemSelected] "
                                                + "position = "
                                                + position);
                                deliverSpinner.setSelection(
                                        position, true);
                                tips.setVisibility(View.GONE);
                                changeDeliveryMethodBtn
                                        .setVisibility(View.VISIBLE);
                                deliverSpinner.setEnabled(false);

                                // position indexes deliverInfoslist directly, because
                                // deliverStrList was built from it in the same order.
                                ShippingDeliverInfo info = deliverInfoslist
                                        .get(position);
                                CartDataMgr
                                        .getInstance()
                                        .setCartCostMap(
                                                productInfo.getId(),
                                                info);
                                updateCostView();

                            }

                            @Override
                            public void onNothingSelected(
                                    AdapterView<?> parent) {

                            }
                        });

            }

            ImageView productThumb = (ImageView) convertView
                    .findViewById(R.id.cart_detail_product_img);

            // A cached bitmap is set directly. Otherwise the URL is downloaded, and the same URL
            // is also passed as the file name input.
            String thumbUrl = productInfo.getProductThumbnail();
            if (mBitmapCacheMap != null
                    && mBitmapCacheMap.containsKey(thumbUrl)) {
                // get from cache
                Log.e(TAG, "find bmp in cache");
                productThumb.setImageBitmap(mBitmapCacheMap.get(thumbUrl));
            } else {
                Log.e(TAG, "find bmp not in cache, need download");
                // start download
                ListImageDownloadTaskInputs inputs = new ListImageDownloadTaskInputs();

                inputs.imgUrl = productInfo.getProductThumbnail();
                inputs.imageFilename = productInfo.getProductThumbnail();
                download(productThumb, inputs);
            }

            return convertView;
        }

        /**
         * Rows are not selectable, and areAllItemsEnabled returns false.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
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

        /**
         * Both combined ids return 0 for every group and child.
         */
        @Override
        public long getCombinedChildId(long groupId, long childId) {

            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {

            return 0;
        }
    }

    /**
     * Starts a download for the view unless a task for the same URL is already bound to it. The
     * view gets a DownloadedDrawable that shows the default thumbnail and weakly holds the task;
     * this is how later calls and onPostExecute find the task bound to that view.
     */
    public void download(ImageView imageView,
                         ListImageDownloadTaskInputs inputs) {
        if (cancelPotentialDownload(inputs.imgUrl,
                imageView)) {
            inputs.imageViewReference = new WeakReference<ImageView>(
                    imageView);
            ListImageDownloadTask task = new ListImageDownloadTask(
                    inputs);
            Drawable myDrawable = getResources().getDrawable(
                    R.drawable.default_deal_small_thumb);
            // The cast assumes the default thumbnail resource loads as a BitmapDrawable.
            Bitmap tempImage = ((BitmapDrawable) myDrawable).getBitmap();
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task,
                    getResources(), tempImage);
            imageView.setImageDrawable(downloadedDrawable);
            // execute takes no parameters, because the task reads everything from its inputs
            // object.
            task.execute(new Void[0]);
        }
    }

    /**
     * Returns false only when the view already has a task for the same URL, so the caller skips a
     * duplicate download. A task for a different URL, or one with a null URL, is cancelled and
     * true is returned. A view with no task also returns true.
     */
    private static boolean cancelPotentialDownload(String url,
                                                   ImageView imageView) {
        boolean shouldDownload = true;
        ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.mInputs.imgUrl;
            shouldDownload = bitmapUrl == null || !bitmapUrl.equals(url);
            if (shouldDownload) {
                bitmapDownloaderTask.cancel(true);
            }
        }
        return shouldDownload;
    }

    /**
     * Recovers the task from the view's current drawable. It returns null when the view is null,
     * when the drawable is not a DownloadedDrawable, or when the weak reference has been cleared.
     */
    private static ListImageDownloadTask getBitmapDownloaderTask(
            ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if ((drawable instanceof DownloadedDrawable)) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Per-download inputs. download sets imageViewReference as a weak reference, so the task does
     * not keep the row view from being garbage collected.
     */
    private class ListImageDownloadTaskInputs {
        WeakReference<ImageView> imageViewReference;
        String imageFilename;
        String imgUrl = null;

    }

    /**
     * Downloads one bitmap off the main thread and stores it in mBitmapCacheMap by URL. On the
     * main thread it sets the bitmap only if the view still points at this task, so a reused row
     * does not receive another row's image.
     */
    private class ListImageDownloadTask extends
            AsyncTask<Void, Void, Bitmap> {
        public ListImageDownloadTaskInputs mInputs;

        public ListImageDownloadTask(
                ListImageDownloadTaskInputs inputs) {
            mInputs = inputs;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... nada) {
            String imgUrl = mInputs.imgUrl;
            // A null result is not cached, so the next getChildView for that URL tries the
            // download again.
            Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
            if (bmp != null) {

                // Save to cache
                if (mBitmapCacheMap != null) {
                    mBitmapCacheMap.put(imgUrl, bmp);
                }

            } else {
                bmp = null;
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (mInputs.imageViewReference != null) {
                // If the view has been collected, get returns null, getBitmapDownloaderTask
                // returns null, and the identity check below fails, so nothing is set.
                ImageView imageView = (ImageView) mInputs.imageViewReference
                        .get();
                ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

                // An identity check against the view's current task: a view reused for another URL
                // holds a different task and is left alone. When the download failed, the default
                // thumbnail is decoded and shown instead.
                if (this == bitmapDownloaderTask) {
                    if (result == null) {
                        Log.d(TAG,
                                "Image not available - replacing with temporary image");

                        result = BitmapFactory.decodeResource(
                                getSupportActivity().getResources(),
                                R.drawable.default_deal_small_thumb);
                    }

                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Placeholder that shows the default thumbnail while weakly pointing back to the task loading
     * the real image. While it is the view's drawable, it marks a download in progress for that
     * view; setImageBitmap in onPostExecute replaces it.
     */
    static class DownloadedDrawable extends BitmapDrawable {
        private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(
                ListImageDownloadTask bitmapDownloaderTask,
                Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
            bitmapDownloaderTaskReference = new WeakReference<ListImageDownloadTask>(
                    bitmapDownloaderTask);
        }

        /**
         * Returns null once the task has been garbage collected.
         */
        public ListImageDownloadTask getBitmapDownloaderTask() {
            return (ListImageDownloadTask) bitmapDownloaderTaskReference.get();
        }
    }

}
