package com.zennerex.check.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zennerex.check.ui.activity.ChatActivity;
import com.zennerex.check.ui.activity.MainActivity;
import com.zennerex.check.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives the push service's custom messages and hands their extras JSON, under "extras", to the
 * screen in front: a chat message ("type" "0" with a "message") to ChatActivity while it is in
 * front, anything else to MainActivity while it is in front ("0" refreshes home, "1" lights the
 * notice bell).
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = PushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            return;
        }
        String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        LogUtils.v(TAG, "custom message: " + extras);
        if (TextUtils.isEmpty(extras)) {
            return;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(extras);
        } catch (JSONException e) {
            LogUtils.e(TAG, "extras is not JSON: " + extras);
            return;
        }

        if (ChatActivity.isForeground && "0".equals(jsonObject.optString("type"))
                && jsonObject.optJSONObject("message") != null) {
            Intent msgIntent = new Intent(ChatActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(ChatActivity.KEY_EXTRAS, extras);
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        } else if (MainActivity.isForeground) {
            Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        }
    }
}
