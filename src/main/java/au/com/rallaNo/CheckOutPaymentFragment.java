/*
 * Collects payment card details and a billing address for checkout, then opens the review screen.
 * initUiComponent loads saved billing and customer details from shared preferences, picks whether
 * the saved-address summary or the entry form is shown, and wires the listeners; onClick then
 * routes each button press. The review button runs checkInputDataValid and then
 * checkCreditCardValid, and only when both pass does it hand the card fields to
 * CheckOutReviewFragment as arguments. The billing postcode search posts JSON to the API;
 * SearchPostCodeResponseHandler refills CartDataMgr's shared address list and either applies a
 * single match or opens a chooser. The isEditingBillingAdress flag, set at start-up or by the
 * change-billing button, decides whether validation reads the form or copies the customer's own
 * details.
 */
package au.com.rallaNo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import au.com.rallaNo.Logic.CartDataMgr;
import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.dialog.AlertDialogFragment;
import au.com.rallaNo.dialog.PostCodeDialogFragment;
import au.com.rallaNo.entity.ShippingAddressInfo;
import au.com.rallaNo.util.Utils;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the payment step of checkout; it is its own click listener for every button that
 * initUiComponent registers.
 */
public class CheckOutPaymentFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CheckOutPaymentFragment";

    private TextView billingNameTv;
    private TextView billingAddressTv;
    private TextView billingPostCodeTv;

    /**
     * Postcode label inside the new-billing form. When the form is being edited,
     * checkInputDataValid stores its text as billingPostcode, and changeToPostcodeExistUI
     * overwrites it with the chosen address's full text.
     */
    private TextView billingNewPostCodeTv;

    private EditText firstNameEt;
    private EditText lastNameEt;
    private EditText telephoneEt;
    private EditText addressLine1Et;
    private EditText addressLine2Et;

    private EditText nameOnCardEt;
    private EditText cardNumberEt;

    private EditText cvvEt;


    private Spinner creditCard_monthSpinner;
    private Spinner creditCard_yearSpinner;

    private CheckBox makeDefaultBillingAddressCb;

    private Button billingChangePostCodeBtn;
    private EditText billingChangePostcodeEt;
    private Button billingSearchPostCodeBtn;

    private SharedPreferences sharePrefs;

    /**
     * Loaded from "key_default_billing_address", changed by the checkbox and written back at once.
     * It decides whether the saved billing details or the customer details fill the summary and
     * pick the visible container.
     */
    private boolean hasSetDefaultBillingAddress;

    /**
     * True while the new-billing form is visible; checkInputDataValid reads and checks the form
     * fields only when this is set.
     */
    private boolean isEditingBillingAdress;

    /**
     * Billing address loaded from the "key_billing_*" and "billingPostText" preferences.
     * checkInputDataValid overwrites these, and storeNewBillingAddressInfos writes them back under
     * the same keys.
     */
    private String billingFirstName;
    private String billingLastName;
    private String billingTelephoneNum;
    private String billingAddressOne;
    private String billingAddressTwo;
    private String billingPostcode;
 
    /**
     * Customer details loaded from preferences under keys without the billing prefix. They fill
     * the summary when no default billing address is flagged, and they become the billing address
     * whenever the form is not being edited.
     */
    private String customer_first_name;
    private String customer_last_name;
    private String telephone_number;
    private String address_one;
    private String address_two;
    private String postCode;

    private LinearLayout billingExistInfoContainer;
    private LinearLayout billingNewInfoContainer;

    /**
     * Card values are assigned only after every check in checkInputDataValid passes; onClick then
     * copies them into the review fragment's arguments.
     */
    private String cardNumber;
    private String cardMonth;
    private String cardYear;
    private String cardCVV;
    private String nameOnCard;

    /**
     * Inserted between four-digit groups by adjustCreditCardNumber and stripped again before
     * grouping and before regex matching.
     */
    private static final String SEPARATOR = " ";

    /**
     * Set by adjustCreditCardNumber just before the watcher calls setText, so the text change
     * fired by that setText skips reformatting instead of recursing; afterTextChanged clears it
     * again.
     */
    private boolean auto_change;

    private boolean mIsQuoteExist;

    /**
     * Created lazily by showProgressDialog and reused for every request; hideProgressDialog
     * dismisses it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The first group takes a four-digit prefix: 4xxx, 51xx to 55xx, 6011, 36xx or 38xx, or 300x
     * to 305x. Each later group of four digits may be preceded by a space or a hyphen.
     * checkCreditCardValid strips the spaces first, so the pattern sees contiguous digits.
     */
    private static final String REG_CREDIT_CARD = "^((?:4\\d{3})|(?:5[1-5]\\d{2})|(?:6011)|(?:3[68]\\d{2})|(?:30[012345]\\d))[ -]?(\\d{4})[ -]?(\\d{4})[ -]?(\\d{4}|3[4,7]\\d{13})$";

    /**
     * Must run after sharePrefs is set, because every field default comes from preferences. It
     * also sets the initial container visibility and editing flag that onClick and validation
     * depend on.
     */
    private void initUiComponent(View view) {
        billingFirstName = sharePrefs.getString("key_billing_first_name",null);
        billingLastName = sharePrefs.getString("key_billing_last_name",null);
        billingTelephoneNum = sharePrefs.getString("key_billing_telephone_number",null);
        billingAddressOne = sharePrefs.getString("key_billing_address_one",null);
        billingAddressTwo = sharePrefs.getString("key_billing_address_two",null);
        billingPostcode = sharePrefs.getString("billingPostText",null);
        hasSetDefaultBillingAddress = sharePrefs.getBoolean("key_default_billing_address",false);

        customer_first_name = sharePrefs.getString("key_customer_first_name",null);
        customer_last_name = sharePrefs.getString("key_customer_last_name",null);
        telephone_number = sharePrefs.getString("key_telephone_number",null);
        address_one = sharePrefs.getString("key_address_one",null);
        address_two = sharePrefs.getString("key_address_two",null);
        postCode = sharePrefs.getString("postText",null);

        // With the default flag on, a saved billing first name means a billing address exists;
        // with it off, a saved customer first name decides instead. For example, flag on and no
        // billing name gives false, so the entry form is shown.
        boolean isBillingExist = hasSetDefaultBillingAddress ? (!TextUtils.isEmpty(billingFirstName)):(!TextUtils.isEmpty(customer_first_name));

        billingExistInfoContainer = (LinearLayout)view.findViewById(R.id.exist_billing_detials_container);
        billingNewInfoContainer = (LinearLayout)view.findViewById(R.id.new_billing_detials_container);

        billingExistInfoContainer.setVisibility(isBillingExist?View.VISIBLE:View.GONE);
        billingNewInfoContainer.setVisibility(isBillingExist?View.GONE:View.VISIBLE);

        // Derived from the visibility set just above, so editing mode is on exactly when the entry
        // form is shown.
        isEditingBillingAdress = (billingExistInfoContainer.getVisibility() != View.VISIBLE);

        firstNameEt = (EditText)view.findViewById(R.id.billing_first_name_et);
        lastNameEt = (EditText)view.findViewById(R.id.billing_last_name_et);
        telephoneEt = (EditText)view.findViewById(R.id.billing_telephone_et);
        addressLine1Et = (EditText)view.findViewById(R.id.billing_address_line_one_et);
        addressLine2Et = (EditText)view.findViewById(R.id.billing_address_line_two_et);

        billingChangePostcodeEt = (EditText)view.findViewById(R.id.billing_postcode_change_editview);

        billingSearchPostCodeBtn = (Button)view.findViewById(R.id.billing_postcode_quote_btn);
        billingSearchPostCodeBtn.setOnClickListener(this);

        nameOnCardEt = (EditText)view.findViewById(R.id.card_name_et);
        cardNumberEt = (EditText)view.findViewById(R.id.card_number_et);
        // Regroups the card number into blocks of four as the user types.
        cardNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after) {
                Log.d(TAG, "beforeTextChanged. length = " + charSequence.length()
                        + ", start = " + start + ", count= " + count + ",after=" + after);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.d(TAG, "onTextChanged. length = " + charSequence.length()
                        + ", start = " + start + ", before= " + before + ",count=" + count);
                // Only growth is reformatted. If deletions were reformatted too, backspacing "1234
                // " to "1234" would get its trailing separator put straight back by
                // adjustCreditCardNumber.
                if (before < count) {// add characters
                    if (auto_change == false) {// set a flag, avoid recursive call
                        int size = charSequence.length();
                        Log.d(TAG, "afterTextChanged. size = " + size);
                        if (size != 0) {
                            String content = adjustCreditCardNumber(charSequence);
                            // setText replaces the whole content, and this nested change reaches
                            // onTextChanged again with auto_change already true, so it is not
                            // reformatted twice.
                            cardNumberEt.setText(content);
                            // Moves the cursor to the end so the next digit is appended after the
                            // new separator.
                            cardNumberEt.setSelection(content.length());
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "afterTextChanged. length = " + editable.length());
                // Clears the recursion guard once each edit completes, so the user's next
                // keystroke is formatted again.
                auto_change = false;// recover to the initial value

            }
        });

        cvvEt = (EditText)view.findViewById(R.id.cvv_et);

        // create month spinner
        creditCard_monthSpinner = (Spinner) view.findViewById(R.id.month_spinner);
        // Months come from a string-array resource; checkInputDataValid later reads the selected
        // item's text.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.credit_card_month,
                R.layout.simple_spinner_arrow);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditCard_monthSpinner.setAdapter(adapter);
        creditCard_monthSpinner.setSelection(0);
        creditCard_monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "[qtySpinner][onItemSelected] position = " + position);
                // Re-applies the chosen position with animation; the selection itself is read
                // later through getSelectedItem.
                creditCard_monthSpinner.setSelection(position,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Years are built the same way as months, from their own resource array, and start at
        // index 0.
        creditCard_yearSpinner = (Spinner) view.findViewById(R.id.year_spinner);
        adapter = ArrayAdapter.createFromResource(getActivity(), R.array.credit_card_year,
                R.layout.simple_spinner_arrow);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditCard_yearSpinner.setAdapter(adapter);
        creditCard_yearSpinner.setSelection(0);
        creditCard_yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "[qtySpinner][onItemSelected] position = " + position);
                creditCard_yearSpinner.setSelection(position,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        makeDefaultBillingAddressCb = (CheckBox)view.findViewById(R.id.default_billing_address_check_box_iv);
        makeDefaultBillingAddressCb.setChecked(hasSetDefaultBillingAddress);
        // Each toggle updates the field and persists it straight away, independent of whether the
        // order is later reviewed.
        makeDefaultBillingAddressCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSelected) {
                hasSetDefaultBillingAddress = isSelected;
                storeDefaultAddressFlag();
            }
        });

        billingChangePostCodeBtn = (Button)view.findViewById(R.id.billing_change_post_code_btn);
        billingChangePostCodeBtn.setOnClickListener(this);

        Button reviewOrderBtn = (Button)view.findViewById(R.id.review_order_btn);
        reviewOrderBtn.setOnClickListener(this);

        Button changeBillingAddressBtn = (Button)view.findViewById(R.id.change_billing_detail_btn);
        changeBillingAddressBtn.setOnClickListener(this);

        billingNameTv =(TextView)view.findViewById(R.id.billing_name_tv);
        billingAddressTv = (TextView)view.findViewById(R.id.billing_address_details_tv);
        billingPostCodeTv = (TextView)view.findViewById(R.id.billing_post_code_exist_tv);
        billingNewPostCodeTv = (TextView)view.findViewById(R.id.billing_post_code_new_tv);

        // Both postcode labels start with the customer's "postText" postcode, not the saved
        // billing postcode.
        billingPostCodeTv.setText(postCode);
        billingNewPostCodeTv.setText(postCode);

        // The summary uses saved billing details when flagged and a billing name exists, otherwise
        // customer details when not flagged. Billing address lines are joined by a space and
        // customer lines by ", ". If neither case applies, the labels keep their layout text.
        if(hasSetDefaultBillingAddress && !TextUtils.isEmpty(billingFirstName)){
           billingNameTv.setText(billingFirstName+" "+billingLastName);
           billingAddressTv.setText(billingAddressOne+" "+billingAddressTwo);
        }else if(!hasSetDefaultBillingAddress && !TextUtils.isEmpty(customer_first_name)){
           billingNameTv.setText(customer_first_name+" "+customer_last_name);
           billingAddressTv.setText(address_one+", "+address_two);
        }

        Button backToShoppingBtn = (Button)view.findViewById(R.id.btn_checkout_shipping);
        backToShoppingBtn.setOnClickListener(this);
    }

    /**
     * Strips spaces, then regroups the digits in fours and appends a separator when a group is
     * complete, so the next digit starts a new group. "12345" becomes "1234 5" and "12345678"
     * becomes "1234 5678 ". Lengths 1 to 3 and anything over 16 come back with no spaces. Sixteen
     * digits give the 19-character form that checkCreditCardValid requires.
     */
    private String adjustCreditCardNumber(CharSequence charSequence){
        String currentStr = charSequence.toString().replaceAll(" ", "");
        int size = currentStr.length();

        if (size == 4) {
            // substring(0) is the whole string, so exactly four digits gain just a trailing
            // separator.
            String temp = currentStr.substring(0);
            currentStr = temp + SEPARATOR;
        } else if (size > 4 && size <= 8) {
            String temp1 = currentStr.substring(0, 4);
            String temp2 = currentStr.substring(4);
            currentStr = temp1 + SEPARATOR + temp2 + ((size == 8) ? SEPARATOR : "");
        } else if (size > 8 && size <= 12) {
            String temp1 = currentStr.substring(0, 4);
            String temp2 = currentStr.substring(4, 8);
            String temp3 = currentStr.substring(8);
            currentStr = temp1 + SEPARATOR + temp2 + SEPARATOR + temp3 + ((size == 12) ? SEPARATOR : "");
        } else if (size > 12 && size <= 16) {
            String temp1 = currentStr.substring(0, 4);
            String temp2 = currentStr.substring(4, 8);
            String temp3 = currentStr.substring(8, 12);
            String temp4 = currentStr.substring(12);
            currentStr = temp1 + SEPARATOR + temp2 + SEPARATOR + temp3 + SEPARATOR + temp4;
        }
        // Raised before returning so the caller's setText does not trigger another round of
        // formatting.
        auto_change = true;
        return currentStr;
    }

    /**
     * Inflates the payment layout, loads preferences before initUiComponent reads them, and wraps
     * the result in a ScrollView created in code.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "[onCreateView] begin.");

        View rootView = inflater.inflate(R.layout.fragment_checkout_payment, container, false);
        sharePrefs = getSharedPreferences(getResources().getString(R.string.shared_preferences), 0);

        initUiComponent(rootView);

        ScrollView sv=new ScrollView(getActivity());
        sv.addView(rootView);
        Log.d(TAG, "[onCreateView] end.");
        return sv;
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

    /**
     * Dispatches clicks for the buttons registered in initUiComponent by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_checkout_shipping:{
                // Delegates to the activity's back handling, returning to the previous checkout
                // step on the back stack.
                getActivity().onBackPressed();
                break;
            }
            case R.id.change_billing_detail_btn:{
                // Switching to the form turns on editing mode, so validation will require and
                // store the typed billing fields.
                isEditingBillingAdress = true;
                billingNewInfoContainer.setVisibility(View.VISIBLE);
                billingExistInfoContainer.setVisibility(View.GONE);
                break;
            }
            case R.id.default_billing_address_check_box_iv:{
                hasSetDefaultBillingAddress = !hasSetDefaultBillingAddress;
                break;
            }
            case R.id.billing_change_post_code_btn:{
                // Swaps the change-postcode button for the postcode entry field and its search
                // button; changeToPostcodeExistUI reverses this.
                mIsQuoteExist = true;
                billingChangePostCodeBtn.setVisibility(View.GONE);
                billingChangePostcodeEt.setVisibility(View.VISIBLE);
                billingSearchPostCodeBtn.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.billing_postcode_quote_btn:{
                requestSearchPostcode();
                break;
            }
            case R.id.review_order_btn:{
                // The && makes the card-number pattern check run only after all required fields
                // are filled. checkInputDataValid has already saved the billing address by the
                // time the card check runs, even if that check then fails.
                if(checkInputDataValid() && checkCreditCardValid()){
                    CheckOutReviewFragment checkOutReviewFragment = new CheckOutReviewFragment();
                    FragmentTransaction localFragmentTransaction = getSupportFragmentManager()
                            .beginTransaction();
                    // Card details travel to the review screen only through these argument keys.
                    Bundle args = new Bundle();
                    args.putString("key_name_on_card",nameOnCard);
                    args.putString("key_card_number",cardNumber);
                    args.putString("key_card_month",cardMonth);
                    args.putString("key_card_year",cardYear);
                    args.putString("key_cvv",cardCVV);
                    checkOutReviewFragment.setArguments(args);
                    // Replacing the container and adding to the back stack lets back navigation
                    // return to this payment form.
                    localFragmentTransaction.replace(R.id.fragment_container,checkOutReviewFragment);
                    localFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    localFragmentTransaction.addToBackStack(null);
                    localFragmentTransaction.commit();
                }
            }

        }
    }

    /**
     * Applies a chosen address by showing its full text in the billing postcode label and
     * restoring the change-postcode layout.
     */
    public void updatePostcodeText(ShippingAddressInfo info){
        changeToPostcodeExistUI(info.getFulltext());
    }

    /**
     * Shows a modal alert naming the field that failed; the validators return false right after
     * calling this.
     */
    private void showDialogForValidField(String title,String msg){
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment(title,msg);
        alertDialogFragment.show(getSupportFragmentManager().beginTransaction());
    }

    /**
     * Checks the card fields in a fixed order, then the billing form when editing; the first empty
     * one shows an alert and returns false. Address line two and the postcode are not required. On
     * success it sets the billing fields, persists them, and copies the card values into fields
     * for onClick.
     */
    private boolean checkInputDataValid(){
        String nameOnCardTmp = nameOnCardEt.getText().toString();
        String cardNumberTmp = cardNumberEt.getText().toString();
        // String.valueOf turns a null selection into the text "null", which is not empty, so the
        // month and year checks pass whenever the spinners are built.
        String cardMonthTmp = String.valueOf(creditCard_monthSpinner.getSelectedItem());
        String cardYearTmp = String.valueOf(creditCard_yearSpinner.getSelectedItem());
        String cvvTmp = cvvEt.getText().toString();
        String firstNameTmp;
        String lastNameTmp;
        String telephoneNumTmp;
        String addressOneTmp;
        String addressTwoTmp;
        String postCodeTmp;

        if(TextUtils.isEmpty(nameOnCardTmp)){
            showDialogForValidField(getResources().getString(R.string.checkout_et_hint_name_on_card)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
            return false;
        }else if(TextUtils.isEmpty(cardNumberTmp)){
            showDialogForValidField(getResources().getString(R.string.checkout_et_hint_card_number)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
            return false;
        }else if(TextUtils.isEmpty(cardMonthTmp)){
            showDialogForValidField(getResources().getString(R.string.checkout_et_hint_card_month)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
            return false;
        }else if(TextUtils.isEmpty(cardYearTmp)){
            showDialogForValidField(getResources().getString(R.string.checkout_et_hint_card_year)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
            return false;
        }else if(TextUtils.isEmpty(cvvTmp)){
            showDialogForValidField(getResources().getString(R.string.checkout_et_hint_cvv)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
            return false;
        }

        // Only the visible form is read; otherwise the customer's stored details become the
        // billing address below.
        if(isEditingBillingAdress){
            // validate billing address info.
            firstNameTmp = firstNameEt.getText().toString();
            lastNameTmp = lastNameEt.getText().toString();
            telephoneNumTmp = telephoneEt.getText().toString();
            addressOneTmp = addressLine1Et.getText().toString();
            addressTwoTmp = addressLine2Et.getText().toString();
            // The postcode comes from the label, which holds the search result text or the initial
            // customer postcode, not from the search field.
            postCodeTmp = billingNewPostCodeTv.getText().toString();

            if(TextUtils.isEmpty(firstNameTmp)){
                showDialogForValidField(getResources().getString(R.string.checkout_et_hint_first_name)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }else if(TextUtils.isEmpty(lastNameTmp)){
                showDialogForValidField(getResources().getString(R.string.checkout_et_hint_last_name)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }else if(TextUtils.isEmpty(telephoneNumTmp)){
                showDialogForValidField(getResources().getString(R.string.checkout_et_hint_telephone)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
                return false;

            }else if(TextUtils.isEmpty(addressOneTmp)){
                showDialogForValidField(getResources().getString(R.string.checkout_et_hint_address_line_one)+" "+ getResources().getString(R.string.alert_dialog_invalid_field_title_postfix),getResources().getString(R.string.alert_dialog_invalid_field_msg));
                return false;
            }

            billingFirstName = firstNameTmp;
            billingLastName = lastNameTmp;
            billingTelephoneNum =telephoneNumTmp;
            billingAddressOne = addressOneTmp;
            billingAddressTwo = addressTwoTmp;
            billingPostcode = postCodeTmp;
        }else{
            billingFirstName = customer_first_name;
            billingLastName = customer_last_name;
            billingTelephoneNum = telephone_number;
            billingAddressOne = address_one;
            billingAddressTwo = address_two;
            billingPostcode = postCode;
        }

        // The billing address is written to preferences here, before the card check in onClick
        // runs.
        storeNewBillingAddressInfos();
        nameOnCard = nameOnCardTmp;
        cardNumber = cardNumberTmp;
        cardMonth = cardMonthTmp;
        cardYear = cardYearTmp;
        cardCVV = cvvTmp;
        storeNewCardInfos();
        return true;
    }

    private void storeNewCardInfos(){
    }

    /**
     * Writes all six billing values under the keys initUiComponent reads, so the next visit shows
     * them. commit writes synchronously.
     */
    private void storeNewBillingAddressInfos(){
        SharedPreferences.Editor sharedPreferencesEditor = sharePrefs.edit();
        sharedPreferencesEditor.putString("key_billing_first_name",billingFirstName);
        sharedPreferencesEditor.putString("key_billing_last_name",billingLastName);
        sharedPreferencesEditor.putString("key_billing_telephone_number",billingTelephoneNum);
        sharedPreferencesEditor.putString("key_billing_address_one",billingAddressOne);
        sharedPreferencesEditor.putString("key_billing_address_two",billingAddressTwo);
        sharedPreferencesEditor.putString("billingPostText", billingPostcode);
        sharedPreferencesEditor.commit();
    }

    /**
     * Persists only the default-address flag, called from the checkbox listener on every change.
     */
    private void storeDefaultAddressFlag(){
       SharedPreferences.Editor sharedPreferencesEditor = sharePrefs.edit();
       sharedPreferencesEditor.putBoolean("key_default_billing_address",hasSetDefaultBillingAddress);
       sharedPreferencesEditor.commit();
    }

    /**
     * Returns silently unless the entry holds exactly four characters; for example "300" does
     * nothing, while "3000" proceeds. It saves the postcode, builds a JSON body with the event
     * key, the stored email and password, and the postcode, then posts it to
     * "shopping/postcodeSearch".
     */
    private void requestSearchPostcode(){

        if(billingChangePostcodeEt == null || billingChangePostcodeEt.getEditableText() == null){
            return;
        }
        String postCodeStr = billingChangePostcodeEt.getEditableText().toString();

        if(postCodeStr == null || postCodeStr.length() != 4){
            return;
        }

        // Shown before the request; both response callbacks hide it again.
        showProgressDialog(getResources().getString(R.string.dialog_request_search_postcode));

        if(sharePrefs != null) {
            SharedPreferences.Editor sharePrefsEdit = sharePrefs.edit();

            // save the post code
            sharePrefsEdit.putString("postCode", postCodeStr);
            Utils.commitOrApplyPref(sharePrefsEdit);
        }

        // build json string
        final JSONObject jsonObject = new JSONObject();
        // A JSONException is only printed, and the request still goes out with whatever was added
        // before it.
        try {
            jsonObject.put("eventKey", getResources().getInteger(R.integer.event_id));
            if(sharePrefs != null) {
                String email = sharePrefs.getString("email", "");
                String password = sharePrefs.getString("password", "");
                JSONObject userObj = new JSONObject();
                userObj.put("email", email);
                userObj.put("password", password);
                jsonObject.put("user", userObj);
            }
            jsonObject.put("postCode", postCodeStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpEntity jsonParams;
        // If the entity cannot be built, the exception is printed and no request is sent.
        try {
            jsonParams = new StringEntity(jsonObject.toString());
            ApiClient.post(getActivity().getApplicationContext(), "shopping/postcodeSearch", jsonParams, new SearchPostCodeResponseHandler());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a single dialog. If it is already showing, it is dismissed and shown again with the
     * new message.
     */
    private void showProgressDialog(String strHint) {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getSupportActivity());
        } else if(mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(strHint);
        mProgressDialog.show();
    }

    /**
     * Lets the user pick from several matches; passes false as isShippingAddress.
     */
    private void showPostCodeChooseDialog(ArrayList<ShippingAddressInfo> shipAddress,boolean isShippingAddress) {
        PostCodeDialogFragment alertDialogFragment = new PostCodeDialogFragment(shipAddress,isShippingAddress);
        alertDialogFragment.show(getSupportFragmentManager().beginTransaction());
    }

    /**
     * Does nothing when no dialog has been created or it is not showing, so both callbacks can
     * call it unconditionally.
     */
    private void hideProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Puts the chosen text in the billing postcode label and returns to the collapsed layout:
     * change button shown, entry field and search button hidden.
     */
    private void changeToPostcodeExistUI(String postText){
        Log.d(TAG, "[changeToPostcodeExistUI] +  BEGIN");
        billingChangePostCodeBtn.setVisibility(View.VISIBLE);
        billingNewPostCodeTv.setText(postText);
        billingChangePostcodeEt.setVisibility(View.GONE);
        billingSearchPostCodeBtn.setVisibility(View.GONE);
        Log.d(TAG, "[changeToPostcodeExistUI] + END");
    }

    /**
     * Requires the entered text to be exactly 19 characters, which is 16 digits in four groups as
     * the watcher formats them. It strips the spaces and matches the result against
     * REG_CREDIT_CARD. For example, "4123 4567 8901 2345" becomes "4123456789012345" and its
     * "4123" prefix fits the first group; any other length is rejected before matching.
     */
    private boolean checkCreditCardValid(){
        String creditCard = cardNumberEt.getEditableText().toString();
        Log.d(TAG, "[checkCreditCardValid] creditNumber length = " + creditCard.length());
        if(creditCard.length() == 19){
            creditCard = creditCard.replaceAll(" ","");
        }else{
            showDialogForValidField("Attention","Invalid credit card Number.");
            return false;
        }

        Pattern p = Pattern.compile(REG_CREDIT_CARD);
        // 获取 Matcher对象
        Matcher m = p.matcher(creditCard);

        if(!m.find()){
            showDialogForValidField("Attention","Invalid credit card Number.");
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * Parses the postcode search reply. The progress dialog is hidden first, and the UI is left
     * alone if the fragment is no longer visible. A false "error" flag rebuilds CartDataMgr's
     * address list from the "shippingAddress" array.
     */
    private class SearchPostCodeResponseHandler extends JsonHttpResponseHandler {

        private static final String TAG = "SearchPostCodeResponseHandler";

        public SearchPostCodeResponseHandler() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            Log.i(TAG, "[onSuccess] " + response.toString());

            hideProgressDialog();

            // Hiding the dialog before this check keeps it from staying on screen after the user
            // has left the fragment.
            if(!isVisible()) return;

            try {
                // A missing key throws JSONException, which is printed and leaves the list as far
                // as it got.
                final boolean error = response.getBoolean("error");
                if(!error) {
                    JSONArray jsonArray = response.getJSONArray("shippingAddress");
                    // clear shipping address list
                    CartDataMgr.getInstance().clearShippingAddressList();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        ShippingAddressInfo shippingAddressInfo = new ShippingAddressInfo();
                        shippingAddressInfo.setPostcode(jsonObject.getString("postcode"));
                        shippingAddressInfo.setRegion_id(jsonObject.getString("region_id"));
                        shippingAddressInfo.setCity(jsonObject.getString("city"));
                        shippingAddressInfo.setState(jsonObject.getString("state"));
                        shippingAddressInfo.setFulltext(jsonObject.getString("fulltext"));

                        CartDataMgr.getInstance().addShippingAddress(shippingAddressInfo);
                    }

                    // No matches leaves the UI unchanged, one match is applied directly, and
                    // several open the chooser.
                    if(!CartDataMgr.getInstance().getShippingAddressList().isEmpty()){

                        if (CartDataMgr.getInstance().getShippingAddressList().size() == 1){
                            updatePostcodeText(CartDataMgr.getInstance().getShippingAddressList().get(0));
                            changeToPostcodeExistUI(CartDataMgr.getInstance().getShippingAddressList().get(0).getFulltext());
                        }else {
                            showPostCodeChooseDialog(CartDataMgr.getInstance().getShippingAddressList(),false);
                        }
                    }
                } else {
                    // A server-side error is only logged; the user sees no message.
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

            if(!isVisible()) return;

            Dialog alert = new AlertDialog.Builder(getActivity()).setTitle("Alert")
                    .setMessage("No internet connection. Please check and try again.")
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            alert.show();
        }

    }



}
