/*
 * Drives the main screen's Me tab with the patient that logIn installs, reading the header text
 * and tapping each row to see which activity it starts. openMeTab clicks the tab's radio button,
 * runs the main looper and looks the fragment up by its tag. opened taps one row and reduces the
 * started intent's class name to its simple name. Midway, the test clears bianhao and jiankongyiId
 * on the same UserInfo object, and the same two rows must then open other screens, so the tab has
 * to read the user at each tap.
 */
package com.zennerex.check;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.zennerex.check.model.UserInfo;
import com.zennerex.check.ui.activity.MainActivity;
import com.zennerex.check.ui.fragment.MyFrg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab's header and rows, with the bound and unbound branches. */
public class MeTest extends RobolectricCase {

    /** Opens the main screen's Me tab and returns the tab's view. */
    static View openMeTab(MainActivity main) {
        main.findViewById(R.id.rb_myFrg).performClick();
        // The click's fragment switch stays queued on the main looper until it is idled, so the
        // tag lookup could find nothing without this.
        shadowOf(main.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(MyFrg.TAG).getView();
    }

    /** Taps the row and gives the simple name of the screen it started. */
    private static String opened(MainActivity main, View tab, int row) {
        tab.findViewById(row).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call sees only the screen
        // its own tap started; a tap that starts nothing gives null here and a
        // NullPointerException.
        String started = shadowOf(main).getNextStartedActivity().getComponent().getClassName();
        // For example "com.zennerex.check.ui.activity.SettingActivity" becomes "SettingActivity";
        // a name without a dot stays whole, since lastIndexOf gives -1 and the substring starts at
        // 0.
        return started.substring(started.lastIndexOf('.') + 1);
    }

    @Test
    public void headerShowsUserAndEachRowOpensItsScreen() {
        UserInfo user = logIn();
        // Granted before the activity is built, so any permission check during setup finds these
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = openMeTab(main);

        assertEquals("张三", ((TextView) tab.findViewById(R.id.username)).getText().toString());
        assertEquals("明视眼镜店", ((TextView) tab.findViewById(R.id.ypd)).getText().toString());
        assertEquals("OrderInfoActivity", opened(main, tab, R.id.order_info_layout));
        assertEquals("EquipmentInfoActivity", opened(main, tab, R.id.set_equipment_layout));
        // logIn set both values, which is why the first two rows opened the info screens; emptied,
        // the same rows must lead to the screens that set them.
        user.setBianhao("");
        user.setJiankongyiId(null);
        assertEquals("SetBianhaoActivity", opened(main, tab, R.id.order_info_layout));
        assertEquals("SetEquipmentActivity", opened(main, tab, R.id.set_equipment_layout));
        assertEquals("UserInfoSettingActivity", opened(main, tab, R.id.user_Layout));
        assertEquals("MyReviewActivity", opened(main, tab, R.id.review_check_layout));
        assertEquals("MyCollectionActivity", opened(main, tab, R.id.fav_layout));
        assertEquals("VerificationActivity", opened(main, tab, R.id.verification_layout));
        assertEquals("SettingActivity", opened(main, tab, R.id.setting_layout));
    }
}
