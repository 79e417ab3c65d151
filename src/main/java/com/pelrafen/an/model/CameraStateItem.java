/*
 * Camera id and name paired with an OnlineState; isOnline needs state to be set.
 */
package com.pelrafen.an.model;

public class CameraStateItem {
    public String id;
    public String name;
    public OnlineState state;

    public boolean isOnline() {
        return state.equals(OnlineState.Online);
    }
}
