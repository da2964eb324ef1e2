/*
 * Robolectric test of where the launcher sends the user. With default preferences, a launch starts
 * WelcomeActivity, whose pager has three pages. Once isFirstLauncher is false, a launch starts
 * MainActivity. Started activities are only recorded, so the test builds WelcomeActivity from the
 * recorded intent.
 */
package com.garveren.dvb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstLaunchOpensTheSetUpPagerAndALaterOneTheMainScreen() {
        // Registered before any activity, so a bindService call during set-up receives the
        // WelcomeService binder.
        host.bindWelcomeService();
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        android.content.Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals(3, ((ViewPager) welcome.findViewById(R.id.viewpager_welcome_activity)).getAdapter().getCount());

        // commit writes synchronously, so the next LauncherActivity already reads false.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("isFirstLauncher", false).commit();
        LauncherActivity later = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
