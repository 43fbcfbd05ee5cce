// Stand-in for HoloEverywhere's Activity (library not served by any registry): only the members
// this app calls. Its inflater is the LayoutInflater stand-in, its preferences SharedPreferences.
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity extends SherlockFragmentActivity {
	private LayoutInflater mInflater;

	@Override
	public Object getSystemService(String name) {
		if (LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (mInflater == null) {
				mInflater = new LayoutInflater((android.view.LayoutInflater) super.getSystemService(name), this);
			}
			return mInflater;
		}
		return super.getSystemService(name);
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return PreferenceManager.wrap(super.getSharedPreferences(name, mode));
	}
}
