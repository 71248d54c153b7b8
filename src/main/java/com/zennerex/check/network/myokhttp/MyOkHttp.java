/*
 * Wraps one shared OkHttpClient to send GET, form POST, multipart upload and file download
 * requests and pass each outcome to a handler object. get, post and upload build a Request tagged
 * with the caller's Context and hand it to enqueue, which reads the whole body, picks the success
 * method from the handler's runtime type and reports everything through failure or runOnMain.
 * download has its own callback, which streams the body to a file. runOnMain checks for
 * cancellation both before it posts and again on the main thread, and this is how cancel(context)
 * silences callbacks.
 */
package com.zennerex.check.network.myokhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennerex.check.network.myokhttp.response.DownloadResponseHandler;
import com.zennerex.check.network.myokhttp.response.IResponseHandler;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.network.myokhttp.response.RawResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http client over OkHttp. Calls run on OkHttp's threads; every callback runs on the main thread.
 * Each call is tagged with the Context it was made from, so cancel(context) can stop it; a cancelled
 * call calls back nothing.
 */
public class MyOkHttp {

    /**
     * Created lazily by getInstance. Because all calls share one client, cancel can find them all
     * in one dispatcher.
     */
    private static MyOkHttp instance;

    private final OkHttpClient client;

    private MyOkHttp() {
        client = new OkHttpClient();
    }

    /**
     * synchronized so that two threads calling at the same time cannot each build a client.
     */
    public static synchronized MyOkHttp getInstance() {
        if (instance == null) {
            instance = new MyOkHttp();
        }
        return instance;
    }

