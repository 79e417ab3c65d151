package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

/**
 * Body data for VKLogin.
 */
public class LoginDataVk {
    /**
     * Body fields sent for this login; the constructor fills all four in order.
     */
    @Expose public String accessToken;
    @Expose public String email;
    @Expose public String locale;
    @Expose public String clientId;

    public LoginDataVk(String accessToken, String email, String locale, String clientId) {
        // Arguments are stored as given, with no checks.
        this.accessToken = accessToken;
        this.email = email;
        this.locale = locale;
        this.clientId = clientId;
    }
}
