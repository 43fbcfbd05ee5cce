/*
 * Builds Building objects from the "locations" array of the show JSON, each with its floor plans
 * and their rooms, and answers lookups over that list. getBuildings parses once, sorts by name and
 * stores the list in the Globals cache, and getBuilding and getTreasureHuntedBuilding read through
 * it. The show JSON is shared through the Application object and is loaded with
 * Utils.loadAppJSONFile only when it is not already held there. The date-filtered getBuildings
 * walks from sessions to rooms, maps and buildings, so it depends on the room, map and building
 * lists of the other serializers.
 */
package au.com.rallaNo.Serializer;

import android.content.Context;

import au.com.rallaNo.entity.Building;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Map;
import au.com.rallaNo.entity.Room;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.Utilities;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingSerializer {

	private static String fileBaseName = "show_data.json";

	/**
	 * Fills building from one entry of "locations" and returns false at the first missing or
	 * mistyped required key, leaving any fields set before it in place. Floor plans are read with
	 * fromJSONObject_FloorPlan, and each gets the rooms whose MapId equals its Id, taken from
	 * RoomSerializer's shared room list.
	 */
	public static boolean fromJSONObject(Building building, JSONObject jo, Context ctx)
	{
		try
		{
			building.Id = jo.getInt("uid");

			building.Name = jo.getString("name");

			building.Description = jo.getString("description");

			building.treasureHunt.use_in_treasure_hunt = jo.getBoolean("use_in_treasure_hunt");

			building.SortOrder = jo.getInt("sort_order");

			// The list is replaced before the loop, so a failure partway leaves only the floor
			// plans read so far.
			building.floorPlans = new ArrayList<Map>();

			JSONArray floorPlans = jo.getJSONArray("floorplans");

			for (int j = 0; j < floorPlans.length(); j++)
			{
				JSONObject o = floorPlans.getJSONObject(j);

				Map floorPlan = new Map();

				fromJSONObject_FloorPlan(floorPlan, o);

				ArrayList<Room> roomList = RoomSerializer.getRooms(ctx, floorPlan.Id);
				
				floorPlan.Rooms = roomList;

				building.floorPlans.add(floorPlan);
			}

			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	/**
	 * Reads a floor plan entry keyed "id" and "updated_time"; image path, image id and sort order
	 * are optional and keep their prior values when absent.
	 */
	public static boolean fromJSONObject_FloorPlan(Map floorPlan, JSONObject jo)
	{
		try
		{
			floorPlan.Id = jo.getInt("id");

			floorPlan.Name = jo.getString("name");

			floorPlan.Description = jo.getString("description");

			floorPlan.UpdateTime = Utilities.ParseDate(jo.getString("updated_time"));

			if (jo.has("map_image_path"))
				floorPlan.ImageUrl = jo.getString("map_image_path");

			if (jo.has("map_image_id"))
				floorPlan.map_image_id = jo.getString("map_image_id");

			if (jo.has("sort_order"))
				floorPlan.SortOrder = jo.getInt("sort_order");

			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}
	
	/**
	 * Linear search of the cached list: the first building with a matching Id is returned, or null
	 * when none matches.
	 */
	public static Building getBuilding(Context ctx, int buildingId)
	{
		Building s = null;
		
		ArrayList<Building> list = getBuildings(ctx);
		
		for (Building building : list) {
			
			if (building.Id == buildingId)
			{
				s = building;
				break;
			}
		}
		
		return s;
	}

	public static ArrayList<Building> getTreasureHuntedBuilding(Context ctx) {

		ArrayList<Building> list = getBuildings(ctx);

		ArrayList<Building> buildingList = new ArrayList<Building>();
		for (Building s : list) {
			if (s.treasureHunt.use_in_treasure_hunt)
				buildingList.add(s);
		}

		return buildingList;
	}
	
	public static ArrayList<Building> getBuildings(Context context)

	{
		// Once set, this cache is returned as it stands and the JSON is not read again.
		ArrayList<Building> buildingList = Globals.getInstance().getBuildingsData();
		
		if (buildingList != null)
		{
			return buildingList;
		}
		else
		{
			buildingList = new ArrayList<Building>();

			// The cast requires the context to be the holoeverywhere Application; any other
			// Context throws ClassCastException.
			JSONObject object = ((Application) context).getShowJsonData();

			if (object == null)
			{
				object = Utils.loadAppJSONFile(context, fileBaseName);
				((Application) context).setShowJsonData(object);

			}

			// With no JSON available the empty list is returned without being cached, so the next
			// call tries the file again.
			if (object == null)
			{
				return buildingList;
			}

			try
			{
				// A JSONException ends parsing, and the buildings read before it are still sorted
				// and cached.
				JSONArray locations = object.getJSONArray("locations");

				for (int i = 0; i < locations.length(); i++)
				{
					JSONObject o = locations.getJSONObject(i);

					Building building = new Building();

					fromJSONObject(building, o, context);

					buildingList.add(building);
				}
			}
			catch (JSONException e)
			{

			}

			Collections.sort(buildingList, new BuildingSorter());

			Globals.getInstance().setBuildingsData(buildingList);
		}

		return buildingList;

	}

	/**
	 * Returns each building that holds a room used by a matching session, once, in name order. For
	 * example, two sessions in rooms on the same floor plan resolve to one building id, which
	 * tempBuildingIds lets through only once. The returned objects are the instances held in the
	 * cached list.
	 */
	public static ArrayList<Building> getBuildings(Context context, Date start, Date end, boolean fullDateRangeFilter,
			ArrayList<Integer> userTypeIds)

	{
		ArrayList<Session> sessions = SessionSerializer.getSessions(context, start, end, fullDateRangeFilter,
				userTypeIds, null, null, null, null);

		ArrayList<Building> buildings = new ArrayList<Building>();

		ArrayList<Integer> tempBuildingIds = new ArrayList<Integer>();

		if (sessions != null)
		{
			for (Session s : sessions)
			{
				int roomId = s.RoomId;

				Room room = RoomSerializer.getRoom(context, roomId);

				// A session whose room, map or building cannot be found adds nothing.
				if (room != null)
				{

					int floorPlanId = room.MapId;

					Map map = MapSerializer.getMap(context, floorPlanId);

					if (map != null)
					{
						int buildingId = map.BuildingId;

						if (!tempBuildingIds.contains(buildingId))
						{

							Building building = BuildingSerializer.getBuilding(context, buildingId);

							if (building != null)
							{
								buildings.add(building);
								tempBuildingIds.add(buildingId);
							}
						}

					}
				}

			}
		}

		Collections.sort(buildings, new BuildingSorter());

		// The shared building cache keeps every building; this filtered list is only returned.

		return buildings;

	}
}
