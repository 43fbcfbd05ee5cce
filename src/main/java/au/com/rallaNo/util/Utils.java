package au.com.rallaNo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import au.com.rallaNo.Sessions.Fragments.SessionListFragment;
import au.com.rallaNo.Sessions.Fragments.SpeakerListFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Set at start from the enable_session_timepicker resource: without the time picker a
	 * session's time is shown as its days.
	 */
	static boolean isDaysRatherThanDateAndTime = false;

	public static void setIsDaysRatherThanDateAndTime(boolean isDays) {
		isDaysRatherThanDateAndTime = isDays;
	}

	/**
	 * E.g. "Mon, 3 Mar 2025"; "Any Date" for null.
	 */
	public static String formatDate(Date date) {
		return formatDate(date, "EEE, d MMM yyyy", "Any Date");
	}

	/**
	 * The date in the SimpleDateFormat pattern format, or defaultValue for null.
	 */
	public static String formatDate(Date date, String format, String defaultValue) {
		return date == null ? defaultValue : new SimpleDateFormat(format).format(date);
	}

	/**
	 * E.g. "9:30 AM"; "" for null.
	 */
	public static String formatTime(Date date) {
		return formatDate(date, "h:mm a", "");
	}

	/**
	 * A time range in minutes after midnight, where null is open: "9:00 AM - 5:00 PM",
	 * "From 9:00 AM", "Until 5:00 PM", or "Any Time".
	 */
	public static String formatTime(Integer start, Integer end) {
		if (start == null && end == null)
			return "Any Time";
		if (end == null)
			return "From " + Int2Time12String(start);
		if (start == null)
			return "Until " + Int2Time12String(end);
		return Int2Time12String(start) + " - " + Int2Time12String(end);
	}

	/**
	 * Minutes after midnight as a 12-hour time: 0 is "12:00 AM", 570 is "9:30 AM", 780 is "1:00 PM".
	 */
	public static String Int2Time12String(Integer minutes) {
		int hour = minutes / 60 % 24;
		return String.format("%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minutes % 60, hour < 12 ? "AM" : "PM");
	}

	/**
	 * Equal values, or both null.
	 */
	public static boolean IsIntegerEqual(Integer a, Integer b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The base name and extension of the file a URL names, e.g. {"shoe", "jpg"} for
	 * "http://host/img/shoe.jpg?v=2". Null when the URL has no file name with both.
	 */
	public static String[] GetFileInfo(String url) {
		if (url == null)
			return null;
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1)
			return null;
		return new String[] { name.substring(0, dot), name.substring(dot + 1) };
	}

	/**
	 * Reads a JSON object saved with saveAppJSONFile; null when there is none or it does not parse.
	 */
	public static JSONObject loadAppJSONFile(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Saves the object in the app's private files under fileName. A null object is not saved.
	 */
	public static void saveAppJSONFile(Context context, String fileName, JSONObject json) {
		if (json == null)
			return;
		OutputStream out = null;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(json.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the edits in the background.
	 */
	public static void commitOrApplyPref(SharedPreferences.Editor editor) {
		editor.apply();
	}

	/**
	 * Adds item to a token list of items joined by delimiter, e.g. "3,7" with "9" gives "3,7,9" and
	 * "" with "9" gives "9". An item already in the list leaves it as it is.
	 */
	public static String AddToToken(String token, String delimiter, String item) {
		if (token == null || token.length() == 0)
			return item;
		if (Arrays.asList(token.split(java.util.regex.Pattern.quote(delimiter))).contains(item))
			return token;
		return token + delimiter + item;
	}

	/**
	 * A price as dollars and cents, e.g. "$12.50".
	 */
	public static String formatToCurrentStr(float price) {
		return String.format("$%.2f", price);
	}

	public static String formatToCurrentStr(String price) {
		return formatToCurrentStr(Float.parseFloat(price));
	}

	/**
	 * The number in value formatted with the DecimalFormat pattern, e.g. "12.5" with "$ 0.00" gives
	 * "$ 12.50". A value that is not a number is given back as it is.
	 */
	public static String FormatPrice(String value, String pattern) {
		if (value == null)
			return null;
		try {
			return new DecimalFormat(pattern).format(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/**
	 * Whether the session list or the speaker list is the last fragment shown.
	 */
	public static boolean IsSessionSpeakerListTopOfStack(List<Fragment> fragments) {
		Fragment top = null;
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null)
					top = fragment;
			}
		}
		return top instanceof SessionListFragment || top instanceof SpeakerListFragment;
	}
}
