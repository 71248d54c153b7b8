/*
 * Stand-in for com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig (small-video-record2), a
 * library not served here. A plain stand-in with only what the app's code uses (ChatActivity): the
 * settings for compressing a chosen video, made with the nested Buidler (the library's spelling).
 * No H.264 encoder is served here (see LocalMediaCompress), so the compression settings
 * (doH264Compress, setFramerate, setScale) are taken and have no effect; the video path and the
 * thumbnail time are used.
 */
package com.mabeijianxi.smallvideorecord2.model;

public class LocalMediaConfig {

    private final String videoPath;
    private final int captureThumbnailsTime;

    private LocalMediaConfig(Buidler b) {
        videoPath = b.videoPath;
        captureThumbnailsTime = b.captureThumbnailsTime;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /** Second of the video that the thumbnail is taken at. */
    public int getCaptureThumbnailsTime() {
        return captureThumbnailsTime;
    }

    public static class Buidler {
        private String videoPath;
        private int captureThumbnailsTime;

        public Buidler setVideoPath(String path) {
            videoPath = path;
            return this;
        }

        public Buidler captureThumbnailsTime(int seconds) {
            captureThumbnailsTime = seconds;
            return this;
        }

        public Buidler doH264Compress(BaseMediaBitrateConfig mode) {
            return this;
        }

        public Buidler setFramerate(int fps) {
            return this;
        }

        public Buidler setScale(float scale) {
            return this;
        }

        public LocalMediaConfig build() {
            return new LocalMediaConfig(this);
        }
    }
}
