package au.com.rallaNo.comms;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient JSON readers: an absent key, an index out of range or a value of another type gives null
 * (or the default), never an exception. A JSON null read as a string gives "null".
 */
public class JsonUtil {

	public static String GetString(JSONObject json, String key) {
		if (json == null || !json.has(key))
			return null;
		return json.optString(key);
	}

	public static String GetString(JSONArray json, int index) {
		if (json == null || index < 0 || index >= json.length())
			return null;
		return json.optString(index);
	}

	public static boolean GetBoolean(JSONObject json, String key, boolean defaultValue) {
		if (json == null)
			return defaultValue;
		return json.optBoolean(key, defaultValue);
	}

	public static JSONObject GetJsonObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONObject GetJsonObject(JSONArray json, int index) {
		return json == null ? null : json.optJSONObject(index);
	}

	public static JSONArray GetJsonArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}
}
