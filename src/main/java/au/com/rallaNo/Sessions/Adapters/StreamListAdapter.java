/*
 * Feeds an expandable list in which each group row is a stream, shown as a colour swatch, a name
 * and a network image, and each child row is one of that stream's on-now sessions. resetList
 * builds sessionSubLists in step with streamList, but only when hasChild is set, so child counts
 * and child views look up both lists by the same group position. Tapping a group row opens
 * StreamDetailFragment for that stream through the fragment manager passed in at construction.
 * Child rows are never selectable.
 */
package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.StreamDetailFragment;
import au.com.rallaNo.comms.VolleySingleton;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.entity.Stream;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.UiUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class StreamListAdapter extends BaseExpandableListAdapter  {
	private List<Stream> streamList;
	private List<List<Session>> sessionSubLists;
	private LayoutInflater inflater;
	private Context context;
	private FragmentManager fragmentMgr;
	private ImageLoader mImageLoader;
	/**
	 * Set once in the constructor; when false, sessionSubLists is never built and every group
	 * reports zero children.
	 */
	private boolean hasChild;
	
	public StreamListAdapter(List<Stream> streams, Context c,FragmentManager fm, boolean hasChild){
		this.hasChild = hasChild;
		context = c;
		fragmentMgr = fm;
		inflater = LayoutInflater.from(c);
		// hasChild has to be assigned before this call, because resetList reads it to decide
		// whether to build the session lists.
		this.resetList(streams);
		this.mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
	}
	
	/**
	 * Replaces the stream list. When hasChild is set, it also rebuilds sessionSubLists with one
	 * entry per stream in the same order, using an empty list for a stream with no on-now
	 * sessions, so index i in both lists refers to the same stream. It does not notify the list
	 * view of the change itself.
	 */
	public void resetList(List<Stream> streams){
		this.streamList = streams;
		if(this.hasChild){
			sessionSubLists = new ArrayList<List<Session>>();
			for(Stream stm : this.streamList){
				List<Session> onnow = stm.getOnNowSessions();
				if(onnow != null){
					sessionSubLists.add(onnow);
				}
				else{
					sessionSubLists.add(new ArrayList<Session>());
				}
			}
		}
	}
	
	@Override
	public int getGroupCount() {
		return streamList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if(hasChild){
			if(sessionSubLists == null)
				return 0;
			// A group position beyond the built sub-lists yields zero children instead of an index
			// error.
			if(sessionSubLists.size() > groupPosition){
				return sessionSubLists.get(groupPosition).size();
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are derived as group*10+child, so group 2, child 3 gives 23. hasStableIds
		// reports these ids as unstable.
		return groupPosition*10+childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final Stream stream = this.streamList.get(groupPosition);
		// Each call inflates a fresh row and does not reuse convertView.
		convertView = inflater.inflate(R.layout.proforma_stream_list_item, null);
		TextView streamColor = (TextView)convertView.findViewById(R.id.sreamColor);
		TextView stremText = (TextView)convertView.findViewById(R.id.sreamName);
				
		TextView locationNames = (TextView)convertView.findViewById(R.id.locationNames);
		locationNames.setVisibility(View.GONE);		
        // The stream's own colour is shown; a missing or malformed code falls back to a fixed colour
        int color = Color.rgb(99, 42, 117);
        if(stream.ColorHexCode != null && !stream.ColorHexCode.isEmpty()){
        	try{
        		color = Color.parseColor(stream.ColorHexCode);
        	}
        	catch(IllegalArgumentException e){
        		// keep the fixed colour
        	}
        }
		streamColor.setBackgroundColor(color);
		stremText.setText(stream.name);
		NetworkImageView mNetworkImageView = (NetworkImageView) convertView.findViewById(R.id.niv_stream_img);
		// default_stream is shown while the image loads and also when loading fails.
		mNetworkImageView.setDefaultImageResId(R.drawable.default_stream);
		mNetworkImageView.setErrorImageResId(R.drawable.default_stream);
		mNetworkImageView.setImageUrl(stream.ImageUrl, mImageLoader);
		// The listener captures this row's stream, so the detail screen opens with that stream's
		// Id and with "fromMainActivity" set to false.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt(Constants.arguments.streamId, stream.Id);
				args.putBoolean("fromMainActivity", false);
				UiUtil.replaceFragment(fragmentMgr, new StreamDetailFragment(), args);
			}});
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if(this.hasChild){
			if(this.sessionSubLists != null)
			if(sessionSubLists.size() > groupPosition){
				// childPosition is taken to be within the sub-list, which holds when the list asks
				// only for positions below getChildrenCount.
				Session session = this.sessionSubLists.get(groupPosition).get(childPosition);
				if(session != null){
					convertView = inflater.inflate(R.layout.proforma_stream_list_child_item, null);
					UiUtil.bindTextView((TextView)convertView.findViewById(R.id.sessionName),
							session.Name);
					UiUtil.bindTextView((TextView)convertView.findViewById(R.id.sessionTime),
							EntityHelper.getSessionTime(session));
					// When the show_child_view_in_stream_list resource flag is false, the row is
					// still built but set to GONE, so the child keeps its count but takes no space
					// on screen.
					if(!context.getResources().getBoolean(R.bool.show_child_view_in_stream_list))
						convertView.setVisibility(View.GONE);
					return convertView;
				}
			}
		}
		// Reached when hasChild is off, the sub-lists are absent, the group is out of range, or
		// the session entry is null.
		return null;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	
}
