/*
 * Simple XML mapping of a record list with completion, count and sort attributes, convertible to
 * time intervals. Each record's from and to texts are parsed through IntellectDateTime into UTC
 * milliseconds.
 */
package com.pelrafen.an.model.intellect;

import com.pelrafen.an.model.archive.TimeInterval;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Records {
    @Attribute
    public String complete;
    @Attribute
    public int count;
    @Attribute
    public String sort;

    @ElementList(entry = "record", inline = true, empty = false, required = false, type = Record.class)
    public List<Record> record;

    /**
     * True only for the exact, case-sensitive text "YES".
     */
    public boolean isComplete() {
        return "YES".equals(complete);
    }

    @Override
    public String toString() {
        return "Records{" +
                "complete='" + complete + '\'' +
                ", camerasCount=" + count +
                ", sort='" + sort + '\'' +
                '}';
    }

    /**
     * Returns an empty list when there are no record elements.
     * A parse failure stops the loop and returns only the intervals built so far.
     */
    public List<TimeInterval> intervalsAsTimeIntervals()  {
        if (record == null) {
            return new ArrayList<>();
        }
        List<TimeInterval> intervals = new ArrayList<>(record.size());
        // Only ParseException is caught here.
        try {
            for (Record r : record) {
                // Both ends must parse; if one fails, this record is dropped and the loop stops.
                intervals.add(TimeInterval.create (new IntellectDateTime(r.from).getDateUtc(), new IntellectDateTime(r.to).getDateUtc()));
            }
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        return intervals;
    }

}
