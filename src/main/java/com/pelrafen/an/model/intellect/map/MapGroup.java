/*
 * Groups map points at one x/y position.
 */
package com.pelrafen.an.model.intellect.map;

import java.util.List;

public class MapGroup {

    public float x;
    public float y;
    public List<BuildingMapPoint> points;


}
