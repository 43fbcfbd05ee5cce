/*
 * Shows a splash image for four seconds and then routes to the intro video or the welcome screen.
 * Meanwhile it configures the API and portal base URLs from resources and starts a repeating
 * analytics send. The TimerTask runs on the timer's own thread, so launchWelcomeActivity hands the
 * routing Runnable to the UI thread before any activity starts. onDestroy cancels the timer so the
 * launch cannot fire after the activity is gone.
 */
package au.com.rallaNo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.comms.PortalClient;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.BitmapUtils;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.Utils;

import com.flurry.android.FlurryAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.PreferenceManager;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private static final boolean DEBUG = true;

	private Bitmap mBitmap;
	private ImageView mImageViewSplash;
	private Timer splashTimer;
	
	/**
	 * The video plays only when has_start_video is on and the introVideoPlayback count is still 0;
	 * a positive count, or the flag off, goes to WelcomeActivity. Every path finishes this
	 * activity, so back does not return to the splash.
	 */
	private Runnable launchWelcomeActivityRunnable = new Runnable() {
		@Override
		public void run() {
			int playVideoCount = PreferenceManager.getDefaultSharedPreferences(
					MainActivity.this.getBaseContext()).getInt("introVideoPlayback", 0);
			boolean video = getResources().getBoolean(R.bool.has_start_video);

			if (video)
			{
				if (playVideoCount > 0)
				{
					Intent intent2 = new Intent(MainActivity.this, WelcomeActivity.class);
					startActivity(intent2);
					finish();
				}
				else
				{
					Intent intent = new Intent(MainActivity.this, VideoActivity.class);
					startActivity(intent);
					finish();
				}
			}
			else
			{
				Intent intent2 = new Intent(MainActivity.this, WelcomeActivity.class);
				startActivity(intent2);
				finish();
			}
		}
	};

	private void launchWelcomeActivity() {
		runOnUiThread(launchWelcomeActivityRunnable);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mImageViewSplash = (ImageView) findViewById(R.id.imageViewSplash);
		mBitmap = BitmapUtils.readBitMap(getApplicationContext(), R.drawable.splash);
		mImageViewSplash.setImageBitmap(mBitmap);

		// The task fires once, 4000 ms after scheduling, which sets the splash duration.
		splashTimer = new Timer();
		splashTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				launchWelcomeActivity();
			}
		}, 4000);
		
		Globals.getInstance().setPortal_version(getResources().getInteger(R.integer.portal_version));
		
		// Either the URL parts are taken verbatim from string resources, or each client picks its
		// URLs from use_production_url and url_version.
		if (getResources().getBoolean(R.bool.get_url_from_string_directly))
		{
			ApiClient.setUrlFromStringDirectly(
					getResources().getString(R.string.url_version),
					getResources().getString(R.string.api_url_base),
					getResources().getString(R.string.api_url_host)
					);
			PortalClient.setUrlFromStringDirectly(
					getResources().getString(R.string.api_portal_base)
					);
		}
		else
		{
			ApiClient.setUseProductionUrl(
					getResources().getBoolean(R.bool.use_production_url),
					getResources().getString(R.string.url_version)
					);
			PortalClient.setUseProductionUrl(
					getResources().getBoolean(R.bool.use_production_url),
					getResources().getString(R.string.url_version)
					);
		}
		
		// The flag is inverted: with the session time picker disabled, days are used instead of
		// date and time.
		Utils.setIsDaysRatherThanDateAndTime(!getResources().getBoolean(R.bool.enable_session_timepicker));

		ScheduledExecutorService scheduler =
				Executors.newSingleThreadScheduledExecutor();
		// First run after 10 seconds, then every 10 seconds; each send is posted to the UI thread.
		scheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						EventsTracker evt = EventsTracker.getInstance((Application) getApplication());
						evt.Send();
					}
				});
			}
		}, 10, 10, TimeUnit.SECONDS);
	}

	@Override
	public void onStart() {
		super.onStart(); 
		if(DEBUG)Log.e(TAG,  "The context is " + this);
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		if(DEBUG)Log.e(TAG,  "onStop ");
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		
		if(DEBUG)Log.e(TAG,  "onDestroy ");
		// Cancelled before super.onDestroy so a splash timer that is still pending cannot start a
		// new activity.
		if (splashTimer != null) {
			splashTimer.cancel();
		}
		super.onDestroy();

		// Recycling frees the splash bitmap's pixels; the isRecycled check skips a bitmap already
		// recycled.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}

	}

}
