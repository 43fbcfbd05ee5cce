/*
 * Parses an order response into the order's fields, addresses, payment, items, discount rules and
 * per-exhibitor subtotals, and writes most of them back to JSON. Each top-level section of the
 * input is optional: a missing one leaves its field null or at its empty default. Money fields are
 * kept as the received strings and formatted only when a GetX method is called.
 */
package au.com.rallaNo.entity;

import au.com.rallaNo.comms.JsonUtil;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {
	/**
	 * Pattern passed to Utils.FormatPrice by every money getter in this class.
	 */
	private static final String PRICE_FORMAT = "$ 0.00";

	public String ordNum;
	public String orderState;
	public String orderDate;
	public String subTotal;
	public String gst;
	public String deliveryCost;
	public String totalCost;
	public String shippingType;
	public String trackingNo;
	public String discountAmount;

	public Address deliveryAddress;
	public Address billingAddress;
	public Payment pay;
	public ArrayList<OrderItem> orderItems;

	// Discount Info List
	public ArrayList<java.util.Map<String, String>> arrayList_discount_info = new ArrayList<java.util.Map<String, String>>();

	// key : exhibitor Name, value : subtotal
	public HashMap<String, String> mExhibitorSubtotalMap = new HashMap<String, String>();

	public String GetSubTotal() {
		return Utils.FormatPrice(subTotal, PRICE_FORMAT);
	}

	public String GetGst() {
		return Utils.FormatPrice(gst, PRICE_FORMAT);
	}

	public String GetDeliveryCost() {
		return Utils.FormatPrice(deliveryCost, PRICE_FORMAT);
	}

	public String GetTotalCost() {
		return Utils.FormatPrice(totalCost, PRICE_FORMAT);
	}

	/**
	 * Reads the order number before the items so that each OrderItem is given it; when the order
	 * section is absent, ordNum and every item's orderNum are null.
	 */
	public static OrderInfo GetInstance(JSONObject jsonObject) {
		OrderInfo instance = new OrderInfo();

		JSONObject order = JsonUtil.GetJsonObject(jsonObject, "order");
		if (order != null) {
			instance.ordNum = JsonUtil.GetString(order, "number");
			instance.orderState = JsonUtil.GetString(order, "orderStatus");
			instance.orderDate = JsonUtil.GetString(order, "orderDate");
			instance.subTotal = JsonUtil.GetString(order, "subtotal");
			instance.gst = JsonUtil.GetString(order, "gst");
			instance.deliveryCost = JsonUtil.GetString(order, "deliveryCost");
			instance.totalCost = JsonUtil.GetString(order, "totalCost");
			instance.shippingType = JsonUtil.GetString(order, "shippingType");
			instance.trackingNo = JsonUtil.GetString(order, "trackingNo");
			instance.discountAmount = JsonUtil.GetString(order, "discountAmount");
		}

		JSONObject delivery = JsonUtil.GetJsonObject(jsonObject, "deliveryAddress");
		if (delivery != null)
			instance.deliveryAddress = Address.GetInstance(delivery);

		JSONObject bill = JsonUtil.GetJsonObject(jsonObject, "billingAddress");
		if (bill != null)
			instance.billingAddress = Address.GetInstance(bill);

		JSONObject pay = JsonUtil.GetJsonObject(jsonObject, "payment");
		if (pay != null)
			instance.pay = Payment.GetInstance(pay);

		JSONArray items = JsonUtil.GetJsonArray(jsonObject, "orderItems");
		if (items != null) {
			instance.orderItems = OrderItem.GetArrayList(items, instance.ordNum);
		}

		// Save the Discount Info List
		JSONArray jArray_discount_info = JsonUtil.GetJsonArray(jsonObject, "discount");
		// When discount is absent, the empty list set at construction stays. An entry lacking
		// rule_label or rule_discount throws JSONException, which is printed, and the entry is
		// skipped, so the list may be shorter than the array.
		if (jArray_discount_info != null) {
			ArrayList<java.util.Map<String, String>> arrayList_discount_info = new ArrayList<java.util.Map<String, String>>();

			arrayList_discount_info.clear();

			for (int i = 0; i < jArray_discount_info.length(); i++) {
				try {
					String rule_label = ((JSONObject) jArray_discount_info.get(i)).getString("rule_label");
					String rule_discount = ((JSONObject) jArray_discount_info.get(i)).getString("rule_discount");

					java.util.Map<String, String> map = new HashMap<String, String>();
					map.put("rule_label", rule_label);
					map.put("rule_discount", rule_discount);

					arrayList_discount_info.add(map);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			instance.arrayList_discount_info = arrayList_discount_info;
		}

		// Save the ExhibitorSubtotal List
		JSONArray jArrayExhibitors = JsonUtil.GetJsonArray(jsonObject, "exhibitors");
		// Duplicate exhibitorName entries keep the subtotal of the last one: two entries named A
		// with 10 and 15 leave A mapped to 15. An entry missing either key is printed and skipped.
		HashMap<String, String> mExhibitorSubtotalMap = new HashMap<String, String>();

		if (jArrayExhibitors != null) {

			for (int i = 0; i < jArrayExhibitors.length(); i++) {
				try {
					JSONObject jObjExhibitor = (JSONObject) jArrayExhibitors.get(i);

					mExhibitorSubtotalMap.put(jObjExhibitor.getString("exhibitorName"), jObjExhibitor.getString("subtotal"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			instance.mExhibitorSubtotalMap = mExhibitorSubtotalMap;
		}

		return instance;
	}

	/**
	 * Rebuilds the input shape: the order block is always written, while items, addresses and
	 * payment are written only when present. org.json drops a key whose value is null, so unset
	 * order fields are left out rather than written as null. Any failure is printed and the object
	 * built so far is returned.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			JSONObject order = new JSONObject();
			order.put("number", this.ordNum);
			order.put("orderStatus", this.orderState);
			order.put("orderDate", this.orderDate);
			order.put("subtotal", this.subTotal);
			order.put("gst", this.gst);
			order.put("deliveryCost", this.deliveryCost);
			order.put("totalCost", this.totalCost);
			order.put("shippingType", this.shippingType);
			order.put("trackingNo", this.trackingNo);
			order.put("discountAmount", this.discountAmount);
			jsonObject.put("order", order);

			if (orderItems != null)
				jsonObject.put("orderItems", OrderItem.ToJsonArray(orderItems));

			if (deliveryAddress != null)
				jsonObject.put("deliveryAddress", deliveryAddress.toJsonObject());
			if (billingAddress != null)
				jsonObject.put("billingAddress", billingAddress.toJsonObject());
			if (pay != null)
				jsonObject.put("payment", pay.toJsonObject());

			// The discount list starts non-null, so it is written even when empty, as an empty
			// array.
			if (this.arrayList_discount_info != null) {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < this.arrayList_discount_info.size(); i++) {
					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("rule_label", arrayList_discount_info.get(i).get("rule_label"));
					jsonObject2.put("rule_discount", arrayList_discount_info.get(i).get("rule_discount"));
					jsonArray.put(jsonObject2);
				}
				jsonObject.put("discount", jsonArray);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}
}
