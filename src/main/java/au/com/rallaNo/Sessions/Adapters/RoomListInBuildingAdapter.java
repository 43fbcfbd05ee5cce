package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import au.com.rallaNo.entity.Room;

import java.util.List;

/**
 * Rooms of one building: rows as in the room list; a tap opens the room.
 */
public class RoomListInBuildingAdapter extends RoomListAdapter {

	public RoomListInBuildingAdapter(List<Room> rooms, Context ctx, FragmentManager fragmentMgr) {
		super(rooms, ctx, fragmentMgr);
	}
}
