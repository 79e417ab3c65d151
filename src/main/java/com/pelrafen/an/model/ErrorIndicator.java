/*
 * Static entry point for passing a Throwable to onError.
 */
package com.pelrafen.an.model;

public class ErrorIndicator {

    public static void onError(Throwable e) {
    }

}
