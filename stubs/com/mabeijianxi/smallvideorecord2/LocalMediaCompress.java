/*
 * Stand-in for com.mabeijianxi.smallvideorecord2.LocalMediaCompress (small-video-record2), a library
 * not served here. A plain stand-in with only what the app's code uses (ChatActivity).
 *
 * The library re-encodes the video with H.264 through its own native (FFmpeg) encoder; no served
 * package gives such an encoder, so startCompress returns the video as it is. It does take the
 * thumbnail: the frame at captureThumbnailsTime, saved as a jpg beside the video.
 */
package com.mabeijianxi.smallvideorecord2;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import java.io.FileOutputStream;
import java.io.IOException;

public class LocalMediaCompress {

    private final LocalMediaConfig config;

    public LocalMediaCompress(LocalMediaConfig config) {
        this.config = config;
    }

    /**
     * Runs on the caller's thread (ChatActivity calls it from an AsyncTask).
     */
    public OnlyCompressOverBean startCompress() {
        captureThumbnail(config.getVideoPath(), config.getCaptureThumbnailsTime());
        return new OnlyCompressOverBean(config.getVideoPath());
    }

    /**
     * Saves the video's frame at the given second as a jpg beside it (video path with ".jpg" in
     * place of its extension). Returns the jpg's path, or null when no frame could be read or saved.
     */
    static String captureThumbnail(String videoPath, int seconds) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            frame = retriever.getFrameAtTime(seconds * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (frame == null) {
            return null;
        }
        int dot = videoPath.lastIndexOf('.');
        String jpgPath = (dot > videoPath.lastIndexOf('/') ? videoPath.substring(0, dot) : videoPath) + ".jpg";
        try (FileOutputStream out = new FileOutputStream(jpgPath)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return jpgPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            frame.recycle();
        }
    }
}
