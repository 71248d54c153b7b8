/*
 * Stand-in for Umeng share's com.umeng.socialize.utils.DeviceConfig (Umeng social share SDK), a
 * library not served here. A plain stand-in with only what the app's code uses: the static
 * application context, set by UMShareAPI.get (ReviewRecordActivity reads it).
 */
package com.umeng.socialize.utils;

import android.content.Context;

public class DeviceConfig {
    public static Context context;
}
