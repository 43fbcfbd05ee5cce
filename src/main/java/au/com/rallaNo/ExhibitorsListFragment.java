/*
 * Exhibitors list fragment that takes all its behaviour from ExhibitorsListFragmentBase.
 */
package au.com.rallaNo;

public class ExhibitorsListFragment extends ExhibitorsListFragmentBase {
}
