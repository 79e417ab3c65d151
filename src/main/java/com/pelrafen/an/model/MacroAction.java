/*
 * Macro with an id and a name; create makes one for a given group and camera.
 */
package com.pelrafen.an.model;

public interface MacroAction {
    MacroAction create(String groupId, String cameraId);

    String id();
    String getName();

}
