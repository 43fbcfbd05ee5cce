/*
 * Three-step dialog that lets the user pick a day, then a start time, then an end time, with one
 * list visible per step. The constructor fills the date list from SessionSerializer using the
 * static stream, location, room and speaker filters, and builds a fixed half-hour time list; both
 * lists start with a null entry. Item clicks store the choice in the public selected fields,
 * refresh the matching adapter's highlight and the summary label, and advance the step through
 * setStep, while the arrow buttons move one step back or forward. The caller reads the selected
 * fields from its Done handler.
 */
package au.com.rallaNo.View.Filter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.rallaNo.R;
import au.com.rallaNo.Serializer.SessionSerializer;
import au.com.rallaNo.util.EntityHelper;
import au.com.rallaNo.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class DateTimePicker extends AlertDialog {

    /**
     * Current step, 1 to 3; setStep keeps it in that range.
     */
    private int stepNo = 1;
    /**
     * Public so the Done handler can read the choice; null when the leading null date row is
     * picked.
     */
    public Date selectedDate;
    public Integer selectedStartTime;
    public Integer selectedEndTime;
    private ArrayList<Date> dateArray = new ArrayList<Date>();
    private ArrayList<Integer> timeArray = new ArrayList<Integer>();

    private DateItemListAdapter dateAdapter;
    private TimeItemListAdapter startTimeAdapter;
    private TimeItemListAdapter endTimeAdapter;

    /**
     * Filter arguments for the day query. They are read only in the constructor, so they must be
     * set before a picker is built to change its dates.
     */
    public static Integer StreamId;
    public static Integer LocationId;
    public static Integer RoomId;
    public static Integer SpeakerId;

    private ListView dateList;
    private ListView fromTimeList;
    private ListView toTimeList;
    private ImageView imgLeftBtn;
    private ImageView imgRightBtn;
    private TextView txtDateTimeLabel;
    private View mView;

    private View.OnClickListener NavLeftClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes through setStep's clamp, so going back from step 1 asks for step 0 and stays
            // on 1.
            setStep(stepNo - 1);
        }
    };
    private View.OnClickListener NavRightClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setStep(stepNo + 1);
        }
    };

    private AdapterView.OnItemClickListener dateItemSelect = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the end of the list are ignored.
            if (dateArray.size() > position) {
                selectedDate = dateArray.get(position);
                dateAdapter.selectedValue = selectedDate;
                dateAdapter.notifyDataSetChanged();
                txtDateTimeLabel.setText(String.format("%s  %s", Utils.formatDate(selectedDate), Utils.formatTime(selectedStartTime, selectedEndTime)));
                // Picking the leading null row keeps the dialog on the date step and hides the
                // forward arrow, so no time step is reached without a date. A real date shows the
                // arrow and jumps to step 2.
                if (selectedDate == null) {
                    imgRightBtn.setVisibility(View.GONE);
                } else {
                    imgRightBtn.setVisibility(View.VISIBLE);
                    setStep(2);
                }
            }
        }
    };
    private AdapterView.OnItemClickListener startTimeSelect = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (timeArray.size() > position) {
                selectedStartTime = timeArray.get(position);
                startTimeAdapter.selectedValue = selectedStartTime;
                startTimeAdapter.notifyDataSetChanged();
                txtDateTimeLabel.setText(String.format("%s  %s", Utils.formatDate(selectedDate), Utils.formatTime(selectedStartTime, selectedEndTime)));
                // A start time moves straight on to the end-time step.
                setStep(3);
            }
        }
    };
    private AdapterView.OnItemClickListener endTimeSelect = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (timeArray.size() > position) {
                selectedEndTime = timeArray.get(position);
            }
            // The adapter and label are refreshed even when the position is out of range; in that
            // case they show the previous end time.
            endTimeAdapter.selectedValue = selectedEndTime;
            endTimeAdapter.notifyDataSetChanged();
            txtDateTimeLabel.setText(String.format("%s  %s", Utils.formatDate(selectedDate), Utils.formatTime(selectedStartTime, selectedEndTime)));
        }
    };

    /**
     * Starting values come from the caller, so a reopened picker shows the earlier choice
     * highlighted. All views are built here, so setStep can be called right after construction.
     */
    protected DateTimePicker(Context context, Date selected, Integer selectedStart, Integer selectedEnd) {
        super(context);
        selectedDate = selected;
        selectedStartTime = selectedStart;
        selectedEndTime = selectedEnd;
        // Uses the application context for the query and this dialog's context for the user types.
        dateArray = SessionSerializer.getAllDays(context.getApplicationContext(), EntityHelper.GetUserTypes(context), StreamId, LocationId, RoomId, SpeakerId);
        // Index 0 becomes the null row, so real dates start at position 1.
        dateArray.add(0, null); //add one null element to the start of the array
        timeArray.add(null);
        // Times are minutes after midnight, since FilterView turns them into hours and minutes
        // with /60 and %60. The loop runs 31 times (i from 14 to 44), giving 420, 450, up to 1320,
        // that is 7:00 to 22:00 in half-hour steps after the null row.
        int value = 420;
        for (int i = 14; i < 45; i++) {
            timeArray.add(value);
            value += 30;
        }
        initView(context);
    }

    /**
     * Set the current 'Step' for the date picker, this determines which list will be shown
     *
     * @param step current step to set
     * @return self object for chaining
     */
    public DateTimePicker setStep(int step) {
        // Out-of-range steps are clamped, e.g. 4 becomes 3.
        if (step < 1) {
            step = 1;
        }
        if (step > 3) {
            step = 3;
        }
        // When this resource flag is false, steps 2 and 3 hide every list and only change the
        // title, so no time can be picked.
        boolean enable_session_timepicker = getContext().getResources().getBoolean(R.bool.enable_session_timepicker);
        stepNo = step;
        switch (stepNo) {
            case 1:
                //show all dates

                dateList.setVisibility(View.VISIBLE);
                fromTimeList.setVisibility(View.GONE);
                toTimeList.setVisibility(View.GONE);
                setTitle("Select Date");
                // The arrow views are null-checked here.
                if (imgLeftBtn != null) {
                    imgLeftBtn.setVisibility(View.GONE);
                }
                if (imgRightBtn != null)
                    imgRightBtn.setVisibility(View.VISIBLE);
                break;
            case 2:
                //show all times (FROM)
                dateList.setVisibility(View.GONE);
                if (enable_session_timepicker) {
                    fromTimeList.setVisibility(View.VISIBLE);
                    toTimeList.setVisibility(View.GONE);
                    setTitle("Select Start Time");
                } else {
                    fromTimeList.setVisibility(View.GONE);
                    toTimeList.setVisibility(View.GONE);
                    setTitle("Select Start Time");
                }
                if (imgLeftBtn != null) {
                    imgLeftBtn.setVisibility(View.VISIBLE);
                }
                if (imgRightBtn != null)
                    imgRightBtn.setVisibility(View.VISIBLE);
                break;
            case 3:
                //show all times (TO)
                dateList.setVisibility(View.GONE);
                if (enable_session_timepicker) {
                    fromTimeList.setVisibility(View.GONE);
                    toTimeList.setVisibility(View.VISIBLE);
                    setTitle("Select End Time");
                } else {
                    fromTimeList.setVisibility(View.GONE);
                    toTimeList.setVisibility(View.GONE);
                    setTitle("Select End Time");
                }
                if (imgLeftBtn != null) {
                    imgLeftBtn.setVisibility(View.VISIBLE);
                }
                // No forward arrow on the last step.
                if (imgRightBtn != null) imgRightBtn.setVisibility(View.GONE);
                break;
        }
        return this;
    }

    /**
     * Set the click handler of the dialog's Done button.
     *
     * @param dismissHandle onClick event handler
     * @return self object for chaining
     */
    public DateTimePicker setDismissHandler(View.OnClickListener dismissHandle) {
        // The handler is attached only when both the view and the listener exist. Nothing in this
        // class dismisses the dialog on Done, so the handler must call dismiss itself.
        if (mView != null && dismissHandle != null) {
            Button btnOK = (Button) mView.findViewById(R.id.btnDone);
            btnOK.setOnClickListener(dismissHandle);
        }
        return this;
    }

    /**
     * Build dialog view, this will setup all Widgets and Adapters
     */
    private void initView(Context ctx) {
        // Inflated with no parent, so attachToRoot has no effect and the view is handed to the
        // dialog through setView.
        mView = LayoutInflater.from(ctx).inflate(R.layout.custom_view_datetime_picker, null, true);
        setView(mView);

        txtDateTimeLabel = (TextView) mView.findViewById(R.id.txtDateTimeValue);
        txtDateTimeLabel.setText(String.format("%s  %s", Utils.formatDate(selectedDate), Utils.formatTime(selectedStartTime, selectedEndTime)));

        imgLeftBtn = (ImageView) mView.findViewById(R.id.imgLeftBtn);
        imgRightBtn = (ImageView) mView.findViewById(R.id.imgRightBtn);
        imgLeftBtn.setOnClickListener(NavLeftClicked);
        imgRightBtn.setOnClickListener(NavRightClicked);

        dateList = (ListView) mView.findViewById(R.id.dateList);
        fromTimeList = (ListView) mView.findViewById(R.id.timeFromList);
        toTimeList = (ListView) mView.findViewById(R.id.timeToList);
        dateAdapter = new DateItemListAdapter(ctx, dateArray, selectedDate);
        // Both time adapters share the same timeArray, each keeping its own highlighted value.
        startTimeAdapter = new TimeItemListAdapter(ctx, timeArray, selectedStartTime);
        endTimeAdapter = new TimeItemListAdapter(ctx, timeArray, selectedEndTime);
        dateList.setAdapter(dateAdapter);
        fromTimeList.setAdapter(startTimeAdapter);
        toTimeList.setAdapter(endTimeAdapter);
        dateList.setOnItemClickListener(dateItemSelect);
        fromTimeList.setOnItemClickListener(startTimeSelect);
        toTimeList.setOnItemClickListener(endTimeSelect);
    }
}
