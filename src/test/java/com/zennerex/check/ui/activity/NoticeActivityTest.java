/*
 * Tests the notice list, a tap on a notice, and Delete in the swipe menu, all through raw
 * MotionEvents dispatched to the ListView. open fills a canned list and waits until every row is
 * laid out. swipe drags a row left and checks that its menu settled open. tap presses at a point
 * in a row. settle runs queued main-looper work so that clicks and scroll animations finish before
 * the row positions are checked.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The notice list, a tap on a notice, and Delete in the swipe menu. */
public class NoticeActivityTest extends RobolectricCase {

    private static final String LIST = "/app2/patient/getNoticesList.shtml";
    private static final String DELETE = "/app2/patient/deleteNotice.shtml";
    private NoticeActivity activity;
    private ListView list;

    /**
     * Notice ids start at 11, and odd positions are marked read; with two titles this gives ids 11
     * and 12, with readed false and true.
     */
    private void open(String... titles) {
        logIn();
        StringBuilder notices = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            notices.append(i == 0 ? "" : ",").append("{\"noticeID\":").append(11 + i)
                    .append(",\"noticeTitle\":\"").append(titles[i]).append("\",\"readed\":")
                    .append(i % 2 == 1).append(",\"noticeTime\":1700049600}");
        }
        answer(LIST, "{\"status\":0,\"notices\":[" + notices + "]}");
        activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.review_notice);
        // The list request carries the logged-in user as userId 1.
        assertEquals("1", params(request(LIST)).get("userId"));
        // Rows are read as laid-out children, so this waits until one child exists per title.
        await(() -> list.getChildCount() == titles.length);
    }

    @Test
    public void listShowsReadAndUnreadAndATapOpensAndMarksRead() {
        open("停诊通知", "新品上市");
        assertEquals("停诊通知", title(0));
        // The unread first row shows its dot, and the read second row hides it.
        assertEquals(View.VISIBLE, dot(0));
        assertEquals("新品上市", title(1));
        assertEquals(View.GONE, dot(1));

        // A tap in row 0's centre opens that notice in OtherWebActivity, at a url built from
        // userId 1 and noticeId 11.
        tap(list.getWidth() / 2, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("停诊通知", page.getStringExtra("title"));
        assertEquals("http://app.example:88/app2/patient/lookNotice.shtml?userId=1&noticeId=11",
                page.getStringExtra("url"));
        // Opening the notice also marks it read, so its dot goes away.
        await(() -> dot(0) == View.GONE);
    }

    @Test
    public void swipeRevealsDeleteWhichRemovesThatNotice() {
        open("停诊通知", "新品上市", "复查提醒");
        // This x lies 5 px from the list's right edge, inside the menu that a swipe reveals on the
        // right.
        int delete = list.getWidth() - 5;

        // a tap beside an open menu only closes it
        swipe(1);
        tap(list.getWidth() / 2, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        settle();
        // A closed menu puts the row's scroll back to 0.
        assertEquals(0, list.getChildAt(1).getScrollX());

        // A failing status gives a toast, keeps all three rows, and closes the menu again.
        answer(DELETE, "{\"status\":1}");
        swipe(1);
        tap(delete, 1);
        Map<String, String> sent = params(request(DELETE));
        // Row 1 is the second notice, whose id is 12.
        assertEquals("12", sent.get("noticeId"));
        assertEquals("1", sent.get("userId"));
        await(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list.getCount());
        settle();
        assertEquals(0, list.getChildAt(1).getScrollX());

        // This time status 0 removes row 1, so only the first and third titles remain.
        answer(DELETE, "{\"status\":0}");
        swipe(1);
        tap(delete, 1);
        await(() -> list.getCount() == 2 && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> list.getChildCount() == 2);
        assertEquals("停诊通知", title(0));
        assertEquals("复查提醒", title(1));
    }

    /** Drags a row to the left by more than its menu's width, then lets the menu settle open. */
    private void swipe(int row) {
        float y = centre(row);
        float x = list.getWidth() - 20;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A short first move comes before the long drag, so the gesture is a drag rather than a
        // tap.
        touch(MotionEvent.ACTION_MOVE, x - 40, y);
        touch(MotionEvent.ACTION_MOVE, x - 40 - list.getWidth() / 5f, y);
        touch(MotionEvent.ACTION_UP, x - 40 - list.getWidth() / 5f, y);
        settle();
        // The settled menu is one sixth of the list's width; for a width of 600 the drag is 40 +
        // 120 = 160 px, past the 100 px menu.
        assertEquals(list.getWidth() / 6, list.getChildAt(row).getScrollX());
    }

    private void tap(float x, int row) {
        touch(MotionEvent.ACTION_DOWN, x, centre(row));
        // Down and up at the same point, with no move in between, make a tap.
        touch(MotionEvent.ACTION_UP, x, centre(row));
        settle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are now; metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        // recycle returns the pooled event once it has been dispatched.
        event.recycle();
    }

    private static void settle() {
        // Runs main-looper tasks due within the next 500 ms, so the asserts after it see finished
        // animations and handled clicks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private float centre(int row) {
        View child = list.getChildAt(row);
        // Row centre in the list's own coordinates, which is where the dispatched events are
        // placed.
        return (child.getTop() + child.getBottom()) / 2f;
    }

    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_title_notice)).getText().toString();
    }

    private int dot(int row) {
        return list.getChildAt(row).findViewById(R.id.view_dot_notice).getVisibility();
    }
}
