/*
 * Holds one postcode match's fields as strings through getters and setters, with no checks. Being
 * Serializable, it can be passed in a Bundle or an Intent extra.
 */
package au.com.rallaNo.entity;

import java.io.Serializable;

/**
 * A delivery address candidate for a postcode, as the shipping quote uses it.
 */
public class ShippingAddressInfo implements Serializable {

	private String postcode;
	/**
	 * The underscore carries into the accessor names getRegion_id and setRegion_id, so callers
	 * must use that spelling.
	 */
	private String region_id;
	private String city;
	private String state;
	private String fulltext;

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getRegion_id() {
		return region_id;
	}

	public void setRegion_id(String region_id) {
		this.region_id = region_id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getFulltext() {
		return fulltext;
	}

	public void setFulltext(String fulltext) {
		this.fulltext = fulltext;
	}
}
