/*
 * Orders locations by Name using case-sensitive String.compareTo; Name must be non-null.
 */
package au.com.rallaNo.Serializer;

import au.com.rallaNo.entity.Location;

import java.util.Comparator;

public class LocationSorter implements Comparator<Location>
{
    public int compare(Location l1, Location l2)
    {
    	return l1.Name.compareTo(l2.Name);  
    }
}
