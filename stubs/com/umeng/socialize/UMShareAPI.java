/*
 * Stand-in for Umeng share's com.umeng.socialize.UMShareAPI (Umeng social share SDK), a library not
 * served here. A plain stand-in with only what the app's code uses.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.utils.DeviceConfig;

public class UMShareAPI {

    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    /**
     * The one instance; like the library, it also keeps the application context in DeviceConfig.
     */
    public static synchronized UMShareAPI get(Context context) {
        DeviceConfig.context = context.getApplicationContext();
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * The library reads the platform app's answer here. ShareAction hands the link to the platform's
     * app with a plain send intent and expects no result back, so there is nothing to read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
