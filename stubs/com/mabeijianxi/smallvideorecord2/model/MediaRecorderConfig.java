/*
 * Stand-in for com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig (small-video-record2), a
 * library not served here. A plain stand-in with only what the app's code uses (ChatActivity): the
 * recorder's settings, made with the nested Buidler (the library's spelling) and carried to
 * MediaRecorderActivity in its intent.
 */
package com.mabeijianxi.smallvideorecord2.model;

import java.io.Serializable;

public class MediaRecorderConfig implements Serializable {

    private final int smallVideoWidth;
    private final int smallVideoHeight;
    private final int recordTimeMax;
    private final int recordTimeMin;
    private final int maxFrameRate;
    private final int videoBitrate;
    private final int captureThumbnailsTime;

    private MediaRecorderConfig(Buidler b) {
        smallVideoWidth = b.smallVideoWidth;
        smallVideoHeight = b.smallVideoHeight;
        recordTimeMax = b.recordTimeMax;
        recordTimeMin = b.recordTimeMin;
        maxFrameRate = b.maxFrameRate;
        videoBitrate = b.videoBitrate;
        captureThumbnailsTime = b.captureThumbnailsTime;
    }

    /** Width of the (portrait) video in pixels. */
    public int getSmallVideoWidth() {
        return smallVideoWidth;
    }

    /** Height of the (portrait) video in pixels. */
    public int getSmallVideoHeight() {
        return smallVideoHeight;
    }

    /** Longest recording in ms; the recorder stops by itself then. */
    public int getRecordTimeMax() {
        return recordTimeMax;
    }

    /** Shortest recording in ms. */
    public int getRecordTimeMin() {
        return recordTimeMin;
    }

    public int getMaxFrameRate() {
        return maxFrameRate;
    }

    /** Bits per second. */
    public int getVideoBitrate() {
        return videoBitrate;
    }

    /** Second of the video that the screenshot is taken at. */
    public int getCaptureThumbnailsTime() {
        return captureThumbnailsTime;
    }

    public static class Buidler {
        private int smallVideoWidth;
        private int smallVideoHeight;
        private int recordTimeMax;
        private int recordTimeMin;
        private int maxFrameRate;
        private int videoBitrate;
        private int captureThumbnailsTime;

        public Buidler smallVideoWidth(int width) {
            smallVideoWidth = width;
            return this;
        }

        public Buidler smallVideoHeight(int height) {
            smallVideoHeight = height;
            return this;
        }

        public Buidler recordTimeMax(int ms) {
            recordTimeMax = ms;
            return this;
        }

        public Buidler recordTimeMin(int ms) {
            recordTimeMin = ms;
            return this;
        }

        public Buidler maxFrameRate(int fps) {
            maxFrameRate = fps;
            return this;
        }

        public Buidler videoBitrate(int bitrate) {
            videoBitrate = bitrate;
            return this;
        }

        public Buidler captureThumbnailsTime(int seconds) {
            captureThumbnailsTime = seconds;
            return this;
        }

        public MediaRecorderConfig build() {
            return new MediaRecorderConfig(this);
        }
    }
}
