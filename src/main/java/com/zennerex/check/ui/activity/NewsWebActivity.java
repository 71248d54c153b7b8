/*
 * Shows a news article in a web view and lets the user favourite or share it, keeping the
 * on-screen counts in step with the server. onCreate reads the article url, id, favourite flag,
 * counts and share metadata from the intent, and stops early when the url is empty. One onClick
 * handles the title-bar buttons and the four share targets in the popup. Favouriting goes through
 * addFav; sharing runs share on a worker thread, and the share SDK's onResult callback then calls
 * updateShareResult. After each successful server update, the counts and icons change locally and
 * an Event carrying the news id is posted on the default EventBus.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.Event;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.ShowImageWebView;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.PopupUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UserInfoManager;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NewsWebActivity extends BaseActivity implements View.OnClickListener, UMShareListener {

    private static final String TAG = NewsWebActivity.class.getSimpleName();
    private ShowImageWebView webView;
    private String url;
    private TitleBar titleBar;
    /**
     * isCollection uses 0 to mean the article is currently favourited: initView shows the filled
     * icon for 0, and addFav's success path turns 0 into an un-favourite.
     */
    private int newsId, isCollection, collectionNum, shareNum;
    private String pictureUrlStr, descriptionStr, title;
    private PopupUtils popupShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        url = getIntent().getStringExtra("url");
        newsId = getIntent().getIntExtra("id", 0);
        isCollection = getIntent().getIntExtra("isCollection", 0);
        collectionNum = getIntent().getIntExtra("collectionNum", 0);
        shareNum = getIntent().getIntExtra("shareNum", 0);
        pictureUrlStr = getIntent().getStringExtra("pictureUrlStr");
        title = getIntent().getStringExtra("title");
        descriptionStr = getIntent().getStringExtra("descriptionStr");
        // With no url, initView and initData are skipped, so webView and titleBar stay null; the
        // guard in onKeyDown depends on this.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.makeToastShort("获取文章id失败");
            finish();
        } else {
            initView();
            initData();
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_web);
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");
        // The share button's text shows shareNum; updateShareResult later replaces only this text.
        titleBar.setRbRight(R.mipmap.share, this, "" + shareNum, 1);
        if (isCollection == 0) {
            titleBar.setRbRightTwo(R.mipmap.collection_yes, this, "" + collectionNum);
        } else {
            titleBar.setRbRightTwo(R.mipmap.collection_no, this, "" + collectionNum);
        }
        webView = findViewById(R.id.webView_web);
        // The popup content is inflated without a parent, and its four share targets send their
        // clicks to this activity's onClick.
        View views = LayoutInflater.from(this).inflate(R.layout.pop_share_layout, null);
        views.findViewById(R.id.tv_weChat_web).setOnClickListener(this);
        views.findViewById(R.id.tv_wxcircle_web).setOnClickListener(this);
        views.findViewById(R.id.tv_qq_web).setOnClickListener(this);
        views.findViewById(R.id.tv_qZone_web).setOnClickListener(this);
        popupShare = new PopupUtils(this, views);
    }

    private void initData() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 the loading dialog is opened only when none is already showing,
                // because this callback fires many times while a page loads.
                if (newProgress < 100) {
                    if (!LoadingDialogUtils.showing()) {
                        LoadingDialogUtils.showProgress(NewsWebActivity.this, "正在加载");
                    }
                } else {
                    if (LoadingDialogUtils.showing())
                        LoadingDialogUtils.dismiss();
                    // The image-click hook and HTML parsing run on every report of 100, so they
                    // are applied again after the web view navigates to another page.
                    webView.setImageClickListener();
                    webView.parseHTML(view);
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_left_titleBar:
                finish();
                break;
            case R.id.rb_right_titleBar:
                popupShare.show(v, 3);
                break;
            case R.id.rb_right_two_titleBar:
                // The request sends "1" when the flag is 0 and "0" otherwise. The flag flips only
                // in the success callback, so taps made before a response arrives send the same
                // value again.
                if (isCollection == 0) {
                    addFav("1");
                } else {
                    addFav("0");
                }
                break;
            case R.id.tv_qZone_web:
                share(SHARE_MEDIA.QZONE);
                popupShare.dismiss();
                break;
            case R.id.tv_qq_web:
                share(SHARE_MEDIA.QQ);
                popupShare.dismiss();
                break;
            case R.id.tv_weChat_web:
                share(SHARE_MEDIA.WEIXIN);
                popupShare.dismiss();
                break;
            case R.id.tv_wxcircle_web:
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                popupShare.dismiss();
                break;
        }
    }

    private void share(final SHARE_MEDIA media) {
        // Downloading the thumbnail opens a network stream, which Android forbids on the main
        // thread, so the whole share setup runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    URL pictureUrl = new URL(pictureUrlStr);
                    InputStream inputStream = pictureUrl.openStream();
                    BufferedInputStream bis = new BufferedInputStream(inputStream);
                    bitmap = BitmapFactory.decodeStream(bis);
                    bis.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                }
                // The launcher icon becomes the thumbnail when pictureUrlStr is null or malformed,
                // the download fails, or decodeStream returns null for unreadable data, so the
                // share always has an image.
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // The shared link is the same url loaded in the web view; the title and
                // description come from the intent extras.
                UMWeb web = new UMWeb(url);
                web.setTitle(title);
                web.setDescription(descriptionStr);
                web.setThumb(new UMImage(NewsWebActivity.this, bitmap));
                // The activity is registered as the share callback, so onResult, onError and
                // onCancel below receive the outcome.
                new ShareAction(NewsWebActivity.this).withMedia(web).setPlatform(media)
                        .setCallback(NewsWebActivity.this).share();
            }
        }).start();
    }

    private void addFav(String optType) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("optType", optType);
        params.put("newsId", String.valueOf(newsId));
        MyOkHttp.getInstance().post(this, "http://app-server.example:88/app2/patient/addFav.shtml",
                params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        LogUtils.v(TAG, statusCode + " " + response);
                        // Only status "0" changes local state. For example, with the flag at 0 and
                        // a count of 5, success shows 4, switches to the empty icon, sets the flag
                        // to 1 and posts Event code 4. From flag 1 and a count of 4, success goes
                        // back to 5 with code 3.
                        if ("0".equals(response.optString("status"))) {
                            if (isCollection == 0) {
                                // The count is never lowered below zero, even if the intent
                                // supplied 0 for an article marked as favourited.
                                if (collectionNum > 0) {
                                    collectionNum--;
                                }
                                titleBar.setRbRightTwo(R.mipmap.collection_no, NewsWebActivity.this,
                                        "" + collectionNum);
                                isCollection = 1;
                                ToastUtils.makeToastShort("取消收藏");
                                EventBus.getDefault().post(new Event(4, newsId));
                            } else {
                                collectionNum++;
                                titleBar.setRbRightTwo(R.mipmap.collection_yes, NewsWebActivity.this,
                                        "" + collectionNum);
                                isCollection = 0;
                                ToastUtils.makeToastShort("收藏成功");
                                EventBus.getDefault().post(new Event(3, newsId));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        LogUtils.v(TAG, statusCode + " " + error_msg);
                        ToastUtils.makeToastShort("设置失败，请查看网络");
                    }
                });
    }

    private void updateShareResult() {
        Map<String, String> params = new HashMap<>();
        params.put("newsId", String.valueOf(newsId));
        MyOkHttp.getInstance().post(this, "http://app-server.example:88/app2/patient/share.shtml",
                params, new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        LogUtils.v(TAG, statusCode + " " + response);
                        if ("0".equals(response.optString("status"))) {
                            // On success the count is raised by one. For example, 7 becomes 8 on
                            // the title bar, and an Event with code 2 and the news id is posted.
                            shareNum++;
                            titleBar.setRbRightText(String.valueOf(shareNum));
                            EventBus.getDefault().post(new Event(2, newsId));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        LogUtils.v(TAG, statusCode + " " + error_msg);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the default handling, every activity result is forwarded to the share SDK.
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 分享回调方法
         */
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // webView is only set up when a url was passed in
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            // Back first moves through the web view's own history and consumes the key; only when
            // that history is empty does the default handling close the activity.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        // A successful share shows a toast and reports the share to the server; the visible count
        // rises only if that report succeeds.
        ToastUtils.makeToastShort("分享成功");
        updateShareResult();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        // The message is chosen by target alone: the two WEIXIN targets show one not-installed
        // toast, QQ and QZONE show the other, and the throwable itself is only logged.
        if (SHARE_MEDIA.WEIXIN == share_media || SHARE_MEDIA.WEIXIN_CIRCLE == share_media) {
            ToastUtils.makeToastShort("微信未安装");
        }
        if (SHARE_MEDIA.QQ == share_media || SHARE_MEDIA.QZONE == share_media) {
            ToastUtils.makeToastShort("QQ未安装");
        }
        LogUtils.e("------", "--throwable---" + throwable);
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {

    }

    @Override
    protected void onDestroy() {
        // No extra cleanup is done here beyond the default teardown.
        super.onDestroy();
    }
}
