/*
 * Drives the lens-number verification screen under Robolectric. Phone-state permission is granted
 * and a device ID is set on the shadowed TelephonyManager before the activity is built. An empty
 * input must give a toast at once. A filled input must send the number and that device ID to
 * /checkorder.jsp. The reply's encoded result must then fill the number, name and date fields once
 * the info panel becomes visible.
 */
package com.zennerex.check;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennerex.check.ui.activity.VerificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A lens number checked with the vendor. */
public class VerificationTest extends RobolectricCase {

    /**
     * Reads a view's current text as a String; the cast throws ClassCastException if the id does
     * not belong to a TextView.
     */
    private static String text(VerificationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void checkedNumberShowsNumberNameAndDate() throws Exception {
        // Both the permission and the device ID must be in place before setup, since the later
        // request is expected to carry this exact ID as imei.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("860000000000001");
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        activity.findViewById(R.id.verify).performClick();
        assertEquals("请输入镜片编号", ShadowToast.getTextOfLatestToast());

        // The result is UTF-8 URL-encoded and holds three label-and-value parts joined by <br>;
        // the asserts below expect only the values, split apart into three fields.
        answer("/checkorder.jsp", "{\"status\":0,\"result\":\""
                + URLEncoder.encode("编号：ZX2023001<br>名称：CRT 角膜塑形镜<br>日期：2023-05-01", "UTF-8") + "\"}");
        ((EditText) activity.findViewById(R.id.input)).setText("ZX2023001");
        // Unlike the first click, this one passes the empty check and goes out as a request.
        activity.findViewById(R.id.verify).performClick();
        Map<String, String> sent = params(request("/checkorder.jsp"));
        assertEquals("ZX2023001", sent.get("bianhao"));
        assertEquals("860000000000001", sent.get("imei"));
        final View info = activity.findViewById(R.id.verify_info);
        // The reply is handled asynchronously, so the fields are read only after the panel turns
        // visible.
        await(new Condition() {
            @Override
            public boolean holds() {
                return info.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("ZX2023001", text(activity, R.id.num));
        assertEquals("CRT 角膜塑形镜", text(activity, R.id.name));
        assertEquals("2023-05-01", text(activity, R.id.date));
    }
}
