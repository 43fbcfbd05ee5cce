package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.MultiFormatWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import au.com.rallaNo.entity.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
		// Skip may turn on before the portal's show data has landed; the screens that follow read it.
		waitUntil(() -> skip.isEnabled() && Globals.getInstance().getShowJsonData() != null);
		skip.performClick();
		LoginActivity login = next(LoginActivity.class);
		((TextView) login.findViewById(R.id.editTextEmail)).setText("visitor@example.com");
		((TextView) login.findViewById(R.id.editTextPassword)).setText("visitor1");
		login.findViewById(R.id.buttonLogin).performClick();
		return next(MainFragmentActivity.class);
	}

	/** Waits for the next activity that the app starts and returns its intent. */
	protected static Intent next() {
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for the next activity that the app starts, checks its class and creates it. */
	protected static <T extends Activity> T next(Class<T> expected) {
		Intent started = next();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(expected, started).setup().get();
	}

	/** Recreates the activity, as a rotation does, and returns the new one with its fragments restored. */
	protected static <T extends Activity> T recreate(T activity) {
		ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
		return controller.recreate().get();
	}

	/** Taps the main screen's dashboard entry with the label. */
	protected static MainFragmentActivity fromDashboard(MainFragmentActivity main, String label) {
		waitUntil(() -> main.findViewById(R.id.dashboardItems) != null);
		ListView dashboard = (ListView) main.findViewById(R.id.dashboardItems);
		for (int i = 0; i < dashboard.getAdapter().getCount(); i++) {
			if (label.equals(dashboard.getAdapter().getItem(i))) {
				dashboard.performItemClick(dashboard.getAdapter().getView(i, null, dashboard), i, i);
				return main;
			}
		}
		throw new AssertionError("No dashboard entry " + label);
	}

	/** The dashboard's Specials, then the collection tile at the position: its deal list, once it has rows. */
	protected static DealsListFragment collection(MainFragmentActivity main, int position) {
		fromDashboard(main, "Specials");
		waitUntil(() -> main.findViewById(R.id.recycler_view_categories) != null);
		RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recycler_view_categories);
		waitUntil(() -> tiles.getChildCount() == 3);
		tiles.getChildAt(position).performClick();
		DealsListFragment list = shown(main, DealsListFragment.class);
		waitUntil(() -> list.getListView().getChildCount() > 0);
		return list;
	}

	/** Taps the deal list's row at the position: the deal's details. */
	protected static DealDetailsFragment openDeal(DealsListFragment list, int position) {
		list.getListView().performItemClick(list.getListView().getChildAt(position), position, position);
		return shown(list.getActivity(), DealDetailsFragment.class);
	}

	/** The fragment that R.id.fragment_container shows, once the pending transactions have run. */
	protected static Fragment shown(FragmentActivity activity) {
		waitUntil(() -> true);
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The resumed fragment of the type in R.id.fragment_container (with its view) or as a dialog, once there is one. */
	protected static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
		Fragment[] found = new Fragment[1];
		waitUntil(() -> {
			found[0] = null;
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f) && f.isResumed()
						&& (f.getId() == R.id.fragment_container && f.getView() != null || f instanceof DialogFragment)) {
					found[0] = f;
				}
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** A camera preview frame (NV21, 640x480: the shadow camera's preview size) showing a code of this text. */
	private static byte[] frame(String text, BarcodeFormat format) throws Exception {
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		BitMatrix code = new MultiFormatWriter().encode(text, format, 300, 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				if (code.get(x, y)) nv21[(y + 90) * 640 + x + 170] = 0;
			}
		}
		return nv21;
	}

	/** Scans a QR code of this text through the menu's Scan, and hands the result back to the main screen. */
	protected static void scan(MainFragmentActivity main, String text) throws Exception {
		scan(main, text, BarcodeFormat.QR_CODE);
	}

	protected static void scan(MainFragmentActivity main, String text, BarcodeFormat format) throws Exception {
		shadowOf(main).clickMenuItem(R.id.menu_scan);
		CaptureActivity capture = next(CaptureActivity.class);
		SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // a frame without a code
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(text, format));
		assertTrue(capture.isFinishing());
		shadowOf(main).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	/** Taps the share dialog's button of a network, once it shows (after the short link is in). */
	protected static void shareVia(int button) {
		View[] found = new View[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.findViewById(button) != null && d.findViewById(button).isShown()) found[0] = d.findViewById(button);
			}
			return found[0] != null;
		});
		found[0].performClick();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The shown texts of a view and its children, joined by "|". */
	protected static String text(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String t = text(((ViewGroup) view).getChildAt(i));
			if (!t.isEmpty()) texts.add(t);
		}
		return String.join("|", texts);
	}

	/** The shown texts of the latest dialog, joined by "|", once it is showing. */
	protected static String dialogText() {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** The resource a drawable was made from. */
	protected static int resourceOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The resource of the drawable that the image view with the id shows. */
	protected static int drawable(View root, int id) {
		return resourceOf(((ImageView) root.findViewById(id)).getDrawable());
	}
}
