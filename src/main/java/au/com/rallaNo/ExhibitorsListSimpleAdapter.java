/*
 * Displays a list of exhibitor rows, each backed by a map in mData, as either a banner ad or an
 * exhibitor row with a favourite star. Banner images are read from an external-storage cache, or
 * else downloaded by ListImageDownloadTask and saved for next time. A DownloadedDrawable
 * placeholder in the ImageView links each view to its running task, so recycled views never show
 * an image meant for another row. Tapping the star posts an add or remove request, and
 * FavouriteResponseHandler then updates the row, mData and the global favourites map.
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
import android.widget.RelativeLayout;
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
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorsListSimpleAdapter extends SimpleAdapter {
	private final static String  TAG 	= "ExhibitorsListSimpleAdapter";
	private final static boolean DEBUG 	= false;
	
    private int mResource;

    /**
     * This is the same list handed to SimpleAdapter, so removing an entry here and calling
     * notifyDataSetChanged drops the row. Each map is read for "type", an Integer "id", an Integer
     * "isFavourite" on non-banner rows and "imageUrl" on banner rows.
     */
    private ArrayList<Map<String, Object>> mData;
    private String[] mFrom;
    private int[] mTo;
    private Context mContext;
    /**
     * Found in R.id.fragment_container; favourite responses that arrive after this fragment is
     * detached are ignored.
     */
    Fragment mFragment;
    private FragmentManager mFragmentManager;

    /**
     * Leaves mFragment and mFragmentManager null, but FavouriteResponseHandler.onSuccess reads
     * mFragment, so favourites need the other constructor.
     */
    public ExhibitorsListSimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mData = data;
        mContext = context;
    }

    public ExhibitorsListSimpleAdapter(Context context, ArrayList<Map<String, Object>> data, int resource, String[] from, int[] to, FragmentManager fragmentManager) {
        super(context, data, resource, from, to);
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mFragmentManager = fragmentManager;
        // fragmentManager must be non-null, because it is dereferenced at once.
        mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
        mContext = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
	    // SimpleAdapter binds the from/to values and may hand back a recycled view. That is why
	    // both branches set the visibility of both layouts rather than relying on the layout's
	    // defaults.
	    View v = super.getView(position, convertView, parent);
	    
	    // A missing or non-"banner" type falls through to the exhibitor branch.
	    if("banner".equals((String)mData.get(position).get("type"))){
	    	RelativeLayout exhibitorBannerAdRelativeLayout = (RelativeLayout)v.findViewById(R.id.exhibitorBannerAdRelativeLayout);
	    	LinearLayout listLinearLayout = (LinearLayout)v.findViewById(R.id.listLinearLayout);
	    	
	    	exhibitorBannerAdRelativeLayout.setVisibility(View.VISIBLE);
	    	listLinearLayout.setVisibility(View.GONE);
	    	
	    	ImageView bannerAd = (ImageView)v.findViewById(R.id.exhibitorBannerAdImageView);
	    	ProgressBar bannerAdProgressBar = (ProgressBar)v.findViewById(R.id.exhibitorBannerAdProgressBar);
	    	bannerAd.setVisibility(View.VISIBLE);
	    	bannerAdProgressBar.setVisibility(View.VISIBLE);
	    	
	    	boolean needToDownloadBannerAd = true;
			
	    	// The cache file is named from the id, so id 42 gives "42_banner.jpg" under the app's
	    	// external storage path.
	    	int id = (Integer)mData.get(position).get("id");
	    	
			String storedImageUrl = StorageUtilities.getAppExternalStoragePath(mContext) + id + "_banner.jpg";
			
			// A null result means no cached copy, so the image must be downloaded.
			Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl);
			
			if(bmp != null) needToDownloadBannerAd = false;
	    	
	    	if(needToDownloadBannerAd){
	    		ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();
	    		taskInputs.imgUrl = (String)mData.get(position).get("imageUrl");
	    		taskInputs.imageFilename = id + "_banner.jpg";
	    		// Weak references keep a pending task from holding a scrolled-away row's views in
	    		// memory.
	    		taskInputs.progressBarReference = new WeakReference<ProgressBar>(bannerAdProgressBar);
	    		
	    		download(bannerAd, taskInputs);
	    	}
	    	else {
	    		bannerAd.setImageBitmap(bmp);
	    		bannerAdProgressBar.setVisibility(View.GONE);
	    		bannerAd.setVisibility(View.VISIBLE);
	    	}
	    
	    }
	    else {
		    v.findViewById(R.id.exhibitorBannerAdRelativeLayout).setVisibility(View.GONE);
		    v.findViewById(R.id.listLinearLayout).setVisibility(View.VISIBLE);
		    ImageView favouriteImageView = (ImageView)v.findViewById(R.id.favouriteImageView);
		    
		    // Any value above 0 counts as a favourite; a missing key fails on the Integer
		    // unboxing.
		    int favourite = (Integer)mData.get(position).get("isFavourite");
		    
		    if(favourite > 0)
		    	favouriteImageView.setImageResource(R.drawable.star_on);
		    else
		    	favouriteImageView.setImageResource(R.drawable.star_off);
		    
		    // A fresh listener is attached on every bind so that it carries this row's current
		    // position.
		    favouriteImageView.setOnClickListener(new FavouriteOnClickListener(position));
	    }
	    
	    return v;
    }
    
    /**
     * Starts a task only when this view is not already fetching the same URL. The placeholder is
     * set before execute(), so onPostExecute and later binds can ask the view which task it
     * belongs to.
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
     * Returns false only when a task for the same URL is already attached. A task for a different
     * or null URL is cancelled, and the method returns true.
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
     * Returns null for a null view, or when the view shows anything other than the placeholder,
     * such as a finished bitmap.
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
     * A plain yellow drawable that also remembers, weakly, the task loading the real image.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask) {
            super(Color.YELLOW);
            bitmapDownloaderTaskReference = new WeakReference<ListImageDownloadTask>(bitmapDownloaderTask);
        }

        public ListImageDownloadTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }
    
    private class ListImageDownloadTaskInputs {
    	String imgUrl = null;
    	String imageFilename = null;
        WeakReference<ImageView> imageViewReference = null;
        WeakReference<ProgressBar> progressBarReference = null;
    }
    
    private class ListImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        public ListImageDownloadTaskInputs mInputs;

        public ListImageDownloadTask(ListImageDownloadTaskInputs inputs) {
        	mInputs = inputs;
        }

        @Override
        protected void onPreExecute() {
        	// Hides the image while the progress bar shows; this assumes both views are still
        	// alive when the task starts.
        	mInputs.imageViewReference.get().setVisibility(View.GONE);
        	ProgressBar progressBar = mInputs.progressBarReference.get();
        	progressBar.setVisibility(View.VISIBLE);
        	progressBar.setProgress(1);
        }
        
        @Override
        protected Bitmap doInBackground(Void... nada) {
            final String imgUrl = mInputs.imgUrl;
            
            // Runs off the UI thread. A successful bitmap is saved under imageFilename with an
            // empty subpath, and the bitmap is returned even if saving fails.
            Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
            
            if(bmp != null){
	            Uri imgUri = Uri.parse(imgUrl);
	            String imgFileName = mInputs.imageFilename;
	            
	            // The image is handed back whether or not it could be saved to external storage
        		StorageUtilities.saveImageToExternalStorage(mContext, "", imgFileName, bmp);
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (mInputs.imageViewReference != null) {
                ImageView imageView = mInputs.imageViewReference.get();
                ProgressBar progressBar = mInputs.progressBarReference.get();
                
                // After a recycle the view may now belong to a newer task; this task only updates
                // the view if it is still attached.
                ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                    if (result == null) {
                        Log.d(TAG, "Image not available - replacing with temporary image");
                        // A failed download shows the default thumbnail instead of leaving the
                        // placeholder.
                        result = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_deal_small_thumb);
                    }
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
    
    private class FavouriteResponseHandler extends JsonHttpResponseHandler {
    	
    	private static final String TAG = "FavouriteResponseHandler";
    	private Map<String, Object> mItem;
    	private ImageView mView;
    	
    	public FavouriteResponseHandler(int position, View view){
    		// Holds the map object rather than the position, so mData.remove(mItem) finds the
    		// right entry even if the positions have shifted.
    		mItem = mData.get(position);
    		mView = (ImageView)view;
    	}
    	
    	@Override
    	public void onSuccess(JSONObject jsonObject){
    		if(!mFragment.isAdded()){
    			return;
    		}
    		
    		boolean error;
    		
    		// Read before any change; it decides whether this response completes a removal or an
    		// addition.
    		int favourite = (Integer)mItem.get("isFavourite");
			
			try {
				error = jsonObject.getBoolean("error");
				
				if(!error)
				{
					// The progress bar is a sibling of the star, so it is found through the star's
					// parent. The star only reappears if that bar exists.
					ProgressBar favouriteProgressBar = (ProgressBar)((View)mView.getParent()).findViewById(R.id.favouriteProgressBar);
					if(favouriteProgressBar != null){
						favouriteProgressBar.setProgress(0);
						favouriteProgressBar.setVisibility(View.GONE);
						mView.setVisibility(View.VISIBLE);
					}
					
					// Removing a favourite also deletes it from the global "exhibitors" map, keyed
					// by id, and from mData. The row therefore disappears from this list.
					if(favourite > 0) {
						((Map<Integer, Map<String, Object>>)Globals.getInstance().getMyFavourite().get("exhibitors"))
								.remove((Integer)mItem.get("id"));
						mData.remove(mItem);
					
						mView.setImageResource(R.drawable.star_off);
						notifyDataSetChanged();
					}
					else {
						mView.setImageResource(R.drawable.star_on);
						// Setting the flag to 1 makes the next tap send a remove request.
						mItem.put("isFavourite", 1);
						((Map<Integer, Map<String, Object>>)Globals.getInstance().getMyFavourite().get("exhibitors"))
							.put((Integer)mItem.get("id"), 
									mItem);
					}
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Logs every parsed response at error level, whatever its outcome.
			Log.e(TAG, jsonObject.toString());
    	}
    	
    	@Override
    	public void onFailure(Throwable e) {
    		// Delegates with a null body, so both failure paths restore the star the same way.
    		onFailure(e, (String) null);
    	}

    	@Override
    	public void onFailure(Throwable e, String responseBody){
    		Log.e(TAG, e.toString());
    		ProgressBar favouriteProgressBar = (ProgressBar)((View)mView.getParent()).findViewById(R.id.favouriteProgressBar);
    		if(favouriteProgressBar != null){
    			favouriteProgressBar.setProgress(0);
    			favouriteProgressBar.setVisibility(View.GONE);
    			mView.setVisibility(View.VISIBLE);
    		}
    	}
    }
    
    public class FavouriteOnClickListener implements View.OnClickListener {
        private int mPosition;
        
        public FavouriteOnClickListener( int position){
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            // The current state is read at click time, so the same listener alternates between add
            // and remove.
            int favourite = (Integer)mData.get(mPosition).get("isFavourite");
            int id = (Integer)mData.get(mPosition).get("id");
            
            // As in the handler, the progress bar is looked up beside the tapped star. If it is
            // missing, the star stays visible.
            View parent = (View)arg0.getParent();
            
            ProgressBar favouriteProgressBar = (ProgressBar)parent.findViewById(R.id.favouriteProgressBar);
            
            if(favouriteProgressBar != null){
            	favouriteProgressBar.setProgress(1);
            	favouriteProgressBar.setVisibility(View.VISIBLE);
            	arg0.setVisibility(View.GONE);
            }
            
            JSONObject jsonFavouritesParams = new JSONObject(); 
            
            try {
    			// Builds a body such as
    			// {"eventKey":E,"user":{"email":...,"password":...},"ids":[id]}, holding one id
    			// per tap.
    			jsonFavouritesParams.put("eventKey", mContext.getResources().getInteger(R.integer.event_id));
    			
    			// An empty string is sent for any credential that is not stored.
    			SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.shared_preferences), 0);
    			String email = settings.getString("email", "");
    			String password = settings.getString("password", "");
    			
    			
    			JSONObject jsonUser = new JSONObject();
    			jsonUser.put("email", email);
    			jsonUser.put("password", password);
    			
    			jsonFavouritesParams.put("user", jsonUser);
    			
    			JSONArray jsonIds = new JSONArray();
    			jsonIds.put(id);
    			
    			jsonFavouritesParams.put("ids", jsonIds);
    		} catch (JSONException e1) {
    			// If building the JSON fails, whatever was added before the failure is still
    			// posted.
    			e1.printStackTrace();
    		}
            
            try {
            	// If the entity cannot be built, no request is sent and the progress bar stays
            	// showing.
            	HttpEntity httpFavouritesEntity = new StringEntity(jsonFavouritesParams.toString());
    			
    			// The endpoint follows the state read above; the handler later reads the same flag
    			// to update the UI.
    			if(favourite > 0) {
        			ApiClient.post(mContext, "exhibitors/remove_favorites", httpFavouritesEntity, new FavouriteResponseHandler(mPosition, arg0));
        		}
        		else {
        			ApiClient.post(mContext, "exhibitors/add_favorites", httpFavouritesEntity, new FavouriteResponseHandler(mPosition, arg0));
        		}
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
        }
    }
}
