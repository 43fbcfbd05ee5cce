package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.util.SharedPreferenceHelper;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	private static SettingsActivity settingsFromStart() {
		return settings(mainFromStart());
	}

	/** The main screen's menu Settings. */
	private static SettingsActivity settings(MainFragmentActivity main) {
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menu_settings)));
		return next(SettingsActivity.class);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The browser on the sign-in page: the stand-in signs in at once and redirects to the app's callback. */
	private static Uri signIn(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return Uri.parse(c.getHeaderField("Location"));
	}

	/** The exhibitor names that ManageSubscriptionActivity lists, in order. */
	private static List<String> subscriptions(ManageSubscriptionActivity screen) {
		ListView list = (ListView) screen.findViewById(R.id.exhibitorExpandableListView);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
			if (name != null) names.add(name.getText().toString());
		}
		return names;
	}

	/** From the main screen to the first special's details, taps Share and the network's button: the screen it starts. */
	private static Intent shareDeal(MainFragmentActivity main, int network) {
		View details = openDeal(collection(main, 1), 0).getView();
		waitUntil(() -> text(details, R.id.product_detail_des_textview).length() > 0);
		details.findViewById(R.id.buttonShare).performClick();
		// The network's button shows once the short link is in; it starts the network's screen.
		shareVia(network);
		return next();
	}

	@Test
	public void settingsFromMenuShowAccountPagesUserTypeAndVideo() {
		SettingsActivity settings = settingsFromStart();
		assertEquals("visitor@example.com", text(settings, R.id.button_account_name));

		settings.findViewById(R.id.buttonTerms).performClick();
		assertEquals("Terms of Use", next(WebActivity.class).getSupportActionBar().getTitle());
		settings.findViewById(R.id.buttonPrivacyPolicy).performClick();
		assertEquals("Privacy Policy", next(WebActivity.class).getSupportActionBar().getTitle());

		// The visitor has two user types: the picker offers both, OK only once one is checked.
		View userType = settings.findViewById(R.id.buttonUserType);
		waitUntil(() -> userType.getVisibility() == View.VISIBLE);
		userType.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView types = (ListView) shadowOf(picker).getView();
		assertEquals("General Public", types.getAdapter().getItem(1));
		assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		shadowOf(types).performItemClick(1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !picker.isShowing());
		assertEquals("2", SharedPreferenceHelper.GetString(settings, Constants.spKey.selectedUserTypes));

		settings.findViewById(R.id.buttonWatchVideo).performClick();
		assertEquals("1", next(VideoActivity.class).getIntent().getStringExtra("setting_play_video"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void logoutClearsTheStoredCredentials() {
		SettingsActivity settings = settingsFromStart();
		SharedPreferences stored = settings.getSharedPreferences(settings.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
		settings.findViewById(R.id.buttonLogout).performClick();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals("visitor@example.com", stored.getString("email", ""));

		settings.findViewById(R.id.buttonLogout).performClick();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("", stored.getString("email", null));
		assertEquals("", stored.getString("password", null));
		// Back on the welcome pager, the login form is no longer filled in.
		WelcomeActivity welcome = next(WelcomeActivity.class);
		View skip = welcome.findViewById(R.id.buttonSkip);
		waitUntil(skip::isEnabled);
		skip.performClick();
		assertEquals("", text(next(LoginActivity.class), R.id.editTextEmail));
	}

	@Test
	public void newslettersJoinedAtExhibitorsAreManagedInSettings() throws Exception {
		MainFragmentActivity main = mainFromStart();
		join(main, 14);
		join(main, 15);
		SettingsActivity settings = settings(main);
		settings.findViewById(R.id.buttonManageSubscription).performClick();
		ManageSubscriptionActivity screen = next(ManageSubscriptionActivity.class);
		// Premium exhibitors first, then the others under their initial letter.
		assertEquals("[Greenleaf Garden Supplies, Sunrise Outdoor Furniture, Cedar & Stone Landscaping, Harbour Home Living, Northside Tools]",
				subscriptions(screen).toString());
		// Rows: 0 "Featured Exhibitors", 1 Greenleaf, 2 Sunrise, 3 "C", 4 Cedar, 5 "H", 6 Harbour, 7 "N", 8 Northside.
		tapStar(screen, 4, R.drawable.star_off);
		tapStar(screen, 6, R.drawable.star_off);
		tapStar(screen, 6, R.drawable.star_on);

		settings.findViewById(R.id.buttonManageSubscription).performClick();
		assertEquals("[Greenleaf Garden Supplies, Sunrise Outdoor Furniture, Harbour Home Living, Northside Tools]",
				subscriptions(next(ManageSubscriptionActivity.class)).toString());
	}

	/** Opens the exhibitor through its code and joins its newsletter. */
	private static void join(MainFragmentActivity main, int exhibitor) throws Exception {
		scan(main, "qr?idmtype=exhibitor&idmval=" + exhibitor);
		TextView join = (TextView) shown(main, ExhibitorDetailsFragment.class).getView().findViewById(R.id.buttonSubscribe);
		waitUntil(() -> join.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.button_label_subscribe), join.getText().toString());
		join.performClick();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> join.getText().toString().equals(main.getString(R.string.button_label_unsubscribe)));
	}

	/** Taps a subscription row and waits for its star to turn to the given one. */
	private static void tapStar(ManageSubscriptionActivity screen, int row, int star) {
		ListView list = (ListView) screen.findViewById(R.id.exhibitorExpandableListView);
		list.getAdapter().getView(row, null, list).performClick();
		waitUntil(() -> drawable(list.getAdapter().getView(row, null, list), R.id.favouriteImageView) == star);
	}

	@Test
	public void twitterConnectAndDisconnectFromSettings() throws Exception {
		SettingsActivity settings = settingsFromStart();
		assertEquals("Log in to Twitter", text(settings, R.id.twitterButton));
		settings.findViewById(R.id.twitterButton).performClick();
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri callback = signIn(browser.getDataString());

		// Only the app's callback address signs in; another address leaves Twitter logged out.
		Uri other = Uri.parse(callback.toString().replace("oauth://t4jsample", "oauth://other"));
		assertEquals("Log in to Twitter", text(Robolectric.buildActivity(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, other)).setup().get(), R.id.twitterButton));
		SettingsActivity back = Robolectric.buildActivity(SettingsActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup().get();
		assertEquals("Logout of Twitter: Vera V", text(back, R.id.twitterButton));

		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Log out of Twitter: Vera V", text(again, R.id.twitterButton));
		again.findViewById(R.id.twitterButton).performClick();
		assertEquals("Log in to Twitter", text(again, R.id.twitterButton));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(again).contains("twitterAccessToken"));
	}

	@Test
	public void facebookConnectAndDisconnectFromSettings() {
		SettingsActivity settings = settingsFromStart();
		assertEquals("Login to Facebook", text(settings, R.id.facebookButton));
		// Signed in: the token is kept and the account is shown.
		settings.findViewById(R.id.facebookButton).performClick();
		assertFalse(settings.isFinishing());
		assertEquals("Logout of Facebook: user", text(settings, R.id.facebookButton));
		assertEquals("Logout of Facebook: user", text(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.facebookButton));
		settings.findViewById(R.id.facebookButton).performClick();
		assertEquals("Login to Facebook", text(settings, R.id.facebookButton));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("FacebookToken"));
	}

	@Test
	public void shareADealOnTwitterSignsInAndPosts() throws Exception {
		MainFragmentActivity main = mainFromStart();
		Intent twitter = shareDeal(main, R.id.twitterButton);
		String message = twitter.getStringExtra("message");
		assertTrue(message, message.startsWith("Check out Raised Garden Bed Kit from ") && message.endsWith("/shorturl/go/1"));

		// Not signed in yet: the sign-in page opens, and the browser comes back to the app's callback.
		ActivityController<TwitterActivity> screen = Robolectric.buildActivity(TwitterActivity.class, twitter).setup();
		WebView page = (WebView) shadowOf(screen.get()).getContentView();
		Intent callback = new Intent(Intent.ACTION_VIEW, signIn(shadowOf(page).getLastLoadedUrl()));
		assertEquals(TwitterActivity.class.getName(), main.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// Another app's address is not taken for the callback.
		screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback.getDataString().replace("idata-twitter-client", "other-app"))));
		assertNull(ShadowToast.getTextOfLatestToast());
		screen.newIntent(callback);
		assertEquals("Thank you for sharing on Twitter", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.get().isFinishing());
		assertEquals("vera_visits", PreferenceManager.getDefaultSharedPreferences(main).getString("twitterScreenName", ""));

		// Signed in now: the same status again is refused by Twitter, and the app shows its error.
		Robolectric.buildActivity(TwitterActivity.class, twitter).setup();
		assertEquals("Twitter Error: Status is a duplicate.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareADealOnFacebook() {
		MainFragmentActivity main = mainFromStart();
		// The installed app is signed (FacebookActivity logs its key hash).
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
		Intent facebook = shareDeal(main, R.id.facebookButton);
		assertEquals("Raised Garden Bed Kit", facebook.getStringExtra("shareName"));
		// Not signed in: the sign-in comes first, then the post goes out.
		assertTrue(Robolectric.buildActivity(FacebookActivity.class, facebook).setup().get().isFinishing());
		assertEquals("Thank you for sharing on Facebook", ShadowToast.getTextOfLatestToast());
	}
}
