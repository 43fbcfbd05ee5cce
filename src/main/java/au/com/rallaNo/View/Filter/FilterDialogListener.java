/*
 * Callback receiving the start and end bounds when the filter dialog closes.
 */
package au.com.rallaNo.View.Filter;

import java.util.Date;

public interface FilterDialogListener {
    public void OnDialogClose(Date remindStartDate, Date remindEndDate);
}
