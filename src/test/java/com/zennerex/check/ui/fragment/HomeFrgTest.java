/*
 * Checks the home tab inside MainActivity against the mocked backend. open grants three
 * permissions, logs a patient in, answers the summary and bell paths and starts the activity,
 * whose tab asks for both. refresh swaps the summary answer and pauses and resumes the activity so
 * the tab asks again; the tests then wait for the cards, unread badge, appointment label and bell
 * image to follow. A click is checked through the next intent the activity started.
 */
package com.zennerex.check.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;
import com.zennerex.check.ui.activity.ChatActivity;
import com.zennerex.check.ui.activity.MainActivity;
import com.zennerex.check.ui.activity.NoticeActivity;
import com.zennerex.check.ui.activity.OtherWebActivity;
import com.zennerex.check.ui.activity.ReviewRecordActivity;
import com.zennerex.check.ui.activity.SetBianhaoActivity;
import com.zennerex.check.ui.activity.VideoPlayActivity;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.UserInfoManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab inside the main screen. */
public class HomeFrgTest extends RobolectricCase {

    private static final String HOME = "/app2/patient/getConversationAndReviewRecord.shtml";
    private static final String BELL = "/app2/patient/haveUnReadedNotice.shtml";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void open(String info, String bell) {
        // Granted before setup, so a permission check made while the activity starts finds them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        logIn();
        answer(HOME, info);
        answer(BELL, bell);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void destroy() {
        // Runs the rest of the lifecycle after each test; every test here calls open first, so
        // controller is set. JUnit runs this before the base class's reset.
        controller.pause().stop().destroy();
    }

    /** 2023-11-15 12:00 local time, in seconds. */
    private static final long NOV_15_NOON = new GregorianCalendar(2023, 10, 15, 12, 0).getTimeInMillis() / 1000;

    /** A summary as the server sends it: status, unread count, appointment status. */
    private static String info(int status, int unread, int appointment) {
        // status, appointment_status and countOfUnreadMessage come from the arguments; the review
        // date and last-message time are both NOV_15_NOON.
        return "{\"status\":" + status + ",\"appointment_status\":" + appointment
                + ",\"recentReview\":" + NOV_15_NOON + ",\"conversationRecord\":{\"headImageUrl\":\"\","
                + "\"usernameStr\":\"李医生\",\"lastMessage\":\"按时戴镜\",\"timeOfLastMessage\":" + NOV_15_NOON + ","
                + "\"countOfUnreadMessage\":" + unread + "}}";
    }

    @Test
    public void cardsShowTheSummaryAndOpenTheirScreens() {
        open(info(0, 150, 1), "{\"status\":0}");
        assertEquals("1", params(request(HOME)).get("userId"));
        // Waits for both answers: the summary has shown the chat card and the bell answer has set
        // the red-point image.
        await(() -> shown(R.id.chat_layout) && bell(main) == R.mipmap.bell_red_point_notification);
        assertEquals("李医生:按时戴镜", text(R.id.content));
        assertTrue(text(R.id.tv_time).startsWith("2023-11-15"));
        // 150 unread messages show capped as "99+"; 42 later shows as it is, and 0 makes the badge
        // INVISIBLE.
        assertEquals("99+", text(R.id.tv_count));
        assertTrue(shown(R.id.tv_count) && shown(R.id.review_layout));
        assertEquals("预约成功", text(R.id.review_status));
        assertEquals("2023-11-15", text(R.id.recntedate));

        assertEquals(ChatActivity.class.getName(), click(R.id.chat_layout).getComponent().getClassName());
        assertEquals(ReviewRecordActivity.class.getName(), click(R.id.review_layout).getComponent().getClassName());
        Intent guide = click(R.id.use_introduce);
        assertEquals(OtherWebActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("梦戴维使用说明", guide.getStringExtra("title"));
        // Both guide cards open the same web screen, differing in title and in the id ending the
        // url, 1 and 2.
        assertTrue(guide.getStringExtra("url").endsWith("getDescription.shtml?id=1"));
        guide = click(R.id.jiaomo_introduce);
        assertEquals("角膜监控仪使用说明", guide.getStringExtra("title"));
        assertTrue(guide.getStringExtra("url").endsWith("getDescription.shtml?id=2"));
        Intent video = click(R.id.yanshi_video);
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("path").endsWith(".mp4"));
        ((TitleBar) main.findViewById(R.id.titleBar_home)).getRbRight().performClick();
        assertEquals(NoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardsBadgeAndBellFollowTheServer() {
        open(info(3, 150, 1), "{\"status\":0}");
        await(() -> shown(R.id.chat_layout) && bell(main) == R.mipmap.bell_red_point_notification);
        // Status 0 shows both cards, 3 the chat card beside the no-review card, 2 the review card
        // beside the no-chat card, 4 only the two empty cards, and 1 brings the failure toast;
        // appointment_status 1, 4 and 5 give the success, in-review and failed labels.
        assertTrue(shown(R.id.no_review_layout) && !shown(R.id.review_layout) && !shown(R.id.no_chat_layout));
        assertEquals("99+", text(R.id.tv_count));
        refresh(info(3, 0, 1));
        await(() -> main.findViewById(R.id.tv_count).getVisibility() == View.INVISIBLE);

        // The bell is re-answered before the refresh, so the resumed tab fetches it again and
        // status 1 brings back the plain bell image.
        answer(BELL, "{\"status\":1}");
        refresh(info(2, 0, 4));
        await(() -> shown(R.id.review_layout) && bell(main) == R.mipmap.bell_notification);
        assertTrue(shown(R.id.no_chat_layout) && !shown(R.id.chat_layout) && !shown(R.id.no_review_layout));
        assertEquals("审核中", text(R.id.review_status));

        refresh(info(0, 42, 5));
        await(() -> shown(R.id.chat_layout) && "42".equals(text(R.id.tv_count)));
        assertTrue(shown(R.id.review_layout) && shown(R.id.tv_count) && !shown(R.id.no_chat_layout));
        assertEquals("预约失败", text(R.id.review_status));

        refresh(info(0, 0, 5));
        await(() -> main.findViewById(R.id.tv_count).getVisibility() == View.INVISIBLE);

        refresh("{\"status\":4}");
        await(() -> !shown(R.id.chat_layout) && !shown(R.id.review_layout));
        assertTrue(shown(R.id.no_chat_layout) && shown(R.id.no_review_layout));

        refresh("{\"status\":1}");
        await(() -> "获取信息失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void buttonsOpenChatAndAppointmentsOrLensBindingWithoutALens() {
        // With status 4 both cards stay hidden, so the buttons are used; the test waits only for
        // the summary request, since the buttons route by the stored user.
        open("{\"status\":4}", "{\"status\":1}");
        request(HOME);
        assertEquals(ChatActivity.class.getName(), click(R.id.btn_to_chat).getComponent().getClassName());
        assertEquals(ReviewRecordActivity.class.getName(), click(R.id.btn_to_review).getComponent().getClassName());
        // With an empty bianhao on the logged-in user, both buttons open SetBianhaoActivity
        // instead.
        UserInfoManager.getInstance().getUserInfo().setBianhao("");
        assertEquals(SetBianhaoActivity.class.getName(), click(R.id.btn_to_chat).getComponent().getClassName());
        assertEquals(SetBianhaoActivity.class.getName(), click(R.id.btn_to_review).getComponent().getClassName());
    }

    /** The resource id of the bell's image on the home tab's title bar. */
    public static int bell(Activity activity) {
        // The bell is the right compound drawable (index 2 of left, top, right, bottom) of the
        // title bar's right button; its shadow gives the resource it was made from, compared with
        // the mipmap ids.
        TitleBar titleBar = (TitleBar) activity.findViewById(R.id.titleBar_home);
        return shadowOf(titleBar.getRbRight().getCompoundDrawables()[2]).getCreatedFromResId();
    }

    private void refresh(String info) {
        answer(HOME, info);
        // Pausing and resuming the same activity makes the tab fetch the summary again with the
        // new answer.
        controller.pause().resume();
    }

    private Intent click(int id) {
        main.findViewById(id).performClick();
        // getNextStartedActivity gives null when the click started nothing, so a wrong id fails at
        // the caller's getComponent().
        return shadowOf(main).getNextStartedActivity();
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
