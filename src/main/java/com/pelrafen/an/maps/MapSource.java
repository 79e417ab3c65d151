/*
 * Lists the map tile sources and maps each one to a stored integer code. It also resolves a source
 * from a name or a code, falling back to a given default.
 */
package com.pelrafen.an.maps;

public enum MapSource {
    Google(0),
    OSM(1);

    private final int value;

    MapSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MapSource findByNameOrDefault(String name, MapSource defaultMapSource) {
        final MapSource[] values = MapSource.values();
        for (MapSource source : values) {
            // The match ignores case, so "osm" and "OSM" both resolve to OSM.
            if (name.equalsIgnoreCase(source.name())){
                return source;
            }
        }
        return defaultMapSource;
    }

    public static MapSource findByValueOrDefault(int value, MapSource defaultMapSource) {

        // Only the codes 0 and 1 are recognised, and any other value returns the default.
        switch (value) {
            case 0:
                return Google;
            case 1:
                return OSM;
            default:
                return defaultMapSource;
        }
    }
}
