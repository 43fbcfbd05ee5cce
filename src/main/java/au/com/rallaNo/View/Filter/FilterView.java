/*
 * Compound view showing the current date and time filter as two buttons. Each button opens a new
 * DateTimePicker preloaded with the current filter, at the date step or the start-time step. The
 * filter lives in static fields, so every instance and every new picker sees the last choice. On
 * the picker's Done button, the handler copies the selections back, closes the picker, refreshes
 * the labels, turns the date and times into start and end Dates, and passes them to the registered
 * FilterDialogListener.
 */
package au.com.rallaNo.View.Filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import au.com.rallaNo.R;
import au.com.rallaNo.util.Utils;

import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.widget.Button;

public class FilterView extends LinearLayout {

    @Override
    public boolean isInEditMode() {
        return false;
    }

    /**
     * Chosen day plus start and end in minutes after midnight; a null time means no bound on that
     * side.
     */
    private static Date FilterDate;
    private static Integer FilterStartTime;
    private static Integer FilterEndTime;

    /**
     * Computed bounds handed to the listener; both null when no date is chosen.
     */
    public static Date StartDate;
    public static Date EndDate;

    private View mView;
    private View dateFilterBox;
    private View timeFilterBox;
    private Button btnDate;
    private Button btnTime;
    private DateTimePicker dateTimePicker;
    private FilterDialogListener dialogListener;

    private View.OnClickListener changeDateFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dateTimePicker = new DateTimePicker(getContext(), FilterDate, FilterStartTime, FilterEndTime).setDismissHandler(dismissHandle).setStep(1);
            dateTimePicker.show();
        }
    };
    private View.OnClickListener changeTimeFilter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dateTimePicker = new DateTimePicker(getContext(), FilterDate, FilterStartTime, FilterEndTime).setDismissHandler(dismissHandle).setStep(2);
            dateTimePicker.show();
        }
    };
    private View.OnClickListener dismissHandle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dateTimePicker != null) {
                FilterDate = dateTimePicker.selectedDate;
                FilterStartTime = dateTimePicker.selectedStartTime;
                FilterEndTime = dateTimePicker.selectedEndTime;
                // With no date, the times and bounds are dropped too, and calculateDate then
                // leaves the nulled bounds unchanged.
                if (FilterDate == null) {
                    FilterStartTime = null;
                    FilterEndTime = null;
                    dateTimePicker.selectedStartTime = null;
                    dateTimePicker.selectedEndTime = null;
                    StartDate = null;
                    EndDate = null;
                }
                dateTimePicker.dismiss();
                updateFilterLabels();
                calculateDate();
                // dialogListener is used without a null check, so setFilterDialogListener must be
                // called before Done is pressed.
                dialogListener.OnDialogClose(StartDate, EndDate);
            }
        }
    };

    public FilterView(Context context) {
        super(context);
        // Inflating into this with attachToRoot true returns this, so mView is the view itself.
        mView = LayoutInflater.from(context).inflate(R.layout.custom_view_date_filter, this, true);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mView = LayoutInflater.from(context).inflate(R.layout.custom_view_date_filter, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dateFilterBox = mView.findViewById(R.id.dateFilterBox);
        timeFilterBox = mView.findViewById(R.id.timeFilterBox);
        btnDate = (Button) mView.findViewById(R.id.txtDate);
        btnTime = (Button) mView.findViewById(R.id.txtTime);
        btnDate.setOnClickListener(changeDateFilter);
        btnTime.setOnClickListener(changeTimeFilter);
        // Labels are filled from the static filter, so a new view shows the previous choice.
        updateFilterLabels();
    }

    private void calculateDate() {
        if (FilterDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(FilterDate);
            // Calendar.getTime returns a new Date on each call, so setting the hours of StartDate
            // does not change EndDate.
            StartDate = cal.getTime();
            EndDate = cal.getTime();;

            if (FilterStartTime != null) {
                // Example: 570 gives hour 9 and minute 30.
                StartDate.setHours(FilterStartTime / 60);
                StartDate.setMinutes(FilterStartTime % 60);
            }
            if (FilterEndTime != null) {
                EndDate.setHours(FilterEndTime / 60);
                EndDate.setMinutes(FilterEndTime % 60);
            } else {
                //add one day to the date, if no time specified, so we select the entire day
                Calendar c = Calendar.getInstance();
                c.setTime(EndDate);
                c.add(Calendar.DATE, 1);
                EndDate = c.getTime();
            }
        }
    }

    private void updateFilterLabels() {
        btnDate.setText(Utils.formatDate(FilterDate));
        btnTime.setText(Utils.formatTime(FilterStartTime, FilterEndTime));
        // The time box is hidden only when both times are null.
        if (FilterStartTime == null && FilterEndTime == null) {
            timeFilterBox.setVisibility(View.GONE);
        } else {
            timeFilterBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notify the Filter view of a listener for the close event
     *
     * @param listener listener called when the picker is closed
     */
    public void setFilterDialogListener(FilterDialogListener listener) {
        dialogListener = listener;
    }

}
