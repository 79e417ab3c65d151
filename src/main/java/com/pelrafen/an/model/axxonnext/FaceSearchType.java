package com.pelrafen.an.model.axxonnext;

public enum FaceSearchType {
    /**
     * Names are sent as-is, so they stay lower case.
     */
    auto, // optional: default
    face, // faces from camera streams
    vmda, //detected moving objects from camera streams
    stranger //detected strangers from camera streams
}
