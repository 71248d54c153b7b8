/*
 * Runs a two-page phone registration: the first page takes phone number, SMS code and name, and
 * the second takes password, lens number and monitor serial number, with only one page visible at
 * a time. Requesting a code disables the button and calls the server. On success a 30-second
 * TimeCount counts down on the button and re-enables it when it ends. Tapping the QR image opens
 * CaptureActivity, first routing through PermissionsActivity if permissions are missing on Android
 * 6+, and a returned scan fills the serial field. Register posts all six fields and turns the
 * reply's status into a message, closing the screen only on status 0.
 */
package com.zennerex.check.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.PermissionsChecker;
import com.zennerex.check.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Request code for the scanner. onActivityResult does not match on it; it reacts to the
     * RESULT_SCAN result code instead.
     */
    private static final int REQUEST_CODE_CAMERA = 0x01;
    /**
     * Request code for PermissionsActivity, matched in onActivityResult to either launch the
     * scanner or close the screen.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Result code that onActivityResult treats as a finished scan carrying "qr_scan_result",
     * whatever the request code was.
     */
    private static final int RESULT_SCAN = 161;
    /**
     * Checked before scanning only on API 23 and above, where runtime permissions exist.
     */
    static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    private PermissionsChecker mPermissionsChecker; // 权限检测器
    /**
     * Before the second page is shown, telNum, verifyCode and name must be non-empty. Register
     * requires only password; lensNum and serialNum are sent as typed, empty or not.
     */
    private EditText telNum, verifyCode, name, lensNum, serialNum, password;

    private Button getVerifyCode;
    private Button nextStep;
    private Button register, gotoFirst;
    private LinearLayout firstLayout, secondLayout;
    private ImageView qrCode;
    /**
     * Created once in initData and reused for every code request; start() on a CountDownTimer
     * restarts the full countdown.
     */
    private TimeCount time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Order matters: initData attaches listeners to, and the timer updates, views that
        // initView has just looked up.
        initView();
        initData();
    }

    private void initView() {
        firstLayout = findViewById(R.id.first_register_layout);
        secondLayout = findViewById(R.id.second_register_layout);
        // Starts on the first page; the key handler and gotoFirst switch between the two layouts
        // by visibility only, so typed values survive.
        secondLayout.setVisibility(View.GONE);
        telNum = findViewById(R.id.tel_num);
        verifyCode = findViewById(R.id.ed_verify_code);
        getVerifyCode = findViewById(R.id.get_verify_code);
        name = findViewById(R.id.ed_name);
        nextStep = findViewById(R.id.next_step);
        serialNum = findViewById(R.id.serial_num);
        qrCode = findViewById(R.id.qr_code);
        lensNum = findViewById(R.id.lens_num);
        password = findViewById(R.id.password);
        gotoFirst = findViewById(R.id.goto_first);
        register = findViewById(R.id.register);
    }

    private void initData() {
        mPermissionsChecker = new PermissionsChecker(this);

        getVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(telNum.getText().toString())) {
                    ToastUtils.makeToastShort("请输入手机号码");
                } else {
                    getVerifyCode(telNum.getText().toString());
                    // Disabled as soon as the request is sent so repeated taps cannot fire
                    // duplicate requests. Every failure branch re-enables it; after a success only
                    // TimeCount.onFinish does.
                    getVerifyCode.setClickable(false);
                }
            }
        });

        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(telNum.getText().toString())) {
                    ToastUtils.makeToastShort("请输入手机号码");
                } else if (TextUtils.isEmpty(verifyCode.getText().toString())) {
                    ToastUtils.makeToastShort("请输入验证码");
                } else if (TextUtils.isEmpty(name.getText().toString())) {
                    ToastUtils.makeToastShort("请输入姓名");
                } else {
                    // Only an emptiness check; the code itself is judged by the server when
                    // register() runs and comes back as status 1 if wrong.
                    firstLayout.setVisibility(View.GONE);
                    secondLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        gotoFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstLayout.setVisibility(View.VISIBLE);
                secondLayout.setVisibility(View.GONE);
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(password.getText().toString())) {
                    ToastUtils.makeToastShort("请输入密码");
                } else {
                    register();
                }
            }
        });

        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 permissions are granted at install, so the scanner opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 缺少权限时, 进入权限配置页面
                    if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
                        startPermissionsActivity();
                    } else {
                        Intent intent = new Intent(RegisterActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CAMERA);
                    }
                } else {
                    Intent intent = new Intent(RegisterActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                }
            }
        });
        // 30000 ms total with 1000 ms ticks. onTick shows whole seconds by integer division, e.g.
        // 12800 ms left shows "12秒".
        time = new TimeCount(30000, 1000);
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    private void getVerifyCode(String telNum) {
        // Every path of both callbacks dismisses this dialog, so it cannot stay on screen after a
        // reply or error.
        LoadingDialogUtils.showProgress(this, "获取验证码");
        Map<String, String> params = new HashMap<>();
        params.put("mobile", telNum);
        MyOkHttp.getInstance().get(this, "http://app.example:88/app2/getyzm.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                LoadingDialogUtils.dismiss();
                // A missing or non-numeric "status" reads as -1 and falls into the generic "send
                // failed" branch.
                int status = response.optInt("status", -1);
                if (status == 0) {
                    // The button stays unclickable while the countdown runs; status 1 means the
                    // number is already registered.
                    time.start();
                    ToastUtils.makeToastShort("验证码已发送，请检查手机");
                } else if (status == 1) {
                    getVerifyCode.setClickable(true);
                    ToastUtils.makeToastShort("手机号已注册");
                } else {
                    getVerifyCode.setClickable(true);
                    ToastUtils.makeToastShort("验证码发送失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + error_msg);
                getVerifyCode.setClickable(true);
                ToastUtils.makeToastShort("验证码发送失败" + error_msg);
            }
        });
    }

    private void register() {
        LoadingDialogUtils.showProgress(this, "正在注册");
        Map<String, String> params = new HashMap<>();
        // Field values are read now, at tap time. Server names: "yzm" is the SMS code,
        // "jiankongyiId" the serial number, "bianhao" the lens number.
        params.put("mobile", telNum.getText().toString());
        params.put("yzm", verifyCode.getText().toString());
        params.put("username", name.getText().toString());
        params.put("password", password.getText().toString());
        params.put("jiankongyiId", serialNum.getText().toString());
        params.put("bianhao", lensNum.getText().toString());
        MyOkHttp.getInstance().post(this, "http://api.example/app2/register_new/register", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                LoadingDialogUtils.dismiss();
                // Same -1 default as above; the reply then reaches the final "registration failed"
                // branch.
                int status = response.optInt("status", -1);
                // Only status 0 finishes the activity. Statuses 1–8 each name one server-side
                // rejection (code, serial, lens number, phone or empty fields), and the user stays
                // on the second page to correct it.
                if (status == 0) {
                    ToastUtils.makeToastShort("注册成功");
                    finish();
                } else if (status == 1) {
                    ToastUtils.makeToastShort("验证码错误");
                } else if (status == 2) {
                    ToastUtils.makeToastShort("监控仪序列号错误");
                } else if (status == 3) {
                    ToastUtils.makeToastShort("监控仪序列号已被使用");
                } else if (status == 4) {
                    ToastUtils.makeToastShort("镜片编号错误");
                } else if (status == 5) {
                    ToastUtils.makeToastShort("手机号已被使用");
                } else if (status == 6) {
                    ToastUtils.makeToastShort("密码不能为空");
                } else if (status == 7) {
                    ToastUtils.makeToastShort("用户名不能为空");
                } else if (status == 8) {
                    ToastUtils.makeToastShort("手机号不正确");
                } else {
                    ToastUtils.makeToastShort("注册失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("注册失败" + error_msg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tested before the request code, so any child returning RESULT_SCAN fills serialNum. The
        // toast shows the raw scan text even when empty; the field is left unchanged then.
        if (resultCode == RESULT_SCAN) {
            String scanResult = data.getExtras().getString("qr_scan_result");
            if (!TextUtils.isEmpty(scanResult)) {
                serialNum.setText(scanResult);
            }
            ToastUtils.makeToastShort(scanResult);
        }
        if (requestCode == REQUEST_CODE) { //权限请求返回
            // Denied permissions close the whole registration screen; granted ones go straight to
            // the scanner without another tap.
            if (resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
                finish();
            } else if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                Intent intent = new Intent(RegisterActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back on the second page returns to the first instead of leaving. Both branches
                // return true so the default back handling does not also run.
                if (secondLayout.getVisibility() == View.VISIBLE) {
                    secondLayout.setVisibility(View.GONE);
                    firstLayout.setVisibility(View.VISIBLE);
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
        // Stops further ticks so the timer does not keep updating the button after the activity is
        // destroyed.
        time.cancel();
        super.onDestroy();
    }

    /**
     * Inner, non-static class so its callbacks can reach the enclosing activity's getVerifyCode
     * button.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Restores the original label, clickability and white text once the countdown ends.
            getVerifyCode.setText("获取验证码");
            getVerifyCode.setClickable(true);
            getVerifyCode.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Grey text marks the button as waiting; clickability was already turned off when the
            // request was sent.
            getVerifyCode.setTextColor(Color.parseColor("#a5a5a5"));
            getVerifyCode.setText("获取验证码" + millisUntilFinished / 1000 + "秒");
        }
    }
}
