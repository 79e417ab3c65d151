/*
 * Connection settings for the http, rtsp and httpproxy endpoints, each a description, port and
 * path.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RtspParams {
    public static class ParamsItem{
        @SerializedName("description")
        @Expose
        public String description;
        @SerializedName("port")
        @Expose
        public String port = "0";
        @SerializedName("path")
        @Expose
        public String path = "";
    }
    @SerializedName("http")
    @Expose
    public ParamsItem http = new ParamsItem();
    @SerializedName("rtsp")
    @Expose
    public ParamsItem rtsp = new ParamsItem();
    @SerializedName("httpproxy")
    @Expose
    public ParamsItem httpproxy = new ParamsItem();
}
