/*
 * Orders maps by descending SortOrder, so SortOrder 3 comes before 1, and equal values compare as
 * 0.
 */
package au.com.rallaNo.Serializer;

import au.com.rallaNo.entity.Map;

import java.util.Comparator;

public class MapSorter implements Comparator<Map>
{
    public int compare(Map m1, Map m2)
    {
    	return Integer.valueOf(m2.SortOrder).compareTo(Integer.valueOf(m1.SortOrder));  
    }
}
