/*
 * Gson model of one page of cameras: the camera entries plus a token for the next page. Nested
 * types describe each camera's PTZ controls, detectors and streams. List fields start as empty
 * lists, so a key missing from the JSON leaves an empty list instead of null.
 */
package com.pelrafen.an.model;

import com.annimon.stream.Stream;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class CameraList {

    @Expose public List<CameraFromList> cameras = Collections.emptyList();
    @Expose public String nextPageToken;

    public static class Ptz {
        /**
         * The JSON key accessPoint is stored as id here, and also in Detector and
         * StreamIdContainer.
         */
        @Expose @SerializedName("accessPoint") public String id;
        @Expose @SerializedName("is_active") public boolean isActive = false;

        @Expose public boolean areaZoom;
        @Expose public PtzFeature zoom;
        @Expose public PtzFeature iris;
        @Expose public PtzFeature move;
        @Expose public PtzFeature focus;
        @Expose public boolean pointMove;
    }

    public static class Detector {
        @Expose @SerializedName("accessPoint") public String id;
        @Expose @SerializedName("displayName") public String displayName;
    }

    public static class CameraFromList {
        @Expose public String displayName = "";
        @Expose public String model = "";
        @Expose public String vendor = "";
        @Expose public String comment = "";
        @Expose public String displayId = "";
        @Expose public String ipAddress = "";
        @Expose public String latitude = "";
        @Expose public String longitude = "";
        @Expose public boolean isActivated = true;



        @Expose public List<StreamIdContainer> archives = Collections.emptyList();
        @Expose public List<StreamIdContainer> audioStreams = Collections.emptyList();
        @Expose public List<Detector> detectors = Collections.emptyList();
        @Expose public List<Detector> offlineDetectors = Collections.emptyList();
        @Expose public List<Ptz> ptzs = Collections.emptyList();
        @Expose public List<StreamIdContainer> videoStreams = Collections.emptyList();
        @Expose public List<String> groups = Collections.emptyList();


        /**
         * Takes the id of the first video stream and removes the first "hosts/" from it, so
         * "hosts/a/b" becomes "a/b". With no video streams, get() on the empty result throws.
         */
        public String getId() {
            return Stream.of(videoStreams)
                    .map(container -> container.id.replaceFirst("hosts/",""))
                    .findFirst()
                    .get();
        }

    }

    public static class PtzFeature {
        @Expose public boolean isAuto;
        @Expose public boolean isContinous;
        @Expose public boolean isRelative;
        @Expose public boolean isAbsolute;
    }


    public static class StreamIdContainer {
        @Expose @SerializedName("storage") public String storage = "";
        @Expose @SerializedName("storageDisplayName") public String storageDisplayName = "";
        @Expose @SerializedName("accessPoint") public String id = "";
        /**
         * The JSON key "default" is a Java keyword, so it is stored as isDefault.
         */
        @Expose @SerializedName("default") public boolean isDefault = false;
        @Expose @SerializedName("isEmbedded") public boolean isEmbedded = false;
    }

}
