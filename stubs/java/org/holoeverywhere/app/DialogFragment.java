// Stand-in for HoloEverywhere's DialogFragment (library not served by any registry): only the
// members this app calls, with the same LayoutInflater, onViewCreated(View) and onAttach(Activity)
// hand-overs as the Fragment stand-in.
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogFragment extends SherlockDialogFragment {
	/** How the fragment is shown; the app asks for Dialog: its view inside a plain dialog. */
	public enum DialogType {
		Dialog
	}

	public void setDialogType(DialogType type) {
		setShowsDialog(type == DialogType.Dialog);
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater instanceof LayoutInflater ? (LayoutInflater) inflater : new LayoutInflater(inflater, inflater.getContext()), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated(view);
	}

	public void onViewCreated(View view) {
	}

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		if (activity instanceof Activity) {
			onAttach((Activity) activity);
		}
	}

	public void onAttach(Activity activity) {
	}

	public int show(FragmentTransaction transaction) {
		return show(transaction, null);
	}

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}

	public Application getSupportApplication() {
		return (Application) getActivity().getApplication();
	}

	public FragmentManager getSupportFragmentManager() {
		return getActivity().getSupportFragmentManager();
	}

	public SharedPreferences getSharedPreferences(String name, int mode) {
		return PreferenceManager.wrap(getActivity().getSharedPreferences(name, mode));
	}
}
