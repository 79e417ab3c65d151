// Stand-in for the SublimePicker library (not served): only what this app calls, written from its callers.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Options of a SublimePicker, passed in a Bundle: the date and time it opens at and the days that
 * can be picked. This stand-in's picker always offers a date and a time.
 */
public class SublimeOptions implements Parcelable {

    /** Start date in epoch ms, -1 for now. */
    public long date = -1;
    public int hour = -1, minute = -1;
    public boolean is24Hour;
    /** Pickable days in epoch ms, -1 for no limit. */
    public long minDate = -1, maxDate = -1;

    public SublimeOptions setDateParams(Calendar date) {
        this.date = date.getTimeInMillis();
        return this;
    }

    public SublimeOptions setTimeParams(int hour, int minute, boolean is24Hour) {
        this.hour = hour;
        this.minute = minute;
        this.is24Hour = is24Hour;
        return this;
    }

    public SublimeOptions setDateRange(long minDate, long maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        return this;
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            SublimeOptions options = new SublimeOptions();
            options.date = in.readLong();
            options.hour = in.readInt();
            options.minute = in.readInt();
            options.is24Hour = in.readInt() != 0;
            options.minDate = in.readLong();
            options.maxDate = in.readLong();
            return options;
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(date);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(is24Hour ? 1 : 0);
        dest.writeLong(minDate);
        dest.writeLong(maxDate);
    }
}
