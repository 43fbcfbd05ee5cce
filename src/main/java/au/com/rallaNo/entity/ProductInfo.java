/*
 * Holds one deal's fields through paired getters and setters, with no checks or logic of its own.
 * A caller fills it and the details screen reads it back.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;

/**
 * A deal as its details screen shows it. Plain holder: fields not set stay null or 0.
 */
public class ProductInfo {

	private String detailId;
	private String detailName;
	private String detailType;
	private String description;
	/**
	 * The price is kept as a string, like priceText and specialPriceText, so nothing here parses
	 * or checks it as a number.
	 */
	private String price;
	private String priceText;
	private String specialPriceText;
	private String formurl;
	private String websiteUrl;
	private String externalWebUrl;
	private String thumb;
	/**
	 * stock, rating and numberRatings default to 0 when never set, so a 0 cannot tell "none" apart
	 * from "not given".
	 */
	private int stock;
	private int rating;
	private int numberRatings;
	/**
	 * isFavorite and hasBrochure are plain ints passed through unchanged; this class gives no
	 * meaning to their values.
	 */
	private int isFavorite;
	private int hasBrochure;
	/**
	 * The list is stored and returned as the same reference, so a caller that changes the list it
	 * gets back also changes this holder's images.
	 */
	private ArrayList<String> images;

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public String getDetailName() {
		return detailName;
	}

	public void setDetailName(String detailName) {
		this.detailName = detailName;
	}

	public String getDetailType() {
		return detailType;
	}

	public void setDetailType(String detailType) {
		this.detailType = detailType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

	public String getSpecialPriceText() {
		return specialPriceText;
	}

	public void setSpecialPriceText(String specialPriceText) {
		this.specialPriceText = specialPriceText;
	}

	public String getFormurl() {
		return formurl;
	}

	public void setFormurl(String formurl) {
		this.formurl = formurl;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public String getExternalWebUrl() {
		return externalWebUrl;
	}

	public void setExternalWebUrl(String externalWebUrl) {
		this.externalWebUrl = externalWebUrl;
	}

	public String getThumb() {
		return thumb;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getNumberRatings() {
		return numberRatings;
	}

	public void setNumberRatings(int numberRatings) {
		this.numberRatings = numberRatings;
	}

	public int getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(int isFavorite) {
		this.isFavorite = isFavorite;
	}

	public int getHasBrochure() {
		return hasBrochure;
	}

	public void setHasBrochure(int hasBrochure) {
		this.hasBrochure = hasBrochure;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}
}
