/*
 * Tests MainActivity for a logged-in user. start logs in and builds the activity through setup,
 * keeping the controller so the @After method can tear it down. Without granted permissions, setup
 * starts PermissionsActivity, and its result 1 finishes the screen. The tab radio buttons swap the
 * visible fragment. Two Back presses inside the exit window leave. JPush broadcasts drive the home
 * tab: type "0" makes it request HOME again, and type "1" lights the bell.
 */
package com.zennerex.check.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.zennerex.check.R;
import com.zennerex.check.RobolectricCase;
import com.zennerex.check.ui.fragment.HomeFrg;
import com.zennerex.check.ui.fragment.HomeFrgTest;
import com.zennerex.check.ui.fragment.MyFrg;
import com.zennerex.check.ui.fragment.NewsFrg;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, Back, the permission screen and pushes. */
public class MainActivityTest extends RobolectricCase {

    /**
     * Endpoint the home tab requests; the tests reply with status 4 and check only that the calls
     * happen.
     */
    private static final String HOME = "/app2/patient/getConversationAndReviewRecord.shtml";
    /**
     * Set by start and read by destroy, so the activity built in one test is torn down before the
     * next.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        logIn();
        // The login comes before the build, so the screen starts with a user in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Its receiver and the home tab's EventBus subscription go, so no later test gets pushes. */
    @After
    public void destroy() {
        // Every test here calls start first; without it controller would be null and this line
        // would throw NullPointerException.
        controller.pause().stop().destroy();
    }

    @Test
    public void tabsSwitchAndMissingPermissionsOpenThePermissionScreen() {
        // No permissions are granted in this test, so setup itself starts the permission screen.
        answer(HOME, "{\"status\":4}");
        MainActivity main = start();
        Intent permissions = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), permissions.getComponent().getClassName());

        FragmentManager fm = main.getSupportFragmentManager();
        assertTrue(fm.findFragmentByTag(HomeFrg.TAG).isVisible());
        main.findViewById(R.id.rb_newsFrg).performClick();
        // Tab switches are not applied at once, so each wait holds until the new tab shows and the
        // previous one is hidden.
        await(() -> shows(fm, NewsFrg.TAG) && !shows(fm, HomeFrg.TAG));
        main.findViewById(R.id.rb_myFrg).performClick();
        await(() -> shows(fm, MyFrg.TAG) && !shows(fm, NewsFrg.TAG));
        main.findViewById(R.id.rb_homeFrg).performClick();
        await(() -> shows(fm, HomeFrg.TAG) && !shows(fm, MyFrg.TAG));

        // each tab's view made anew (the fragment stays): it registers for events again, and hears them
        for (String tag : new String[]{HomeFrg.TAG, NewsFrg.TAG, MyFrg.TAG}) {
            // commitNow applies each detach and attach before the next line, so the fragment's
            // view is destroyed and rebuilt within the loop.
            fm.beginTransaction().detach(fm.findFragmentByTag(tag)).commitNow();
            fm.beginTransaction().attach(fm.findFragmentByTag(tag)).commitNow();
        }
        // A type "1" push sent after the rebuilds must still reach the home tab's rebuilt view.
        push("{\"type\":\"1\"}");
        await(() -> HomeFrgTest.bell(main) == R.mipmap.bell_red_point_notification);

        // the permissions denied there (result 1) close the app
        shadowOf(main).receiveResult(permissions, 1, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        // With these three granted, setup starts no permission screen, which the null check below
        // confirms.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity main = start();
        assertNull(shadowOf(main).getNextStartedActivity());

        // A first press only shows the exit toast and sets isExit; the screen stays.
        back(main);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        final MainActivity shown = main;
        await(new Condition() {
            @Override
            public boolean holds() {
                // Reads the private isExit field by reflection and waits until the activity clears
                // it by itself, so the exit window has run out.
                return !(Boolean) ReflectionHelpers.getField(shown, "isExit");
            }
        });
        // Reset so the next check sees a toast from this fresh first press, not the earlier one.
        ShadowToast.reset();
        back(main);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second press while isExit is still set finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushRefreshesHomeOrLightsTheBell() {
        answer(HOME, "{\"status\":4}");
        MainActivity main = start();
        // The first HOME request comes from setup; after the type "0" push a second one must
        // arrive, and the bell stays plain.
        request(HOME);
        push("{\"type\":\"0\"}");
        request(HOME);
        assertEquals(R.mipmap.bell_notification, HomeFrgTest.bell(main));
        push("{\"type\":\"1\"}");
        await(() -> HomeFrgTest.bell(main) == R.mipmap.bell_red_point_notification);
    }

    /**
     * Sends the broadcast the receiver listens for: JPush's message action, the app package as
     * category, and a JSON extra carrying type.
     */
    private static void push(String extras) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory("com.zennerex.check").putExtra(JPushInterface.EXTRA_EXTRA, extras));
    }

    /**
     * A full key press is a down event followed by an up event, as the system would send them.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean shows(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        // A tab that was never added counts as not shown instead of causing a
        // NullPointerException.
        return fragment != null && fragment.isVisible();
    }
}
