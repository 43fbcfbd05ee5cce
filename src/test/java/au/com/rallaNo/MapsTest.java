package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.holoeverywhere.widget.ExpandableListView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import au.com.rallaNo.Serializer.MapSerializer;

/** Job 18: maps from the dashboard, the map's last-modified cache, the map search. */
public class MapsTest extends AppTestBase {

	/** Main screen, dashboard row "Map": the maps list, then a tap on the first map's row opens it. */
	@Test
	public void mapFromDashboardShowsExhibitorsOfACategory() {
		MainFragmentActivity main = mainFromStart();
		ExpandableListView maps = mapsList(main);
		// Higher sort order first, each map a group with one child row and its thumbnail.
		assertEquals("Main Pavilion", text(maps.getChildAt(0), R.id.title));
		assertEquals("Outdoor Arena", ((java.util.Map<?, ?>) maps.getItemAtPosition(2)).get("groupName"));
		File thumb = new File(main.getExternalFilesDir(null), "1_map_thumb.jpg");
		waitUntil(() -> thumb.exists() && maps.getChildAt(1).findViewById(R.id.mapImageThumbView).getVisibility() == View.VISIBLE);

		MapActivity map = openMap(maps);
		assertTrue(page(map).contains("map_tiles/1/1.png"));
		// The show control turns the find button on: pins for the exhibitors of a chosen category.
		View find = map.findViewById(R.id.select_deals_category);
		assertEquals(View.VISIBLE, find.getVisibility());
		find.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView categories = (ListView) dialog.findViewById(1);
		assertEquals("Select All", categories.getItemAtPosition(0));
		assertEquals(map.getString(R.string.button_show_favourited_exhibitors), categories.getItemAtPosition(1));
		categories.performItemClick(null, 3, 3); // Tools
		dialog.findViewById(2).performClick();
		waitUntil(() -> page(map).contains("Northside Tools"));
		assertTrue(page(map).contains("B03"));
		assertFalse(page(map).contains("Greenleaf"));
	}

