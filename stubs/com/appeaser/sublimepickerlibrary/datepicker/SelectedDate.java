// Stand-in for the SublimePicker library (not served): only what this app calls, written from its callers.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

/** The date the user picked. */
public class SelectedDate {

    private final Calendar startDate;

    public SelectedDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }
}
