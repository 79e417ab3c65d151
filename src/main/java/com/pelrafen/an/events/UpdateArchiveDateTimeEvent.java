/*
 * OttoEvent subclass carrying one final long date-time value, set at construction.
 */
package com.pelrafen.an.events;

public class UpdateArchiveDateTimeEvent extends OttoEvent {
    private final long dateTimeUtc;

    public UpdateArchiveDateTimeEvent(long dateTimeUtc) {
        this.dateTimeUtc = dateTimeUtc;
    }

    public long getDateTimeUtc() {
        return dateTimeUtc;
    }
}
