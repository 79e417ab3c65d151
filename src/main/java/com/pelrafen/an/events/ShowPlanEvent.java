/*
 * OttoEvent subclass carrying three int indices (map, layer and target) plus a back-stack flag,
 * all set by the constructor.
 */
package com.pelrafen.an.events;

public class ShowPlanEvent extends OttoEvent {
    private int mapInd;
    private int layerInd;
    private int targetInd;
    private boolean addToBackStack;

    /**
     * The three indices are stored as given, with no range check.
     */
    public ShowPlanEvent(int mapInd, int layerInd, int targetInd, boolean addToBackStack) {
        this.mapInd = mapInd;
        this.layerInd = layerInd;
        this.targetInd = targetInd;
        this.addToBackStack = addToBackStack;
    }


    public int getMapInd() {
        return mapInd;
    }

    public int getLayerInd() {
        return layerInd;
    }

    public int getTargetInd() {
        return targetInd;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

}
