/*
 * Orders Stream objects alphabetically by name using String.compareTo, which is case-sensitive.
 */
package au.com.rallaNo.Serializer;

import au.com.rallaNo.entity.Stream;

import java.util.Comparator;

public class StreamSorter implements Comparator<Stream> {
    @Override
    public int compare(Stream o1, Stream o2) {
        return o1.name.compareTo(o2.name);
    }
}
