/*
 * Builds display names, keyed by origin, for endpoints whose origin equals their own map key.
 * Device ids are the first two "/"-separated parts of an origin. If no two endpoints share a
 * device id, each gets its long friendly name. Otherwise endpoints are grouped by device. A device
 * with several endpoints gives each a name of the form "short (stream), long", where stream comes
 * from the origin.
 */
package com.pelrafen.an.api.util;

import com.annimon.stream.Stream;
import com.pelrafen.an.model.axxonnext.SourceEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CameraNamesMaker {

    public static Map<String, String> make(Map<String, SourceEndpoint> from) {
        Map<String, String> result = new HashMap<>();
        List<SourceEndpoint> endpoints = new ArrayList<>();
        for (String endpointKey : from.keySet()) {
            SourceEndpoint endpoint = from.get(endpointKey);
            // Keeps only entries keyed by their own origin, so entries stored under any other key
            // get no name. StringUtils.equals also treats two nulls as equal.
            if (StringUtils.equals(endpoint.origin, endpointKey)) {
                endpoints.add(endpoint);
            }
        }

        List<SourceEndpoint> uniqueCameraList = Stream.of(endpoints)
                .distinctBy(m -> getDeviceId(m.origin))
                .toList();

        // Equal sizes mean no two endpoints share a device id, so the grouping below can be
        // skipped.
        if (uniqueCameraList.size() == endpoints.size()) {
            for (SourceEndpoint endpoint : endpoints) {
                result.put(endpoint.origin, endpoint.friendlyNameLong);
            }
            return result;
        }

        Map<String /*deviceId*/, List<SourceEndpoint>> peaces = createPeaces(endpoints);

        for (String devId : peaces.keySet()) {
            List<SourceEndpoint> peace = peaces.get(devId);
            for (SourceEndpoint endpoint : peace) {
                if (peace.size() == 1) {
                    result.put(endpoint.origin, endpoint.friendlyNameLong);
                } else {
                    // For example, origin "h/dev/s:0:x" gives stream "1", and the name becomes
                    // "Short (1), Long".
                    String streamId = getStreamId(endpoint.origin);
                    String value = String.format("%s (%s), %s",
                            endpoint.friendlyNameShort,
                            streamId,
                            endpoint.friendlyNameLong);
                    result.put(endpoint.origin, value);
                }
            }
        }

        return  result;
    }

    /**
     * Keeps the first two parts of a three-part origin. For example, "h/dev/s:0:x" becomes
     * "h/dev". Any other shape returns the whole origin, so that endpoint forms its own group.
     */
    private static String getDeviceId(String origin) {
        String emptyId = origin;
        try {
            String[] split0 = origin.split("/");
            if (split0.length != 3) {
                throw new Exception();
            }
            return String.format("%s/%s", split0[0], split0[1]);
        } catch (Exception e) {
            return emptyId;
        }
    }

    /**
     * The third part must split into three pieces on ":". The middle piece is parsed and 1 is
     * added, so "s:0:x" gives "1". Any other shape, or a non-integer middle piece, gives "-".
     */
    private static String getStreamId(String origin) {
        String emptyName = "-";
        try {
            String[] split0 = origin.split("/");
            if (split0.length != 3) {
                throw new Exception();
            }
            String[] split1 = split0[2].split(":");
            if (split1.length != 3) {
                throw new Exception();
            }
            return String.valueOf(Integer.valueOf(split1[1]) + 1);
        } catch (Exception e) {
            return emptyName;
        }
    }

    // groups endpoints by device id
    private static Map<String, List<SourceEndpoint>> createPeaces(List<SourceEndpoint> sourceEndpointList) {
        Map<String, List<SourceEndpoint>> result = new HashMap<>();
        for (SourceEndpoint sep : sourceEndpointList) {
            String index = getDeviceId(sep.origin);

            List<SourceEndpoint> peace = result.get(index);

            if (peace == null)
            {
                peace = new ArrayList<>();
                result.put(index, peace);
            }

            peace.add(sep);
        }
        return result;
    }
}
