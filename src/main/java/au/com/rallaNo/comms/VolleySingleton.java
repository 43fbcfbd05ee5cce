/*
 * getInstance builds the single instance on its first call, under the class lock, and returns that
 * same object afterwards. Every caller therefore shares one request queue and one image loader,
 * and the loader's bitmap cache sits on that shared queue.
 */
package au.com.rallaNo.comms;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader for the whole app, with decoded images kept in a small
 * memory cache.
 */
public class VolleySingleton {

	private static final int CACHE_ENTRIES = 20;

	private static VolleySingleton instance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	private VolleySingleton(Context context) {
		// The queue is built from the application context, so it never holds on to the context of
		// the screen that first called.
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// sizeOf is not overridden, so each bitmap counts as one entry whatever its size;
			// putting a twenty-first URL evicts the least recently used one.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_ENTRIES);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		// Only the first caller's context is used; the contexts of later calls are ignored.
		if (instance == null)
			instance = new VolleySingleton(context);
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
