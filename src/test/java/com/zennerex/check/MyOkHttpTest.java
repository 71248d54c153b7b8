/*
 * Checks how the MyOkHttp singleton reports JSON GETs to a JsonResponseHandler, with the mock
 * backend answering by path. get records each callback as one string: whether it ran on the main
 * looper's thread, the outcome and the status code. A single list assertion therefore covers both
 * threading and result. The first test waits for each callback before sending the next, so the
 * list keeps request order. The second cancels by context while the response is held back and
 * expects no callback at all.
 */
package com.zennerex.check;

import android.app.Activity;
import android.os.Looper;

import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;

public class MyOkHttpTest extends RobolectricCase {

    /**
     * The same activity is passed to get and to cancel; the second test relies on cancel matching
     * calls by it.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).get();
    private final List<String> calls = new ArrayList<>();

    /** Each callback as "<on main thread> <outcome> <status code>". */
    private void get(String path) {
        MyOkHttp.getInstance().get(context, "http://api.example" + path, null, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // optInt gives 0 when status is absent, so a success without it would record "true
                // 0 200".
                calls.add((Looper.myLooper() == Looper.getMainLooper()) + " " + response.optInt("status") + " " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                calls.add((Looper.myLooper() == Looper.getMainLooper()) + " failure " + statusCode);
            }
        });
    }

    @Test
    public void callbacksOnMainThreadAndNonObjectOrHttpErrorFail() {
        answer("/ok", "{\"status\":3}");
        answer("/array", "[{\"status\":3}]");
        answer("/error", request -> new MockResponse().setResponseCode(500).setBody("{\"status\":3}"));
        get("/ok");
        await(() -> calls.size() == 1);
        get("/array");
        await(() -> calls.size() == 2);
        get("/error");
        await(() -> calls.size() == 3);
        // A JSON array at 200 and a 500 with a valid object body both count as failures; the array
        // case reaches onFailure with 200.
        assertEquals(Arrays.asList("true 3 200", "true failure 200", "true failure 500"), calls);
    }

    @Test
    public void cancelledCallCallsBackNothing() {
        answer("/slow", request -> new MockResponse().setBody("{\"status\":0}").setHeadersDelay(400, TimeUnit.MILLISECONDS));
        get("/slow");
        // Waiting for the request first means the call is already sent and waiting on the delayed
        // headers when it is cancelled.
        request("/slow");
        MyOkHttp.getInstance().cancel(context);
        // 1200 ms is three times the 400 ms header delay, long enough for a response to arrive and
        // be delivered had the cancel not taken hold.
        long end = System.currentTimeMillis() + 1200;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(0, calls.size());
    }
}
