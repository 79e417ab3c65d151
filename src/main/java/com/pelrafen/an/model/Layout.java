/*
 * Named, numbered layout that holds cameras in the order they are added. getCameras returns the
 * list itself, so changes made by callers change the layout, and addCamera accepts duplicates.
 */
package com.pelrafen.an.model;

import java.util.ArrayList;
import java.util.List;

public class Layout {

    private int id;
    private List<Camera> cameras = new ArrayList<>();
    private String name;

    public String getName() {
        return name;
    }

    public void addCamera(Camera Camera) {
        cameras.add(Camera);
    }

    public Layout(int id,String name) {
        this.name = name;
        this.id = id;

    }

    public int getId() {
        return id;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

}
