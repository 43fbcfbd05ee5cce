/*
 * Shows the details of one location and the sessions held there. onCreateView looks the location
 * up by the id in the fragment arguments and fills a header view with its name, directions and
 * description, any session on now, a date/time filter and a map button. The header is then put at
 * the top of a sorted session list, which is re-queried each time the filter dialog closes. The
 * header image comes from external storage when a copy is there; otherwise a background task
 * downloads it, saves it and posts it. A yellow placeholder drawable holding a weak reference to
 * that task binds the image view to its latest download, so an older task cannot overwrite a newer
 * one.
 */
package au.com.rallaNo.Sessions.Fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.rallaNo.ImageDownloader;
import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.LocationSerializer;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.Sessions.Adapters.SessionListAdapter;
import au.com.rallaNo.Sessions.AgendaActivity;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.StorageUtilities;
import au.com.rallaNo.View.Filter.FilterDialogListener;
import au.com.rallaNo.View.Filter.FilterView;
import au.com.rallaNo.comms.ResizableImageView;
import au.com.rallaNo.entity.Location;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.Comparators;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.EventsTracker;
import au.com.rallaNo.util.UiUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;

public class LocationDetailFragment extends Fragment {

    public interface IStartMapActivityCallBack {
        void startMapActivity(Bundle bundle);
    }
	
	private final static String TAG = "LocationDetailFragment";
	/**
	 * Gates the Log.d calls in the download task's doInBackground; the missing-image log in
	 * onPostExecute is written regardless.
	 */
	private static boolean DEBUG = true;	
	
	/**
	 * Loaded in onCreateView, and every other method reads it, so they can only run after
	 * onCreateView has set it.
	 */
	private Location mLocation;
    private View mView;
    private ImageButton mLocateMapButton;
	private ArrayList<Session> sessionList;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Inflated with no parent so it can be added to the session list as a header view; it holds
	 * the image, texts, filter and map button.
	 */
	protected View mHeaderView;
	
	/**
	 * The header image and its progress bar; showLocationImage hides the image and shows the bar
	 * while downloading, and onPostExecute reverses that.
	 */
	ResizableImageView img;
	ProgressBar pbar;
    /**
     * Stays null until bindSessionList finds at least one session or doFilter creates it; doFilter
     * uses the null check to choose between updating and creating.
     */
    private SessionListAdapter sessionAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The arguments must be present; a missing id key makes getInt return 0, which is then
		// looked up like any other id.
		Bundle args = getArguments();
    	//Retrieve which location was touched
		int locationId = args.getInt(Constants.arguments.locationId);
		mLocation  = LocationSerializer.getLocation(getActivity().getApplicationContext(), locationId);
		
		// Registers this location's id with the date/time filter under the locationId key.
		UiUtil.SetDateTimeFilterExtraParam(Constants.arguments.locationId, new Integer(mLocation.Id));
		
		mView = inflater.inflate(R.layout.fragment_location_detail, container, false);
		mHeaderView = inflater.inflate(R.layout.fragment_location_detail_header, null, false);
		
		/* Events tracking */
		EventsTracker tracker = EventsTracker.getInstance((Application)getActivity().getApplication());        
        Map<String, String> parameter = new HashMap<>();        
        parameter.put("entity_type", "Location");
        parameter.put("entity_name", mLocation.Name);
        parameter.put("navigation_type", "Navigation");
        parameter.put("entity_id", String.valueOf(mLocation.Id)); 
        tracker.Log(parameter);
        
		img = (ResizableImageView)mHeaderView.findViewById(R.id.imgLocation);
		pbar = (ProgressBar) mHeaderView.findViewById(R.id.imgLoadProgress);
		
		// Must come after img and pbar are looked up, because it reads both.
		showLocationImage();
		
		UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.name), mLocation.Name);
		
		UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.loctionInfo), mLocation.Direction);
		
		UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.locationDesc), mLocation.Description);
		
		bindOnNowSession();
		
		// Runs after the header is filled, since it adds mHeaderView to the list as its header.
		bindSessionList();
		
		bindFilter();

        mLocateMapButton = (ImageButton) mHeaderView.findViewById(R.id.btnMap);
		
		// The click only does something when the location has a map id above zero; the bundle
		// carries the pin coordinates and ids as strings, and the host activity must be an
		// AgendaActivity or the cast fails.
		mLocateMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mLocation.MapId>0)
				{
                    Bundle b = new Bundle();
                    b.putString("stand", mLocation.Description);
                    b.putString("id", String.valueOf(mLocation.Id));
                    b.putString("xCord", String.valueOf(mLocation.PinX));
                    b.putString("yCord", String.valueOf(mLocation.PinY));
                    b.putString("name", mLocation.Name);
                    b.putString("type", "location");
                    String mapId= String.valueOf(mLocation.MapId);
                    b.putString("mapId", mapId);
                    b.putString("from", "location");
                    if(!mapId.equals("")){
                    	((AgendaActivity)getActivity()).startMapActivity(b);
                    }
				}

            }
		});
		return mView;
	}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void bindOnNowSession(){
		
		View onNowSessionView = mHeaderView.findViewById(R.id.onNowSessionLayout);
		
		// Queries every session at this location with no date bounds and takes the first one, in
		// returned order, whose isSessionOnNow is true.
		ArrayList<Session> sessionList = SessionSerializer.getSessions(getActivity().getApplicationContext(), null, null, false, EntityHelper.GetUserTypes(getActivity()), null, mLocation.Id, null,null);
		
		Session onNowSession = null;
		if(sessionList != null)
		{
			for(Session ss: sessionList)
			{
				if (ss.isSessionOnNow()) 
				{
					onNowSession = ss;
					break;
				}
			}
		}
		
		if(onNowSession != null)
		{
			UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.sessionName), onNowSession.Name);
            UiUtil.bindTextView((TextView) mHeaderView.findViewById(R.id.sessionTime), EntityHelper.getSessionTime(onNowSession));
		}
		else{
			// With no session on now, the whole on-now block is hidden instead of showing empty
			// fields.
			onNowSessionView.setVisibility(View.GONE);
		}
	}
	
	private void bindSessionList(){

		// Reads the range held in FilterView.StartDate and EndDate, so the first list matches
		// whatever filter range those currently hold.
		ArrayList<Session> sessionList = SessionSerializer.getSessions(getActivity().getApplicationContext(), FilterView.StartDate, FilterView.EndDate, false, EntityHelper.GetUserTypes(getActivity()), null, mLocation.Id, null, null);
		
		// When nothing is returned, neither the header nor an adapter is set here; a later
		// doFilter then creates the adapter.
		if(sessionList.size() > 0)
		{
			Collections.sort(sessionList, Comparators.SessionSortOrderComparator);
			
			ListView listSession = (ListView)mView.findViewById(R.id.sessionList);
			// The header is added before the adapter is bound.
			listSession.addHeaderView(mHeaderView);
			
			sessionAdapter = new SessionListAdapter(sessionList, getActivity(), getSupportFragmentManager(), false);
			
			UiUtil.bindListView(sessionList, listSession, sessionAdapter, null);
			UiUtil.setListViewHeightBasedOnChildren(listSession, 50);
		}
	}
	
	private void bindFilter(){
		FilterView filterView = (FilterView) mHeaderView.findViewById(R.id.datetimeFilter);
		// The filter view may be absent from the header layout, in which case no filtering is
		// wired up.
		if(filterView != null){
	        filterView.setFilterDialogListener(new FilterDialogListener() {

	            @Override
	            public void OnDialogClose(Date startDate, Date endDate) {
	                doFilter(startDate, endDate);
	            }

	        });
		}
	}
	
	/**
	 * Re-queries this location's sessions for the chosen range and sorts them; an existing adapter
	 * gets the new list and a redraw, otherwise a new adapter is bound, and the list height is
	 * recomputed either way.
	 */
	private void doFilter(Date startDate, Date endDate){
        ArrayList<Session> filteredLList = SessionSerializer.getSessions(getActivity().getApplicationContext(), startDate, endDate, false, EntityHelper.GetUserTypes(getActivity()), null, mLocation.Id, null,null);
        Collections.sort(filteredLList, Comparators.SessionSortOrderComparator);
        
        ListView listSession = (ListView)mView.findViewById(R.id.sessionList);

        if (sessionAdapter != null) {
            sessionAdapter.setDateList(filteredLList);
            sessionAdapter.notifyDataSetChanged();
            UiUtil.setListViewHeightBasedOnChildren(listSession, 50);
        } else {
            sessionAdapter = new SessionListAdapter(filteredLList, getActivity(), getSupportFragmentManager(), false);

            UiUtil.bindListView(filteredLList, listSession, sessionAdapter, null);
            UiUtil.setListViewHeightBasedOnChildren(listSession, 50);
        }
        
	}
	
	
	//Private class ListImageDownloadTaskInputs -- used to pass multiple inputs to the 'ListImageDownloadTask' class
	private class ListImageDownloadTaskInputs
	{
		/**
		 * imgUrl is what is downloaded, imageFilename is the name it is saved under, and the view
		 * reference is set by download.
		 */
		String imgUrl; 
		String imageFilename;
		/**
		 * Weak, so a pending task does not keep the image view alive after the screen is gone.
		 */
		WeakReference<ImageView> imageViewReference;
		
		ListImageDownloadTaskInputs()
		{
			this.imgUrl = null;
			this.imageFilename = null;
		}
	}
	
	
	/**
	 * Downloads the image off the UI thread, saves a copy for next time, then on the UI thread
	 * posts it to the view only if that view still points at this task.
	 */
	private class ListImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
	    public ListImageDownloadTaskInputs mInputs;
		
		public ListImageDownloadTask(ListImageDownloadTaskInputs pInputs)
		{
			this.mInputs = pInputs;
		}
		
		@Override
	    protected void onPreExecute() {
	    }


		@Override
	    protected Bitmap doInBackground(final Void... args) {
	        
	        String imgUrl = mInputs.imgUrl;
	        
	        // A null result skips saving and is passed on to onPostExecute as null.
	        Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
	        
	        if (bmp != null)
	        {
	        	Uri.parse(imgUrl);
	        	String imgFileName = mInputs.imageFilename;
	        	
	            if (LocationDetailFragment.DEBUG) Log.d(LocationDetailFragment.TAG, "...saving freshly downloaded image to local storage...imgFileName: " + imgFileName);
	            
	            // Saved under the same file name that showLocationImage looks for, so the next
	            // visit finds it locally; a failed save is only logged and the bitmap is still
	            // returned.
	            boolean saveSuccess = StorageUtilities.saveImageToExternalStorage(getActivity(), "", imgFileName, bmp);
	            
	            if (saveSuccess)
	            {
	            	if (LocationDetailFragment.DEBUG) Log.d(LocationDetailFragment.TAG, "...successfully saved freshly downloaded image to local external storage...");
	            }
	            else 
	            {
	            	if (LocationDetailFragment.DEBUG) Log.d(LocationDetailFragment.TAG, "...FAILED to save freshly downloaded image to local storage!");	            	
	            }
	        }
	        
	        return bmp;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // A task cancelled by cancelPotentialDownload gets onCancelled rather than this
	        // method, so only uncancelled tasks reach here.
	        if (mInputs.imageViewReference != null) 
	        {
	            ImageView imageView = mInputs.imageViewReference.get();
	            // If the view has been collected, get() returns null, the lookup yields null and
	            // the identity check below fails, so nothing is touched.
	            ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
	            
	            // Change bitmap only if this process is still associated with it
	            if (this == bitmapDownloaderTask) 
	            {
	                // A failed download shows default_exhibitor instead, but only while the
	                // fragment is still attached to an activity; otherwise the bitmap stays null.
	                if(bitmap == null)
	                {
	                	Log.d(TAG, "Image not available - replacing with temporary image");
	                	//If the image could not be downloaded then show the default image
				  		if(getActivity() != null)
				  		{ 
				  			bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_exhibitor);
				  		}

	                }
	                
	                // Views are only updated while the fragment is visible; if it is not, the
	                // progress bar and hidden image are left as they were.
	                if(isVisible()){
	                	imageView.setImageBitmap(bitmap);
		                pbar.setProgress(0);
		                pbar.setVisibility(View.GONE);
		                img.setVisibility(View.VISIBLE);
	                }

	                
	            }
	        }
	        
	    }
	}

		/*
		* A fake Drawable that will be attached to the imageView while the download is in progress.
		* Contains a reference to the actual download task, so that a download task can be stopped if a new binding is required, and makes sure that only the last started download process can bind its result, independently of the download finish order.
		*/
		static class DownloadedDrawable extends ColorDrawable 
		{
	    	/**
	    	 * Weak, so the placeholder does not keep a finished or cancelled task alive.
	    	 */
	    	private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;

	    	public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask) 
	    	{
	    		super(Color.YELLOW);
	    		bitmapDownloaderTaskReference = new WeakReference<ListImageDownloadTask>(bitmapDownloaderTask);
	    	}

	    	public ListImageDownloadTask getBitmapDownloaderTask() 
	    	{
	    		return bitmapDownloaderTaskReference.get();
	    	}
	    }

	    /**
	     * The placeholder is attached before execute so that, when the task finishes,
	     * getBitmapDownloaderTask on this view returns that same task; if the same URL is already
	     * downloading here, nothing new starts.
	     */
	    public void download(ImageView imageView, ListImageDownloadTaskInputs inputs) 
	    {
	        if (cancelPotentialDownload(inputs.imgUrl, imageView))
	        {
	            inputs.imageViewReference = new WeakReference<ImageView>(imageView);
	            ListImageDownloadTask task = new ListImageDownloadTask(inputs);
	            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
	            imageView.setImageDrawable(downloadedDrawable);
	            task.execute();
	        }

	    }

		/**
		* Returns true if the current download has been canceled or if there was no download in
		* progress on this image view. 
		* Returns false if the download in progress deals with the same url. The download is not
		* stopped in that case. 
		*/
		private static boolean cancelPotentialDownload(String url, ImageView imageView) 
		{
			ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

			if (bitmapDownloaderTask != null)
			{
				String bitmapUrl = bitmapDownloaderTask.mInputs.imgUrl;
				// A running task with a null URL is always cancelled, even when the new URL is
				// also null.
				if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) 
				{
					bitmapDownloaderTask.cancel(true);
				}
				else 
				{
				// The same URL is already being downloaded.
					return false;
				}
			}
			return true; 
		}

		/*
		 * @param imageView Any imageView
		 * @return Retrieve the currently active download task (if any) associated with this imageView.
		 * null if there is no such task.
		 */
		private static ListImageDownloadTask getBitmapDownloaderTask(ImageView imageView)
		{
			// A null view, or one whose drawable is not a placeholder, gives null, meaning no
			// download is bound to it.
			if (imageView != null)
			{
				Drawable drawable = imageView.getDrawable();
				if (drawable instanceof DownloadedDrawable)
				{
					DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
					return downloadedDrawable.getBitmapDownloaderTask();
				}
			}
			return null;
		}
	
	private void showLocationImage()
	{
		
		if(!TextUtils.isEmpty(mLocation.ImgUrl)){
			
			boolean needToDownloadImage = true;
			String imgUrl = mLocation.ImgUrl;
	        
	        
	        // For example, an ImgUrl ending in images/room1.jpg gives room1.jpg; a URL with no
	        // slash leaves the name empty.
	        String imgName = ""; //this will always hold the last section of the imgref_path, i.e. the last part after the last "/" character
	        if (!TextUtils.isEmpty(imgUrl))
	        {
	        	String imghref = imgUrl;
	        	int lastIndex = imghref.lastIndexOf("/");
	        	if (lastIndex != -1)
	        	{
	        		imgName = imghref.substring(lastIndex + 1, imghref.length());
	        	}
	        }
	        
	        // The storage path and file name are joined directly, and this must match the name the
	        // download task saves under.
	        String storedImageUrl = StorageUtilities.getAppExternalStoragePath(getActivity()) + imgName;	        
	        
	        Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl); //getImageFromExternalStorage returns null if it does not exists
	        
	        if (bmp != null)
	        {
	        	needToDownloadImage = false;
	        }

	        
	        if (needToDownloadImage)
	        {
	        	{
	                // The image stays hidden and the progress bar shows until onPostExecute swaps
	                // them back.
	                img.setVisibility(View.GONE);
            		pbar.setProgress(1);
	                pbar.setVisibility(View.VISIBLE);
	                
	                ListImageDownloadTaskInputs inputs = new ListImageDownloadTaskInputs();
	                inputs.imgUrl = imgUrl;
	                inputs.imageFilename = imgName;
	                
	                download(img, inputs);
	        	}
	            
	        }
	        else
	        {
	            // A stored copy is shown at once and no download starts.
	            img.setImageBitmap(bmp);
	        }
		}
		else{
			// A location with no image URL shows the default image.
			img.setImageResource(R.drawable.default_exhibitor);
		}
	}
}
