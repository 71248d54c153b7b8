/*
 * Plays voice files through one static MediaPlayer shared by all callers; playSound resets the
 * player, which stops whatever was playing, before loading the new file. Preparation runs
 * synchronously on the calling thread. pause acts only while playing, and nothing here releases
 * the player.
 */
package com.zennerex.check.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 语音播放：全局只有一个 MediaPlayer，播放新的语音会停止正在播放的
 */
public class MediaPlayerManager {

    private static MediaPlayer mMediaPlayer;

    /**
     * 从头播放一个文件
     *
     * @param filePath             文件路径
     * @param onCompletionListener 播放完成的回调
     */
    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false after the reset makes MediaPlayer also call the completion
                    // listener.
                    mp.reset();
                    return false;
                }
            });
        } else {
            // reset returns the player to the idle state that setDataSource requires.
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the player is idle and ready for the next call; the completion
            // listener is not called.
            mMediaPlayer.reset();
        }
    }

    /**
     * 是否正在播放
     */
    public static boolean isPlay() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * 暂停播放
     */
    public static void pause() {
        if (isPlay()) {
            mMediaPlayer.pause();
        }
    }
}
