/*
 * Gson model of an alarm: identifying strings, the raise time and duration as text, an optional
 * reaction holding severity, user and reaction time, and a list of reason strings. The EventReason
 * and EventSeverity enums name the reason and severity values, and List wraps an events array.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AxxonNextAlarmEvent {

    public enum EventReason {
        armed,
        disarmed,
        userAlert,
        ruleAlert,
        videoDetector,
        audioDetector,
        ray
    }

    public enum EventSeverity {
        unclassified,
        FALSE,
        notice,
        warning,
        alarm
    }

    public static class List {

        @Expose
        public ArrayList<AxxonNextAlarmEvent> events = new ArrayList<>();

    }
    @Expose
    public String id;
    @Expose
    public String type;
    @Expose
    public String zone;
    @Expose
    public String initiator;
    @Expose
    public String raisedAt;
    @Expose
    public String duration;
    @Expose
    public Reaction reaction;
    /**
     * Starts empty, so a missing reasons key still yields a list.
     */
    @Expose
    public ArrayList<String> reasons = new ArrayList<>();

    public static class Reaction {

        @Expose
        public String severity;
        @Expose
        public String user;
        @Expose
        public String reactedAt;
    }
}