	/**
	 * The stored map is kept while the server's last-modified stamp matches the stored one; another
	 * stamp downloads it again.
	 */
	@Test
	public void lastModifiedDecidesWhetherTheMapIsDownloadedAgain() {
		MainFragmentActivity main = mainFromStart();
		ExpandableListView maps = mapsList(main);
		openMap(maps).finish();
		File stored = new File(main.getExternalFilesDir(null),
				"map_1_" + MapSerializer.getMap(main.getApplicationContext(), 1).getVersionCode() + "_.jpeg");
		assertTrue(stored.exists());

		// The stored copy came with an older stamp: downloaded again, and the new stamp is kept.
		SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
		prefs.edit().putString("mapLastModified", "2026-02-01 08:00:00").commit();
		stored.setLastModified(1000);
		openMap(maps).finish();
		waitUntil(() -> stored.lastModified() != 1000);
		assertEquals("2026-03-01 09:00:00", prefs.getString("mapLastModified", ""));

		// Same stamp: the stored copy is shown and not downloaded.
		stored.setLastModified(1000);
		openMap(maps).finish();
		long end = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertEquals(1000, stored.lastModified());

		// No answer from the server: the stored copy is shown; without one, an error that closes the map.
		server.stop();
		assertTrue(page(openMap(maps)).contains("map_tiles/1/1.png"));
		stored.delete();
		maps.getChildAt(1).performClick();
		MapActivity map = next(MapActivity.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), map.getString(R.string.alert_dialog_map_update_error)) != null);
		withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), map.getString(android.R.string.ok)).performClick();
		assertTrue(map.isFinishing());
	}

	/**
	 * Search: exhibitor categories (without "Select All", sorted), the exhibitors of one sorted by
	 * name, one without a map, one opened on its map and chosen there; then the locations.
	 */
	@Test
	public void searchOpensTheMapOfAnExhibitorOrLocation() {
		MainFragmentActivity main = mainFromStart();
		mapsList(main);
		main.findViewById(R.id.findButton).performClick();
		ListView categories = (ListView) waitForView(main, R.id.exhibitorCategoryList);
		assertEquals(4, categories.getCount());
		assertEquals("Garden", categories.getItemAtPosition(0));
		assertEquals("Tools", categories.getItemAtPosition(3));

		ListView exhibitors = (ListView) main.findViewById(R.id.exhibitorList);
		categories.performItemClick(null, 1, 1); // Home
		waitUntil(() -> exhibitors.getVisibility() == View.VISIBLE && exhibitors.getChildCount() == 2);
		assertEquals("Harbour Home Living", text(exhibitors.getChildAt(0), android.R.id.text1));
		exhibitors.performItemClick(exhibitors.getChildAt(0), 0, 0);
		assertEquals("Map Location Coming Soon", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

		main.findViewById(R.id.findExhibitorButton).performClick();
		categories.performItemClick(null, 0, 0); // Garden
		waitUntil(() -> exhibitors.getVisibility() == View.VISIBLE && exhibitors.getChildCount() == 2
				&& text(exhibitors.getChildAt(1), android.R.id.text1).equals("Greenleaf Garden Supplies"));
		assertEquals("Cedar & Stone Landscaping", text(exhibitors.getChildAt(0), android.R.id.text1));
		assertEquals("A12", text(exhibitors.getChildAt(1), android.R.id.text2));
		exhibitors.performItemClick(exhibitors.getChildAt(1), 1, 1);
		MapActivity map = next(MapActivity.class);
		waitUntil(() -> page(map) != null && page(map).contains("Greenleaf Garden Supplies"));
		assertTrue(page(map).contains("A12"));
		assertEquals(View.GONE, map.findViewById(R.id.select_deals_category).getVisibility());
		// A tap on the pin's popup returns the exhibitor to the caller.
		((MapActivity.JavaScriptInterface) shadowWeb(map).getJavascriptInterface("JSInterface")).RedirectToExhibitorDetail("11");
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals("11", shadowOf(map).getResultIntent().getStringExtra("id"));

		main.findViewById(R.id.findLocationButton).performClick();
		ListView locations = (ListView) main.findViewById(R.id.mapLocationList);
		waitUntil(() -> locations.getChildCount() == 2);
		assertEquals("Outdoor Arena", text(locations.getChildAt(1), android.R.id.text1));
		locations.performItemClick(locations.getChildAt(1), 1, 1);
		MapActivity arena = next(MapActivity.class);
		waitUntil(() -> page(arena) != null && page(arena).contains("Outdoor Arena"));
		assertTrue(page(arena).contains("map_tiles/2/1.png") && page(arena).contains("RedirectToLocationDetail"));
	}

	/** The map page's script and style sheet, which WebViews here do not run, are packaged. */
	@Test
	public void mapPageAssetsArePackaged() throws Exception {
		for (String asset : new String[] {"jquery.js", "MapView.js", "MapView.css"}) {
			RuntimeEnvironment.getApplication().getAssets().open(asset).close();
		}
	}

	private static ExpandableListView mapsList(MainFragmentActivity main) {
		fromDashboard(main, main.getString(R.string.button_label_map));
		ExpandableListView maps = (ExpandableListView) waitForView(main, R.id.mapExpandableListView);
		waitUntil(() -> maps.getCount() == 4 && maps.getChildCount() > 1);
		return maps;
	}

	/** Taps the first map's row and waits until the map's page is shown. */
	private static MapActivity openMap(ExpandableListView maps) {
		maps.getChildAt(1).performClick();
		MapActivity map = next(MapActivity.class);
		waitUntil(() -> page(map) != null);
		return map;
	}

	private static View waitForView(Activity activity, int id) {
		waitUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
		return activity.findViewById(id);
	}

	private static ShadowWebView shadowWeb(MapActivity map) {
		return shadowOf((WebView) map.findViewById(R.id.map_touch_image_viewer));
	}

	/** The page last loaded into the map's web view, or null. */
	private static String page(MapActivity map) {
		ShadowWebView.LoadDataWithBaseURL loaded = shadowWeb(map).getLastLoadDataWithBaseURL();
		return loaded == null ? null : loaded.data;
	}

	/** The view showing the text, in the view or below it, or null. */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
