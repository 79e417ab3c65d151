/*
 * Static comparators whose signatures match Comparator<SourceEndpoint>, ordering endpoints by a
 * device number taken from origin, by origin up to its last "/", or by display name.
 */
package com.pelrafen.an.api.util;

import com.pelrafen.an.model.Sorting;
import com.pelrafen.an.model.axxonnext.SourceEndpoint;

public class SourceEndpointSortFunctions {

    /**
     * Takes the second "/"-separated segment of origin and the part after its first dot, so
     * "x/cam.7/y" gives 7. If either value is not an integer, the two endpoints compare equal.
     */
    public static int compareById(SourceEndpoint e1, SourceEndpoint e2){
        String[] idSplit1 = e1.origin.split("/");
        String[] idSplit2 = e2.origin.split("/");

        // cut device number
        String[] pathAndDevice1 = idSplit1[1].split("\\.");
        String[] pathAndDevice2 = idSplit2[1].split("\\.");

        Integer deviceId1 = 0;
        Integer deviceId2 = 0;

        try {
            deviceId1 = Integer.valueOf(pathAndDevice1[1]);
            deviceId2 = Integer.valueOf(pathAndDevice2[1]);
        } catch (NumberFormatException e) {
            return 0;
        }

        return deviceId1.compareTo(deviceId2);
    }

    /**
     * Compares origin lexicographically up to, but not including, its last "/".
     */
    public static int compareByServer(SourceEndpoint e1, SourceEndpoint e2){
        return  e1.origin.substring(0,e1.origin.lastIndexOf("/"))
                .compareTo(e2.origin.substring(0,e2.origin.lastIndexOf("/")));
    }

    /**
     * Uses friendlyNameLong unless it is empty, otherwise friendlyNameShort, and orders the two
     * names with Sorting.smartCompareNames.
     */
    public static int compareByName(SourceEndpoint e1, SourceEndpoint e2){
        String name1;
        String name2;

        if(e1.friendlyNameLong.compareTo("") != 0)
            name1 = e1.friendlyNameLong;
        else
            name1 = e1.friendlyNameShort;

        if(e2.friendlyNameLong.compareTo("") != 0)
            name2 = e2.friendlyNameLong;
        else
            name2 = e2.friendlyNameShort;

        return Sorting.smartCompareNames(name1, name2);
    }
}
