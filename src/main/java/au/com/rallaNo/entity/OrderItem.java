/*
 * Order line item that is built from one JSON object, written back to JSON and turned into display
 * text for its quantity and money amounts; the list helpers map arrays to and from these items.
 */
package au.com.rallaNo.entity;

import au.com.rallaNo.comms.JsonUtil;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem {
	public String itemId;
	public String quantity;
	public String deliveryOption;
	public String lineCost;
	public String imageUrl;
	public String productName;
	public String exhibitorName;
	public String orderNum;
	public String row_total;

	/**
	 * Parses quantity as a double and truncates it, so "2.0" and "2.7" both give "2"; text that
	 * does not parse, or a null quantity, is returned unchanged.
	 */
	public String GetQuantity() {
		String result;

		try {
			double qty = Double.parseDouble(quantity.trim());
			result = String.valueOf((int) qty);
		} catch (Exception e) {
			result = quantity;
		}

		return result;
	}

	public String GetRowTotal() {
		return Utils.FormatPrice(row_total, "$ 0.00");
	}

	public String GetLineCost() {
		return Utils.FormatPrice(lineCost, "$ 0.00");
	}

	/**
	 * orderNum comes from the enclosing order rather than from the item JSON.
	 */
	public static OrderItem GetInstance(JSONObject jsonObject, String orderNum) {
		OrderItem instance = new OrderItem();

		instance.itemId = JsonUtil.GetString(jsonObject, "itemId");
		instance.quantity = JsonUtil.GetString(jsonObject, "quantity");
		instance.deliveryOption = JsonUtil.GetString(jsonObject, "deliveryOption");
		instance.lineCost = JsonUtil.GetString(jsonObject, "lineCost");
		instance.imageUrl = JsonUtil.GetString(jsonObject, "imageUrl");
		instance.productName = JsonUtil.GetString(jsonObject, "productName");
		instance.exhibitorName = JsonUtil.GetString(jsonObject, "exhibitorName");
		instance.orderNum = orderNum;
		instance.row_total = JsonUtil.GetString(jsonObject, "row_total");

		return instance;
	}

	/**
	 * orderNum is not written, since GetInstance takes it from the enclosing order; null fields
	 * are left out by org.json.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("itemId", this.itemId);
			jsonObject.put("quantity", this.quantity);
			jsonObject.put("deliveryOption", this.deliveryOption);
			jsonObject.put("lineCost", this.lineCost);
			jsonObject.put("imageUrl", this.imageUrl);
			jsonObject.put("productName", this.productName);
			jsonObject.put("exhibitorName", this.exhibitorName);
			jsonObject.put("row_total", this.row_total);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Elements for which JsonUtil.GetJsonObject gives null are skipped, so the result can be
	 * shorter than the array.
	 */
	public static ArrayList<OrderItem> GetArrayList(JSONArray jsonArray, String orderNum) {
		ArrayList<OrderItem> arr = new ArrayList<OrderItem>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = JsonUtil.GetJsonObject(jsonArray, i);
			if (jsonObject != null) {
				OrderItem item = OrderItem.GetInstance(jsonObject, orderNum);
				if (item != null)
					arr.add(item);
			}
		}

		return arr;
	}

	public static JSONArray ToJsonArray(ArrayList<OrderItem> list) {
		JSONArray array = new JSONArray();
		for (OrderItem item : list) {
			array.put(item.toJsonObject());
		}

		return array;
	}
}
