/*
 * Maps the session_id key to an integer session id.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionAcquireResponse {
    @SerializedName("session_id")
    @Expose
    public Integer sessionId;
}
