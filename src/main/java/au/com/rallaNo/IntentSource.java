/*
 * Declares a package-private enum of four constants naming intent sources, including NONE.
 */
package au.com.rallaNo;

enum IntentSource { 
	NATIVE_APP_INTENT, 
	PRODUCT_SEARCH_LINK, 
	ZXING_LINK, 
	NONE 
}
