/*
 * Walks the shop from the main screen through the cart, checkout and My Show, driving the views as
 * a user would and waiting for asynchronous loads before each check. Each test reaches the cart
 * through cartWith, which adds deals from the second collection, stores the main activity in the
 * shared field and opens the Cart tab. quote and quantity then drive the cart's dialogs, and child
 * maps item positions to list rows. The expected totals are worked from the deal prices shown in
 * the comments.
 */
package au.com.rallaNo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.rallaNo.dialog.AlertDialogFragment;
import au.com.rallaNo.dialog.PostCodeDialogFragment;
import au.com.rallaNo.dialog.QuantityChangeDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopTest extends AppTestBase {

	/**
	 * Set by cartWith or by the test itself before quote, quantity or shown are used, and replaced
	 * after a rotation so later lookups reach the live activity.
	 */
	private MainFragmentActivity main;

	// ---------------------------------------------------------------- job 15: the cart

	@Test
	public void cartShowsItsItemsTotalsQuoteAndNewQuantity() {
		View cart = cartWith(0, 1); // Raised Garden Bed Kit at its special price $99, Compost Bin $89: one exhibitor
		ListView list = (ListView) cart.findViewById(R.id.cart_detail_expandableListView);
		// The list has one row per exhibitor header, one per item and one footer, so two items
		// from one exhibitor give 4.
		assertEquals(4, list.getAdapter().getCount()); // the exhibitor, its two items, the footer
		assertEquals("Greenleaf Garden Supplies", text(list, R.id.cart_detail_exhibitor_title));
		assertEquals("$99.00", text(child(list, 0), R.id.cart_detail_product_cost));
		assertEquals("$89.00", text(child(list, 1), R.id.cart_detail_product_cost));

		// A postcode of two suburbs: the one picked is quoted, and its delivery is counted once per exhibitor.
		quote(cart, "3999", 1);
		assertEquals("Delivering to postcode: Springfield North, VIC 3999", text(cart, R.id.cart_detail_deliver_text));
		assertEquals(View.GONE, child(list, 0).findViewById(R.id.cart_detail_deliver_method).getVisibility());
		waitUntil(() -> "$9.95".equals(text(cart, R.id.cart_detail_cost_deliver)));
		// GST is the tax already inside the prices, a eleventh of the subtotal: 188 / 11 = 17.09.
		// The total is 188 + 9.95 = 197.95.
		assertTotals(cart, "$188.00", "$17.09", "$9.95", "$197.95");

		// Three of the $99 kit make 297, so the subtotal becomes 297 + 89 = 386.
		quantity(child(list, 0), "3");
		waitUntil(() -> "$297.00".equals(text(child(list, 0), R.id.cart_detail_product_cost)));
		assertEquals("3", text(child(list, 0), R.id.cart_detail_btn_quantity));
		waitUntil(() -> "$9.95".equals(text(cart, R.id.cart_detail_cost_deliver)));
		// Delivery stays $9.95 because it is charged per exhibitor, not per item. GST is 386 / 11
		// = 35.09 and the total is 386 + 9.95 = 395.95.
		assertTotals(cart, "$386.00", "$35.09", "$9.95", "$395.95");
	}

	@Test
	public void quantityRulesAndRemovingTheLastItemEmptiesTheCart() {
		View cart = cartWith(0);
		ListView list = (ListView) cart.findViewById(R.id.cart_detail_expandableListView);
		// 0 is refused in the dialog, which stays open.
		QuantityChangeDialogFragment dialog = quantity(child(list, 0), "0");
		// Still added means the refused quantity kept the dialog open instead of closing it.
		assertTrue(dialog.isAdded());
		assertEquals(main.getString(R.string.error_change_quantity_input), ((TextView) dialog.getDialog().findViewById(R.id.et_quantity)).getError());
		dialog.dismiss();
		// The item keeps its quantity of 1 after the refused update.
		assertEquals("1", text(child(list, 0), R.id.cart_detail_btn_quantity));

		child(list, 0).findViewById(R.id.cart_detail_product_remove_btn).performClick();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Removing the only item shows the empty layout and hides the list.
		waitUntil(() -> cart.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
	}

	// ---------------------------------------------------------------- job 16: checkout

	@Test
	public void checkoutChecksTheCardIsDeclinedThenPaidAndShowsTheOrder() {
		View cart = cartWith(0);
		// A suburb of -1 tells quote to skip the suburb picker.
		quote(cart, "2999", -1); // one suburb: quoted at once
		waitUntil(() -> "$14.95".equals(text(cart, R.id.cart_detail_cost_deliver)));
		cart.findViewById(R.id.cart_detail_checkout_btn).performClick();
		View shipping = shown(main, CheckOutShippingFragment.class).getView();
		assertEquals("Riverton, NSW 2999", text(shipping, R.id.post_code_show_tv));
		type(shipping, R.id.first_name_et, "Vera");
		type(shipping, R.id.last_name_et, "Visitor");
		type(shipping, R.id.telephone_et, "0400000000");
		type(shipping, R.id.address_line_one_et, "5 Example Street");
		shipping.findViewById(R.id.payment_details_btn).performClick();

		View payment = shown(main, CheckOutPaymentFragment.class).getView();
		assertEquals("Vera Visitor", text(payment, R.id.billing_name_tv)); // billing defaults to the shipping address
		type(payment, R.id.card_name_et, "V Visitor");
		type(payment, R.id.card_number_et, "4111111111111111");
		// The field regroups the number into blocks of four as it is typed.
		assertEquals("4111 1111 1111 1111", text(payment, R.id.card_number_et));
		payment.findViewById(R.id.review_order_btn).performClick();
		// With a valid number but no CVV, the review is refused with this dialog title.
		assertEquals("CVV is required", dialogTitle());
		type(payment, R.id.cvv_et, "123");
		type(payment, R.id.card_number_et, "1234567812345678"); // no card scheme starts so
		payment.findViewById(R.id.review_order_btn).performClick();
		assertTrue(dialogText().contains("Invalid credit card Number."));
		type(payment, R.id.card_number_et, "4111111111111111");
		payment.findViewById(R.id.review_order_btn).performClick();

		View review = shown(main, CheckOutReviewFragment.class).getView();
		// The total is 99 + 14.95. The $9 GST is 99 / 11, already inside the price.
		waitUntil(() -> "$113.95".equals(text(review, R.id.cart_detail_cost_order_total))); // $99 holding $9 GST, + $14.95 delivery
		review.findViewById(R.id.pay_with_credit_card_btn).performClick();
		waitUntil(() -> "Your card was declined".equals(ShadowToast.getTextOfLatestToast()));
		// A declined payment leaves the review screen in place so the user can retry.
		assertTrue(shown(main) instanceof CheckOutReviewFragment);

		// Turning on the shop's cardsPaid flag makes the next payment go through.
		server.shop.cardsPaid = true;
		review.findViewById(R.id.pay_with_credit_card_btn).performClick();
		View thanks = shown(main, ThanksPageFragment.class).getView();
		waitUntil(() -> "Thank you, Vera Visitor!".equals(text(thanks, R.id.first_thanks_text_view)));
		thanks.findViewById(R.id.view_order_btn).performClick();
		MyShowFragment orders = shown(main, MyShowFragment.class);
		waitUntil(() -> orders.getListView().getVisibility() == View.VISIBLE && orders.getListView().getChildCount() > 0);
		assertEquals("order #100000002", text(orders.getListView().getChildAt(0), R.id.title)); // the newest first
		assertEquals("Raised Garden Bed Kit", text(orders.getListView().getChildAt(1), R.id.name));
	}

	@Test
	public void aCheckoutAlertComesBackAfterARotation() {
		View cart = cartWith(0);
		quote(cart, "2999", -1);
		cart.findViewById(R.id.cart_detail_checkout_btn).performClick();
		shown(main, CheckOutShippingFragment.class).getView().findViewById(R.id.payment_details_btn).performClick();
		String title = dialogTitle();
		// recreate rebuilds the activity as a rotation would. The shown alert fragment should be
		// restored with the same title.
		main = recreate(main);
		shown(main, AlertDialogFragment.class);
		assertEquals(title, dialogTitle());
	}

	// ---------------------------------------------------------------- job 17: My Show

	@Test
	public void myShowListsFavouritesAndOrdersAndOpensAnOrder() {
		DealsListFragment deals = collection(main = mainFromStart(), 1);
		ImageView star = (ImageView) deals.getListView().getChildAt(0).findViewById(R.id.favouriteImageView);
		star.performClick();
		// The star turns on only after the favourite is saved, so the wait guards the My Show
		// check below.
		waitUntil(() -> resourceOf(star.getDrawable()) == R.drawable.star_on);
		// Tab 1 is My Show; cartWith uses tab 2 for the cart.
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		MyShowFragment myShow = shown(main, MyShowFragment.class);
		View v = myShow.getView();
		ListView list = myShow.getListView();
		v.findViewById(R.id.radioExhibitors).performClick();
		waitUntil(() -> main.getString(R.string.empty_exhibitors_msg).equals(text(v, R.id.emptyFeedbackTextView)));
		v.findViewById(R.id.radioDeals).performClick();
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
		assertEquals("Raised Garden Bed Kit", text(list.getChildAt(0), R.id.name));
		// The favourites row shows $129.00, while the cart charges the special price of $99.
		assertEquals("$129.00", text(list.getChildAt(0), R.id.priceText));

		v.findViewById(R.id.radioMyOrders).performClick();
		// The first order fills three rows: its title row, then one row per item.
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
		assertEquals("order #100000001", text(list.getChildAt(0), R.id.title));
		assertEquals("Socket Set 94 Piece", text(list.getChildAt(2), R.id.name));
		assertEquals("Northside Tools", text(list.getChildAt(2), R.id.stand));
		// Row 2 is the order's second item. Tapping it opens the whole order, so the details below
		// belong to order 100000001.
		list.performItemClick(list.getChildAt(2), 2, 2);
		View order = shown(main, OrderDetailsFragment.class).getView();
		assertEquals("100000001", text(order, R.id.txtOrdNum));
		assertEquals("Complete", text(order, R.id.txtStatus));
		assertEquals("$ 427.00", text(order, R.id.txtSubtotal));
		// GST is 427 / 11 = 38.82, and the total adds the $14.95 delivery to give 441.95.
		assertEquals("$ 38.82", text(order, R.id.txtGst));
		assertEquals("$ 14.95", text(order, R.id.txtDeliveryCost));
		assertEquals("$ 441.95", text(order, R.id.txtTotal));
		assertEquals("Standard", text(order, R.id.txtType));
		assertEquals("Riverton NSW 2999", text(order, R.id.txtDeliveryAddr2));
		assertEquals("Visa", text(order, R.id.txtPayType));
		ListView items = (ListView) order.findViewById(R.id.listOrderItems);
		waitUntil(() -> items.getChildCount() == 4); // header, two items, footer
		assertEquals("Socket Set 94 Piece", text(items.getChildAt(2), R.id.txtProdName));
		// $238.00 is the line price for two sets, $119 each.
		assertEquals("$ 238.00", text(items.getChildAt(2), R.id.txtPrice));
		assertEquals("2", text(items.getChildAt(2), R.id.txtQuantity));
	}

	// ---------------------------------------------------------------- helpers

	/** Adds the Garden Starter collection's deals at the positions to the cart from their details, then opens the Cart tab. */
	private View cartWith(int... positions) {
		// Also stores the main activity in the field that the other helpers read.
		DealsListFragment deals = collection(main = mainFromStart(), 1);
		for (int position : positions) {
			// Waits until the deals list has a row at this position before opening its details.
			waitUntil(() -> deals.getView() != null && deals.getListView().getChildCount() > position);
			View add = openDeal(deals, position).getView().findViewById(R.id.btn_add_to_card);
			waitUntil(() -> add.isShown() && add.isEnabled());
			add.performClick();
			// The add button disables once the item is in, which marks the add as finished before
			// going back.
			waitUntil(() -> !add.isEnabled());
			main.onBackPressed();
			// Confirms the back press returned to the deals list before the next deal is opened.
			shown(main, DealsListFragment.class);
		}
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		View cart = shown(main, CartDetailFragment.class).getView();
		ListView list = (ListView) cart.findViewById(R.id.cart_detail_expandableListView);
		// Waiting for more rows than items makes sure the exhibitor header and every item row are
		// drawn, since child counts from 1.
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() > positions.length);
		return cart;
	}

	/** Gets a quote for the postcode, picking the suburb at the position when it has several. */
	private void quote(View cart, String postcode, int suburb) {
		type(cart, R.id.cart_detail_deliver_editview, postcode);
		cart.findViewById(R.id.cart_detail_deliver_quote_btn).performClick();
		// A negative suburb means the postcode has one suburb and is quoted without the picker.
		if (suburb >= 0) {
			PostCodeDialogFragment dialog = shown(main, PostCodeDialogFragment.class);
			ListView suburbs = (ListView) dialog.getView().findViewById(R.id.dialog_postcode_list);
			// Suburbs load asynchronously, so the row must exist before it can be tapped.
			waitUntil(() -> suburbs.getChildCount() > suburb);
			suburbs.performItemClick(suburbs.getChildAt(suburb), suburb, suburb);
			dialog.getView().findViewById(R.id.dialog_postcode_btn_confirm).performClick();
		}
		// The quote is done once the delivering line appears, whichever path was taken.
		waitUntil(() -> text(cart, R.id.cart_detail_deliver_text).startsWith("Delivering to postcode: "));
	}

	/** Asks for the quantity in the row's dialog. */
	private QuantityChangeDialogFragment quantity(View row, String qty) {
		row.findViewById(R.id.cart_detail_btn_quantity).performClick();
		QuantityChangeDialogFragment dialog = shown(main, QuantityChangeDialogFragment.class);
		TextView edit = (TextView) dialog.getDialog().findViewById(R.id.et_quantity);
		edit.setText(qty);
		// The update button applies the quantity; a refused value leaves the dialog open.
		dialog.getDialog().findViewById(R.id.btn_update).performClick();
		waitUntil(() -> true);
		// Returns the dialog so a caller can check its error and that it stayed open.
		return dialog;
	}

	private void assertTotals(View cart, String subtotal, String gst, String delivery, String total) {
		assertEquals(subtotal, text(cart, R.id.cart_detail_cost_subtotal));
		assertEquals(gst, text(cart, R.id.cart_detail_cost_gst));
		assertEquals(delivery, text(cart, R.id.cart_detail_cost_deliver));
		assertEquals(total, text(cart, R.id.cart_detail_cost_order_total));
	}

	/** The cart list's row of the one exhibitor's item at the position. */
	private static View child(ListView list, int position) {
		// Row 0 is the exhibitor header, so the item at position p sits at row 1 + p. This only
		// holds while the cart has a single exhibitor.
		return list.getChildAt(1 + position);
	}

	/** Types the text into the emptied field, as a user does. */
	private static void type(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText("");
		((TextView) parent.findViewById(id)).setText(text);
	}

	private static String dialogTitle() {
		// Waits for a dialog to be showing, since alerts may appear after an asynchronous check.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// String.valueOf turns a missing title into the text "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
