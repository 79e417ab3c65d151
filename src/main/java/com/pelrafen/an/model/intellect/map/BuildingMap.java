/*
 * Gson model of a map, given by id, name and layers.
 */
package com.pelrafen.an.model.intellect.map;

import com.google.gson.annotations.Expose;

import java.util.List;

public class BuildingMap {

    @Expose
    public String id;

    @Expose
    public String name;

    @Expose
    public List<BuildingMapLayer> layers;
}
