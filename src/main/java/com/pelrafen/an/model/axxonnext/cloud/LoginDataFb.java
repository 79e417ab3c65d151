/*
 * Login body fields: access token, client id and locale.
 */
package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

public class LoginDataFb {
    @Expose public String accessToken;
    @Expose public String clientId;
    @Expose public String locale;
}
