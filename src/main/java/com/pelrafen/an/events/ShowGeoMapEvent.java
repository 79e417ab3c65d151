/*
 * OttoEvent subclass carrying a camera id and a flag for whether the view is added to the back
 * stack.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

public class ShowGeoMapEvent extends OttoEvent {

    @NonNull
    private String cameraId;
    private boolean addToBackStack;

    public ShowGeoMapEvent(String cameraId, boolean addToBackStack) {
        this.cameraId = cameraId;
        this.addToBackStack = addToBackStack;
    }


    /**
     * Getter for cameraId, under the lower-case name shown here.
     */
    public String  getcameraId() {
        return cameraId;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

}
