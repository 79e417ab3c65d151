/*
 * Holds the archive intervals returned for one requested time range, together with that range and
 * a flag telling whether the result is complete. Instances come from create, or from
 * mergeTouchedLists, which joins two results whose request ranges share a boundary into one result
 * covering both. The contains lookup scans the stored interval list linearly.
 */
package com.pelrafen.an.model.archive;

import java.util.ArrayList;
import java.util.List;

public class TimeIntervalList {

    private boolean _complete;

    private List<TimeInterval> _intervals;

    private long _requestBeginDateUtc;
    private long _requestEndDateUtc;

    private TimeIntervalList() { }

    /**
     * Stores the list reference as given, not a copy. It keeps the request ends in the order
     * passed, and getRequest orders them.
     */
    public static TimeIntervalList create(long beginRequestDateUtc, long endRequestDateUtc, List<TimeInterval> intervals, boolean complete) {
        try {
            TimeIntervalList timeIntervalList = new TimeIntervalList();
            timeIntervalList._requestBeginDateUtc = beginRequestDateUtc;
            timeIntervalList._requestEndDateUtc = endRequestDateUtc;
            timeIntervalList._intervals = intervals;
            timeIntervalList._complete = complete;
            return timeIntervalList;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts any pair of ranges that share an end point; for example, requests [100, 200] and
     * [200, 300] give [100, 300]. Ranges with no shared point throw a RuntimeException.
     */
    public static TimeIntervalList mergeTouchedLists(TimeIntervalList list1, TimeIntervalList list2) {
        long begin1 = Math.min(list1._requestBeginDateUtc, list1._requestEndDateUtc);
        long end1 = Math.max(list1._requestBeginDateUtc, list1._requestEndDateUtc);
        long begin2 = Math.min(list2._requestBeginDateUtc, list2._requestEndDateUtc);
        long end2 = Math.max(list2._requestBeginDateUtc, list2._requestEndDateUtc);

        // Проверяем, что интервалы запросов имеют одну общую границу.
        if ((begin1 == begin2) || (begin1 == end2) || (end1 == begin2) || (end1 == end2)) {
            TimeIntervalList mergedList = new TimeIntervalList();
            mergedList._requestBeginDateUtc = Math.min(begin1, begin2);
            mergedList._requestEndDateUtc = Math.max(end1, end2);
            mergedList._intervals = new ArrayList<TimeInterval>(list1._intervals.size() + list2._intervals.size());
            // The list whose range starts earlier goes first; when the begins are equal, list2's
            // intervals come first. Beyond this order the intervals are neither sorted nor
            // deduplicated.
            if (begin1 < begin2) {
                mergedList._intervals.addAll(list1._intervals);
                mergedList._intervals.addAll(list2._intervals);
            } else {
                mergedList._intervals.addAll(list2._intervals);
                mergedList._intervals.addAll(list1._intervals);
            }
            // A single incomplete part makes the merged result incomplete.
            mergedList._complete = list1._complete && list2._complete;
            return mergedList;
        }
        throw new RuntimeException("merge touched intervals");
    }

    public boolean isComplete() {
        return _complete;
    }

    public List<TimeInterval> getIntervals() {
        return _intervals;
    }

    public long getRequestBeginDateUtc() {
        return _requestBeginDateUtc;
    }

    public long getRequestEndDateUtc() {
        return _requestEndDateUtc;
    }

    public TimeInterval getRequest() {
        return TimeInterval.create(_requestBeginDateUtc, _requestEndDateUtc);
    }

    // Возвращает true, если в диапазоне запроса нет ни одного видеоархива.
    public boolean isEmpty() {
        return _intervals.isEmpty();
    }

    // Возвращает true, если переданное время попадает в архив.
    public boolean contains(long dateUtc) {
        // Stops at the first interval containing the instant; the interval ends count as inside.
        for (TimeInterval interval : _intervals) {
            if (interval.containsMoment(dateUtc)) {
                return true;
            }
        }
        return false;
    }
}
