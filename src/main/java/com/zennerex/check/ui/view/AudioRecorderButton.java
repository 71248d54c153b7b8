/*
 * Hold-to-record button that drives AudioManager and a recording dialog from touch events. A long
 * press sets mReady and asks AudioManager to prepare. Its wellPrepared callback posts to mHandler,
 * which shows the dialog, sets isRecording and starts a thread that counts time in 0.1 s steps and
 * posts volume updates. Dragging away from the button switches to a cancel state. Lifting the
 * finger either discards a short or cancelled take, or stops it and hands the seconds and file
 * path to AudioFinishRecorderCallBack. Recording also stops by itself at about 60 s, and reset
 * clears the flags after every outcome.
 */
package com.zennerex.check.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zennerex.check.R;
import com.zennerex.check.utils.AudioManager;
import com.zennerex.check.utils.DialogManager;
import com.zennerex.check.utils.ToastUtils;

/**
 * @Description: 录音按钮
 */

public class AudioRecorderButton extends AppCompatButton {

    // 距离cancel
    private static final int DISTANCE_Y_CANCEL = 50;

    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_CANCEL = 3;
    /**
     * changeState ignores repeats, so the dialog calls run only on an actual change.
     */
    private int mCurrentState = STATE_NORMAL; // 当前的状态

    /**
     * Written on the UI thread and read by the timer thread, whose loop ends once reset clears it.
     */
    private volatile boolean isRecording = false; // 已经开始录音
    private DialogManager mDialogManager;

    private AudioManager mAudioManager;

    /**
     * Seconds recorded, advanced by the timer thread and read on the UI thread; it is reported to
     * the callback as the duration.
     */
    private volatile float mTime;
    /**
     * A release before the long press fires finds this false and only resets.
     */
    private boolean mReady; // 是否触发onLongClick

    public AudioRecorderButton(Context context) {
        this(context, null);
    }

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDialogManager = new DialogManager(context);

        mAudioManager = AudioManager.getInstance();
        mAudioManager.setOnAudioStateListener(new AudioManager.AudioStateListener() {
            @Override
            public void wellPrepared() {
                // Posting to mHandler moves the dialog and thread start onto the handler's thread.
                mHandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mReady = true;
                mAudioManager.prepareAudio();
                return false;
            }
        });
    }

    // 获取音量大小的线程
    private Runnable mGetVoiceLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick is a 100 ms sleep followed by adding 0.1 s, so mTime only approximates
            // elapsed time. About 600 ticks reach the 60 s limit, after which stop, run on the
            // handler, clears isRecording and ends the loop.
            while (isRecording) {
                try {
                    Thread.sleep(100);
                    mTime += 0.1f;
                    if (mTime >= 60) {
                        mHandler.sendEmptyMessage(STOP_DISMISS);
                    } else{
                        mHandler.sendEmptyMessage(MSG_VOICE_CHANGED);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private static final int MSG_AUDIO_PREPARED = 0x110;
    private static final int MSG_VOICE_CHANGED = 0x111;
    private static final int MSG_DIALOG_DISMISS = 0x112;
    private static final int STOP_DISMISS = 0X1112;
    private Boolean isShow = true;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the button, and every dialog and state change runs there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Dropping a pending delayed dismiss left by an earlier too-short attempt keeps it
                // from closing the new dialog.
                case MSG_AUDIO_PREPARED:
                    // 显示应该是在audio end ，prepared以后
                    mHandler.removeMessages(MSG_DIALOG_DISMISS);
                    mDialogManager.showRecordingDialog();
                    isRecording = true;
                    new Thread(mGetVoiceLevelRunnable).start();
                    break;
                case MSG_VOICE_CHANGED:
                    // isShow, which is true only in the recording state, is passed along with the
                    // level.
                    mDialogManager.updateVoiceLevel(mAudioManager.getVoiceLevel(7),isShow);
                    break;
                case MSG_DIALOG_DISMISS:
                    mDialogManager.dismissDialog();
                    break;
                // Reaching the limit stops and reports the take; stop clears mReady, so the
                // finger's later release only resets.
                case STOP_DISMISS:
                    ToastUtils.makeToastShort("语音最长录制60s");
                    stop();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private  AudioFinishRecorderCallBack finishRecorderCallBack;


    public void setFinishRecorderCallBack(AudioFinishRecorderCallBack listener) {
        finishRecorderCallBack = listener;
    }

    /**
     * 录音完成后的回调
     *
     */
    public interface AudioFinishRecorderCallBack {
        void onFinish(float seconds, String filePath);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The button shows the recording look at once, before any recording has started.
                changeState(STATE_RECORDING);
                break;
            case MotionEvent.ACTION_MOVE:
                // Cancel tracking applies only once recording is running.
                if (isRecording) {
                    if (wantToCancel(x, y)) {
                        changeState(STATE_CANCEL);
                    } else {
                        changeState(STATE_RECORDING);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mReady) {
                    reset();
                    return super.onTouchEvent(event);
                }
                // Example: a release at mTime 0.5 is too short, so the take is discarded and the
                // dialog closes after one second. The same happens when the long press fired but
                // preparation has not finished.
                if (!isRecording || mTime < 0.6f) {
                    mDialogManager.tooShort();
                    mAudioManager.cancel();
                    mHandler.sendEmptyMessageDelayed(MSG_DIALOG_DISMISS, 1000);
                } else if (mCurrentState == STATE_RECORDING) {
                    stop();
                } else if (mCurrentState == STATE_CANCEL) {
                    mDialogManager.dismissDialog();
                    mAudioManager.cancel();
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                mDialogManager.dismissDialog();
                mAudioManager.cancel();
                reset();
                break;
        }

        return super.onTouchEvent(event);
    }

    private void stop() {
        mDialogManager.dismissDialog();
        mAudioManager.release();
        if (finishRecorderCallBack != null) {
            // mTime is read here before reset zeroes it.
            finishRecorderCallBack.onFinish(mTime, mAudioManager.getCurrentFilePath());
        }

        reset();
    }

    /**
     * 恢复标志位以及状态
     *
     */
    private void reset() {

        isRecording = false;
        mTime = 0;
        mReady = false;
        changeState(STATE_NORMAL);
    }

    // 判断或是允许canael
    private boolean wantToCancel(int x, int y) {
        // Example: for a 100 px tall button, y from -50 to 150 keeps recording and y 160 cancels,
        // while x must stay within the width.
        return x < 0 || x > getWidth() || y < -DISTANCE_Y_CANCEL || y > getHeight()
                + DISTANCE_Y_CANCEL;
    }

    private void changeState(int state) {
        if (mCurrentState != state) {
            mCurrentState = state;
            switch (state) {
                case STATE_NORMAL:
                    setBackgroundResource(R.drawable.shape_white_no);
                    setText("按住说话");
                    isShow = false;
                    break;
                case STATE_RECORDING:
                    setBackgroundResource(R.drawable.shape_grey_yes);
                    setText("松开结束");
                    // On ACTION_DOWN isRecording is still false, so the dialog is left alone until
                    // recording has begun.
                    if (isRecording) {
                        mDialogManager.recording();
                    }
                    isShow = true;
                    break;
                case STATE_CANCEL:
                    setBackgroundResource(R.drawable.shape_grey_yes);
                    mDialogManager.wantToCancel();
                    setText("松开手指，取消发送");
                    isShow = false;
                    break;
            }
        }
    }
}
