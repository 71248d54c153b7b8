/*
 * The page and title come from the starting intent; the back key walks the page history before it
 * closes the screen.
 */
package com.zennerex.check.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.ui.view.TitleBar;

/**
 * Shows the web page of the "url" extra under a title bar with the "title" extra.
 */
public class OtherWebActivity extends BaseActivity {

    private TitleBar titleBar;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_web);
        initView();
        initData();
    }

    private void initView() {
        titleBar = findViewById(R.id.titleBar_other_web);
        webView = findViewById(R.id.webView_other_web);
    }

    private void initData() {
        // The left button is an icon-only back arrow that closes the screen at once, whatever the
        // page history.
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, "");
        titleBar.setTvTitle(getIntent().getStringExtra("title"), null);
        webView.getSettings().setJavaScriptEnabled(true);
        // Applies only to pages that declare no charset of their own.
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // links open inside this WebView, not in a browser
        webView.setWebViewClient(new WebViewClient());
        // The url extra is loaded once, when the screen is created.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no earlier page, back falls through to the default, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
