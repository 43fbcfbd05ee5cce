/*
 * Orders buildings by Name using case-sensitive String.compareTo; Name must be non-null.
 */
package au.com.rallaNo.Serializer;

import au.com.rallaNo.entity.Building;

import java.util.Comparator;

public class BuildingSorter implements Comparator<Building>
{
    public int compare(Building m1, Building m2)
    {
    	return m1.Name.compareTo(m2.Name);  
    }
}
