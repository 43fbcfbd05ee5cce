// Stand-in for HoloEverywhere's SharedPreferences (library not served by any registry): the
// platform's interface, with the editor and change listener types the app names through it.
package org.holoeverywhere.preference;

public interface SharedPreferences extends android.content.SharedPreferences {
	interface Editor extends android.content.SharedPreferences.Editor {
	}

	interface OnSharedPreferenceChangeListener {
		void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key);
	}

	@Override
	Editor edit();

	void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener);

	void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener);
}
