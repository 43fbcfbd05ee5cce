// Stand-in for HoloEverywhere's Fragment (library not served by any registry): only the members
// this app calls. onCreateView gets the LayoutInflater stand-in; onViewCreated(View) follows
// onViewCreated(View, Bundle); onAttach(Activity) follows attaching to the Activity stand-in.
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

public class Fragment extends SherlockFragment {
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

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}

	public ActionBar getSupportActionBar() {
		return getSherlockActivity().getSupportActionBar();
	}

	public FragmentManager getSupportFragmentManager() {
		return getActivity().getSupportFragmentManager();
	}

	public SharedPreferences getSharedPreferences(String name, int mode) {
		return PreferenceManager.wrap(getActivity().getSharedPreferences(name, mode));
	}

	public Object getSystemService(String name) {
		return getActivity().getSystemService(name);
	}
}
