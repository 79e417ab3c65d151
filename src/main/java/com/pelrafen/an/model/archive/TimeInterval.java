/*
 * Represents a closed span of time as two UTC millisecond instants, stored with begin not after
 * end because create orders its arguments and the two shared instances are built already ordered.
 * The shared instances mark the empty span (both ends zero) and the widest span, taken from
 * AxxonNextDateTime's DistantPast and DistantFuture. The move methods return new instances instead
 * of changing this one. TIME_COMPARATOR orders spans by their begin only.
 */
package com.pelrafen.an.model.archive;

import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;

import hirondelle.date4j.DateTime;

import java.util.Comparator;
import java.util.TimeZone;

public class TimeInterval {
    private static TimeZone utc = TimeZone.getTimeZone("UTC");

    private long _beginDateUtc;
    private long _endDateUtc;

    /**
     * Swaps the arguments when needed, e.g. create(5000, 1000) gives begin 1000 and end 5000.
     */
    public static TimeInterval create(long beginDateUtc, long endDateUtc) {
        return new TimeInterval(Math.min(beginDateUtc, endDateUtc), Math.max(beginDateUtc, endDateUtc));
    }

    private TimeInterval(long beginDateUtc, long endDateUtc) {
        _beginDateUtc = beginDateUtc;
        _endDateUtc = endDateUtc;
    }

    /**
     * isEmpty compares against zeros rather than this instance, so moment(0) or create(0, 0) also
     * reports empty.
     */
    private static TimeInterval empty = new TimeInterval(0, 0);
    public static TimeInterval empty() {
        return empty;
    }

    /**
     * Needs AxxonNextDateTime's static fields to be initialized first; its begin is midnight UTC
     * at the start of 2000.
     */
    private static TimeInterval infinity = new TimeInterval(
            AxxonNextDateTime.DistantPast.getDateUtc(),
            AxxonNextDateTime.DistantFuture.getDateUtc());

    public static TimeInterval infinity() {
        return infinity;
    }

    public boolean isEmpty() {
        return _beginDateUtc == 0 && _endDateUtc == 0;
    }

    public long getBeginDateUtc() {
        return _beginDateUtc;
    }

    public long getEndDateUtc() {
        return _endDateUtc;
    }

    /**
     * Shifts only the begin, and keeps this instance when the shift would reach or pass the end.
     * On [1000, 5000] a shift of 1000 gives [2000, 5000], while 4000 returns this unchanged. A
     * negative value always passes the check and extends the span backwards.
     */
    public TimeInterval moveBeginDate(long milliseconds) {
        long duration = Math.abs(_beginDateUtc - _endDateUtc);
        return (duration > milliseconds) ? TimeInterval.create(_beginDateUtc + milliseconds, _endDateUtc) : this;
    }

    /**
     * There is no limit check here, and a shift past the begin is reordered by create: [1000,
     * 5000] moved by -6000 becomes [-1000, 1000].
     */
    public TimeInterval moveEndDate(long milliseconds) {
        return TimeInterval.create(_beginDateUtc, _endDateUtc + milliseconds);
    }

    /**
     * @brief Создать интервал нулевой длины.
     */
    public static TimeInterval moment(long dateUtc) {
        return TimeInterval.create(dateUtc, dateUtc);
    }

    /**
     * Both ends are inclusive, so a zero-length moment contains exactly its own instant.
     */
    public boolean containsMoment(long dateUtc) {
        return _beginDateUtc <= dateUtc && dateUtc <= _endDateUtc;
    }

    /**
     * Spans with the same begin compare equal whatever their ends, so a stable sort keeps them in
     * their input order.
     */
    public static Comparator<TimeInterval> TIME_COMPARATOR = new Comparator<TimeInterval>() {
        public int compare(TimeInterval first, TimeInterval second) {
            if (first._beginDateUtc < second._beginDateUtc) {
                return -1;
            }
            if (first._beginDateUtc > second._beginDateUtc) {
                return 1;
            }
            return 0;
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        TimeInterval compared;
        // Any argument that is not a TimeInterval fails the cast and yields false.
        try {
            compared = (TimeInterval) o;
        } catch (ClassCastException e) {
            return false;
        }
        return _beginDateUtc == compared._beginDateUtc
                && _endDateUtc == compared._endDateUtc;
    }

    @Override
    public String toString() {
        // Prints each end twice, once in UTC and once converted to the JVM default zone as read at
        // call time.
        TimeZone localTimeZone = TimeZone.getDefault();
        String beginDateUtc = DateTime.forInstant(_beginDateUtc, utc).format("YYYYMMDDThhmmss.fff");
        String endDateUtc = DateTime.forInstant(_endDateUtc, utc).format("YYYYMMDDThhmmss.fff");
        String beginLocalDate = DateTime.forInstant(_beginDateUtc, utc).changeTimeZone(utc, localTimeZone).format("YYYYMMDDThhmmss.fff");
        String endLocalDate = DateTime.forInstant(_endDateUtc, utc).changeTimeZone(utc, localTimeZone).format("YYYYMMDDThhmmss.fff");
        return "TimeInterval Utc{" + beginDateUtc + ", " + endDateUtc + "}, Local{" + beginLocalDate + ", " + endLocalDate + "}";
    }
}
