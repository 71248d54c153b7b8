/*
 * Stand-in for Umeng share's com.umeng.socialize.UMShareListener (Umeng social share SDK), a library
 * not served here. A plain stand-in with only what the app's code uses.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Told how a share went; ShareAction calls it on the main thread.
 */
public interface UMShareListener {
    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable throwable);

    void onCancel(SHARE_MEDIA platform);
}
