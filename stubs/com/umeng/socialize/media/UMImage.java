/*
 * Stand-in for Umeng share's com.umeng.socialize.media.UMImage (Umeng social share SDK), a library
 * not served here. A plain stand-in with only what the app's code uses: a picture made from a Bitmap.
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    private final Bitmap bitmap;

    public UMImage(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
