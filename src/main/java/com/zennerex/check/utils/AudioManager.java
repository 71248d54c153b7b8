/*
 * Records microphone audio into a new AMR-NB file in the app folder through one MediaRecorder held
 * by a lazily created singleton. prepareAudio starts recording and notifies the listener;
 * getVoiceLevel polls loudness while recording; release stops and keeps the file, and cancel stops
 * and deletes it. isPrepared gates getVoiceLevel and is cleared by release. mCurrentFilePath
 * outlives release, so callers can read the path after stopping.
 */
package com.zennerex.check.utils;

import android.media.MediaRecorder;

import java.io.File;
import java.util.UUID;

/**
 * 录音管理(语音消息)：用 MediaRecorder 录成 AMR 文件，保存在应用文件夹
 */
public class AudioManager {

    private static AudioManager mInstance;

    private MediaRecorder mMediaRecorder;
    private String mCurrentFilePath;
    private boolean isPrepared;

    private AudioStateListener mListener;

    /**
     * 录音准备完毕的回调
     */
    public interface AudioStateListener {
        void wellPrepared();
    }

    private AudioManager() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized AudioManager getInstance() {
        if (mInstance == null) {
            mInstance = new AudioManager();
        }
        return mInstance;
    }

    public void setOnAudioStateListener(AudioStateListener listener) {
        mListener = listener;
    }

    /**
     * 新建文件并开始录音，成功后回调 wellPrepared
     */
    public void prepareAudio() {
        // Cleared first, so a failed start leaves getVoiceLevel returning 1.
        isPrepared = false;
        // A random UUID name gives each recording its own file.
        File file = new File(FileUtils.getPath(), UUID.randomUUID().toString() + ".amr");
        mCurrentFilePath = file.getAbsolutePath();
        try {
            mMediaRecorder = new MediaRecorder();
            // MediaRecorder needs the source set before the output format, and the encoder after
            // the format, all before prepare.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setOutputFile(mCurrentFilePath);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isPrepared = true;
            if (mListener != null) {
                mListener.wellPrepared();
            }
        } catch (Exception e) {
            // no microphone or no permission: nothing is recorded
            e.printStackTrace();
            // After this failure mCurrentFilePath still holds the path of the deleted file.
            release();
            file.delete();
        }
    }

    /**
     * 当前音量等级 1..maxLevel
     */
    public int getVoiceLevel(int maxLevel) {
        if (isPrepared) {
            try {
                // getMaxAmplitude: 0..32767 since the last call
                return maxLevel * mMediaRecorder.getMaxAmplitude() / 32768 + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * 停止录音，文件保留
     */
    public void release() {
        // Cleared before stopping so level polling ends at once.
        isPrepared = false;
        // Already released: returns, so a second call does nothing.
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio was written: the file holds no valid recording
            if (mCurrentFilePath != null) {
                new File(mCurrentFilePath).delete();
            }
        }
        // Runs whether stop succeeded or not.
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    /**
     * 取消录音，删除文件
     */
    public void cancel() {
        release();
        if (mCurrentFilePath != null) {
            new File(mCurrentFilePath).delete();
            mCurrentFilePath = null;
        }
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }
}
