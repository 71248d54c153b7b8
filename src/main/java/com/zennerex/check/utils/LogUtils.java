/*
 * Forwards verbose and error messages to android.util.Log under the caller's tag.
 */
package com.zennerex.check.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
