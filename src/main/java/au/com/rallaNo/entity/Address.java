/*
 * Plain address record that converts to and from an org.json JSONObject, using the same five key
 * names both ways so toJsonObject output can be read back by GetInstance.
 */
package au.com.rallaNo.entity;

import au.com.rallaNo.comms.JsonUtil;

import org.json.JSONObject;

public class Address {
	public String address;
	public String suburb;
	public String postCode;
	public String state;
	public String countryShortCode;

	/**
	 * In org.json, putting a null value removes the key, so unset fields are missing from the
	 * output rather than null; any exception is printed and the partly filled object is still
	 * returned.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("address", this.address);
			jsonObject.put("suburb", this.suburb);
			jsonObject.put("postCode", this.postCode);
			jsonObject.put("state", this.state);
			jsonObject.put("countryShortCode", this.countryShortCode);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static Address GetInstance(JSONObject data) {
		Address obj = new Address();
		obj.address = JsonUtil.GetString(data, "address");
		obj.suburb = JsonUtil.GetString(data, "suburb");
		obj.postCode = JsonUtil.GetString(data, "postCode");
		obj.state = JsonUtil.GetString(data, "state");
		obj.countryShortCode = JsonUtil.GetString(data, "countryShortCode");
		return obj;
	}
}
