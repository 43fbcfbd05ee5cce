/*
 * Mutable cart line holding product, exhibitor, quantity and price values as strings, plus the
 * delivery choices for the line. A caller fills courierServiceList or pickStoreList, records the
 * chosen entry and sets the shipping type. PICK_COLLECT and DELIVERY are the shipping type strings
 * defined here, but the setter accepts any string. Nothing checks that the chosen entry belongs to
 * its list or that the list matches the shipping type. Accessors only store and return references.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;

public class CartProductInfo {
    private String exhibitorStand;
    private String id;
    private int qty;
    private String productPrice;
    private String productName;
    private String exhibitorName;
    private String productThumbnail;
    private ArrayList<CourierServiceEntry> courierServiceList;
    /**
     * Position of the chosen courier in courierServiceList, kept apart from
     * selectedCourierService; nothing here keeps the two in step.
     */
    private int indexOfSelectedCourier;
    /**
     * Public as well as reachable through its getter and setter, so it can also be changed
     * directly.
     */
    public CourierServiceEntry selectedCourierService;

    private ArrayList<StoreEntry> pickStoreList;
    public StoreEntry selectedPickStore;

    /**
     * Values for selectedShippingType; they are Strings, so compare them with equals.
     */
    public static final String PICK_COLLECT = "pick";
    public static final String DELIVERY = "delivery";

    private String selectedShippingType;
    /**
     * The price and the row total are strings, so any arithmetic needs the caller to parse them
     * first.
     */
    private String row_total;

    public String getRowTotal() {
        return row_total;
    }

    public void setRowTotal(String row_total) {
        this.row_total = row_total;
    }

    /**
     * Defaults to 0 until set; this class never compares it with qty.
     */
    private int minimum_sale_quantity = 0;

    public int getMinimum_sale_quantity() {
        return minimum_sale_quantity;
    }

    public void setMinimum_sale_quantity(int minimum_sale_quantity) {
        this.minimum_sale_quantity = minimum_sale_quantity;
    }

    public int getIndexOfSelectedCourier () {
        return this.indexOfSelectedCourier;
    }

    public void setIndexOfSelectedCourier (int indexOfSelectedCourier) {
        this.indexOfSelectedCourier = indexOfSelectedCourier;
    }

    public CourierServiceEntry getSelectedCourierService () {
        return this.selectedCourierService;
    }

    public void setSelectedCourierService (CourierServiceEntry selectedCourierService) {
        this.selectedCourierService = selectedCourierService;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this line; it
     * is null until set.
     */
    public ArrayList<CourierServiceEntry> getCourierServiceList () {
        return this.courierServiceList;
    }

    public void setCourierServiceList (ArrayList<CourierServiceEntry> courierServiceList) {
        this.courierServiceList = courierServiceList;
    }

    public ArrayList<StoreEntry> getPickStoreList () {
        return this.pickStoreList;
    }

    public void setPickStoreList (ArrayList<StoreEntry> pickStoreList) {
        this.pickStoreList = pickStoreList;
    }

    public StoreEntry getSelectedPickStore () {
        return this.selectedPickStore;
    }

    public void setSelectedPickStore (StoreEntry selectedPickStore) {
        this.selectedPickStore = selectedPickStore;
    }

    public String getSelectedShippingType () {
        return this.selectedShippingType;
    }

    public void setSelectedShippingType (String selectedShippingType){
        this.selectedShippingType = selectedShippingType;
    }

    /**
     * Leaves every field at its default: references are null, and qty and indexOfSelectedCourier
     * are 0.
     */
    public CartProductInfo() {
    }

    public String getExhibitorStand() {
        return exhibitorStand;
    }

    public void setExhibitorStand(String exhibitorStand) {
        this.exhibitorStand = exhibitorStand;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        this.productPrice = productPrice;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getExhibitorName() {
        return exhibitorName;
    }

    public void setExhibitorName(String exhibitorName) {
        this.exhibitorName = exhibitorName;
    }

    public String getProductThumbnail() {
        return productThumbnail;
    }

    public void setProductThumbnail(String productThumbnail) {
        this.productThumbnail = productThumbnail;
    }

    @Override
    public String toString() {
        // Covers only the product and exhibitor fields; shipping type, courier, store, row total
        // and minimum quantity are left out.
        return "CartProductInfo{" +
                "exhibitorStand='" + exhibitorStand + '\'' +
                ", id='" + id + '\'' +
                ", qty=" + qty +
                ", productPrice='" + productPrice + '\'' +
                ", productName='" + productName + '\'' +
                ", exhibitorName='" + exhibitorName + '\'' +
                ", productThumbnail='" + productThumbnail + '\'' +
                '}';
    }

    /** A courier service that can deliver this line. */
    public static class CourierServiceEntry {
    }

    /** A store where this line can be picked up. */
    public static class StoreEntry {
    }
}
