/*
 * Plays an intro video full screen at the device width, counts in preferences how many times it
 * has been shown, and then moves on. The next screen opens when playback completes or when the
 * user taps a skip button. Tapping the background shows or hides that button. The next screen is
 * the main screen when the intent asks for it, and the welcome screen otherwise.
 */
package au.com.rallaNo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.Button;

public class VideoActivity extends Activity {
	private Button backgroundButton;
	private Button skipButton;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // Make full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The view's height comes from the screen width, not from its layout, so the video keeps
		// one fixed aspect ratio on every device.
		VideoView videoView = (VideoView) findViewById(R.id.myvideoview);

		// adjust the video size according to the device screen size
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// For example, a width of 720 px gives 0.425 × 720 = 306.0, which rounds to a height of
		// 306.
		double vHeight = 0.425 * width;
		int integerVideoHeight = (int) Math.round(vHeight);
		
		// Update boot video counter
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());
		// The count starts at 0 when the key is missing, so the first playback stores 1.
		int introVideoPlayback = mSharedPreferences.getInt("introVideoPlayback", 0);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Pre-increment, so the stored value is the count that includes this showing.
		editor.putInt("introVideoPlayback", ++ introVideoPlayback);
		editor.commit();

		// dynamically change video size on current device
		// change length by auto and change width to entire screen
		RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(width, integerVideoHeight);
		videoviewlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        videoviewlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		videoView.setLayoutParams(videoviewlp);
		videoView.invalidate(); // redraw

        // When the video reaches its end, the same navigation runs as for the skip button.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                goToNextScreen();
            }
        });
        
        
        // Video source from the embedded video file
		String videoPath = "android.resource://" + getPackageName() + "/2131165189";
		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.start();

		backgroundButton = (Button) findViewById(R.id.backgroundButton);
		skipButton = (Button) findViewById(R.id.buttonSkip);
		
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap on the background flips the skip button between visible and invisible.
				if (skipButton.getVisibility() == View.INVISIBLE) {
					skipButton.setVisibility(View.VISIBLE);
				} else {
					skipButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToNextScreen();
			}
		});
    }

    /**
     * Picks the next activity and finishes this one, so pressing back does not return to the
     * video.
     */
    private void goToNextScreen() {
        if (getIntent() != null) {
            Bundle bun = getIntent().getExtras();

            // check invalid intent action extra
            String setting_play_video = "";
            // Catches the NullPointerException raised when the intent has no extras, leaving the
            // value empty.
            try {
            	setting_play_video = bun.getString("setting_play_video");
            } catch (Exception e) {}
            
        	// Comparing from the literal side gives false, not an exception, when the extra is
        	// missing or null.
        	if ("1".equals(setting_play_video)) {
            	Intent intent = new Intent(this, MainFragmentActivity.class);
        		startActivity(intent);
        		finish();
        		return;
        	}
        }
        
        // The default path, taken when there is no intent or the flag is not "1".
        Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
    }
    
}
