/*
 * OttoEvent subclass carrying one flag for whether the view is added to the back stack.
 */
package com.pelrafen.an.events;

public class ShowServerListEvent extends OttoEvent {

    private boolean addToBackStack;

    public ShowServerListEvent(boolean addToBackStack) {
        this.addToBackStack = addToBackStack;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

}
