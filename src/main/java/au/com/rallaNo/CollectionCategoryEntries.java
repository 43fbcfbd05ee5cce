package au.com.rallaNo;

import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The collection categories and the image sizes the server offers per screen density ("mdpi" to
 * "xxxhdpi"). The selected size is the path segment put before an image's file name.
 */
public class CollectionCategoryEntries {

	private ArrayList<Category> mCategoryList = new ArrayList<Category>();
	private HashMap<String, String> mImgSizes = new HashMap<String, String>();
	private String mSelectedImgSize;

	public ArrayList<Category> getCategoryList() {
		return mCategoryList;
	}

	public HashMap<String, String> getImgSizes() {
		return mImgSizes;
	}

	public String getSelectedImgSize() {
		return mSelectedImgSize;
	}

	/**
	 * Picks the image size for the screen density, in dots per inch.
	 */
	public void setSelectedImgSize(int densityDpi) {
		String density;
		if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			density = "mdpi";
		} else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			density = "hdpi";
		} else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
			density = "xhdpi";
		} else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) {
			density = "xxhdpi";
		} else {
			density = "xxxhdpi";
		}
		mSelectedImgSize = mImgSizes.get(density);
	}

	public static class Category {
		private String mId;
		private String mName;
		private String mUrl;
		private int mOrder;

		public String getId() {
			return mId;
		}

		public void setId(String id) {
			mId = id;
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public void setOrder(int order) {
			mOrder = order;
		}
	}
}
