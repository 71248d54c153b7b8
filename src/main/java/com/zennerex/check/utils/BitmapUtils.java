/*
 * Decodes an image file downsampled by a power of two so that it fits within the screen's pixel
 * size, reading only the bounds first and then decoding once with the chosen sample size.
 */
package com.zennerex.check.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具类
 */
public class BitmapUtils {

    /**
     * 读取本地图片，按屏幕大小缩小采样(避免大图占用过多内存)
     *
     * @param path 图片路径
     * @return 图片，无法解码时为 null
     */
    public static Bitmap bitmapSD(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled in; no pixels are
        // decoded.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int screenWidth = DisplayUtils.getScreenWidth();
        int screenHeight = DisplayUtils.getScreenHeight();
        int sampleSize = 1;
        // Example: 4000x3000 on a 1080x1920 screen tries 2 (2000 too wide), then 4 (1000x750
        // fits), so 4.
        while (options.outWidth / sampleSize > screenWidth || options.outHeight / sampleSize > screenHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
