package au.com.rallaNo;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
	@Test
	public void splashThenVideoThenWelcome() {
		Robolectric.buildActivity(MainActivity.class).setup();
		VideoActivity video = next(VideoActivity.class);
		video.findViewById(R.id.buttonSkip).performClick();
		WelcomeActivity welcome = next(WelcomeActivity.class);
		assertNotNull(welcome);
	}
}
