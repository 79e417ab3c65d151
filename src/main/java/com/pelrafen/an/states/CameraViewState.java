/*
 * Maps view states to integers; fromInt indexes by declaration order, so values outside 0 to 2
 * throw.
 */
package com.pelrafen.an.states;

public enum CameraViewState {
    Undefined(0),
    Live(1),
    Archive(2);

    public int value;
    private static CameraViewState[] allValues = CameraViewState.values();

    CameraViewState(int value) {
        this.value = value;
    }

    public static CameraViewState fromInt(int value) {
        return allValues[value];
    }
}
