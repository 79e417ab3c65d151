package com.pelrafen.an.api.common;

import com.pelrafen.an.model.archive.TimeInterval;

import io.reactivex.Observable;

/**
 * Class used to load, handle and cache ordered archive intervals.<br/>
 * Supports requests
 */

public interface ArchiveIntervalsLoader {

    /**
     * Granularity of interval loading, from coarsest (Year) to finest (Second); the cache indexes
     * by ordinal and treats higher ordinals as finer levels.
     */
    enum ThresholdLevel {
        Year(0), Day(1), Hour(2), Minute(3), Second(4);
        /**
         * Matches ordinal() for every constant; reordering the constants or changing these numbers
         * would break that match.
         */
        public int value;
        ThresholdLevel(int value) {
            this.value = value;
        }
    }

    /**
     * Load archive intervals from server.<br/>
     * Loaded items depends on current position and threshold level.<br/>
     * If needed intervals already cached, then return immediately
     * @param level
     * @return true if some items loaded
     */
    Observable<Boolean> load(ArchiveIntervalsLoader.ThresholdLevel level);

    /**
     * Load archive intervals from server.<br/>
     * Loaded items depends on specified position and threshold level
     * @param level
     * @return true if some items loaded
     */
    Observable<Boolean> load(ArchiveIntervalsLoader.ThresholdLevel level, long position);

    /**
     * Finds first moment of archive, considering threshold levels.<br/>
     * Does not call request, if this data already cached. Else emits position and loads data
     * @return Observable of first moment. If no archive, completes immediately
     */
    Observable<Long> first();

    /**
     * Finds next moment of archive after current position, considering threshold levels.<br/>
     * Does not call request, if this data already cached. Else emits position and loads data
     * @return Observable of next moment. If no next position, completes immediately
     */
    Observable<Long> next();

    /**
     * Finds prev moment of archive before current position, considering threshold levels.<br/>
     * Does not call request, if this data already cached. Else emits position and loads data
     * @return Observable of prev moment. If no prev position, completes immediately
     */
    Observable<Long> prev();

    /**
     * Finds last moment of archive, considering threshold levels.<br/>
     * Does not call request, if this data already cached. Else emits position and loads data
     * @return Observable of last moment. If no archive, completes immediately
     */
    Observable<Long> last();

    /**
     * Load interval of deepest archive depth from server if needed.<br/>
     * Loaded items depends on specified position and Depth threshold level
     * @return Observable of interval deepest archive depth
     */
    Observable<TimeInterval> depth();

    /**
     *
     * @param force used for devices where metainformation is required to build depth, but it is disabled
     * @return Observable of interval deepest archive depth
     */
    Observable<TimeInterval> depth(boolean force);

    /**
     *
     * @return true if archive is not empty, or false if no any archive records.
     */
    Observable<Boolean> hasArchive();

    /**
     * @return observable or loaded intervals that have excluded gaps
     */
    Observable<TimeInterval> loadedIntervals();

    /**
     * @return observable or loaded intervals on failed request that have excluded gaps
     */
    Observable<TimeInterval> loadFailedIntervals();

    /**
     * @return observable of loading intervals that have excluded gaps
     */
    Observable<TimeInterval> loadingIntervals();

    /**
     * Set screen visible milliSeconds for load items that is gte given param
     * @param screenVisibleMilliSeconds - min duration value of visible interval
     */
    void setScreenVisibleMilliSeconds(long screenVisibleMilliSeconds);

    /**
     * Set point visible milliSeconds for load items that is gte given param
     * @param pointVisibleMilliSeconds - min duration value of visible point
     */
    void setPointVisibleMilliSeconds(long pointVisibleMilliSeconds);

    /**
     * Update current position
     * @param position - current position
     */
    void updateCurrentPosition(long position);

    /**
     * @return current position
     */
    long getCurrentPosition();

    /**
     * TODO: May be it could be made better, made automatically, for example by formula
     * Threshold_duration_for_collapsing_intervals = Screen_width / Timestamps_on_screen_width * Pixel_screen_width
     * @param milliseconds time that collapses to nearest interval
     */
    void setCollapseToGapMilliSeconds(long milliseconds);

    /**
     * Clear loaded data from cached data
     * @param level threshold level of data that should be cleared
     */
    void clear(ThresholdLevel level);
}
