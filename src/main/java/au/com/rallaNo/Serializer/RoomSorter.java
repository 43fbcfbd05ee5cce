/*
 * Orders rooms by Name using case-sensitive String.compareTo; Name must be non-null.
 */
package au.com.rallaNo.Serializer;

import au.com.rallaNo.entity.Room;

import java.util.Comparator;

public class RoomSorter implements Comparator<Room>
{
    public int compare(Room l1, Room l2)
    {
    	return l1.Name.compareTo(l2.Name);  
    }
}
