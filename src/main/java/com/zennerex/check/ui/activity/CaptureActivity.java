/*
 * Camera lifetime follows onResume and onPause, while the surface follows the holder callbacks, so
 * startPreview is called from whichever comes second and does nothing until both exist. Frames
 * reach previewCallback on the main thread, which passes at most one at a time to the decode
 * thread. The result comes back on the main thread, where a hit finishes the screen and a miss
 * clears the decoding flag so the next frame is taken. The decode thread lives from onCreate to
 * onDestroy.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.ToastUtils;

import java.util.List;

/**
 * QR code scanner: shows the camera preview, decodes its frames with zxing on a worker thread,
 * and on the first hit finishes with result code 161 and the text in the extra "qr_scan_result".
 */
public class CaptureActivity extends BaseActivity {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    // the result code RegisterActivity and SetEquipmentActivity test
    private static final int RESULT_SCAN = 161;

    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private Camera camera;
    private Camera.Size previewSize;
    // true while a frame is being decoded; frames arriving meanwhile are skipped
    private boolean decoding;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Built on the main thread, so it posts onto the main looper, and decoding is only cleared
     * there.
     */
    private Handler mainHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = findViewById(R.id.surface_capture);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                hasSurface = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared so that onResume, on a later return, waits for surfaceCreated instead of
                // using a surface that is gone.
                hasSurface = false;
            }
        });
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // open() returns null when the device has no back-facing camera and throws when the
            // camera is busy or not permitted; both cases end in the same toast and finish.
            camera = Camera.open();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "open camera: " + e);
            camera = null;
        }
        if (camera == null) {
            ToastUtils.makeToastShort("打开相机失败");
            finish();
            return;
        }
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is detached before release so no frame reaches it from a released
            // camera; camera becomes null so a surfaceCreated while paused does nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        decodeThread.quit();
        super.onDestroy();
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // the screen is used upright, the camera sensor lies on its side
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Parameters are written back only when continuous focus is offered, since setting an
            // unsupported mode makes setParameters throw.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Read after setParameters because this is the size the frames arrive in, and decode
            // needs it to know where the luminance plane ends.
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
        } catch (Exception e) {
            LogUtils.e(TAG, "start preview: " + e);
            ToastUtils.makeToastShort("打开相机失败");
            finish();
        }
    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, Camera cam) {
            // Once a code is found, decoding stays true, so no later frame is decoded while the
            // screen closes.
            if (decoding || previewSize == null) {
                return;
            }
            decoding = true;
            final int width = previewSize.width;
            final int height = previewSize.height;
            decodeHandler.post(new Runnable() {
                @Override
                public void run() {
                    final String text = decode(data, width, height);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (text != null) {
                                onScanned(text);
                            } else {
                                decoding = false;
                            }
                        }
                    });
                }
            });
        }
    };

    private void onScanned(String text) {
        // Returns without touching the result once the screen is already closing, for example
        // after startPreview failed and called finish.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("qr_scan_result", text);
        setResult(RESULT_SCAN, intent);
        finish();
    }

    /**
     * Decodes one preview frame (NV21: its first width * height bytes are the luminance) and
     * returns the code's text, or null when the frame holds no readable code.
     */
    static String decode(byte[] yuv, int width, int height) {
        // Frames keep the sensor's orientation, since setDisplayOrientation turns only what is
        // shown, and the whole frame is scanned with no crop; for a 1280 x 720 preview that is the
        // first 921,600 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height,
                0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // MultiFormatReader tries each format it supports; a frame with no code, a bad
            // checksum or a malformed code throws ReaderException, which is read as no code.
            Result result = new MultiFormatReader().decode(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
