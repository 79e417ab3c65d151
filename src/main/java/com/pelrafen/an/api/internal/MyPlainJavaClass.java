/*
 * Holds one stateless readiness check that always returns true.
 */
package com.pelrafen.an.api.internal;

public class MyPlainJavaClass  {

    public boolean isReady () {
        return true;
    }

}
