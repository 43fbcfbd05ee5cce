// Stand-in for HoloEverywhere's ListFragment (library not served by any registry): only the
// members this app calls. A Fragment whose view holds a ListView with id android.R.id.list (the
// whole view when no layout is given) and, if present, an empty view with id android.R.id.empty.
package org.holoeverywhere.app;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class ListFragment extends Fragment {
	private ListAdapter mAdapter;
	private ListView mList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ensureList();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		mList = null;
		super.onDestroyView();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	public ListView getListView() {
		ensureList();
		return mList;
	}

	private void ensureList() {
		if (mList != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		View list = root.findViewById(android.R.id.list);
		if (!(list instanceof ListView)) {
			throw new RuntimeException("The content must have an org.holoeverywhere.widget.ListView with id android.R.id.list");
		}
		mList = (ListView) list;
		View empty = root.findViewById(android.R.id.empty);
		if (empty != null) {
			mList.setEmptyView(empty);
		}
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		}
	}
}
