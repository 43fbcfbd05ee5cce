/*
 * Reads Location objects from the same "locations" array that buildings use, caches them in
 * Globals sorted by name, and groups sessions under their locations. getLocation searches the
 * cached list. The date-filtered getLocations fetches sessions from SessionSerializer and attaches
 * each session to its location.
 */
package au.com.rallaNo.Serializer;

import android.content.Context;

import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Location;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.holoeverywhere.app.Application;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSerializer {
	
    private static String fileBaseName = "show_data.json";
    
    /**
     * uid, description and name are required, and a missing one returns false. MapId falls back to
     * -1 when "map_id" is absent, while the other optional fields keep their prior values.
     */
    public static boolean fromJSONObject(Location location, JSONObject jo)
    {
    	try
    	{
    		location.Id = jo.getInt("uid");
    		
    		location.Description = jo.getString("description");
    		
    		location.Name = jo.getString("name");
    		
    		location.MapId = -1;
    		
    	    if (jo.has("map_id"))
    	    {
    	    	location.MapId = jo.getInt("map_id");
    	    }
    	         
    	    if (jo.has("map_x"))
    	    {
    	    	location.PinX = jo.getInt("map_x");
    	    }

    	    if (jo.has("map_y"))
    	    {
    	    	location.PinY = jo.getInt("map_y");
    	    }

    	    if (jo.has("direction"))
    	    {
    	    	location.Direction = jo.getString("direction");
    	    }
    	    
    	    if (jo.has("sort_order"))
    	    {
    	    	location.SortOrder = jo.getInt("sort_order");
    	    }
    	    
    	    if (jo.has("image_url"))
    	    {
    	    	location.ImgUrl = jo.getString("image_url");
    	    }
		    
    		return true;
    	}
    	catch(JSONException e)
    	{
    		return false;
    	}
    }
    
    /**
     * Returns the first cached location with the given Id, or null.
     */
    public static Location getLocation(Context ctx, int locationId)
	{
		Location s = null;
		
		ArrayList<Location> list = getLocations(ctx);
		
		for (Location location : list) {
			if (location.Id == locationId)
			{
				s = location;
				break;
			}
		}
		
		return s;
	}
	
	/**
	 * An empty result from missing JSON is not cached. A JSONException ends the loop, and the
	 * locations read so far are still sorted and cached.
	 */
	private static ArrayList<Location> getLocations(Context context)
    
    {
		ArrayList<Location> locationList = Globals.getInstance().getLocationssData();
		
		if (locationList != null)
		{
			return locationList;
		}
		else
		{
			locationList = new ArrayList<Location>();
			
			JSONObject object = ((Application)context).getShowJsonData();
			
			if (object == null)
			{
				object = Utils.loadAppJSONFile(context, fileBaseName);
				((Application)context).setShowJsonData(object);
				
			}
			
			if (object == null)
			{
				return locationList;
			}
			
			try
			{
				JSONArray locations = object.getJSONArray("locations");
				
				for (int i = 0; i < locations.length(); i++) {
					JSONObject o = locations.getJSONObject(i);
					
					Location location = new Location();
					
					fromJSONObject(location, o);
					
					locationList.add(location);
				}
			}
			catch(JSONException e)
			{
				
			}
			
			Collections.sort(locationList, new LocationSorter());
			
			Globals.getInstance().setLocationData(locationList);
		}
		
		return locationList;
        
    }
	
	/**
	 * Groups matching sessions by LocationId. tempLocationIds and locations grow together, so an
	 * id's index in one is its location's index in the other; the sort runs only after the loop.
	 * For sessions with LocationId 7, 4, 7, the ids become [7, 4] and the third session is added
	 * to locations[0].
	 */
	public static ArrayList<Location> getLocations(Context context, Date start, Date end, boolean fullDateRangeFilter, ArrayList<Integer> userTypeIds)
    
	{
		ArrayList<Session> sessions = SessionSerializer.getSessions(context, start, end, fullDateRangeFilter, userTypeIds, null, null, null, null);
		
		ArrayList<Location> locations = new ArrayList<Location>();
		
		ArrayList<Integer> tempLocationIds = new ArrayList<Integer>();
		
		if (sessions != null)
		{
			for (Session s : sessions) {
				if (! tempLocationIds.contains(s.LocationId))
				{
					
					Location location = getLocation(context, s.LocationId);
					
					// When no location matches, the id is not recorded, so later sessions with
					// that id are looked up again.
					if (location != null)
					{
						// These are the cached instances, so sessions left from an earlier call
						// are cleared before the first one is added.
						location.deleteSessions();
						location.AddSession(s);
						locations.add(location);
						tempLocationIds.add(s.LocationId);
					}
					
				}
				else
				{
					int index = tempLocationIds.indexOf(s.LocationId);
					Location location = locations.get(index);
					location.AddSession(s);
				}
			}
		}

		Collections.sort(locations, new LocationSorter());
		
		return locations;
        
    }
	
}
