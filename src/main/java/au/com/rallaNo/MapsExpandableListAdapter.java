/*
 * Shows each map as a child row with a full-width thumbnail, and opens the map screen when the row
 * is tapped. getChildView shows a thumbnail already stored under the map id straight away.
 * Otherwise download puts a yellow placeholder drawable on the ImageView, and that placeholder
 * points to a new AsyncTask. The placeholder is the shared link between a view and its pending
 * task. cancelPotentialDownload reads it to cancel a task for another URL or to skip a repeat.
 * onPostExecute reads it to apply the bitmap only if the view still belongs to that task.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.widget.SimpleExpandableListAdapter;

public class MapsExpandableListAdapter extends SimpleExpandableListAdapter implements SectionIndexer {
    private final static String TAG = "MapsExpandableListAdapter";
    private static final boolean DEBUG = false;

    private ArrayList<Map<String, Integer>> mIndexerList; // this map has
    // character to
    // Position
    // mappings
    private String[] mSections; // this is the header character, i:e A,B,C.....

    /**
     * Used for storage paths, screen width, resources and starting MapActivity; MapsListFragment
     * passes its activity here.
     */
    private Context mContext;
    private FragmentManager mFragmentManager;

    public MapsExpandableListAdapter(FragmentManager fragmentManager, Context context,
            List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
            int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
            String[] childFrom, int[] childTo) {
        super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo,
                childData, childLayout, childFrom, childTo);
        mContext = context;
        mFragmentManager = fragmentManager;
    }


    @Override
    public View newChildView(boolean isLastChild, ViewGroup parent) {
        View v = super.newChildView(isLastChild, parent);
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        ProgressBar imageProgressBar = (ProgressBar) v.findViewById(R.id.itemImageProgressBar);

        // Reads the "id" and "ImageUrl" keys that MapsListFragment puts in each child map; if
        // either value is missing, toString throws NullPointerException.
        final Map<String, Object> aChildData = (Map<String, Object>) getChild(groupPosition, childPosition);
        ImageView img = (ImageView) v.findViewById(R.id.mapImageThumbView);
        boolean needToDownloadThumb = true;

        final String mapId = aChildData.get("id").toString();
        final String mapImageUrl = aChildData.get("ImageUrl").toString();
        // Cached thumbnail path is the app storage path plus, for map id 42, "42_map_thumb.jpg",
        // which is the same name the download is given in imageFilename.
        final String storedImageUrl = StorageUtilities.getAppExternalStoragePath(mContext)
                + mapId + "_map_thumb.jpg";
        Bitmap bmp = StorageUtilities.getImageFromExternalStorage(storedImageUrl);
        if (bmp != null) {
            needToDownloadThumb = false;
        }

        if (needToDownloadThumb) {
            ListImageDownloadTaskInputs taskInputs = new ListImageDownloadTaskInputs();
            // Appends resize and format parameters to the URL. This full string is what
            // cancelPotentialDownload compares, so rebinding the same map while its download runs
            // does not start a second task.
            taskInputs.imgUrl = aChildData.get("ImageUrl").toString() + "?format=jpg&quality=60&mode=crop&height=480&width=480";
            taskInputs.imageFilename = "" + mapId + "_map_thumb.jpg";
            // Weak references let a recycled or discarded row be collected while the task still
            // runs.
            taskInputs.progressBarReference = new WeakReference<ProgressBar>(imageProgressBar);
            download(img, taskInputs);
        } else{
            int width = bmp.getWidth();
            int height = bmp.getHeight();

            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            // Fits the view to the screen width and keeps the aspect ratio with integer division:
            // on a 1080-pixel screen a 480x480 bitmap gives 1080x1080, and a 400x300 one gives
            // 1080x810.
            int newHeight = height * screenWidth / width;
            img.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, newHeight));
            img.setImageBitmap(bmp);
            img.setVisibility(View.VISIBLE);

            // Resets and hides the progress bar, since a recycled row may still show one from an
            // earlier download.
            imageProgressBar.setProgress(0);
            imageProgressBar.setVisibility(View.GONE);
        }


        // Set on every bind, so a recycled row opens the map it now shows and not the one it was
        // first built for.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle mapBundle = new Bundle();
                mapBundle.putString("mapId", mapId);
                mapBundle.putString("image_url", mapImageUrl);
                openMap(mapBundle);
            }
        });

        return v;
    }

    private void openMap(Bundle mapBundle) {
        Intent intent = new Intent(mContext, MapActivity.class);
        // Marks the launch source for MapActivity next to the mapId and image_url put in by the
        // click listener.
        mapBundle.putString("from", "mapsearch");
        intent.putExtras(mapBundle);
        mContext.startActivity(intent);
    }

    @Override
    public int getPositionForSection(int section) {
        // Uses only the first entry the section's map yields, so any further entries in that map
        // are ignored.
        return mIndexerList.get(section).entrySet().iterator().next().getValue();
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * Arguments for one download; imgUrl also serves as the key for spotting repeat requests on
     * the same view.
     */
    private class ListImageDownloadTaskInputs {
        String imgUrl = null;
        String imageFilename = null;
        WeakReference<ImageView> imageViewReference;
        WeakReference<ProgressBar> progressBarReference;
    }

    /**
     * The placeholder is set on the view before the task runs, so a later bind of this view and
     * this task's onPostExecute can both find the task through getBitmapDownloaderTask.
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
     * Returns true when no live task is attached, or when the attached task is for another URL and
     * has just been cancelled with interruption. Returns false when the same URL is already
     * loading.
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
     * Returns null for a null view, for a view showing a real bitmap, or for a placeholder whose
     * task has already been collected.
     */
    private static ListImageDownloadTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Placeholder shown while downloading; it holds the task only weakly, so the drawable alone
     * does not keep the task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<ListImageDownloadTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(ListImageDownloadTask bitmapDownloaderTask) {
            super(Color.YELLOW);
            bitmapDownloaderTaskReference = new WeakReference<ListImageDownloadTask>(
                    bitmapDownloaderTask);
        }

        public ListImageDownloadTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    private class ListImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
        public ListImageDownloadTaskInputs mInputs;

        public ListImageDownloadTask(ListImageDownloadTaskInputs inputs) {
            this.mInputs = inputs;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute, while download's caller still holds both
            // views. It hides the image and shows the progress bar at 1.
            mInputs.imageViewReference.get().setVisibility(View.GONE);
            ProgressBar progressBar = mInputs.progressBarReference.get();
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(1);
        }

        /**
         * Runs off the UI thread. The downloaded bitmap is returned whether or not it could be saved
         * to external storage; a failed download returns null, so the default thumbnail is shown.
         */
        @Override
        protected Bitmap doInBackground(Void... nada) {
            String imgUrl = mInputs.imgUrl;
            Bitmap bmp = ImageDownloader.downloadBitmap(imgUrl);
            if (bmp != null) {
                Uri url = Uri.parse(imgUrl);
                String imgFileName = mInputs.imageFilename;

                Log.e(TAG, "Image file name is " + imgFileName);
                // Saved under the same file name that getChildView looks up, so later binds of
                // this map read the stored file instead of downloading.
                StorageUtilities.saveImageToExternalStorage(MapsExpandableListAdapter.this.mContext, "", imgFileName, bmp);
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // AsyncTask does not call this for a task cancelled by cancelPotentialDownload, and
            // the identity check below also drops results for a view rebound to another task.
            if (mInputs.imageViewReference != null) {
                ImageView imageView = mInputs.imageViewReference.get();
                ProgressBar progressBar = mInputs.progressBarReference.get();
                ListImageDownloadTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with
                // it
                if (this == bitmapDownloaderTask) {
                    if (result == null) {
                        Log.d(TAG, "Image not available - replacing with temporary image");
                        result = BitmapFactory.decodeResource(mContext.getResources(),
                                R.drawable.default_deal_small_thumb);
                    }

                    int width = result.getWidth();
                    int height = result.getHeight();
                    DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                    int screenWidth = displayMetrics.widthPixels;
                    // Same width-fit scaling as the stored-file path in getChildView, applied to
                    // the download or to the default thumbnail.
                    int newHeight = height * screenWidth / width;
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, newHeight));
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);

                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
