/*
 * Stand-in for com.mabeijianxi.smallvideorecord2.model.BaseMediaBitrateConfig (small-video-record2),
 * a library not served here. A plain stand-in with only what the app's code uses: the type of the
 * bitrate mode handed to LocalMediaConfig.Buidler.doH264Compress. No H.264 encoder is served here,
 * so a mode carries no settings.
 */
package com.mabeijianxi.smallvideorecord2.model;

public abstract class BaseMediaBitrateConfig {
}
