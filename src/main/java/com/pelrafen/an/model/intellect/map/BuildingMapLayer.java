/*
 * Gson model of one map layer with zoom limits, size and points.
 */
package com.pelrafen.an.model.intellect.map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BuildingMapLayer {

    @Expose
    public String id;

    @Expose
    public String mapId;

    @Expose
    public String name;

    @Expose
    public float zoomMin;

    @Expose
    public float zoomMax;

    @Expose
    @SerializedName("zoomDef")
    public float zoomDef;

    @Expose
    public float zoomStep;

    @Expose
    public long width;

    @Expose
    public long height;

    public String imageFormat;

    @Expose
    public List<BuildingMapPoint> points = new ArrayList<>();

    public byte[] imageData;
}
