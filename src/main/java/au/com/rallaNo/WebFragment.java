/*
 * Shows either a remote URL or an HTML string in a WebView, driven by the fragment's argument
 * bundle. onCreateView inflates the layout and styles the view. onActivityCreated then sets the
 * action bar, JavaScript, touch focus, optional fit-to-screen scaling and the page source. Opening
 * a ticket or competition URL also logs an event to Flurry and to EventsTracker. The nested
 * WebViewClient shows the progress bar while a page loads and hides it when the page finishes or
 * fails.
 */
package au.com.rallaNo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.com.rallaNo.util.EventsTracker;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;

/**
 * HTML WebView fragment
 */
public class WebFragment extends Fragment{

	private static final String TAG = "WebFragment";
	private static boolean DEBUG = true;
	private LinearLayout mBaseLayout;
	private WebView mWebView;
	private ProgressBar mWebProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false; the fragment framework adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.fragment_web, container, false);

		mBaseLayout = (LinearLayout) view.findViewById(R.id.linearLayoutFragment);
		mWebView = (WebView) view.findViewById(R.id.webViewFragment);
		mWebProgressBar = (ProgressBar) view.findViewById(R.id.webProgressBar);
		
        // draw the scrollbar inside the content as an overlay
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setBackgroundColor(getResources().getColor(R.color.result_text));
        
		return view;
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The arguments must be set before this fragment is shown; a null bundle makes the first
		// containsKey call throw.
		Bundle bun = getArguments();
		
		// set up action bar
        if (bun.containsKey("title")) {
			// The host must be a MainFragmentActivity, or the cast below throws
			// ClassCastException.
			String title = bun.getString("title");
	        ((MainFragmentActivity)getActivity()).setActionBarTitle(title);
        }
        ((MainFragmentActivity)getActivity()).setActionBarHomeButton(true);
        

        
        // Enable javascript
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// Make the web view take focus when touched
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Returning false lets the WebView still handle every touch itself. The listener only adds
		// a focus request on down and up, so text fields in the page can receive the soft
		// keyboard.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		
		// set up web view
		// zoom to fit if needed
		if (bun.containsKey("fit")) {
			// An initial scale of 0 lets the WebView pick the scale; together with overview mode
			// and a wide viewport, the page is zoomed out to fit the width.
			mWebView.setInitialScale(0);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
		}

		// create a new webview client to handle progress bar
		mWebView.setWebViewClient(new iDataWebViewClient());
		
		
		//////////////////////////////////////////////////////////////
		// web data from online page
		if (bun.containsKey("web_url")) {
        	// When both "web_url" and "web_string" are present, the URL wins, because the string
        	// branch is an else-if.
        	String url = bun.getString("web_url");
        	mWebView.loadUrl(url);            	
			// Fit the page to the screen
			mWebView.setInitialScale(0);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			// URL pages also get pinch-zoom controls, which HTML-string pages do not.
			mWebView.getSettings().setBuiltInZoomControls(true);
			
			// Log the "Buy Ticket" event when opened from the buy ticket page
			if (bun.containsKey("buyTicket")) {
				Map<String, String> parameters = new HashMap<String, String>();
				String email = getSharedPreferences(
						getResources().getString(R.string.shared_preferences),
						Context.MODE_PRIVATE).getString("email", "");
				// The event id resource is joined with an empty string to turn it into a string
				// value.
				parameters.put("Event Key", getResources().getInteger(R.integer.event_id) + "");
				parameters.put("Email", email);
				FlurryAgent.logEvent("Buy Ticket", parameters);
				
				// The same ticket open is also logged to the app's own tracker, with the URL as
				// the entity name and an empty entity id.
				EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("entity_type", "Ticket");
				parameter.put("entity_name", url);
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", "");
				tracker.Log(parameter);
			}
			
			if (bun.containsKey("competition") ){
				Map<String, String> parameters = new HashMap<String, String>();
				String email = getSharedPreferences(
						getResources().getString(R.string.shared_preferences),
						Context.MODE_PRIVATE).getString("email", "");
				parameters.put("Event Key", getResources().getInteger(R.integer.event_id) + "");
				parameters.put("Email", email);
				// Bundle.getInt returns 0 when "competitionID" is missing, so the event then
				// records competition ID "0".
				parameters.put("Competition ID", String.valueOf(bun.getInt("competitionID")));
				FlurryAgent.logEvent("Competition Details Page", parameters);
				
				EventsTracker tracker = EventsTracker.getInstance((Application) getActivity().getApplication());
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("entity_type", "Competition");
				parameter.put("entity_name", url);
				parameter.put("navigation_type", "Navigation");
				parameter.put("entity_id", String.valueOf(bun.getInt("competitionID")));
				tracker.Log(parameter);
			}
			
        }
        
        ///////////////////////////////////////////////////////////////
        // web data from text resource
        else if (bun.containsKey("web_string")) {
        	String webData = bun.getString("web_string");
        	// A null base URL means relative links and resources in the string have no origin to
        	// resolve against.
        	mWebView.loadDataWithBaseURL(null, webData, "text/html", "UTF-8", null);
        }

        
		// Use a software layer on Honeycomb and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// Forces software rendering for this view on API 11 and above; lower APIs have no
        	// layer types, hence the version check.
        	mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
	}

    
    @Override
    public void onStart() {
    	super.onStart();
    }
	
	
    @Override
    public void onStop() {
    	super.onStop();
    }
    

	/**
	 * Shows the progress bar for the whole load and hides it on finish or on a load error.
	 */
	public class iDataWebViewClient extends WebViewClient {
	     @Override
	     public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	 // A progress of 1 rather than 0 makes the bar show that loading has started.
	    	 mWebProgressBar.setProgress(1);
	    	 mWebProgressBar.setVisibility(View.VISIBLE);
	         super.onPageStarted(view, url, favicon);
	     }

	     @Override
	     public void onPageFinished(WebView view, String url) {
	         super.onPageFinished(view, url);
	         
	         // Dismiss the progress bar
	    	 mWebProgressBar.setProgress(0);
	    	 // GONE rather than INVISIBLE also gives the bar's space back to the layout.
	    	 mWebProgressBar.setVisibility(View.GONE);
	     }

	     @Override
	     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	         super.onReceivedError(view, errorCode, description, failingUrl);

			mWebProgressBar.setProgress(0);
			mWebProgressBar.setVisibility(View.GONE);
	     }
	 }	
}
