package au.com.rallaNo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.rallaNo.comms.VolleySingleton;
import au.com.rallaNo.util.UiUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.holoeverywhere.app.Fragment;

public class StaggeredCustomAdapter extends RecyclerView.Adapter<StaggeredCustomAdapter.ViewHolder> {
	private static final boolean DEBUG = false;
	private static final String TAG = "CustomAdapter";

	private static CollectionCategoryEntries mCategories;
	private static Context mContext;

	private ImageLoader mImageLoader;
	static FragmentManager mFragmentManager;

	public StaggeredCustomAdapter(Context context, FragmentManager fm, CollectionCategoryEntries categories) {
		mCategories = categories;
		mContext = context;
		mFragmentManager = fm;

		mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
	}

	// Create new views (invoked by the layout manager)
	@Override
	public StaggeredCustomAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Create a new view.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.staggerimgitem, viewGroup, false);

		return new ViewHolder(v);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// Get element from your dataset at this position and replace the contents of the view
		// with that element
		Log.d(TAG, "Element " + position + " set.");

		// Insert image size details into the appropriate position in the URL
		CollectionCategoryEntries.Category category =
				(CollectionCategoryEntries.Category) mCategories.getCategoryList().get(position);
		String imgUrl = category.getUrl();
		int lastIndex = imgUrl.lastIndexOf('/');
		String newImgUrl = imgUrl.substring(0, lastIndex + 1) +
				mCategories.getSelectedImgSize() + imgUrl.substring(lastIndex);

		viewHolder.getImageView().setImageUrl(newImgUrl, mImageLoader);
		viewHolder.getInfoTextView().setText(category.getName());
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mCategories.getCategoryList().size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private final NetworkImageView netImgView;
		private final TextView info_text;

		public ViewHolder(View v) {
			super(v);

			// Define click listener for the ViewHolder's View.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Element " + getPosition() + " clicked.");

					Bundle arguments = new Bundle();
					arguments.putString("catID",
							((CollectionCategoryEntries.Category) mCategories.getCategoryList().get(getPosition())).getId());
					arguments.putString("title",
							mContext.getResources().getString(R.string.title_actionbar_products));

					Fragment nextFragment = new DealsListFragment();
					UiUtil.replaceFragment(mFragmentManager, nextFragment, arguments,
							R.id.fragment_container);
				}
			});

			netImgView = (NetworkImageView) v.findViewById(R.id.netImageView);
			info_text = (TextView) v.findViewById(R.id.info_text);

			netImgView.setDefaultImageResId(R.drawable.default_deal_large_thumb);
			netImgView.setErrorImageResId(R.drawable.default_deal_large_thumb);
		}

		public NetworkImageView getImageView() {
			return netImgView;
		}
		public TextView getInfoTextView() {
			return info_text;
		}
	}
}
