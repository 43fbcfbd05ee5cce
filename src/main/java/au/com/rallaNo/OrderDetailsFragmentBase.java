/*
 * Shows one order's details in a list: a header with order number, status and date, the order
 * items as rows, and a footer with cost, shipping and payment panels. onCreateView inflates the
 * layouts and caches every widget reference. onViewCreated then reads the "JSON_ORDER" argument,
 * builds an OrderInfo from it, fills the widgets through renderContent and wires the panel toggles
 * through initEvents. Each footer panel folds and unfolds with an animated height change from
 * expand and collapse, and its arrow icon tracks the state. The widgets must be found in
 * onCreateView before onViewCreated runs, since renderContent uses them directly.
 */
package au.com.rallaNo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import au.com.rallaNo.entity.OrderInfo;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONObject;

public class OrderDetailsFragmentBase extends Fragment {
	/*
	 * properties
	 */
	// products details panel
	private View prodDetailPanel;
	private ImageView iconProdDetail;
	private ListView listOrderItems;
	
	// order product summary panel
	private TextView txtOrderNum;	
	private TextView txtStatus;
	private TextView txtOrdDate;
	
	// cost panel
	private View costPanel;
	private View layoutCostContainer;
	private TextView txtSubtotal;	
	private TextView txtGst;
	private TextView txtDeliveryCost;
	private TextView txtTotal;
	private ImageView iconCost;
	
	// shipping panel
	private View shipPanel;
	private View layoutShipContainer;
	private TextView txtType;
	private TextView txtDeliveryAddr;
	private TextView txtDeliveryAddr2;	
	private ImageView iconShip;
	
	// payment panel
	private View payPanel;
	private View layoutPayContainer;
	private TextView txtPayType;
	private TextView txtBillAddr;
	private TextView txtBillAddr2;
	private ImageView iconPay;
	
	private Button btnContactExhibitor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is not attached to the container here because the fragment framework attaches
		// the returned view itself.
		View view = inflater.inflate(R.layout.fragment_order_details, container, false);
		listOrderItems = (ListView)view.findViewById(R.id.listOrderItems);
		
		// Header
		View header = inflater.inflate(R.layout.fragment_order_details_header, null);
		txtOrderNum = (TextView)header.findViewById(R.id.txtOrdNum);
		txtStatus = (TextView)header.findViewById(R.id.txtStatus);
		txtOrdDate = (TextView)header.findViewById(R.id.txtOrdDate);
		prodDetailPanel = header.findViewById(R.id.ProdDetailPanel);
		iconProdDetail = (ImageView)header.findViewById(R.id.iconProdDetail);
		
		// Footer
		View footer = inflater.inflate(R.layout.fragment_order_details_footer,  null);
		// cost panel footer	
		txtSubtotal = (TextView)footer.findViewById(R.id.txtSubtotal);
		txtGst = (TextView)footer.findViewById(R.id.txtGst);
		txtDeliveryCost = (TextView)footer.findViewById(R.id.txtDeliveryCost);
		txtTotal = (TextView)footer.findViewById(R.id.txtTotal);
		// shipping panel footer
		txtType = (TextView)footer.findViewById(R.id.txtType);
		txtDeliveryAddr = (TextView)footer.findViewById(R.id.txtDeliveryAddr);
		// payment panel footer
		txtPayType = (TextView)footer.findViewById(R.id.txtPayType);
		txtBillAddr = (TextView)footer.findViewById(R.id.txtBillAddr);
		
		txtDeliveryAddr2 = (TextView)footer.findViewById(R.id.txtDeliveryAddr2);
		txtBillAddr2 = (TextView)footer.findViewById(R.id.txtBillAddr2);
		
		costPanel = footer.findViewById(R.id.CostPanel); 
		iconCost = (ImageView)footer.findViewById(R.id.iconCost);
		layoutCostContainer = footer.findViewById(R.id.layoutCostContainer);
		shipPanel = footer.findViewById(R.id.shipPanel);
		iconShip = (ImageView)footer.findViewById(R.id.iconShip);
		layoutShipContainer = footer.findViewById(R.id.layoutShipContainer);
		payPanel = footer.findViewById(R.id.payPanel);
		iconPay = (ImageView)footer.findViewById(R.id.iconPay);
		layoutPayContainer = footer.findViewById(R.id.layoutPayContainer);
		
		// adding footer and header to listView
		listOrderItems.addHeaderView(header);
		// Header and footer are added before renderContent sets the adapter, because older
		// ListView versions reject header views added after setAdapter.
		listOrderItems.addFooterView(footer);
		
