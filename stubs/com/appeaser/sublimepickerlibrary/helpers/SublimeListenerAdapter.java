// Stand-in for the SublimePicker library (not served): only what this app calls, written from its callers.
package com.appeaser.sublimepickerlibrary.helpers;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

/** Receives the user's choice (OK) or a cancel from a SublimePicker. */
public abstract class SublimeListenerAdapter {

    public abstract void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker, SelectedDate selectedDate,
                                                 int hourOfDay, int minute,
                                                 SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                 String recurrenceRule);

    public abstract void onCancelled();
}
