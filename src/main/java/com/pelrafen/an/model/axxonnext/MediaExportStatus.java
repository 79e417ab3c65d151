/*
 * Progress report of a media export, with its state held as one of the integer codes below.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

public class MediaExportStatus {
    public static final int IN_PROGRESS = 1;
    public static final int FINISHED = 2;
    public static final int ERROR = 3;
    public static final int NOT_ENOUGH_PLACE = 4;

    /**
     * state is compared against IN_PROGRESS, FINISHED, ERROR or NOT_ENOUGH_PLACE.
     */
    @Expose public String id;
    /**
     * Starts as an empty list, so it stays non-null when the data carries no files.
     */
    @Expose public List<String> files = Collections.emptyList();
    @Expose public Float progress;
    @Expose public Integer state;
    @Expose public String error;
}
