/*
 * Covers the settings screen's rows: help and about open the in-app web page with fixed URLs,
 * feedback validates and sends text, clearing the cache empties a file folder, and logging out
 * returns to login. open logs in before building the screen, so the screen has a user. page taps a
 * row, builds OtherWebActivity from the started intent and reads the URL its WebView last loaded.
 * awaitToast keeps the main looper running until the latest toast has the expected text, for steps
 * that wait on the backend.
 */
package com.zennerex.check;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zennerex.check.app.App;
import com.zennerex.check.ui.activity.FeedbackActivity;
import com.zennerex.check.ui.activity.LoginActivity;
import com.zennerex.check.ui.activity.OtherWebActivity;
import com.zennerex.check.ui.activity.SettingActivity;
import com.zennerex.check.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help and about pages, feedback, clearing the cache, logging out. */
public class SettingTest extends RobolectricCase {

    private static void awaitToast(final String text) {
        await(new Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private SettingActivity open() {
        logIn();
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String page(SettingActivity settings, int row) {
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        OtherWebActivity web = Robolectric.buildActivity(OtherWebActivity.class, intent).setup().get();
        // Robolectric's shadow WebView records the URL given to loadUrl without fetching it, so
        // this reads what the page was asked to show.
        return shadowOf((WebView) web.findViewById(R.id.webView_other_web)).getLastLoadedUrl();
    }

    @Test
    public void helpAndAboutOpenTheirPages() {
        SettingActivity settings = open();
        assertEquals("http://check.example:88/app2/patient/getHelp.shtml", page(settings, R.id.help_layout));
        // Both pages share one base; only about adds a query, id=3.
        assertEquals("http://check.example:88/app2/patient/getDescription.shtml?id=3", page(settings, R.id.about_layout));
    }

    @Test
    public void feedbackRefusesEmptyStopsAtFiftyAndSends() {
        SettingActivity setting = open();
        setting.findViewById(R.id.feedback_layout).performClick();
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
        EditText text = (EditText) feedback.findViewById(R.id.feedback_ed);
        // Submitting an empty field must be refused with a toast before any reply is registered.
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());

        // Fifty copies of 好, made by replacing each NUL in a 50-char array.
        String fifty = new String(new char[50]).replace('\0', '好');
        text.setText(fifty);
        // The cursor moves to the end, so the append below adds the 51st character there.
        text.setSelection(50);
        // The 51st character raises the limit toast and is dropped, leaving the text at fifty and
        // the counter at 50/50.
        text.getText().append('多');
        assertEquals("输入的字数已经超过了限制！", ShadowToast.getTextOfLatestToast());
        assertEquals(fifty, text.getText().toString());
        assertEquals("50/50", ((TextView) feedback.findViewById(R.id.count_txt)).getText().toString());

        answer("/app2/patient/feedback.shtml", "{\"status\":0}");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        // The sent feedbackContent must be exactly the fifty characters, with the dropped one
        // absent.
        assertEquals(fifty, params(request("/app2/patient/feedback.shtml")).get("feedbackContent"));
        awaitToast("提交成功");
        // After a successful send the field is emptied.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void clearCacheEmptiesTheFolder() throws Exception {
        SettingActivity settings = open();
        // FileUtils.fileName places the file inside the folder that clearing empties; UpdateTest
        // looks for the apk through the same helper.
        File cached = new File(FileUtils.fileName("cached.jpg"));
        // createNewFile returns false if the file already exists, so a leftover from an earlier
        // run fails here.
        assertTrue(cached.createNewFile());
        settings.findViewById(R.id.clean_cache_layout).performClick();
        awaitToast("删除成功");
        assertFalse(cached.exists());
    }

    @Test
    public void logoutOpensLoginAndForgetsTheUser() {
        SettingActivity settings = open();
        settings.findViewById(R.id.quit_layout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Logout stores userId -1, the same value a phone number change leaves in ProfileTest.
        assertEquals(-1, App.loginMessage.getInt("userId", 0));
    }
}
