/*
 * Checks the main activity's shell: its three action-bar tabs and Cart count, the options menu
 * entries and when Map and Category appear, each dashboard entry's screen, the large-screen
 * dashboard buttons, and how scanned codes are routed by their idmtype and idmval parameters. Four
 * private helpers read started intents from the application's shadow, build the options menu as
 * the action bar would, assert which fragment shows which text, and dismiss the latest dialog.
 * Tests poll with waitUntil because screens fill asynchronously. Intents are checked right after
 * each action, since each call to getNextStartedActivity takes one intent.
 */
package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import au.com.rallaNo.Sessions.AgendaActivity;
import au.com.rallaNo.Sessions.Fragments.BuildingDetailFragment;
import au.com.rallaNo.Sessions.Fragments.SpeakerDetailFragment;
import au.com.rallaNo.Sessions.Fragments.StreamDetailFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestBase {

	private static Intent nextIntent() {
		// Each call removes the intent it returns, and null means no activity start is pending.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The options menu as the action bar shows it now. */
	private static Menu menu(MainFragmentActivity main) {
		RoboMenu menu = new RoboMenu(main);
		// onCreatePanelMenu inflates the items and onPreparePanel applies the current visibility
		// rules, so skipping the second call would leave the items as inflated.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static void assertShows(MainFragmentActivity main, Class<?> screen, String text) {
		Fragment shown = shown(main);
		// The class must match exactly, not as a subclass. The text is polled because the fragment
		// loads its data after it is shown.
		assertEquals(screen, shown.getClass());
		waitUntil(() -> text(shown.getView()).contains(text));
	}

	/** Taps the latest dialog's OK button. */
	private static void ok() {
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitUntil(() -> true);
	}

	@Test
	public void tabsSwapTheirScreensAndCountTheCart() throws Exception {
		MainFragmentActivity main = mainFromStart();
		// The first tab shows the dashboard, the second MyShowFragment and the third the cart.
		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertEquals("Cart", main.getSupportActionBar().getTabAt(2).getText());
		assertTrue(shown(main) instanceof ShowFragment);
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		assertTrue(shown(main) instanceof MyShowFragment);
		// Back from the second or third tab returns to the first tab's ShowFragment and selects
		// tab 0 again.
		main.onBackPressed();
		assertTrue(shown(main) instanceof ShowFragment);
		assertEquals(0, main.getSupportActionBar().getSelectedTab().getPosition());
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		assertTrue(shown(main) instanceof CartDetailFragment);
		main.onBackPressed();
		assertTrue(shown(main) instanceof ShowFragment);
		assertEquals(0, main.getSupportActionBar().getSelectedTab().getPosition());

		// A deal put in the cart is counted on the Cart tab, and a new main screen counts the cart it gets.
		scan(main, "qr?idmtype=deal&idmval=101");
		// A relative code with idmtype=deal opens that deal's details.
		assertShows(main, DealDetailsFragment.class, "Raised Garden Bed Kit");
		shown(main).getView().findViewById(R.id.btn_add_to_card).performClick();
		// The Cart tab's label carries the count in brackets once the add has been handled.
		waitUntil(() -> "Cart(1)".equals(main.getSupportActionBar().getTabAt(2).getText()));
		shadowOf(main).clickMenuItem(R.id.menu_video);
		next(VideoActivity.class).findViewById(R.id.buttonSkip).performClick();
		// The video's Skip starts a new main activity, whose Cart tab must show the same count of
		// one.
		MainFragmentActivity again = next(MainFragmentActivity.class);
		waitUntil(() -> "Cart(1)".equals(again.getSupportActionBar().getTabAt(2).getText()));
	}

	@Test
	public void menuOpensSettingsHelpVideoAndTheShowPages() throws Exception {
		MainFragmentActivity main = mainFromStart();
		Menu menu = menu(main);
		// On the dashboard, neither Map nor Category is visible.
		assertFalse(menu.findItem(R.id.menu_map).isVisible());
		assertFalse(menu.findItem(R.id.menu_category).isVisible());
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Help reopens the welcome pager, whose Skip then only goes back; the video goes back to the main screen.
		shadowOf(main).clickMenuItem(R.id.menu_help);
		WelcomeActivity help = next(WelcomeActivity.class);
		View skip = help.findViewById(R.id.buttonSkip);
		waitUntil(skip::isEnabled);
		skip.performClick();
		assertTrue(help.isFinishing());
		// null confirms that Skip started no activity.
		assertNull(nextIntent());
		shadowOf(main).clickMenuItem(R.id.menu_video);
		next(VideoActivity.class).findViewById(R.id.buttonSkip).performClick();
		assertEquals(MainFragmentActivity.class.getName(), nextIntent().getComponent().getClassName());

		// The four arrays are parallel: the menu item, the expected title, the page path, and a
		// phrase the page holds.
		int[] items = {R.id.menu_about_show, R.id.menu_ticket_information, R.id.menu_location_information};
		String[] titles = {"About the Show", "Ticket Information", "Location Information"};
		String[] pages = {"events/about/1", "events/tickets/1", "events/location/1"};
		String[] shows = {"Three days of ideas", "Three-day pass", "1 Showground Road"};
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			WebActivity web = next(WebActivity.class);
			assertEquals(titles[i], web.getSupportActionBar().getTitle());
			String url = shadowOf((WebView) web.findViewById(R.id.webViewFragment)).getLastLoadedUrl();
			// Each item opens WebActivity on the API page at the local test server on port 8089.
			assertEquals("http://127.0.0.1:8089/api/v1/" + pages[i], url);
			// The test fetches the same URL itself and checks that the HTML holds the show name,
			// with & escaped as &amp;, and the page's phrase.
			try (InputStream in = new URL(url).openStream()) {
				String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(page, page.contains("Home &amp; Garden Trade Show") && page.contains(shows[i]));
			}
		}

		// A screen turns the Category button on; the dashboard turns it off again.
		((ListView) main.findViewById(R.id.dashboardItems)).performItemClick(null, 2, 2);
		// Position 2 is the Exhibitors entry.
		assertTrue(shown(main) instanceof ExhibitorsListFragment);
		menu = menu(main);
		assertTrue(menu.findItem(R.id.menu_category).isVisible());
		assertFalse(menu.findItem(R.id.menu_map).isVisible());
		shadowOf(main).clickMenuItem(R.id.menu_category);
		Intent filter = nextIntent();
		assertEquals(DealsListFilterActivity.class.getName(), filter.getComponent().getClassName());
		// Category opens the filter activity for exhibitor categories, named by the categoryType
		// extra.
		assertEquals("exhibitorCategoryList", filter.getStringExtra("categoryType"));
		main.onBackPressed();
		assertTrue(shown(main) instanceof ShowFragment);
		// Going back to the dashboard hides Category again, seen in a freshly built menu.
		assertFalse(menu(main).findItem(R.id.menu_category).isVisible());
	}

	@Test
	public void dashboardEntriesOpenTheirScreens() {
		MainFragmentActivity main = mainFromStart();
		ListView dashboard = (ListView) main.findViewById(R.id.dashboardItems);
		// Each pair is a dashboard label and what it opens. Features and Speakers start
		// AgendaActivity instead of replacing the fragment.
		Object[][] entries = {
				{"Specials", CollectionCategoryFragment.class}, {"Deals", StreamDetailFragment.class},
				{"Exhibitors", ExhibitorsListFragment.class}, {"Map", MapsListFragment.class},
				{"Features", AgendaActivity.class}, {"Speakers", AgendaActivity.class},
				{"Competitions", CompetitionsListFragment.class}, {"Treasure Hunt", TreasureHuntListFragment.class},
				{"Buy Tickets", WebFragment.class}};
		assertEquals(entries.length, dashboard.getAdapter().getCount());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i][0], dashboard.getAdapter().getItem(i));
			((ListView) main.findViewById(R.id.dashboardItems)).performItemClick(null, i, i);
			// Agenda entries leave ShowFragment shown. Their intent's fragmentName is sessions for
			// Features at position 4 and speaker for Speakers at position 5.
			if (entries[i][1] == AgendaActivity.class) {
				assertTrue(shown(main) instanceof ShowFragment);
				Intent agenda = nextIntent();
				assertEquals(AgendaActivity.class.getName(), agenda.getComponent().getClassName());
				assertEquals(i == 4 ? "sessions" : "speaker", agenda.getStringExtra("fragmentName"));
			} else {
				assertEquals(entries[i][1], shown(main).getClass());
				// Deals opens StreamDetailFragment, and the wait checks that two of its sessions
				// are listed.
				if (entries[i][1] == StreamDetailFragment.class) {
					// The portal's stream named "Offers", with its sessions.
					View offers = shown(main).getView().findViewById(R.id.sessionList);
					waitUntil(() -> text(offers).contains("Early Bird Garden Specials") && text(offers).contains("Twilight Trade Deals"));
				}
				// Buy Tickets loads the same tickets page as the menu's Ticket Information.
				if (entries[i][1] == WebFragment.class) {
					assertEquals("http://127.0.0.1:8089/api/v1/events/tickets/1",
							shadowOf((WebView) shown(main).getView().findViewById(R.id.webViewFragment)).getLastLoadedUrl());
				}
				// Back must return to the dashboard before the next entry is clicked.
				main.onBackPressed();
				assertTrue(shown(main) instanceof ShowFragment);
			}
		}
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void largeScreenDashboardOpensFavouriteFeaturesAndOrders() {
		MainFragmentActivity main = mainFromStart();
		waitUntil(() -> main.findViewById(R.id.buttonFav) != null);
		main.findViewById(R.id.buttonFav).performClick();
		FavouritesFragment favourites = shown(main, FavouritesFragment.class);
		favourites.getView().findViewById(R.id.radioFeatures).performClick();
		// The features filter lists two favourites, with Seed Swap first, which opens at Hall A.
		waitUntil(() -> favourites.getListView().getVisibility() == View.VISIBLE && favourites.getListView().getChildCount() == 2);
		assertEquals("Seed Swap", text(favourites.getListView().getChildAt(0), R.id.name));
		favourites.getListView().getChildAt(0).performClick();
		View details = shown(main, FeaturesDetailsFragment.class).getView();
		waitUntil(() -> text(details, R.id.featureDetailTitleTime).equals("Hall A, 10:00am - 12:00pm"));

		// The first back leaves the details and the second leaves the favourites list.
		main.onBackPressed();
		main.onBackPressed();
		waitUntil(() -> shown(main) instanceof ShowFragment && main.findViewById(R.id.buttonOrders) != null);
		main.findViewById(R.id.buttonOrders).performClick();
		MyShowFragment orders = shown(main, MyShowFragment.class);
		waitUntil(() -> orders.getListView().getVisibility() == View.VISIBLE && orders.getListView().getChildCount() > 0);
		// The first order row's title is the order number.
		assertEquals("order #100000001", text(orders.getListView().getChildAt(0), R.id.title));
	}

	@Test
	public void scanOfAnExhibitorCodeOpensTheExhibitor() throws Exception {
		MainFragmentActivity main = mainFromStart();
		// A full URL that carries idmtype is routed the same way as a relative code.
		scan(main, "http://127.0.0.1/qr?idmtype=exhibitor&idmval=12");
		assertShows(main, ExhibitorDetailsFragment.class, "Northside Tools");
	}

	@Test
	public void scanRoutesEachCodeType() throws Exception {
		MainFragmentActivity main = mainFromStart();
		// Each scan replaces the shown screen, so one activity routes deal, hunt deal, speaker,
		// location and competition codes in turn.
		scan(main, "qr?idmtype=deal&idmval=101");
		assertShows(main, DealDetailsFragment.class, "Raised Garden Bed Kit");
		// A deal of the current treasure hunt (show control 1) is collected; its exhibitor's stand turns the Map on.
		scan(main, "qr?idmtype=deal&idmval=102&idsplist=1");
		assertShows(main, TreasureHuntDetailFragment.class, "Cordless Drill Set");
		waitUntil(() -> text(shown(main).getView()).contains("Stand: B03"));
		// The hunt details carry treasureHunt_scan_mode as the string 1.
		assertEquals("1", shown(main).getArguments().getString("treasureHunt_scan_mode"));
		assertTrue(menu(main).findItem(R.id.menu_map).isVisible());
		shadowOf(main).clickMenuItem(R.id.menu_map);
		next(MapActivity.class); // the map of the deal's exhibitor opens
		scan(main, "qr?idmtype=speaker&idmval=2");
		assertShows(main, SpeakerDetailFragment.class, "Ben Walsh");
		scan(main, "qr?idmtype=location&idmval=2");
		assertShows(main, BuildingDetailFragment.class, "Outdoor Arena");
		// A competition code's idmval is itself a URL, passed unchanged as web_url to WebActivity
		// instead of a fragment.
		scan(main, "qr?idmtype=competition&idmval=http://127.0.0.1:8089/competition");
		Intent web = nextIntent();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/competition", web.getStringExtra("web_url"));
	}

	@Test
	public void scanOfForeignCodesAndTreasureLocations() throws Exception {
		MainFragmentActivity main = mainFromStart();
		// The shown fragment and the latest dialog are kept to prove later that a foreign code
		// changes neither.
		Fragment before = shown(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A code without idmtype is not the app's: nothing happens.
		scan(main, "http://127.0.0.1/some/page");
		// Identity comparison: the same dialog object must still be the latest, so no new dialog
		// was shown.
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
		assertTrue(shown(main) == before);
		assertNull(nextIntent());
		// An unrouted type, a non-numeric id and a missing id all give Invalid QR Code. Each
		// dialog is dismissed with ok() before the next scan, so dialogText reads the new one.
		scan(main, "qr?idmtype=ticket&idmval=3");
		assertTrue(dialogText().contains("Invalid QR Code"));
		ok();
		scan(main, "qr?idmtype=exhibitor&idmval=abc"); // an id that is no number
		assertTrue(dialogText().contains("Invalid QR Code"));
		ok();
		scan(main, "qr?idmtype=deal"); // no id at all
		assertTrue(dialogText().contains("Invalid QR Code"));
		ok();
		// An unknown location id gets the hunt's invalid-scan message rather than Invalid QR Code.
		scan(main, "qr?idmtype=location&idmval=99");
		assertTrue(dialogText().contains(main.getString(R.string.treasure_hunt_invalid_scan_message)));
		ok();
		// Location 1 is the only one in the treasure hunt: found, then found again, which opens it.
		scan(main, "qr?idmtype=location&idmval=1");
		assertTrue(dialogText().contains(main.getString(R.string.treasure_hunt_complete_message)));
		ok();
		// After the first find the screen is unchanged. Only the repeat scan opens the location's
		// details.
		assertTrue(shown(main) == before);
		scan(main, "qr?idmtype=location&idmval=1");
		assertTrue(dialogText().contains(main.getString(R.string.treasure_hunt_duplicated_message)));
		ok();
		assertShows(main, BuildingDetailFragment.class, "Main Pavilion");
	}
}
