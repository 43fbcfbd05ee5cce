/*
 * Shows one fragment in R.id.fragment_container while its action bar tab is selected and removes
 * it when the tab is unselected, using the transaction each callback receives; reselecting changes
 * nothing.
 */
package au.com.rallaNo.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import au.com.rallaNo.R;

import com.actionbarsherlock.app.ActionBar;

public class TabSwitchListener implements ActionBar.TabListener {

	private Fragment fragment;

	public TabSwitchListener(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Replace drops whatever the container held before, so only this tab's fragment is shown.
		ft.replace(R.id.fragment_container, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.remove(fragment);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
