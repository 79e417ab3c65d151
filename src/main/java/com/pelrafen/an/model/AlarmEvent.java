/*
 * Holds an alarm event read from JSON through Gson annotations: its time, source entity, texts,
 * processing flags, and detector rectangles whose coordinates are strings. getDetectorBounds turns
 * those strings into numeric Bounds, and toString prints a subset of the fields with the time
 * shown as a local date-time.
 */
package com.pelrafen.an.model;

import com.annimon.stream.Stream;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.AxxonNextDetectorEvent;
import com.pelrafen.an.model.axxonnext.Bounds;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class AlarmEvent {

    @Expose
    public long dateUtc;
    @Expose
    public String entityName;
    @Expose
    public String title;
    @Expose
    public String entityId;
    @Expose
    public String sourceId;
    @Expose
    public String description;
    @Expose
    public String type;
    @Expose
    public String id;

    @Expose
    public boolean inProcess;
    @Expose
    public boolean processed;
    @Expose
    public boolean inProcessingQueue;
    @Expose
    public int serverId;
    @Expose
    public int duration;


    @Expose
    public List<AxxonNextDetectorEvent.Rectangle> rectangles;


    @Override
    public boolean equals(Object objectToCheck) {
	if (objectToCheck == null) return false;
	// Equality uses only time and entityId, and hashCode uses the same fields.
	if (objectToCheck instanceof AlarmEvent) {
	    AlarmEvent eventFromRec = (AlarmEvent) objectToCheck;
	    // A null entityId is equal only to another null entityId.
	    return compareLongs(this.dateUtc, eventFromRec.dateUtc)==0
		    && (this.entityId == null ? eventFromRec.entityId == null : this.entityId.equals(eventFromRec.entityId));
	}
	return false;
    }

    @Override
    public String toString() {
	return "AlarmEvent{" +
		"dateUtc=" + AxxonNextDateTime.from(dateUtc).toLocalDateTimeString() +
		", entityName='" + entityName + '\'' +
		", title='" + title + '\'' +
		", entityId='" + entityId + '\'' +
		", sourceId='" + sourceId + '\'' +
		", id='" + id + '\'' +
		'}';
    }

    @Override
    public int hashCode() {
	// Folds the 64-bit time into an int the same way Long.hashCode does, then mixes in entityId
	// with the usual 31 multiplier; a null entityId adds 0.
	int result = (int) (dateUtc ^ (dateUtc >>> 32));
	result = 31 * result + (entityId != null ? entityId.hashCode() : 0);
	return result;
    }

    public List<Bounds> getDetectorBounds() {
	// An unparseable coordinate makes this throw.
	if (rectangles == null) return new ArrayList<>();
	// Commas become dots first, so a value written with a decimal comma, such as "0,25", parses as
	// 0.25. Rectangles that fail Bounds.validate are dropped, and null or empty rectangles give an
	// empty list.
	return Stream.of(rectangles)
		.map(rect -> {
		    Bounds b = new Bounds();
		    b.left = Float.parseFloat(rect.left.replace(",", "."));
		    b.top = Float.parseFloat(rect.top.replace(",", "."));
		    b.right = Float.parseFloat(rect.right.replace(",", "."));
		    b.bottom = Float.parseFloat(rect.bottom.replace(",", "."));
		    return b;
		})
		.filter(Bounds::validate)
		.withoutNulls()
		.toList();
    }




    /**
     * Three-way comparison that gives -1, 0 or 1; equals only checks it for 0.
     */
    private static int compareLongs(long x, long y) {
	return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

}
