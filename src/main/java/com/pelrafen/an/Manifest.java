/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.pelrafen.an;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.pelrafen.an.permission.C2D_MESSAGE";
    }
}
