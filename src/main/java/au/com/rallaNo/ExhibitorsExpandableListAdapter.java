/*
 * Backs an expandable exhibitors list in which each child row is either a banner ad or an
 * exhibitor entry, chosen by the "type" key of that child's map. getChildView lets the parent bind
 * the row, then toggles the banner and list sublayouts and attaches click listeners that log an
 * event and replace R.id.fragment_container with a details or web fragment. Banner images come
 * from external storage or from ListImageDownloadTask, and DownloadedDrawable ties each ImageView
 * to its running task so an outdated download is cancelled or ignored. Star taps post to the
 * favourites API, and FavouriteResponseHandler then flips the child map's isFavourite and the
 * shared favourites map. Section indexing reads a list of single-entry maps from section label to
 * list position.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import au.com.rallaNo.comms.ApiClient;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.util.EventsTracker;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.holoeverywhere.widget.SimpleExpandableListAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExhibitorsExpandableListAdapter extends SimpleExpandableListAdapter
    implements SectionIndexer {
   
   private final static String TAG = "ExhisListAdapter";
   private final static boolean DEBUG = false;
   
   /**
    * Fragment manager for handling fragments
    */
   private FragmentManager mFragmentManager;
   
   /**
    * A reference to the fragment with the exhibitors list view
    */
   Fragment mFragment;
   
   /**
    * The context of this adapter
    */
   private Context mContext;
   
   /**
    * Arraylist containing all indices for this list
    */
   private ArrayList<Map<String, Integer>> mIndexerList;
   
   /**
    * Section labels, one per map in mIndexerList and in the same order, taken from each map's
    * first key; getSections returns this array.
    */
   private String[] mSections;
   
   /**
    * Holds the inputs to the exhibitor banner ad download function
    */
   private class ListImageDownloadTaskInputs {
      
      /**
       * imageViewReference is filled in later by download, and the caller sets imgUrl,
       * imageFilename and progressBarReference before that call; progressBarReference is not set
       * here, so it stays null until assigned.
       */
      public ListImageDownloadTaskInputs() {
         imgUrl = null;
         imageViewReference = null;
         imageFilename = null;
      }
      
      String imgUrl;
      /**
       * Weak references let a row's views be collected if the row goes away while the download is
       * still running.
       */
      WeakReference<ImageView> imageViewReference;
      // The name of the file in local storage
      String imageFilename;
      /**
       * Spinner that onPreExecute shows and onPostExecute hides.
       */
      WeakReference<ProgressBar> progressBarReference;
      
   }
   
   /**
    * Placeholder drawable that remembers the download task bound to an image view.
    */
   
   static class DownloadedDrawable extends ColorDrawable {
      /**
       * Held weakly so the placeholder does not keep a finished or cancelled task alive;
       * getBitmapDownloaderTask then yields null.
       */
      private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;
      
      public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask) {
         // The view shows a plain yellow fill until the downloaded bitmap replaces this drawable.
         super(Color.YELLOW);
         bitmapDownloaderTaskReference =
            new WeakReference<ListImageDownloadTask>(bitmapDownloaderTask);
      }
      
      public ListImageDownloadTask getBitmapDownloaderTask() {
         return bitmapDownloaderTaskReference.get();
      }
   }
   
   /**
    * Constructor
    */
   public ExhibitorsExpandableListAdapter(
      FragmentManager fragmentManager,
      Context context,
      List<? extends Map<String, ?>> groupData,
      int groupLayout,
      int collapsedGroupLayout,
      String[] groupFrom,
      int[] groupTo,
      List<? extends List<? extends Map<String, ?>>> childData,
      int childLayout,
      String[] childFrom,
      int[] childTo) {
      
      super(context, groupData, groupLayout, collapsedGroupLayout,
         groupFrom, groupTo, childData, childLayout, childFrom, childTo);
      
      mContext = context;
      mFragmentManager = fragmentManager;
      // Fragment found in the container when the adapter is built; FavouriteResponseHandler checks
      // its isAdded before touching row data.
      mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
      
   }
   
   /**
    * Constructor
    */
   public ExhibitorsExpandableListAdapter(
      FragmentManager fragmentManager,
      Context context,
      List<? extends Map<String, ?>> groupData,
      int groupLayout,
      int collapsedGroupLayout,
      String[] groupFrom,
      int[] groupTo,
      List<? extends List<? extends Map<String, ?>>> childData,
      int childLayout,
      String[] childFrom,
      int[] childTo,
      ArrayList<Map<String, Integer>> indexerList) {
      
      super(context, groupData, groupLayout, collapsedGroupLayout, groupFrom,
         groupTo, childData, childLayout, childFrom, childTo);
      
      mContext = context;
      mFragmentManager = fragmentManager;
      mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);

      mIndexerList = indexerList;
      // Each map in indexerList is read for its first entry only: the key is the label and the
      // value is the flat position. For example, [{"A":0},{"B":5}] yields sections ["A","B"]. An
      // empty map makes next() throw NoSuchElementException.
      mSections = new String[mIndexerList.size()];
      
      int i = 0;
      for (Map<String, Integer> aSection : mIndexerList) {
         Map.Entry<String, Integer>entry = aSection.entrySet().iterator().next(); 
         mSections[i++] = entry.getKey();
      }
      
   }
   
   /*
    * newChildView simply calls the parent implementation of newChildView
    */
   @Override
   public View newChildView(boolean isLastChild, ViewGroup parent) {
      View v = super.newChildView(isLastChild, parent);
      return v;
   }
   
   @Override
   public View getChildView(
      final int groupPosition,
      final int childPosition,
      boolean isLastChild,
      View convertView,
      ViewGroup parent) {
      
      // The parent inflates or reuses convertView and binds the childFrom values. Since a recycled
      // row may last have shown the other row type, both branches below set every visibility and
      // listener again.
      View v = super.getChildView(
         groupPosition,
         childPosition,
         isLastChild,
         convertView,
         parent);
      
      // The map returned is the one held in childData, so the writes the favourite handler makes
      // to it later show up on the next bind.
      @SuppressWarnings("unchecked")
      final Map<String,Object> aChildData = (Map<String,Object>) getChild(
         groupPosition,
         childPosition);
         
      String type    = (String) aChildData.get("type");
      String s = (String)aChildData.get("highLighted"); 
      // Any type other than "banner", including a missing one, is bound as an exhibitor row.
      if ("banner".equals(type)) {

         RelativeLayout bannerAdRelativeLayout = (RelativeLayout) v.findViewById(
            R.id.exhibitorBannerAdRelativeLayout);
         
         LinearLayout listLinearLayout = (LinearLayout) v.findViewById(
            R.id.listLinearLayout);
         
         // The banner part is shown and the list part hidden; the else branch does the reverse, so
         // a recycled row never shows both.
         bannerAdRelativeLayout.setVisibility(View.VISIBLE);
         listLinearLayout.setVisibility(View.GONE);
         
         
         ImageView bannerAd = (ImageView) v.findViewById(R.id.exhibitorBannerAdImageView);
         ProgressBar bannerAdProgressBar = (ProgressBar) v.findViewById(
            R.id.exhibitorBannerAdProgressBar);
         bannerAd.setVisibility(View.VISIBLE);
         bannerAdProgressBar.setVisibility(View.VISIBLE);
         
         boolean needToDownloadBannerAd = true;
         // Unboxing fails with a NullPointerException if the child map has no "id".
         int id = (Integer) aChildData.get("id");
         
         // The cache path is built from the id; for id 42 it is the external storage path followed
         // by "42_exhibitor_banner.jpg".
         String storedImageUrl = StorageUtilities.getAppExternalStoragePath(mContext)
            + id
            + "_exhibitor_banner.jpg";

         Log.e(TAG, "Banner: Stored image path is " + storedImageUrl);
         Log.e(TAG, "Banner: Image URL is " + (String)aChildData.get("imageUrl"));
         Log.e(TAG, "Banner: Click URL is " + (String)aChildData.get("clickUrl"));
         
         Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl);
         // A bitmap already on disk skips the download and is shown at once below.
         if (bmp != null)
            needToDownloadBannerAd = false;
         
         if (needToDownloadBannerAd) {
           
            ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();
            taskInputs.imgUrl = (String)aChildData.get("imageUrl");
            // Same id-based name as the suffix of the path checked above, handed to the task for
            // saving.
            taskInputs.imageFilename = "" + (Integer) aChildData.get("id") 
               + "_exhibitor_banner.jpg";
            taskInputs.progressBarReference = new WeakReference<ProgressBar>(bannerAdProgressBar); 
            // download puts a placeholder on bannerAd that points at the new task, so a later
            // rebind of this view can find and cancel it.
            download(bannerAd, taskInputs);
            
         } else {
            
            bannerAd.setImageBitmap(bmp);
            bannerAd.setVisibility(View.VISIBLE);
            bannerAdProgressBar.setVisibility(View.GONE);
            
         }
         
         // The three keys below are checked in order, and each non-empty one commits its own
         // replace-and-back-stack transaction, so one tap can push more than one fragment; the
         // last one committed ends up on top.
         v.setOnClickListener(
            new View.OnClickListener() {
               public void onClick(View v) {
                  
                  EventsTracker 	tracker		= EventsTracker.getInstance();
               	Map<String, String>	parameter	= new HashMap<String, String>();
   
               	parameter.put("entity_type", 		"Exhibitor Banner");
               	parameter.put("entity_name", 		(String)aChildData.get("clickUrl"));
               	parameter.put("navigation_type", 	"Navigation");				
               	// toString needs a non-null "id"; it fails with a NullPointerException otherwise.
               	parameter.put("entity_id", 			aChildData.get("id").toString());
               	tracker.Log(parameter);

                  Bundle bun;
                  Fragment	nextFragment;
                  FragmentTransaction fragmentTransaction;

                  // Check for click URLs
                  String clickUrl = (String) aChildData.get("clickUrl");
                  if (clickUrl != null && 
                     !clickUrl.equalsIgnoreCase("")) {
                     
                     nextFragment = new WebFragment();
                     
                     // Pass the data to the next fragment
                     bun = new Bundle();
                     // The banner's click URL goes to WebFragment under the key "web_url".
                     bun.putString("web_url", clickUrl);
                     nextFragment.setArguments(bun);
                     
                     // display the next fragment
                     fragmentTransaction = mFragmentManager.beginTransaction();
                     fragmentTransaction.replace(R.id.fragment_container, nextFragment);
                     fragmentTransaction.addToBackStack(null);
                     fragmentTransaction.commit();
                  }
                  
                  // Check for exhibitor IDs
                  String exhibitorId = (String) aChildData.get("exhibitorid");
                  if (exhibitorId != null && 
                     !exhibitorId.equalsIgnoreCase("")) {
                     
                     bun = new Bundle();
                     // parseInt throws NumberFormatException if exhibitorid is not a decimal
                     // integer.
                     bun.putInt("id", Integer.parseInt(exhibitorId));
                     bun.putString("source", "Deal List View");
                     nextFragment = new ExhibitorDetailsFragment();
                     nextFragment.setArguments(bun);
                     
                     // display the next fragment
                     fragmentTransaction = mFragmentManager.beginTransaction();
                     fragmentTransaction.replace(R.id.fragment_container, nextFragment);
                     fragmentTransaction.addToBackStack(null);
                     fragmentTransaction.commit();
                  }
                  
                  // Check for deal IDs
                  String dealId = (String) aChildData.get("dealid");
                  if (dealId != null && 
                     !dealId.equalsIgnoreCase("")) {
                     
                     bun = new Bundle();
                     // Same parse rule as exhibitorid; the child's "name" goes along as the
                     // product title.
                     bun.putInt("id", Integer.parseInt(dealId));
                     bun.putString("product_title", (String)aChildData.get("name"));
                     
                     nextFragment = new DealDetailsFragment();
                     nextFragment.setArguments(bun);
                     
                     // display the next fragment
                     fragmentTransaction = mFragmentManager.beginTransaction();
                     fragmentTransaction.replace(R.id.fragment_container, nextFragment);
                     fragmentTransaction.addToBackStack(null);
                     fragmentTransaction.commit();
                  }
                                    
               }
            }
         );

      } else {

         // We're going to hide the banner ad layout
         RelativeLayout bannerAdRelativeLayout = (RelativeLayout) v.findViewById(
            R.id.exhibitorBannerAdRelativeLayout);
         ImageView bannerAd = (ImageView) v.findViewById(R.id.exhibitorBannerAdImageView);
         ProgressBar bannerAdProgressBar = (ProgressBar) v.findViewById(
            R.id.exhibitorBannerAdProgressBar);
         
         // Make the banner ad stuff invisible
         bannerAdRelativeLayout.setVisibility(View.GONE);
         // The banner parts are hidden explicitly because a recycled row may have been bound as a
         // banner before.
         bannerAd.setVisibility(View.GONE);
         bannerAdProgressBar.setVisibility(View.GONE);

         // Update the list stuff
         LinearLayout listLinearLayout = (LinearLayout) v.findViewById(R.id.listLinearLayout);
         listLinearLayout.setVisibility(View.VISIBLE);
         
         String highLight = (String)aChildData.get("highLighted"); 
         // Only the exact string "1" highlights the row. A missing or any other value sets it
         // transparent, which also clears a highlight left over from reuse.
         if(highLight != null && highLight.equals("1"))
         {
        	 listLinearLayout.setBackgroundColor(Color.parseColor("#FFE080"));
         }
         else
         {
        	 listLinearLayout.setBackgroundColor(Color.TRANSPARENT);
         }
         
         
         
         // Premium exhibitors get a taller row and their own text styles
         TextView nameTextView = (TextView) v.findViewById(R.id.name);
         TextView standTextView = (TextView) v.findViewById(R.id.stand);
         
         // isPremium 1 gives the taller premium height and text styles; every other value gets the
         // normal ones. A missing value throws on unboxing.
         int premium = (Integer) aChildData.get("isPremium");
         if (premium == 1) {
            
            listLinearLayout.setMinimumHeight(
               mContext.getResources().getDimensionPixelSize(
                  R.dimen.premium_exhibitor_height));
            

            nameTextView.setTextAppearance(mContext, R.style.premium_exhibitor_name_text_style);
            standTextView.setTextAppearance(mContext, R.style.premium_exhibitor_stand_text_style);
            
         } else {
                        
            listLinearLayout.setMinimumHeight(
               mContext.getResources().getDimensionPixelSize(
                  R.dimen.normal_exhibitor_height));
            


            nameTextView.setTextAppearance(mContext, R.style.normal_exhibitor_name_text_style);
            standTextView.setTextAppearance(mContext, R.style.normal_exhibitor_stand_text_style);
            
         }
         
         
         String stand = (String) aChildData.get("stand");
         // An empty stand hides the field; otherwise the text is the string resource prefix
         // followed by the stand, e.g. the prefix plus "B12". A null stand throws here.
         if (!stand.equals("")) {
            standTextView.setVisibility(View.VISIBLE);
            standTextView.setText(mContext.getResources().getString(R.string.cart_detail_stand_prefix)
               + stand);
         } else {
            standTextView.setVisibility(View.GONE);
         }

         int favourite = (Integer) aChildData.get("isFavourite");
         final ImageView favouriteImageView = (ImageView) v.findViewById(R.id.favouriteImageView);
         // Any positive isFavourite shows the filled star, and 0 or a negative value shows the
         // empty one.
         if (favourite > 0) {
            favouriteImageView.setImageResource(R.drawable.star_on);
         } else {
            favouriteImageView.setImageResource(R.drawable.star_off);
         }

         // A new listener on each bind carries this row's positions, and it reads the child map
         // only at tap time, so it sees the current isFavourite.
         favouriteImageView.setOnClickListener(new FavouriteOnClickListener(groupPosition, childPosition));
         
         // A tap anywhere on an exhibitor row opens its details, tagged with the source
         // "Exhibitors List View".
         v.setOnClickListener(
            new View.OnClickListener() {
               public void onClick(View v) {
                  int id = (Integer) aChildData.get("id");
                  Log.d(TAG, "Exhibitor ID: " + id);
                  
                  Bundle bun = new Bundle();
                  bun.putInt("id", id);
                  bun.putString("source", "Exhibitors List View");
                  
                  String SearchTerm = Globals.getInstance().getSearchTeams();
                  EventsTracker 	tracker		= EventsTracker.getInstance(Globals.getInstance());
             	    Map<String, String>	parameter	= new HashMap<String, String>();
             	    parameter.put("entity_type", "Exhibitor");
             	    parameter.put("entity_name", (String)aChildData.get("name"));
             	    // An empty global search term logs the tap as plain navigation; otherwise it
             	    // is logged as a search with the term as keyword.
             	    if(SearchTerm.equalsIgnoreCase("")) {
             	      parameter.put("navigation_type", "Navigation");				    	
             	    } else {
             	       parameter.put("navigation_type", "Search");
             	       parameter.put("keyword", SearchTerm);
             	    }
             	    parameter.put("entity_id", aChildData.get("id").toString());
             	    tracker.Log(parameter);
                  
                  Fragment exhibitorDetailsFragment = new ExhibitorDetailsFragment();
                  exhibitorDetailsFragment.setArguments(bun);
               
                  // display the next fragment
                  FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                  fragmentTransaction.replace(R.id.fragment_container, exhibitorDetailsFragment);
                  fragmentTransaction.addToBackStack(null);
                  fragmentTransaction.commit();
               }
            }
         );
         
      }

      return v;
   }

   /**
    * Toggles an exhibitor's favourite state on the server: the star is swapped for a spinner and
    * the request goes out, and FavouriteResponseHandler updates the data and the star when the
    * reply arrives.
    */
   public class FavouriteOnClickListener implements View.OnClickListener {
      
      private int mGroupPosition;
      private int mChildPosition;
      
      public FavouriteOnClickListener(int groupPosition, int childPosition) {
         mGroupPosition = groupPosition;
         mChildPosition = childPosition;
      }

      public void onClick(View arg0) {

         @SuppressWarnings("unchecked")
         Map<String,Object> aChildData = (Map<String,Object>) getChild(
            mGroupPosition, mChildPosition);

         // The state at tap time picks the endpoint: positive means remove, otherwise add.
         int favourite = (Integer) aChildData.get("isFavourite");
         int id = (Integer) aChildData.get("id");

         // Show the progress bar
         View parentView = (View) arg0.getParent(); 
         // The spinner is looked up as a sibling via the star's parent; if it is found, the star
         // is hidden until the response handler shows it again.
         ProgressBar favouriteProgressBar = (ProgressBar) parentView.findViewById(R.id.favouriteProgressBar);
         if (favouriteProgressBar != null) {
            favouriteProgressBar.setProgress(1);
            favouriteProgressBar.setVisibility(View.VISIBLE);
            arg0.setVisibility(View.GONE);
         }

         // Builds {"eventKey": event id, "user": {"email", "password"}, "ids": [id]}, with the
         // credentials read from shared preferences and defaulting to "".
         JSONObject request = new JSONObject();
         try {
            request.put("eventKey",
               mContext.getResources().getInteger(R.integer.event_id));

            SharedPreferences settings = mContext.getSharedPreferences(
               mContext.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String email = settings.getString("email", "");
            String password = settings.getString("password", "");

            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            request.put("user", user);
            JSONArray ids = new JSONArray();
            ids.put(id);
            request.put("ids", ids);
         } catch (JSONException e2) {
            // On a JSONException the request is still sent with whatever fields were set before
            // the failure.
            e2.printStackTrace();
         }
         
         try {
            // If the body cannot be encoded, no request is sent and no handler runs.
            HttpEntity requestBody = new StringEntity(request.toString());

            if (favourite > 0) {
               ApiClient.post(mContext, "exhibitors/remove_favorites", requestBody, 
                  new FavouriteResponseHandler(mGroupPosition, mChildPosition, arg0));
            } else {
               ApiClient.post(mContext, "exhibitors/add_favorites", requestBody,
                  new FavouriteResponseHandler(mGroupPosition, mChildPosition, arg0));
            }
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * A new task starts only if cancelPotentialDownload reports no download of the same URL already
    * bound to this view. The placeholder is set before execute() so onPostExecute can later check
    * that the view still belongs to this task.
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
    * Returns false when the view's current task is already fetching this URL. Otherwise it cancels
    * any other bound task, including one with a null URL, and returns true.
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
    * Recovers the task through the view's DownloadedDrawable. It returns null if the view is null,
    * if its drawable is not a placeholder (for example, once a bitmap has been set), or if the
    * task has been collected.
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
    * Runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker thread,
    * sharing the inputs object built in getChildView and download.
    */
   private class ListImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
      public ListImageDownloadTaskInputs mInputs;

      public ListImageDownloadTask(ListImageDownloadTaskInputs inputs) {
         mInputs = inputs;
      }
      
      @Override
      protected void onPreExecute() {
         
         // Hides the image and shows the spinner before the worker starts.
         ImageView imageView = mInputs.imageViewReference.get();
         
         imageView.setVisibility(View.GONE);
                 
         ProgressBar progressBar = mInputs.progressBarReference.get();
         progressBar.setVisibility(View.VISIBLE);
         progressBar.setProgress(1);
         
      }
      
      @Override
      // Actual download method, run in the task thread
      protected Bitmap doInBackground(Void... nada) {
         String imgUrl = mInputs.imgUrl;
         
         // Downloads the image; on success the bitmap is saved to external storage under
         // imageFilename so the next bind can load it from the cache path, and on failure null is
         // returned.
         Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
         
         if (bmp != null) {
            
            Uri imgUri = Uri.parse(imgUrl);
            String imgFileName = mInputs.imageFilename;
   
            Log.e(TAG, "The image file name is " + imgFileName);
   
            // Write the image file to disk
            StorageUtilities.saveImageToExternalStorage(mContext, 
               "", imgFileName, bmp);
            return bmp;
               
         } else {
            return null;
         }
      }
      
      @Override
      // Once the image is downloaded, associates it to the imageView
      protected void onPostExecute(Bitmap result) {
         if (mInputs.imageViewReference != null) {
         
            ImageView imageView = mInputs.imageViewReference.get();
            
            ProgressBar progressBar = mInputs.progressBarReference.get();
         
            // The result is applied only while the view's placeholder still points at this task.
            // If the row was rebound to another banner in the meantime, its placeholder names a
            // different task and this result is dropped.
            ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
            // Change bitmap only if this process is still associated with it
            if (this == bitmapDownloaderTask) {
               // A failed download shows default_deal_small_thumb instead of leaving the
               // placeholder in place.
               if (result == null) {
                  Log.d(TAG, "Image not available - replacing with temporary image");
                  
                  // Download error - replace the image with a temporary one
                  result = BitmapFactory.decodeResource(
                     ExhibitorsExpandableListAdapter.this.mContext.getResources(),
                     R.drawable.default_deal_small_thumb);
                  
               }
               
               imageView.setImageBitmap(result);
               imageView.setVisibility(View.VISIBLE);
               
               // Resets and hides the spinner, matching onPreExecute.
               progressBar.setProgress(0);
               progressBar.setVisibility(View.GONE);
               
            
            }
            
         }
      }
      
   }

   /**
    * Returns the value of the section's single map entry; with [{"A":0},{"B":5}], section 1 gives
    * position 5. An out-of-range section throws IndexOutOfBoundsException.
    */
   public int getPositionForSection(int section) {
      return mIndexerList.get(section).entrySet().iterator().next().getValue();
   }
   
	/**
	 * Returns section 0 for every position.
	 */
	public int getSectionForPosition(int position) {
		return 0;
	}

	/**
	 * The same array built in the constructor is returned on each call; it is null when the
	 * constructor without indexerList was used.
	 */
	public  Object[] getSections() {
		return mSections;
	}
   
   
   /** 
    *  Asynchronous response handler which listens for the response of
    *  the favourite web API request
    */
   private class FavouriteResponseHandler extends JsonHttpResponseHandler {

      /**
       * This TAG hides the adapter's TAG inside this handler.
       */
      private static final String TAG = "FavouriteResponseHandler";

      /**
       * The star that was tapped; its parent is used to find the favourite spinner again.
       */
      private ImageView mView;
      private int mGroupPosition;
      private int mChildPosition;

      /**
       * view must be an ImageView, because the cast happens here.
       */
      public FavouriteResponseHandler(int groupPosition, int childPosition, View view) {
         mGroupPosition = groupPosition;
         mChildPosition = childPosition;
         mView = (ImageView) view;
      }

      @Override
      public void onSuccess(JSONObject response) {

         // If the list fragment is no longer attached, the reply is ignored entirely, spinner
         // included.
         if (mFragment.isAdded()) {

            @SuppressWarnings("unchecked")
            Map<String,Object> aChildData = (Map<String,Object>) getChild(
               mGroupPosition, mChildPosition);

            // The state is read again at reply time, and that value decides which way it is
            // flipped.
            int favourite = (Integer) aChildData.get("isFavourite");

            try {
               boolean error = response.getBoolean("error");
               // When the server reports an error, the data and the star stay unchanged, but the
               // spinner below is still reset.
               if (!error) {
                  if (favourite > 0) {
                     // Clears the row's flag and removes the exhibitor by id from the shared
                     // "exhibitors" favourites map.
                     aChildData.put("isFavourite", 0);
                     Globals.getInstance().getMyFavourite();
							((Map) Globals.getInstance().getMyFavourite().get("exhibitors")).remove((Integer)aChildData.get("id"));
                     mView.setImageResource(R.drawable.star_off);
                  } else {
                     // Sets the row's flag and stores the child map itself in the shared
                     // favourites map under its id.
                     aChildData.put("isFavourite", 1);
							Globals.getInstance().getMyFavourite();
							((Map) Globals.getInstance().getMyFavourite().get("exhibitors")).put((Integer)aChildData.get("id"), aChildData);
                     mView.setImageResource(R.drawable.star_on);
                  }
               }

               ProgressBar favouriteProgressBar = (ProgressBar) ((View) mView.getParent()).findViewById(R.id.favouriteProgressBar);
               if (favouriteProgressBar != null) {
                  favouriteProgressBar.setProgress(0);
                  favouriteProgressBar.setVisibility(View.GONE);
                  mView.setVisibility(View.VISIBLE);
               }
               
               // Rebinding the rows makes getChildView redraw stars from the updated isFavourite
               // values.
               ExhibitorsExpandableListAdapter.this.notifyDataSetChanged();
               
            } catch (JSONException e) {
               e.printStackTrace();
            }
            
            Log.e(TAG, response.toString());
         }

      }

      @Override
      public void onFailure(Throwable error) {
      	// Delegates to the two-argument overload so both failure paths restore the star the same
      	// way.
      	onFailure(error, (String) null);
      }

      @Override
      public void onFailure(Throwable error, String content) {
         Log.e(TAG, error.toString());
         ProgressBar favouriteProgressBar = (ProgressBar) ((View) mView.getParent()).findViewById(R.id.favouriteProgressBar);
         if (favouriteProgressBar != null) {
            favouriteProgressBar.setProgress(0);
            favouriteProgressBar.setVisibility(View.GONE);
            mView.setVisibility(View.VISIBLE);
         }
      }

   }

}
