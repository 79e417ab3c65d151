package com.pelrafen.an.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;

import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.pelrafen.an.fragment.dialog.SublimePickerFragment;

import java.util.Calendar;

/**
 * Builder around the date and time picker dialog: TimePicker.create(context, title),
 * optionally withRange(min, max, current), withListener(...), show(fragmentManager). The listener
 * gets the chosen moment in epoch milliseconds, kept within the range when one is given.
 */
public class TimePicker {

    /**
     * Receives the chosen time in epoch milliseconds.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(long time);
    }

    private final String title;
    private final boolean is24HourView;
    private long minTime = Long.MIN_VALUE;
    private long maxTime = Long.MAX_VALUE;
    private long currentTime = System.currentTimeMillis();
    private boolean hasRange = false;
    private OnTimeSelectedListener listener;

    private TimePicker(Context context, String title) {
        this.title = title;
        this.is24HourView = DateFormat.is24HourFormat(context);
    }

    public static TimePicker create(Context context, String title) {
        return new TimePicker(context, title);
    }

    /**
     * Dates outside min..max cannot be picked, and the picker opens at current.
     */
    public TimePicker withRange(long min, long max, long current) {
        this.minTime = min;
        this.maxTime = max;
        this.currentTime = current;
        this.hasRange = true;
        return this;
    }

    public TimePicker withListener(OnTimeSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager fragmentManager) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentTime);

        SublimeOptions options = new SublimeOptions();
        options.setDateParams(current);
        options.setTimeParams(current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), is24HourView);
        if (hasRange) {
            options.setDateRange(minTime, maxTime);
        }

        Bundle args = new Bundle();
        args.putParcelable("SUBLIME_OPTIONS", options);

        SublimePickerFragment fragment = new SublimePickerFragment();
        fragment.setArguments(args);
        fragment.setCallback(new SublimePickerFragment.Callback() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onDateTimeSet(long time) {
                // The date range limits the days only, so a time of day on the first or last day
                // can still fall outside; it is moved to the nearest end.
                long chosen = Math.max(minTime, Math.min(maxTime, time));
                if (listener != null) {
                    listener.onTimeSelected(chosen);
                }
            }
        });
        fragment.show(fragmentManager, "TimePicker");
        // The dialog exists once the transaction has run; the title tells which time is asked for.
        fragmentManager.executePendingTransactions();
        if (fragment.getDialog() != null) {
            fragment.getDialog().setTitle(title);
        }
    }
}
