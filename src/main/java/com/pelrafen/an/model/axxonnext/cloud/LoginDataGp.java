package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

/**
 * Body data for GAuth login
 */
public class LoginDataGp {
    /**
     * Sent as the login request body.
     */
    @Expose public String accessToken;
    @Expose public String clientId;
    @Expose public String locale;
}
