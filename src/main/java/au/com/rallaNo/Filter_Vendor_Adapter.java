/*
 * Backs a ListView of vendor filters kept as maps in a caller-owned list that the adapter edits in
 * place and hands back through getArrayList. Row 0 inflates a separate layout whose clear button
 * sets isSelected false in every map and refreshes the list. Each later row shows the map's name
 * next to a checkbox tied to its isSelected flag. Unlike the category adapter, toggling a vendor
 * only updates that row's map and leaves row 0's entry alone.
 */
package au.com.rallaNo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;

public class Filter_Vendor_Adapter extends BaseAdapter {

    private static final int item_type_first_item = 0;
    private static final int item_type_other_item = 1;
    private static final String TAG = "Filter_Vendor_Adapter";
    private LayoutInflater inflater;
    private ArrayList<Map<String, Object>> arrayList;
    private Activity mActivity;
    private android.app.Activity activity;

    public Filter_Vendor_Adapter(LayoutInflater inflater, ArrayList<Map<String, Object>> arrayList, android.app.Activity activity) {
        super();
        this.arrayList = arrayList;
        this.inflater = inflater;
        this.activity = activity;
    }

    public ArrayList<Map<String, Object>> getArrayList() {
        return arrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0 and all others type 1, keeping the header and vendor row views in
        // separate recycle pools that getView's tag cast depends on.
        if (position == 0) {
            return item_type_first_item;
        } else {
            return item_type_other_item;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View vi = view;
        IFilterDataViewHolder filterDataViewHolder;
        if (i == 0) {
            // Only a view whose root id marks it as the row-0 layout is reused; otherwise a new
            // one is inflated.
            if (vi == null || (vi != null && vi.getId() != R.id.ll_filter_item_pos_0)) {
                vi = inflater.inflate(R.layout.filter_item_pos_0, viewGroup, false);
            }

            Button btn_clear_filter = (Button) vi.findViewById(R.id.btn_clear_filter);
            btn_clear_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> currentRecord;
                    // Clears row 0's map as well as every vendor, and the refresh redraws all
                    // checkboxes unchecked.
                    for (int index = 0; index < arrayList.size(); index++) {
                        currentRecord = arrayList.get(index);
                        currentRecord.put("isSelected", false);

                        arrayList.set(index,currentRecord);
                        notifyDataSetChanged();
                    }
                }
            });

        } else {
            // A non-null view here came from the type-1 pool, so its tag holds an
            // IFilterDataViewHolder.
            if (vi == null) {
                vi = inflater.inflate(R.layout.filter_item, viewGroup, false);
                filterDataViewHolder = new IFilterDataViewHolder();
                filterDataViewHolder.tv_filter_name = (TextView) vi.findViewById(R.id.tv_filterName);
                filterDataViewHolder.cb_onOff = (CheckBox) vi.findViewById(R.id.cb_on_off);
                vi.setTag(filterDataViewHolder);
            } else {
                filterDataViewHolder = (IFilterDataViewHolder) vi.getTag();
            }

            // Each map must hold a CharSequence under name and a Boolean under isSelected; a
            // missing isSelected throws NullPointerException when unboxed below.
            filterDataViewHolder.tv_filter_name.setText((CharSequence) arrayList.get(i).get("name"));

            boolean isOn = (boolean) arrayList.get(i).get("isSelected");
            filterDataViewHolder.cb_onOff.setChecked(isOn);

            // Position is looked up from the row view at click time because the checkbox may since
            // have been rebound to another position.
            filterDataViewHolder.cb_onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Assumes the checkbox sits two levels under the row root, and that the row's
                    // parent is the ListView.
                    View vGrandParent = (View) compoundButton.getParent().getParent();
                    if (vGrandParent != null) {
                        ListView listView = (ListView) vGrandParent.getParent();

                        if(listView != null) {
                            int position = listView.getPositionForView(vGrandParent);

                            boolean isOn = isChecked;
                            //Set the selected status at the right index
                            Map<String, Object> currentRecord = arrayList.get(position);
                            currentRecord.put("isSelected", isOn);
                            // The map was mutated in place, so this set stores the same object
                            // back at its index.
                            arrayList.set(position, currentRecord);
                        }
                    }
                }
            });

        }
        return vi;
    }

    private class IFilterDataViewHolder {
        public TextView tv_filter_name;
        public CheckBox cb_onOff;
    }
}
