/*
 * Passes a list of BuildingMap objects as an event; the list reference is stored as given, not
 * copied, and returned unchanged.
 */
package com.pelrafen.an.events.intellect;

import com.pelrafen.an.events.OttoEvent;
import com.pelrafen.an.model.intellect.map.BuildingMap;

import java.util.List;

public class MapLoadedEvent extends OttoEvent {

    public MapLoadedEvent(List<BuildingMap> maps) {
        this.maps = maps;
    }

    private List<BuildingMap> maps;

    public List<BuildingMap> getMaps() {
        return maps;
    }
}
