/*
 * Static factories that choose, for each use, between the libVLC-based players and the MJPEG
 * players. Live players depend on the multicam flag or the codec together with a stored
 * preference; archive players also require a specific server kind of at least a minimum version,
 * and get the given timeline either way.
 */
package com.pelrafen.an.util.players;

import com.pelrafen.an.App;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.view.Timeline;

public class PlayerBuilder {

    public static PlayerBase createLivePlayerForMulticam() {
        // Multicam live views from this factory always use MJPEG.
        return new PlayerLiveMJPEG();
    }

    public static PlayerBase createLivePlayer(boolean isMulticam) {
        boolean useVLCPlayer = App.getInstance().getPreferences()
                .load("prefUseRTSP", false);
        // VLC is chosen only for multicam with the RTSP preference on; a single-camera call here
        // always gets MJPEG.
        return (isMulticam && useVLCPlayer) ? new PlayerLiveVLC(): new PlayerLiveMJPEG();
    }

    public static PlayerBase createLivePlayer(String codec) {
        boolean useVLCPlayer =  App.getInstance().getPreferences()
                .load("prefUseVlcPlayer", true);
        // Codec must be non-null; the match is exact and case-sensitive, so "h264" leads to MJPEG.
        boolean isH264 = codec.equals("H264");
        boolean isH265 = codec.equals("H265");
        return useVLCPlayer && (isH264 || isH265)
                ? new PlayerLiveVLC()
                : new PlayerLiveMJPEG();
    }

    public static PlayerBase createArchivePlayer(Timeline timeline, String codec) {
        boolean isH264 = codec.equals("H264");
        boolean isH265 = codec.equals("H265");
        boolean useVLCPlayer =  App.getInstance().getPreferences()
                .load("prefUseVlcPlayer", true);

            // Every condition must hold for VLC, for example an H265 archive on an older server
            // still gets MJPEG.
            boolean fit = useVLCPlayer  && (isH264 || isH265)
                && App.getClient().serverKind() == ServerKind.AxxonNext
                && App.getClient().serverInfo().isServerVersionGreaterOrEqualTo("4.1.1.7389");

        if(fit) {
            PlayerArchiveVLC player = new PlayerArchiveVLC();
            player.setTimeline(timeline);
            return player;
        } else {
            PlayerArchiveMjpeg player = new PlayerArchiveMjpeg();
            player.setTimeline(timeline);
            return player;
        }
    }
}
