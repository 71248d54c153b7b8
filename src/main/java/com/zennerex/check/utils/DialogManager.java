/*
 * Shows the voice-recording hint dialog and switches its icon, level bar and label between
 * recording, release-to-cancel and too-short. showRecordingDialog must come first: it builds a new
 * dialog and looks up its views. Every other method acts only while that dialog is showing.
 * dismissDialog drops the dialog, so the next recording builds a fresh one.
 */
package com.zennerex.check.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennerex.check.R;

/**
 * 录音时的提示对话框：录音中(显示音量)、松开取消、录音时间过短
 */
public class DialogManager {

    /**
     * Highest level the bar shows; larger levels are capped to it.
     */
    private static final int MAX_LEVEL = 7;

    private Context mContext;
    private Dialog mDialog;

    private ImageView mIcon;
    private ImageView mVoice;
    private TextView mLabel;

    public DialogManager(Context context) {
        mContext = context;
    }

    /**
     * 显示录音对话框
     */
    public void showRecordingDialog() {
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_manager);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the back key does not close it; only dismissDialog does.
        mDialog.setCancelable(false);

        // These fields point at the latest dialog's views; isShowing keeps later calls off them
        // once it is gone.
        mIcon = mDialog.findViewById(R.id.dialog_icon);
        mVoice = mDialog.findViewById(R.id.dialog_voice);
        mLabel = mDialog.findViewById(R.id.dialog_label);
        setRecording();
        mDialog.show();
    }

    /**
     * 录音中
     */
    public void recording() {
        if (isShowing()) {
            setRecording();
        }
    }

    /**
     * 手指移出按钮，松开将取消
     */
    public void wantToCancel() {
        if (isShowing()) {
            mIcon.setImageResource(R.mipmap.dialog_manager_cancel);
            mVoice.setVisibility(View.GONE);
            mLabel.setText("松开手指，取消发送");
        }
    }

    /**
     * 录音时间过短
     */
    public void tooShort() {
        if (isShowing()) {
            mIcon.setImageResource(R.mipmap.dialog_manager_too_short);
            mVoice.setVisibility(View.GONE);
            mLabel.setText("录音时间过短");
        }
    }

    public void dismissDialog() {
        if (isShowing()) {
            mDialog.dismiss();
        }
        // Cleared even when the dialog was not showing.
        mDialog = null;
    }

    /**
     * 更新音量显示
     *
     * @param level 音量等级 1..7
     * @param show  是否处于录音状态(取消状态下不显示音量)
     */
    public void updateVoiceLevel(int level, boolean show) {
        if (isShowing() && show) {
            mVoice.setVisibility(View.VISIBLE);
            // the clip drawable shows level/7 of the bar (image levels run 0..10000)
            mVoice.setImageLevel(Math.min(level, MAX_LEVEL) * 10000 / MAX_LEVEL);
        }
    }

    private boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    private void setRecording() {
        // No showing check here: it is called only after the views have been found.
        mIcon.setImageResource(R.mipmap.dialog_manager_recording);
        mVoice.setVisibility(View.VISIBLE);
        mLabel.setText("手指上滑，取消发送");
    }
}
