/*
 * Tests the login screen, from typed fields to stored profile. open builds the activity and fills
 * mobile and password, and a canned reply for the login path decides the outcome. A success must
 * send both fields, show its toast, start MainActivity, finish the login screen, and leave the
 * user's values in App.loginMessage and UserInfoManager. Empty fields and a failed status must
 * only give toasts. The two links start their screens directly.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.widget.EditText;

import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;
import com.zennerex.check.app.App;
import com.zennerex.check.model.UserInfo;
import com.zennerex.check.utils.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends RobolectricCase {

    /**
     * Path of the login endpoint; each test's canned reply and recorded request are keyed by it.
     */
    private static final String LOGIN = "/app2/register_new/login";

    /**
     * The activity runs its whole setup lifecycle first, and only then are the fields filled, so
     * the texts are what the button handler reads.
     */
    private LoginActivity open(String mobile, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_mobile_login)).setText(mobile);
        ((EditText) activity.findViewById(R.id.ed_password_login)).setText(password);
        return activity;
    }

    /**
     * Toasts caused by the network reply arrive later, so this polls until the latest toast equals
     * text, then hands the text back.
     */
    private static String toastAfter(final String text) {
        await(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        return text;
    }

    @Test
    public void loginOpensMainAndStoresProfile() {
        // birthday is a number of seconds and bianhao is JSON null; the asserts below check how
        // each of these is stored.
        answer(LOGIN, "{\"status\":0,\"userId\":5,\"mobile\":\"13900000000\",\"username\":\"王五\","
                + "\"sex\":2,\"birthday\":631152000,\"bianhao\":null,\"jiankongyiId\":\"JK1\","
                + "\"isSetBianhao\":0,\"isSetEquipment\":1}");
        LoginActivity activity = open("13900000000", "secret");
        activity.findViewById(R.id.btn_login).performClick();
        Map<String, String> sent = params(request(LOGIN));
        assertEquals("13900000000", sent.get("mobile"));
        assertEquals("secret", sent.get("password"));
        toastAfter("登录成功");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // stored with the types StartActivity reads back
        assertEquals(5, App.loginMessage.getInt("userId", -1));
        assertEquals(2, App.loginMessage.getInt("sex", -1));
        assertEquals(631152000L, App.loginMessage.getLong("birthday", -1));
        assertEquals("王五", App.loginMessage.getString("username", null));
        assertEquals(1, App.loginMessage.getInt("isSetEquipment", 0));
        UserInfo user = UserInfoManager.getInstance().getUserInfo();
        assertEquals(5, user.getUserId());
        // The JSON null bianhao ends up as an empty string in UserInfo, not as null.
        assertEquals("", user.getBianhao());
        assertEquals("JK1", user.getJiankongyiId());
    }

    @Test
    public void emptyFieldsAndWrongPasswordGiveToasts() {
        // Only the third click below reaches the server; the first two are stopped by the
        // empty-field checks, whose toasts are read at once without waiting.
        answer(LOGIN, "{\"status\":1}");
        LoginActivity activity = open("", "secret");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.ed_mobile_login)).setText("13900000000");
        ((EditText) activity.findViewById(R.id.ed_password_login)).setText("");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.ed_password_login)).setText("wrong");
        activity.findViewById(R.id.btn_login).performClick();
        // The third click does send a request, unlike the two before it; its status 1 reply gives
        // the wrong-password toast.
        request(LOGIN);
        toastAfter("手机号或密码错误");
        // A failed login neither starts another screen nor stores a userId.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(App.loginMessage.contains("userId"));
    }

    @Test
    public void linksOpenRegisterAndReset() {
        LoginActivity activity = open("", "");
        // The register and forgot-password links need no request; each just starts its activity.
        activity.findViewById(R.id.tv_register_login).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_forget_login).performClick();
        assertEquals(ResetPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
