package com.pelrafen.an.model.intellect.map;

import com.google.gson.annotations.Expose;

/**
 * An object placed on a plan layer: its entity id and its position in layer pixels, between 0 and
 * the layer's width and height.
 */
public class BuildingMapPoint {

    @Expose
    public String id;

    @Expose
    public float x;

    @Expose
    public float y;
}
