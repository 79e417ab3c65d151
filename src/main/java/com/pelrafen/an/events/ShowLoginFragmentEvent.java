/*
 * OttoEvent subclass carrying one flag for whether the view is added to the back stack.
 */
package com.pelrafen.an.events;

public class ShowLoginFragmentEvent extends OttoEvent {

    private boolean addToBackStack;

    public ShowLoginFragmentEvent(boolean addToBackStack) {
        this.addToBackStack = addToBackStack;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

}
