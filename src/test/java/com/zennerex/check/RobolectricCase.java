package com.zennerex.check;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerex.check.model.UserInfo;
import com.zennerex.check.ui.activity.ChatActivity;
import com.zennerex.check.ui.activity.MainActivity;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.UserInfoManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's backend is a MockWebServer reached through the JVM's proxy
 * setting (every address in the app is http://host/path, answered here by path), a logged-in
 * patient, and waiting for calls that come back on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricCase {

    /** Answers one request to a path. */
    public interface Responder {
        MockResponse respond(RecordedRequest request);
    }

    /** A condition waited for by {@link #await}. */
    public interface Condition {
        boolean holds();
    }

    private static MockWebServer server;
    private static final Map<String, Responder> answers = new ConcurrentHashMap<>();
    private static final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();

    @Before
    public void startBackend() throws IOException {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request);
                    Responder responder = answers.get(pathOf(request));
                    return responder == null ? new MockResponse().setResponseCode(404)
                            : responder.respond(request);
                }
            });
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        answers.clear();
        requests.clear();
    }

    @After
    public void resetApp() {
        // screens a test leaves open are in front no more: the push receiver routes by these
        MainActivity.isForeground = false;
        ChatActivity.isForeground = false;
        LoadingDialogUtils.dismiss();
        ImageLoader.getInstance().destroy();
        UserInfoManager.getInstance().setUserInfo(null);
        // a fresh EventBus: screens left open by a test stop hearing the next test's events
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend answers every request to this path with this JSON. */
    protected static void answer(String path, final String json) {
        answer(path, new Responder() {
            @Override
            public MockResponse respond(RecordedRequest request) {
                return new MockResponse().setBody(json);
            }
        });
    }

    protected static void answer(String path, Responder responder) {
        answers.put(path, responder);
    }

    /** Waits for the app's next request to this path; the main looper runs meanwhile. */
    protected static RecordedRequest request(String path) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (RecordedRequest request : requests) {
                if (pathOf(request).equals(path)) {
                    requests.remove(request);
                    return request;
                }
            }
            idle();
        }
        fail("no request to " + path);
        return null;
    }

    /** Runs the main looper until the condition holds (the app's calls answer on it). */
    protected static void await(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The form fields, or the query's, of a request the app sent. */
    protected static Map<String, String> params(RecordedRequest request) {
        String query = request.getMethod().equals("GET") ? targetOf(request).replaceFirst("^[^?]*\\??", "")
                : request.getBody().readUtf8();
        Map<String, String> params = new HashMap<>();
        try {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"),
                            kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    /** A patient as StartActivity rebuilds one: lens and monitor bound. */
    protected static UserInfo logIn() {
        UserInfo user = new UserInfo();
        user.setUserId(1);
        user.setMobile("13800000000");
        user.setUsername("张三");
        user.setHeadImage("");
        user.setBianhao("ZX2023001");
        user.setJiankongyiId("JK100001");
        user.setYpdname("明视眼镜店");
        user.setYpdtel("02088886666");
        user.setLensType("CRT");
        user.setSex(1);
        user.setBirthday(0);
        UserInfoManager.getInstance().setUserInfo(user);
        return user;
    }

    private static String pathOf(RecordedRequest request) {
        return targetOf(request).replaceFirst("^https?://[^/]*", "").replaceFirst("\\?.*$", "");
    }

    /** The request line's target: MockWebServer's getPath() gives "/" for a proxy's absolute URL. */
    private static String targetOf(RecordedRequest request) {
        return request.getRequestLine().split(" ")[1];
    }
}
