/*
 * Callbacks for a file download: progress with amount done and total size, then either the
 * finished file or an error message.
 */
package com.zennerex.check.network.myokhttp.response;

import java.io.File;

public abstract class DownloadResponseHandler {
    public abstract void onFinish(File downloadFile);

    /**
     * 下载进度
     *
     * @param progress   下载进度
     * @param total      文件总大小
     */
    public abstract void onProgress(long progress, long total);

    public abstract void onFailure(String error_msg);

}
