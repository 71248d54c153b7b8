/*
 * Exercises the profile screen's edits of avatar, birthday, sex and phone number against the mock
 * backend. Each test logs in and opens the screen, then registers the backend's reply before the
 * tap that sends the request. It then takes that request with request, checks its fields, waits
 * for the success toast, and checks the screen and the stored login preferences. Popups come from
 * the application's latest popup window and the date picker from the latest dialog, so each is
 * read right after the tap that shows it.
 */
package com.zennerex.check;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.zennerex.check.app.App;
import com.zennerex.check.ui.activity.LoginActivity;
import com.zennerex.check.ui.activity.MainActivity;
import com.zennerex.check.ui.activity.UserInfoSettingActivity;
import com.zennerex.check.ui.view.pickaddress.wheel.widget.views.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen's avatar, birthday, sex and phone number. */
public class ProfileTest extends RobolectricCase {

    /**
     * Base64 bytes used both as the picked album file and as the body served for the downloaded
     * avatar.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    /**
     * Path prefix shared by all four edit endpoints.
     */
    private static final String API = "/app2/patient/";

    private UserInfoSettingActivity open() {
        return Robolectric.buildActivity(UserInfoSettingActivity.class).setup().get();
    }

    private static View popup() {
        // Only the most recent popup is returned, so this must follow the tap that opens the
        // wanted one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitToast(final String text) {
        await(new Condition() {
            @Override
            public boolean holds() {
                // Calling equals on the expected text copes with a null latest toast before any
                // toast has appeared.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void albumPictureIsUploadedAndShowsOnTheMeTab() throws Exception {
        logIn();
        // The Me tab is opened first and kept, so the test can see the new avatar reach a screen
        // that is already showing.
        View meTab = MeTest.openMeTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        UserInfoSettingActivity activity = open();
        answer(API + "uploadHeadImage.shtml", "{\"status\":0,\"headImage\":\"http://files.example/h.png\"}");
        // Serves the headImage URL from the upload reply, which the backend matches by its path
        // /h.png.
        answer("/h.png", new Responder() {
            @Override
            public MockResponse respond(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(ByteString.decodeBase64(PNG)));
            }
        });
        File picture = new File(activity.getCacheDir(), "album.png");
        // Written in the cache dir so Uri.fromFile gives a readable file URI; the file's name
        // becomes the upload's filename.
        Files.write(picture.toPath(), ByteString.decodeBase64(PNG).toByteArray());

        activity.findViewById(R.id.user_head_img_Layout).performClick();
        popup().findViewById(R.id.album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers the picked file as the pick's result, which is what sends the multipart upload.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        String body = request(API + "uploadHeadImage.shtml").getBody().readUtf8();
        // The multipart part must be named file and carry the picked file's own name.
        assertTrue(body.contains("name=\"file\"; filename=\"album.png\""));
        final ImageView avatar = (ImageView) meTab.findViewById(R.id.img_user);
        await(new Condition() {
            @Override
            public boolean holds() {
                // The drawable type shows that the circle displayer ran on the downloaded bytes.
                return avatar.getDrawable() instanceof CircleBitmapDisplayer.CircleDrawable;
            }
        });
        assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("http://files.example/h.png", App.loginMessage.getString("headImage", null));
    }

    @Test
    public void birthdayRefusesTheSameDateAndSendsAnother() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        // The stored birthday is today in seconds, so the picker opens on today and confirming it
        // unchanged hits the same-date refusal.
        logIn().setBirthday(today.getTimeInMillis() / 1000);
        UserInfoSettingActivity activity = open();
        activity.findViewById(R.id.user_birthday_layout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.tv_confirm_date).performClick();
        assertEquals("和原生日相同", ShadowToast.getTextOfLatestToast());

        WheelView days = (WheelView) picker.findViewById(R.id.wheel_day_date);
        // Moves the day wheel off its current item, to item 1 when on item 0 and to item 0
        // otherwise; on the 15th (item 14) it goes to item 0, the 1st, so the date always changes.
        days.setCurrentItem(days.getCurrentItem() == 0 ? 1 : 0);
        // Wheel items are zero-based days, so item 0 is day 1; the expected date follows the
        // wheel.
        today.set(Calendar.DAY_OF_MONTH, days.getCurrentItem() + 1);
        answer(API + "changeBirthday.shtml", "{\"status\":0,\"birthday\":" + today.getTimeInMillis() / 1000 + "}");
        picker.findViewById(R.id.tv_confirm_date).performClick();
        Map<String, String> sent = params(request(API + "changeBirthday.shtml"));
        // The sent birthday uses d, unpadded, while the screen uses dd: day 1 goes out as "…月1日"
        // but shows as "…月01日".
        assertEquals(new SimpleDateFormat("yyyy年MM月d日").format(today.getTime()), sent.get("birthday"));
        awaitToast("生日修改成功");
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日").format(today.getTime()), text(activity, R.id.user_birthday));
        // The stored value is the birthday from the reply, in seconds.
        assertEquals(today.getTimeInMillis() / 1000, App.loginMessage.getLong("birthday", 0));
    }

    @Test
    public void sexChangeIsSent() {
        logIn();
        UserInfoSettingActivity activity = open();
        // logIn set sex 1, shown as 男; the reply's sex 2 must show as 女.
        assertEquals("男", text(activity, R.id.user_sex));
        activity.findViewById(R.id.user_sex_layout).performClick();
        View popup = popup();
        popup.findViewById(R.id.female).performClick();
        // Registered after choosing but before confirm, since confirm is the tap that sends.
        answer(API + "changeSex.shtml", "{\"status\":0,\"sex\":2}");
        popup.findViewById(R.id.confirm).performClick();
        assertEquals("2", params(request(API + "changeSex.shtml")).get("sex"));
        awaitToast("性别修改成功");
        assertEquals("女", text(activity, R.id.user_sex));
    }

    @Test
    public void phoneNumberRefusesAWrongOneAndAChangeLogsOut() {
        logIn();
        UserInfoSettingActivity activity = open();
        activity.findViewById(R.id.user_phone_num_layout).performClick();
        View popup = popup();
        // In this popup the phone field carries the id input_birthday.
        EditText phone = (EditText) popup.findViewById(R.id.input_birthday);
        // Seven digits fail the number check, and the refusal toast comes straight from the tap.
        phone.setText("1380000");
        popup.findViewById(R.id.confirm).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        phone.setText("17712345678");
        answer(API + "changePhoneNumber.shtml", "{\"status\":0,\"phoneNumber\":\"17712345678\"}");
        popup.findViewById(R.id.confirm).performClick();
        assertEquals("17712345678", params(request(API + "changePhoneNumber.shtml")).get("phoneNumber"));
        awaitToast("电话号码修改成功");
        // A changed number ends the session: login is started, this screen finishes, userId is
        // stored as -1 and the new number is kept as mobile.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(-1, App.loginMessage.getInt("userId", 0));
        assertEquals("17712345678", App.loginMessage.getString("mobile", null));
    }
}
