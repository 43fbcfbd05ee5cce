/*
 * Feeds Room entities to an Android list, one newly inflated row per room. Each row shows the
 * room's name and description. When one of its sessions is running now, the first such session's
 * name, time and first stream are bound as well. Tapping a row opens RoomDetailFragment with the
 * room's Id under the roomId argument key.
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
import au.com.rallaNo.Sessions.Fragments.RoomDetailFragment;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.UiUtil;

import java.util.List;

import org.holoeverywhere.widget.TextView;

public class RoomListAdapter extends BaseAdapter {

	private List<Room> roomList;
	private Context context;
	private LayoutInflater inflater;
	private FragmentManager fragmentMgr;

	public RoomListAdapter(List<Room> locList, Context ctx, FragmentManager fragmentMgr) {
		this.roomList = locList;
		this.context = ctx;
		this.fragmentMgr = fragmentMgr;
		inflater = LayoutInflater.from(ctx);	}

	/**
	 * Swaps the list without notifying the view; call notifyDataSetChanged afterwards.
	 */
	public void setDateList(List<Room> list) {
		this.roomList = list;
	}

	@Override
	public int getCount() {
		return roomList.size();
	}

	@Override
	public Object getItem(int i) {
		return roomList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids are positions and change whenever the list does.
		return (long) i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final Room loc = roomList.get(position);
		
		Session onNowSession = null;
		
		// Stops at the first session that is on now; a null Sessions list leaves onNowSession
		// null, so the plain row is built.
		if(loc.Sessions != null) {
			for(Session ss : loc.Sessions) {
				if(ss.isSessionOnNow()) {
					onNowSession = ss;
					break;
				}
			}
		}

		final View listItemView;
		
		if(onNowSession != null) {
			// Both branches inflate the same layout; the on-now branch only binds the extra
			// session fields on top.
			listItemView = inflater.inflate(R.layout.proforma_location_list_item, null);
			UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.name),
					loc.Name);
			UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.description),
					loc.Description);
			UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionName),
					onNowSession.Name);
			UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionTime),
					EntityHelper.getSessionTime(onNowSession));
			
			TextView txtStreamName = (TextView)listItemView.findViewById(R.id.streamName);
			// The first stream gives the label its text and colour; a colour that fails to parse
			// leaves the default background.
			if(onNowSession.StreamList != null && onNowSession.StreamList.size() >0)
			{
				txtStreamName.setText(onNowSession.StreamList.get(0).name);
				try {
					int color = Color.parseColor(onNowSession.StreamList.get(0).ColorHexCode);
					txtStreamName.setBackgroundColor(color);
				} catch (RuntimeException e) {
					// A missing or unreadable colour keeps the default background.
				}
			}
			else
			{
				// With no stream the label is set to GONE, so it takes no space.
				txtStreamName.setVisibility(View.GONE);
			}
			
		} else {
			listItemView = inflater.inflate(R.layout.proforma_location_list_item, null);
			UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.name),
					loc.Name);
			UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.description),
					loc.Description);
		}

		listItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putInt(Constants.arguments.roomId, loc.Id);

				UiUtil.replaceFragment(fragmentMgr, new RoomDetailFragment(), arguments);
			}
		});
		
		return listItemView;
	}
}
