/*
 * Raw begin and end time strings of one interval, parsed later by Records.
 */
package com.pelrafen.an.model.axxonnext;

public class Interval {
    public String begin;
    public String end;
}
