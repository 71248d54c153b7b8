/*
 * Runs the update flow from the main screen. A version check that returns a newer version shows a
 * notice with its beizhu text, and the notice's positive button downloads the apk into a progress
 * dialog. The served package is 200000 zero bytes. The test expects the download to reach 100%,
 * the dialog to close, a 更新失败 toast and no check.apk left in the FileUtils folder. Replies are
 * registered before MainActivity is built because the version request goes out with no tap.
 */
package com.zennerex.check;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zennerex.check.ui.activity.MainActivity;
import com.zennerex.check.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The main screen checks the version; "update" downloads and checks the package. */
public class UpdateTest extends RobolectricCase {

    @Test
    public void newerVersionDownloadsAndAForeignPackageIsRefused() {
        logIn();
        answer("/app/appNewVersionNum.shtml",
                "{\"status\":0,\"new_version\":\"9.9\",\"fileName\":\"check.apk\",\"beizhu\":\"修复若干问题\"}");
        answer("/app/check.apk", new Responder() {
            @Override
            public MockResponse respond(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(new byte[200000]));
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        // Advances the main looper three seconds so work posted with a delay at startup runs
        // before the request is awaited.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The version check must send appid 4.
        assertEquals("4", params(request("/app/appNewVersionNum.shtml")).get("appid"));
        await(new Condition() {
            @Override
            public boolean holds() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复若干问题", shadowOf(notice).getMessage().toString());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the progress dialog becomes the latest dialog.
        ShadowLooper.idleMainLooper();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("更新进度", ((TextView) progress.findViewById(R.id.tv_title_apk_download)).getText().toString());
        // Waits for the download to be requested at /app/check.apk, the path built from the
        // reply's fileName.
        request("/app/check.apk");
        await(new Condition() {
            @Override
            public boolean holds() {
                return !progress.isShowing();
            }
        });
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_percent_apk_download)).getText().toString());
        assertEquals("更新失败", ShadowToast.getTextOfLatestToast());
        // The refused package must not be left on disk.
        assertFalse(new File(FileUtils.fileName("check.apk")).exists());
    }
}
