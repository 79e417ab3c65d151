/*
 * Data shapes of a login reply: a user entry with id, names and photo, and a list of such entries.
 */
package com.pelrafen.an.model.axxonnext.cloud;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Response from VK Login API method.
 */
@SuppressWarnings("unused")
public class LoginResponseVk {

    public static class Response {
        @Expose public Integer id;
        @Expose public String firstName;
        @Expose public String lastName;
        @Expose public String photo200;
    }

    public static class ResponsesList {
        /**
         * Starts as an empty list, so iteration works when no responses arrive.
         */
        @Expose public ArrayList<Response> responses = new ArrayList<>();
    }
}
