/*
 * Drives the main activity's exhibitors, features, competitions, share, collections and treasure
 * hunt screens end to end, and asserts what their lists, detail views, dialogs and started intents
 * show. The two static helpers read the flat expanded lists: groups sums them up as name:count
 * strings so a whole list can be compared at once, and child finds one row by its group and its
 * place in that group. Screens fill asynchronously, so each step polls with waitUntil before it
 * asserts. A regrouped list is compared against a saved copy, so a fresh answer is not taken for
 * the old one.
 */
package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.shadows.ShadowWebView;

import au.com.rallaNo.entity.Globals;

/**
 * The expected names, stands, ids and counts below come from the data the tests run against, so a
 * change to that data means a change to these assertions.
 */
public class ExhibitorsTest extends AppTestBase {

	/** The groups of an expanded list (HoloEverywhere's shows them flat), each with its child count: "C:1". */
	private static List<String> groups(ListView list) {
		// names and sizes are parallel lists: each header appends a name and a count of 0, and
		// each later child row adds one to the last count.
		List<String> names = new ArrayList<String>();
		List<Integer> sizes = new ArrayList<Integer>();
		ListAdapter a = list.getAdapter();
		// The a != null check gives an empty result for a list with no adapter yet, which the
		// waitUntil calls read as not loaded.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// View type 0 marks a group header, and any other type counts as a child of the most
			// recent header.
			if (a.getItemViewType(i) == 0) {
				// Header items are maps whose groupName entry holds the label.
				names.add((String) ((Map<?, ?>) a.getItem(i)).get("groupName"));
				sizes.add(0);
			} else {
				sizes.set(sizes.size() - 1, sizes.get(sizes.size() - 1) + 1);
			}
		}
		// Example: rows header, child, child, header, child give names [Featured Exhibitors, C]
		// and sizes [2, 1], so out is [Featured Exhibitors:2, C:1].
		List<String> out = new ArrayList<String>();
		for (int g = 0; g < names.size(); g++) {
			out.add(names.get(g) + ":" + sizes.get(g));
		}
		return out;
	}

	/** The row of a group's child, as the list shows it. */
	private static View child(ListView list, int group, int child) {
		ListAdapter a = list.getAdapter();
		// g starts at -1 so the first header makes it 0, and c resets at each header. c++ == child
		// compares before incrementing, so child 0 is the first row after its header. Example:
		// group 1, child 0 passes the first header and its children, then returns the first row
		// after the second header.
		for (int i = 0, g = -1, c = 0; i < a.getCount(); i++) {
			if (a.getItemViewType(i) == 0) {
				g++;
				c = 0;
			} else if (g == group && c++ == child) {
				// The row is requested from the adapter with no view to reuse, not read from the
				// ListView's laid-out children.
				return a.getView(i, null, list);
			}
		}
		// Reached when the group does not exist or has fewer children than asked for.
		throw new AssertionError("No child " + group + "/" + child);
	}

	@Test
	public void exhibitorsListToDetailsWithDeals() {
		MainFragmentActivity main = fromDashboard(mainFromStart(), "Exhibitors");
		ListView list = (ListView) shown(main, ExhibitorsListFragment.class).getView().findViewById(R.id.exhibitorExpandableListView);
		// The list fills asynchronously, so the grouping is asserted only after at least one group
		// has arrived.
		waitUntil(() -> !groups(list).isEmpty());
		// Two featured exhibitors head the list, and the rest fall under single-letter groups.
		assertEquals("[Featured Exhibitors:2, C:1, H:1, N:1]", groups(list).toString());
		assertEquals("Greenleaf Garden Supplies", text(child(list, 0, 0), R.id.name));

		child(list, 0, 0).performClick();
		View details = shown(main, ExhibitorDetailsFragment.class).getView();
		// Waiting for the name shows the details have been filled in before the stand and deals
		// are read.
		waitUntil(() -> text(details, R.id.exhibitorStandNameTextView).equals("Greenleaf Garden Supplies"));
		assertEquals("Stand: A12", text(details, R.id.exhibitorStandTextView));
		ListView deals = (ListView) details.findViewById(R.id.lstViewDealSubList);
		assertEquals(3, deals.getAdapter().getCount());
		assertEquals("Raised Garden Bed Kit", text(deals.getAdapter().getView(0, null, deals), R.id.txtDealName));

		details.findViewById(R.id.buttonBrochure).performClick();
		// dialogText is split on '|' and checked for a whole piece, so one of its parts must equal
		// Brochure Requested exactly.
		waitUntil(() -> Arrays.asList(dialogText().split("\\|")).contains("Brochure Requested"));
		details.findViewById(R.id.btn_call_store).performClick();
		// getNextStartedActivity removes the intent it returns, so each button's intent is checked
		// right after its click.
		assertEquals("tel:0390000011", shadowOf(main).getNextStartedActivity().getDataString());
		details.findViewById(R.id.buttonMap).performClick();
		assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("mapId"));
		details.findViewById(R.id.buttonFavorite).performClick();
		// The favourite is recorded in the Globals singleton under the exhibitors key, keyed by
		// the exhibitor id 11.
		waitUntil(() -> Globals.getInstance().getMyFavourite().get("exhibitors") != null
				&& Globals.getInstance().getMyFavourite().get("exhibitors").containsKey(11));

		View viewDeals = details.findViewById(R.id.buttonViewDeals);
		waitUntil(() -> viewDeals.getVisibility() == View.VISIBLE);
		viewDeals.performClick();
		// The deals list gets the same exhibitor id, as the string argument exhibitor_id.
		assertEquals("11", shown(main, DealsListFragment.class).getArguments().getString("exhibitor_id"));
		// The exhibitor's deals turn the Map on without a map id: the show's own map is downloaded and shown.
		shadowOf(main).clickMenuItem(R.id.menu_map);
		MapActivity map = next(MapActivity.class);
		ShadowWebView page = shadowOf((WebView) map.findViewById(R.id.map_touch_image_viewer));
		// The map page is loaded through loadDataWithBaseURL. Its HTML must refer to tile 1.png of
		// the show's map, and the downloaded image is stored as map.jpeg in the app's external
		// files directory.
		waitUntil(() -> page.getLastLoadDataWithBaseURL() != null);
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("/1.png"));
		assertTrue(new File(map.getExternalFilesDir(null), "map.jpeg").exists());
	}

	@Test
	public void exhibitorsRegroupByStandAndKeepFavourites() {
		MainFragmentActivity main = fromDashboard(mainFromStart(), "Exhibitors");
		ListView list = (ListView) shown(main, ExhibitorsListFragment.class).getView().findViewById(R.id.exhibitorExpandableListView);
		waitUntil(() -> !groups(list).isEmpty());
		// Group 3 is N, whose only child is Northside Tools, and its star starts off.
		View northside = child(list, 3, 0);
		assertEquals(R.drawable.star_off, drawable(northside, R.id.favouriteImageView));
		northside.findViewById(R.id.favouriteImageView).performClick();
		// The star changes asynchronously, so the drawable is polled instead of asserted right
		// after the click.
		waitUntil(() -> drawable(northside, R.id.favouriteImageView) == R.drawable.star_on);

		// The letter grouping is saved so the wait ends only when a different grouping has
		// arrived, not while the old one still shows.
		List<String> before = groups(list);
		main.findViewById(R.id.radioStand).performClick();
		waitUntil(() -> !groups(list).isEmpty() && !groups(list).equals(before));
		// Premium exhibitors stay on top; the others are grouped by stand, in stand order.
		assertEquals("[Featured Exhibitors:2, A20:1, B03:1, C07:1]", groups(list).toString());
		// Northside Tools is at stand B03, so in stand order it is the only child of group 2.
		View again = child(list, 2, 0);
		assertEquals("Northside Tools", text(again, R.id.name));
		// The favourite set under the letter grouping survives the regrouping, and a second click
		// clears it.
		assertEquals(R.drawable.star_on, drawable(again, R.id.favouriteImageView));
		again.findViewById(R.id.favouriteImageView).performClick();
		waitUntil(() -> drawable(again, R.id.favouriteImageView) == R.drawable.star_off);
	}

	@Test
	public void featuresByDayTimeAndLocationWithComingUp() {
		MainFragmentActivity main = mainFromStart();
		// No screen of this configuration opens the features list (the dashboard's Features entry
		// opens the agenda); it is placed as MyShowFragment and FavouritesFragment place it.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FeaturesListFragment())
				.addToBackStack(null).commit();
		ListView list = (ListView) shown(main, FeaturesListFragment.class).getView().findViewById(R.id.featureExpandableListView);
		waitUntil(() -> !groups(list).isEmpty());
		ViewGroup days = (ViewGroup) main.findViewById(R.id.linearLayoutDates);
		// Two date buttons stand for two show days. Clicking one filters the list to that day,
		// grouped by start time.
		assertEquals(2, days.getChildCount());
		days.getChildAt(0).performClick();
		assertEquals("[10:00am:2, 01:30pm:1]", groups(list).toString());
		days.getChildAt(1).performClick();
		assertEquals("[All Day:1]", groups(list).toString());
		// Day one is picked again before regrouping, so the location groups cover its three
		// features: 2 + 1 = 1 + 1 + 1.
		days.getChildAt(0).performClick();
		List<String> before = groups(list);
		main.findViewById(R.id.radioLocation).performClick();
		waitUntil(() -> !groups(list).isEmpty() && !groups(list).equals(before));
		assertEquals("[Demo Stage:1, Hall A:1, Hall B:1]", groups(list).toString());

		View pruning = child(list, 0, 0);
		pruning.findViewById(R.id.favouriteImageView).performClick();
		// A favourited feature shows the time_active icon rather than a star.
		waitUntil(() -> drawable(pruning, R.id.favouriteImageView) == R.drawable.time_active);
		pruning.performClick();
		View details = shown(main, FeaturesDetailsFragment.class).getView();
		waitUntil(() -> text(details, R.id.featureDetailTitleTime).equals("Demo Stage, 10:00am - 11:00am"));
		// resourceOf maps the schedule button's background back to its drawable id, and
		// button_scheduled reflects the favourite just set.
		assertEquals(R.drawable.button_scheduled, resourceOf(details.findViewById(R.id.buttonSchedule).getBackground()));
		ListView comingUp = (ListView) details.findViewById(R.id.cominupFeatureList);
		// The coming-up list holds two features. The first is at Hall B on day 20 of month 3, and
		// the second spans the whole day.
		assertEquals(2, comingUp.getAdapter().getCount());
		View next = comingUp.getAdapter().getView(0, null, comingUp);
		assertEquals("Tool Care Basics", text(next, R.id.txtName));
		assertEquals("Hall B", text(next, R.id.txtLocation));
		assertEquals("3", text(next, R.id.txtMonth));
		assertEquals("20", text(next, R.id.txtDay));
		assertEquals("12:00am - 11:59pm", text(comingUp.getAdapter().getView(1, null, comingUp), R.id.txtTimeSpan));

		// A favourite that gets no answer gives the row its icon back.
		main.onBackPressed();
		ListView again = (ListView) shown(main, FeaturesListFragment.class).getView().findViewById(R.id.featureExpandableListView);
		waitUntil(() -> !groups(again).isEmpty());
		// The server is stopped only after the list has reloaded, so only the favourite request
		// goes unanswered.
		server.stop();
		View row = child(again, 0, 0);
		row.findViewById(R.id.favouriteImageView).performClick();
		// The wait ends when the icon is visible again, and the progress bar must then be gone, so
		// the row is not left busy.
		waitUntil(() -> row.findViewById(R.id.favouriteImageView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row.findViewById(R.id.favouriteProgressBar).getVisibility());
	}

	@Test
	public void competitionsSearchAndOpenForm() {
		MainFragmentActivity main = fromDashboard(mainFromStart(), "Competitions");
		ListView list = (ListView) shown(main, CompetitionsListFragment.class).getView().findViewById(R.id.competitionExpandableListView);
		waitUntil(() -> !groups(list).isEmpty());
		// All three competitions sit in one group named All.
		assertEquals("[All:3]", groups(list).toString());
		// Back on the screen after the app was in the background, each competition is listed once.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause, stop, start and resume are called in the order the framework uses when an app
		// returns from the background.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		instrumentation.callActivityOnStart(main);
		instrumentation.callActivityOnResume(main);
		long until = System.currentTimeMillis() + 1000; // the list is asked for again
		// A correct reload leaves the groups unchanged and gives nothing to poll for, so a fixed
		// second is waited instead.
		waitUntil(() -> System.currentTimeMillis() > until);
		assertEquals("[All:3]", groups(list).toString());
		// The featured competition comes first, then the rest by name.
		assertEquals("Win a Cordless Drill Set", text(child(list, 0, 0), R.id.competitionListItemExpoName));
		View second = child(list, 0, 1);
		assertEquals("Daily Lounger Giveaway", text(second, R.id.competitionListItemExpoName));
		assertEquals("Sunrise Outdoor Furniture", text(second, R.id.exhibitor_name));

		TextView search = (TextView) main.findViewById(R.id.searchEditText);
		search.setText("drill");
		List<String> before = groups(list);
		// The query is submitted with IME_ACTION_SEARCH, and the wait ends only when the groups
		// differ from the three-item list saved before.
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		waitUntil(() -> !groups(list).isEmpty() && !groups(list).equals(before));
		assertEquals("[All:1]", groups(list).toString());
		child(list, 0, 0).performClick();
		// A competition row opens a WebFragment whose web_url ends with the form path for
		// competition 51.
		assertTrue(shown(main, WebFragment.class).getArguments().getString("web_url").endsWith("/competitions/form/51"));
	}

	@Test
	public void shareCountTowardsTheCompetitionPrize() {
		MainFragmentActivity main = mainFromStart();
		View deal = openDeal(collection(main, 1), 0).getView();
		// A non-empty description is taken as the sign that the deal has loaded, before sharing
		// starts.
		waitUntil(() -> text(deal, R.id.product_detail_des_textview).length() > 0);
		// The first share counts towards the goal of two; the second reaches it and shows the prize page.
		deal.findViewById(R.id.buttonShare).performClick();
		shareVia(R.id.emailButton);
		// The email share starts an activity, which next() takes before the prize page is checked
		// as not yet shown.
		next();
		assertFalse(shown(main) instanceof ShareCompetitionDetailFragment);
		deal.findViewById(R.id.buttonShare).performClick();
		shareVia(R.id.smsButton);
		View claim = shown(main, ShareCompetitionDetailFragment.class).getView().findViewById(R.id.buttonClaimSharePrize);
		waitUntil(claim::isShown);
		claim.performClick();
		// Claiming shows a dialog that contains the prize code SHARE2WIN.
		assertTrue(dialogText().contains("SHARE2WIN"));
	}

	@Test
	public void collectionsOpenTheirDeals() {
		MainFragmentActivity main = fromDashboard(mainFromStart(), "Specials");
		RecyclerView grid = (RecyclerView) shown(main, CollectionCategoryFragment.class).getView().findViewById(R.id.recycler_view_categories);
		// RecyclerView rows exist only after layout, so the wait checks both the adapter and a
		// view holder at position 0.
		waitUntil(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(0) != null);
		assertEquals(3, grid.getAdapter().getItemCount());
		View first = grid.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Workshop Essentials", text(first, R.id.info_text));
		first.performClick();
		Bundle args = shown(main, DealsListFragment.class).getArguments();
		// The first collection opens DealsListFragment with catID workshop and the title Products.
		assertEquals("workshop", args.getString("catID"));
		assertEquals("Products", args.getString("title"));
	}

	@Test
	public void treasureHuntListAndScanAddsToTheToken() throws Exception {
		MainFragmentActivity main = fromDashboard(mainFromStart(), "Treasure Hunt");
		TreasureHuntListFragment hunt = shown(main, TreasureHuntListFragment.class);
		// Rows are read only once the adapter holds at least the hunt's three deals.
		waitUntil(() -> hunt.getListView().getAdapter() != null && hunt.getListView().getAdapter().getCount() >= 3);
		ListAdapter first = hunt.getListView().getAdapter();
		ListView list = hunt.getListView();
		View drill = first.getView(0, null, list);
		assertEquals("Cordless Drill Set", text(drill, R.id.name));
		// A cross icon marks a deal not yet found.
		assertEquals(R.drawable.graphic_list_icon_cross, drawable(drill, R.id.favouriteImageView));
		list.performItemClick(drill, 0, 0);
		View details = shown(main, TreasureHuntDetailFragment.class).getView();
		waitUntil(() -> text(details, R.id.product_detail_title_textview).equals("Cordless Drill Set"));

		// The found deals are kept in the app's shared preferences under THuntToken.
		android.content.SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
		// 104 is scanned twice, yet the token ends as 104,102: a repeat find adds nothing, and the
		// order of first finding is kept.
		for (String id : new String[] {"104", "102", "104"}) {
			scan(main, "idmtype=deal&idmval=" + id + "&idsplist=1");
			// Each scan must open that deal's hunt details, checked through the id argument.
			waitUntil(() -> shown(main, TreasureHuntDetailFragment.class).getArguments().getInt("id") == Integer.parseInt(id));
		}
		// The hunt's answer: 104 and 102 found, 105 left.
		waitUntil(() -> dialogText().startsWith("Product Found|"));
		assertEquals("Product Found|You have found an item! Only 1 more to go!|OK", dialogText());
		assertEquals("104,102", prefs.getString("THuntToken", ""));
		// A deal of another list opens the deal, not the hunt, and leaves the token alone.
		scan(main, "idmtype=deal&idmval=101&idsplist=2");
		shown(main, DealDetailsFragment.class);
		assertEquals("104,102", prefs.getString("THuntToken", ""));

		// Back on the hunt's list, the scanned deals are ticked as found.
		while (!(shown(main) instanceof TreasureHuntListFragment)) {
			// Back is pressed until the hunt list is on top, however many detail screens the scans
			// stacked.
			main.onBackPressed();
		}
		// The list reloads on return, so the wait needs an adapter other than first to be sure the
		// marks come from the new data.
		waitUntil(() -> hunt.getListView().getAdapter() != first && hunt.getListView().getAdapter() != null && hunt.getListView().getAdapter().getCount() >= 3);
		int[] marks = new int[3];
		for (int i = 0; i < 3; i++) {
			marks[i] = drawable(hunt.getListView().getAdapter().getView(i, null, hunt.getListView()), R.id.favouriteImageView);
		}
		// The two found deals, rows 0 and 1, show ticks, and the third still shows a cross.
		assertEquals(Arrays.toString(new int[] {R.drawable.graphic_list_icon_tick, R.drawable.graphic_list_icon_tick,
				R.drawable.graphic_list_icon_cross}), Arrays.toString(marks));
	}
}
