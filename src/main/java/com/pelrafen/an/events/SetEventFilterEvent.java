/*
 * OttoEvent subclass carrying a list of filter strings.
 */
package com.pelrafen.an.events;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class SetEventFilterEvent extends OttoEvent {
    private List<String> filters = null;

    /**
     * Leaves filters null, so getFilters returns null for this form.
     */
    public SetEventFilterEvent() { }

    /**
     * Wraps the single string in a new one-element list.
     */
    public SetEventFilterEvent(@NonNull String filters) {
        this.filters = new ArrayList<String>();
        this.filters.add(filters);
    }

    /**
     * Stores the given list as is, without copying it.
     */
    public SetEventFilterEvent(List<String> filters) {
        this.filters = filters;
    }

    @NonNull
    public List<String> getFilters(){ return filters; }
}
