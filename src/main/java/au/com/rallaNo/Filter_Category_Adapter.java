/*
 * Backs a ListView of category filters held as maps in a list shared with the caller, who reads
 * the changes back through getArrayList. Row 0 uses its own layout with a clear button that turns
 * off the categoryShow flag of every map and refreshes the list. Every later row shows
 * categoryName beside a checkbox bound to that row's categoryShow. Ticking a checkbox writes
 * straight into the shared map, then recomputes row 0's flag so that it is true only while all
 * later rows are on.
 */
package au.com.rallaNo;

import android.util.Log;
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

public class Filter_Category_Adapter extends BaseAdapter {

    private static final int item_type_first_item = 0;
    private static final int item_type_other_item = 1;
    private static final String TAG = "Filter_Category_Adapter";
    private LayoutInflater inflater;
    /**
     * The constructor stores the caller's list reference, so every toggle and clear edits the
     * caller's maps in place.
     */
    private ArrayList<Map<String, Object>> arrayList;
    private Activity mActivity;
    private android.app.Activity activity;

    public Filter_Category_Adapter(LayoutInflater inflater, ArrayList<Map<String, Object>> arrayList, android.app.Activity activity) {
        super();
        this.arrayList = arrayList;
        this.inflater = inflater;
        this.activity = activity;
    }

    public ArrayList<Map<String, Object>> getArrayList() {
        return arrayList;
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 gets type 0 and every other position type 1 (position 5 gives 1), so the
        // ListView recycles header and category rows in separate pools; getView relies on this
        // when it casts a reused view's tag.
        if (position == 0) {
            return item_type_first_item;
        } else {
            return item_type_other_item;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType can return.
        return 2;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }


    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not follow an item if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View vi = view;
        IFilterDataViewHolder filterDataViewHolder;

        if (i == 0) {
            // A reused view is kept only if its root id is the row-0 layout's; anything else is
            // replaced by a fresh inflate.
            if (vi == null || (vi != null && vi.getId() != R.id.ll_filter_item_pos_0)) {
                vi = inflater.inflate(R.layout.filter_item_pos_0, viewGroup, false);
            }

            Button btn_clear_filter = (Button) vi.findViewById(R.id.btn_clear_filter);
            // A listener is attached on every bind, replacing the previous one, since the button
            // belongs to whichever view is currently bound to row 0.
            btn_clear_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> currentRecord;
                    for (int index = 0; index < arrayList.size(); index++) {
                        currentRecord = arrayList.get(index);
                        // The loop starts at index 0, so row 0's own flag is cleared along with
                        // the categories; the refresh redraws the checkboxes from the cleared
                        // flags.
                        currentRecord.put("categoryShow", false);
                        arrayList.set(index, currentRecord);
                        notifyDataSetChanged();
                    }
                }
            });

        } else {
            // Only null triggers an inflate here; a non-null view came from the type-1 pool, so it
            // is a filter_item row whose tag holds the holder.
            if (vi == null) {
                vi = inflater.inflate(R.layout.filter_item, viewGroup, false);
                filterDataViewHolder = new IFilterDataViewHolder();
                filterDataViewHolder.tv_filter_name = (TextView) vi.findViewById(R.id.tv_filterName);
                filterDataViewHolder.cb_onOff = (CheckBox) vi.findViewById(R.id.cb_on_off);
                vi.setTag(filterDataViewHolder);
            } else {
                filterDataViewHolder = (IFilterDataViewHolder) vi.getTag();
            }
            Log.e("filter","i="+i);
            Log.e("filter","arrayList.get(i)="+arrayList.get(i));
            Log.e("filter","arrayList.get(i).get(name)="+arrayList.get(i).get("categoryName"));
            Log.e("filter","filterDataViewHolder.tv_filter_name="+filterDataViewHolder.tv_filter_name);
            // Each map must hold a CharSequence under categoryName, or this cast throws.
            filterDataViewHolder.tv_filter_name.setText((CharSequence) arrayList.get(i).get("categoryName"));

            // Unboxing a missing or null categoryShow throws NullPointerException, so every map
            // needs a Boolean there.
            boolean isOn = (boolean) arrayList.get(i).get("categoryShow");
            filterDataViewHolder.cb_onOff.setChecked(isOn);

            // The listener finds its row through the view hierarchy rather than capturing i,
            // because the same checkbox is rebound to other positions as rows are recycled.
            filterDataViewHolder.cb_onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The checkbox must sit two levels below the row root, so that its grandparent
                    // is the row and the row's parent is the ListView.
                    View vGrandParent = (View) compoundButton.getParent().getParent();
                    if (vGrandParent != null) {
                        ListView listView = (ListView) vGrandParent.getParent();

                        if (listView != null) {
                            // getPositionForView maps the row view back to the adapter position it
                            // currently shows.
                            int position = listView.getPositionForView(vGrandParent);

                            boolean isOn = isChecked;
                            //Set the selected status at the right index
                            Map<String, Object> currentRecord = arrayList.get(position);
                            currentRecord.put("categoryShow", isOn);
                            arrayList.set(position, currentRecord);

                            //The first row is on only while every category is on
                            boolean isEveryThingSelected = true;
                            // Starts at 1 to skip row 0's own flag. With categories at indices 1
                            // to 3 set on, on, off, the loop stops at index 3 and row 0 becomes
                            // false; in a one-row list the loop never runs and the flag is set
                            // true.
                            for(int index = 1; index < arrayList.size(); index++){
                                currentRecord = arrayList.get(index);
                                isOn = (boolean) currentRecord.get("categoryShow");
                                if(!isOn) {
                                    isEveryThingSelected = false;
                                    break;
                                }
                            }

                            currentRecord = arrayList.get(0);
                            if(isEveryThingSelected){
                                currentRecord.put("categoryShow", true);
                            }
                            else{
                                currentRecord.put("categoryShow", false);
                            }
                            // No notifyDataSetChanged follows a toggle: the checkbox already shows
                            // its new state and the maps hold the rest.
                            arrayList.set(0, currentRecord);
                        }
                    }
                }
            });

        }
        return vi;
    }

    /**
     * Caches the two child views of a filter_item row in the row's tag, so rebinding skips
     * findViewById.
     */
    private class IFilterDataViewHolder {
        public TextView tv_filter_name;
        public CheckBox cb_onOff;
    }
}
