/*
 * Gson model of a macro command with an id and a name, exposed through the MacroAction interface;
 * Response wraps the list found under macroCommands.
 */
package com.pelrafen.an.model.axxonnext;

import com.pelrafen.an.model.MacroAction;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AxxonNextAction implements MacroAction {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("name")
    public String name;

    @Override
    public MacroAction create(String id, String name) {
        AxxonNextAction action = new AxxonNextAction();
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
        return "AxxonNextAction{" +
                "id='" + id + '\'' +
                ", name=" + name +
                '}';
    }

    public class Response {
        @Expose
        @SerializedName("macroCommands")
        public List<AxxonNextAction> macroCommands;
    }
}
