/*
 * Checks the review record list. The list request carries the logged-in user's id, the list fills
 * from the mock reply, a row shows both eye degrees with their labels, and a tap opens the detail
 * screen with that record's fields. The detail screen is built from the started intent and checked
 * at once, with no further answer registered, so its values must arrive in that intent.
 */
package com.zennerex.check;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.check.ui.activity.MyReviewActivity;
import com.zennerex.check.ui.activity.MyReviewDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The review records and one record's details. */
public class MyReviewTest extends RobolectricCase {

    /**
     * Reads a TextView's text by id inside any view, whether a list row or a window's decor view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsAreListedAndATapShowsOne() {
        logIn();
        // Only the second record has cornea and advice fields, so the detail checks can only pass
        // if the tapped record is the one handed on.
        answer("/app2/patient/myReviewList.shtml", "{\"status\":0,\"reviewList\":["
                + "{\"leftEyeDegree\":\"-2.00\",\"rightEyeDegree\":\"-2.25\",\"reviewDate\":1500000000},"
                + "{\"leftEyeDegree\":\"-1.50\",\"corneaCondition_left\":\"透明\",\"rightEyeDegree\":\"-1.75\","
                + "\"corneaCondition_right\":\"轻微着色\",\"contentOfAdvice\":\"继续配戴\",\"reviewDate\":1510000000}]}");
        MyReviewActivity activity = Robolectric.buildActivity(MyReviewActivity.class).setup().get();
        // logIn set userId 1; request waits for the list call to arrive and removes it from the
        // queue.
        assertEquals("1", params(request("/app2/patient/myReviewList.shtml")).get("userId"));
        final ListView list = (ListView) activity.findViewById(R.id.lv_reviwew);
        // The adapter fills only once the reply is handled on the main looper, which await keeps
        // running.
        await(new Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // A null convertView makes the adapter inflate a fresh row for position 1, the second
        // record.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("左眼：-1.50", text(row, R.id.tv_left_my_review));
        assertEquals("右眼：-1.75", text(row, R.id.tv_right_my_review));

        // Position and id are both 1, so a listener reading either one picks the second record.
        list.performItemClick(row, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        MyReviewDetailActivity shown = Robolectric.buildActivity(MyReviewDetailActivity.class, detail).setup().get();
        View screen = shown.getWindow().getDecorView();
        assertEquals("-1.50", text(screen, R.id.left_eye1));
        assertEquals("透明", text(screen, R.id.left_eye2));
        assertEquals("-1.75", text(screen, R.id.right_eye1));
        assertEquals("轻微着色", text(screen, R.id.right_eye2));
        assertEquals("继续配戴", text(screen, R.id.yizhu_text));
    }
}
