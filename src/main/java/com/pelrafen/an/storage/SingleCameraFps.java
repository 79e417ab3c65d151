/*
 * Three frame-rate levels with lookups by rate value or by ordinal, both falling back to NORMAL
 * for unknown input.
 */
package com.pelrafen.an.storage;

import java.util.HashMap;
import java.util.Map;

public enum SingleCameraFps {

    SLOW(2),
    NORMAL(12),
    MAX(30);

    private final static Map<Integer, SingleCameraFps> _map;
    private final static Map<Integer, SingleCameraFps> _mapOrdinal;

    static {
        _map = new HashMap<Integer, SingleCameraFps>();
        _mapOrdinal = new HashMap<Integer, SingleCameraFps>();
        for (SingleCameraFps fps : SingleCameraFps.values()) {
            _map.put(fps.Value, fps);
            _mapOrdinal.put(fps.ordinal(), fps);
        }
    }

    public final int Value;

    SingleCameraFps(int VideoModeIndex) {
        Value = VideoModeIndex;
    }

    /**
     * Example: from(12) gives NORMAL, and from(15) also gives NORMAL through the fallback.
     */
    public static SingleCameraFps from(int VideoModeIndex) {
        SingleCameraFps ret = _map.get(VideoModeIndex);
        //Default value.
        if (ret == null)
            ret = NORMAL;
        return ret;
    }

    public static SingleCameraFps fromOrdinal(int ordinal) {
        SingleCameraFps ret = _mapOrdinal.get(ordinal);
        //Default value.
        if (ret == null)
            ret = NORMAL;
        return ret;
    }
}
