/*
 * Binds a flat list of favourite features, one map per row, each drawn with an active favourite
 * icon; tapping a row opens its details fragment. Tapping the icon hides it behind a progress bar
 * and posts the row id to the add or remove endpoint chosen by its "isFavourite" value.
 * FavouriteResponseHandler then updates the shared mData list. A confirmed removal deletes the row
 * from mData and calls notifyDataSetChanged, so the list shrinks instead of toggling in place.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import au.com.rallaNo.comms.ApiClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesListSimpleAdapter extends SimpleAdapter {

	private static final String TAG = "FeaturesListSimpleAdapter";
	private static final boolean DEBUG = false;
	
	private FragmentManager mFragmentManager;
	private Context mContext;
	Fragment mFragment;
	
	/**
	 * The same list object is handed to SimpleAdapter, so removing a row here changes what the
	 * list shows once notifyDataSetChanged runs.
	 */
	private ArrayList<Map<String, Object>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
		
	/**
	 * The context must be a FragmentActivity, because it is cast to get the support fragment
	 * manager.
	 */
	public FeaturesListSimpleAdapter(Context context,
			ArrayList<Map<String, Object>> data, int resource, String[] from,
			int[] to) {
		// Rows open details through the hosting activity's fragment manager.
		this(context, data, resource, from, to, ((FragmentActivity) context).getSupportFragmentManager());
	}

	public FeaturesListSimpleAdapter(Context context,
			ArrayList<Map<String, Object>> data, int resource, String[] from,
			int[] to, FragmentManager fragmentManager) {
		super(context, data, resource, from, to);
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mFragmentManager = fragmentManager;
		// Fetched once; the response handler skips every reply once this fragment is no longer
		// added.
		mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		
		final int mPosition = position;
		
		ImageView favouriteImageView = (ImageView)v.findViewById(R.id.favouriteImageView);
		// Every row starts with the active icon, whatever its "isFavourite" value.
		favouriteImageView.setImageResource(R.drawable.time_active);
				
		// The listener keeps only the position and reads the row's state from mData when tapped.
		favouriteImageView.setOnClickListener(new FavouriteOnClickListener(position));
		
		// on click listener for selection of a feature
		if ( v != null ) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The id is looked up by position at tap time, and only the id goes into the
					// details fragment's arguments.
					final int id = (Integer) mData.get(mPosition).get("id");
					
					Log.d(TAG, "Feature ID: " + id);
					
					Bundle bun = new Bundle();
		 			bun.putInt("id", id);
		 			org.holoeverywhere.app.Fragment nextFragment = new FeaturesDetailsFragment();
		 			nextFragment.setArguments(bun);
		 			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		 			fragmentTransaction.replace(R.id.fragment_container, nextFragment);
		 			fragmentTransaction.addToBackStack(null);
		 			fragmentTransaction.commit();
				}
			});
		}
		
		return v;
	}

	/**
	 * Handles a tap on the favourite icon: swaps the icon for progress and posts the row id with
	 * the stored credentials.
	 */
	public class FavouriteOnClickListener implements View.OnClickListener {
		private int mPosition;

		public FavouriteOnClickListener(int position) {
			mPosition = position;
		}
		
		public void onClick(View arg0) {
			// Both values are read from mData at tap time, so they reflect any change made by an
			// earlier reply.
			final int favourite = (Integer) mData.get(mPosition).get("isFavourite");
			final int id = (Integer) mData.get(mPosition).get("id");
			
			final View parentView = (View)arg0.getParent();
			
			ProgressBar favouriteProgressBar = (ProgressBar)parentView.findViewById(R.id.favouriteProgressBar);
			if ( null != favouriteProgressBar ) {
				favouriteProgressBar.setProgress(1);
				favouriteProgressBar.setVisibility(View.VISIBLE);
				arg0.setVisibility(View.GONE);
			}
			
			JSONObject request = new JSONObject();
			try {
				// The body has the form {"eventKey", "user": {"email", "password"}, "ids": [id]};
				// missing credentials are sent as empty strings.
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
			
			HttpEntity requestBody;
			try {
				requestBody = new StringEntity(request.toString());
				
				// A stored value of 1 calls remove_favorites; 0 calls add_favorites.
				if ( favourite > 0 ) {
					ApiClient.post(mContext, "features/remove_favorites", requestBody, new FavouriteResponseHandler(mPosition, arg0));
				} else {
					ApiClient.post(mContext, "features/add_favorites", requestBody, new FavouriteResponseHandler(mPosition, arg0));	
				}	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Applies a favourite reply to the row map captured when the request was sent.
	 */
	private class FavouriteResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavouriteResponseHandler";
	    private int mPosition;
		private ImageView mView;
		private Map<String, Object> mItem;
	    
		public FavouriteResponseHandler(int position, View view) {
			mPosition = position;
			mView = (ImageView) view;
			// Captured at send time, so the reply acts on this map even if rows shift before it
			// arrives.
			mItem = mData.get(position);
		}
		
		private void showFavouriteIcon() {
			View parentView = (View)mView.getParent();
			ProgressBar favouriteProgressBar = (ProgressBar)parentView.findViewById(R.id.favouriteProgressBar);
			if ( null != favouriteProgressBar ) {
				favouriteProgressBar.setProgress(0);
				favouriteProgressBar.setVisibility(View.GONE);
				mView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onSuccess(JSONObject response) {
			if ( mFragment.isAdded() ) {
				final int favourite = (Integer) mItem.get("isFavourite");
				// The icon is restored before the reply is parsed, so the progress bar clears even
				// when reading "error" throws.
				showFavouriteIcon();
				try {
					boolean error = response.getBoolean("error");
					if ( !error ) {
						if ( favourite > 0 ) {
							// remove(Object) takes out the first element equal to this map, and
							// notifyDataSetChanged rebinds the shortened list.
							mData.remove(mItem);
							mView.setImageResource(R.drawable.time_inactive);
							notifyDataSetChanged();
						} else {
							// Adding a favourite only sets the flag; the row stays where it is.
							mItem.put("isFavourite", 1);
							mView.setImageResource(R.drawable.time_active);		
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e(TAG, response.toString());
			}
		}

		@Override
		public void onFailure(Throwable error) {
			onFailure(error, (String) null);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// The failure path restores the icon and leaves mData unchanged, so the row can be
			// tapped again.
			showFavouriteIcon();
			Log.e(TAG, error.toString());
		}
		
	}
	
}
