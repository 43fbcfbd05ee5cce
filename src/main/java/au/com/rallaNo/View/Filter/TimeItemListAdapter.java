/*
 * Adapter showing each time value as a label from Utils.Int2Time12String in a new TextView. A null
 * entry is shown as "Any Time", and the entry matching selectedValue is drawn on a grey
 * background.
 */
package au.com.rallaNo.View.Filter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.rallaNo.util.Utils;

import java.util.ArrayList;

public class TimeItemListAdapter extends BaseAdapter {
    /**
     * The owner sets this, then calls notifyDataSetChanged to move the highlight.
     */
    public Integer selectedValue;
    private Context ctx;
    private ArrayList<Integer> timeList;

    public TimeItemListAdapter (Context context, ArrayList<Integer> times, Integer selected) {
        ctx = context;
        // The list is held by reference, so the owner's changes show on the next refresh.
        timeList = times;
        selectedValue = selected;
    }
    @Override
    public int getCount() {
        return timeList.size();
    }

    @Override
    public Object getItem(int position) {
        return timeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new TextView is built for every row; convertView is not reused.
        TextView text = new TextView(ctx);
        text.setTextSize(20);
        text.setPadding(20, 5, 10, 5);
        if (timeList.get(position) == null) {
            text.setText("Any Time");
        } else {
            text.setText(Utils.Int2Time12String(timeList.get(position)));
        }
        // Compared through Utils.IsIntegerEqual instead of ==, which on Integer objects would
        // compare references.
        if (Utils.IsIntegerEqual(timeList.get(position), selectedValue)) {
            text.setBackgroundColor(ctx.getResources().getColor(android.R.color.darker_gray));
        } else {
            text.setBackgroundColor(Color.WHITE);
        }
        return text;
    }
}
