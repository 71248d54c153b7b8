/*
 * Builds the settings screen: views are looked up first, then each row gets a click handler, so
 * initView must run before initData or the listeners would be set on null fields. The help and
 * about rows open the web screen with a title and a url extra, and the feedback row opens its own
 * screen. Cache clearing runs on a worker thread and reports back on the UI thread. Logging out
 * writes userId -1 to the stored login data, which is the value StartActivity reads as no saved
 * user, and then opens the login screen.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.FileUtils;
import com.zennerex.check.utils.ToastUtils;

public class SettingActivity extends BaseActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();
    private TitleBar titleBar;
    private RelativeLayout helpLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout cleanCacheLayout;
    private RelativeLayout quitLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Order matters: initData dereferences the fields that initView fills.
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_setting);
        helpLayout = findViewById(R.id.help_layout);
        feedbackLayout = findViewById(R.id.feedback_layout);
        aboutLayout = findViewById(R.id.about_layout);
        cleanCacheLayout = findViewById(R.id.clean_cache_layout);
        quitLayout = findViewById(R.id.quit_layout);
    }

    private void initData() {
        // The back button only finishes this screen, returning to whatever activity started it.
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");

        titleBar.setTvTitle("设置", null);

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the help and about rows reuse OtherWebActivity and differ only in the
                // "title" and "url" extras they pass.
                Intent intent = new Intent(SettingActivity.this, OtherWebActivity.class);
                intent.putExtra("title", "帮助");
                intent.putExtra("url", "http://check.example:88/app2/patient/getHelp.shtml");
                startActivity(intent);
            }
        });


        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, OtherWebActivity.class);
                intent.putExtra("title", "关于示例科技");
                intent.putExtra("url", "http://check.example:88/app2/patient/getDescription.shtml?id=3"); //关于页面的id：3
                startActivity(intent);
            }
        });

        cleanCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept off the click thread because deleting a folder tree can block long enough
                // to freeze the UI.
                deleteCacheFile();
            }
        });
        quitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only userId is reset; the other stored fields stay, but StartActivity ignores
                // them once userId is -1.
                SharedPreferences.Editor editor = App.loginMessage.edit();
                editor.putInt("userId",-1);
                // commit writes synchronously, so the cleared userId is saved before any other
                // screen is opened.
                editor.commit();
                finishAllActivity();
                // Login is started after the other activities are finished.
                Intent exitIntent=new Intent(SettingActivity.this,LoginActivity.class);
                startActivity(exitIntent);
            }
        });
    }

    private void deleteCacheFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFolderFile(FileUtils.getPath(), true);
                // The toast is posted back to the main thread because UI calls cannot be made from
                // the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.makeToastShort("删除成功");
                    }
                });
            }
        }).start();
    }
}
