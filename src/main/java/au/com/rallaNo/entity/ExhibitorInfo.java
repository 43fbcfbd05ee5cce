/*
 * Mutable exhibitor record with getters and setters for identity, stand, map position and map id,
 * contact details, images and several flag fields. Map coordinates are strings and the flags are
 * ints rather than booleans, so callers convert and read them. toString gives a one-line text
 * form.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;

public class ExhibitorInfo {

	private String exhibitorId;
	private String exhibitorStand;
	private String exhibitorName;
	private String exhibitorMapX;
	private String exhibitorMapY;
	private String description;
	private String phone;
	private String websiteUrl;
	/**
	 * The flags are held as int with no range check, so any value is stored as given.
	 */
	private int isPremium;
	private int isFavorite;
	private int brochure;

	/**
	 * Like the other flags, these are 0 in a new object until set.
	 */
	private int isAcceptingNewsletter;
	private int isSubscribedToNewsletter;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Reads mapId, which is declared further down; the accessor names say ExhibitorMapId but the
	 * field is mapId.
	 */
	public String getExhibitorMapId() {
		return mapId;
	}

	public void setExhibitorMapId(String mapId) {
		this.mapId = mapId;
	}

	private String mapId;

	/**
	 * Starts as an empty list, so getExhibitorImages returns a non-null list on a new object;
	 * setExhibitorImages can replace it with any list, including null.
	 */
	private ArrayList<String> exhibitorImages = new ArrayList<String>();

	public String getExhibitorId() {
		return exhibitorId;
	}

	public void setExhibitorId(String exhibitorId) {
		this.exhibitorId = exhibitorId;
	}

	public String getExhibitorStand() {
		return exhibitorStand;
	}

	public void setExhibitorStand(String exhibitorStand) {
		this.exhibitorStand = exhibitorStand;
	}

	public String getExhibitorName() {
		return exhibitorName;
	}

	public void setExhibitorName(String exhibitorName) {
		this.exhibitorName = exhibitorName;
	}

	public String getExhibitorMapX() {
		return exhibitorMapX;
	}

	public void setExhibitorMapX(String exhibitorMapX) {
		this.exhibitorMapX = exhibitorMapX;
	}

	public String getExhibitorMapY() {
		return exhibitorMapY;
	}

	public void setExhibitorMapY(String exhibitorMapY) {
		this.exhibitorMapY = exhibitorMapY;
	}

	/**
	 * Returns the stored list, not a copy, so adding to it changes this exhibitor's images.
	 */
	public ArrayList<String> getExhibitorImages() {
		return exhibitorImages;
	}

	public void setExhibitorImages(ArrayList<String> exhibitorImages) {
		this.exhibitorImages = exhibitorImages;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public int getIsPremium() {
		return isPremium;
	}

	public void setIsPremium(int isPremium) {
		this.isPremium = isPremium;
	}

	public int getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}

	public int getBrochure() {
		return brochure;
	}

	public void setBrochure(int brochure) {
		this.brochure = brochure;
	}

	public int getIsAcceptingNewsletter() {
		return isAcceptingNewsletter;
	}

	public void setIsAcceptingNewsletter(int isAcceptingNewsletter) {
		this.isAcceptingNewsletter = isAcceptingNewsletter;
	}

	public int getIsSubscribedToNewsletter() {
		return isSubscribedToNewsletter;
	}

	public void setIsSubscribedToNewsletter(int isSubscribedToNewsletter) {
		this.isSubscribedToNewsletter = isSubscribedToNewsletter;
	}

	/**
	 * Leaves out phone and mapId, and prints null fields as the text null; images print through
	 * ArrayList.toString, for example [a.jpg, b.jpg].
	 */
	@Override
	public String toString() {
		return "ExhibitorInfo{exhibitorId='" + exhibitorId
				+ "', exhibitorStand='" + exhibitorStand + "', exhibitorName='"
				+ exhibitorName + "', exhibitorMapX='" + exhibitorMapX
				+ "', exhibitorMapY='" + exhibitorMapY + "', description='"
				+ description + "', websiteUrl='" + websiteUrl + "', isPremium="
				+ isPremium + ", isFavorite=" + isFavorite + ", brochure="
				+ brochure + ", isAcceptingNewsletter=" + isAcceptingNewsletter
				+ ", isSubscribedToNewsletter=" + isSubscribedToNewsletter
				+ ", exhibitorImages=" + exhibitorImages + "}";
	}

}
