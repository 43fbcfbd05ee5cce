package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShowApiServer;

/** Starts screens as the app does and waits for the answers of the API stand-in on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The API stand-in on 127.0.0.1:8089, where the app's address resources point; fresh for each test. */
	protected ShowApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ShowApiServer.start(8089);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds, for at most thirty seconds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** From the launcher to the welcome pager: splash, then (first run) the intro video, skipped. */
	protected static WelcomeActivity welcomeFromStart() {
		Robolectric.buildActivity(MainActivity.class).setup();
		next(VideoActivity.class).findViewById(R.id.buttonSkip).performClick();
		return next(WelcomeActivity.class);
	}

	/** From the launcher to the main screen, logged in as the stand-in's known visitor. */
	protected static MainFragmentActivity mainFromStart() {
		WelcomeActivity welcome = welcomeFromStart();
		View skip = welcome.findViewById(R.id.buttonSkip);
		waitUntil(skip::isEnabled);
		skip.performClick();
		LoginActivity login = next(LoginActivity.class);
		((TextView) login.findViewById(R.id.editTextEmail)).setText("visitor@example.com");
		((TextView) login.findViewById(R.id.editTextPassword)).setText("visitor1");
		login.findViewById(R.id.buttonLogin).performClick();
		return next(MainFragmentActivity.class);
	}

	/** Waits for the next activity that the app starts, checks its class and creates it. */
	protected static <T extends Activity> T next(Class<T> expected) {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}
}
