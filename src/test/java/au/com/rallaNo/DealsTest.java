package au.com.rallaNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import au.com.rallaNo.dialog.PostCodeDialogFragment;
import au.com.rallaNo.dialog.ReviewDialogFragment;
import au.com.rallaNo.dialog.ShareDialogFragment;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

public class DealsTest extends AppTestBase {

	/**
	 * Set by collection(int) or mainFromStart() before any shown(main, ...) call; after recreate()
	 * it must be replaced, since the old activity's fragment manager no longer holds the restored
	 * dialogs.
	 */
	private MainFragmentActivity main;

	// ---------------------------------------------------------------- job 7: the deals list

	@Test
	public void collectionListsItsDealsAndFavouritesPersist() {
		// Besides returning the list, this sets main as a side effect; position 1 is the second of
		// the three tiles that collection waits for.
		DealsListFragment list = collection(1); // Garden Starter
		assertEquals(3, list.getListView().getAdapter().getCount());
		assertEquals("Raised Garden Bed Kit", text(row(list, 0), R.id.name));
		assertEquals("$99.00 each", text(row(list, 0), R.id.priceText)); // the special price wins
		assertEquals("$89.00 each", text(row(list, 1), R.id.priceText));
		// A deal starts out unfavourited; the check reads the resource the star was made from, not
		// the image itself.
		assertEquals(R.drawable.star_off, drawable(row(list, 0), R.id.favouriteImageView));

		// The toggle updates the favourites the main screen loads at its start.
		FavouriteTaskFrag favourites = (FavouriteTaskFrag) main.getSupportFragmentManager().findFragmentByTag(MainFragmentActivity.TAG_TASK_FRAGMENT_GET_FAVOURITE);
		// The toggle is tapped only once the favourites load has finished with DONE_OK, so the
		// click acts on the loaded favourites and not on a load still in flight.
		waitUntil(() -> favourites.getStateDeals() == FavouriteTaskFrag.GETCATESTATE.DONE_OK);
		row(list, 0).findViewById(R.id.favouriteImageView).performClick();
		// row(list, 0) is fetched again on each poll, so a row rebuilt after the toggle is still
		// the one checked.
		waitUntil(() -> drawable(row(list, 0), R.id.favouriteImageView) == R.drawable.star_on);
		// The server keeps it: the deal's details show it as a favourite.
		DealDetailsFragment details = openDeal(list, 0);
		View fav = details.getView().findViewById(R.id.buttonFavorite);
		// The background can be null until the details have loaded, so both conditions are polled
		// together rather than asserted once.
		waitUntil(() -> fav.getBackground() != null && resourceOf(fav.getBackground()) == R.drawable.button_favourited);
	}

	@Test
	public void searchKeepsToTheCollectionAndShowsWhenNothingMatches() {
		DealsListFragment list = collection(1);
		// Submitted through the keyboard's search action; the wait below needs the list visible
		// again as well as the count, because an empty result hides it.
		search(list, "tray");
		waitUntil(() -> list.getListView().getVisibility() == View.VISIBLE && list.getListView().getAdapter().getCount() == 1);
		assertEquals("Seed Starter Tray", text(row(list, 0), R.id.name));
		// A drill exists, but not in this collection.
		search(list, "drill");
		// With no match the feedback text is filled and the list is set to GONE rather than left
		// empty.
		waitUntil(() -> "No results found!".equals(text(list.getView(), R.id.emptyFeedbackTextView)));
		assertEquals(View.GONE, list.getListView().getVisibility());
		// Clearing drops the search term, and all three deals of the collection come back.
		list.getView().findViewById(R.id.searchClearButton).performClick();
		waitUntil(() -> list.getListView().getVisibility() == View.VISIBLE && list.getListView().getAdapter().getCount() == 3);
	}

