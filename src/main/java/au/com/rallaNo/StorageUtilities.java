package au.com.rallaNo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Files the app caches in its external files folder: images, the event map, its tiles and page.
 * Save methods take a folder relative to that folder ("" for the folder itself) and a file name.
 */
public class StorageUtilities {

	private static final String TAG = "StorageUtilities";

	/**
	 * The app's external files folder, ending in "/", so a file name can be appended directly.
	 */
	public static String getAppExternalStoragePath(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	public static boolean isExternalStorageCurrentlyWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Returns null when the file does not exist or cannot be decoded.
	 */
	public static Bitmap getImageFromExternalStorage(String path) {
		return fileExists(path) ? BitmapFactory.decodeFile(path) : null;
	}

	/**
	 * Stores the bitmap as PNG, whatever the file name's extension.
	 */
	public static boolean saveImageToExternalStorage(Context context, String dir, String fileName, Bitmap bmp) {
		return save(context, dir, fileName, bmp, null);
	}

	public static boolean saveMapToExternalStorage(Context context, String dir, String fileName, byte[] data) {
		return save(context, dir, fileName, null, data);
	}

	public static boolean saveFileToExternalStorage(Context context, String dir, String fileName, String text) {
		return save(context, dir, fileName, null, text.getBytes());
	}

	/**
	 * Each line is read back with a "\n" after it, so the text ends in "\n". Returns null on a
	 * read error.
	 */
	public static String getStringFromFile(String path) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read " + path, e);
			return null;
		}
		return sb.toString();
	}

	/**
	 * The path is taken relative to the root of external storage.
	 */
	public static boolean deleteFileFromExternalStorage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path).delete();
	}

	private static boolean save(Context context, String dir, String fileName, Bitmap bmp, byte[] data) {
		File folder = new File(getAppExternalStoragePath(context) + dir);
		folder.mkdirs();
		try {
			// Written under a temporary name and renamed, so a reader sees no file or the whole one.
			File part = File.createTempFile(fileName, ".part", folder);
			try {
				FileOutputStream out = new FileOutputStream(part);
				boolean saved;
				try {
					if (bmp != null) {
						saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					} else {
						out.write(data);
						saved = true;
					}
				} finally {
					out.close();
				}
				return saved && part.renameTo(new File(folder, fileName));
			} finally {
				// Nothing is left once renamed; an unfinished file goes, a failed write included
				part.delete();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not save " + fileName, e);
			return false;
		}
	}
}
