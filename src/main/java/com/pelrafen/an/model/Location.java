package com.pelrafen.an.model;

import java.util.Locale;

/**
 * Geographic position of a camera, in degrees, with an optional view direction. A new Location
 * is at 0, 0, which counts as "no position": validate() rejects it.
 */
public class Location {
    public double latitude = 0;
    public double longitude = 0;
    /**
     * View direction in degrees clockwise from north; null when the camera has none.
     */
    public Double angle = null;

    public Location() {
    }

    /**
     * Parses the server's text coordinates; text that is missing or not a number leaves that
     * coordinate at 0.
     */
    public Location(String latitude, String longitude) {
        this.latitude = parse(latitude);
        this.longitude = parse(longitude);
    }

    /**
     * True when both coordinates are within range (latitude -90..90, longitude -180..180) and the
     * position is not the 0, 0 of an unset location.
     */
    public boolean validate() {
        boolean inRange = latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
        boolean isSet = latitude != 0 || longitude != 0;
        return inRange && isSet;
    }

    public boolean hasAngle() {
        return angle != null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%f, %f%s]", latitude, longitude,
                hasAngle() ? String.format(Locale.US, ", %f", angle) : "");
    }

    private static double parse(String value) {
        if (value == null) return 0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
