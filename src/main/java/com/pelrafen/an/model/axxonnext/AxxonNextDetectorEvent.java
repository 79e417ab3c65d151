/*
 * Gson model of a detector event: identifying and timing strings, the alert state, the detector id
 * and a list of rectangles whose edges and index arrive as strings. List wraps an events array.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

//events
public class AxxonNextDetectorEvent {
    /**
     * Starts empty, so an event without rectangles still gives an empty list.
     */
    @Expose
    public ArrayList<Rectangle> rectangles = new ArrayList<Rectangle>();

    @Expose
    public String alertState;

    @Expose
    public String origin;

    @Expose
    public String source;

    @Expose
    public String type;

    @Expose
    public String id;

    @Expose
    public String timestamp;

    @Expose
    public String duration;

    @Expose
    public String detectorId;

    public static class List {
        @Expose
        public ArrayList<AxxonNextDetectorEvent> events = new ArrayList<AxxonNextDetectorEvent>();
    }

    //rectangles
    public class Rectangle {
        @Expose
        public String top;
        @Expose
        public String left;
        @Expose
        public String bottom;
        @Expose
        public String right;
        @Expose
        public String index;
    }
}
