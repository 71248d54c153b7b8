/*
 * Shows short or long toasts through the application context, so no activity is needed; null
 * content is skipped and nothing is shown.
 */
package com.zennerex.check.utils;

import android.widget.Toast;

import com.zennerex.check.app.App;

/**
 * 吐司工具类（短时长、长时长）
 */
public class ToastUtils {

    public static void makeToastShort(final String content) {
        if (content != null) {
            Toast.makeText(App.getApplication(), content, Toast.LENGTH_SHORT).show();
        }
    }

    public static void makeToastLong(final String content) {
        if (content != null) {
            Toast.makeText(App.getApplication(), content, Toast.LENGTH_LONG).show();
        }
    }

}
