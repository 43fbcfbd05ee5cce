/*
 * Backs a date filter list by building a new TextView for every row, and paints the row equal to
 * selectedValue gray and every other row white.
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
import java.util.Date;

/**
 * Lists session days, where null means any date.
 */
public class DateItemListAdapter extends BaseAdapter {
    /**
     * This field is compared with equals, so any Date with the same time in milliseconds counts as
     * selected.
     */
    public Date selectedValue;
    private Context ctx;
    private ArrayList<Date> dateList;

    public DateItemListAdapter (Context context, ArrayList<Date> dates, Date selected) {
        ctx = context;
        // The list is held, not copied, so changes the caller makes to it appear once the list is
        // redrawn.
        dateList = dates;
        selectedValue = selected;
    }
    @Override
    public int getCount() {
        return dateList.size();
    }

    @Override
    public Object getItem(int position) {
        return dateList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused, so each call builds a fresh view.
        TextView text = new TextView(ctx);
        text.setTextSize(20);
        text.setPadding(20, 5, 10, 5);
        Date date = dateList.get(position);
        text.setText(Utils.formatDate(date));
        // Highlights the row equal to selectedValue. The owner must call notifyDataSetChanged
        // after changing it.
        if (date == null ? selectedValue == null : date.equals(selectedValue)) {
            text.setBackgroundColor(ctx.getResources().getColor(android.R.color.darker_gray));
        } else {
            text.setBackgroundColor(Color.WHITE);
        }
        return text;
    }
}
