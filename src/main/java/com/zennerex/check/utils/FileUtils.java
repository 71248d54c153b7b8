/*
 * Resolves the app's single file folder and builds names, checks, copies, renames and deletions on
 * top of it. getPath picks the app-specific external files directory, or the internal files
 * directory when the external one is unavailable, creating it when missing; the name-based methods
 * all go through it. getDataSize formats byte counts for display.
 */
package com.zennerex.check.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zennerex.check.app.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 文件工具类：应用的所有文件(下载、录音、拍照、缓存)放在同一个文件夹
 */
public class FileUtils {

    /**
     * 应用的文件夹(外部私有目录，没有时用内部目录)，不以 "/" 结尾
     */
    public static String getPath() {
        Context context = App.getApplication();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 文件名对应的本地路径
     */
    public static String fileName(String name) {
        return getPath() + "/" + name;
    }

    /**
     * 文件夹中存在该文件时返回它，否则返回 null
     */
    public static File isExists(String name) {
        File file = new File(fileName(name));
        // Directories with that name do not count, since only isFile passes.
        return file.isFile() ? file : null;
    }

    /**
     * 文件大小的显示形式，如 "512B"、"12.3KB"、"1.2MB"
     */
    public static String getDataSize(long size) {
        DecimalFormat format = new DecimalFormat("0.0");
        // Example boundaries: 1023 gives "1023B", 1024 gives "1.0KB", 1536 gives "1.5KB", 1048576
        // gives "1.0MB". DecimalFormat uses the default locale's decimal separator.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024f) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / 1024f / 1024f) + "MB";
        }
        return format.format(size / 1024f / 1024f / 1024f) + "GB";
    }

    /**
     * 以新文件名保存到应用文件夹：文件夹里的文件直接改名，其他位置的文件(如相册里的)复制过来
     */
    public static boolean renameFile(File file, String newName) {
        File dest = new File(getPath(), newName);
        // Already in the folder under that name: nothing to do.
        if (dest.getAbsolutePath().equals(file.getAbsolutePath())) {
            return true;
        }
        // A file directly in the folder is moved by renaming; any other file is copied and the
        // original stays where it was.
        if (new File(getPath()).equals(file.getParentFile())) {
            return file.renameTo(dest);
        }
        return copyFile(file.getAbsolutePath(), dest.getAbsolutePath());
    }

    /**
     * 删除文件夹下的所有文件
     *
     * @param filePath       路径
     * @param deleteThisPath 是否同时删除该路径本身
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        // listFiles is null for a plain file or an unreadable folder, so only the path itself may
        // be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                // Recursion empties each subfolder and then deletes it.
                deleteFolderFile(child.getAbsolutePath(), true);
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }

    /**
     * 复制文件
     */
    public static boolean copyFile(String oldPath, String newPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(oldPath);
            // An existing file at newPath is overwritten; on an IOException partway, what was
            // written so far stays.
            out = new FileOutputStream(newPath);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other.
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 路径的最后一段
     */
    public static String getLastString(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned; a trailing slash
        // gives "".
        return path.substring(path.lastIndexOf("/") + 1);
    }
}
