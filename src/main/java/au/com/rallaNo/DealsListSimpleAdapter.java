/*
 * Binds a list of deal rows, each a map from string keys to values, into recycled row views that
 * use one of two layouts, normal or featured, chosen by the row's "featured" value. Rows whose
 * "type" is "banner" show only a banner image. Other rows show a name, a price, a favourite or
 * treasure-hunt marker and a thumbnail. Images are read first from app external storage under an
 * id-based filename; otherwise an AsyncTask fetches them and is tied to its ImageView through a
 * placeholder drawable, so a recycled view keeps only its latest request. Tapping the star posts
 * an add or remove request, and the response handler flips the row's "isFavourite" flag and the
 * shared favourites map.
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
import android.view.LayoutInflater;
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
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsListSimpleAdapter extends SimpleAdapter {
  /**
   * The same list handed to the superclass; getView and both favourite classes read rows by
   * position from it, and the response handler changes rows in place, so the new values show on
   * the next bind.
   */
  private ArrayList<Map<String, Object>> mData;
  private int mResource;
  /**
   * Layout for rows whose "featured" is "1"; it stays 0 until setFeaturedViewResourceId is called,
   * so it must be set before any featured row is bound.
   */
  private int mFeaturedResource;
  private String[] mFrom;
  private Context mContext;
  /**
   * Set only by the second constructor; FavouriteResponseHandler applies a response only when this
   * is null or the fragment is still added.
   */
  Fragment mFragment;
  private int[] mTo;
  /**
   * When true, rows show tick or cross icons instead of stars and the icon cannot be tapped.
   */
  private boolean mTreasureHuntMode;
  private FragmentManager mFragmentManager;
  private LayoutInflater itemInflater;
  
  private static final String TAG = "DealsListSimpleAdapter";
  private static final boolean DEBUG = false;
  
  /**
   * Applies to rows bound after the call; the method does not refresh views already on screen.
   */
  public void setTreasureHuntMode(boolean isTreasureHunt) {
    mTreasureHuntMode = isTreasureHunt;
  }
  
  public void setFeaturedViewResourceId(int resource) {
    mFeaturedResource = resource;
  }
  
  /**
   * Leaves mFragment null, so favourite responses are always applied.
   */
  public DealsListSimpleAdapter(Context context, ArrayList<Map<String, Object>> data,
      int resource, String[] from, int[] to) {
    super(context, data, resource, from, to);
    mData = data;
    mResource = resource;
    mFrom = from;
    mTo = to;
    mContext = context;
    
    itemInflater = (LayoutInflater)context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE );
  }
  
  public DealsListSimpleAdapter(Context context, ArrayList<Map<String, Object>> data,
      int resource, String[] from, int[] to, FragmentManager fragmentManager) {
    super(context, data, resource, from, to);
    mData = data;
    mResource = resource;
    mFrom = from;
    mTo = to;
    mFragmentManager = fragmentManager;
    // Looked up once here; a fragment placed in the container later is not picked up.
    mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
    mContext = context;
    
    itemInflater = (LayoutInflater)context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE );
  }
  
  private static final int item_type_normal = 0;
  private static final int item_type_featured = 1;
  /**
   * Gives 2; ListView recycling needs getItemViewType to return values from 0 to count - 1, which
   * the two constants above satisfy.
   */
  private static final int item_type_count = item_type_featured + 1;
  
  @Override
  public int getViewTypeCount() {
      return item_type_count;
  }
  
  @Override
  public int getItemViewType(int position) {
      // Only the exact string "1" marks a featured row; a null, "0" or any other value gives
      // item_type_normal (0), while "1" gives item_type_featured (1).
      String featured = (String) mData.get(position).get("featured");
      return (featured != null && featured.equals("1")) ? item_type_featured : item_type_normal;
  }
  
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    String type = (String) mData.get(position).get("type"); 
    String featured = (String) mData.get(position).get("featured"); 
    String highLighted = (String) mData.get(position).get("highLighted");
    
    IItemViewHolder iItemViewHolder = null;
    
    // A fresh view is inflated only when nothing is recycled; ListView hands back a convertView of
    // the same view type, so the tagged holder always matches the layout it came from.
    if (convertView == null) {
      iItemViewHolder = new IItemViewHolder();
      switch (getItemViewType(position)) {
      case item_type_normal:
        convertView = itemInflater.inflate(mResource, parent, false);
        iItemViewHolder.linearlayoutItemRoot = (LinearLayout)convertView.findViewById(R.id.linearlayoutItemRoot);
        break;
      case item_type_featured:
        convertView = itemInflater.inflate(mFeaturedResource, parent, false);
        // The featured layout has no root reference; the highlight step below runs only for the
        // normal type, so this null is never used.
        iItemViewHolder.linearlayoutItemRoot = null;
        break;
      }
      
      // Both layouts are expected to hold each of these ids, since later steps use the fields
      // without null checks.
      iItemViewHolder.priceTextView = (TextView)convertView.findViewById(R.id.priceText);
      iItemViewHolder.img =  (ImageView) convertView.findViewById(R.id.iconImageView);
      iItemViewHolder.favouriteImageView = (android.widget.ImageView)convertView.findViewById(R.id.favouriteImageView);
      iItemViewHolder.bannerAd = (ImageView)convertView.findViewById(R.id.bannerAdImageView);
      iItemViewHolder.bannerAdProgressBar = (ProgressBar)convertView.findViewById(R.id.bannerAdProgressBar);
      iItemViewHolder.linearLayoutDeals = (LinearLayout)convertView.findViewById(R.id.linearLayoutDeals);
      iItemViewHolder.bannerAdRelativeLayout = (RelativeLayout)convertView.findViewById(R.id.bannerAdRelativeLayout);
      iItemViewHolder.txtName = (TextView)convertView.findViewById(R.id.name);
      iItemViewHolder.imgProgressBar = (ProgressBar) convertView.findViewById(R.id.itemImageProgressBar);
      convertView.setTag(iItemViewHolder);
    } else {
      // Both view types store the same holder class, so both cases read the tag the same way.
      switch (getItemViewType(position)) {
      case item_type_normal:
        iItemViewHolder = (IItemViewHolder)convertView.getTag();
        break;
      case item_type_featured:
        iItemViewHolder = (IItemViewHolder)convertView.getTag();
        break;
      }
    }

    // Because views are recycled, each branch sets the visibility of every part it owns, so a view
    // last used for a deal shows none of its deal fields as a banner, and the reverse.
    if ("banner".equals(type)) {
      Log.e(TAG, "Position is " + position);
      iItemViewHolder.bannerAdRelativeLayout.setVisibility(View.VISIBLE);
      iItemViewHolder.priceTextView.setVisibility(View.GONE);
      iItemViewHolder.img.setVisibility(View.GONE);
      iItemViewHolder.favouriteImageView.setVisibility(View.GONE);
      iItemViewHolder.linearLayoutDeals.setVisibility(View.GONE);
      
      boolean needToDownloadBannerAd = true;
      // The "id" value must be an Integer; it also names the cached file, e.g. id 42 gives
      // "42_banner.jpg" under the app's external storage path.
      int id = (Integer) mData.get(position).get("id");

      String storedImageUrl = StorageUtilities.getAppExternalStoragePath(mContext) +  id + "_banner.jpg";
      Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl);
      
      if (bmp != null) {
        needToDownloadBannerAd = false;
      }
      
      // On a cache miss the download task saves the bitmap under the same filename, so the next
      // bind of this row reads it from storage.
      if (needToDownloadBannerAd) {
        ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();
        taskInputs.imgUrl = (String) mData.get(position).get("imageUrl");
        taskInputs.imageFilename = "" + id + "_banner.jpg";
        // A weak reference keeps a pending task from holding the progress bar after the view is
        // gone.
        taskInputs.progressBarReference = new WeakReference<ProgressBar>(iItemViewHolder.bannerAdProgressBar);
        download(iItemViewHolder.bannerAd, taskInputs);
      } else {
        iItemViewHolder.bannerAd.setImageBitmap(bmp);
        iItemViewHolder.bannerAd.setVisibility(View.VISIBLE);
      }
    } else {
      iItemViewHolder.bannerAd.setVisibility(View.GONE);
      iItemViewHolder.bannerAdProgressBar.setVisibility(View.GONE);
      iItemViewHolder.bannerAdRelativeLayout.setVisibility(View.GONE);
      iItemViewHolder.linearLayoutDeals.setVisibility(View.VISIBLE);
      
      // Only the normal layout is tinted: "1" gives a pale yellow background, anything else sets
      // transparent so a recycled view drops an earlier highlight.
      if (getItemViewType(position) == item_type_normal) {
        if (highLighted.equals("1")) {
          iItemViewHolder.linearlayoutItemRoot.setBackgroundColor(Color.parseColor("#FFE080"));
        } else {
          iItemViewHolder.linearlayoutItemRoot.setBackgroundColor(Color.TRANSPARENT);
        }
      }

      String price = (String) mData.get(position).get("price");
      String specialPrice = (String) mData.get(position).get("specialPriceText");
      String priceText = (String) mData.get(position).get("priceText");
      String _price;
      
      SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
      // The "hide_price_control" preference, false by default, hides the price for every deal row.
      iItemViewHolder.priceTextView.setVisibility(settings.getBoolean("hide_price_control", false) ? View.GONE : View.VISIBLE);

      // Choice order: a non-empty priceText is shown as is; otherwise specialPriceText if
      // non-empty, else price, prefixed with "$". E.g. priceText "", specialPriceText "", price
      // "12.50" gives "$12.50" plus the postfix string. All three values must be non-null strings.
      if (!priceText.equals("")) {
        iItemViewHolder.priceTextView.setText(priceText + mContext.getResources().getString(R.string.dealPricePostfix));
      } else {        
        if (!specialPrice.equals("")) {
          _price = specialPrice;
        } else {
          _price = price;
        }
        // A number of zero or below means no price: "0" becomes "" and the text is cleared. A
        // value that does not parse, such as "Free", is left as is and shown as "$Free" plus the
        // postfix.
        try {
          if (Double.parseDouble(_price) <= 0) {
            _price = "";
          }
        } catch (Exception e) {
          
        }

        if (!_price.equals("")) {
          iItemViewHolder.priceTextView.setText("$" + _price + mContext.getResources().getString(R.string.dealPricePostfix));
        } else {
          iItemViewHolder.priceTextView.setText("");
        }
      }
      
      iItemViewHolder.txtName.setText((String) mData.get(position).get("name"));
      
      iItemViewHolder.favouriteImageView.setVisibility(View.VISIBLE);
      // "isFavourite" must be an Integer; any value above 0 counts as a favourite.
      if ((Integer) mData.get(position).get("isFavourite") > 0) {
        if (mTreasureHuntMode) {
          iItemViewHolder.favouriteImageView.setImageResource(R.drawable.graphic_list_icon_tick);
        } else {        
          iItemViewHolder.favouriteImageView.setImageResource(R.drawable.star_on);
        }
      } else {
        if (mTreasureHuntMode) {
          iItemViewHolder.favouriteImageView.setImageResource(R.drawable.graphic_list_icon_cross);
        } else {        
          iItemViewHolder.favouriteImageView.setImageResource(R.drawable.star_off);
        }
      }
      final int id = (Integer) mData.get(position).get("id");
      
      // The listener captures the position at bind time, and its click reads the row from mData at
      // that position.
      iItemViewHolder.favouriteImageView.setEnabled(!mTreasureHuntMode);
      if (!mTreasureHuntMode) {
        iItemViewHolder.favouriteImageView.setOnClickListener(new FavouriteOnClickListener(position));
      }

      boolean needToDownloadImage = true;
      String thumbImage = (String) mData.get(position).get("thumbImage");

      // Thumbnails use their own cache name, e.g. id 42 gives "42_thumb.png", so a deal's banner
      // and thumbnail files never share a name.
      Bitmap bmp = StorageUtilities.getImageFromExternalStorage(StorageUtilities.getAppExternalStoragePath(mContext) +  id + "_thumb.png");
      if (bmp != null) {
        needToDownloadImage = false;
      }
      
      if (needToDownloadImage) {
        ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();
        taskInputs.imgUrl = thumbImage;
        taskInputs.imageFilename = "" + id + "_thumb.png";
        taskInputs.progressBarReference = new WeakReference<ProgressBar>(iItemViewHolder.imgProgressBar);
        download(iItemViewHolder.img, taskInputs);
      } else {
        // A cache hit hides the spinner directly, since no task will run to hide it.
        iItemViewHolder.imgProgressBar.setVisibility(View.GONE);
        iItemViewHolder.img.setImageBitmap(bmp);
        iItemViewHolder.img.setVisibility(View.VISIBLE);
      }
    }
    return convertView;
    
  }

  /**
   * Starts a task only when cancelPotentialDownload allows it; the placeholder drawable is set
   * before execute so the view already points at the new task when its callbacks run.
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
   * Returns false only when the view already has a live task for the same URL. A task for a
   * different or null URL is cancelled and true is returned; e.g. a view loading "a.png" asked for
   * "b.png" cancels the first task.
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
   * Returns null when the view is null, its drawable is not a placeholder, or the task has been
   * reclaimed.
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
   * A yellow placeholder shown while loading; it holds the task weakly, so the view's current
   * drawable tells which task owns the view without keeping a finished task alive.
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
   * Runs onPreExecute on the UI thread to show the spinner, fetches and stores the bitmap in
   * doInBackground, then onPostExecute shows it only if this task still owns the view.
   */
  private class ListImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
    public ListImageDownloadTaskInputs mInputs;

    public ListImageDownloadTask(ListImageDownloadTaskInputs inputs) {
      mInputs = inputs;
    }

    @Override
    protected void onPreExecute() {
      // Both weak references are read without null checks; download sets them just before execute,
      // while the views are still referenced by the caller.
      mInputs.imageViewReference.get().setVisibility(View.GONE);
      ProgressBar progressBar = mInputs.progressBarReference.get();
      progressBar.setVisibility(View.VISIBLE);
      progressBar.setProgress(1);
    }
    
    @Override
    protected Bitmap doInBackground(Void... nada) {
      String imgUrl = mInputs.imgUrl;
      
      Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
      if (bmp != null) {
        Uri uri = Uri.parse(imgUrl);
  
        String imgFileName = mInputs.imageFilename;
        Log.e(TAG, "Image file name is " + imgFileName);
        
        // A failed save is only logged; the bitmap is still returned and shown, and the next bind
        // will try the download again.
        if (!StorageUtilities.saveImageToExternalStorage(mContext, "", imgFileName, bmp)) {
          Log.e(TAG, "Image could not be stored " + imgFileName);
        }
        return bmp;
      } 
      
      return null;
    }
    
    @Override
    protected void onPostExecute(Bitmap result) {
      if (mInputs.imageViewReference != null) {
        ImageView imageView = mInputs.imageViewReference.get();
        ProgressBar progressBar = mInputs.progressBarReference.get();

        ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        // A recycled view that has since started another download holds a different task, and a
        // view that got a cached bitmap holds no placeholder, so in both cases this stale result
        // is dropped.
        if (this == bitmapDownloaderTask) {
          if (result == null) {
            Log.d(TAG, "Image not available - replacing with temporary image");
            // A failed download shows the bundled default thumbnail; it is not saved, so a later
            // bind tries the URL again.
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

  /**
   * Built by getView with the URL, filename and progress bar; download adds the ImageView
   * reference.
   */
  private class ListImageDownloadTaskInputs {
    WeakReference<ImageView> imageViewReference;
    WeakReference<ProgressBar> progressBarReference;
    String imgUrl;
    String imageFilename;

    public ListImageDownloadTaskInputs() {
      super();
      imgUrl = null;
      imageFilename = null;
    }
  }
  
  /**
   * Holds the position and star view captured at click time, and applies the server's answer to
   * that row.
   */
  private class FavouriteResponseHandler extends JsonHttpResponseHandler {
    private ImageView mView;
    private int mPosition;
    private static final String TAG = "FavouriteResponseHandler"; 
    
    public FavouriteResponseHandler(int position, View view) {
      super();
      mPosition = position;
      mView = (ImageView)view;
    }
    
    @Override
    public void onSuccess(JSONObject response) {
      // Updates are applied only when no fragment was recorded or it is still attached.
      if (mFragment == null || mFragment.isAdded()) {
        int favourite = (Integer) mData.get(mPosition).get("isFavourite");
        Map<String, Object> row = mData.get(mPosition);
        try {
          // A missing or non-boolean "error" throws JSONException, which skips the rest of this
          // block, including the progress bar reset.
          boolean error = response.getBoolean("error");
          if (!error) {
            // The flag is flipped from its current value: 1 becomes 0 and the id is removed from
            // the shared "deals" map, while 0 becomes 1 and the row itself is stored under its id.
            if (favourite > 0) {
              row.put("isFavourite", 0);
              ((Map<Integer, Map<String, Object>>) Globals.getInstance().getMyFavourite().get("deals")).remove((Integer) row.get("id"));
              mView.setImageResource(R.drawable.star_off);
            } else {
              row.put("isFavourite", 1);
              ((Map<Integer, Map<String, Object>>) Globals.getInstance().getMyFavourite().get("deals")).put((Integer) row.get("id"), row);
              mView.setImageResource(R.drawable.star_on);
            }
          }
          
          // The spinner is found as a sibling in the star's parent; the swap back only happens
          // when that layout contains one.
          final View parentView = (View)mView.getParent();
          ProgressBar favouriteProgressBar = (ProgressBar) parentView.findViewById(R.id.favouriteProgressBar);
          if (favouriteProgressBar != null) {
            favouriteProgressBar.setProgress(0);
            favouriteProgressBar.setVisibility(View.GONE);
            mView.setVisibility(View.VISIBLE);
          }
          
          // The row is the same object already held at this position, so this keeps the list entry
          // in place.
          mData.set(mPosition, row);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        Log.e(TAG, response.toString());
      }
    }
    
    @Override
    public void onFailure(Throwable error) {
    	// Passes a null content string to the two-argument overload, so both failure paths restore
    	// the views the same way.
    	onFailure(error, (String) null);
    }

    @Override
    public void onFailure(Throwable error, String content) {
      Log.e(TAG, error.toString());
      // On failure the spinner is hidden and the star shown again; the row's flag is left
      // unchanged.
      ProgressBar favouriteProgressBar = (ProgressBar) ((View)mView.getParent()).findViewById(R.id.favouriteProgressBar);
      if (favouriteProgressBar != null) {
        favouriteProgressBar.setProgress(0);
        favouriteProgressBar.setVisibility(View.GONE);
      }
      mView.setVisibility(View.VISIBLE);
     }
  }
  
  /**
   * Chooses add or remove from the row's current flag and posts a JSON request; the flag itself
   * changes only when the response arrives.
   */
  public class FavouriteOnClickListener implements View.OnClickListener {
    private int mPosition;
    
    public FavouriteOnClickListener(int position) {
      mPosition = position;
    }
    public void onClick(View v) {
      int favourite = (Integer) mData.get(mPosition).get("isFavourite");
      int id = (Integer) mData.get(mPosition).get("id");

      // The star is swapped for a spinner only when the parent layout has favouriteProgressBar;
      // otherwise the star stays visible during the request.
      final View parentView = (View)v.getParent();
      ProgressBar favouriteProgressBar = (ProgressBar) parentView.findViewById(R.id.favouriteProgressBar);
      if (favouriteProgressBar != null) {
        favouriteProgressBar.setProgress(1);
        favouriteProgressBar.setVisibility(View.VISIBLE);
        v.setVisibility(View.GONE);
      }
      
      // The request has the form {eventKey, user: {email, password}, ids: [id]}; email and
      // password come from shared preferences and are empty strings when absent.
      JSONObject request = new JSONObject();
      try {
        request.put("eventKey", mContext.getResources().getInteger(R.integer.event_id));
        SharedPreferences settings = mContext.getSharedPreferences(mContext.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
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
        HttpEntity requestBody = new StringEntity(request.toString());
 
        if (favourite > 0) {
          ApiClient.post(mContext, "deals/remove_favorites", requestBody, new FavouriteResponseHandler(mPosition, v));
        } else {
          ApiClient.post(mContext, "deals/add_favorites", requestBody, new FavouriteResponseHandler(mPosition, v));
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Stored as each row view's tag; linearlayoutItemRoot is null for views from the featured
   * layout.
   */
  public static class IItemViewHolder {
    public LinearLayout linearlayoutItemRoot;
    public LinearLayout linearLayoutDeals;
    public RelativeLayout bannerAdRelativeLayout;
    public TextView txtName;
    public TextView priceTextView;
    public ImageView img;
    public ProgressBar imgProgressBar;
    public ImageView favouriteImageView;
    public ImageView bannerAd;
    public ProgressBar bannerAdProgressBar;
  }

  /**
   * Same fields as IItemViewHolder without the root layout; getView stores IItemViewHolder for
   * both layouts.
   */
  public static class IFeaturedItemViewHolder {
    public LinearLayout linearLayoutDeals;
    public RelativeLayout bannerAdRelativeLayout;
    public TextView txtName;
    public TextView priceTextView;
    public ImageView img;
    public ProgressBar imgProgressBar;
    public ImageView favouriteImageView;
    public ImageView bannerAd;
    public ProgressBar bannerAdProgressBar;
  }
}
