/*
 * Gson models for a camera state query. Request lists the camera ids to include, and EventsList
 * carries state events. Each event has a type, a camera name and a state string, which getState
 * hands to OnlineState.from.
 */
package com.pelrafen.an.model.axxonnext;

import com.pelrafen.an.model.OnlineState;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CameraState {

    public static class Request {
        @Expose
        @SerializedName("include")
        public List<String> includeCameraIds = new ArrayList<>();
    }

    public static class EventsList {
        @Expose
        @SerializedName("objects")
        public List<Event> events = new ArrayList<>();
    }


    public static class Event {

        @Expose
        @SerializedName("type")
        public String eventType;

        @Expose
        @SerializedName("name")
        String cameraId;

        @Expose
        @SerializedName("state")
        String stateString;

        public OnlineState getState() {
            return OnlineState.from(stateString);
        }

        public String getCameraId() {
            // Removes only the first "hosts/" occurrence, so "hosts/abc/1" becomes "abc/1".
            return cameraId.replaceFirst("hosts/", "");
        }
    }
}
