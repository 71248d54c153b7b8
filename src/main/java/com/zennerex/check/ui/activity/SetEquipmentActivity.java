/*
 * Binds a corneal monitor serial number to the logged-in user, either typed in or filled in from a
 * QR scan. Tapping the QR image starts the scanner directly, or on Android 6.0 and above first
 * sends the user through PermissionsActivity when storage or camera permission is missing.
 * onActivityResult handles both the permission result and the scan result, which fills the serial
 * field. Confirm posts the serial; status 0 saves it to the login preferences and the in-memory
 * user info and then closes the screen.
 */
package com.zennerex.check.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.PermissionsChecker;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetEquipmentActivity extends BaseActivity {

    private static final String TAG = SetEquipmentActivity.class.getSimpleName();
    private TitleBar titleBar;
    private ImageView qrCode;
    private EditText serialNum;
    private Button confirm;
    /**
     * REQUEST_CODE marks the permission screen's result, and REQUEST_CODE_CAMERA marks the scanner
     * launch.
     */
    private static final int REQUEST_CODE = 0;// 请求码
    private static final int REQUEST_CODE_CAMERA = 1;
    /**
     * onActivityResult compares this result code to detect a scan result, whatever the request
     * code.
     */
    private static final int RESULT_SCAN = 161;// 返回码
    private PermissionsChecker mPermissionsChecker; // 权限检测器
    // 所需的全部权限
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_equipment);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_set_equipment);
        qrCode = findViewById(R.id.qr_code);
        serialNum = findViewById(R.id.serial_num);
        confirm = findViewById(R.id.confirm);
    }

    private void initData() {
        mPermissionsChecker = new PermissionsChecker(this);
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("绑定角膜监控仪", null);
        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23, so older devices skip the check and
                // open the scanner straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
                    startPermissionsActivity();
                } else {
                    Intent intent = new Intent(SetEquipmentActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_CAMERA);
                }

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is refused here; the server validates the serial itself.
                if (TextUtils.isEmpty(serialNum.getText().toString())) {
                    ToastUtils.makeToastShort("请输入角膜监控仪序列号");
                } else {
                    setEquipment();
                }
            }
        });
    }

    /**
     * Shows a progress dialog, which both handlers dismiss, and posts userId and the serial as
     * jiankongyiId.
     */
    private void setEquipment() {
        LoadingDialogUtils.showProgress(this, "正在绑定");
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("jiankongyiId", serialNum.getText().toString());
        MyOkHttp.getInstance().post(this, "http://api.example/app2/register_new/setEquipment", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, final JSONObject response) {
                        LogUtils.v(TAG, statusCode + " " + response);
                        LoadingDialogUtils.dismiss();
                        final int status = response.optInt("status", -1);
                        // Status 0 binds the device; 1 to 4 each have their own message; any other
                        // value, including -1 for a missing status, shows nothing and keeps the
                        // screen open.
                        if (status == 0) {
                            ToastUtils.makeToastShort("绑定成功");
                            SharedPreferences.Editor editor = App.loginMessage.edit();
                            editor.putString("jiankongyiId", serialNum.getText().toString());
                            editor.commit();
                            UserInfoManager.getInstance().getUserInfo().setIsSetEquipment(1);
                            // The serial is read from the field again, so the stored value is the
                            // field's content when the reply arrives.
                            UserInfoManager.getInstance().getUserInfo().setJiankongyiId(serialNum.getText().toString());
                            finish();
                        } else if (status == 1) {
                            ToastUtils.makeToastShort("绑定失败");
                        } else if (status == 2) {
                            ToastUtils.makeToastShort("监控仪序列号错误");
                        } else if (status == 3) {
                            ToastUtils.makeToastShort("监控仪序列号已被使用");
                        } else if (status == 4) {
                            ToastUtils.makeToastShort("当前用户已绑定角膜监控仪，请重新登录！");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        LoadingDialogUtils.dismiss();
                        LogUtils.v(TAG, statusCode + " " + error_msg);
                        ToastUtils.makeToastShort("绑定失败" + error_msg);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan result is checked by result code alone, before and separately from the
        // permission branch below.
        if (resultCode == RESULT_SCAN) {// 扫描成功后调取
            Bundle extras = data.getExtras();
            String qr_scan_result = extras.getString("qr_scan_result");// 扫描结果
            // An empty scan result leaves the field as it was, but the toast below still runs with
            // that empty value.
            if (!TextUtils.isEmpty(qr_scan_result)) {
                serialNum.setText(qr_scan_result);
            }
            ToastUtils.makeToastShort(qr_scan_result);
        }
        // A denied result closes the whole screen; a granted result opens the scanner that the
        // click handler would have opened.
        if (requestCode == REQUEST_CODE) {
            // 拒绝时, 关闭页面, 缺少主要权限, 无法运行
            if (resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
                finish();
            } else if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {//允许后调取
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * REQUEST_CODE ties the permission screen's answer to the branch in onActivityResult.
     */
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }
}
