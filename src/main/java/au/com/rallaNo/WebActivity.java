package au.com.rallaNo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Shows a web page on its own screen, in WebFragment's layout: the page at the extra "web_url",
 * or else the HTML text in "web_string", under the action bar title "title". WebFragment itself
 * is not hosted here because it needs a MainFragmentActivity.
 */
public class WebActivity extends Activity {

	private ProgressBar mWebProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_web);

		Bundle bun = getIntent().getExtras();
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		if (bun.containsKey("title")) {
			actionbar.setTitle(bun.getString("title"));
		}

		mWebProgressBar = (ProgressBar) findViewById(R.id.webProgressBar);
		WebView webView = (WebView) findViewById(R.id.webViewFragment);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mWebProgressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebProgressBar.setVisibility(View.GONE);
			}
		});

		if (bun.containsKey("web_url")) {
			// Fit the page to the screen
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.loadUrl(bun.getString("web_url"));
		} else if (bun.containsKey("web_string")) {
			webView.loadDataWithBaseURL(null, bun.getString("web_string"), "text/html", "UTF-8", null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
