/*
 * Binds a lens number to the logged-in user. The user types the number and confirms; an empty
 * entry is refused locally, and anything else is posted to the server with the user id. A status 0
 * reply stores the number, together with the three fields the server returns, both in the shared
 * login preferences and in the in-memory user info, and then closes the screen. Statuses 1 to 3
 * each show their own message and keep the screen open.
 */
package com.zennerex.check.ui.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetBianhaoActivity extends BaseActivity {

    private static final String TAG = SetBianhaoActivity.class.getSimpleName();
    private TitleBar titleBar;
    private EditText lensNum;
    private Button confirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_bianhao);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_set_bianhao);
        lensNum = findViewById(R.id.lens_num);
        confirm = findViewById(R.id.confirm);
    }

    private void initData() {
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");
        titleBar.setTvTitle("绑定镜片编号", null);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty only rejects an empty string, so input made of spaces still
                // goes to the server.
                if (TextUtils.isEmpty(lensNum.getText().toString())) {
                    ToastUtils.makeToastShort("请输入镜片编号");
                } else {
                    setLensNum();
                }
            }
        });
    }

    /**
     * Shows a progress dialog, which both handlers dismiss, and posts userId and the typed
     * bianhao.
     */
    private void setLensNum() {
        LoadingDialogUtils.showProgress(this, "正在绑定");
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("bianhao", lensNum.getText().toString());
        MyOkHttp.getInstance().post(this, "http://api.example/app2/register_new/setBianhao", params,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, final JSONObject response) {
                        LogUtils.v(TAG, statusCode + " " + response);
                        LoadingDialogUtils.dismiss();
                        final int status = response.optInt("status", -1);
                        if (status == 0) {
                            ToastUtils.makeToastShort("绑定成功");
                            // optString returns an empty string for a missing key, so absent
                            // fields are stored as empty rather than null.
                            String ypdtel = response.optString("ypdtel");
                            String ypdname = response.optString("ypdname");
                            String lensType = response .optString("lensType");
                            // The number is read again from the field here rather than from the
                            // request, so the field's content at reply time is what gets stored.
                            SharedPreferences.Editor editor = App.loginMessage.edit();
                            editor.putString("bianhao", lensNum.getText().toString());
                            editor.putString("ypdtel", ypdtel);
                            editor.putString("ypdname", ypdname);
                            editor.putString("lensType", lensType);
                            // commit writes the preferences synchronously, so they are saved
                            // before the in-memory user info is updated and the activity finishes.
                            editor.commit();
                            UserInfoManager.getInstance().getUserInfo().setIsSetBianhao(1);
                            UserInfoManager.getInstance().getUserInfo().setYpdtel(ypdtel);
                            UserInfoManager.getInstance().getUserInfo().setYpdname(ypdname);
                            UserInfoManager.getInstance().getUserInfo().setLensType(lensType);
                            UserInfoManager.getInstance().getUserInfo().setBianhao(lensNum.getText().toString());
                            finish();
                        } else if (status == 1) {
                            ToastUtils.makeToastShort("绑定失败");
                        } else if (status == 2) {
                            ToastUtils.makeToastShort("镜片编号不正确");
                        } else if (status == 3) {
                            ToastUtils.makeToastShort("当前用户已绑定镜片，请重新登录！");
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
}
