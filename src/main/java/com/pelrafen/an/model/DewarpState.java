/*
 * Holds dewarp angles, a scale and a radius factor, the last two starting at 1; toString prints
 * each float to two decimals.
 */
package com.pelrafen.an.model;

public class DewarpState {

    public Long _id;
    public float mAngleAlt;
    public float mAngleLon;
    public float scale = 1;
    public float rediusCorrector = 1;

    @Override
    public String toString() {
        return String.format("DewarpState %d [a=%.2f, l=%.2f, s=%.2f, r=%.2f]",
                _id, mAngleAlt, mAngleLon, scale, rediusCorrector);
    }
}
