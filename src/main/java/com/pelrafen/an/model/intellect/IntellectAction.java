/*
 * Action with an id and display text that Gson reads from "id" and "description" and that serves
 * as a MacroAction.
 */
package com.pelrafen.an.model.intellect;

import com.pelrafen.an.model.MacroAction;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IntellectAction implements MacroAction {

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("description")
    public String name;

    /**
     * Uses no state of the receiver and always returns a fresh instance, so any instance, even an
     * empty one, can act as a factory.
     */
    @Override
    public IntellectAction create(String id, String name) {
        IntellectAction action = new IntellectAction();
        action.id = id;
        action.name = name;

        return action;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "IntellectAction{" +
                "id='" + id + '\'' +
                ", description='" + name + '\'' +
                '}';
    }
}
