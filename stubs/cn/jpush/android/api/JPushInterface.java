/*
 * Stand-in for JPush's cn.jpush.android.api.JPushInterface (JPush Android SDK), a library not served
 * here. A plain stand-in with only what the app's code uses: MainActivity's setDebugMode, init and
 * setAliasAndTags, and the action and extra names the push receiver reads.
 *
 * There is no push service to connect to: in a run, a push is the broadcast the service would
 * deliver, i.e. an Intent with action ACTION_MESSAGE_RECEIVED and the message's JSON extras under
 * EXTRA_EXTRA, sent to the app's push receiver.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class JPushInterface {

    /** Action of the broadcast carrying a custom message. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** Extra of that broadcast holding the message's extras as a JSON string. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String TAG = "JPushInterface";

    private static boolean debugMode;
    // the alias this device was registered under (the service would push to it)
    private static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d(TAG, "init: no push service here; pushes arrive as " + ACTION_MESSAGE_RECEIVED);
        }
    }

    /**
     * Keeps the alias, then tells the callback (if any) on the main thread, with 0 (success).
     */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        JPushInterface.alias = alias;
        if (debugMode) {
            Log.d(TAG, "alias " + alias + ", tags " + tags);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, alias, tags);
                }
            });
        }
    }
}
