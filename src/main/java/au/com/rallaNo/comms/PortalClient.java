package au.com.rallaNo.comms;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * Static client of the sessions portal. A request goes to base URL + endpoint.
 */
public class PortalClient {

	// Used only when the URL is not read from the string resources.
	private static final String PRODUCTION_URL_BASE = "http://127.0.0.1:8089/portal/";
	private static final String STAGING_URL_BASE = "http://127.0.0.1:8089/portal/";

	private static String baseUrl = PRODUCTION_URL_BASE;

	private static AsyncHttpClient client = ApiClient.newClient();

	/**
	 * The portal's URL carries no version, so version is not used.
	 */
	public static void setUseProductionUrl(boolean useProductionUrl, String version) {
		baseUrl = useProductionUrl ? PRODUCTION_URL_BASE : STAGING_URL_BASE;
	}

	public static void setUrlFromStringDirectly(String base) {
		baseUrl = base;
	}

	public static void get(String endpoint, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(baseUrl + endpoint, params, handler);
	}

	/**
	 * Fetches a full URL, such as a map image URL given by the portal's data.
	 */
	public static void getAbsoluteUrl(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	public static void post(Context context, String endpoint, HttpEntity entity, AsyncHttpResponseHandler handler) {
		client.post(context, baseUrl + endpoint, entity, "application/json", handler);
	}
}
