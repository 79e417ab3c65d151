/*
 * Error reply of a login call, reusing the token holder from LoginResponse.
 */
package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

public class LoginError {
    @Expose public Integer statusCode;
    @Expose public String result;
    /**
     * Same nested type as a successful login uses, so tokens or a warning can be read here too.
     */
    @Expose public LoginResponse.ResultObject resultObject;

    @Expose public String messageKey;
}
