/*
 * Converts dp to pixels with a given context's density, and reads the screen width and height in
 * pixels from the application's display metrics, so the size methods need no context.
 */
package com.zennerex.check.utils;

import android.content.Context;

import com.zennerex.check.app.App;

/**
 * 屏幕尺寸工具类
 */
public class DisplayUtils {

    /**
     * dp 转 px
     */
    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, giving 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidth() {
        return App.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度(px)
     */
    public static int getScreenHeight() {
        return App.getApplication().getResources().getDisplayMetrics().heightPixels;
    }
}
