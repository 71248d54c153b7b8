/*
 * Starts the camera, the photo picker or the video picker for an activity, and when that activity
 * passes its result back through attachToActivityForResult, hands the resulting File and Uri to
 * the listener. Camera photos go to a new timestamped file in the app folder, remembered in
 * photoFile and photoUri between takePhoto and the result. Picked items are turned into file paths
 * by UriUtils.formatUri. Cancelled results and other request codes are ignored.
 */
package com.zennerex.check.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 拍照、从相册选择照片或视频，结果文件交给监听器
 */
public class PhotoSelectUtils {

    // request codes; the callers' own codes are 0..3
    private static final int REQ_TAKE_PHOTO = 10;
    private static final int REQ_SELECT_PHOTO = 11;
    private static final int REQ_SELECT_VIDEO = 12;

    /**
     * FileProvider.getUriForFile needs a provider registered under this authority.
     */
    private static final String AUTHORITIES = "com.zennerex.check.fileprovider";

    private Activity mActivity;
    private PhotoSelectListener mListener;

    private File photoFile;
    private Uri photoUri;

    public interface PhotoSelectListener {
        void onFinish(File outputFile, Uri outputUri);
    }

    /**
     * shouldCrop: the callers' flag (true everywhere); photos are handed on as they are, without cropping
     */
    public PhotoSelectUtils(Activity activity, PhotoSelectListener listener, boolean shouldCrop) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * 拍照，照片保存到应用文件夹
     */
    public void takePhoto() {
        // A millisecond timestamp names each photo.
        photoFile = new File(getExternalStoragePath(), "IMG_" + System.currentTimeMillis() + ".jpg");
        // From Android N, passing a file URI to another app throws FileUriExposedException, so a
        // FileProvider content URI is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(mActivity, AUTHORITIES, photoFile);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // These grants let the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQ_TAKE_PHOTO);
    }

    /**
     * 从相册选择照片
     */
    public void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        mActivity.startActivityForResult(intent, REQ_SELECT_PHOTO);
    }

    /**
     * 从相册选择视频
     */
    public void selectVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        mActivity.startActivityForResult(intent, REQ_SELECT_VIDEO);
    }

    /**
     * 在 Activity 的 onActivityResult 中调用；只处理本类发出的请求
     */
    public void attachToActivityForResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQ_TAKE_PHOTO:
                // The photo is delivered only when the camera actually wrote the file; the result
                // intent is not read.
                if (photoFile != null && photoFile.exists()) {
                    mListener.onFinish(photoFile, photoUri);
                }
                break;
            case REQ_SELECT_PHOTO:
            case REQ_SELECT_VIDEO:
                if (data != null && data.getData() != null) {
                    String path = UriUtils.formatUri(mActivity, data.getData());
                    // When formatUri yields no path, the listener is not called.
                    if (path != null) {
                        // The listener gets the picker's own content URI alongside the resolved
                        // file.
                        mListener.onFinish(new File(path), data.getData());
                    }
                }
                break;
        }
    }

    /**
     * 照片所在的文件夹(即应用文件夹)
     */
    public static String getExternalStoragePath() {
        return FileUtils.getPath();
    }
}
