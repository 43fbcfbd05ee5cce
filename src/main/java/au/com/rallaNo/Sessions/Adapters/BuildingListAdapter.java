/*
 * Feeds a list of Building entities to an Android list, one row per building. getView inflates a
 * new row for each position, fills in the name, hides the description, and shows a tick when the
 * building's treasure hunt item is collected. It also sets a click on the row that swaps in
 * BuildingDetailFragment through the supplied FragmentManager.
 */
package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.BuildingDetailFragment;
import au.com.rallaNo.entity.Building;
import au.com.rallaNo.util.UiUtil;

import java.util.List;

import org.holoeverywhere.widget.TextView;

public class BuildingListAdapter extends BaseAdapter {

	private List<Building> buildingList;
	private Context context;
	private LayoutInflater inflater;
	private FragmentManager fragmentMgr;

	public BuildingListAdapter(List<Building> locList, Context ctx,
			FragmentManager fragmentMgr) {
		this.buildingList = locList;
		this.context = ctx;
		this.fragmentMgr = fragmentMgr;
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Replaces only the backing list; the adapter does not notify its list, so the caller must
	 * call notifyDataSetChanged afterwards for rows to refresh.
	 */
	public void setDateList(List<Building> list) {
		this.buildingList = list;
	}

	@Override
	public int getCount() {
		return buildingList.size();
	}

	@Override
	public Object getItem(int i) {
		return buildingList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the position, so ids change whenever the list is replaced or reordered.
		return (long) i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final Building building = buildingList.get(position);

		final View listItemView;

		listItemView = inflater.inflate(
				R.layout.proforma_location_list_item, null);
		UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.name),
				building.Name);
		listItemView.findViewById(R.id.description).setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the tick's space in the row whether or not the item is
		// collected.
		listItemView
				.findViewById(R.id.img_collected_tick)
				.setVisibility(
						building.treasureHunt.is_collected ? View.VISIBLE
								: View.INVISIBLE);
		// The building's Id travels under the locationId argument key.
		listItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putInt(Constants.arguments.locationId,
						building.Id);

				UiUtil.replaceFragment(fragmentMgr,
						new BuildingDetailFragment(), arguments);
			}
		});

		return listItemView;
	}
}
