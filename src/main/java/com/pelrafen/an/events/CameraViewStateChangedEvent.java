package com.pelrafen.an.events;

import com.pelrafen.an.states.CameraViewState;

/**
 * OttoEvent subclass carrying a CameraViewState, fixed at construction.
 */
public class CameraViewStateChangedEvent  extends OttoEvent{
    private final CameraViewState viewState;

    public CameraViewStateChangedEvent(CameraViewState viewState) {
        this.viewState = viewState;
    }

    public CameraViewState getViewState(){
        return viewState;
    }

    /**
     * Factory for the Live state; Archive below is its counterpart.
     */
    public static CameraViewStateChangedEvent Live(){
        return new CameraViewStateChangedEvent(CameraViewState.Live);
    }

    public static CameraViewStateChangedEvent Archive(){
        return new CameraViewStateChangedEvent(CameraViewState.Archive);
    }

    @Override
    public String toString() {
        // Prints only the state, e.g. "CameraViewStateChangedEvent{viewState=Live}".
        return "CameraViewStateChangedEvent{" +
                "viewState=" + viewState +
                '}';
    }
}
