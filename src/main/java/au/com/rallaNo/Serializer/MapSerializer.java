/*
 * Builds the list of floor plan maps from the show JSON in one of two layouts, chosen by the
 * Globals portal version, then sorts it and caches it in Globals. getMap searches that cache. In
 * version 1, maps come from a top-level "maps" array. Otherwise they are the "floorplans" nested
 * in each "locations" entry, tagged with the parent's uid as BuildingId and given their rooms.
 */
package au.com.rallaNo.Serializer;

import android.content.Context;

import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Map;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.util.Utilities;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSerializer {
	private static String fileBaseName = "show_data.json";

	/**
	 * Layout used for nested floor plans: keys "id" and "updated_time", with optional
	 * "map_image_path", "map_image_id" and "sort_order". Returns false at the first missing
	 * required key.
	 */
	public static boolean fromJSONObjectPortalVersionTwo(Map map, JSONObject jo) {
		try {
			map.Id = jo.getInt("id");
			map.Name = jo.getString("name");
			map.Description = jo.getString("description");

			map.UpdateTime = Utilities.ParseDate(jo.getString("updated_time"));

			if (jo.has("map_image_path"))
				map.ImageUrl = jo.getString("map_image_path");

			if (jo.has("map_image_id"))
				map.map_image_id = jo.getString("map_image_id");

			if (jo.has("sort_order"))
				map.SortOrder = jo.getInt("sort_order");

			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Version 1 layout: keys "uid" and "update_time", with the image taken from the optional
	 * "url".
	 */
	public static boolean fromJSONObject(Map map, JSONObject jo) {
		try {
			map.Id = jo.getInt("uid");
			map.Name = jo.getString("name");
			map.Description = jo.getString("description");

			map.UpdateTime = Utilities.ParseDate(jo.getString("update_time"));

			if (jo.has("url"))
				map.ImageUrl = jo.getString("url");

			if (jo.has("sort_order"))
				map.SortOrder = jo.getInt("sort_order");

			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static ArrayList<Map> getMaps(Context context)
	{
		ArrayList<Map> mapsList = Globals.getInstance().getMapsData();

		if (mapsList != null)
		{
			return mapsList;
		}
		else
		{
			mapsList = new ArrayList<Map>();

			JSONObject object = ((Application) context).getShowJsonData();

			if (object == null)
			{
				object = Utils.loadAppJSONFile(context, fileBaseName);
				((Application) context).setShowJsonData(object);
			}

			if (object != null) {

				try {
					// Only a portal version of exactly 1 selects the flat "maps" array; any other
					// value reads the nested layout.
					if (Globals.getInstance().getPortal_version() == 1) {

						JSONArray maps = object.getJSONArray("maps");

						for (int i = 0; i < maps.length(); i++) {
							JSONObject o = maps.getJSONObject(i);

							Map map = new Map();

							fromJSONObject(map, o);

							mapsList.add(map);
						}

					} else {
						JSONArray locations = object.getJSONArray("locations");

						for (int i = 0; i < locations.length(); i++) {

							int buildingId = locations.getJSONObject(i).getInt("uid");

							JSONArray floorPlans = locations.getJSONObject(i)
									.getJSONArray("floorplans");

							for (int j = 0; j < floorPlans.length(); j++)
							{

								JSONObject o = floorPlans.getJSONObject(j);

								Map floorPlan = new Map();

								MapSerializer.fromJSONObjectPortalVersionTwo(
										floorPlan, o);

								floorPlan.BuildingId = buildingId;
								
								// Called once per floor plan. Each call reruns the session query,
								// and only rooms with sessions are attached.
								ArrayList<Room> allRooms = RoomSerializer.getRooms(context, null, null, false, null);
								
								ArrayList<Room> rooms = new ArrayList<Room>();

								for (Room room : allRooms) {
									if (room.MapId == floorPlan.Id)
										rooms.add(room);
								}

								floorPlan.Rooms = rooms;

								mapsList.add(floorPlan);
							}

						}
					}
				} catch (JSONException e) {

				}
			}

			// Unlike the building and room lists, an empty list is stored in Globals here even
			// when the JSON is missing.
			Collections.sort(mapsList, new MapSorter());
			Globals.getInstance().setMapsData(mapsList);
		}

		return mapsList;
	}

	/**
	 * Returns the first map with the given Id, or null; BuildingSerializer's date filter skips
	 * sessions whose floor plan gives that null.
	 */
	public static Map getMap(Context ctx, int mapId)

	{
		Map map = null;

		ArrayList<Map> list = getMaps(ctx);

		for (Map m : list) {
			if (m.Id == mapId) {
				map = m;
				break;
			}
		}

		return map;
	}
}
