/*
 * Turns a picked Uri into a path of a readable local file. For file: Uris the path is returned as
 * is. For content: Uris, the MediaStore DATA column is tried first, and the content is copied into
 * FileUtils' folder when that yields no readable file. A null Uri or any other scheme gives null.
 */
package com.zennerex.check.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uri 转文件路径
 */
public class UriUtils {

    /**
     * file: 取其路径；content: 取媒体库的文件路径，取不到或不可读时把内容复制到应用文件夹
     *
     * @return 文件路径，失败时为 null
     */
    public static String formatUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String path = null;
        // isDocumentUri needs KITKAT, so older devices always take the plain query below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // document id "image:42" -> the MediaStore row 42 of that media type
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            Uri mediaUri = null;
            if ("image".equals(split[0])) {
                mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // Other document types, or an id with no colon, leave path null and go straight to
            // copying.
            if (mediaUri != null && split.length > 1) {
                path = getDataColumn(context, mediaUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        } else {
            // A plain content Uri is asked for its own DATA column.
            path = getDataColumn(context, uri, null, null);
        }
        // A DATA value is used only if this process can read that file. An empty value, a missing
        // file or a denied read all lead to the copy.
        if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
            return path;
        }
        return copyToAppFolder(context, uri);
    }

    // the DATA (file path) column of the first matching row, or null
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Any exception, such as a provider without a DATA column, is logged and ends in null,
            // which sends formatUri to the copy.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // copies the content into FileUtils' folder under its display name (with an extension from its type)
    private static String copyToAppFolder(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is the only projected column, DISPLAY_NAME.
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            // Without a display name, a time-based name is used.
            name = "file_" + System.currentTimeMillis();
        }
        // getName drops any directory part of the display name, so "a/b.jpg" becomes "b.jpg" and
        // the copy stays inside the folder.
        name = new File(name).getName();
        // Only a name with no dot at all gets an extension from the MIME type. Example: "photo" of
        // type image/jpeg becomes "photo.jpg".
        if (name.lastIndexOf('.') < 0) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        // A file of the same name already in the folder is overwritten.
        File file = new File(FileUtils.getPath(), name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            // A null stream returns before the output file is opened, so nothing is written.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The path is returned only after the whole stream was copied. An IOException returns
            // null, though bytes already written stay on disk.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Each stream closes in its own try, so a failure closing the input still closes the
            // output.
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
