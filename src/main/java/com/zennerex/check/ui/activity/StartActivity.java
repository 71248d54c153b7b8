/*
 * Splash screen that waits two seconds, then routes either to the main screen or to login. When
 * the stored userId is anything but -1, it copies every saved profile field into a new UserInfo,
 * hands it to UserInfoManager and opens MainActivity. With no stored user it opens LoginActivity.
 * Either way the splash finishes itself so Back does not return to it.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.UserInfo;
import com.zennerex.check.utils.UserInfoManager;

public class StartActivity extends BaseActivity{
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * the delayed runnable runs on the main looper and may start activities directly.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second launch into an existing task closes this extra instance at once, leaving the
        // running screens in place instead of restarting the flow.
        if (!this.isTaskRoot()) {
            finish();
        } else {
            setContentView(R.layout.activity_start);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserInfo userInfo = new UserInfo();
                    // -1 is both the default for a missing key and the value written on logout, so
                    // either case counts as logged out.
                    userInfo.setUserId(App.loginMessage.getInt("userId", -1));
                    if (userInfo.getUserId() != -1) {
                        // Missing string keys fall back to "", sex to -1, birthday to -1 and the
                        // two flags to 0.
                        userInfo.setBianhao(App.loginMessage.getString("bianhao", ""));
                        userInfo.setJiankongyiId(App.loginMessage.getString("jiankongyiId", ""));
                        userInfo.setHeadImage(App.loginMessage.getString("headImage", ""));
                        userInfo.setMobile(App.loginMessage.getString("mobile", ""));
                        userInfo.setUsername(App.loginMessage.getString("username", ""));
                        userInfo.setSex(App.loginMessage.getInt("sex", -1));
                        userInfo.setLensType(App.loginMessage.getString("lensType", ""));
                        userInfo.setBirthday(App.loginMessage.getLong("birthday", -1));
                        userInfo.setYpdname(App.loginMessage.getString("ypdname", ""));
                        userInfo.setYpdtel(App.loginMessage.getString("ypdtel", ""));
                        userInfo.setYzm(App.loginMessage.getString("yzm", ""));
                        userInfo.setOpenid(App.loginMessage.getString("openid", ""));
                        userInfo.setIsSetBianhao(App.loginMessage.getInt("isSetBianhao", 0));
                        userInfo.setIsSetEquipment(App.loginMessage.getInt("isSetEquipment", 0));
                        UserInfoManager.getInstance().setUserInfo(userInfo);
                        startActivity(new Intent(StartActivity.this, MainActivity.class));
                    } else {
                        startActivity(new Intent(StartActivity.this, LoginActivity.class));
                    }
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Left before the 2 seconds (Back): no screen opens after it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