	@Test
	public void aScannedBarcodeIsTheListsSearch() throws Exception {
		// No collection() here, so main is set directly for the scan and the shown() lookup.
		main = mainFromStart();
		scan(main, "9300000123459", BarcodeFormat.EAN_13);
		// The scan's result is handed to the main screen, which answers by showing the deals list
		// searched for that barcode.
		DealsListFragment list = shown(main, DealsListFragment.class);
		// getChildCount counts rendered rows, so it is 1 only after the filtered list has been
		// laid out.
		waitUntil(() -> list.getListView().getVisibility() == View.VISIBLE && list.getListView().getChildCount() == 1);
		assertEquals("Raised Garden Bed Kit", text(row(list, 0), R.id.name));
		// Scanned while the list shows: a barcode that no deal carries finds nothing.
		scan(main, "9300000999993", BarcodeFormat.EAN_13);
		waitUntil(() -> "No results found!".equals(text(list.getView(), R.id.emptyFeedbackTextView)));
		assertEquals(View.GONE, list.getListView().getVisibility());
	}

	// ---------------------------------------------------------------- job 8: deal details

	@Test
	public void detailsShowTheDealAndTheSliderPagesItsImages() {
		DealDetailsFragment details = openDeal(collection(1), 0);
		View v = details.getView();
		// A non-empty description marks the deal's answer as applied; the assertions that follow
		// read fields filled by that same answer.
		waitUntil(() -> text(v, R.id.product_detail_des_textview).length() > 0);
		assertEquals("Raised Garden Bed Kit", text(v, R.id.product_detail_title_textview));
		assertEquals("$99.00", text(v, R.id.product_detail_price_text_first));
		assertEquals("(3)", text(v, R.id.product_detail_ratingline_review));
		// The rating is cast to int, so a fractional average such as 4.3 would still pass as 4.
		assertEquals(4, (int) ((RatingBar) v.findViewById(R.id.product_detail_ratingline_ratingbar)).getRating());
		assertEquals("Greenleaf Garden Supplies", text(v, R.id.exhibitor_title_name_view));
		assertEquals("Stand: A12", text(v, R.id.exhibitor_title_stand_view));
		// The label reads as current review over total; the reviews arrive separately from the
		// deal, so it is polled.
		waitUntil(() -> "Reviews (1/2)".equals(text(v, R.id.product_detail_review_btn)));
		assertEquals("Easy to build", text(v, R.id.product_detail_review_title));
		v.findViewById(R.id.product_detail_review_next).performClick();
		v.findViewById(R.id.product_detail_review_next).performClick(); // stays on the last one
		assertEquals("Reviews (2/2)", text(v, R.id.product_detail_review_btn));
		assertEquals("Good timber", text(v, R.id.product_detail_review_title));

		v.findViewById(R.id.buttonBrochure).performClick();
		// dialogText waits for the latest dialog to be showing and joins its visible texts, so
		// contains() matches the title among the other texts.
		waitUntil(() -> dialogText().contains(main.getString(R.string.dialog_brochure_success_title)));

		// The three images, downloaded and cached, are paged through in the slider, both ways round.
		ImageView image = (ImageView) v.findViewById(R.id.dealImageView);
		// A BitmapDrawable appears only once the image has been downloaded; tapping earlier would
		// open the slider with nothing to compare.
		waitUntil(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable);
		image.performClick();
		ImageSliderActivity slider = next(ImageSliderActivity.class);
		// The colours are compared as ARGB ints read at pixel (1,1). Two Left taps from the second
		// image land on a third colour, so Left from the first image wraps round to the last.
		assertEquals(0xff81c784, pixel(slider));
		slider.findViewById(R.id.buttonRight).performClick();
		assertEquals(0xff388e3c, pixel(slider));
		slider.findViewById(R.id.buttonLeft).performClick();
		slider.findViewById(R.id.buttonLeft).performClick();
		assertEquals(0xff1b5e20, pixel(slider));
	}

