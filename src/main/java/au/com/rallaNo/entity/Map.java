/*
 * Map record whose version code is its update time in milliseconds, as text.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;
import java.util.Date;

public class Map {
	public int Id;
	public String Name;
	public String Description;
	public int BuildingId;
	public int SortOrder;
	public Date UpdateTime;
	public String ImageUrl;
	public String map_image_id;

	public ArrayList<Room> Rooms;

	public boolean IsOutOfDate() {
		return true;
	}

	/**
	 * Needs UpdateTime set, or getTime throws; a time of 1500 ms gives "1500".
	 */
	public String getVersionCode() {
		return String.valueOf(UpdateTime.getTime());
	}

	public void DownloadMap() {

	}
}
