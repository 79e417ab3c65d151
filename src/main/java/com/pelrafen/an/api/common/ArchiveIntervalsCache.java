/*
 * Caches archive intervals and the requests that loaded them, keeping one pair of sorted sets for
 * each threshold level. Both sets are ordered by TimeInterval.TIME_COMPARATOR, and the Year level
 * acts as the summary for isEmpty and depth.
 */
package com.pelrafen.an.api.common;

import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.archive.TimeIntervalList;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Cache of loaded archive intervals
 */

public class ArchiveIntervalsCache {
    /**
     * List index equals ThresholdLevel ordinal; the constructor adds one set per level, so get
     * succeeds for every level.
     */
    private final ArrayList<TreeSet<TimeInterval>> intervals;
    private final ArrayList<TreeSet<TimeInterval>> requests;

    public ArchiveIntervalsCache() {
        intervals = new ArrayList<>(ArchiveIntervalsLoader.ThresholdLevel.values().length);
        requests = new ArrayList<>(ArchiveIntervalsLoader.ThresholdLevel.values().length);

        // fill in lists
        for (ArchiveIntervalsLoader.ThresholdLevel tl: ArchiveIntervalsLoader.ThresholdLevel.values()) {
            // TreeSet treats items that the comparator finds equal as duplicates and keeps only
            // the first.
            intervals.add(new TreeSet<>(TimeInterval.TIME_COMPARATOR));
            requests.add(new TreeSet<>(TimeInterval.TIME_COMPARATOR));
        }
    }

    /**
     * Returns the live set, so changes made by callers change the cache.
     */
    public TreeSet<TimeInterval> get(ArchiveIntervalsLoader.ThresholdLevel thresholdLevel) {
        return intervals.get(thresholdLevel.ordinal());
    }

    public TreeSet<TimeInterval> getRequests(ArchiveIntervalsLoader.ThresholdLevel thresholdLevel) {
        return requests.get(thresholdLevel.ordinal());
    }

    /**
     * Returns false when an interval comparing equal is already present.
     */
    public boolean add(ArchiveIntervalsLoader.ThresholdLevel thresholdLevel, TimeInterval item) {
        return get(thresholdLevel).add(item);
    }

    public boolean add(ArchiveIntervalsLoader.ThresholdLevel thresholdLevel, List<TimeInterval> items) {
        return get(thresholdLevel).addAll(items);
    }

    /**
     * The request is recorded even when it brought no intervals; the result reflects only the
     * intervals.
     */
    public boolean add(ArchiveIntervalsLoader.ThresholdLevel thresholdLevel, TimeIntervalList items) {
        // add request in list
        getRequests(thresholdLevel).add(items.getRequest());
        // add all intervals
        return get(thresholdLevel).addAll(items.getIntervals());
    }

    /**
     * Clearing Day also clears Hour, Minute and Second, but leaves Year intact.
     */
    public void clear(ArchiveIntervalsLoader.ThresholdLevel thresholdLevel) {
        for (ArchiveIntervalsLoader.ThresholdLevel tl: ArchiveIntervalsLoader.ThresholdLevel.values()) {
            // clear current and deeper threshold levels
            if (tl.ordinal() >= thresholdLevel.ordinal()) {
                get(tl).clear();
                getRequests(tl).clear();
            }
        }
    }

    public boolean isEmpty() {
        return get(ArchiveIntervalsLoader.ThresholdLevel.Year).isEmpty();
    }

    /**
     * Spans from the begin of the first to the end of the last Year interval; TreeSet.first throws
     * NoSuchElementException on an empty set, so check isEmpty first.
     */
    public TimeInterval depth() {
        TreeSet<TimeInterval> years = get(ArchiveIntervalsLoader.ThresholdLevel.Year);
        return TimeInterval.create(years.first().getBeginDateUtc(), years.last().getEndDateUtc());
    }

    /**
     * Linear scan that returns true as soon as any interval at this level contains the position.
     */
    public boolean contains(ArchiveIntervalsLoader.ThresholdLevel level, long position) {
        for (TimeInterval item: get(level)) {
            if (item.containsMoment(position))
                return true;
        }
        return false;
    }
}
