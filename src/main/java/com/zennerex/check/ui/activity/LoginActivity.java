/*
 * A tap on the button checks both fields in order, mobile first, and only then calls login. The
 * reply's numeric "status" picks the outcome. 0 saves the profile, opens the main screen and
 * closes this one so back does not return here. 1 means a wrong mobile or password. Any other
 * value, or none, gives a generic failure. Registration and password reset are separate screens
 * opened on top of this one, so back from them returns here.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.UserInfo;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Log-in screen: mobile and password. On success it stores the profile under the keys (and with
 * the types) StartActivity reads, fills UserInfoManager and opens MainActivity.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText mobile, password;
    private Button login;
    private TextView register, forgetPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        initData();
    }

    private void initView() {
        mobile = findViewById(R.id.ed_mobile_login);
        password = findViewById(R.id.ed_password_login);
        login = findViewById(R.id.btn_login);
        register = findViewById(R.id.tv_register_login);
        forgetPassword = findViewById(R.id.tv_forget_login);
    }

    private void initData() {
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked; the text is sent as typed, spaces included, since a
                // blank-but-spaced field is not empty.
                if (TextUtils.isEmpty(mobile.getText().toString())) {
                    ToastUtils.makeToastShort("请输入手机号码");
                } else if (TextUtils.isEmpty(password.getText().toString())) {
                    ToastUtils.makeToastShort("请输入密码");
                } else {
                    login();
                }
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
            }
        });
    }

    private void login() {
        // Shown before the request; both callbacks dismiss it first, whatever the status turns out
        // to be.
        LoadingDialogUtils.showProgress(this, "正在登录");
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile.getText().toString());
        params.put("password", password.getText().toString());
        MyOkHttp.getInstance().post(this, "http://api.example/app2/register_new/login", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);
                LoadingDialogUtils.dismiss();
                // optInt also reads a number given as a string, so {"status":"0"} counts as
                // success; a missing or non-numeric status gives -1 and falls to the generic
                // failure.
                int status = response.optInt("status", -1);
                if (status == 0) {
                    // The profile is saved and the current user set before MainActivity is
                    // started.
                    saveUser(response);
                    ToastUtils.makeToastShort("登录成功");
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else if (status == 1) {
                    ToastUtils.makeToastShort("手机号或密码错误");
                } else {
                    ToastUtils.makeToastShort("登录失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LoadingDialogUtils.dismiss();
                LogUtils.v(TAG, statusCode + " " + error_msg);
                // The error text from the callback is appended to the toast as it arrives.
                ToastUtils.makeToastShort("登录失败" + error_msg);
            }
        });
    }

    /**
     * Stores the user's fields for the next start (StartActivity reads them back with the same
     * types) and makes them the current user.
     */
    private void saveUser(JSONObject response) {
        // Numeric fields fall back to -1 when missing (userId, sex, birthday), and the two isSet
        // flags fall back to 0.
        int userId = response.optInt("userId", -1);
        String bianhao = text(response, "bianhao");
        String jiankongyiId = text(response, "jiankongyiId");
        String headImage = text(response, "headImage");
        // This local mobile is the reply's value and shadows the EditText field of the same name
        // inside this method.
        String mobile = text(response, "mobile");
        String username = text(response, "username");
        int sex = response.optInt("sex", -1);
        String lensType = text(response, "lensType");
        // birthday is in seconds, the unit TimeUtils reads
        long birthday = response.optLong("birthday", -1);
        String ypdname = text(response, "ypdname");
        String ypdtel = text(response, "ypdtel");
        String yzm = text(response, "yzm");
        String openid = text(response, "openid");
        int isSetBianhao = response.optInt("isSetBianhao", 0);
        int isSetEquipment = response.optInt("isSetEquipment", 0);

        SharedPreferences.Editor editor = App.loginMessage.edit();
        editor.putInt("userId", userId);
        editor.putString("bianhao", bianhao);
        editor.putString("jiankongyiId", jiankongyiId);
        editor.putString("headImage", headImage);
        editor.putString("mobile", mobile);
        editor.putString("username", username);
        editor.putInt("sex", sex);
        editor.putString("lensType", lensType);
        editor.putLong("birthday", birthday);
        editor.putString("ypdname", ypdname);
        editor.putString("ypdtel", ypdtel);
        editor.putString("yzm", yzm);
        editor.putString("openid", openid);
        editor.putInt("isSetBianhao", isSetBianhao);
        editor.putInt("isSetEquipment", isSetEquipment);
        // commit writes synchronously, so the values are stored before the next screen opens or a
        // later start reads them.
        editor.commit();

        // The same values go to the in-memory user, field for field, so the current session
        // matches what the stored profile holds.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(userId);
        userInfo.setBianhao(bianhao);
        userInfo.setJiankongyiId(jiankongyiId);
        userInfo.setHeadImage(headImage);
        userInfo.setMobile(mobile);
        userInfo.setUsername(username);
        userInfo.setSex(sex);
        userInfo.setLensType(lensType);
        userInfo.setBirthday(birthday);
        userInfo.setYpdname(ypdname);
        userInfo.setYpdtel(ypdtel);
        userInfo.setYzm(yzm);
        userInfo.setOpenid(openid);
        userInfo.setIsSetBianhao(isSetBianhao);
        userInfo.setIsSetEquipment(isSetEquipment);
        UserInfoManager.getInstance().setUserInfo(userInfo);
    }

    /**
     * A missing or JSON-null field is "", so that the screens' isEmpty checks (no lens or monitor
     * bound yet) hold; optString alone would give "null".
     */
    private static String text(JSONObject response, String key) {
        // Non-string values come back as their text, for example 42 becomes "42".
        return response.isNull(key) ? "" : response.optString(key);
    }
}
