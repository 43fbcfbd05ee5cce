/*
 * Shows the order confirmation screen: a header thanking the customer by the name and email saved
 * in shared preferences, an expandable list of the purchased products grouped by exhibitor, and a
 * footer with three navigation buttons. The adapter reads CartDataMgr's group list, child product
 * map, product-to-house map, cost map and delivery map on every call rather than keeping copies,
 * so that data must stay filled while the screen is shown. Each child row starts an ImageLoadTask
 * for its thumbnail, and the ImageView's tag ties the row to its newest task.
 */
package au.com.rallaNo;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.rallaNo.Logic.CartDataMgr;
import au.com.rallaNo.entity.CartProductInfo;
import au.com.rallaNo.entity.ExhibitorInfo;
import au.com.rallaNo.entity.ShippingDeliverInfo;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.LinearLayout;

public class ThanksPageFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ThanksPageFragment";

	private ExpandableListView listview;

	private View header;
	private View footer;

	private ImageButton viewOrderBtn;
	private ImageButton backToShowBtn;
	private ImageButton moreDetailsBtn;

	private SharedPreferences sharePrefs;

	/**
	 * Kept from onCreateView so the adapter can inflate group and child rows; the adapter is only
	 * built after this is set.
	 */
	private LayoutInflater mLayoutInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "[onCreateView] start.");

		mLayoutInflater = inflater;

		// The layout's root is the ExpandableListView itself, hence the cast of the returned view;
		// header and footer are added before setAdapter below.
		View v = inflater.inflate(R.layout.fragment_thanks_page_layout,
				container, false);
		listview = (ExpandableListView) v;

		header = inflater.inflate(R.layout.fragment_thanks_header);
		footer = inflater.inflate(R.layout.fragment_thanks_footer);
		listview.addHeaderView(header);
		listview.addFooterView(footer);

		sharePrefs = getSharedPreferences(
				getResources().getString(R.string.shared_preferences),
				Context.MODE_PRIVATE);

		// Missing names fall back to empty strings, so with nothing saved the greeting ends in the
		// prefix followed by " !".
		String customer_first_name = sharePrefs.getString(
				"key_customer_first_name", "");
		String customer_last_name = sharePrefs.getString(
				"key_customer_last_name", "");

		String email = sharePrefs.getString("email", "");

		TextView first_tv = (TextView) header
				.findViewById(R.id.first_thanks_text_view);
		// Builds prefix + first name + space + last name + "!", e.g. names Ann and Lee give the
		// prefix followed by "Ann Lee!".
		String content = getString(R.string.thank_you_text_prefix);
		content += customer_first_name + " ";
		content += customer_last_name + "!";
		first_tv.setText(content);

		TextView second_tv = (TextView) header
				.findViewById(R.id.second_thanks_text_view);
		// Html.fromHtml turns the font tag into a colour span, so the email shows in blue between
		// the middle and suffix strings.
		second_tv
				.setText(Html
						.fromHtml(getString(R.string.thank_you_text_middle)
								+ " <font color=\"#478ffb\">" + email
								+ "</font>. "
								+ getString(R.string.thank_you_text_suffix)));

		viewOrderBtn = (ImageButton) footer.findViewById(R.id.view_order_btn);
		viewOrderBtn.setOnClickListener(this);

		backToShowBtn = (ImageButton) footer
				.findViewById(R.id.back_to_show_btn);
		backToShowBtn.setOnClickListener(this);

		moreDetailsBtn = (ImageButton) footer
				.findViewById(R.id.more_details_btn);
		moreDetailsBtn.setOnClickListener(this);

		// A null group list means there is nothing to show, and the method then returns null
		// instead of the inflated view.
		ArrayList<ExhibitorInfo> list = CartDataMgr.getInstance().getGroupList();
		if (list != null && listview != null) {
			CartExpandableListAdapter adapter = new CartExpandableListAdapter();
			listview.setChildDivider(null);
			listview.setAdapter(adapter);
			// Expand all group in default
			for (int i = 0; i < list.size(); i++) {
				Log.d(TAG, "[showCartListView]  expandGroup i = " + i);
				listview.expandGroup(i, false);
			}
		} else {
			Log.e(TAG, "[onCreateView] the data is null or listview is null");
			v = null;
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// Each button replaces the whole fragment container and adds the change to the back stack,
		// so Back returns to this page; the action bar item (2 for orders and details, 0 for the
		// show) is moved first so the bar matches the new fragment.
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		switch (v.getId()) {
		case R.id.view_order_btn: {
			((MainFragmentActivity) getActivity()).NavActionBarToItem(2);
			Fragment orders_fragment = new MyShowFragment();
			// Set on the static field before the transaction commits and the new fragment is
			// attached.
			MyShowFragment.mCurrentSelection = MyShowFragment.Consts.MY_ORDER;
			transaction.replace(R.id.fragment_container, orders_fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
			break;
		case R.id.back_to_show_btn: {
			((MainFragmentActivity) getActivity()).NavActionBarToItem(0);
			Fragment show_fragment = new ShowFragment();
			transaction.replace(R.id.fragment_container, show_fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
			break;
		case R.id.more_details_btn: {
			((MainFragmentActivity) getActivity()).NavActionBarToItem(2);
			Fragment orders_fragment = new OrderDetailsFragment();
			transaction.replace(R.id.fragment_container, orders_fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
			break;
		}
	}

	/**
	 * Downloads one thumbnail off the main thread and posts it to the ImageView it was created
	 * for.
	 */
	private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		public ImageView mImageView;
		public String mUrl;

		public ImageLoadTask(ImageView imageview, String url) {
			mImageView = imageview;
			mUrl = url;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			return ImageDownloader.downloadBitmap(mUrl);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download falls back to the default exhibitor drawable, which needs an
			// attached activity for its resources; when detached, result stays null.
			if (result == null) {
				Log.d(TAG,
						"Image not available - replacing with temporary image");
				if (getActivity() != null) {
					result = BitmapFactory.decodeResource(getActivity()
							.getResources(), R.drawable.default_exhibitor);
				}
			}
			// Rows are recycled, so the tag check drops this bitmap if the ImageView has since
			// been given a newer task; isVisible also skips the update once the fragment is hidden
			// or removed.
			if (isVisible() && mImageView != null && mImageView.getTag() == this) {
				mImageView.setImageBitmap(result);
			}
		}
	}

	/**
	 * Keeps no observers, so the list is never told about changes to CartDataMgr's data.
	 */
	private class CartExpandableListAdapter implements ExpandableListAdapter {
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			Log.i(TAG, "[registerDataSetObserver] + BEGIN");
			Log.i(TAG, "[registerDataSetObserver] + END");
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			Log.d(TAG, "[unregisterDataSetObserver]");
		}

		@Override
		public int getGroupCount() {
			return CartDataMgr.getInstance().getGroupList().size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group's children are looked up by that group's exhibitor stand in the child
			// product map, so each stand in the group list needs an entry there.
			String exhibitorStand = CartDataMgr.getInstance().getGroupList()
					.get(groupPosition).getExhibitorStand();
			return CartDataMgr.getInstance().getChildProductMap()
					.get(exhibitorStand).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return CartDataMgr.getInstance().getGroupList().get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String exhibitorStand = CartDataMgr.getInstance().getGroupList()
					.get(groupPosition).getExhibitorStand();
			return CartDataMgr.getInstance().getChildProductMap()
					.get(exhibitorStand).get(childPosition);
		}

		/**
		 * Ids are plain positions and hasStableIds is false, so the list does not rely on them
		 * across data changes.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Log.i(TAG, "[getGroupView] groupPosition = " + groupPosition);
			
			View exhibitorView = convertView;
			
			// A recycled row is reused as is; only its texts are reset below.
			if (exhibitorView == null) {
				exhibitorView = mLayoutInflater.inflate(R.layout.cart_detail_exhibitor_item, null);
			}
			
			ExhibitorInfo exhibitorInfo = CartDataMgr.getInstance().getGroupList().get(groupPosition);

			TextView exhibotorTitle = (TextView) exhibitorView.findViewById(R.id.cart_detail_exhibitor_title);
			exhibotorTitle.setText(exhibitorInfo.getExhibitorName());

			TextView exhibotorStand;
			exhibotorStand = (TextView) exhibitorView.findViewById(R.id.cart_detail_exhibitor_stand);
			// The stand text is the stand prefix string followed directly by the stand value.
			exhibotorStand.setText(getResources().getString(R.string.cart_detail_stand_prefix)+ exhibitorInfo.getExhibitorStand());
			return exhibitorView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Log.i(TAG, "[getChildView] groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", isLastChild = "+ isLastChild);
			
			View childView = convertView;
			
			if (childView == null) {
				Log.i(TAG, "[getChildView] convertView is null, do inflate");
				childView = mLayoutInflater.inflate(R.layout.thanks_child_item);
			} else {
				Log.i(TAG, "[getChildView] convertView is not null, do nothing");
			}
			
			LinearLayout layout = (LinearLayout) childView.findViewById(R.id.thanks_product_item);
			LinearLayout deliverLayout = (LinearLayout) childView.findViewById(R.id.thanks_deliver_method);
			
			String exhibitorStand = CartDataMgr.getInstance().getGroupList().get(groupPosition).getExhibitorStand();
			Log.d(TAG, "[getChildView] exhibitorStand = " + exhibitorStand);
			
			List<CartProductInfo> list = CartDataMgr.getInstance().getChildProductMap().get(exhibitorStand);
			Log.d(TAG, "[getChildView] Under exhibitorStand = " + exhibitorStand+ " 's product list = " + list);
			
			HashMap<String, String> cartProductHouseMap = CartDataMgr.getInstance().getProductHouseMap();
			
			// Delivery details show only on the last product of each run of consecutive products
			// sharing a house id, so one delivery cost is listed per run. E.g. products A and B in
			// house h1, then C in h2: A's row hides it, B's shows it because C's house differs,
			// and C shows it as the group's last product.
			if (list != null && !list.isEmpty() && !cartProductHouseMap.isEmpty()) {
				String productId = list.get(childPosition).getId();
				String houseId = cartProductHouseMap.get(productId);
				
				Log.d(TAG, "[getChildView] current child productId = "+ productId);
				Log.d(TAG, "[getChildView] current child houseId = " + houseId);
				
				String nextProductId = null;
				// Get next product id
				int nextPos = childPosition + 1;
				if (nextPos < list.size()) {
					nextProductId = list.get(nextPos).getId();
				}
				// For the last product nextProductId stays null, and the isEmpty check below then
				// takes the visible branch.
				String nextHouseId = cartProductHouseMap.get(nextProductId);
				
				Log.d(TAG, "[getChildView] next child productId = "+ nextProductId);
				Log.d(TAG, "[getChildView] next child houseId = " + nextHouseId);
				
				if (!TextUtils.isEmpty(nextProductId)) {
					if (nextHouseId.equalsIgnoreCase(houseId)) {
						// Just paid one deliver cost
						Log.d(TAG, "[getChildView] HIDE deliver method layout");
						deliverLayout.setVisibility(View.GONE);
					} else {
						Log.d(TAG, "[getChildView] SHOW deliver method layout");
						deliverLayout.setVisibility(View.VISIBLE);
					}
				} else {
					deliverLayout.setVisibility(View.VISIBLE);
				}
			}
			
			CartProductInfo productInfo = list.get(childPosition);
			org.holoeverywhere.widget.TextView productTitle = (org.holoeverywhere.widget.TextView) childView.findViewById(R.id.thanks_product_title);
			productTitle.setText(productInfo.getProductName());
			TextView productQty = (TextView) childView.findViewById(R.id.thanks_quantitiy_count);
			productQty.setText(String.valueOf(productInfo.getQty()));
			
			// If deliverLayout VISIBLE, fill in data
			if (deliverLayout.getVisibility() == View.VISIBLE) {
				HashMap<String, ShippingDeliverInfo> mCartCostMap = CartDataMgr.getInstance().getCartCostMap();
				Log.d(TAG, "[getChildView] mCartCostMap = " + mCartCostMap);
				Log.d(TAG, "[getChildView] productInfo = " + productInfo);
				ShippingDeliverInfo choosedDeliverInfo = mCartCostMap.get(productInfo.getId());
				Log.d(TAG, "[getChildView] choosedDeliverInfo = " + choosedDeliverInfo);
				List<ShippingDeliverInfo> deliverInfoslist = CartDataMgr.getInstance().getDeliverMap().get(productInfo.getId());
				ArrayList<String> deliverStrList = new ArrayList<String>();
	
				// Initialize default choose position to 0
				int choosePos = 0;
				int tempPos = 0;
				for (ShippingDeliverInfo deliverInfo : deliverInfoslist) {
					String method = deliverInfo.getRateMethod();
					String price = deliverInfo.getRatePrice();
					// Each entry is the method name directly followed by the formatted price.
					String formatPrice = Utils.formatToCurrentStr(price);
					deliverStrList.add(method + formatPrice);
	
					if (choosedDeliverInfo != null && choosedDeliverInfo.getRateMethod().equalsIgnoreCase(method)) {
						choosePos = tempPos;
						continue;
					}
					tempPos++;
				}
	
				TextView deliverValue = (TextView) childView.findViewById(R.id.thanks_product_deliver_method_content);
				deliverValue.setText(deliverStrList.get(choosePos));
			}
			

			// The tag is set before execute so the task's onPostExecute can recognise itself as
			// this view's newest loader.
			ImageView productThumb = (ImageView) childView.findViewById(R.id.thanks_product_img);
			ImageLoadTask task = new ImageLoadTask(productThumb, productInfo.getProductThumbnail());
			productThumb.setTag(task);
			task.execute();
			
			return childView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Empty when the group list is empty, whatever the children hold.
		 */
		@Override
		public boolean isEmpty() {
			return CartDataMgr.getInstance().getGroupList().isEmpty();
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}
	}
}
