/*
 * Drives the password-reset screen through both steps against the mocked backend. askCode checks
 * the toast for each empty field, then waits for the code request and its success toast before
 * returning the code-entry view. The tests type a code there and check the reset form the backend
 * receives and the screen's reaction to status 0 or 2. Both answers must be registered before
 * askCode, because the code request goes out inside it.
 */
package com.zennerex.check.ui.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ResetPasswordActivityTest extends RobolectricCase {

    private static final String CODE = "/app2/getyzm/forgetpwd", RESET = "/app2/patient/forgetPwd.shtml";

    /**
     * Runs the main looper until the latest toast is exactly this text; these toasts appear only
     * once a backend answer is handled, so an assertion made right after the request would still
     * see the earlier toast.
     */
    private static void toast(final String text) {
        await(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private ResetPasswordActivity activity;

    /** Empty fields refused, then mobile and new password ask for the code; returns the code boxes' view. */
    private ViewGroup askCode() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the first click.
        activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        activity.findViewById(R.id.btn_next_step).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.tel_num)).setText("13900000000");
        activity.findViewById(R.id.btn_next_step).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.user_password)).setText("newpass");
        activity.findViewById(R.id.btn_next_step).performClick();
        assertEquals("13900000000", params(request(CODE)).get("mobile"));
        toast("验证码已发送到手机");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.second_step_layout).getVisibility());
        return (ViewGroup) activity.findViewById(R.id.input_view);
    }

    @Test
    public void codeInBoxesChangesPassword() {
        answer(CODE, "{\"status\":0}");
        answer(RESET, "{\"status\":0}");
        ViewGroup input = askCode();
        // Child 1 of the input view is the EditText that takes the digits and child 0 the row of
        // boxes that shows them one by one: after 4, 7, 1, box 1 holds "7" and box 3 is still
        // empty.
        EditText typing = (EditText) input.getChildAt(1);
        typing.append("4");
        typing.append("7");
        typing.append("1");
        ViewGroup boxes = (ViewGroup) input.getChildAt(0);
        assertEquals("7", ((TextView) boxes.getChildAt(1)).getText().toString());
        assertEquals("", ((TextView) boxes.getChildAt(3)).getText().toString());
        typing.append("9");
        assertEquals("9", ((TextView) boxes.getChildAt(3)).getText().toString());
        // The fourth digit completes the code; the form must carry the mobile and password from
        // step one, with the code joined as "4719".
        Map<String, String> sent = params(request(RESET));
        assertEquals("13900000000", sent.get("mobile"));
        assertEquals("4719", sent.get("yzm"));
        assertEquals("newpass", sent.get("pwd"));
        toast("密码修改成功");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCodeGetsToast() {
        answer(CODE, "{\"status\":0}");
        answer(RESET, "{\"status\":2}");
        ((EditText) askCode().getChildAt(1)).setText("0000");
        request(RESET);
        toast("验证码错误");
        assertFalse(activity.isFinishing());
        // after the countdown a tap asks for a new code
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        activity.findViewById(R.id.time).performClick();
        assertEquals("13900000000", params(request(CODE)).get("mobile"));
    }
}
