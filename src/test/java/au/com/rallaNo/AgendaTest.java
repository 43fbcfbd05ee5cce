/*
 * Robolectric tests of the agenda screens: the session list and its details, streams, locations,
 * rooms and buildings, speaker and session favourites, and the date and time filter. A final test
 * calls SessionGroupService directly. Screens are reached from the main screen's dashboard, tabs
 * are switched through the action bar, and shown gives back the fragment on display. Rows are
 * built through each list's adapter rather than taken from the laid-out children, so positions
 * include header rows and rows off the screen. Each row is compared through text, which joins its
 * texts with "|" as the expected strings show.
 */
package au.com.rallaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.rallaNo.Sessions.AgendaActivity;
import au.com.rallaNo.Sessions.Fragments.BuildingDetailFragment;
import au.com.rallaNo.Sessions.Fragments.LocationDetailFragment;
import au.com.rallaNo.Sessions.Fragments.RoomDetailFragment;
import au.com.rallaNo.Sessions.Fragments.SessionDetailFragment;
import au.com.rallaNo.Sessions.Fragments.SessionListFragment;
import au.com.rallaNo.Sessions.Fragments.SpeakerDetailFragment;
import au.com.rallaNo.Sessions.Fragments.SpeakerListFragment;
import au.com.rallaNo.Sessions.Fragments.StreamDetailFragment;
import au.com.rallaNo.Sessions.SessionGroupService;
import au.com.rallaNo.View.Filter.DateTimePicker;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.Utilities;

