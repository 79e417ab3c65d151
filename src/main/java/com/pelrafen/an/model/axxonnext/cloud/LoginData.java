package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

/**
 * Body data for e-mail login, registration and password recovery.
 */
public class LoginData {
    @Expose public String email;
    @Expose public String password;
    /**
     * The device id, as in the social login bodies; empty when registering.
     */
    @Expose public String clientId;

    public LoginData(String email, String password, String clientId) {
        this.email = email;
        this.password = password;
        this.clientId = clientId;
    }
}
