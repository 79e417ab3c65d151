// Stand-in for the toggle button layout library (not served): only what this app calls, written from its callers.
package com.savvyapps.togglebuttonlayout;

/** One toggle of a ToggleButtonLayout, known by the id of its view. */
public class Toggle {

    private final int id;

    Toggle(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
