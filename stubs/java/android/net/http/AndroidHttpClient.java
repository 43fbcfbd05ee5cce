// Stand-in for android.net.http.AndroidHttpClient (gone from SDK 35): the members BinaryDownloader
// calls, handing the requests on to an httpclient 4.5 client. It speaks plain http only: httpclient's
// SSL socket factory cannot load beside the older org.apache.http classes that android-all carries.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient extends CloseableHttpClient {
	private final CloseableHttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// Only the user agent is set; the platform's newInstance also set sixty-second timeouts
		// and turned redirect following off, which this builder leaves on.
		delegate = HttpClients.custom().setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(registry)).build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	@Override
	protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
		return delegate.execute(target, request, context);
	}

	@Override
	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			// A failing close throws RuntimeException here, while the platform close() threw
			// nothing.
			throw new RuntimeException(e);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public HttpParams getParams() {
		return delegate.getParams();
	}

	@Override
	@SuppressWarnings("deprecation")
	public ClientConnectionManager getConnectionManager() {
		return delegate.getConnectionManager();
	}
}
