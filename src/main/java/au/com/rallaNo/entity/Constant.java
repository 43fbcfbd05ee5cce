/*
 * String constants in three groups by prefix: PREF_KEY values, KEY values for card, customer and
 * billing details, and MAP_LAUNCHER values. The shipping and billing keys come in pairs with
 * distinct strings, so the two sets never collide.
 */
package au.com.rallaNo.entity;

public class Constant {
    /**
     * PREF_KEY_POSTCODE and PREF_KEY_STATE use the same strings as the postCode and state JSON
     * keys in Address, while KEY_POSTCODE uses key_post_code.
     */
    public static final String PREF_KEY_CLICK_COLLECT_BOOL = "click_collect_bool";
    public static final String PREF_KEY_CITY = "city";
    public static final String PREF_KEY_POSTCODE = "postCode";
    public static final String PREF_KEY_STATE = "state";
    public static final String PREF_KEY_CART_IDS = "cart_ids";
    public static final String PREF_KEY_REGIONID = "region_id";
    public static final String PREF_KEY_POSTTEXT = "postText";
    public static final String PREF_KEY_BILLING_POSTTEXT = "billingPostText";

    /**
     * The Java names and their strings do not always match, so search by string value when tracing
     * stored data; for example, KEY_CARD_TYPE is key_type and KEY_CARD_CVV is key_cvv.
     */
    public static final String KEY_CARD_MONTH = "key_card_month";
    public static final String KEY_CARD_YEAR = "key_card_year";
    public static final String KEY_NAME_ON_CARD = "key_name_on_card";
    public static final String KEY_CARD_NUMBER = "key_card_number";
    public static final String KEY_CARD_TYPE = "key_type";
    public static final String KEY_CARD_CVV = "key_cvv";

    public static final String KEY_CUSTOMER_FIRST_NAME = "key_customer_first_name";
    public static final String KEY_BILLING_FIRST_NAME = "key_billing_first_name";
    public static final String KEY_CUSTOMER_LAST_NAME = "key_customer_last_name";
    public static final String KEY_BILLING_LAST_NAME = "key_billing_last_name";
    public static final String KEY_ADDRESS_ONE = "key_address_one";
    public static final String KEY_BILLING_ADDRESS_ONE = "key_billing_address_one";
    public static final String KEY_ADDRESS_TWO = "key_address_two";
    public static final String KEY_BILLING_ADDRESS_TWO = "key_billing_address_two";
    public static final String KEY_TELEPHONE_NUMBER = "key_telephone_number";
    public static final String KEY_BILLING_TELEPHONE_NUMBER = "key_billing_telephone_number";
    public static final String KEY_POSTCODE = "key_post_code";
    public static final String KEY_BILLING_POSTCODE = "key_billing_post_code";
    /**
     * The two full address strings order their words differently: key_full_shipping_address versus
     * key_full_billing_address.
     */
    public static final String KEY_FULL_SHIPPING_ADDRESS = "key_full_shipping_address";
    public static final String KEY_BILLING_FULL_ADDRESS = "key_full_billing_address";
    /**
     * Unlike its neighbours, this string has no key_ prefix.
     */
    public static final String KEY_PRODUCT_TITLE = "product_title";
    /**
     * These strings drop the IS_SET_BOOL part of the constant names and differ from the full
     * address keys by one word, so keep new keys distinct from them.
     */
    public static final String KEY_DEFAULT_SHIPPING_ADDRESS_IS_SET_BOOL = "key_default_shipping_address";
    public static final String KEY_DEFAULT_BILLING_ADDRESS_IS_SET_BOOL = "key_default_billing_address";

    /**
     * Each value is a distinct lowercase word, so a receiver can tell the cases apart by comparing
     * strings.
     */
    public static final String MAP_LAUNCHER_LOCATION = "location";
    public static final String MAP_LAUNCHER_MAPSEARCH = "mapsearch";
    public static final String MAP_LAUNCHER_ROOM = "room";
    public static final String MAP_LAUNCHER_EXHIBITOR = "exhibitor";
    public static final String MAP_LAUNCHER_SESSION = "session";
    public static final String MAP_LAUNCHER_DEAL = "deal";
    public static final String MAP_LAUNCHER_AGENDA = "agenda";
}
