/*
 * Deal details screen that uses DealDetailsFragmentBase's behaviour without change.
 */
package au.com.rallaNo;

public class DealDetailsFragment extends DealDetailsFragmentBase {

}
