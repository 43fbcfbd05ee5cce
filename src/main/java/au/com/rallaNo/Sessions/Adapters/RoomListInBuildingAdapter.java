package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.RoomDetailFragment;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.util.UiUtil;

import java.util.List;

/**
 * Rooms of one building, each row with the room's name and description. A tap opens the room.
 */
public class RoomListInBuildingAdapter extends BaseAdapter {

	private List<Room> roomList;
	private LayoutInflater inflater;
	private FragmentManager fragmentMgr;

	public RoomListInBuildingAdapter(List<Room> rooms, Context ctx, FragmentManager fragmentMgr) {
		this.roomList = rooms;
		this.fragmentMgr = fragmentMgr;
		inflater = LayoutInflater.from(ctx);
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
		return (long) i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final Room room = roomList.get(position);

		View listItemView = convertView == null ? inflater.inflate(R.layout.proforma_location_list_item, viewGroup, false) : convertView;
		UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.name), room.Name);
		UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.description), room.Description);

		listItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putInt(Constants.arguments.roomId, room.Id);

				UiUtil.replaceFragment(fragmentMgr, new RoomDetailFragment(), arguments);
			}
		});

		return listItemView;
	}
}
