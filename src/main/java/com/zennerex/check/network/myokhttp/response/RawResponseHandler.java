/*
 * Response callback that gets the status code and the response as a String; progress reports are
 * ignored.
 */
package com.zennerex.check.network.myokhttp.response;

/**
 * @Description: 获取响应String数据
 */
public abstract class RawResponseHandler implements IResponseHandler {

    public abstract void onSuccess(int statusCode, String response);

    @Override
    public void onProgress(long progress, long total) {

    }
}
