/*
 * Holds the body of a push-registration request for Gson. Only @Expose fields are written when
 * Gson excludes unannotated fields, and @SerializedName renames serverId to "usp".
 */
package com.pelrafen.an.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

// POJO для тела запроса push-registration
public class PushRegistrationData {
    @Expose
    public String bundleId;
    @Expose
    @SerializedName("deviceId")
    public String deviceId;
    @Expose
    @SerializedName("locale")
    public String locale;
    @Expose
    @SerializedName("os")
    public String os;
    @Expose
    @SerializedName("sandbox")
    public String sandbox;
    @Expose
    @SerializedName("usp")
    public String serverId;
    /**
     * Taken from the JVM default time zone when the object is built, so later changes to the
     * default are not picked up.
     */
    @Expose
    public String timezone = TimeZone.getDefault().getID();
    @Expose
    @SerializedName("servername")
    public String servername;
    @Expose
    @SerializedName("userparam")
    public String userparam;
    /**
     * Locale.toString of the default locale, such as "en_US", also fixed at construction.
     */
    @Expose
    public String localeId = Locale.getDefault().toString();
}