import com.actionbarsherlock.app.ActionBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AgendaTest extends AppTestBase {

	/** From the main screen to the agenda through the dashboard row with this label. */
	private static AgendaActivity agendaFromDashboard(MainFragmentActivity main, int label) {
		// The label is turned into its displayed string because the dashboard row is found by that
		// text.
		fromDashboard(main, main.getString(label));
		return next(AgendaActivity.class);
	}

	private static Fragment tab(AgendaActivity agenda, int index) {
		ActionBar bar = agenda.getSupportActionBar();
		// Selecting a tab replaces the displayed fragment, which is then returned.
		bar.selectTab(bar.getTabAt(index));
		return shown(agenda);
	}

	private static String tabs(AgendaActivity agenda) {
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < agenda.getSupportActionBar().getTabCount(); i++) {
			tabs.add(agenda.getSupportActionBar().getTabAt(i).getText().toString());
		}
		// Tab titles joined with "|", e.g. "Sessions|Streams|Locations".
		return String.join("|", tabs);
	}

	/** The rows of a list as its adapter makes them. */
	private static List<View> rows(ListView list) {
		// Passing a null convertView makes the adapter build a new view for each position. A click
		// on a returned row therefore runs that row's own listener, even though the row is not
		// attached to the list.
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static List<View> rows(Fragment fragment, int listId) {
		return rows((ListView) fragment.getView().findViewById(listId));
	}

	private static List<String> texts(List<View> rows) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows) texts.add(text(row));
		return texts;
	}

	/** Like waitUntil, with the clock moving on for the callbacks the app posts with a delay. */
	private static void waitWithClock(BooleanSupplier condition) {
		// Each poll moves the main looper's clock on by 100 ms, so callbacks posted with a delay,
		// such as image loads, get to run while the condition is awaited.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The width of the image an image view shows: 64 for the stand-in's images. */
	private static int imageWidth(View image) {
		Drawable drawable = ((ImageView) image).getDrawable();
		// Anything other than a bitmap, including no image yet, gives -1, so a width of 64 means
		// the loaded image is shown.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	private static int speakerStar(Fragment speakers, int row) {
		// The rows are rebuilt on each call, so the star reflects the adapter's current state
		// rather than that of a row built earlier.
		return drawable(rows(speakers, R.id.speakerExpandableListView).get(row), R.id.favouriteImageView);
	}

	@Test
	public void sessionsStreamsAndLocationsFromDashboard() {
		AgendaActivity agenda = agendaFromDashboard(mainFromStart(), R.string.button_label_features);
		assertEquals("Sessions|Streams|Locations", tabs(agenda));
		Fragment f = shown(agenda);
		assertTrue(f instanceof SessionListFragment);
		// Grouped by day, by start time within a day; a session held on two days ends on the second.
		List<View> rows = rows(f, R.id.groupedSessionListView);
		assertEquals(Arrays.asList("Fri, 20 Mar 2026",
				"Offers|Early Bird Garden Specials|9:00 AM - 9:30 AM|Fri, 20 Mar 2026 - Fri, 20 Mar 2026|Main Pavilion",
				"Garden Design|Small Gardens, Big Ideas|10:00 AM - 11:00 AM|Fri, 20 Mar 2026 - Fri, 20 Mar 2026|Main Pavilion",
				"Business|Selling Through the Seasons|2:00 PM - 3:30 PM|Fri, 20 Mar 2026 - Fri, 20 Mar 2026|Main Pavilion",
				"Offers|Twilight Trade Deals|4:00 PM - 5:00 PM|Fri, 20 Mar 2026 - Fri, 20 Mar 2026|Main Pavilion",
				"Sat, 21 Mar 2026",
				"Garden Design|Paving and Edging Demo|11:00 AM - 11:45 AM|Sat, 21 Mar 2026 - Sun, 22 Mar 2026|Outdoor Arena"), texts(rows));
		rows.get(2).performClick();
		f = shown(agenda);
		assertTrue(f instanceof SessionDetailFragment);
		assertEquals("Small Gardens, Big Ideas", text(f.getView().findViewById(R.id.name)));
		assertEquals("Main Pavilion", text(f.getView().findViewById(R.id.sessionLocate)));
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.buttonBrochure_container).getVisibility());
		assertEquals(Arrays.asList("Ann Porter|Principal Designer|Porter Gardens"), texts(rows(f, R.id.speakerList)));
		assertEquals(Arrays.asList("Main Pavilion|Exhibitor halls and seminar rooms"), texts(rows(f, R.id.locationList)));
		assertEquals(Arrays.asList("Garden Design"), texts(rows(f, R.id.streamList)));

		// Streams by name, each with its image from the stand-in; a stream shows its own sessions.
		f = tab(agenda, 1);
		assertEquals(Arrays.asList("Business", "Garden Design", "Offers"), texts(rows(f, R.id.streamExpendableListView)));
		ListView streams = (ListView) f.getView().findViewById(R.id.streamExpendableListView);
		waitWithClock(() -> streams.getChildCount() == 3 && imageWidth(streams.getChildAt(0).findViewById(R.id.niv_stream_img)) == 64);
		rows(f, R.id.streamExpendableListView).get(0).performClick();
		f = shown(agenda);
		assertTrue(f instanceof StreamDetailFragment);
		View streamImage = f.getView().findViewById(R.id.imgStream);
		waitUntil(() -> imageWidth(streamImage) == 64);
		// The stream detail lists only the sessions whose stream it is.
		assertEquals(Arrays.asList("Fri, 20 Mar 2026", "Business|Selling Through the Seasons|2:00 PM - 3:30 PM|Fri, 20 Mar 2026 - Fri, 20 Mar 2026|Main Pavilion"),
				texts(rows(f, R.id.sessionList)));

		// Locations by name; a location shows its sessions and opens its map.
		f = tab(agenda, 2);
		// The location list is a RecyclerView, so its laid-out children are read rather than
		// adapter rows.
		RecyclerView locations = (RecyclerView) f.getView().findViewById(R.id.recycler_view_locations);
		assertEquals("Main Pavilion|Exhibitor halls and seminar rooms", text(locations.getChildAt(0)));
		assertEquals("Outdoor Arena|Live demonstrations", text(locations.getChildAt(1)));
		locations.getChildAt(1).performClick();
		f = shown(agenda);
		assertTrue(f instanceof LocationDetailFragment);
		rows = rows(f, R.id.sessionList);
		// The location detail starts with a header row for the location itself, which shows "Any
		// Date", followed by its sessions.
		assertEquals("Outdoor Arena|Past the food court|Live demonstrations|Any Date", text(rows.get(0)));
		assertEquals("Garden Design|Paving and Edging Demo|11:00 AM - 11:45 AM|Sat, 21 Mar 2026 - Sun, 22 Mar 2026|Outdoor Arena", text(rows.get(1)));
		f.getView().findViewById(R.id.btnMap).performClick();
		Intent map = next();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map intent names the item through the mapId and type extras.
		assertEquals("2", map.getStringExtra("mapId"));
		assertEquals("location", map.getStringExtra("type"));
	}

	@Test
	public void roomsAndBuildingsOnPortalVersionTwo() {
		MainFragmentActivity main = mainFromStart();
		// The version is changed after the main screen has started and before the agenda opens, so
		// the agenda reads the new value. It adds a Rooms tab and switches session rows to a start
		// time, a duration and a room.
		Globals.getInstance().setPortal_version(2); // the other value of the portal_version resource
		AgendaActivity agenda = agendaFromDashboard(main, R.string.button_label_features);
		assertEquals("Sessions|Streams|Rooms|Locations", tabs(agenda));
		assertEquals("Garden Design|Paving and Edging Demo|11:00 AM | 11:00 AM|45 minutes|Demo Stage",
				text(rows(shown(agenda), R.id.groupedSessionListView).get(6)));

		// Rooms by name; a room shows its sessions by sort order and opens its map.
		Fragment f = tab(agenda, 2);
		List<View> rows = rows(f, R.id.roomListView);
		assertEquals(Arrays.asList("Demo Stage|Open-air stage", "Seminar Room A|Seats 80"), texts(rows));
		// A day with sessions in one room only, then any date again: both rooms are back.
		f.getView().findViewById(R.id.txtDate).performClick();
		DateTimePicker picker = (DateTimePicker) ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(R.id.dateList)).performItemClick(null, 2, 2);
		picker.findViewById(R.id.btnDone).performClick();
		assertEquals(Arrays.asList("Demo Stage|Open-air stage"), texts(rows(f, R.id.roomListView)));
		f.getView().findViewById(R.id.txtDate).performClick();
		picker = (DateTimePicker) ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(R.id.dateList)).performItemClick(null, 0, 0);
		picker.findViewById(R.id.btnDone).performClick();
		rows = rows(f, R.id.roomListView);
		assertEquals(Arrays.asList("Demo Stage|Open-air stage", "Seminar Room A|Seats 80"), texts(rows));
		rows.get(1).performClick();
		f = shown(agenda);
		assertTrue(f instanceof RoomDetailFragment);
		// The room detail orders its sessions by sort order, not by start time. It shows times
		// with a zero-padded hour and durations such as "1 hour 0 minutes".
		assertEquals(Arrays.asList("Garden Design|Small Gardens, Big Ideas|10:00 AM|1 hour 0 minutes", "Business|Selling Through the Seasons|02:00 PM|1 hour 30 minutes",
				"Offers|Early Bird Garden Specials|09:00 AM|30 minutes", "Offers|Twilight Trade Deals|04:00 PM|1 hour 0 minutes"),
				texts(rows(f, R.id.sessionList)));
		f.getView().findViewById(R.id.btnMap).performClick();
		Intent map = next();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("1", map.getStringExtra("mapId"));
		assertEquals("room", map.getStringExtra("type"));

		// Buildings; a building lists the rooms of its floor plans, which open as rooms.
		f = tab(agenda, 3);
		rows = rows(f, R.id.buildingListView);
		assertEquals(Arrays.asList("Main Pavilion", "Outdoor Arena"), texts(rows));
		rows.get(1).performClick();
		f = shown(agenda);
		assertTrue(f instanceof BuildingDetailFragment);
		rows = rows(f, R.id.roomList);
		assertEquals(Arrays.asList("Demo Stage|Open-air stage"), texts(rows));
		rows.get(0).performClick();
		assertEquals("Demo Stage", text(shown(agenda).getView(), R.id.name));
	}

	@Test
	public void speakerAndSessionFavouritesAndNotes() {
		// The speaker list comes without tabs and puts a header row before each initial letter, so
		// position 3 is the second speaker.
		AgendaActivity agenda = agendaFromDashboard(mainFromStart(), R.string.button_label_speakers);
		assertEquals(0, agenda.getSupportActionBar().getTabCount());
		Fragment f = shown(agenda);
		assertTrue(f instanceof SpeakerListFragment);
		List<View> rows = rows(f, R.id.speakerExpandableListView);
		assertEquals(Arrays.asList("A", "Ann Porter|Principal Designer|Porter Gardens", "B", "Ben Walsh|Consultant|Walsh Retail Advisory"), texts(rows));

		// The star follows the favourites the portal confirmed.
		Fragment speakers = f;
		// The star changes only once the favourite is confirmed, hence the waits. The second click
		// uses a freshly built row so that it carries the updated state.
		assertEquals(R.drawable.star_off, speakerStar(speakers, 3));
		rows.get(3).findViewById(R.id.favouriteImageView).performClick();
		waitUntil(() -> speakerStar(speakers, 3) == R.drawable.star_on);
		rows(f, R.id.speakerExpandableListView).get(3).findViewById(R.id.favouriteImageView).performClick();
		waitUntil(() -> speakerStar(speakers, 3) == R.drawable.star_off);

		// A speaker with a note: request it; the speaker's sessions open as sessions.
		rows.get(3).performClick();
		f = shown(agenda);
		assertTrue(f instanceof SpeakerDetailFragment);
		rows = rows(f, R.id.sessionListView);
		assertTrue(text(rows.get(0)).startsWith("Ben Walsh|Consultant, Walsh Retail Advisory"));
		assertEquals("Business|Selling Through the Seasons|2:00 PM - 3:30 PM|Fri, 20 Mar 2026 - Fri, 20 Mar 2026", text(rows.get(1)));
		// The note button is enabled for this speaker. Pressing it shows a dialog with the
		// speaker_been_emailed text.
		assertTrue(rows.get(0).findViewById(R.id.btnSpeakNote).isEnabled());
		rows.get(0).findViewById(R.id.btnSpeakNote).performClick();
		assertTrue(dialogText().contains(agenda.getString(R.string.speaker_been_emailed)));
		ShadowDialog.getLatestDialog().dismiss();

		// A session without a note: schedule it, and it stays scheduled once the portal confirmed.
		rows.get(1).performClick();
		f = shown(agenda);
		assertTrue(f instanceof SessionDetailFragment);
		assertEquals(View.GONE, f.getView().findViewById(R.id.buttonBrochure_container).getVisibility());
		// The schedule button's background changes as soon as it is clicked. The wait then checks
		// that the favourite sessions become [2], and reopening after going back shows it still
		// scheduled.
		View schedule = f.getView().findViewById(R.id.btnSchedule);
		assertEquals(R.drawable.button_schedule, resourceOf(schedule.getBackground()));
		schedule.performClick();
		assertEquals(R.drawable.button_scheduled, resourceOf(schedule.getBackground()));
		waitUntil(() -> String.valueOf(((Globals) RuntimeEnvironment.getApplication()).getShowFavSessionJsonData()).equals("[2]"));
		agenda.onBackPressed();
		rows(shown(agenda), R.id.sessionListView).get(1).performClick();
		assertEquals(R.drawable.button_scheduled, resourceOf(shown(agenda).getView().findViewById(R.id.btnSchedule).getBackground()));
	}

	@Test
	public void dateAndTimeFilter() {
		AgendaActivity agenda = agendaFromDashboard(mainFromStart(), R.string.button_label_features);
		Fragment f = shown(agenda);
		// Pick the second day, then a start time after its session began: nothing is left.
		f.getView().findViewById(R.id.txtDate).performClick();
		DateTimePicker picker = (DateTimePicker) ShadowDialog.getLatestDialog();
		ListView days = (ListView) picker.findViewById(R.id.dateList);
		assertEquals(Arrays.asList("Any Date", "Fri, 20 Mar 2026", "Sat, 21 Mar 2026"), texts(rows(days)));
		// Position 2 is the second day. Choosing a day shows the start time list, and position 10
		// is 11:30 AM. That is later than the day's only session start at 11:00 AM, so the list is
		// hidden and the empty message shows.
		days.performItemClick(null, 2, 2);
		ListView from = (ListView) picker.findViewById(R.id.timeFromList);
		assertEquals(View.VISIBLE, from.getVisibility());
		assertEquals("11:30 AM", text(from.getAdapter().getView(10, null, from)));
		from.performItemClick(null, 10, 10);
		picker.findViewById(R.id.btnDone).performClick();
		assertEquals(View.GONE, f.getView().findViewById(R.id.groupedSessionListView).getVisibility());
		assertEquals("No Session to display", text(f.getView().findViewById(R.id.emptyFeedbackTextView)));
		// This is the open-ended form that Utils.formatTime gives when only a start is set: 690
		// minutes gives hour 11 and 30 minutes, so "From 11:30 AM".
		assertEquals("From 11:30 AM", text(f.getView().findViewById(R.id.txtTime)));

		// An earlier start time on that day keeps its session.
		f.getView().findViewById(R.id.txtTime).performClick();
		picker = (DateTimePicker) ShadowDialog.getLatestDialog();
		ListView start = (ListView) picker.findViewById(R.id.timeFromList);
		// Position 8 is earlier in the list than the 11:30 AM at position 10, and the day's
		// session stays.
		start.performItemClick(null, 8, 8);
		picker.findViewById(R.id.btnDone).performClick();
		assertEquals(Arrays.asList("Sat, 21 Mar 2026", "Garden Design|Paving and Edging Demo|11:00 AM - 11:45 AM|Sat, 21 Mar 2026 - Sun, 22 Mar 2026|Outdoor Arena"),
				texts(rows(f, R.id.groupedSessionListView)));

		// Any date clears the date and the time.
		f.getView().findViewById(R.id.txtDate).performClick();
		picker = (DateTimePicker) ShadowDialog.getLatestDialog();
		((ListView) picker.findViewById(R.id.dateList)).performItemClick(null, 0, 0);
		picker.findViewById(R.id.btnDone).performClick();
		// Seven rows: two day headers and five sessions, so the time filter was cleared along with
		// the date, and its box is hidden.
		assertEquals(7, rows(f, R.id.groupedSessionListView).size());
		assertEquals(View.GONE, f.getView().findViewById(R.id.timeFilterBox).getVisibility());

		// A stream's picker offers only the days of the stream's sessions.
		f = tab(agenda, 1);
		rows(f, R.id.streamExpendableListView).get(0).performClick();
		shown(agenda).getView().findViewById(R.id.txtDate).performClick();
		days = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dateList);
		assertEquals(Arrays.asList("Any Date", "Fri, 20 Mar 2026"), texts(rows(days)));
	}

	/**
	 * Builds a session outside the app's loading. The times use "yyyy-MM-dd HH:mm", and
	 * Utilities.ParseDate gives null for text in any other form.
	 */
	private static Session session(String name, String start, String end, int sortOrder, String... groups) {
		Session s = new Session();
		s.Name = name;
		s.StartDateTime = Utilities.ParseDate(start, "yyyy-MM-dd HH:mm");
		s.EndDateTime = Utilities.ParseDate(end, "yyyy-MM-dd HH:mm");
		s.SortOrder = sortOrder;
		s.SessionGroup = new ArrayList<String>(Arrays.asList(groups));
		return s;
	}

	@Test
	public void groupsKeepTheirSessionsWithOrWithoutDateLabels() {
		Session keynote = session("Keynote", "2026-03-20 09:00", "2026-03-20 10:00", 1);
		Session workshopB = session("Workshop B", "2026-03-20 13:00", "2026-03-20 14:00", 3, "Workshops");
		Session workshopA = session("Workshop A", "2026-03-20 11:00", "2026-03-20 12:30", 2, "Workshops");
		Session closing = session("Closing", "2026-03-21 16:00", "2026-03-21 17:00", 4);
		for (boolean labels : new boolean[] { true, false }) {
			// A new service is made for each pass, so grouping from the labelled pass cannot carry
			// into the unlabelled one.
			SessionGroupService service = new SessionGroupService(new ArrayList<Session>(Arrays.asList(closing, workshopB, keynote, workshopA)));
			service.GenSessionGroups(labels);
			List<Object> groups = service.getGroupList();
			List<ArrayList<Session>> children = service.getTwoLevelsSessionList();
			// The group and child lists run in parallel, with one child list per group entry,
			// including the day labels.
			assertEquals(groups.size(), children.size());
			int i = 0;
			if (labels) assertEquals("Sat, 21 Mar 2026", ((Session.DateLabel) groups.get(i++)).dateString);
			assertEquals(closing, groups.get(i++));
			if (labels) assertEquals("Fri, 20 Mar 2026", ((Session.DateLabel) groups.get(i++)).dateString);
			assertEquals(keynote, groups.get(i++));
			Session.GroupType workshops = (Session.GroupType) groups.get(i);
			assertEquals("Workshops", workshops.typeName);
			assertEquals("11:00 AM-2:00 PM", workshops.dateRange);
			assertEquals(Arrays.asList(workshopA, workshopB), children.get(i));
			// The entry before the workshops group is the keynote's own entry, which must not also
			// hold a workshop.
			assertFalse(children.get(i - 1).contains(workshopA));
		}
	}
}
