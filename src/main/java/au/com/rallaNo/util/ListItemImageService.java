package au.com.rallaNo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import au.com.rallaNo.ImageDownloader;
import au.com.rallaNo.StorageUtilities;

/**
 * Loads a list row's image off the UI thread and saves it in the app's storage, so the next bind
 * finds it there.
 */
public class ListItemImageService {

	/**
	 * Shows the progress bar, downloads url and saves it as fileName in the app's storage path. When
	 * done the progress bar is hidden and, if the download worked, the image is shown. The view is
	 * tagged with fileName, so a row rebound to another image in the meantime is left alone.
	 */
	public void download(Context context, ImageView imageView, ProgressBar progressBar, String url, String fileName) {
		imageView.setTag(fileName);
		new DownloadTask(context, imageView, progressBar, url, fileName).execute();
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final Context mContext;
		private final ImageView mImageView;
		private final ProgressBar mProgressBar;
		private final String mUrl;
		private final String mFileName;

		DownloadTask(Context context, ImageView imageView, ProgressBar progressBar, String url, String fileName) {
			mContext = context.getApplicationContext();
			mImageView = imageView;
			mProgressBar = progressBar;
			mUrl = url;
			mFileName = fileName;
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(Void... nothing) {
			Bitmap bmp = ImageDownloader.downloadBitmap(mUrl);
			if (bmp != null)
				StorageUtilities.saveImageToExternalStorage(mContext, "", mFileName, bmp);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			if (!mFileName.equals(mImageView.getTag()))
				return;
			mProgressBar.setVisibility(View.GONE);
			if (bmp != null) {
				mImageView.setImageBitmap(bmp);
				mImageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
