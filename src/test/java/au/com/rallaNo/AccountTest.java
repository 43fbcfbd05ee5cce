/*
 * Robolectric tests that drive start-up, login, registration and password recovery through the
 * app's real activities, against the local server held in the inherited server field. Each test
 * launches MainActivity, follows each started activity with next, and then checks both what the
 * screens show and what lands in the app's shared preferences and private files. Much of the
 * loading is asynchronous, so the tests poll with waitUntil rather than asserting at once. The
 * dialog helpers at the end search a dialog's whole view tree for text, so the assertions go by
 * the wording shown rather than by view ids.
 */
package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import au.com.rallaNo.View.UserType.UserTypePicker;

import java.io.File;

import org.holoeverywhere.app.Application;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

public class AccountTest extends AppTestBase {

	/**
	 * The first start runs the intro video, then the welcome pager, the map prompt and the show
	 * data download, then login. A second launch then goes straight to the welcome screen,
	 * skipping the video.
	 */
	@Test
	public void startLandsItsDataAndSkipsTheVideoNextTime() {
		Robolectric.buildActivity(MainActivity.class).setup();
		VideoActivity video = next(VideoActivity.class);
		// The video URI's last segment is a raw resource id. Turning it back into a resource name
		// checks which clip plays without relying on the generated number.
		Uri uri = Uri.parse(shadowOf((VideoView) video.findViewById(R.id.myvideoview)).getVideoURIString());
		assertEquals("au.com.rallaNo:raw/intro", video.getResources().getResourceName(Integer.parseInt(uri.getLastPathSegment())));
		video.findViewById(R.id.buttonSkip).performClick();
		WelcomeActivity welcome = next(WelcomeActivity.class);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// The pager creates its page views only after layout, so the first page's image is read
		// once a child exists.
		waitUntil(() -> pager.getChildCount() > 0);
		assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());

		// Answering Yes downloads the map. The preference then holds the server's last-modified
		// value, and the saved file must be non-empty.
		click(dialogWith("A newer show map is available"), "Yes");
		waitUntil(() -> "2026-03-01 09:00:00".equals(prefs().getString("mapLastModified", "")));
		assertTrue(new File(welcome.getExternalFilesDir(null), "map.jpeg").length() > 0);
		View skip = welcome.findViewById(R.id.buttonSkip);
		// Skip stays disabled until loading finishes, so the later checks wait for it first.
		waitUntil(skip::isEnabled);
		waitUntil(() -> ((Application) welcome.getApplication()).getShowJsonData() != null);
		assertTrue(new File(welcome.getFilesDir(), "show_data.json").exists());
		SharedPreferences prefs = prefs();
		// Each of the four saved lists counts as ready once it contains its "Select All" entry.
		// The lists may finish at different times, so each key gets its own wait.
		for (String key : new String[] { "categoryList", "exhibitorCategoryList", "vendorListWithFilter", "specialCategoryList" }) {
			waitUntil(() -> prefs.getString(key, "").contains("Select All"));
		}
		assertEquals("1", prefs.getString("treasureHuntId", ""));
		// The ticket URL is built on the local server's address.
		assertTrue(prefs.getString("mobile_ticket_url", "").startsWith("http://127.0.0.1:8089/"));
		skip.performClick();
		next(LoginActivity.class);

