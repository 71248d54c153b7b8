/*
 * Response callback that gets the status code and a JSONObject on success; upload progress reports
 * are ignored by default.
 */
package com.zennerex.check.network.myokhttp.response;

import org.json.JSONObject;

/**
 * @Description: 获取响应Json数据
 */
public abstract class JsonResponseHandler implements IResponseHandler {

    public abstract void onSuccess(int statusCode, JSONObject response);

    @Override
    public void onProgress(long progress, long total) {

    }
}
