package com.zennerex.check.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennerex.check.R;

/**
 * Dialog showing the progress of the app update download.
 */
public class ApkDownloadView extends Dialog {

    private final ProgressBar progressBar;
    private final TextView tvPercent;

    public ApkDownloadView(Context context, String title) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.apk_download_view);
        ((TextView) findViewById(R.id.tv_title_apk_download)).setText(title);
        progressBar = findViewById(R.id.pb_apk_download);
        tvPercent = findViewById(R.id.tv_percent_apk_download);
    }

    /**
     * @param percent 0..100
     */
    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        tvPercent.setText(percent + "%");
    }
}
