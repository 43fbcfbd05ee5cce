/*
 * Adapts a list of feature maps to ListView rows showing the name, the location, the start month
 * and day, and a 12-hour start–end time span. Each map is read by the keys "name", "location",
 * "startTime" and "endTime", and both times are parsed with the pattern "yyyy-MM-dd HH:mm:ss".
 */
package au.com.rallaNo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.holoeverywhere.widget.TextView;

public class ComingupFeatureListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater itemInflater;

    // item data list
    private ArrayList<Map<String, String>> mFeatureList;

    public ComingupFeatureListAdapter (Context ctx, ArrayList<Map<String, String>> featureList) {
        mContext = ctx;
        mFeatureList = featureList;
        itemInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mFeatureList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeatureList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on every call; convertView is not reused.
        View view = itemInflater.inflate(R.layout.comingup_feature_listitem, null);

        Map<String, String> item = mFeatureList.get(position);

        // A null map leaves the row with the layout's default texts.
        if (item != null) {
            TextView txtName = (TextView)view.findViewById(R.id.txtName);
            TextView txtLoc = (TextView)view.findViewById(R.id.txtLocation);
            TextView txtMon = (TextView)view.findViewById(R.id.txtMonth);
            TextView txtDay = (TextView)view.findViewById(R.id.txtDay);
            TextView txtTimeSpan = (TextView)view.findViewById(R.id.txtTimeSpan);

            txtName.setText(item.get("name"));
            txtLoc.setText(item.get("location"));

            try {
                // Both times are parsed before any date field is set, so a bad start or end time
                // leaves month, day and time span unset while name and location are already
                // filled.
                Date  sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.get("startTime"));
                Calendar sCalendar = new GregorianCalendar();
                sCalendar.setTime(sDate);

                SimpleDateFormat ed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date endDate = ed.parse(item.get("endTime"));
                Calendar eCalendar = new GregorianCalendar();
                eCalendar.setTime(endDate);

                // Calendar.MONTH counts from zero, hence the +1; "2015-03-07 14:05:00" shows month
                // "3" and day "7".
                txtMon.setText((sCalendar.get(Calendar.MONTH) + 1) + "");
                txtDay.setText(sCalendar.get(Calendar.DAY_OF_MONTH) + "");

                // Calendar.HOUR runs 0–11, so 0 is shown as 12; 14:05 becomes "02:05pm" and 00:30
                // becomes "12:30am", with the am/pm text taken from the default locale and
                // lower-cased.
                String timeStart =
                        String.format("%02d", sCalendar.get(Calendar.HOUR) == 0 ? 12 : sCalendar.get(Calendar.HOUR)) + ":" +
                                String.format("%02d", sCalendar.get(Calendar.MINUTE)) +
                                sCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()).toLowerCase();

                String timeEnd =
                        String.format("%02d", eCalendar.get(Calendar.HOUR) == 0 ? 12 : eCalendar.get(Calendar.HOUR)) + ":" +
                                String.format("%02d", eCalendar.get(Calendar.MINUTE)) +
                                eCalendar.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.getDefault()).toLowerCase();

                // Joins the two times, e.g. "02:05pm - 04:00pm".
                String timeDuration = String.format("%s - %s", timeStart, timeEnd);

                txtTimeSpan.setText(timeDuration);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return view;
    }
}
