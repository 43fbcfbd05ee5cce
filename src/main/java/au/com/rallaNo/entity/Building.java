/*
 * Building record holding its floor plans and the treasure hunt flags for that building.
 */
package au.com.rallaNo.entity;

import java.util.ArrayList;

public class Building {
	public int Id;
	public String Name;
	public String Description;
	public int SortOrder;
	public ArrayList<Map> floorPlans;

	public class TreasureHunt {
		public boolean use_in_treasure_hunt = false;
		public boolean is_collected = false;
		
	}
	/**
	 * Created with each instance, so a new Building has a non-null treasureHunt with both flags
	 * false.
	 */
	public TreasureHunt treasureHunt = new TreasureHunt();

}
