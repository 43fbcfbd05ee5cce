package au.com.rallaNo.comms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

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

	private static AsyncHttpClient client = newClient();

	/**
	 * loopj shares one HttpContext among all its requests, and httpclient 4.5 keeps each request's
	 * connection in it, so requests running at once would read one another's: each request gets
	 * its own context over the shared one. PortalClient makes its client here too.
	 */
	static AsyncHttpClient newClient() {
		return new AsyncHttpClient() {
			@Override
			protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest request,
					String contentType, ResponseHandlerInterface handler, Context context) {
				return super.sendRequest(httpClient, new BasicHttpContext(httpContext), request, contentType,
						new HeldHandler(handler), context);
			}
		};
	}

	/**
	 * loopj reaches a response handler from the main thread only through a weak reference, so a
	 * handler that nothing else holds could be collected before its answer is delivered. This one
	 * holds it until the main thread has handled its finish message.
	 */
	private static class HeldHandler implements ResponseHandlerInterface {
		private static final Set<ResponseHandlerInterface> held = Collections.synchronizedSet(new HashSet<ResponseHandlerInterface>());
		private final ResponseHandlerInterface handler;

		HeldHandler(ResponseHandlerInterface handler) {
			this.handler = handler;
			held.add(handler);
		}

		public void sendFinishMessage() {
			handler.sendFinishMessage();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					held.remove(handler);
				}
			});
		}

		public void sendResponseMessage(HttpResponse response) throws IOException { handler.sendResponseMessage(response); }
		public void sendStartMessage() { handler.sendStartMessage(); }
		public void sendProgressMessage(int written, int total) { handler.sendProgressMessage(written, total); }
		public void sendSuccessMessage(int status, Header[] headers, byte[] body) { handler.sendSuccessMessage(status, headers, body); }
		public void sendFailureMessage(int status, Header[] headers, byte[] body, Throwable error) { handler.sendFailureMessage(status, headers, body, error); }
		public void sendRetryMessage() { handler.sendRetryMessage(); }
		public URI getRequestURI() { return handler.getRequestURI(); }
		public Header[] getRequestHeaders() { return handler.getRequestHeaders(); }
		public void setRequestURI(URI uri) { handler.setRequestURI(uri); }
		public void setRequestHeaders(Header[] headers) { handler.setRequestHeaders(headers); }
		public void setUseSynchronousMode(boolean value) { handler.setUseSynchronousMode(value); }
	}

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
