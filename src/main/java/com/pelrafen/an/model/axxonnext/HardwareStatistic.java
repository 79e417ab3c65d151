/*
 * Holds hardware usage figures for a named host, with a list of drives, and renders them as
 * key=value text through toString.
 */
package com.pelrafen.an.model.axxonnext;

import com.google.gson.annotations.Expose;

import java.util.List;

public class HardwareStatistic{
    @Expose
    public String name;

    @Expose
    public String netMaxUsage;

    @Expose
    public String totalCPU;

    @Expose
    public List<Drive> drives = null;

    @Override
    public String toString() {
        // Builds the network and CPU lines first, then one brace-wrapped name/capacity/freeSpace
        // block per drive, and ends with a newline.
        StringBuilder stringBuilder = new StringBuilder();
        // substring(5) drops the first five characters of each value, so both strings must be at
        // least five characters long, and drives must be non-null for the loop below.
        stringBuilder.append("netMaxUsage=").append(netMaxUsage.substring(5)).append("\n");
        stringBuilder.append("totalCPU=").append(totalCPU.substring(5));
        for (Drive drive : drives) {
            stringBuilder.append("\n").append("{").append("\n");
            stringBuilder.append("name=").append(drive.name).append("\n");
            stringBuilder.append("capacity=").append(drive.capacity).append("\n");
            stringBuilder.append("freeSpace=").append(drive.freeSpace).append("\n");
            stringBuilder.append("}");
        }
        stringBuilder.append("\n");
        return stringBuilder.toString();
    }

    @SuppressWarnings("ALL")
    public class Drive{
        @Expose
        public String name;
        @Expose
        public Long capacity;
        @Expose
        public Long freeSpace;
    }
}