	@Test
	public void aReviewWithoutStarsIsNotSent() throws Exception {
		View v = openDeal(collection(1), 1).getView(); // Compost Bin: no reviews yet
		waitUntil(() -> v.findViewById(R.id.product_detail_review_empty).getVisibility() == View.VISIBLE);
		v.findViewById(R.id.product_detail_review_add_btn).performClick();
		ReviewDialogFragment review = shown(main, ReviewDialogFragment.class);
		View form = review.getView();
		((TextView) form.findViewById(R.id.submit_review_title_editview)).setText("Sturdy");
		((TextView) form.findViewById(R.id.submit_review_content_editview)).setText("Holds a lot.");
		// With no stars set, the tap is refused: after idling, the dialog is still attached.
		form.findViewById(R.id.submit_review_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(review.isAdded());
		((RatingBar) form.findViewById(R.id.submit_review_ratingbar)).setRating(4);
		server.stop(); // with no answer the form stays and says so
		form.findViewById(R.id.submit_review_confirm).performClick();
		waitUntil(() -> dialogText().contains("No internet connection"));
		assertTrue(review.isAdded());
		startServer();
		form.findViewById(R.id.submit_review_confirm).performClick();
		waitUntil(() -> dialogText().contains("Review Successfully Submitted"));
		// Only a successful submission removes the review dialog.
		assertFalse(review.isAdded());
	}

	@Test
	public void shareSendsMailAndSmsWithTheShortLink() {
		View v = openDeal(collection(1), 0).getView();
		waitUntil(() -> text(v, R.id.product_detail_des_textview).length() > 0);
		v.findViewById(R.id.buttonShare).performClick();
		shareVia(R.id.emailButton);
		// next() is used without building an activity, because the mail and SMS intents name no
		// activity class of the app.
		Intent mail = next();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String message = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, message.startsWith("Check out Raised Garden Bed Kit from Greenleaf Garden Supplies at "));
		assertTrue(message, message.endsWith("/shorturl/go/1"));

		// The share dialog is opened anew for each network.
		v.findViewById(R.id.buttonShare).performClick();
		shareVia(R.id.smsButton);
		Intent sms = next();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("Raised Garden Bed Kit"));

