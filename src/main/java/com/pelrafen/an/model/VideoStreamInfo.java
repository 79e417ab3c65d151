/*
 * Pairs a stream identifier with optional Statistic data and orders streams by frame area, then
 * bitrate.
 */
package com.pelrafen.an.model;

import com.pelrafen.an.model.axxonnext.Statistic;

public class VideoStreamInfo {
    public String id; //like PelraFen.MultimediaServer.VideoSourceFS/video2
    public Statistic info;

    /**
     * compare reads info directly, so check this first.
     */
    public boolean hasInfo(){ return info != null; }

    @Override
    public String toString() {
        return "VideoStreamInfo {'" + id + "', " + info;
    }

    public static VideoStreamInfo create(String id) {
        return create(id, null);
    }

    public static VideoStreamInfo create(String id, Statistic info) {
        VideoStreamInfo item = new VideoStreamInfo();
        item.id = id;
        item.info = info;
        return item;
    }

    /**
     * comparison by stream resolution, then by bitrate
     * @param o1
     * @param o2
     * @return
     */
    public static int compare(VideoStreamInfo o1, VideoStreamInfo o2) {
        // Area as width times height, e.g. 1920x1080 gives 2073600 and 1280x720 gives 921600; both
        // arguments must have info set.
        int capacity1 =  o1.info.width * o1.info.height;
        int capacity2 =  o2.info.width * o2.info.height;
        int n = Integer.compare(capacity1, capacity2);
        if(n == 0)
            return Integer.compare(o1.info.bitrate, o2.info.bitrate);
        else
            return n;
    }

}
