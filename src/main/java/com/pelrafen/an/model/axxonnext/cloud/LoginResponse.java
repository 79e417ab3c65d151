/*
 * Holds the result of a cloud login: tokens sit in a private ResultObject read through null-safe
 * getters, and the provider is attached after parsing with withLoginProvider. Success is judged by
 * a 2xx status code, and toString shows only the provider.
 */
package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

public class LoginResponse extends BaseResponse {

    public static class User {
        @Expose  public Integer id;
        @Expose public String title;
    }

    public static class ResultObject {
        @Expose public String accessToken;
        @Expose public String refreshToken;
        @Expose public String warning;
    }

    /**
     * Private so that tokens are read only through the getters, which give null when the object is
     * absent.
     */
    @Expose private ResultObject resultObject;
    @Expose public String stackTrace;
    @Expose public String error;


    private LoginProvider loginProvider;

    public String getAccessToken() {
        return resultObject != null ? resultObject.accessToken : null;
    }

    public String getRefreshToken() {
        return resultObject != null ? resultObject.refreshToken : null;
    }

    /**
     * Attach login provider for result object
     */
    public LoginResponse withLoginProvider(LoginProvider loginProvider) {
        // Returns this, so the provider can be attached in the same expression that yields the
        // parsed response.
        this.loginProvider = loginProvider;
        return this;
    }

    public boolean isSuccess() {
        // Repeats the inherited 2xx test unchanged.
        return statusCode >= 200 && statusCode < 300;
    }

    public LoginProvider getLoginProvider() {
        return loginProvider;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // Prints the provider name, or "null" when none was attached.
        return String.format("%s", getLoginProvider());
    }
}
