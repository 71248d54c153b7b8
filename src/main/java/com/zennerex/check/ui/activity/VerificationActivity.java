/*
 * Looks up a lens number that the user types, using a remote verification service, and shows the
 * number, name and date it returns. Tapping verify first checks the input. On Android 6.0 and
 * later, it goes through PermissionsActivity if READ_PHONE_STATE is missing; otherwise toVerify
 * sends the number with the device identifier from getIMEI. If the permission is denied,
 * onActivityResult closes the screen.
 */
package com.zennerex.check.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.PermissionsChecker;
import com.zennerex.check.utils.ToastUtils;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 产品验证
 */
public class VerificationActivity extends BaseActivity {
    /**
     * Request code used to start PermissionsActivity and matched in onActivityResult.
     */
    private static final int REQUEST_CODE = 0;
    private static final String TAG = VerificationActivity.class.getSimpleName();
    private TitleBar titleBar;
    private EditText input;
    private Button verify;
    private LinearLayout verifyInfoLayout;
    private TextView nameTv;
    private TextView numTv;
    private TextView dateTv;
    private PermissionsChecker mPermissionsChecker; // 权限检测器
    /**
     * The only permission checked. getIMEI's TelephonyManager.getDeviceId call needs it.
     */
    static final String[] PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_verification);
        input = findViewById(R.id.input);
        verify = findViewById(R.id.verify);
        verifyInfoLayout = findViewById(R.id.verify_info);
        nameTv = findViewById(R.id.name);
        numTv = findViewById(R.id.num);
        dateTv = findViewById(R.id.date);
    }

    private void initData() {
        mPermissionsChecker = new PermissionsChecker(this);

        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("产品验证", null);

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected before any permission check or network call.
                if (!TextUtils.isEmpty(input.getText().toString())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPermissionsChecker.lacksPermissions
                            (PERMISSIONS)) {
                        // A granted permission does not start the lookup here; it starts on the
                        // user's next tap.
                        startPermissionsActivity();
                    } else {
                        toVerify();
                    }
                } else {
                    ToastUtils.makeToastShort("请输入镜片编号");
                }

            }
        });
    }

    private void toVerify() {
        Map<String, String> params = new HashMap<>();
        params.put("bianhao", input.getText().toString());
        params.put("imei", getIMEI(this));
        // The lens number and device identifier are sent as GET query parameters.
        MyOkHttp.getInstance().get(this, "http://203.0.113.10:85/checkorder.jsp", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                try {
                    // The status is compared as a string, and only "0" counts as success.
                    if ("0".equals(response.optString("status"))) {
                        String result = response.optString("result");
                        if (!TextUtils.isEmpty(result)) {
                            verifyInfoLayout.setVisibility(View.VISIBLE);
                            // The result is URL-decoded as UTF-8 and split on "<br>". The first
                            // three pieces fill the number, name and date fields, in that order.
                            // Each field gets the text after the first full-width colon, so
                            // "X：123" becomes "123". A piece with no colon is kept whole, because
                            // indexOf returns -1 and adding 1 gives 0.
                            List<String> list = Arrays.asList(URLDecoder.decode(result, "UTF-8").split("<br>"));
                            numTv.setText(list.get(0).substring(list.get(0).indexOf("：") + 1));
                            nameTv.setText(list.get(1).substring(list.get(1).indexOf("：") + 1));
                            dateTv.setText(list.get(2).substring(list.get(2).indexOf("：") + 1));


                        } else
                            ToastUtils.makeToastShort("验证失败");
                    } else {
                        ToastUtils.makeToastShort("验证失败");
                    }
                } catch (Exception e) {
                    ToastUtils.makeToastShort("验证失败");
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("验证失败，请查看网络");
            }
        });
    }


    /**
     * 启动权限检查界面
     */
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a denial is handled, and it closes the screen.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish();
        }
    }

    /**
     * Returns the telephony device ID when it is not null. Otherwise it falls back to ANDROID_ID,
     * and a SecurityException, thrown when the phone-state permission is missing, takes the same
     * fallback.
     */
    public String getIMEI(Context context) {
        String id = "";
        try {
            TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context
                    .TELEPHONY_SERVICE);
            if (mTelephony.getDeviceId() != null) {
                id = mTelephony.getDeviceId();
            } else {
                id = Settings.Secure.getString
                        (context.getApplicationContext().getContentResolver(), Settings
                                .Secure.ANDROID_ID);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return id;
    }

}
