/*
 * Gson model of one face search hit with its accuracy, timestamp, source and bounding box;
 * EventsList wraps the hits.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.util.ArrayList;

public class FaceSearchEvent {

    @Expose
    public Float accuracy;

    @Expose
    public String timestamp;

    @Expose
    public String origin;

    @Expose
    public Bounds position;

    /**
     * Returns null when the timestamp does not parse, so callers must check for null.
     */
    public AxxonNextDateTime getTime() {
        try {
            return new AxxonNextDateTime(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows accuracy as a rounded percentage, so 0.873 gives 87.
     */
    @Override
    public String toString() {
        return String.format("%d %s %s",
                Math.round(accuracy * 100),
                timestamp,
                origin
        );
    }

    public static class EventsList {
        @Expose
        public ArrayList<FaceSearchEvent> events = new ArrayList<>();
    }
}