    /**
     * GET with the params as the query string.
     */
    public void get(Context context, String url, Map<String, String> params, IResponseHandler responseHandler) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, and it does so on the
        // caller's thread before any handler is involved.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter percent-encodes keys and values; for example, q = "a b"
                // becomes ?q=a%20b.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // cancel compares this tag using equals, so the same Context object must be passed to
        // cancel later.
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(context)
                .get()
                .build();
        enqueue(request, responseHandler);
    }

    /**
     * POST with the params as a form.
     */
    public void post(Context context, String url, Map<String, String> params, IResponseHandler responseHandler) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The map's iteration order becomes the field order in the body, and each key
                // appears at most once.
                bodyBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .tag(context)
                .post(bodyBuilder.build())
                .build();
        enqueue(request, responseHandler);
    }

    /**
     * Multipart POST: the string params, then each file as a part named by its key.
     */
    public void upload(Context context, String url, Map<String, String> params, Map<String, File> files,
                       IResponseHandler responseHandler) {
        // FORM sets the content type to multipart/form-data, which is the type used for file
        // fields.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                // The MIME type comes from the file name's extension, so photo.jpg gives
                // image/jpeg, and an unknown extension falls back to application/octet-stream.
                RequestBody fileBody = RequestBody.create(MediaType.parse(getMimeType(file.getName())), file);
                // The part is named by the map key, and the filename sent in the part header is
                // the file's own name.
                bodyBuilder.addFormDataPart(entry.getKey(), file.getName(), fileBody);
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .tag(context)
                .post(bodyBuilder.build())
                .build();
        enqueue(request, responseHandler);
    }

    /**
     * Downloads url into fileDir/fileName, reporting progress as the bytes arrive.
     */
    public void download(Context context, String url, final String fileDir, final String fileName,
                         final DownloadResponseHandler downloadResponseHandler) {
        Request request = new Request.Builder()
                .url(url)
                .tag(context)
                .build();
        // Does not go through enqueue, because the body has to be streamed to disk rather than
        // read into a string.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                runOnMain(call, new Runnable() {
                    @Override
                    public void run() {
                        downloadResponseHandler.onFailure(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                // For a non-2xx status, the response is closed to free the connection and only the
                // status code is reported.
                if (!response.isSuccessful()) {
                    final int code = response.code();
                    response.close();
                    runOnMain(call, new Runnable() {
                        @Override
                        public void run() {
                            downloadResponseHandler.onFailure("fail status=" + code);
                        }
                    });
                    return;
                }
                final File file = new File(fileDir, fileName);
                ResponseBody body = response.body();
                // contentLength is -1 when the server sends no length, and onProgress then
                // receives -1 as the total, so no percentage can be worked out.
                final long total = body.contentLength();
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = body.byteStream();
                    // Creates or truncates the target file. If the directory does not exist this
                    // throws FileNotFoundException, an IOException, which the catch below handles.
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long current = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        current += len;
                        // Copied into a final local because the Runnable runs later while current
                        // keeps growing; after two full 8192-byte reads it posts 16384.
                        final long progress = current;
                        // Posts one main-thread callback per read, so a large file queues many
                        // progress updates.
                        runOnMain(call, new Runnable() {
                            @Override
                            public void run() {
                                downloadResponseHandler.onProgress(progress, total);
                            }
                        });
                    }
                    out.flush();
                } catch (final IOException e) {
                    // a partial file is no download
                    closeQuietly(out);
                    // The output stream is closed before the delete so the file is no longer held
                    // open; closing it again in finally does no harm.
                    file.delete();
                    runOnMain(call, new Runnable() {
                        @Override
                        public void run() {
                            downloadResponseHandler.onFailure(e.toString());
                        }
                    });
                    // The finally block still runs after this return, so the input stream and the
                    // response are closed as well.
                    return;
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                    response.close();
                }
                // Reached only when the copy finished without an exception, so onFinish receives a
                // file that was fully written and flushed.
                runOnMain(call, new Runnable() {
                    @Override
                    public void run() {
                        downloadResponseHandler.onFinish(file);
                    }
                });
            }
        });
    }

    /**
     * Cancels the queued and running calls made with this context.
     */
    public void cancel(Context context) {
        // The dispatcher returns snapshot lists, so cancelling inside the loop does not disturb
        // the iteration.
        for (Call call : client.dispatcher().queuedCalls()) {
            // Calls equals on context, so context must not be null, and calls without a tag are
            // skipped.
            if (context.equals(call.request().tag())) {
                call.cancel();
            }
        }
        // A running call's OkHttp callback can still fire after it is cancelled, which is why
        // runOnMain checks isCanceled.
        for (Call call : client.dispatcher().runningCalls()) {
            if (context.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    private void enqueue(Request request, final IResponseHandler responseHandler) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Status 0 marks a network-level failure in which no HTTP response arrived.
                failure(call, responseHandler, 0, e.toString());
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final int code = response.code();
                // A non-2xx status is reported with its real code, and its body is never read.
                if (!response.isSuccessful()) {
                    response.close();
                    failure(call, responseHandler, code, "fail status=" + code);
                    return;
                }
                final String body;
                try {
                    // string() reads the whole body into memory, and the finally block closes the
                    // response whether or not the read succeeded.
                    body = response.body().string();
                } catch (IOException e) {
                    failure(call, responseHandler, code, e.toString());
                    return;
                } finally {
                    response.close();
                }

                // The handler's class decides the parsing: a JsonResponseHandler gets a JSONObject
                // and a RawResponseHandler gets the text, while any other IResponseHandler gets no
                // success call.
                if (responseHandler instanceof JsonResponseHandler) {
                    final JSONObject json;
                    try {
                        // A body that is a JSON array or plain text fails here and is reported
                        // with the body in the message; for example, [] gives "fail parse
                        // jsonobject, body=[]".
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        failure(call, responseHandler, code, "fail parse jsonobject, body=" + body);
                        return;
                    }
                    runOnMain(call, new Runnable() {
                        @Override
                        public void run() {
                            ((JsonResponseHandler) responseHandler).onSuccess(code, json);
                        }
                    });
                } else if (responseHandler instanceof RawResponseHandler) {
                    runOnMain(call, new Runnable() {
                        @Override
                        public void run() {
                            ((RawResponseHandler) responseHandler).onSuccess(code, body);
                        }
                    });
                }
            }
        });
    }

    private void failure(Call call, final IResponseHandler responseHandler, final int statusCode, final String msg) {
        runOnMain(call, new Runnable() {
            @Override
            public void run() {
                responseHandler.onFailure(statusCode, msg);
            }
        });
    }

    /**
     * Runs the callback on the main thread unless the call was cancelled meanwhile.
     */
    private void runOnMain(final Call call, final Runnable callback) {
        // This first check avoids posting work for a call that is already cancelled.
        if (call.isCanceled()) {
            return;
        }
        // Posting to a Handler on the main looper is what moves the callback from OkHttp's thread
        // to the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel can run after the post and before this Runnable
                // executes.
                if (!call.isCanceled()) {
                    callback.run();
                }
            }
        });
    }

    private static String getMimeType(String fileName) {
        // Looks up the type only from the extension, using the JDK's file name map.
        String type = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Errors from close are ignored so that a failed close cannot hide an outcome that has already
     * been reported.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
