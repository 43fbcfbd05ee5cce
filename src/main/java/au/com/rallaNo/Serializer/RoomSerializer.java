/*
 * Reads Room objects from the show JSON's "rooms" array, caches them in Globals sorted by name,
 * and serves lookups by id, by floor plan and by session. The date-filtered getRooms gathers
 * sessions from SessionSerializer and attaches each session to its room. MapSerializer uses it to
 * give floor plans their rooms.
 */
package au.com.rallaNo.Serializer;

import android.content.Context;

import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomSerializer {

	private static String fileBaseName = "show_data.json";

	/**
	 * uid, description and name are required. MapId is -1 unless "map_id" is present, so a room
	 * without it matches only a floorPlanId of -1.
	 */
	public static boolean fromJSONObject(Room room, JSONObject jo) {
		try {
			room.Id = jo.getInt("uid");

			room.Description = jo.getString("description");

			room.Name = jo.getString("name");

			room.MapId = -1;

			if (jo.has("map_id")) {
				room.MapId = jo.getInt("map_id");
			}

			if (jo.has("map_x")) {
				room.PinX = jo.getInt("map_x");
			}

			if (jo.has("map_y")) {
				room.PinY = jo.getInt("map_y");
			}

			if (jo.has("direction")) {
				room.Direction = jo.getString("direction");
			}

			if (jo.has("sort_order")) {
				room.SortOrder = jo.getInt("sort_order");
			}

			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static Room getRoom(Context ctx, int roomId) {
		Room s = null;

		ArrayList<Room> list = getRooms(ctx);

		for (Room room : list) {
			if (room.Id == roomId) {
				s = room;
				break;
			}
		}

		return s;
	}

	/**
	 * Filters the cached rooms by MapId and keeps their name order; an unknown id gives an empty
	 * list.
	 */
	public static ArrayList<Room> getRooms(Context ctx, int floorPlanId) {

		ArrayList<Room> list = getRooms(ctx);

		ArrayList<Room> roomList = new ArrayList<Room>();
		for (Room s : list) {
			if (s.MapId == floorPlanId)
				roomList.add(s);
		}

		return roomList;
	}

	private static ArrayList<Room> getRooms(Context context)

	{
		ArrayList<Room> roomList = Globals.getInstance().getRoomsData();

		if (roomList != null) {
			return roomList;
		} else {
			roomList = new ArrayList<Room>();

			JSONObject object = ((Application) context).getShowJsonData();

			if (object == null) {
				object = Utils.loadAppJSONFile(context, fileBaseName);
				((Application) context).setShowJsonData(object);
				// An empty list returned here is not cached, so the next call retries the file.
				if (object == null)
					return roomList;
			}

			try {
				JSONArray rooms = object.getJSONArray("rooms");

				for (int i = 0; i < rooms.length(); i++) {
					JSONObject o = rooms.getJSONObject(i);

					Room room = new Room();

					fromJSONObject(room, o);

					roomList.add(room);
				}
			} catch (JSONException e) {

			}

			Collections.sort(roomList, new RoomSorter());

			Globals.getInstance().setRoomData(roomList);
		}

		return roomList;

	}

	/**
	 * Groups sessions by RoomId. tempRoomIds and rooms are appended together, so indexOf on the
	 * ids finds the room in the same slot. Sessions for RoomId 5, 2, 5 give ids [5, 2] and add the
	 * third session to rooms[0].
	 */
	public static ArrayList<Room> getRooms(Context context, Date start,
			Date end, boolean fullDateRangeFilter,
			ArrayList<Integer> userTypeIds) {
		ArrayList<Session> sessions = SessionSerializer.getSessions(context,
				start, end, fullDateRangeFilter, userTypeIds, null, null, null,
				null);

		ArrayList<Room> rooms = new ArrayList<Room>();

		ArrayList<Integer> tempRoomIds = new ArrayList<Integer>();

		if (sessions != null) {
			for (Session s : sessions) {
				if (!tempRoomIds.contains(s.RoomId)) {

					Room room = getRoom(context, s.RoomId);

					if (room != null) {
						// These are the cached instances, so sessions left from a previous call
						// are cleared before the first new one is added.
						room.deleteSessions();
						room.AddSession(s);
						rooms.add(room);
						tempRoomIds.add(s.RoomId);
					}

				} else {
					int index = tempRoomIds.indexOf(s.RoomId);
					Room room = rooms.get(index);
					room.AddSession(s);
				}
			}
		}

		Collections.sort(rooms, new RoomSorter());

		// The shared room cache keeps every room; only the sessions attached to these rooms
		// change here.

		return rooms;

	}
}
