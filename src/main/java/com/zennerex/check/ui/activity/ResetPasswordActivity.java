/*
 * Resets a password in two steps: the first page takes phone number and new password, and the
 * second holds a NumberInputView for the SMS code. Tapping Next requests a code, switches pages,
 * focuses the code input and, the first time only, creates and starts a 30-second TimeCount shown
 * in timeTextView. Tapping that text asks for another code and restarts the countdown. When
 * NumberInputView hands a code to its listener, resetPassword sends phone, code and new password,
 * and the screen closes on status 0.
 */
package com.zennerex.check.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.NumberInputView;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {
    private static final String TAG = ResetPasswordActivity.class.getSimpleName();
    private NumberInputView inputVerifyview;
    private EditText telNum, password;
    private LinearLayout firstStepLayout;
    private RelativeLayout secondStepLayout;
    private Button nextStep;
    private TextView timeTextView;

    private TimeCount time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initView();
        initData();
    }

    private void initView() {
        firstStepLayout = findViewById(R.id.first_step_layout);
        secondStepLayout = findViewById(R.id.second_step_layout);
        secondStepLayout.setVisibility(View.GONE);
        telNum = findViewById(R.id.tel_num);
        password = findViewById(R.id.user_password);
        nextStep = findViewById(R.id.btn_next_step);
        inputVerifyview = findViewById(R.id.input_view);
        timeTextView = findViewById(R.id.time);
    }

    private void initData() {
        // The reset request is started only from this callback; the second page has no submit
        // button.
        inputVerifyview.setInputListener(new NumberInputView.INumCountListener() {
            @Override
            public void getInputNum(String code) {
                resetPassword(code);
            }
        });
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(telNum.getText().toString())) {
                    ToastUtils.makeToastShort("请输入手机号");
                } else if (TextUtils.isEmpty(password.getText().toString())) {
                    ToastUtils.makeToastShort("请输入密码");
                } else {
                    // The code is requested and the page switched without waiting for the reply,
                    // so the second page appears even if sending fails; the outcome is shown only
                    // as a toast.
                    verifyCode();
                    firstStepLayout.setVisibility(View.GONE);
                    secondStepLayout.setVisibility(View.VISIBLE);
                    // Making the input focusable and requesting focus lets the user type the code
                    // right away without tapping it.
                    inputVerifyview.setFocusable(true);
                    inputVerifyview.setFocusableInTouchMode(true);
                    inputVerifyview.requestFocus();
                    // The timer is made and started on the first Next only. Going back and tapping
                    // Next again neither resends a timer start nor resets the running countdown,
                    // although verifyCode() still fires each time.
                    if (time == null) {
                        time = new TimeCount(30000, 1000);
                        time.start();
                    }
                }
            }
        });

        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting resets the countdown to the full 30 s. onTick then makes the text
                // unclickable again until onFinish.
                verifyCode();
                time.start();
            }
        });
    }

    private void verifyCode() {
        // Unlike resetPassword, no progress dialog is shown, so nothing needs dismissing in either
        // callback.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", telNum.getText().toString());
        MyOkHttp.getInstance().get(this, "http://app.example:88/app2/getyzm/forgetpwd", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                int status = response.optInt("status", -1);
                if (status == 0) {
                    ToastUtils.makeToastShort("验证码已发送到手机");
                } else if (status == 1) {
                    ToastUtils.makeToastShort("手机号码已注册");
                } else {
                    ToastUtils.makeToastShort("发送失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("发送失败" + error_msg);
            }
        });
    }

    private void resetPassword(String verifyCode) {
        LoadingDialogUtils.showProgress(this, "正在重置密码");
        Map<String, String> params = new HashMap<>();
        // Phone and password are read from the first page at the moment the code arrives, so edits
        // made after going back are used.
        params.put("mobile", telNum.getText().toString());
        params.put("yzm", verifyCode);
        params.put("pwd", password.getText().toString());
        MyOkHttp.getInstance().get(this, "http://app.example:88/app2/patient/forgetPwd.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + response);
                // 0 closes the screen and 1 reports a failed change. Every other value, including
                // the -1 default for a missing status, is shown as a wrong code.
                int status = response.optInt("status", -1);
                if (status == 0) {
                    ToastUtils.makeToastShort("密码修改成功");
                    finish();
                } else if (status == 1) {
                    ToastUtils.makeToastShort("密码修改失败");
                } else {
                    ToastUtils.makeToastShort("验证码错误");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("密码修改失败" + error_msg);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back from the code page returns to the first page and keeps the typed values;
                // both branches consume the key by returning true.
                if (secondStepLayout.getVisibility() == View.VISIBLE) {
                    secondStepLayout.setVisibility(View.GONE);
                    firstStepLayout.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
                result = true;
            }
            break;
            default: {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // The timer only exists after the first Next, so leaving from the first page without it
        // must not dereference null.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * Inner class so its callbacks can update the enclosing activity's timeTextView.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Restores the label, re-enables tapping for a resend and switches to the accent
            // color.
            timeTextView.setText("获取验证码");
            timeTextView.setClickable(true);
            timeTextView.setTextColor(Color.parseColor("#149F75"));
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            timeTextView.setTextColor(Color.parseColor("#a5a5a5"));
            // Set on every tick, about once a second, so the text stays unclickable for the whole
            // countdown even after a restart from a click.
            timeTextView.setClickable(false);
            timeTextView.setText("获取验证码" + millisUntilFinished / 1000 + "秒");
        }
    }
}
