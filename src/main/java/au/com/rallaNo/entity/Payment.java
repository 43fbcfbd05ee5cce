/*
 * Holds a payment's type and details as two strings and converts them to and from JSON under the
 * same two keys.
 */
package au.com.rallaNo.entity;

import au.com.rallaNo.comms.JsonUtil;

import org.json.JSONObject;

public class Payment {
    public String paymentType;
    public String paymentDetails;

    public static Payment GetInstance(JSONObject json) {
        Payment p = new Payment();
        p.paymentType = JsonUtil.GetString(json, "paymentType");
        p.paymentDetails = JsonUtil.GetString(json, "paymentDetails");

        return p;
    }

    public JSONObject toJsonObject(){
        JSONObject json = new JSONObject();
        // Any exception from put is printed, and the object built so far is still returned.
        try {
            json.put("paymentType",paymentType);
            json.put("paymentDetails",paymentDetails);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
