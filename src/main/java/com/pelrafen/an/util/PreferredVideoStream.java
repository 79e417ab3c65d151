/*
 * Stream preference choice; Prefs stores its ordinal as the default, so SPEED is 0.
 */
package com.pelrafen.an.util;

public enum PreferredVideoStream {
    SPEED, QUALITY;
}
