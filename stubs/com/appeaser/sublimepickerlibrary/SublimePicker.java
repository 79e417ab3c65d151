// Stand-in for the SublimePicker library (not served): only what this app calls, written from its callers.
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * A date picker and a time picker (Android's own, starting at now) over Cancel and OK buttons.
 * OK hands the picked date, hour and minute to the listener; Cancel reports a cancel.
 */
public class SublimePicker extends LinearLayout {

    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private SublimeListenerAdapter listener;

    public SublimePicker(Context context) {
        this(context, null);
    }

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The date and time pickers are stacked and always both shown in this stub, while the
        // library shows one picker at a time and lets its options choose which are offered.
        setOrientation(VERTICAL);

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(VERTICAL);
        pickers.setGravity(Gravity.CENTER_HORIZONTAL);
        Calendar now = Calendar.getInstance();
        datePicker = new DatePicker(context);
        datePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        pickers.addView(datePicker);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        pickers.addView(timePicker);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(pickers);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancelled();
            }
        });
        buttons.addView(cancel);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (listener != null) {
                Calendar date = Calendar.getInstance();
                date.clear();
                date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                // The recurrence here is always DOES_NOT_REPEAT with a null rule, whereas the
                // library passes on the option and rule picked in its recurrence picker.
                listener.onDateTimeRecurrenceSet(this, new SelectedDate(date), timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute(), SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });
        buttons.addView(ok);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Sets who gets the choice and applies the options, which may be null. */
    public void initializePicker(SublimeOptions options, SublimeListenerAdapter listener) {
        this.listener = listener;
        if (options == null) {
            return;
        }
        if (options.minDate >= 0) {
            datePicker.setMinDate(options.minDate);
        }
        if (options.maxDate >= 0) {
            datePicker.setMaxDate(options.maxDate);
        }
        if (options.date >= 0) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(options.date);
            datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
        if (options.hour >= 0) {
            timePicker.setIs24HourView(options.is24Hour);
            timePicker.setCurrentHour(options.hour);
            timePicker.setCurrentMinute(options.minute);
        }
    }
}
