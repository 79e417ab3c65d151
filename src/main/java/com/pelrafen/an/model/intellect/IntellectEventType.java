/*
 * Event kinds, with lookup from display text to constant.
 */
package com.pelrafen.an.model.intellect;

public enum IntellectEventType {
	Unknown,
	ActionExecuted,
	Armed,
	Disarmed,
	Alarm, 
	AlarmEnd, 
	AlarmStart, 
	RecordOnDiskStopped, 
	RecordOnDiskStarted, 
	RecordOn, 
	RecordOff, 
	HarddiskRec;

	/**
	 * Compares against the display names, not the constant names. "Record started" returns
	 * RecordOn, but "RecordOn" returns Unknown. Null or unmatched text also gives Unknown.
	 */
	public static IntellectEventType valueByName(String qualifiedName) {

		for (IntellectEventType eventType : IntellectEventType.values()) {
			// The names array must keep the same order and length as the constants.
			if (names[eventType.ordinal()].equals (qualifiedName)) {
				return eventType;
			}
		}

		return Unknown;
	}

	// Display names, indexed by ordinal
	private static final String[] names = { "Unknown", "Action executed", "Armed", "Disarmed", 
		"Alarm", "Alarm end", "Alarm start", "Record on disk stopped", "Record on disk started", 
		"Record started", "Record stopped", "Record on hard disk" };
}
