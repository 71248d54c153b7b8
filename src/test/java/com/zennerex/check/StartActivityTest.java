/*
 * Checks the splash screen's routing. After its delay it opens login when no user is stored;
 * otherwise it restores the stored profile into UserInfoManager and opens the main screen.
 * afterSplash advances the main looper one second and expects nothing started, then another second
 * and takes the started intent, which puts the delay between one and two seconds. Pressing back
 * and destroying the screen during the splash must leave nothing started, even after two seconds.
 */
package com.zennerex.check;

import android.content.Intent;

import com.zennerex.check.app.App;
import com.zennerex.check.ui.activity.LoginActivity;
import com.zennerex.check.ui.activity.MainActivity;
import com.zennerex.check.ui.activity.StartActivity;
import com.zennerex.check.utils.UserInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartActivityTest extends RobolectricCase {

    private Intent afterSplash() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advancing by time runs only messages due within that span, so a screen posted for later
        // is not started yet.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(start).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void noStoredUserOpensLogin() {
        assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());
    }

    @Test
    public void storedUserRestoresProfileAndOpensMain() {
        // commit writes at once, so the values are stored before the splash reads them.
        App.loginMessage.edit().putInt("userId", 7).putString("username", "李四")
                .putLong("birthday", 631152000L).commit();
        assertEquals(MainActivity.class.getName(), afterSplash().getComponent().getClassName());
        assertEquals(7, UserInfoManager.getInstance().getUserInfo().getUserId());
        assertEquals("李四", UserInfoManager.getInstance().getUserInfo().getUsername());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.get().onBackPressed();
        start.pause().stop().destroy();
        // Two seconds reaches past the point where afterSplash finds the next screen started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }
}
