/*
 * Tests registration, from the code request to the finished form. CODE sends a verification code
 * to the typed mobile and starts a countdown on its button. The form then moves from a first step
 * (code and name) to a second (password, serial and lens numbers) before REGISTER sends all six
 * fields. Each non-zero register status needs its own toast. The QR button goes through
 * PermissionsActivity to CaptureActivity. The tests also feed a synthetic camera frame to
 * CaptureActivity.decode and check PermissionsActivity's result codes.
 */
package com.zennerex.check.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends RobolectricCase {

    private static final String CODE = "/app2/getyzm.shtml", REGISTER = "/app2/register_new/register";
    private RegisterActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the latest toast right after the click, so it only suits toasts shown synchronously,
     * such as the empty-field checks.
     */
    private String click(int id) {
        activity.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * For toasts caused by network replies, which come later; polls until the latest toast equals
     * text.
     */
    private static void toast(final String text) {
        await(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void codeCountdownThenTwoStepsRegister() {
        answer(CODE, "{\"status\":0}");
        answer(REGISTER, "{\"status\":0}");
        open();
        Button getCode = (Button) activity.findViewById(R.id.get_verify_code);
        type(R.id.tel_num, "13900000000");
        getCode.performClick();
        assertEquals("13900000000", params(request(CODE)).get("mobile"));
        toast("验证码已发送，请检查手机");
        // After the code is sent, the button stays unclickable while the countdown runs.
        assertFalse(getCode.isClickable());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // After 10 s the label shows 19 or 20 seconds left; the regex accepts either, to allow for
        // where the tick falls.
        assertTrue(getCode.getText().toString().matches("获取验证码(19|20)秒"));
        // By 31 s in total the countdown has ended, and the button shows its plain label and can
        // be clicked again.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());

        View first = activity.findViewById(R.id.first_register_layout);
        View second = activity.findViewById(R.id.second_register_layout);
        // The phone is filled, so the first step asks next for the code, then for the name; only
        // with both does it switch layouts.
        assertEquals("请输入验证码", click(R.id.next_step));
        type(R.id.ed_verify_code, "1234");
        assertEquals("请输入姓名", click(R.id.next_step));
        type(R.id.ed_name, "王五");
        click(R.id.next_step);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        // In the second step only the password is checked before sending; serial and lens numbers
        // can be anything typed.
        assertEquals("请输入密码", click(R.id.register));
        type(R.id.serial_num, "JK100001");
        type(R.id.lens_num, "ZX2023001");
        type(R.id.password, "secret");
        click(R.id.register);
        // The one register request carries the fields of both steps.
        Map<String, String> sent = params(request(REGISTER));
        assertEquals("13900000000", sent.get("mobile"));
        assertEquals("1234", sent.get("yzm"));
        assertEquals("王五", sent.get("username"));
        assertEquals("secret", sent.get("password"));
        assertEquals("JK100001", sent.get("jiankongyiId"));
        assertEquals("ZX2023001", sent.get("bianhao"));
        toast("注册成功");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredMobileAndEmptyFieldsRefused() {
        // Status 1 from the code endpoint means the mobile is taken; the countdown must not start.
        answer(CODE, "{\"status\":1}");
        open();
        // Both the code button and the next-step button check the mobile first.
        assertEquals("请输入手机号码", click(R.id.get_verify_code));
        assertEquals("请输入手机号码", click(R.id.next_step));
        type(R.id.tel_num, "13900000000");
        click(R.id.get_verify_code);
        toast("手机号已注册");
        Button getCode = (Button) activity.findViewById(R.id.get_verify_code);
        assertTrue(getCode.isClickable());
        assertEquals("获取验证码", getCode.getText().toString());
    }

    @Test
    public void eachRegisterStatusHasItsToast() {
        // A one-element array, so the anonymous Responder sees each new status set in the loop.
        final int[] status = {0};
        answer(REGISTER, new Responder() {
            @Override
            public MockResponse respond(RecordedRequest request) {
                return new MockResponse().setBody("{\"status\":" + status[0] + "}");
            }
        });
        open();
        // Only the password is typed, and that is enough for the request to be sent.
        type(R.id.password, "secret");
        String[] toasts = {"验证码错误", "监控仪序列号错误", "监控仪序列号已被使用", "镜片编号错误",
                "手机号已被使用", "密码不能为空", "用户名不能为空", "手机号不正确", "注册失败"};
        // Status i + 1 must show toasts[i]; for example, status 4 shows the fourth text, and no
        // status here finishes the activity.
        for (int i = 0; i < toasts.length; i++) {
            status[0] = i + 1;
            click(R.id.register);
            request(REGISTER);
            toast(toasts[i]);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void qrButtonAsksPermissionsThenScansSerial() {
        open();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.qr_code).performClick();
        // Without camera permissions, the QR button first starts the permission screen for a
        // result.
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        // Result 0 from the permission screen is followed straight away by the scanner.
        shadow.receiveResult(ask, 0, null); // granted
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Result code 161 with a qr_scan_result extra puts the scanned text into the serial field.
        shadow.receiveResult(scan, 161, new Intent().putExtra("qr_scan_result", "JK100001"));
        assertEquals("JK100001", ((EditText) activity.findViewById(R.id.serial_num)).getText().toString());

        // with the permissions given, the button opens the scanner at once
        shadowOf(activity.getApplication()).grantPermissions(RegisterActivity.PERMISSIONS);
        activity.findViewById(R.id.qr_code).performClick();
        // This scanner start is read with getNextStartedActivity, not the ForResult variant used
        // above.
        assertEquals(CaptureActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        // Replaying result 1 for the earlier permission request finishes the register screen.
        shadow.receiveResult(ask, 1, null); // denied leaves the screen
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureDecodesQrFrame() throws Exception {
        // Builds an NV21 frame: a w×h luma plane followed by w×h/2 chroma bytes; for 240×180 that
        // is 43200 + 21600 = 64800 bytes.
        int w = 240, h = 180;
        BitMatrix matrix = new QRCodeWriter().encode("JK100001", BarcodeFormat.QR_CODE, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 leaves the chroma neutral; only the luma plane written below carries the code.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Dark QR modules become luma 0 and light ones 255, at row-major index y * w + x.
                nv21[y * w + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        assertEquals("JK100001", CaptureActivity.decode(nv21, w, h));
        Arrays.fill(nv21, (byte) 255);
        // An all-white frame holds no code, so decode gives null rather than throwing.
        assertNull(CaptureActivity.decode(nv21, w, h));
    }

    @Test
    public void permissionsScreenReturnsGrantedOrDenied() {
        String[] camera = {Manifest.permission.CAMERA};
        // The permissions to ask for come in the "permissions" extra, and the activity requests
        // them during setup.
        Intent start = new Intent().putExtra("permissions", camera);
        PermissionsActivity denied = Robolectric.buildActivity(PermissionsActivity.class, start).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // A grant result of -1 (PERMISSION_DENIED) must give result code 1, and 0
        // (PERMISSION_GRANTED) result code 0; either way the screen finishes.
        denied.onRequestPermissionsResult(0, camera, new int[]{-1});
        assertEquals(1, shadowOf(denied).getResultCode());
        assertTrue(denied.isFinishing());

        PermissionsActivity granted = Robolectric.buildActivity(PermissionsActivity.class, start).setup().get();
        granted.onRequestPermissionsResult(0, camera, new int[]{0});
        assertEquals(0, shadowOf(granted).getResultCode());
        assertTrue(granted.isFinishing());
    }
}
