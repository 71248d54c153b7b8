/*
 * Stand-in for Umeng share's com.umeng.socialize.ShareAction (Umeng social share SDK), a library not
 * served here. A plain stand-in with only what the app's code uses (NewsWebActivity).
 *
 * share() hands the link to the platform's own app (WeChat for WEIXIN and WEIXIN_CIRCLE, QQ for QQ
 * and QZONE) with a plain ACTION_SEND text intent when that app is installed, and reports onResult;
 * when it is not installed it reports onError. Every callback runs on the main thread, because the
 * caller shares from a worker thread and touches views in its callbacks.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private static final String PACKAGE_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_QQ = "com.tencent.mobileqq";

    private final Activity activity;
    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                String packageName = packageOf(platform);
                if (!isInstalled(packageName)) {
                    listener.onError(platform, new Throwable(appName(platform) + "未安装"));
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(packageName);
                intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, web.getTitle() + "\n" + web.getUrl());
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // installed, but takes no shared text
                    listener.onError(platform, e);
                    return;
                }
                listener.onResult(platform);
            }
        });
    }

    private boolean isInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String packageOf(SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            return PACKAGE_WECHAT;
        }
        return PACKAGE_QQ;
    }

    private static String appName(SHARE_MEDIA platform) {
        return PACKAGE_WECHAT.equals(packageOf(platform)) ? "微信" : "QQ";
    }
}
