package com.pelrafen.an.util.video.dewarper.utils;

/**
 * Math utils
 */
public final class Maths {
    public static final double DEGREES_120 = Math.PI * 2 / 3;

    public static final double DEGREES_180 = Math.PI;

    public static final double DEGREES_360 = Math.PI * 2;

    public static final double DEGREES_90 = Math.PI / 2;

    private static final long POWER_CLAMP = 0xFFFFFFFFL;

    private Maths() {
        // Empty implementation
    }

    /**
     * @param x An integer to power
     * @param power A power to power integer
     * @return x^power
     */
    public static int power(int x, int power) {

        // Masking treats the exponent as unsigned 32-bit, so a negative power becomes a large
        // positive one instead of looping forever.
        long y = power & POWER_CLAMP;
        long ans = 1;
        long z = x;

        // Square-and-multiply: for power 5 (binary 101) ans collects z and z^4, giving x^5 in
        // three iterations.
        while (y != 0) {
            if ((y & 1) != 0)
                ans *= z;

            y >>>= 1;
            z *= z;
        }

        // Intermediate products use long, but the result is truncated to int, so large powers
        // wrap.
        return (int)ans;
    }
}
