/*
 * Stand-in for com.mabeijianxi.smallvideorecord2.MediaRecorderActivity (small-video-record2), a
 * library not served here. A plain stand-in with only what the app's code uses (ChatActivity).
 *
 * The library records through its own native (FFmpeg) encoder, which no served package gives. This
 * is a plain activity that records with the camera through android.media.MediaRecorder: a camera
 * preview and one record/stop button (its layout is built in code, so the stand-ins need no
 * resources). Recording stops by itself after recordTimeMax. The mp4 goes into the app's own files
 * folder, a screenshot jpg beside it, and the activity finishes with RESULT_OK and the extras
 * "video_uri" (the mp4's path) and "video_screenshot" (the jpg's path), the result ChatActivity's
 * onActivityResult reads for request code 2.
 */
package com.mabeijianxi.smallvideorecord2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MediaRecorderActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    public static final String VIDEO_URI = "video_uri";
    public static final String VIDEO_SCREENSHOT = "video_screenshot";
    private static final String EXTRA_CONFIG = "media_recorder_config";
    // the request code ChatActivity's onActivityResult handles as a recorded video (TAKE_VIDEO_SIGN)
    private static final int REQUEST_CODE = 2;

    private MediaRecorderConfig config;
    private SurfaceHolder holder;
    private Button btnRecord;
    private Camera camera;
    private Camera.Size videoSize;
    private MediaRecorder recorder;
    private File videoFile;
    private boolean recording;
    private long startTime;
    private final Handler handler = new Handler();
    private final Runnable stopAtMax = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                stopRecording();
            }
        }
    };

    /**
     * Opens the recorder for a result (request code 2). The library started overActivityClassName
     * when it was done; here the result goes back to the calling activity instead.
     */
    public static void goSmallVideoRecorder(Activity activity, String overActivityClassName,
                                            MediaRecorderConfig config) {
        Intent intent = new Intent(activity, MediaRecorderActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the camera is turned by 90 degrees for a portrait video
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        config = (MediaRecorderConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        btnRecord = new Button(this);
        btnRecord.setText("录制");
        btnRecord.setOnClickListener(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 40);
        root.addView(btnRecord, lp);
        setContentView(root);

        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no back camera");
            }
            camera.setDisplayOrientation(90);
            videoSize = chooseVideoSize(camera.getParameters());
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // leaving the screen mid-recording drops that recording
        if (recording) {
            handler.removeCallbacks(stopAtMax);
            recording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            releaseRecorder();
            videoFile.delete();
            btnRecord.setText("录制");
        }
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        if (camera == null) {
            return;
        }
        if (!recording) {
            startRecording();
        } else if (SystemClock.elapsedRealtime() - startTime < config.getRecordTimeMin()) {
            Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = getFilesDir();
        }
        videoFile = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");

        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (videoSize != null) {
            recorder.setVideoSize(videoSize.width, videoSize.height);
        }
        recorder.setVideoFrameRate(config.getMaxFrameRate());
        recorder.setVideoEncodingBitRate(config.getVideoBitrate());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOrientationHint(90);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        recorder.setPreviewDisplay(holder.getSurface());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releaseRecorder();
            videoFile.delete();
            Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
            return;
        }
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        btnRecord.setText("停止");
        handler.postDelayed(stopAtMax, config.getRecordTimeMax());
    }

    private void stopRecording() {
        handler.removeCallbacks(stopAtMax);
        recording = false;
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing usable was recorded
            e.printStackTrace();
            saved = false;
        }
        releaseRecorder();
        if (!saved) {
            videoFile.delete();
            btnRecord.setText("录制");
            Toast.makeText(this, "录制失败", Toast.LENGTH_SHORT).show();
            return;
        }
        String videoPath = videoFile.getAbsolutePath();
        Intent data = new Intent();
        data.putExtra(VIDEO_URI, videoPath);
        data.putExtra(VIDEO_SCREENSHOT,
                LocalMediaCompress.captureThumbnail(videoPath, config.getCaptureThumbnailsTime()));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The smallest size the camera records that holds the configured portrait size (the sensor is
     * landscape, so width and height swap), else the largest one.
     */
    private Camera.Size chooseVideoSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes == null) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
            if (size.width >= config.getSmallVideoHeight() && size.height >= config.getSmallVideoWidth()
                    && (best == null || size.width * size.height < best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : largest;
    }

    private void releaseRecorder() {
        recorder.reset();
        recorder.release();
        recorder = null;
        camera.lock();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
