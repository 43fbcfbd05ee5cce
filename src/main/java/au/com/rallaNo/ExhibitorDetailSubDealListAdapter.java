/*
 * Binds a list of deal records, each a string map, to list rows that show a name, a price, a
 * favourite star and a thumbnail. The thumbnail is first looked for in an external-storage file
 * whose name is built from the image URL's base name and extension. If that file is not found,
 * ListItemImageService is given the row's image view and progress bar to download the image.
 */
package au.com.rallaNo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import au.com.rallaNo.util.ListItemImageService;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class ExhibitorDetailSubDealListAdapter extends BaseAdapter {

	private ArrayList<Map<String, String>> dealList;
	private Context mContext;
	private LayoutInflater itemInflater;

	public ExhibitorDetailSubDealListAdapter(Context context,
			ArrayList<Map<String, String>> list) {
		this.mContext = context;
		this.dealList = list;
		itemInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return dealList.size();
	}

	public Object getItem(int position) {
		return dealList.get(position);
	}

	public long getItemId(int position) {
		// The row id is the position, so ids shift if the list is reordered.
		return position;
	}

	public View getView(int position, View vi, ViewGroup parent) {
		// The recycled view passed in is ignored, so a fresh row is inflated on every call.
		vi = itemInflater.inflate(R.layout.exhibitor_detail_deal_listitem, null);

		TextView txtDealName = (TextView) vi.findViewById(R.id.txtDealName);
		TextView txtDealPrice = (TextView) vi.findViewById(R.id.txtDealPrice);
		ImageView imgThumbnail = (ImageView) vi.findViewById(R.id.imgThumbnail);
		ImageView imgFavorited = (ImageView) vi.findViewById(R.id.imgDealFavourite); //star icon
		final ProgressBar pbar = (ProgressBar) vi.findViewById(R.id.progressBar);

		Map<String, String> ex = dealList.get(position);
		txtDealName.setText(ex.get("name"));
		txtDealPrice.setText(ex.get("price"));
		
		// Only the exact string "1" counts as a favourite; a null or any other value shows
		// star_off.
		if ("1".equals(ex.get("isFavorite")))
		{
			imgFavorited.setImageResource(R.drawable.star_on);
		}		
		else // default to inactive
		{
			imgFavorited.setImageResource(R.drawable.star_off);
		}

		String imgUrl = ex.get("thumbImage");

		// cached thumbnail file name is derived from the image's base name
		String[] fi = Utils.GetFileInfo(imgUrl);
		// When GetFileInfo returns null, no thumbnail is loaded or requested, and the progress bar
		// keeps its layout state.
		if (fi != null) { // do we have a base file name and extension

			String fileBaseName = fi[0];
			String fileExtJpg = fi[1];
			// For example, base "abc" and extension "jpg" give "abc_deal_thumbImage.jpg".
			String file120 = fileBaseName + "_deal_thumbImage" + "." + fileExtJpg;
			String fileName = StorageUtilities.getAppExternalStoragePath(mContext)
					+ file120;

			// if image cached ( stored on external storage) do not download.
			Bitmap b = StorageUtilities.getImageFromExternalStorage(fileName);
			if (b != null) {
				pbar.setVisibility(View.GONE); // hide progress bar
				imgThumbnail.setImageBitmap(b);
				imgThumbnail.setVisibility(View.VISIBLE); // show loaded image
			} else {
				// The service gets the bare cache file name, not the full path.
				new ListItemImageService().download(
						mContext, imgThumbnail, pbar, imgUrl, file120);
			}
		}

		return vi;
	}
}
