/*
 * Comparators for ordering cameras by id, server or name, with the id rule chosen by server kind.
 * AxxonNext ids compare by an integer parsed from the path, Intellect ids by
 * Sorting.smartCompareNames, and any other kind treats every pair as equal.
 */
package com.pelrafen.an.api.axxonnext;

import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.Sorting;

public class CameraSortFunctions {
    public static int compareById(ServerKind serverKind, Camera o1, Camera o2) {
        if (serverKind == ServerKind.AxxonNext) {
            return compareByIdAxxonnext(o1, o2);
        } else if (serverKind == ServerKind.Intellect) {
            return compareByIdIntellect(o1, o2);
        } else {
            return 0;
        }
    }

    /**
     * For an id "a/b.12/c", segment "b.12" gives 12, so "a/b.2" sorts before "a/b.10"; any missing
     * segment or non-numeric part makes the pair compare as 0.
     */
    private static int compareByIdAxxonnext(Camera o1, Camera o2) {
        Integer id1 = 0;
        Integer id2 = 0;

        try {
            String[] id1Parts = o1.id.split("/");
            String[] id2Parts = o2.id.split("/");
            String[] videoSourceParts1 = id1Parts[1].split("\\.");
            String[] videoSourceParts2 = id2Parts[1].split("\\.");
            id1 = Integer.valueOf(videoSourceParts1[1]);
            id2 = Integer.valueOf(videoSourceParts2[1]);
        } catch (Exception e) {
            return 0;
        }

        return id1.compareTo(id2);
    }

    /**
     * Null cameras sort after non-null ones.
     */
    private static int compareByIdIntellect(Camera o1, Camera o2) {
        if ((o1) == null)
            return ((o2) == null ? 0 : 1);
        if ((o2) == null)
            return -1;
        return Sorting.smartCompareNames(o1.id, o2.id);
    }

    public static int compareByServer(ServerKind serverKind, Camera o1, Camera o2) {
        if (serverKind == ServerKind.AxxonNext) {
            // Compares the part before the last '/', so cameras sharing that prefix are equal; an
            // id without '/' makes substring throw.
            return o1.id.substring(0, o1.id.lastIndexOf("/")).compareTo(o2.id.substring(0, o2.id.lastIndexOf("/")));
        } else {
            return compareById(serverKind, o1, o2);
        }
    }

    public static int compareByName(Camera o1, Camera o2) {
        return Sorting.smartCompareNames(o1.name, o2.name);
    }
}