		v.findViewById(R.id.buttonShare).performClick();
		shareVia(R.id.facebookButton);
		// Only the started component's class is checked; the Facebook screen itself is not
		// created.
		assertEquals(FacebookActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void postcodeShareAndReviewDialogsComeBackAfterARotation() {
		View v = openDeal(collection(1), 0).getView();
		waitUntil(() -> v.findViewById(R.id.btn_add_to_card).getVisibility() == View.VISIBLE);
		((TextView) v.findViewById(R.id.product_detail_deliver_editview)).setText("3999");
		v.findViewById(R.id.product_detail_get_quote_btn).performClick();
		shown(main, PostCodeDialogFragment.class);
		// recreate() rebuilds the activity as a rotation does; the postcode dialog must be found
		// again in the new instance.
		main = recreate(main);
		PostCodeDialogFragment restored = shown(main, PostCodeDialogFragment.class);
		ListView places = (ListView) restored.getView().findViewById(R.id.dialog_postcode_list);
		waitUntil(() -> places.getChildCount() == 2);
		restored.dismiss();

		// collection(main, 1) keeps the recreated activity rather than starting the app over.
		View again = openDeal(collection(main, 1), 0).getView();
		waitUntil(() -> text(again, R.id.product_detail_des_textview).length() > 0); // Share works once the deal is in
		again.findViewById(R.id.buttonShare).performClick();
		shown(main, ShareDialogFragment.class);
		main = recreate(main);
		shareVia(R.id.emailButton);
		assertTrue(next().getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out Raised Garden Bed Kit from Greenleaf Garden Supplies at "));

		View third = openDeal(collection(main, 1), 1).getView(); // Compost Bin: no reviews yet
		waitUntil(() -> third.findViewById(R.id.product_detail_review_empty).getVisibility() == View.VISIBLE);
		third.findViewById(R.id.product_detail_review_add_btn).performClick();
		shown(main, ReviewDialogFragment.class);
		main = recreate(main);
		// The restored form is a new view, so the stars are set on it before confirming.
		View form = shown(main, ReviewDialogFragment.class).getView();
		((RatingBar) form.findViewById(R.id.submit_review_ratingbar)).setRating(4);
		form.findViewById(R.id.submit_review_confirm).performClick();
		waitUntil(() -> dialogText().contains("Review Successfully Submitted"));
	}

	@Test
	public void addToCartAfterAShippingQuoteForThePostcode() {
		View v = openDeal(collection(1), 0).getView();
		waitUntil(() -> v.findViewById(R.id.btn_add_to_card).getVisibility() == View.VISIBLE);
		TextView postcode = (TextView) v.findViewById(R.id.product_detail_deliver_editview);
		postcode.setText("299");
		v.findViewById(R.id.product_detail_get_quote_btn).performClick();
		// A three-digit postcode is refused before any request is sent.
		assertTrue(dialogText().contains("Postcode Required"));
		// Dismissed so that the later dialogText calls wait for a new dialog instead of matching
		// this one.
		ShadowDialog.getLatestDialog().dismiss();
		// One locality: quoted at once.
		postcode.setText("2999");
		v.findViewById(R.id.product_detail_get_quote_btn).performClick();
		waitUntil(() -> text(v, R.id.product_detail_deliver_hintview).equals("Shipping Options for Riverton 2999"));
		assertEquals("Standard", text(v, R.id.product_detail_deliver_fastest_type));
		assertEquals("$14.95", text(v, R.id.product_detail_deliver_fastest_cost));
		assertEquals("$24.95", text(v, R.id.product_detail_deliver_cheapest_cost));
		// Two localities: Confirm before picking one keeps the quote; then the user picks one.
		postcode.setText("3999");
		v.findViewById(R.id.product_detail_get_quote_btn).performClick();
		PostCodeDialogFragment unpicked = shown(main, PostCodeDialogFragment.class);
		waitUntil(() -> ((ListView) unpicked.getView().findViewById(R.id.dialog_postcode_list)).getChildCount() == 2);
		unpicked.getView().findViewById(R.id.dialog_postcode_btn_confirm).performClick();
		// Confirming with no row picked leaves the earlier Riverton quote in place.
		assertEquals("Shipping Options for Riverton 2999", text(v, R.id.product_detail_deliver_hintview));
		v.findViewById(R.id.product_detail_get_quote_btn).performClick();
		PostCodeDialogFragment choose = shown(main, PostCodeDialogFragment.class);
		ListView places = (ListView) choose.getView().findViewById(R.id.dialog_postcode_list);
		waitUntil(() -> places.getChildCount() == 2);
		// Row 1 is Springfield North; the confirm below asks for the quote for that locality.
		places.performItemClick(places.getChildAt(1), 1, 1);
		choose.getView().findViewById(R.id.dialog_postcode_btn_confirm).performClick();
		waitUntil(() -> text(v, R.id.product_detail_deliver_hintview).equals("Shipping Options for Springfield North 3999"));
		assertEquals("$9.95", text(v, R.id.product_detail_deliver_fastest_cost));

		v.findViewById(R.id.btn_add_to_card).performClick();
		waitUntil(() -> dialogText().contains(main.getString(R.string.dialog_add_to_cart_success_title)));
		assertEquals(main.getString(R.string.button_in_cart), text(v, R.id.btn_add_to_card));
		// Once in the cart, the button shows the in-cart label and is disabled.
		assertFalse(v.findViewById(R.id.btn_add_to_card).isEnabled());
	}

	@Test
	public void theWholeListHasABannerAfterTenDealsAndNoMoreToLoadAtItsEnd() {
		main = mainFromStart();
		// Tab index 2 is the Cart; while it is empty, its button leads to the whole deal list.
		main.getSupportActionBar().getTabAt(2).select(); // Cart, empty: "Browse deals"
		waitUntil(() -> main.findViewById(R.id.empty_btn) != null && main.findViewById(R.id.empty_btn).isShown());
		main.findViewById(R.id.empty_btn).performClick();
		DealsListFragment list = shown(main, DealsListFragment.class);
		// Twelve adapter items: deals at positions 0 to 9, the banner at 10 and one more deal at
		// 11.
		waitUntil(() -> list.getView() != null && list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() == 12);
		ListView rows = list.getListView();
		// getView builds the row off-screen, so the banner's layout is checked even if it was
		// never scrolled into view.
		View banner = rows.getAdapter().getView(10, null, rows);
		assertEquals(View.VISIBLE, banner.findViewById(R.id.bannerAdRelativeLayout).getVisibility());
		assertEquals(View.GONE, banner.findViewById(R.id.linearLayoutDeals).getVisibility());
		assertEquals("Seed Starter Tray", text(rows.getAdapter().getView(11, null, rows), R.id.name));
		// Scrolled to the end: everything came in one answer, so nothing more is asked for.
		list.onScroll(rows, 9, 3, 12);
		long until = System.currentTimeMillis() + 1000;
		// Idles the looper for a fixed second, so any request for more deals would have landed
		// before the count is checked.
		waitUntil(() -> System.currentTimeMillis() > until);
		assertEquals(12, rows.getAdapter().getCount());
		// The banner opens the deal it advertises.
		rows.performItemClick(null, 10, 10);
		DealDetailsFragment details = shown(main, DealDetailsFragment.class);
		waitUntil(() -> details.getView() != null && text(details.getView(), R.id.product_detail_des_textview).length() > 0);
		assertEquals("Stackable Storage Boxes", text(details.getView(), R.id.product_detail_title_textview));
	}

	// ---------------------------------------------------------------- the filter screen

	@Test
	public void categoryFilterSelectsAllOnlyWhenEveryCategoryIsOn() {
		main = mainFromStart();
		fromDashboard(main, "Exhibitors");
		waitUntil(() -> main.findViewById(R.id.exhibitorExpandableListView) != null);
		ListView exhibitors = (ListView) main.findViewById(R.id.exhibitorExpandableListView);
		// Items without a name are skipped, so 5 counts only the exhibitor rows.
		waitUntil(() -> exhibitors.getAdapter() != null && names(exhibitors).size() == 5);
		// The menu tap is simulated by passing a wrapped RoboMenuItem straight to
		// onOptionsItemSelected.
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.menu_category)));
		// Built from the started intent by hand, so the test can drive the filter's pause, stop
		// and destroy itself below.
		ActivityController<DealsListFilterActivity> filter = Robolectric.buildActivity(DealsListFilterActivity.class, next()).setup();
		assertEquals(1, filter.get().getSupportActionBar().getTabCount()); // no Vendor tab for exhibitors
		ListView categories = (ListView) filter.get().findViewById(R.id.lv_category_filter);
		// Row 0 holds the select-all flag and the clear button; rows 1 to 4 are the four
		// categories.
		waitUntil(() -> categories.getChildCount() == 5);
		assertEquals("Tools", text(categories.getChildAt(2), R.id.tv_filterName));
		for (int i = 1; i <= 4; i++) {
			categories.getChildAt(i).findViewById(R.id.cb_on_off).performClick();
			// The select-all flag turns true only when the fourth category is switched on.
			assertEquals(i == 4, selectAll(categories));
		}
		categories.getChildAt(3).findViewById(R.id.cb_on_off).performClick();
		assertFalse(selectAll(categories));
		categories.getChildAt(0).findViewById(R.id.btn_clear_filter).performClick();
		// Idled so that the clear has been applied to the checkboxes before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 1; i <= 4; i++) {
			assertFalse(((CheckBox) categories.getChildAt(i).findViewById(R.id.cb_on_off)).isChecked());
		}
		categories.getChildAt(2).findViewById(R.id.cb_on_off).performClick();
		// Leaving the filter saves it; back on the main screen the list shows only that category.
		filter.pause().stop().destroy();
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
		waitUntil(() -> names(exhibitors).equals(Arrays.asList("Northside Tools")));
	}

	// ---------------------------------------------------------------- helpers

	/** From the start: the dashboard's Specials, then the collection tile at the position. */
	private DealsListFragment collection(int position) {
		// Assigns main as a side effect, then delegates to the base helper.
		return collection(main = mainFromStart(), position);
	}

	private void search(DealsListFragment list, String words) {
		TextView box = (TextView) list.getView().findViewById(R.id.searchEditText);
		box.setText(words);
		// Setting the text alone sends nothing; the search action stands for the keyboard's Search
		// key.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * getChildAt counts from the first visible row, so it matches the adapter position only while
	 * the list is at its top.
	 */
	private static View row(DealsListFragment list, int position) {
		return list.getListView().getChildAt(position);
	}

	private static boolean selectAll(ListView categories) {
		// Item 0 is a map whose categoryShow entry is the select-all flag; a missing entry would
		// fail on unboxing.
		return (Boolean) ((Map<?, ?>) categories.getAdapter().getItem(0)).get("categoryShow");
	}

	/** The names of the exhibitor rows in the list. */
	private static List<Object> names(ListView list) {
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object name = ((Map<?, ?>) list.getAdapter().getItem(i)).get("name");
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * Pixel (1,1) of the shown bitmap, as a packed ARGB int such as 0xff81c784.
	 */
	private static int pixel(ImageSliderActivity slider) {
		return ((BitmapDrawable) ((ImageView) slider.findViewById(R.id.imageViewDisplay)).getDrawable()).getBitmap().getPixel(1, 1);
	}
}
