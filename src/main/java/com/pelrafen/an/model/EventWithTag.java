package com.pelrafen.an.model;

public class EventWithTag {

    private Long _id = 0L;

    private String eventId = "";

    private String tag = "";

    private long dateUtc = 0L;

    private String entityId = "";

    private String sourceId = "";

    private String title = "";

    private String description = "";

    private String type = "";

    public EventWithTag() {
    }

    /**
     * Copies only the fields that are stored with the tag; flags, rectangles and names are
     * dropped.
     */
    public EventWithTag(AlarmEvent alarmEvent, String tag) {
        this.eventId = alarmEvent.id;
        this.tag = tag;
        this.dateUtc = alarmEvent.dateUtc;
        this.entityId = alarmEvent.entityId;
        this.sourceId = alarmEvent.sourceId;
        this.title = alarmEvent.title;
        this.description = alarmEvent.description;
        this.type = alarmEvent.type;
        // The key comes from the hash of the event id and the tag, so one event can be in several
        // lists; pairs that share a hash collide, and a null id throws.
        _id = (long) (eventId + "\n" + tag).hashCode();
    }

    public String getTag() {
        return tag;
    }

    /**
     * Rebuilds a partial event; rectangles stay null, so getDetectorBounds gives an empty list.
     */
    public AlarmEvent getEvent() {
        AlarmEvent alarmEvent = new AlarmEvent();
        alarmEvent.id = eventId;
        alarmEvent.dateUtc=dateUtc;
        alarmEvent.entityId=entityId;
        alarmEvent.sourceId=sourceId;
        alarmEvent.title=title;
        alarmEvent.description=description;
        alarmEvent.type=type;
        return alarmEvent;
    }

}
