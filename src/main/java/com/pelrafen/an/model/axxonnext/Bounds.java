/*
 * Holds box edges as nullable floats; validate returns true only when all four edges are present.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

public class Bounds {
    @Expose
    public Float top;
    @Expose
    public Float left;
    @Expose
    public Float bottom;
    @Expose
    public Float right;

    public boolean validate() {
        if (bottom != null && left != null && right != null && top != null) return true;

        return false;
    }

}
