/*
 * Tests an article screen's star and share counters. open logs in, gives fixed status 0 replies
 * for addFav and share, and starts the activity with extras: id 7, collectionNum 3 and shareNum 2.
 * Star clicks alternate between collect (optType 0) and uncollect (optType 1), moving the count
 * and icon each time. A share through the popup fails while one package is missing. Once that
 * package is installed, the share succeeds and its count rises after the share request.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsWebActivityTest extends RobolectricCase {

    private NewsWebActivity open() {
        logIn();
        answer("/app2/patient/addFav.shtml", "{\"status\":0}");
        answer("/app2/patient/share.shtml", "{\"status\":0}");
        // isCollection is 1 here, yet the star must start unfilled with count 3, and the first
        // click must collect.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsWebActivity.class)
                .putExtra("url", "http://news.example/7.html").putExtra("id", 7).putExtra("title", "新闻7")
                .putExtra("isCollection", 1).putExtra("collectionNum", 3).putExtra("shareNum", 2);
        return Robolectric.buildActivity(NewsWebActivity.class, intent).setup().get();
    }

    private static void awaitToast(final String text) {
        await(new Condition() {
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Checks the count text and that the star's left compound drawable was created from the given
     * resource id.
     */
    private static void assertStar(TextView star, String count, int icon) {
        assertEquals(count, star.getText().toString());
        assertEquals(icon, shadowOf(star.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void starCollectsAndUncollects() {
        NewsWebActivity activity = open();
        TextView star = (TextView) activity.findViewById(R.id.rb_right_two_titleBar);
        assertStar(star, "3", R.mipmap.collection_no);

        star.performClick();
        // The first click collects: optType 0 for news 7 by user 1, and the count goes from 3 to
        // 4.
        Map<String, String> sent = params(request("/app2/patient/addFav.shtml"));
        assertEquals("0", sent.get("optType"));
        assertEquals("7", sent.get("newsId"));
        assertEquals("1", sent.get("userId"));
        awaitToast("收藏成功");
        assertStar(star, "4", R.mipmap.collection_yes);

        star.performClick();
        // The second click sends optType 1, which brings the count back to 3 with the empty icon.
        assertEquals("1", params(request("/app2/patient/addFav.shtml")).get("optType"));
        awaitToast("取消收藏");
        assertStar(star, "3", R.mipmap.collection_no);
    }

    @Test
    public void finishedShareRaisesTheCount() {
        NewsWebActivity activity = open();
        TextView share = (TextView) activity.findViewById(R.id.rb_right_titleBar);
        assertEquals("2", share.getText().toString());

        // without WeChat the share fails
        share.performClick();
        // The share menu is found as the latest popup window shown in the application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Choosing the share target closes the popup whether or not the share can go ahead.
        popup.getContentView().findViewById(R.id.tv_weChat_web).performClick();
        assertTrue(!popup.isShowing());
        awaitToast("微信未安装");
        assertEquals("2", share.getText().toString());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // With a package of this name installed, the same popup, fetched above, now leads to a
        // successful share.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        share.performClick();
        popup.getContentView().findViewById(R.id.tv_weChat_web).performClick();
        awaitToast("分享成功");
        assertEquals("7", params(request("/app2/patient/share.shtml")).get("newsId"));
        // The count goes from 2 to 3 only after the share request for news 7 has been answered.
        await(new Condition() {
            public boolean holds() {
                return "3".equals(share.getText().toString());
            }
        });
    }
}