		// A second launch with the same preferences must not replay the video.
		Robolectric.buildActivity(MainActivity.class).setup();
		next(WelcomeActivity.class);
	}

	@Test
	public void welcomeAsksNothingOnceLeftAndLetsSkipWithNoServer() {
		Robolectric.buildActivity(MainActivity.class).setup();
		next(VideoActivity.class).findViewById(R.id.buttonSkip).performClick();
		Intent intent = next();
		// Left before the map check answers: the closed screen asks nothing.
		Robolectric.buildActivity(WelcomeActivity.class, intent).create().get().finish();
		// A one-second wall-clock wait gives the pending check time to answer, so any dialog it
		// shows would be caught by the assertion below.
		long until = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > until);
		assertNull(ShadowDialog.getLatestDialog());

		// Stopping the server makes every request from here on fail.
		server.stop();
		View skip = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get().findViewById(R.id.buttonSkip);
		waitUntil(skip::isEnabled);
	}

	@Test
	public void loginKeepsVisitorTypesAndIsRememberedAtTheNextStart() {
		mainFromStart();
		// The saved user types are the ids in a comma-joined list.
		assertEquals("1,2", prefs().getString("SelectedUserTypes", ""));

		// After a restart, the favourites load on the welcome screen and the login fields are
		// filled from the saved account.
		Robolectric.buildActivity(MainActivity.class).setup();
		WelcomeActivity welcome = next(WelcomeActivity.class);
		Application app = (Application) welcome.getApplication();
		waitUntil(() -> app.getShowFavSpeakerJsonData() != null && app.getShowFavSessionJsonData() != null);
		// Each favourites set is a JSON array of ids, as the string forms show.
		assertEquals("[1]", app.getShowFavSpeakerJsonData().toString());
		assertEquals("[2]", app.getShowFavSessionJsonData().toString());
		LoginActivity login = skipToLogin(welcome);
		assertEquals("visitor@example.com", text(login, R.id.editTextEmail));
		assertEquals("visitor1", text(login, R.id.editTextPassword));
		// No button is clicked after the login screen opens, so the remembered account must carry
		// on to the main screen by itself.
		next(MainFragmentActivity.class);
	}

	@Test
	public void loginRefusesAWrongPasswordAndAnEmptyField() {
		// A wrong password shows the error dialog and leaves the email preference an empty string.
		// The form also stays visible, so the user can retry.
		LoginActivity login = loginFromStart();
		type(login, R.id.editTextEmail, "visitor@example.com");
		type(login, R.id.editTextPassword, "visitor2");
		login.findViewById(R.id.buttonLogin).performClick();
		click(dialogWith("Email or password are incorrect"), "Retry");
		assertEquals("", prefs().getString("email", null));
		assertEquals(View.VISIBLE, login.findViewById(R.id.relativeLayoutLogin).getVisibility());

		// An empty password gives the same message, and no activity is started.
		type(login, R.id.editTextPassword, "");
		login.findViewById(R.id.buttonLogin).performClick();
		click(dialogWith("Email or password are incorrect"), "Retry");
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void registerSavesCustomFieldsAndUserTypesAndIsRememberedAtTheNextStart() {
		// The custom fields carry ids 1, 2 and 3 in creation order. The spinner with id 2 starts
		// on its first choice, and text field 1 is required, so registering before it is filled
		// fails.
		RegisterActivity register = registerFromStart("nina@example.com");
		assertEquals("Retail", ((Spinner) register.findViewById(2)).getSelectedItem());
		register.findViewById(R.id.buttonRegister).performClick();
		click(dialogWith("You need to complete all details in order to register"), "Retry");
		type(register, 1, "Garden Supplies");
		register.findViewById(3).performClick();
		Dialog interests = dialogWith("Select Interests");
		// Position 1 is checked on top of the defaults the dialog starts with. The trigger's label
		// then changes to show that a selection exists.
		find(interests.getWindow().getDecorView(), ListView.class).setItemChecked(1, true); // Tools, beside the defaults
		click(interests, "Done");
		assertEquals("Update your selection", text(register, 3));
		// The choice is kept over a visit to the privacy page.
		register.findViewById(R.id.buttonPrivacyPolicy).performClick();
		next(WebActivity.class);
		// The lifecycle is driven by hand to stand for leaving to the web page and coming back.
		// The checked interest must survive this.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(register);
		instrumentation.callActivityOnStop(register);
		instrumentation.callActivityOnStart(register);
		instrumentation.callActivityOnResume(register);
		register.findViewById(3).performClick();
		Dialog reopened = dialogWith("Select Interests");
		assertTrue(find(reopened.getWindow().getDecorView(), ListView.class).isItemChecked(1));
		click(reopened, "Done");
		register.findViewById(R.id.buttonRegister).performClick();
		next(MainFragmentActivity.class);

		// After registering, the user type picker keeps its positive button disabled until a type
		// is chosen. Choosing position 1 saves "2".
		UserTypePicker picker = (UserTypePicker) dialogWith("Select your User Types");
		ListView types = find(picker.getWindow().getDecorView(), ListView.class);
		assertEquals(3, types.getAdapter().getCount());
		assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		assertEquals("General Public", types.getAdapter().getItem(1));
		assertTrue(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "2".equals(prefs().getString("SelectedUserTypes", "")));

		// On the next start the registered password is the one remembered.
		Robolectric.buildActivity(MainActivity.class).setup();
		LoginActivity login = skipToLogin(next(WelcomeActivity.class));
		assertEquals("secret1", text(login, R.id.editTextPassword));
		next(MainFragmentActivity.class);
	}

	@Test
	public void registerRefusesATakenEmailAndShowsTheTerms() {
		// The email differs from the existing account's only in letter case and is still refused,
		// so the match ignores case.
		RegisterActivity register = registerFromStart("Visitor@example.com");
		type(register, 1, "Garden Supplies");
		register.findViewById(R.id.buttonRegister).performClick();
		click(dialogWith("An account with this email address already exists"), "Retry");
		assertEquals(View.VISIBLE, register.findViewById(R.id.relativeLayoutRegister).getVisibility());

		// The terms page opens with its title in the action bar, and its HTML is loaded as data.
		register.findViewById(R.id.buttonTermsOfUse).performClick();
		WebActivity web = next(WebActivity.class);
		assertEquals("Terms", web.getSupportActionBar().getTitle());
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webViewFragment)).getLastLoadDataWithBaseURL().data.contains("<h1>Terms"));
	}

	@Test
	public void forgotPasswordAnswersAKnownEmailAndRefusesAnUnknownOne() {
		loginFromStart().findViewById(R.id.buttonForgotPassword).performClick();
		ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
		type(forgot, R.id.editTextEmail, "nobody@example.com");
		forgot.findViewById(R.id.buttonRecoverPassword).performClick();
		click(dialogWith("There is no account with this email address"), "Retry");
		assertFalse(forgot.isFinishing());

		type(forgot, R.id.editTextEmail, "visitor@example.com");
		forgot.findViewById(R.id.buttonRecoverPassword).performClick();
		click(dialogWith("have been sent to visitor@example.com"), "Ok");
		assertTrue(forgot.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private static LoginActivity loginFromStart() {
		return skipToLogin(welcomeFromStart());
	}

	/**
	 * Skip is enabled only once the welcome screen has finished loading.
	 */
	private static LoginActivity skipToLogin(WelcomeActivity welcome) {
		View skip = welcome.findViewById(R.id.buttonSkip);
		waitUntil(skip::isEnabled);
		skip.performClick();
		return next(LoginActivity.class);
	}

	/** The register form with its custom fields loaded and all but those filled in. */
	private static RegisterActivity registerFromStart(String email) {
		// The custom fields are added once the form has loaded, so this waits for all six views.
		// Only the fixed fields are filled, with matching passwords.
		loginFromStart().findViewById(R.id.buttonRegister).performClick();
		RegisterActivity register = next(RegisterActivity.class);
		ViewGroup fields = (ViewGroup) register.findViewById(R.id.linearLayoutCustomFields);
		waitUntil(() -> fields.getChildCount() == 6);
		type(register, R.id.editTextFirstname, "Nina");
		type(register, R.id.editTextEmail, email);
		type(register, R.id.editTextPassword, "secret1");
		type(register, R.id.editTextConfirmPassword, "secret1");
		return register;
	}

	private static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		// The preferences file name comes from a string resource, and mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences(app.getString(R.string.shared_preferences), 0);
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for a showing dialog with the text in one of its views. */
	private static Dialog dialogWith(String text) {
		// Checking that the dialog is showing and has the text keeps an older dialog that is still
		// the latest from matching too early.
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Joins the text of every TextView depth-first, one per line, so a phrase is found only when
	 * it lies within a single view.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Depth-first search for the first view of the given type; null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static void click(Dialog dialog, String label) {
		View button = findText(dialog.getWindow().getDecorView(), label);
		// The label is used as the failure message, so a failure names the missing button.
		assertNotNull(label, button);
		button.performClick();
	}

	/**
	 * Unlike dialogWith, this needs the whole text to equal the label, so a longer text that only
	 * contains it does not match.
	 */
	private static View findText(View view, String label) {
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), label);
			if (found != null) return found;
		}
		return null;
	}
}
