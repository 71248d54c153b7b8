/*
 * launch follows control from the launcher intent to whichever activity StartActivity starts,
 * resolving its class by name with classOf. It then hands that activity's decor view to print,
 * which walks the views depth first.
 */
package com.zennerex.check;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennerex.check.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, not a test (the plain test run leaves it out by its name): builds
 * the launcher StartActivity as the launcher does, lets the splash's 2 s pass, follows the screen
 * it opened and prints that screen's name and texts. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        // The intent carries MAIN, LAUNCHER and the explicit component, as a real launch does.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zennerex.check", StartActivity.class.getName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Advancing the main looper clock by 2 s runs the posts delayed up to then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(start).getNextStartedActivity();
        // When nothing was started, a line is printed instead of failing.
        if (next == null) {
            System.out.println("StartActivity opened no screen");
            return;
        }
        // The next activity is built with the started intent, so it gets its extras.
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        // One more second lets that screen's own delayed work run before printing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked exception that fails the run with its cause.
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The text is used if present, otherwise the hint in parentheses. Example: an empty
            // field with hint "Phone" prints "  (Phone)".
            String text = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() == null ? "" : "(" + textView.getHint() + ")";
            if (!text.isEmpty()) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in order; buttons and edit fields are TextViews, so they print
            // too.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
