/*
 * Robolectric tests of binding a lens number and a monitor serial, and of the order screen's dial
 * button. Each test logs in, sets the server reply for a path with answer, and drives activities
 * by clicks and fed-back results. It then checks the request read back with request and params,
 * the toast shown, the stored login data, and freshly built screens. bind is the shared path for
 * both bindings and every refusal status.
 */
package com.zennerex.check;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zennerex.check.app.App;
import com.zennerex.check.ui.activity.CaptureActivity;
import com.zennerex.check.ui.activity.EquipmentInfoActivity;
import com.zennerex.check.ui.activity.OrderInfoActivity;
import com.zennerex.check.ui.activity.PermissionsActivity;
import com.zennerex.check.ui.activity.SetBianhaoActivity;
import com.zennerex.check.ui.activity.SetEquipmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order info and its dial, binding a lens number, binding a monitor. */
public class BindingTest extends RobolectricCase {

    /**
     * These are the request paths of the two binding endpoints; replies are set on and requests
     * read from them.
     */
    private static final String LENS = "/app2/register_new/setBianhao";
    private static final String MONITOR = "/app2/register_new/setEquipment";

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the value, taps confirm and waits for the toast that answers the status. */
    private static String bind(Activity activity, int field, String key, String value, String path, String answer) {
        ((EditText) activity.findViewById(field)).setText(value);
        // The reply is set before the click, because the request goes out on confirm.
        answer(path, answer);
        // Clearing old toasts makes the wait below end on this binding's toast, not on an earlier
        // one.
        ShadowToast.reset();
        activity.findViewById(R.id.confirm).performClick();
        Map<String, String> sent = params(request(path));
        // The logged-in user's id is expected to be sent as "1", beside the typed value under the
        // given key.
        assertEquals("1", sent.get("userId"));
        assertEquals(value, sent.get(key));
        await(new Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** What order info shows is checked after a binding below. */
    @Test
    public void orderInfoDialsTheOpticianOncePermitted() {
        logIn();
        OrderInfoActivity activity = Robolectric.buildActivity(OrderInfoActivity.class).setup().get();
        activity.findViewById(R.id.ypd_phone_num).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), ask.intent.getComponent().getClassName());
        // Result code 1 is taken as a refusal, which only gives a toast and starts no dial.
        shadowOf(activity).receiveResult(ask.intent, 1, null);
        assertEquals("未获取权限，无法拨打电话", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask.intent).setup().get();
        // The result code comes from PermissionsActivity actually run with CALL_PHONE granted, so
        // the test does not hard-code the success code.
        shadowOf(activity).receiveResult(ask.intent, shadowOf(permissions).getResultCode(), null);
        // With permission, the started intent is a dial to the optician's number, not a direct
        // call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02088886666", dial.getDataString());
    }

    @Test
    public void lensNumberBindsAndFillsTheOrderInfo() {
        // An empty stored number makes the screen start unbound.
        logIn().setBianhao("");
        SetBianhaoActivity activity = Robolectric.buildActivity(SetBianhaoActivity.class).setup().get();
        assertEquals("绑定成功", bind(activity, R.id.lens_num, "bianhao", "ZX2023009", LENS,
                "{\"status\":0,\"ypdtel\":\"02166667777\",\"ypdname\":\"光明眼镜\",\"lensType\":\"RGP\"}"));
        // Status 0 finishes the screen and stores the number in the login data.
        assertTrue(activity.isFinishing());
        assertEquals("ZX2023009", App.loginMessage.getString("bianhao", null));
        // A fresh OrderInfoActivity shows the number plus the optician name, phone and lens type
        // taken from the binding reply.
        OrderInfoActivity order = Robolectric.buildActivity(OrderInfoActivity.class).setup().get();
        assertEquals("ZX2023009", text(order, R.id.serial_number));
        assertEquals("光明眼镜", text(order, R.id.ypd));
        assertEquals("02166667777", text(order, R.id.ypd_phone_num));
        assertEquals("RGP", text(order, R.id.type));
    }

    @Test
    public void scannedMonitorSerialBindsAndShows() {
        // A null monitor id starts unbound. Granting camera and storage lets the QR button go
        // straight to the scanner.
        logIn().setJiankongyiId(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SetEquipmentActivity activity = Robolectric.buildActivity(SetEquipmentActivity.class).setup().get();
        activity.findViewById(R.id.qr_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan comes back as result code 161 with extra "qr_scan_result", and the activity
        // puts its value in the serial field.
        shadowOf(activity).receiveResult(scan.intent, 161, new Intent().putExtra("qr_scan_result", "JK200002"));
        assertEquals("JK200002", text(activity, R.id.serial_num));

        // The scanned serial is what is sent as jiankongyiId on confirm.
        assertEquals("绑定成功", bind(activity, R.id.serial_num, "jiankongyiId", "JK200002", MONITOR, "{\"status\":0}"));
        assertTrue(activity.isFinishing());
        assertEquals("JK200002", App.loginMessage.getString("jiankongyiId", null));
        EquipmentInfoActivity info = Robolectric.buildActivity(EquipmentInfoActivity.class).setup().get();
        assertEquals("JK200002", text(info, R.id.equipment_id));
    }

    @Test
    public void emptyInputAndEachRefusalHaveTheirToasts() {
        logIn();
        Activity lens = Robolectric.buildActivity(SetBianhaoActivity.class).setup().get();
        Activity monitor = Robolectric.buildActivity(SetEquipmentActivity.class).setup().get();
        // Confirm with an empty field only shows a prompt toast.
        lens.findViewById(R.id.confirm).performClick();
        assertEquals("请输入镜片编号", ShadowToast.getTextOfLatestToast());
        monitor.findViewById(R.id.confirm).performClick();
        assertEquals("请输入角膜监控仪序列号", ShadowToast.getTextOfLatestToast());
        String[] toasts = {"绑定失败", "镜片编号不正确", "当前用户已绑定镜片，请重新登录！",
                "绑定失败", "监控仪序列号错误", "监控仪序列号已被使用", "当前用户已绑定角膜监控仪，请重新登录！"};
        for (int i = 0; i < toasts.length; i++) {
            // Worked mapping: for i 0 to 2 the lens gets status 1, 2, 3; for i 3 to 6 the monitor
            // gets status 1, 2, 3, 4. So status 1 is "绑定失败" on both screens, and the last status
            // of each means already bound.
            String status = "{\"status\":" + (i < 3 ? i + 1 : i - 2) + "}";
            assertEquals(toasts[i], i < 3 ? bind(lens, R.id.lens_num, "bianhao", "ZX0", LENS, status)
                    : bind(monitor, R.id.serial_num, "jiankongyiId", "JK0", MONITOR, status));
        }
        // No refusal finishes either screen or stores a lens number.
        assertFalse(lens.isFinishing() || monitor.isFinishing());
        assertNull(App.loginMessage.getString("bianhao", null));
    }
}
