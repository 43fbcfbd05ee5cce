package au.com.rallaNo.comms;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Static client of the show's JSON API. A request goes to base URL + version + endpoint, e.g.
 * "http://127.0.0.1:8089/api/" + "v1/" + "users/authenticate".
 */
public class ApiClient {

	// Used only when the URL is not read from the string resources.
	private static final String PRODUCTION_URL_BASE = "http://127.0.0.1:8089/api/";
	private static final String STAGING_URL_BASE = "http://127.0.0.1:8089/api/";

	private static final String CONTENT_TYPE = "application/json";

	public static String API_URL_BASE = PRODUCTION_URL_BASE;
	private static String apiVersion = "";

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void setUseProductionUrl(boolean useProductionUrl, String version) {
		API_URL_BASE = useProductionUrl ? PRODUCTION_URL_BASE : STAGING_URL_BASE;
		apiVersion = version;
	}

	/**
	 * The host is not used to build the URL: base already holds the scheme, host and path.
	 */
	public static void setUrlFromStringDirectly(String version, String base, String host) {
		API_URL_BASE = base;
		apiVersion = version;
	}

	public static String getApiVersion() {
		return apiVersion;
	}

	public static String getBaseUrl() {
		return API_URL_BASE;
	}

	public static void get(String endpoint, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(getAbsoluteUrl(endpoint), params, handler);
	}

	/**
	 * Fetches a full URL as it is, outside the API.
	 */
	public static void getNoAuth(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	public static void post(Context context, String endpoint, HttpEntity entity, AsyncHttpResponseHandler handler) {
		client.post(context, getAbsoluteUrl(endpoint), entity, CONTENT_TYPE, handler);
	}

	public static void post(Context context, String endpoint, Header[] headers, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler handler) {
		client.post(context, getAbsoluteUrl(endpoint), headers, entity, contentType, handler);
	}

	private static String getAbsoluteUrl(String endpoint) {
		return API_URL_BASE + apiVersion + endpoint;
	}
}
