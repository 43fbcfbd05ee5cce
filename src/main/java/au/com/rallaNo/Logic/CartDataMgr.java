/*
 * Keeps one shared, in-memory copy of shopping cart state: the flat product list, products grouped
 * by exhibitor, house ids, shipping addresses, the delivery options and the chosen option for each
 * product, exhibitor subtotals and downloaded product images. Callers reach it through
 * getInstance(), fill each structure with its add method and reset it with its clear method. Each
 * getter returns the live collection, not a copy, so any change a caller makes to it is seen by
 * every other caller. Nothing here links the structures to one another; keeping them consistent is
 * left to callers.
 */
package au.com.rallaNo.Logic;

import android.graphics.Bitmap;

import au.com.rallaNo.entity.CartProductInfo;
import au.com.rallaNo.entity.ExhibitorInfo;
import au.com.rallaNo.entity.ShippingAddressInfo;
import au.com.rallaNo.entity.ShippingDeliverInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/*
 * Singleton Data Manager to manage shopping cart data
 */
public class CartDataMgr {

	// Singleton
	private static final CartDataMgr INSTANCE = new CartDataMgr();

	// Shopping cart data structure as a list
	private ArrayList<CartProductInfo> mCartProductList = new ArrayList<CartProductInfo>();
	// Shopping cart data structure as a extended list
	private ArrayList<ExhibitorInfo> mCartGroupList = new ArrayList<ExhibitorInfo>();
	// House id list
	private ArrayList<String> mCartHouseList = new ArrayList<String>();
	// Shipping Address data structure
	private ArrayList<ShippingAddressInfo> mCartShippingAddressList = new ArrayList<ShippingAddressInfo>();
	
	// Shopping cart data structure for extended list
	private HashMap<String, List<CartProductInfo>> mCartChildMap = new HashMap<String, List<CartProductInfo>>();
	// Shipping cost data structure
	private HashMap<String, List<ShippingDeliverInfo>> mCartDeliverMap = new HashMap<String, List<ShippingDeliverInfo>>();
	// Selected Shipping cost data structure
	private HashMap<String, ShippingDeliverInfo> mCartCostMap = new HashMap<String, ShippingDeliverInfo>();
	// Product to House mapping
	private HashMap<String, String> mCartProductHouseMap = new HashMap<String, String>();
	
	/**
	 * Subtotals are keyed by exhibitor name and kept as strings, so any arithmetic on them needs
	 * parsing first.
	 */
	private HashMap<String, String> mExhibitorSubtotalMap = new HashMap<String, String>();

	// Product image cache
    private LinkedHashMap<String, Bitmap> mBitmapCacheMap = new LinkedHashMap<String, Bitmap>(20);

	public static CartDataMgr getInstance() {
		return INSTANCE;
	}

	/**
	 * The private constructor means the shared instance is the only one.
	 */
	private CartDataMgr() {
	}

	/**
	 * Returns the live list; adding or removing through it changes the shared cart.
	 */
	public ArrayList<CartProductInfo> getProductList() {
		return mCartProductList;
	}

	public void addToProductList(CartProductInfo cartProductInfo) {
		mCartProductList.add(cartProductInfo);
	}

	public void clearProductList() {
		mCartProductList.clear();
	}
	
	public ArrayList<String> getHouseList() {
		return mCartHouseList;
	}

	/**
	 * Lists do not check for duplicates, so adding the same house id twice stores it twice.
	 */
	public void addHouseList(String houseId) {
		mCartHouseList.add(houseId);
	}

	public void clearHouseList() {
		mCartHouseList.clear();
	}

	public ArrayList<ShippingAddressInfo> getShippingAddressList() {
		return mCartShippingAddressList;
	}

	public void addShippingAddress(ShippingAddressInfo addressInfo) {
		mCartShippingAddressList.add(addressInfo);
	}

	public void clearShippingAddressList() {
		mCartShippingAddressList.clear();
	}

	
	public HashMap<String, ShippingDeliverInfo> getCartCostMap() {
		return mCartCostMap;
	}
	
	/**
	 * Keyed by product id; a second call for the same product replaces the earlier selection.
	 */
	public void setCartCostMap(String productId, ShippingDeliverInfo deliverInfo) {
		mCartCostMap.put(productId, deliverInfo);
	}

	public void clearCartCostMap() {
		mCartCostMap.clear();
	}

	
	
	public ArrayList<ExhibitorInfo> getGroupList() {
		return mCartGroupList;
	}

	public void addToGroupList(ExhibitorInfo exhibitorInfo) {
		mCartGroupList.add(exhibitorInfo);
	}

	public void clearGroupList() {
		mCartGroupList.clear();
	}
	
	public HashMap<String, List<CartProductInfo>> getChildProductMap() {
		return mCartChildMap;
	}
	
	/**
	 * A later call with the same exhibitor stand replaces that stand's whole child list.
	 */
	public void addChildProductMap(String exhibitorStand, List<CartProductInfo> childList) {
		mCartChildMap.put(exhibitorStand, childList);
	}
	
	public void clearChildProductMap() {
		mCartChildMap.clear();
	}
	
	public HashMap<String, String> getProductHouseMap() {
		return mCartProductHouseMap;
	}
	
	/**
	 * Each product maps to a single house; calling again for a product overwrites its house id.
	 */
	public void addProductHouse(String productId, String houseId) {
		mCartProductHouseMap.put(productId, houseId);
	}
	
	public void clearProductHouseMap() {
		mCartProductHouseMap.clear();
	}
	
	
	public HashMap<String, List<ShippingDeliverInfo>> getDeliverMap() {
		return mCartDeliverMap;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show up in
	 * the map.
	 */
	public void addDeliverInfo(String productId, ArrayList<ShippingDeliverInfo> shippingDeliverInfos) {
		mCartDeliverMap.put(productId, shippingDeliverInfos);
	}

	public void clearDeliverMap() {
		mCartDeliverMap.clear();
	}


	public HashMap<String, String> getExhibitorSubtotalMap() {
		return mExhibitorSubtotalMap;
	}
	
	public void addExhibitorSubtotalMap(String exhibitorName, String subtotal) {
		mExhibitorSubtotalMap.put(exhibitorName, subtotal);
	}

	public void clearExhibitorSubtotalMap() {
		mExhibitorSubtotalMap.clear();
	}

	
	
	public LinkedHashMap<String, Bitmap> getBitmapCacheMap() {
		return mBitmapCacheMap;
	}
	
	/**
	 * An existing entry for the same URL is replaced, and its position in the map stays where it
	 * was.
	 */
	public void addBitmapCache(String imgUrl, Bitmap bitmap) {
		mBitmapCacheMap.put(imgUrl, bitmap);
	}
	
	public void clearBitmapCache() {
		mBitmapCacheMap.clear();
	}
}
