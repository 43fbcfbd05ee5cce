/*
 * Shows grouped features in an always-expanded list, with a favourite icon on each child row that
 * toggles through the server and a row tap that opens the feature's details. getChildView draws
 * the icon from the child's "isFavourite" value and attaches a FavouriteOnClickListener. That
 * listener swaps the icon for a progress bar and posts the row's id to the add or remove endpoint,
 * chosen by the same value. FavouriteResponseHandler then flips "isFavourite" in that child map
 * and brings the icon back. The SectionIndexer methods read single-entry maps pairing a section
 * label with a list position, which only the second constructor supplies.
 */
package au.com.rallaNo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;

import au.com.rallaNo.comms.ApiClient;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesExpandableListAdapter extends AlwaysExpandedExpandableListAdapter implements SectionIndexer {

	private static final String TAG = "FeaturesExpandableListAdapter";
	private static final boolean DEBUG = false;
	
	private FragmentManager mFragmentManager;
	private Context mContext;
	/**
	 * Fetched once at construction; the response handler checks that this fragment is still added
	 * before it touches data or views.
	 */
	Fragment mFragment;
		
	/**
	 * Each map should hold one entry, section label to position; only the first entry its iterator
	 * yields is ever read.
	 */
	private ArrayList<Map<String,Integer>> mIndexerList;
	private String[] mSections;
	
	public FeaturesExpandableListAdapter(FragmentManager fragmentManager, Context context,
			List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
			int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(	context,
				groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, 
				childData, childLayout, childFrom, childTo);
		
		mContext = context;
		mFragmentManager = fragmentManager;
		// Any reply that arrives after this fragment is detached is ignored by
		// FavouriteResponseHandler.onSuccess.
		mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
	}

	public FeaturesExpandableListAdapter(FragmentManager fragmentManager, Context context,
			List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
			int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo, ArrayList<Map<String, Integer>> indexerList) {
		super(	context,
				groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, 
				childData, childLayout, childFrom, childTo);
		
		mContext = context;
		mFragmentManager = fragmentManager;
		mFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
		
		mIndexerList = indexerList;
		// get the sections from the indexer
		mSections = new String[mIndexerList.size()];
		// Labels are copied in list order, so mSections[i] and mIndexerList.get(i) describe the
		// same section; for example [{A=0},{B=12}] gives sections {A, B}.
		int i = 0;
		for (Map<String, Integer> aSection : mIndexerList) {
			Set<Map.Entry<String, Integer>> entrySet = aSection.entrySet();
			Iterator<Map.Entry<String, Integer>> iterator = entrySet.iterator();
			// An empty map here would throw NoSuchElementException, so every indexer entry must
			// hold a key.
			Map.Entry<String, Integer> entry = iterator.next();
			mSections[i] = entry.getKey();
			i++;
		}
		
	}
	
	@Override
	public View newChildView(boolean isLastChild, ViewGroup parent) {
		return super.newChildView(isLastChild, parent);
	}	
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		// The favourite handlers later write "isFavourite" back into this same map object, and the
		// next bind reads it from there.
		final Map<String, Object> aChildData = (Map<String, Object>) getChild(groupPosition, childPosition);
		
		ImageView favouriteImageView = (ImageView)v.findViewById(R.id.favouriteImageView);
		// Shown again on every bind because the click listener sets the icon to GONE during a
		// request, and a recycled view may still be hidden.
		favouriteImageView.setVisibility(View.VISIBLE);
		// Any positive value counts as a favourite and shows the active icon; 0 or below shows the
		// inactive one. The key must be present, since unboxing null throws.
		int favourite = (Integer) aChildData.get("isFavourite");
		if ( favourite > 0 ) {
			favouriteImageView.setImageResource(R.drawable.time_active);
		} else {
			favouriteImageView.setImageResource(R.drawable.time_inactive);
		}
				
		final int mGPosition = groupPosition;
		final int mCPosition = childPosition;
		int id = (Integer) aChildData.get("id");
		// A new listener per bind captures this row's positions and child map, so a recycled view
		// never acts on its previous row.
		favouriteImageView.setOnClickListener(new FavouriteOnClickListener(mGPosition, mCPosition, aChildData));
		
		// on click listener for selection of a feature
		if ( v != null ) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The id is read at tap time from the captured child map and passed with the
					// name as fragment arguments.
					final int id = (Integer) aChildData.get("id");
		        	
					Log.d(TAG, "Feature ID: " + id);
					
					Bundle bun = new Bundle();
		 			bun.putInt("id", id);
		 			bun.putString("name", (String) aChildData.get("name"));
		 			org.holoeverywhere.app.Fragment nextFragment = new FeaturesDetailsFragment();
		 			nextFragment.setArguments(bun);
		 			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		 			fragmentTransaction.replace(R.id.fragment_container, nextFragment);
		 			// Adding the replace to the back stack lets Back return to this list instead
		 			// of leaving the screen.
		 			fragmentTransaction.addToBackStack(null);
		 			fragmentTransaction.commit();
				}
			});
		}
		
		return v;
	}

	/**
	 * Handles a tap on the favourite icon: shows progress in place of the icon, builds the request
	 * and sends it to one of two endpoints.
	 */
	public class FavouriteOnClickListener implements View.OnClickListener {
		private int mGPosition;
		private int mCPosition;
		private Map<String, Object> mChildData;
		
		public FavouriteOnClickListener(int groupPosition, int childPosition, Map<String, Object> childData) {
			mGPosition = groupPosition;
			mCPosition = childPosition;
			mChildData = childData;
		}
		
		public void onClick(View arg0) {
			final int favourite = (Integer) mChildData.get("isFavourite");
			final int id = (Integer) mChildData.get("id");
			
			// The progress bar is a sibling of the icon, so it is looked up in the icon's parent.
			final View parentView = (View)arg0.getParent();
			
			ProgressBar favouriteProgressBar = (ProgressBar)parentView.findViewById(R.id.favouriteProgressBar);
			// If the row layout has no progress bar, the icon stays visible and the request is
			// still sent.
			if ( null != favouriteProgressBar ) {
				favouriteProgressBar.setProgress(1);
				favouriteProgressBar.setVisibility(View.VISIBLE);
				arg0.setVisibility(View.GONE);
			}
			
			JSONObject request = new JSONObject();
			try {
				// The body takes the form {"eventKey": int, "user": {"email", "password"}, "ids":
				// [id]}, with both credentials read from shared preferences and defaulting to
				// empty strings.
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
				// A JSONException is only printed; whatever fields were already added are still
				// posted.
				e.printStackTrace();
			}
			
			HttpEntity requestBody;
			try {
				requestBody = new StringEntity(request.toString());
				
				// The state when tapped decides the call: "isFavourite" 1 posts to
				// remove_favorites, 0 posts to add_favorites.
				if ( favourite > 0 ) {
					ApiClient.post(mContext, "features/remove_favorites", requestBody, new FavouriteResponseHandler(mGPosition, mCPosition, mChildData, arg0));
				} else {
					ApiClient.post(mContext, "features/add_favorites", requestBody, new FavouriteResponseHandler(mGPosition, mCPosition, mChildData, arg0));	
				}	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Applies the server's reply to the row: it toggles the stored flag and icon on success and
	 * restores the icon in every case where the reply is handled.
	 */
	private class FavouriteResponseHandler extends JsonHttpResponseHandler {
		private static final String TAG = "FavouriteResponseHandler";
		private int mGPosition;
		private int mCPosition;
		private Map<String, Object> mChildData;
	    private ImageView mView;
	    
		public FavouriteResponseHandler(int groupPosition, int childPosition, Map<String, Object> childData, View view) {
			mGPosition = groupPosition;
			mCPosition = childPosition;
			mChildData = childData;
			// The view passed in is the tapped icon itself, so it must be an ImageView.
			mView = (ImageView) view;
		}
		
		/**
		 * Undoes the click listener's swap by hiding the progress bar and showing the icon again.
		 */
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
				final int favourite = (Integer) mChildData.get("isFavourite");
				Map<String, Object> row = mChildData;
				try {
					// The flag and icon change only when "error" is false; when it is true, the
					// old state stays and only the icon is restored.
					boolean error = response.getBoolean("error");
					if ( !error ) {
						// Toggles from the value read when the reply arrives: 1 becomes 0 with the
						// inactive icon, and 0 becomes 1 with the active icon.
						if ( favourite > 0 ) {
							row.put("isFavourite", 0);
							mView.setImageResource(R.drawable.time_inactive);
						} else {
							row.put("isFavourite", 1);
							mView.setImageResource(R.drawable.time_active);
						}

					}
					
					showFavouriteIcon();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e(TAG, response.toString());
			}
		}

		@Override
		public void onFailure(Throwable error) {
			// Routes the single-argument failure through the two-argument overload, so both
			// failure paths behave the same.
			onFailure(error, (String) null);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// The row's icon comes back unchanged, so it can be tapped again.
			showFavouriteIcon();
			Log.e(TAG, error.toString());
		}
		
	}

	/**
	 * Returns the position stored with the section, for example index 1 of [{A=0},{B=12}] gives
	 * 12.
	 */
	public int getPositionForSection(int sectionIndex) {
        return mIndexerList.get(sectionIndex).entrySet().iterator().next().getValue();
    }

    /**
     * Every position maps to section 0.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    public Object[] getSections() {
        return mSections;
    }	

}
