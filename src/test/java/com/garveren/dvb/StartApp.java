/*
 * Builds the launcher under Robolectric, then rebuilds whatever activity the launcher started from
 * the recorded intent, because Robolectric records a started activity instead of creating it, and
 * dumps that screen's visible texts through the recursive print.
 */
package com.garveren.dvb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not part of the test run): opens the app from its launcher with the box in
 * range and the headend stand-in running, and prints the texts of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host().boxInRange().startHeadend();
        host.bindWelcomeService();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The class is loaded by the component name in the intent, and the same intent is passed
        // on, so the screen gets the launcher's extras; if the launcher started nothing, next is
        // null and this line throws.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        long settled = System.currentTimeMillis() + 3000;
        // The deadline was fixed before the wait, so the condition turns true about three seconds
        // after it was set.
        host.waitFor("the screen to settle", 10, () -> System.currentTimeMillis() > settled);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
        host.stop();
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children; every printed line
     * keeps the same indent, so nesting is not shown.
     */
    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
