/*
 * Holds one page of recorded intervals as raw strings and converts them to TimeInterval values by
 * parsing them with AxxonNextDateTime; more flags that further records exist.
 */
package com.pelrafen.an.model.axxonnext;

import com.pelrafen.an.model.archive.TimeInterval;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Records {
    public List<Interval> intervals;
    public boolean more;

    public List<TimeInterval> intervalsAsTimeIntervals() {
        List<TimeInterval> intervals = new ArrayList<>(this.intervals.size());
        try {
            // Each begin and end string is parsed and their UTC dates form one TimeInterval, so
            // the output keeps the input order.
            for (Interval interval : this.intervals) {
                AxxonNextDateTime begin = new AxxonNextDateTime(interval.begin);
                AxxonNextDateTime end = new AxxonNextDateTime(interval.end);
                intervals.add(TimeInterval.create(begin.getDateUtc(), end.getDateUtc()));
            }
        } catch (ParseException e) {
            // A parse failure ends the loop: the stack trace is printed and only the intervals
            // converted before the bad one are returned.
            e.printStackTrace();
        }

        return intervals;
    }

    /**
     * True when the response reported no further records.
     */
    public boolean isComplete() {
        return !more;
    }

    @Override
    public String toString() {
        return "Records{" +
                "count=" + intervals.size() +
                ", more=" + more +
                '}';
    }
}
