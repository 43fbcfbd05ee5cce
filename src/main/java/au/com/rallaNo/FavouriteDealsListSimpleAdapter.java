/*
 * Binds each row of the favourite deals list: it shows a price, a star for the row's favourite
 * flag and a thumbnail that comes either from a file in external storage or from a background
 * download. Tapping the star posts an add or remove request, and FavouriteResponseHandler then
 * updates the shared favourites map in Globals, the row map and the star. A row that is
 * un-favourited is removed from the list. Each thumbnail download is tied to its ImageView by a
 * DownloadedDrawable placeholder that holds the task weakly, so a recycled view can cancel a
 * download for another URL and only the view's current task sets the bitmap.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Adapter for the cells in the Favourite Deals list
 *
 */
public class FavouriteDealsListSimpleAdapter extends SimpleAdapter {
	
	/**
	 * Found in R.id.fragment_container by the second constructor only; the favourite response
	 * handler applies a result only while this fragment is added.
	 */
	Fragment mFragment;
	
	/**
	 * The same list object given to SimpleAdapter; rows are read by position, and un-favourited
	 * rows are removed from it directly before notifyDataSetChanged.
	 */
	private ArrayList<Map<String, Object>> mData;
    private Context mContext;

    private int       mResource;
    private String [] mFrom;
    private int []    mTo;
    private FragmentManager	mFragmentManager;
    private static final boolean DEBUG = false;
	private static final String TAG = FavouriteDealsListSimpleAdapter.class.getSimpleName();

	/**
	 * Leaves mFragmentManager, mFragment and the resource mapping fields unset, so the fragment
	 * check in FavouriteResponseHandler relies on the other constructor.
	 */
	public FavouriteDealsListSimpleAdapter (Context context, 
			ArrayList<Map<String, Object>> data,
            int resource, String[] from, int[] to) {
        super(context,data,resource,from,to);
        
        mData = data;
        mContext = context;
		
    }
    
    public FavouriteDealsListSimpleAdapter (Context context, 
    		ArrayList<Map<String, Object>> data,
            int resource, String[] from, int[] to,
            FragmentManager fragmentManager) {
        super(context,data,resource,from,to);
        
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mFragmentManager = fragmentManager;
        mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter has already bound the from keys to the to views; the steps below set the
        // price, star and thumbnail on that row.
        View v = super.getView(position, convertView, parent);
        
        String price = (String) mData.get(position).get("price");
        String priceText = (String) mData.get(position).get("priceText");
        TextView priceTextView = (TextView)v.findViewById(R.id.priceText);
        // A non-empty priceText wins over price, and priceText must not be null; FavouriteTaskFrag
        // stores "" when the server sends none.
        if (!priceText.equals("")) {
        	priceTextView.setText(priceText);   	
        }
        else {
        	try {
        		// Zero or negative prices are blanked: "0" shows nothing and "12.50" shows
        		// "$12.50". A price that does not parse, such as "free", shows as "$free".
        		if (Double.parseDouble(price) <= 0) price = "";
        	}
        	catch (Exception e) {
        		// Not a number: show the price as it is
        	}
            if (!price.equals("")) {
	        		priceTextView.setText("$" + price);
	        }
        	else {
        		priceTextView.setText("");
        	}
        }
        
        ImageView img = (ImageView)v.findViewById(R.id.iconImageView);
    	ProgressBar imgProgressBar = (ProgressBar)v.findViewById(R.id.itemImageProgressBar);
        
        ImageView favouriteImageView = (ImageView)v.findViewById(R.id.favouriteImageView);
        int favourite = (Integer) mData.get(position).get("isFavourite");
        // Any positive isFavourite value counts as a favourite.
        if (favourite > 0) {
            favouriteImageView.setImageResource(R.drawable.star_on);        	
        }
        else {
            favouriteImageView.setImageResource(R.drawable.star_off);        	
        }
     
        final int id = (Integer)mData.get(position).get("id");
        
        // The listener keeps the position and not the id, so it reads whichever row sits at that
        // position when tapped.
        favouriteImageView.setOnClickListener(new FavouriteOnClickListener(position));
        
        boolean needToDownloadImage = true;
        
        // Attempt to get the image from local storage
        String thumbImage = (String) mData.get(position).get("thumbImage");
        // The id-based name matches the imageFilename given to the download task, so a thumbnail
        // saved by an earlier download is found here on later bindings.
        String storedImageUrl = StorageUtilities.getAppExternalStoragePath(mContext) + id + "_thumb.png";
        Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl);
		if (bmp != null) {
			needToDownloadImage = false;			
		}
		
