/*
 * Checks the appointment screen against the mocked backend. open logs a patient in, answers the
 * list path with one normal and one own appointment, starts the activity and waits for its list
 * request. The tests read both lists through their adapters, add a date through the picker opened
 * from the title bar's right button, see a past date refused, delete the own appointment with a
 * left swipe, and check February's length on the day wheel. Dates travel as epoch seconds at local
 * midnight, built by seconds.
 */
package com.zennerex.check.ui.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;
import com.zennerex.check.ui.view.pickaddress.DatePickerDialog;
import com.zennerex.check.ui.view.pickaddress.wheel.widget.views.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReviewRecordActivityTest extends RobolectricCase {

    private ReviewRecordActivity open() {
        logIn();
        // The own appointment has id 5 and status 4; the delete later must send this id, and
        // status 4 is shown with the in-review label.
        answer("/app2/patient/myAppointmentList.shtml", "{\"status\":0,\"normalReview\":[{\"date\":"
                + seconds(2030, 3, 1) + "}],\"unNormalReview\":[{\"id\":5,\"date\":" + seconds(2030, 4, 2)
                + ",\"status\":4}]}");
        answer("/app2/patient/updateReview.shtml", "{\"status\":0}");
        ReviewRecordActivity activity = Robolectric.buildActivity(ReviewRecordActivity.class).setup().get();
        request("/app2/patient/myAppointmentList.shtml");
        return activity;
    }

    /**
     * clear() drops the time of day that getInstance() took from now, and the month is made
     * zero-based, so seconds(2030, 3, 1) is local midnight at the start of that day.
     */
    private static long seconds(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Builds a fresh row from the adapter instead of reading a laid-out child, so a row can be
     * checked before the list draws it.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static DatePickerDialog pickerFrom(ReviewRecordActivity activity) {
        activity.findViewById(R.id.rb_right_titleBar).performClick();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static WheelView wheel(DatePickerDialog dialog, int id) {
        return (WheelView) dialog.findViewById(id);
    }

    @Test
    public void listsAddsAndDeletesAppointments() {
        ReviewRecordActivity activity = open();
        final ListView normal = (ListView) activity.findViewById(R.id.normal_review_list);
        final ListView own = (ListView) activity.findViewById(R.id.un_normal_review_list);
        await(new Condition() {
            public boolean holds() {
                return own.getAdapter().getCount() == 1;
            }
        });
        assertEquals(1, normal.getAdapter().getCount());
        assertEquals("2030-03-01", text(normal, 0, R.id.tv_date_review_record));
        assertEquals("2030-04-02", text(own, 0, R.id.tv_date_un_review));
        assertEquals("审核中", text(own, 0, R.id.tv_status_un_review));

        // "Add": a year on from today on the year wheel, then confirm
        DatePickerDialog dialog = pickerFrom(activity);
        WheelView year = wheel(dialog, R.id.wheel_year_date);
        // One step up the year wheel from the item it opens on; the expected reviewDate below
        // takes that item to be today, so the date sent is today one year later, at local
        // midnight.
        year.setCurrentItem(year.getCurrentItem() + 1);
        // Re-answered before confirming, so the reload after a successful add returns two own
        // entries; the await below waits for that count.
        answer("/app2/patient/myAppointmentList.shtml", "{\"status\":0,\"unNormalReview\":[{\"id\":5,"
                + "\"date\":" + seconds(2030, 4, 2) + ",\"status\":4},{\"id\":6,\"date\":1,\"status\":4}]}");
        dialog.findViewById(R.id.tv_confirm_date).performClick();
        Map<String, String> sent = params(request("/app2/patient/updateReview.shtml"));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        assertEquals("0", sent.get("operationType"));
        // Calendar's month is zero-based, hence the +1 before seconds(), which takes it off again.
        assertEquals(String.valueOf(seconds(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1,
                next.get(Calendar.DAY_OF_MONTH))), sent.get("reviewDate"));
        assertEquals("1", sent.get("userId"));
        await(new Condition() {
            public boolean holds() {
                return own.getAdapter().getCount() == 2;
            }
        });
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.isShowing());

        // a swipe to the left on the own appointment reveals Delete
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup row = (ViewGroup) own.getChildAt(0);
        swipeLeft(own, row);
        assertTrue(row.getScrollX() > 0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        sent = params(request("/app2/patient/updateReview.shtml"));
        assertEquals("1", sent.get("operationType"));
        assertEquals("5", sent.get("appointmentId"));
    }

    /**
     * A press 10 px from the list's right edge at the row's middle height, ten moves of 40 px left
     * at 10 ms steps, and a release 400 px left of the start; a second of looper time then lets
     * the row's scroll settle.
     */
    private static void swipeLeft(View list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void pastDateIsRefused() {
        ReviewRecordActivity activity = open();
        DatePickerDialog dialog = pickerFrom(activity);
        WheelView year = wheel(dialog, R.id.wheel_year_date);
        year.setCurrentItem(year.getCurrentItem() - 1);
        dialog.findViewById(R.id.tv_confirm_date).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("预约时间必须在今天之后", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void februaryHas29DaysInALeapYearElse28() {
        ReviewRecordActivity activity = open();
        DatePickerDialog dialog = pickerFrom(activity);
        final String[] picked = new String[1];
        // Replacing the listener makes a confirm record the picked date; the asserts show the
        // parts arrive zero-padded.
        dialog.setDatePickListener(new DatePickerDialog.OnDatePickListener() {
            public void onClick(String year, String month, String day) {
                picked[0] = year + "-" + month + "-" + day;
            }
        });
        // Year item 2024 - 1900 is 2024, so the wheel starts at 1900; month item 1 is February.
        wheel(dialog, R.id.wheel_year_date).setCurrentItem(2024 - 1900);
        wheel(dialog, R.id.wheel_month_date).setCurrentItem(1);
        // Item 40 is past any month's end and lands on the wheel's last day, so the confirmed day
        // shows February's length: 29 in 2024, and 28 once the year moves to 2023.
        wheel(dialog, R.id.wheel_day_date).setCurrentItem(40);   // the wheel stops at its last day
        dialog.findViewById(R.id.tv_confirm_date).performClick();
        assertEquals("2024-02-29", picked[0]);
        wheel(dialog, R.id.wheel_year_date).setCurrentItem(2023 - 1900);
        dialog.findViewById(R.id.tv_confirm_date).performClick();
        assertEquals("2023-02-28", picked[0]);
    }
}
