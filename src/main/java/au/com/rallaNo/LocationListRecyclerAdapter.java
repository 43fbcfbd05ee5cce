/*
 * Binds a list of Location entities to RecyclerView rows, picking one of three row layouts and
 * opening a detail fragment on tap. getItemViewType decides the layout from the portal_img_style
 * resource flag and from getOnNowSession, and returns the layout id itself as the view type.
 * onCreateViewHolder inflates that id directly, and onBindViewHolder fills in fields by checking
 * the same view type. The list passed in is held by reference, so getItemCount and binding always
 * read its current contents.
 */
package au.com.rallaNo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/**
 * Location list for a RecyclerView, with the rows of LocationListAdapter: in portal image style an
 * image and directions, otherwise the description and the first session on now, if any. A tap
 * opens the location's details.
 */
public class LocationListRecyclerAdapter extends RecyclerView.Adapter<LocationListRecyclerAdapter.ViewHolder> {

	private Context mContext;
	private FragmentManager mFragmentManager;
	private List<Location> mLocations;
	private ImageLoader mImageLoader;

	public LocationListRecyclerAdapter(Context context, FragmentManager fm, List<Location> locations) {
		mContext = context;
		mFragmentManager = fm;
		mLocations = locations;
		mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View v) {
			super(v);
		}
	}

	/**
	 * Returns the first session in Sessions whose isSessionOnNow is true, or null when Sessions is
	 * null, empty or has none on now.
	 */
	private Session getOnNowSession(Location loc) {
		if (loc.Sessions != null) {
			for (Session ss : loc.Sessions) {
				if (ss.isSessionOnNow()) {
					return ss;
				}
			}
		}
		return null;
	}

	/**
	 * The view type is the row's layout.
	 */
	@Override
	public int getItemViewType(int position) {
		// The image style flag wins over the on-now check, so when it is true every row uses the
		// image layout.
		if (mContext.getResources().getBoolean(R.bool.portal_img_style)) {
			return R.layout.proforma_location_list_item_img_style;
		}
		// For example, a location whose second session is on now gets the on-now layout, and one
		// with null Sessions gets the plain layout.
		return getOnNowSession(mLocations.get(position)) != null
				? R.layout.proforma_location_list_onnow_item : R.layout.proforma_location_list_item;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is already a layout resource id, so it is inflated as it is, without being
		// attached because RecyclerView adds the row itself.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Location loc = mLocations.get(position);
		View v = holder.itemView;

		UiUtil.bindTextView((TextView) v.findViewById(R.id.name), loc.Name);
		// Branches on the holder's view type rather than reading the flag again, so the fields
		// bound always match the inflated layout.
		if (holder.getItemViewType() == R.layout.proforma_location_list_item_img_style) {
			UiUtil.bindTextView((TextView) v.findViewById(R.id.description), loc.Direction);
			NetworkImageView image = (NetworkImageView) v.findViewById(R.id.niv_location_img);
			image.setDefaultImageResId(R.drawable.default_location);
			image.setErrorImageResId(R.drawable.default_location);
			// The default drawable shows while the image loads and when it fails, and the image
			// comes through the shared Volley image loader.
			image.setImageUrl(loc.ImgUrl, mImageLoader);
		} else {
			UiUtil.bindTextView((TextView) v.findViewById(R.id.description), loc.Description);
			Session onNowSession = getOnNowSession(loc);
			if (onNowSession != null) {
				UiUtil.bindTextView((TextView) v.findViewById(R.id.sessionName), onNowSession.Name);
				UiUtil.bindTextView((TextView) v.findViewById(R.id.sessionTime), EntityHelper.getSessionTime(onNowSession));
				TextView txtStreamName = (TextView) v.findViewById(R.id.streamName);
				// Only the first stream is shown. Setting the label to GONE when there are no
				// streams also clears a recycled row that had shown one.
				if (onNowSession.StreamList != null && onNowSession.StreamList.size() > 0) {
					txtStreamName.setVisibility(View.VISIBLE);
					txtStreamName.setText(onNowSession.StreamList.get(0).name);
					try {
						txtStreamName.setBackgroundColor(Color.parseColor(onNowSession.StreamList.get(0).ColorHexCode));
					} catch (RuntimeException e) {
						// A missing or unreadable colour keeps the default background.
					}
				} else {
					txtStreamName.setVisibility(View.GONE);
				}
			}
		}

		// loc is final, so the listener keeps the location from this bind, and a later rebind
		// replaces the listener.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle arguments = new Bundle();
				// The detail fragment receives only the location id, under
				// Constants.arguments.locationId.
				arguments.putInt(Constants.arguments.locationId, loc.Id);
				UiUtil.replaceFragment(mFragmentManager, new LocationDetailFragment(), arguments);
			}
		});
	}

	@Override
	public int getItemCount() {
		return mLocations.size();
	}
}