		if (needToDownloadImage) {
			ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();
			taskInputs.rowId = id;

			taskInputs.imgUrl = thumbImage;
			taskInputs.imageFilename = "" + id + "_thumb.png";
			// Held weakly so a running task does not keep a scrolled-away row alive.
			taskInputs.progressBarReference = new WeakReference<ProgressBar>(imgProgressBar);
	        
	        download(img, taskInputs);
		}
		else {
			// Setting a bitmap replaces any DownloadedDrawable, so an earlier task still running
			// for this recycled view fails its identity check and leaves the view alone.
			imgProgressBar.setVisibility(View.GONE);
			img.setImageBitmap(bmp);
			img.setVisibility(View.VISIBLE);
		}
		        
        return v;
    }
    
	/**
	 * Does nothing if this view is already downloading the same URL. Otherwise it attaches the
	 * placeholder that links the view to the new task before executing it, which is the link
	 * onPostExecute checks.
	 */
	public void download(ImageView imageView, ListImageDownloadTaskInputs inputs) {
        if (cancelPotentialDownload(inputs.imgUrl, imageView)) {
        	inputs.imageViewReference = new WeakReference<ImageView>(imageView);
            ListImageDownloadTask task = new ListImageDownloadTask(inputs);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute();
        }
    }
    
    /**
     * Returns true when the view has no live task, or when its task was for another or null URL
     * (that task is then cancelled). Returns false only when the same URL is already in progress.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.mInputs.imgUrl;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns null for a null view, a drawable that is not a DownloadedDrawable, or a task that
     * has already been garbage collected.
     */
    private static ListImageDownloadTask getBitmapDownloaderTask(ImageView imageView) {
	        if (imageView != null) {
	            Drawable drawable = imageView.getDrawable();
	            if (drawable instanceof DownloadedDrawable) {
	                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
	                return downloadedDrawable.getBitmapDownloaderTask();
	            }
	        }
        return null;
    }

	/**
	 * Keeps the row map object rather than its position, so the response acts on that row even if
	 * the list has shifted meanwhile.
	 */
	private class FavouriteResponseHandler extends JsonHttpResponseHandler {
		private Map<String, Object> mItem;
		private ImageView mView;
		private static final String TAG = "FavouriteResponseHandler";
		
		public FavouriteResponseHandler(int position, View view) {
			super();
			mItem = mData.get(position);
			mView = (ImageView) view;
		}
		
	    @Override
	    public void onSuccess(JSONObject response) {
	    	// If the fragment is no longer attached, the response is ignored: no UI update and no
	    	// change to the favourites state.
	    	if (mFragment.isAdded()) {
		    	int favourite = (Integer) mItem.get("isFavourite");
			    try {
			    	boolean error = response.getBoolean("error");
			    	if (!error) {
			    		// No errors
					    ProgressBar favouriteProgressBar = (ProgressBar) ((View)mView.getParent()).findViewById(R.id.favouriteProgressBar);
					    if (favouriteProgressBar != null) {
					    	favouriteProgressBar.setProgress(0);
					    	favouriteProgressBar.setVisibility(View.GONE);
					    	mView.setVisibility(View.VISIBLE);
					    }
					    // The flag read now decides the direction: a favourite row means this was
					    // a remove request.
					    if (favourite > 0) {
					    	((Map) Globals.getInstance().getMyFavourite().get(FavouriteTaskFrag.Consts.DEALS)).
					    		remove((Integer) mItem.get("id"));
					        // The row leaves both the Globals deals map and the list; its
					        // isFavourite value is not reset here.
					        mData.remove(mItem);
					        mView.setImageResource(R.drawable.star_off);
					        notifyDataSetChanged();
					    }
					    else {
					    	((Map) Globals.getInstance().getMyFavourite().get(FavouriteTaskFrag.Consts.DEALS)).
					    		put((Integer) mItem.get("id"), mItem);
					        mView.setImageResource(R.drawable.star_on);
					        mItem.put("isFavourite", 1);
					    }
			    	}
			    }
			    catch (JSONException e) {
			    	e.printStackTrace();
			    }
			    Log.e(TAG, response.toString());
	    	}
	    }
	    
	    @Override
	    public void onFailure(Throwable error) {
	    	// Delegates to the two-argument variant with null content.
	    	onFailure(error, (String) null);
	    }

	    /**
	     * Restores the star and hides the progress bar; the favourite state and the Globals map
	     * stay unchanged.
	     */
	    @Override
	    public void onFailure(Throwable error, String content) {
	        	Log.e(TAG, error.toString());
			    ProgressBar favouriteProgressBar = (ProgressBar) ((View)mView.getParent()).findViewById(R.id.favouriteProgressBar);
			    if (favouriteProgressBar != null) {
			    	favouriteProgressBar.setProgress(0);
			    	favouriteProgressBar.setVisibility(View.GONE);
			    }
			    mView.setVisibility(View.VISIBLE);
	    }
	}

	public class FavouriteOnClickListener implements View.OnClickListener {
	    private int mPosition;
	    public FavouriteOnClickListener(int position) {
	        super();
	        mPosition = position;
	    }
	
	    @Override
	    public void onClick(View v) {
	        int favourite = (Integer) mData.get(mPosition).get("isFavourite");    	
	        int id = (Integer) mData.get(mPosition).get("id");
	        
	        View containerView = (View)v.getParent();
	        // The star is swapped for the progress bar while the request is pending; both response
	        // paths swap them back.
	        ProgressBar favouriteProgressBar = (ProgressBar) containerView.findViewById(R.id.favouriteProgressBar);
	        if (favouriteProgressBar != null) {
		    	favouriteProgressBar.setProgress(1);
		    	favouriteProgressBar.setVisibility(View.VISIBLE);
		    	v.setVisibility(View.GONE);
	        }
	        
	    	// Body: eventKey, a user object with the stored email and password, and an ids array
	    	// holding this one id. If building fails partway, the partial request is still posted.
	    	JSONObject request = new JSONObject();
	        try {
				request.put("eventKey", mContext.getResources().getInteger(R.integer.event_id));
	
				SharedPreferences settings = mContext.getSharedPreferences
	            		(mContext.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
	            
	            String email = settings.getString("email", "");
	            String password = settings.getString("password", "");
	            
	            JSONObject user = new JSONObject();
	            user.put("email", email);
	            user.put("password", password);
	            request.put("user", user);
	            
	            JSONArray ids = new JSONArray();
	            ids.put(id);
	            request.put("ids", ids);            
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
	        
	        try {
				@SuppressWarnings("deprecation")
				HttpEntity requestBody = new StringEntity(request.toString());
	            // The endpoint follows the flag at tap time: a favourite row posts remove, any
	            // other row posts add.
	            if (favourite > 0) {
	            	ApiClient.post(mContext, "deals/remove_favorites", requestBody, new FavouriteResponseHandler(mPosition, v));
	            }
	            else {
	            	ApiClient.post(mContext, "deals/add_favorites", requestBody, new FavouriteResponseHandler(mPosition, v));
	            }
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    }
	}

	/**
	 * onPreExecute on the UI thread hides the image and shows progress, doInBackground downloads
	 * and saves the bitmap, and onPostExecute applies it only if this task is still the view's
	 * current one.
	 */
	private class ListImageDownloadTask extends AsyncTask <Void, Void, Bitmap> {

    	public ListImageDownloadTaskInputs mInputs;
    	
    	public ListImageDownloadTask(ListImageDownloadTaskInputs inputs) {
    		mInputs = inputs;
    	}
    	
        // can use UI thread here
		protected void onPreExecute() {
    		// Assumes both referents are still alive; download() sets imageViewReference before
    		// execute.
    		ImageView img = mInputs.imageViewReference.get();
        	ProgressBar imgProgressBar = mInputs.progressBarReference.get();
			img.setVisibility(View.GONE);
    		imgProgressBar.setVisibility(View.VISIBLE);
    		imgProgressBar.setProgress(1);
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Bitmap doInBackground(final Void... nada) {
        	String imgUrl = mInputs.imgUrl;
        	Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
            
            if (bmp != null) {
                Uri.parse(imgUrl);
                String imgFileName = mInputs.imageFilename;
                
				// Saved under the id-based name that getView looks for on later bindings.
				StorageUtilities.saveImageToExternalStorage(mContext, "", imgFileName, bmp);
            }
        	
            return bmp;
        }

        // can use UI thread here
		protected void onPostExecute(Bitmap result) {
            if (null != mInputs.imageViewReference) {
                ImageView img = mInputs.imageViewReference.get();
                ProgressBar imgProgressBar = mInputs.progressBarReference.get();
                ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(img);            	
                
            	// If the view was rebound to another task or given a cached bitmap, this result is
            	// dropped.
            	if (this == bitmapDownloaderTask) {     		    

		            if (result == null) {
		        		// Image not available - replace with temp image
			            	Log.d(TAG, "Image not available - replacing with temporary image");
			        	// The fallback is not saved to storage, so the next binding tries the
			        	// download again.
			        	result = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_deal_small_thumb);
		            }
		    		
		    		img.setImageBitmap(result);
		    		img.setVisibility(View.VISIBLE);
		    		imgProgressBar.setProgress(0);
		    		imgProgressBar.setVisibility(View.GONE);
		        }
            }
        }    
    }

    /**
     * A plain yellow placeholder whose only role is to carry a weak reference to the download
     * task, letting the ImageView record which download owns it.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask) {
            super(Color.YELLOW);
            bitmapDownloaderTaskReference = 
                new WeakReference<ListImageDownloadTask>(bitmapDownloaderTask);
        }
        
		public ListImageDownloadTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Everything one thumbnail download needs; the view and progress bar are held weakly so that
     * rows can be recycled.
     */
    private class ListImageDownloadTaskInputs {

        WeakReference<ImageView> imageViewReference;
        WeakReference<ProgressBar> progressBarReference;
        String imgUrl = null;
    	String imageFilename = null;
    	int rowId = 0;
    }

}
