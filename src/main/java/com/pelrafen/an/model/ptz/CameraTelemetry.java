/*
 * Describes a telemetry device by its id, availability, movement features and presets.
 */
package com.pelrafen.an.model.ptz;

public class CameraTelemetry {
	String 	 telemetryId;
	boolean isAvailable;

	Feature zoom;
	Feature areaZoom;
	Feature pan;
	Feature tilt;
	Feature pointMove;
	Feature autoFocus;

	String[] presets;

	/**
	 * The only way to build one from outside, because the constructor is private. It sets just the
	 * id, so the flags stay false and the features null.
	 */
	public static CameraTelemetry create(String telemetryId) {
		CameraTelemetry telemetry = new CameraTelemetry();
		telemetry.telemetryId = telemetryId;

		return telemetry;
	}

	public enum MovingMode {
		RELATIVE,
		CONTINUOUS,
		ABSOLUTE
	}

	/**
	 * Inner, non-static class, so each Feature needs an enclosing CameraTelemetry.
	 */
	public class Feature {
		public boolean enabled;
		public MovingMode[] modes;
		public int min;
		public int max;
	}

	private CameraTelemetry() {}
}
