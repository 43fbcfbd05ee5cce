/*
 * Feeds Location entities to an Android list and chooses the row layout for each location. With
 * the portal_img_style resource flag set, a row shows the name, the directions and a network
 * image. Otherwise it shows the name and description, and it switches to an on-now layout with the
 * session's name, time and stream when one of the location's sessions is running. Every row opens
 * LocationDetailFragment for the location's Id when tapped.
 */
package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.LocationDetailFragment;
import au.com.rallaNo.comms.VolleySingleton;
import au.com.rallaNo.entity.Location;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.UiUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import org.holoeverywhere.widget.TextView;

public class LocationListAdapter extends BaseAdapter {

	private List<Location> locationList;
	private Context context;
	private LayoutInflater inflater;
	private FragmentManager fragmentMgr;
	/**
	 * Shared Volley image loader, used only by the image-style rows.
	 */
	private ImageLoader mImageLoader;

	public LocationListAdapter(List<Location> locList, Context ctx,
			FragmentManager fragmentMgr) {
		this.locationList = locList;
		this.context = ctx;
		this.fragmentMgr = fragmentMgr;
		inflater = LayoutInflater.from(ctx);

		mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
	}

	/**
	 * Replaces the list without notifying the view; call notifyDataSetChanged afterwards.
	 */
	public void setDateList(List<Location> list) {
		this.locationList = list;
	}

	@Override
	public int getCount() {
		return locationList.size();
	}

	@Override
	public Object getItem(int i) {
		return locationList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids are positions, so they shift when the list changes.
		return (long) i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final Location loc = locationList.get(position);

		final View listItemView;

		// The style flag is a resource boolean, so the same branch is taken for every row.
		if (context.getResources().getBoolean(R.bool.portal_img_style)) {

			listItemView = inflater.inflate(
					R.layout.proforma_location_list_item_img_style, null);
			UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.name),
					loc.Name);
			
			// In the image style the description slot shows the location's Direction text rather
			// than its Description.
			UiUtil.bindTextView((TextView) listItemView
					.findViewById(R.id.description), loc.Direction);

			NetworkImageView mNetworkImageView = (NetworkImageView) listItemView
					.findViewById(R.id.niv_location_img);
			
			

			// The placeholder drawable covers both loading and failed loads.
			mNetworkImageView.setDefaultImageResId(R.drawable.default_location);
			mNetworkImageView.setErrorImageResId(R.drawable.default_location);
			mNetworkImageView.setImageUrl(loc.ImgUrl, mImageLoader);
			
			listItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle arguments = new Bundle();
					arguments.putInt(Constants.arguments.locationId, loc.Id);

					UiUtil.replaceFragment(fragmentMgr,
							new LocationDetailFragment(), arguments);
				}
			});
		} else {
			// Only the first session reporting isSessionOnNow is used; a null Sessions list means
			// the plain row is built.
			Session onNowSession = null;

			if (loc.Sessions != null) {
				for (Session ss : loc.Sessions) {
					if (ss.isSessionOnNow()) {
						onNowSession = ss;
						break;
					}
				}
			}

			if (onNowSession != null) {

				listItemView = inflater.inflate(
						R.layout.proforma_location_list_onnow_item, null);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.name), loc.Name);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.description), loc.Description);
				UiUtil.bindTextView(
						(TextView) listItemView.findViewById(R.id.sessionName),
						onNowSession.Name);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.sessionTime), EntityHelper
						.getSessionTime(onNowSession));

				TextView txtStreamName = (TextView) listItemView
						.findViewById(R.id.streamName);
				// Without a stream the label is removed from the row; with one, the first stream's
				// name and colour are shown, and a colour that fails to parse keeps the default.
				if (onNowSession.StreamList != null
						&& onNowSession.StreamList.size() > 0) {
					txtStreamName.setText(onNowSession.StreamList.get(0).name);
					try {
						int color = Color
								.parseColor(onNowSession.StreamList.get(0).ColorHexCode);
						txtStreamName.setBackgroundColor(color);
					} catch (RuntimeException e) {
						// A missing or unreadable colour keeps the default background.
					}
				} else {
					txtStreamName.setVisibility(View.GONE);
				}

			} else {
				listItemView = inflater.inflate(
						R.layout.proforma_location_list_item, null);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.name), loc.Name);
				UiUtil.bindTextView((TextView) listItemView
						.findViewById(R.id.description), loc.Description);
			}

			listItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle arguments = new Bundle();
					arguments.putInt(Constants.arguments.locationId, loc.Id);

					UiUtil.replaceFragment(fragmentMgr,
							new LocationDetailFragment(), arguments);
				}
			});
		}

		return listItemView;
	}
}
