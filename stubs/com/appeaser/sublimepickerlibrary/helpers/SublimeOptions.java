// Stand-in for the SublimePicker library (not served): only what this app calls, written from its callers.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of a SublimePicker, passed in a Bundle. This stand-in's picker always offers a date and
 * a time, so there is nothing to choose here.
 */
public class SublimeOptions implements Parcelable {

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions();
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
    }
}
