/*
 * Binds a list of Session entities to list rows, inflating a fresh row for each position and
 * filling it according to the portal version and the portal_img_style flag. Version 1 shows a
 * time, plus either date tiles with an image or a date range. Other versions show start times and
 * a length taken from the session's durations. On every path the row also gets the stream label
 * and colour, the on-now label, session type tags and a tap handler that opens the session detail
 * fragment.
 */
package au.com.rallaNo.Sessions.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.rallaNo.R;
import au.com.rallaNo.Sessions.Constants;
import au.com.rallaNo.Sessions.Fragments.SessionDetailFragment;
import au.com.rallaNo.comms.VolleySingleton;
import au.com.rallaNo.entity.Globals;
import au.com.rallaNo.entity.Session;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.UiUtil;
import au.com.rallaNo.util.Utilities;
import au.com.rallaNo.util.Utils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionListAdapter extends BaseAdapter {

    private List<Session> sessionList;
    private Context context;
    private LayoutInflater inflater;
    private FragmentManager fragmentMgr;
    private ImageLoader mImageLoader;
    /**
     * When true, a session that has streams shows its stream label as a 2-pixel colour strip
     * instead of the stream name.
     */
    private boolean hideStreamName;

    public SessionListAdapter(List<Session> list, Context ctx, FragmentManager fragmentMgr) {
        // Delegates with hideStream false, so stream names are shown.
        this(list, ctx, fragmentMgr, false);
    }

    public SessionListAdapter(List<Session> list, Context ctx, FragmentManager fragmentMgr, boolean hideStream) {
        this.sessionList = list;
        this.context = ctx;
        this.fragmentMgr = fragmentMgr;
        this.hideStreamName = hideStream;

        inflater = LayoutInflater.from(ctx);
        // Image loader from the app-wide Volley singleton, used only for the session image in the
        // image-style layout.
        mImageLoader = VolleySingleton.getInstance(context).getImageLoader();
    }


    /**
     * Swaps the backing list without notifying observers, so the list view redraws only after
     * notifyDataSetChanged is called.
     */
    public void setDateList(List<Session> dates) {
        sessionList = dates;
    }


    @Override
    public int getCount() {
        return sessionList.size();
    }

    @Override
    public Object getItem(int i) {
        return sessionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row slot rather than the session
        // after setDateList.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Session session = sessionList.get(i);
        // A new row is inflated on every call and the recycled view is ignored, so no visibility
        // change from an earlier session carries over.
        View listItemView = inflater.inflate(R.layout.proforma_session_list_item, null);

        // The streamName view gets the session name here, but it is hidden below and only shown
        // again, with the stream name, when streams exist.
        UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.streamName), session.Name);

            // Portal version 1 uses the session's own start and end times; any other version reads
            // the durations list instead.
            if (Globals.getInstance().getPortal_version() == 1) {
                listItemView.findViewById(R.id.ll_durations).setVisibility(View.GONE);
                UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionTime),
                        EntityHelper.getSessionTime(session));

                if (context.getResources().getBoolean(R.bool.portal_img_style)) {
                    String startday = Utils.formatDate(session.StartDateTime, "d", "");
                    String endday = Utils.formatDate(session.EndDateTime, "d", "");

                    // The day of month is padded to two digits for the date tiles, e.g. the 7th
                    // formats as "7" and becomes "07", while "21" is left as is.
                    if (startday.length() == 1)
                        startday = "0" + startday;
                    if (endday.length() == 1)
                        endday = "0" + endday;

                    listItemView.findViewById(R.id.fl_date_container).setVisibility(View.VISIBLE);
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.tv_start_day), startday);
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.tv_end_day), endday);
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.tv_start_month), Utils.formatDate(session.StartDateTime, "MMM", ""));
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.tv_end_month), Utils.formatDate(session.EndDateTime, "MMM", ""));

                    NetworkImageView mNetworkImageView = (NetworkImageView)
                            listItemView.findViewById(R.id.niv_session_img);
                    // The same default image shows while loading and when loading fails.
                    mNetworkImageView.setDefaultImageResId(R.drawable.default_deal_large_thumb);
                    mNetworkImageView.setErrorImageResId(R.drawable.default_deal_large_thumb);
                    mNetworkImageView.setImageUrl(session.ImageUrl, mImageLoader);
                } else {
                    // Without image style the date range reads as the start and end dates joined
                    // by " - ".
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionDate),
                            Utils.formatDate(session.StartDateTime) + " - " + Utils.formatDate(session.EndDateTime));
                }
            } else {
                listItemView.findViewById(R.id.sessionTime).setVisibility(View.GONE);
                listItemView.findViewById(R.id.sessionDate).setVisibility(View.GONE);

                // At least one duration is required, because the first entry decides the all-day
                // display and supplies the length shown.
                ArrayList<Session.Duration> curDurations = session.durations;
                if (curDurations.get(0).is_all_day) {
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionStartTimes),
                            context.getResources().getString(R.string.alldayevent));
                    // INVISIBLE rather than GONE keeps the duration view's space in the row
                    // layout.
                    listItemView.findViewById(R.id.sessionDuration).setVisibility(View.INVISIBLE);
                } else {
                    // Joins every duration's start time with " | ", so three durations give "a | b
                    // | c".
                    StringBuffer startTimesBuf = new StringBuffer(curDurations.get(0).start_time_hh_mm_a);
                    for (int j = 1; j < curDurations.size(); j++) {
                        startTimesBuf.append(" | ");
                        startTimesBuf.append(curDurations.get(j).start_time_hh_mm_a);
                    }
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionStartTimes), startTimesBuf.toString());

                    // The first duration's value is parsed with the pattern HH:mm, e.g. "01:30"
                    // gives hour 1 and minite 30, shown as "1 hour 30 minutes"; "00:45" gives "45
                    // minutes" and "02:00" gives "2 hours 0 minutes".
                    Date tmp = Utilities.ParseDate(curDurations.get(0).value, "HH:mm");
                    int hour = tmp.getHours();
                    int minite = tmp.getMinutes();

                    String duration = "";
                    if (hour == 1)
                        duration = hour + " hour ";
                    else if (hour > 1)
                        duration = hour + " hours ";

                    duration = duration + minite;
                    duration = duration + " minutes";
                    UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionDuration), duration);

                }
            }

            // The stream label stays hidden unless the session has at least one stream, and only
            // the first stream's colour and name are used.
            TextView txtStreamName = (TextView) listItemView.findViewById(R.id.streamName);
            txtStreamName.setVisibility(View.GONE);
            if (session.StreamList != null && session.StreamList.size() > 0) {

                if (!context.getResources().getBoolean(R.bool.portal_img_style)) {
                    try {
                        // Color.parseColor throws IllegalArgumentException on an unparseable code;
                        // the catch keeps the row rendering with the default background.
                        final int color = Color.parseColor(session.StreamList.get(0).ColorHexCode);
                        txtStreamName.setBackgroundColor(color);
                    } catch (Exception e) {
                    	e.getMessage();
                    }
                }

                txtStreamName.setVisibility(View.VISIBLE);
                if (this.hideStreamName) {
                    // Shrinking the label to 2 pixels high leaves only its background colour
                    // visible, as a strip.
                    ViewGroup.LayoutParams lp = txtStreamName.getLayoutParams();
                    lp.height = 2;
                    txtStreamName.setLayoutParams(lp);
                } else {
                    txtStreamName.setText(session.StreamList.get(0).name);
                }
            }

            // The on-now label is only shown outside image style, and nothing here hides it again
            // because each row is freshly inflated.
            if (!context.getResources().getBoolean(R.bool.portal_img_style)) {

                // Show on now label
                if (session.isSessionOnNow()) {
                    View onNowLabel = listItemView.findViewById(R.id.onNowLabel);
                    onNowLabel.setVisibility(View.VISIBLE);
                }
            }

            UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.sessionName), session.Name == null ? null : session.Name);

            UiUtil.bindTextView((TextView) listItemView.findViewById(R.id.locationName),
                    session.location == null ? null : session.location.Name);

            // The type box starts hidden and becomes visible only in the non-image style when the
            // session has types.
            final RelativeLayout groupBox = (RelativeLayout) listItemView.findViewById(R.id.groupBox);
            groupBox.setVisibility(View.GONE);

            if (!context.getResources().getBoolean(R.bool.portal_img_style)) {
                if (session.SessionType != null && session.SessionType.size() > 0) {
                    groupBox.setVisibility(View.VISIBLE);

                    final TextView[] txtArr = new TextView[session.SessionType.size()];
                    for (int j = 0; j < session.SessionType.size(); j++) {
                        txtArr[j] = new TextView(context);
                        txtArr[j].setText(session.SessionType.get(j));
                        // Ids of 100000 + j give each tag a distinct id within the box, e.g. the
                        // third type gets 100002.
                        txtArr[j].setId(100000 + j);
                        txtArr[j].setTextSize(18);
                        txtArr[j].setBackgroundResource(R.drawable.textview_black_border);
                        groupBox.addView(txtArr[j]);
                    }

                    // The relayout is posted so it runs after the current layout pass, once the
                    // box and the new tags have been measured.
                    groupBox.post(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.relayout(groupBox, txtArr);
                        }
                    });
                }
            }
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping a row replaces the current fragment with the detail screen, passing
                    // the session id under the shared sessionId key.
                    Bundle bun = new Bundle();
                    bun.putInt(Constants.arguments.sessionId, session.Id);
                    UiUtil.replaceFragment(fragmentMgr, new SessionDetailFragment(), bun);
                }
            });
        return listItemView;
    }

}
