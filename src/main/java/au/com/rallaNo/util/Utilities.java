package au.com.rallaNo.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;

public class Utilities {

	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * The password as the API takes it: the Base64 form of its UTF-8 bytes.
	 */
	public static String getBase64Hash(String text) {
		try {
			return new String(Base64.encodeBase64(text.getBytes("UTF-8")), "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses getBase64Hash.
	 */
	public static String getBase64Decode(String base64) {
		try {
			return new String(Base64.decodeBase64(base64.getBytes("US-ASCII")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The card scheme of a card number by its leading digits, ignoring spaces and dashes: "Visa",
	 * "MasterCard", "Amex", "Diners", "Discover", "JCB", or "Unknown".
	 */
	public static String ValidateCreditCardType(String cardNumber) {
		String number = cardNumber == null ? "" : cardNumber.replaceAll("[ -]", "");
		if (number.matches("4\\d{12}(\\d{3}){0,2}"))
			return "Visa";
		if (number.matches("(5[1-5]\\d{2}|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)\\d{12}"))
			return "MasterCard";
		if (number.matches("3[47]\\d{13}"))
			return "Amex";
		if (number.matches("3(0[0-5]|[68]\\d)\\d{11}"))
			return "Diners";
		if (number.matches("6(011|5\\d{2})\\d{12}"))
			return "Discover";
		if (number.matches("35\\d{14}"))
			return "JCB";
		return "Unknown";
	}

	/**
	 * The RSA public key the server sends for card payment: Base64 of its X.509 form, with or
	 * without the PEM header and footer lines.
	 */
	public static PublicKey getPublicKey(String key) throws Exception {
		String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decodeBase64(base64.getBytes("US-ASCII")));
		return KeyFactory.getInstance("RSA").generatePublic(spec);
	}

	/**
	 * Parses a date in the API's "yyyy-MM-dd HH:mm:ss" form; null when it does not parse.
	 */
	public static Date ParseDate(String text) {
		return ParseDate(text, DEFAULT_DATE_FORMAT);
	}

	/**
	 * Null when text does not parse with format.
	 */
	public static Date ParseDate(String text, String format) {
		try {
			return new SimpleDateFormat(format).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String FormatDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * A copy of an array of ids without the entries equal to id. A null array gives an empty one.
	 */
	public static JSONArray RemoveJsonObjectById(JSONArray array, int id) {
		JSONArray result = new JSONArray();
		if (array == null)
			return result;
		for (int i = 0; i < array.length(); i++) {
			if (array.optInt(i) != id)
				result.put(array.opt(i));
		}
		return result;
	}

	/**
	 * The search terms joined by single spaces, as the user typed them.
	 */
	public static String GetStringSearchTerm(String[] terms) {
		return TextUtils.join(" ", terms);
	}
}
