package com.zennerex.check.network.myokhttp.response;

/**
 * @Description: 请求响应数据类型接口
 */
public interface IResponseHandler {

    void onFailure(int statusCode, String error_msg);

    /**
     * 上传进度
     *
     * @param progress   上传进度
     * @param total      文件总大小
     */
    void onProgress(long progress, long total);
}
