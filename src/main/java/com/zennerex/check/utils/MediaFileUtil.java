/*
 * Classifies a path as an image or a video by its file extension alone, matched case-insensitively
 * against two fixed sets; the file itself is never read.
 */
package com.zennerex.check.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 根据文件后缀判断媒体文件类型
 */
public class MediaFileUtil {

    private static final Set<String> IMAGE_TYPES = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> VIDEO_TYPES = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "3gpp", "3g2", "mkv", "webm", "avi", "mov", "m4v", "wmv", "flv", "mpg", "mpeg", "ts"));

    public static boolean isImageFileType(String path) {
        return IMAGE_TYPES.contains(extension(path));
    }

    public static boolean isVideoFileType(String path) {
        return VIDEO_TYPES.contains(extension(path));
    }

    // lower-case extension of the last path segment, "" when there is none
    private static String extension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last segment is searched for a dot: "/a/clip.MP4" gives "mp4", while
        // "/a.b/file" gives "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Locale.US keeps the lowercasing independent of the device locale.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
