/*
 * Stand-in for com.mabeijianxi.smallvideorecord2.model.AutoVBRMode (small-video-record2), a library
 * not served here. A plain stand-in with only what the app's code uses: the automatic variable
 * bitrate mode that ChatActivity asks for (see BaseMediaBitrateConfig).
 */
package com.mabeijianxi.smallvideorecord2.model;

public class AutoVBRMode extends BaseMediaBitrateConfig {
}
