/*
 * Stand-in for com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean (small-video-record2), a
 * library not served here. A plain stand-in with only what the app's code uses: the outcome of
 * LocalMediaCompress.startCompress, the path of the video to send.
 */
package com.mabeijianxi.smallvideorecord2.model;

public class OnlyCompressOverBean {

    private final String videoPath;

    public OnlyCompressOverBean(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
