package au.com.rallaNo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.StorageUtilities;
import au.com.rallaNo.View.Filter.DateTimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

import org.holoeverywhere.widget.ExpandableListView;

public class UiUtil {

	private static final int LABEL_MARGIN = 5;

	public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, Bundle arguments) {
		replaceFragment(fragmentManager, fragment, arguments, R.id.fragment_container);
	}

	/**
	 * Shows fragment with these arguments in the container, on the back stack so back returns to
	 * the screen before.
	 */
	public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, Bundle arguments, int containerId) {
		fragment.setArguments(arguments);
		fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
	}

	/**
	 * Shows the text, or hides the view when there is none.
	 */
	public static void bindTextView(TextView view, String text) {
		if (view == null)
			return;
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the text in the text view inside parent, or hides its box when there is none. Returns
	 * whether the text is shown.
	 */
	public static boolean bindTextView(View parent, int boxId, int textViewId, String text) {
		View box = parent.findViewById(boxId);
		if (TextUtils.isEmpty(text)) {
			if (box != null)
				box.setVisibility(View.GONE);
			return false;
		}
		((TextView) parent.findViewById(textViewId)).setText(text);
		if (box != null)
			box.setVisibility(View.VISIBLE);
		return true;
	}

	public static void bindImage(Context context, String url, ImageView imageView, ProgressBar progressBar, View container) {
		bindImage(context, url, imageView, progressBar, container, 0, 0);
	}

	/**
	 * Shows the image at url, from the app's storage when it was saved there before, else downloaded
	 * and saved. The stored name comes from the URL's file name and, when both are positive, the
	 * size: "photo.jpg" at 100x100 is "photo_100_100_cached.jpg", else "photo_cached_thumbImage.jpg".
	 * The image view is then tagged; with no usable URL the container is hidden and the tag cleared.
	 */
	public static void bindImage(Context context, String url, ImageView imageView, ProgressBar progressBar, View container,
			int width, int height) {
		String[] fileInfo = TextUtils.isEmpty(url) ? null : Utils.GetFileInfo(url);
		if (fileInfo == null) {
			imageView.setTag(null);
			progressBar.setVisibility(View.GONE);
			container.setVisibility(View.GONE);
			return;
		}
		container.setVisibility(View.VISIBLE);
		String fileName = width > 0 && height > 0
				? fileInfo[0] + "_" + width + "_" + height + "_cached." + fileInfo[1]
				: fileInfo[0] + "_cached_thumbImage." + fileInfo[1];

		Bitmap bmp = StorageUtilities.getImageFromExternalStorage(StorageUtilities.getAppExternalStoragePath(context) + fileName);
		if (bmp != null) {
			imageView.setTag(fileName);
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(bmp);
			imageView.setVisibility(View.VISIBLE);
		} else {
			if (imageView.getTag() != null) { // a reused row still showing another item's image
				imageView.setImageDrawable(null);
			}
			new ListItemImageService().download(context, imageView, progressBar, url, fileName);
		}
	}

	/**
	 * Binds the adapter, and shows the list and its header only when data has entries.
	 */
	public static void bindListView(List<?> data, ListView listView, ListAdapter adapter, TextView header) {
		listView.setAdapter(adapter);
		showList(data, listView, header);
	}

	public static void bindListView(List<?> data, ExpandableListView listView, ExpandableListAdapter adapter, TextView header) {
		listView.setAdapter(adapter);
		showList(data, listView, header);
	}

	private static void showList(List<?> data, View listView, TextView header) {
		int visibility = data != null && data.size() > 0 ? View.VISIBLE : View.GONE;
		listView.setVisibility(visibility);
		if (header != null)
			header.setVisibility(visibility);
	}

	/**
	 * Sets the list's height to fit all its rows, for a list inside a scrolling view. Each row
	 * counts its measured height plus extraPerRow.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, int extraPerRow) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight() + extraPerRow;
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * Expands the first groupCount groups.
	 */
	public static void expandList(ExpandableListView listView, int groupCount) {
		for (int i = 0; i < groupCount; i++)
			listView.expandGroup(i);
	}

	/**
	 * A group that collapses is expanded again, so every group stays open.
	 */
	public static void disableCollapse(final ExpandableListView listView) {
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				listView.expandGroup(groupPosition);
			}
		});
	}

	/**
	 * Sets the action bar title of the fragment's activity, with or without the up button.
	 */
	public static void setTitle(Fragment fragment, String title, boolean showHomeAsUp) {
		ActionBar actionBar = ((SherlockFragmentActivity) fragment.getActivity()).getSupportActionBar();
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/**
	 * Flows the labels in the box from left to right, starting a new row below when the next label
	 * would pass the box's width. The labels must have ids.
	 */
	public static void relayout(RelativeLayout box, TextView[] labels) {
		int boxWidth = box.getWidth() - box.getPaddingLeft() - box.getPaddingRight();
		int rowWidth = 0;
		TextView rowStart = null;
		for (int i = 0; i < labels.length; i++) {
			TextView label = labels[i];
			label.measure(0, 0);
			int width = label.getMeasuredWidth() + LABEL_MARGIN;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, LABEL_MARGIN, LABEL_MARGIN);
			if (rowStart == null) {
				rowStart = label;
				rowWidth = width;
			} else if (rowWidth + width > boxWidth) {
				params.addRule(RelativeLayout.BELOW, rowStart.getId());
				rowStart = label;
				rowWidth = width;
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, labels[i - 1].getId());
				params.addRule(RelativeLayout.ALIGN_TOP, labels[i - 1].getId());
				rowWidth += width;
			}
			label.setLayoutParams(params);
		}
	}

	/**
	 * Sets the one extra filter (stream, location, room or speaker id, by its Constants.arguments
	 * key) the date-time picker limits its dates to, and clears the others. A null key clears all.
	 */
	public static void SetDateTimeFilterExtraParam(String key, Integer value) {
		DateTimePicker.StreamId = Constants.arguments.streamId.equals(key) ? value : null;
		DateTimePicker.LocationId = Constants.arguments.locationId.equals(key) ? value : null;
		DateTimePicker.RoomId = Constants.arguments.roomId.equals(key) ? value : null;
		DateTimePicker.SpeakerId = Constants.arguments.speakerId.equals(key) ? value : null;
	}
}