		return view;
	}
	
	@Override
	public void onViewCreated (View view) {
		super.onViewCreated(view);
		((MainFragmentActivity) getActivity()).setActionBarTitle("Order Details");
		((MainFragmentActivity) getActivity()).setActionBarHomeButton(true);
		((MainFragmentActivity) getActivity()).hideExtraButtons();
		
		// initial control
		Bundle bun = getArguments();
		// Without arguments or without this key, nothing is rendered and no click listeners are
		// set, so the panels cannot be toggled.
		if (bun != null && bun.containsKey("JSON_ORDER")) {
			// retrieve the passed object
			OrderInfo order = null;
			
			try {
				// deserialise order
				JSONObject orderJson = new JSONObject(bun.getString("JSON_ORDER"));
				order = OrderInfo.GetInstance(orderJson);
			} catch(Exception e) {
				// A parse failure is only logged. The order stays null, so renderContent changes
				// nothing, but initEvents still runs.
				e.printStackTrace();
			}
			// render content using passed object
			renderContent(order);
			initEvents();
		}
	}
	
	/**
	 * Render order data
	 * @param order
	 */
	private void renderContent(OrderInfo order) {
		// A null order leaves every widget with the text from its layout.
		if (order != null) {
			txtOrderNum.setText(order.ordNum);
			txtDeliveryCost.setText(order.GetDeliveryCost());
			txtGst.setText(order.GetGst());
			txtOrdDate.setText(order.orderDate);
			txtStatus.setText(order.orderState);
			txtSubtotal.setText(order.GetSubTotal());
			txtTotal.setText(order.GetTotalCost());
			txtType.setText(order.shippingType);
			
			// Payment type, both addresses and the item list are each skipped when null, keeping
			// the layout text for that part.
			if (order.pay != null) {
				txtPayType.setText(order.pay.paymentType);
			}
			
			if (order.billingAddress != null) {
				txtBillAddr.setText(order.billingAddress.address);
				// The second address line joins suburb, state and postcode with single spaces.
				txtBillAddr2.setText(String.format("%s %s %s", order.billingAddress.suburb, order.billingAddress.state, order.billingAddress.postCode));
			}
			
			if (order.deliveryAddress != null) {
				txtDeliveryAddr.setText(order.deliveryAddress.address);
				txtDeliveryAddr2.setText(String.format("%s %s %s", order.deliveryAddress.suburb, order.deliveryAddress.state, order.deliveryAddress.postCode));
			}
			
			if (order.orderItems != null) {
				OrderDetailListAdapter adapter = new OrderDetailListAdapter(getActivity(), order.orderItems);
				listOrderItems.setAdapter(adapter);
			}	
			
			// All four icons start as up arrows, matching the expanded start state of each
			// PanelClickHandler. The product detail icon gets no handler, so it never changes.
			iconProdDetail.setImageResource(android.R.drawable.arrow_up_float);
			iconCost.setImageResource(android.R.drawable.arrow_up_float);
			iconShip.setImageResource(android.R.drawable.arrow_up_float);
			iconPay.setImageResource(android.R.drawable.arrow_up_float);
			
		}
	}
	
	/**
	 * Initial listeners for UI controls
	 */
	private void initEvents() {
		// Each handler keeps its own collapsed flag, so the three panels toggle independently. A
		// click on a panel view animates its matching container.
		costPanel.setOnClickListener(new PanelClickHandler(layoutCostContainer, iconCost));
		shipPanel.setOnClickListener(new PanelClickHandler(layoutShipContainer, iconShip));
		payPanel.setOnClickListener(new PanelClickHandler(layoutPayContainer, iconPay));
	}
	
	public static void expand(final View v) {
	    // The width is fixed to the parent's current width and the height is left unspecified.
	    // This way the measured height is the full content height even while the view is GONE.
	    v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
	            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    // The height is measured to grow the view and to set the duration at 1dp per ms, e.g. 300px at density 2.0
	    // gives 150 ms. A height below one dp truncates to 0 ms.
	    final int targtetHeight = v.getMeasuredHeight();

	    // The height is zeroed before the view is made visible, so the first frame does not draw
	    // the view at full size.
	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            // Grows linearly towards the measured height and restores WRAP_CONTENT on the last
	            // frame.
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targtetHeight * interpolatedTime);
	            // Requesting layout on every frame makes the new height take effect.
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            // Reports that the animation changes layout bounds, not just drawing.
	            return true;
	        }
	    };

    // 1dp/ms
    a.setDuration((int)(targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
    v.startAnimation(a);
	}

	public static void collapse(final View v) {
	    // Shrinks from the last measured height. For example, 300px at halfway gives 300 -
	    // (int)(300 * 0.5) = 150.
	    final int initialHeight = v.getMeasuredHeight();

	    Animation a = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            if(interpolatedTime == 1){
	                // On the last frame the view is hidden rather than set to height 0. expand
	                // later resets the height to 0 and then to WRAP_CONTENT.
	                v.setVisibility(View.GONE);
	            }else{
	                v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
	                v.requestLayout();
	            }
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };

	    // 1dp/ms
	    a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
	    // The duration follows the same rule as expand: the height in dp as milliseconds.
	    v.startAnimation(a);
	}
	
	private class PanelClickHandler implements View.OnClickListener {
		/**
		 * Starts false because renderContent shows every panel expanded with an up arrow.
		 */
		private boolean collapsed;
		private View panel;
		private ImageView imageView;
		
		public PanelClickHandler(View view, ImageView img) {
			this.panel = view;
			this.imageView = img;
		}
		
		@Override
		public void onClick(View v) {
			// The flag flips on every click, even while an animation runs. A mid-animation
			// collapse then starts from the partly grown measured height.
			if (collapsed) {
				collapsed = false;
				
				expand(panel);

				imageView.setImageResource(android.R.drawable.arrow_up_float);
			} else {
				collapsed = true;
				
				collapse(panel);

				imageView.setImageResource(android.R.drawable.arrow_down_float);
			}
		}
	}

}
