/*
 * Adds nothing to OrderDetailsFragmentBase; all behaviour comes from that class.
 */
package au.com.rallaNo;

public class OrderDetailsFragment extends OrderDetailsFragmentBase {

}
