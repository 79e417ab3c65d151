/*
 * Builds display names, keyed by camera id, from a camera list. Each camera's device id comes from
 * its first video stream id, with "hosts/" removed and only the middle "/"-separated part kept.
 * Cameras are grouped by that id. A device with one camera keeps its display name. Cameras on a
 * shared device get "N.S. name", where N is the trailing number of the device id and S comes from
 * the camera id.
 */
package com.pelrafen.an.api.util;

import com.annimon.stream.Stream;
import com.pelrafen.an.model.CameraList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraNamesMaker2 {

    /**
     * Matches digits at the very end of a string, so for "cam12" the match is "12".
     */
    private static final String regexpLastNumber = "[0-9]+$";
    private static final Pattern patternLastNumber = Pattern.compile(regexpLastNumber);

    public static Map<String, String> make(List<CameraList.CameraFromList> from) {
        Map<String, String> mapping = new HashMap<>();

        // Cameras with no video streams get camera id "". That gives device id "", so all such
        // cameras fall into one group and get the numbered form if there are two or more.
        Stream.of(from)
                .groupBy(m -> getDeviceId(getCameraId(m)))
                .map(m -> {
                    Device device = new Device();
                    device.deviceId = m.getKey();
                    device.channels = Stream.of(m.getValue())
                            .map(cl -> {
                                Device.Channel channel = new Device.Channel();
                                channel.name = cl.displayName;
                                channel.id = cl.getId();
                                return channel;
                            })
                            .toList();
                    return device;
                })
                .forEach(device -> {
                    if (device.channels.size() > 1) {
                        Stream.of(device.channels)
                                .forEach(channel -> {
                                    // For example, device "cam12" with channel id "h/cam12/s:0:x"
                                    // and name "Front" gives "12.1. Front". A device id with no
                                    // trailing digits gives -1, as in "-1.1. Front".
                                    int i = getNumberStringEndsWith(device.deviceId);
                                    // The stream number comes from the camera's own id, not from
                                    // the stream id used for grouping. If that id does not have
                                    // three "/" parts, S becomes "-".
                                    String id = getStreamId(channel.id);
                                    String name = String.format(Locale.getDefault(), "%d.%s. %s", i, id, channel.name);
                                    mapping.put(channel.id, name);
                                });
                    } else if (device.channels.size() == 1) {
                        Device.Channel channel = device.channels.get(0);
                        mapping.put(channel.id, channel.name);
                    }
                });

        return mapping;
    }

    private static String getCameraId(CameraList.CameraFromList value) {
        return getCameraId(value, "");
    }

    private static String getCameraId(CameraList.CameraFromList value, String defaultCameraId) {
        // findFirst returns only the first stream's id. "hosts/" is removed once, and only where
        // it first appears.
        return Stream.of(value.videoStreams)
                .map(m -> m.id.replaceFirst("hosts/", ""))
                .findFirst()
                .orElseGet(() -> defaultCameraId);
    }

    private static String getDeviceId(String origin) {
        String emptyId = origin;
        try {
            String[] split = origin.split("/");
            if (split.length != 3) {
                throw new Exception();
            }
            // Unlike CameraNamesMaker, only the middle part is kept. For example, "h/dev/s:0:x"
            // gives "dev", so devices with the same middle part on different hosts are merged.
            return split[1];
        } catch (Exception e) {
            return emptyId;
        }
    }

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
            // For example, third part "s:3:x" gives "4". Anything other than three ":"-pieces, or
            // a non-integer middle piece, is caught and gives "-".
            return String.valueOf(Integer.valueOf(split1[1]) + 1);
        } catch (Exception e) {
            return emptyName;
        }
    }

    private static int getNumberStringEndsWith(String str) {
        Matcher matcher = patternLastNumber.matcher(str);
        if (matcher.find()) {
            // find() looks for the first match, and the "$" anchor places it at the end. A run of
            // digits too large for an int throws NumberFormatException out of make().
            return Integer.valueOf(str.substring(matcher.start(), matcher.end()));
        }
        return -1;
    }


    private static class Device {
        String deviceId = "";
        List<Channel> channels = Collections.emptyList();

        private static class Channel {
            String id = "";
            String name = "";
        }
    }

}
