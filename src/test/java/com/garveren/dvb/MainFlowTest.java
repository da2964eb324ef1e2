/*
 * Robolectric tests of MainActivity against a running Headend. They cover loading the drawer and
 * the first play address, tapping and picking channels, reloading and rescanning, connection
 * failures, tag filtering, playback profiles, and the lifecycle, rotation and back handling. Each
 * test starts the Headend and scans frequencies, stores a connection through Host, builds the
 * activity, then waits with Host.waitFor, which pumps started services and the main looper. The
 * PlayerView and the adapter are reached through their private fields.
 */
package com.garveren.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dou361.ijkplayer.widget.PlayerView;
import com.garveren.dvb.interfaces.HTSListener;
import com.garveren.dvb.utils.DatabaseHelper;
import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.modellibrary.model.Channel;
import com.garveren.modellibrary.model.Connection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    private final Host host = new Host();
    private MainActivity main;

    @After
    public void tearDown() {
        host.stop();
    }

    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start() returns only once the player holds a play address, so the channels have loaded
        // and the first one is playing.
        host.waitFor("a play address", 30, () -> player().getPlaySource() != null);
    }

    private PlayerView player() {
        return ReflectionHelpers.getField(main, "player");
    }

    /**
     * Names come in adapter order, so comparing the lists also checks the sorting.
     */
    private List<String> drawer() {
        ListView list = (ListView) main.findViewById(R.id.lv_left);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Channel) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private long channelId(String name) {
        // Ids are assigned on the Headend's side, so tests look them up by name from the
        // application's channel list instead of fixing them.
        for (Channel c : TVHClientApplication.getInstances().getChannels()) {
            if (c.name.equals(name)) {
                return c.id;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void startListsTheChannelsByNameAndPlaysTheFirst() throws Exception {
        host.startHeadend().scanned(474000000, 490000000);
        host.storeConnection("", "");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        final List<String> titles = new ArrayList<>();
        // The lambda records the title at every poll and stops at the first non-empty one. That
        // last entry must be the loading text, and the title clears again once a play address
        // exists.
        host.waitFor("the loading title", 30, () -> titles.add(title.getText().toString()) && title.getText().length() > 0);
        assertEquals(main.getString(R.string.loading), titles.get(titles.size() - 1));
        host.waitFor("a play address", 30, () -> player().getPlaySource() != null);
        assertEquals("", title.getText().toString());
        List<String> expected = new ArrayList<>();
        // Sorted by name: four channels from the two scanned frequencies.
        java.util.Collections.addAll(expected, "arte HD", "Bayern 3", "Das Erste HD", "ZDF HD");
        assertEquals(expected, drawer());
        assertEquals(4, player().getChannelData().size());
        String play = player().getPlaySource();
        // Expected form: empty user and password before @, the streaming port, the first channel's
        // id, a ticket of 32 hex digits, and mux=matroska, the container that a new Profile
        // defaults to.
        assertTrue(play, play.matches("http://:@127\\.0\\.0\\.1:9981/stream/channelid/" + channelId("arte HD")
                + "\\?ticket=[0-9a-f]{32}&mux=matroska"));
    }

    @Test
    public void aTappedChannelPlaysAndARadioGetsTheMusicThumbnail() throws Exception {
        host.startHeadend().scanned(474000000);
        host.storeConnection("", "");
        start();
        String first = player().getPlaySource();
        ListView list = (ListView) main.findViewById(R.id.lv_left);
        int radio = drawer().indexOf("Bayern 3");
        // performItemClick takes a position, found through drawer() so that it matches the sorted
        // order.
        shadowOf(list).performItemClick(radio);
        host.waitFor("the radio playing", 30, () -> !player().getPlaySource().equals(first));
        assertTrue(player().getPlaySource().contains("/stream/channelid/" + channelId("Bayern 3") + "?ticket="));
        // Tapping a radio channel sets the video type to Radio, shows the thumbnail and records
        // the tapped position as selected.
        assertEquals("Radio", player().getVideoType());
        assertEquals(View.VISIBLE, player().getThumbnail().getVisibility());
        assertEquals(radio, player().getChannelSelectedItem());

        String radioUrl = player().getPlaySource();
        // OnPlay with a channel id and 0 switches playback to that channel. The test waits until
        // the play source changes from the radio's address.
        main.OnPlay(channelId("ZDF HD"), 0);
        host.waitFor("the pager's pick playing", 30, () -> !player().getPlaySource().equals(radioUrl));
        assertTrue(player().getPlaySource().contains("/stream/channelid/" + channelId("ZDF HD") + "?ticket="));
    }

    @Test
    public void updateReloadsAndRescanReturnsToTheSetUpPager() throws Exception {
        host.startHeadend().scanned(474000000);
        host.storeConnection("", "");
        start();
        // One frequency gives three channels. A second frequency added on the Headend shows up
        // only after the update button reloads, giving five channels with BBC One among them.
        assertEquals(3, drawer().size());
        host.scanned(506000000);
        main.findViewById(R.id.update_button).performClick();
        host.waitFor("the reloaded list", 30, () -> drawer().size() == 5);
        assertTrue(drawer().contains("BBC One"));

        // No waitFor follows, so the click itself must clear the stored connections, the channels
        // and the saved favourites, set isFirstLauncher, start WelcomeActivity and finish main.
        main.findViewById(R.id.rescan_channel).performClick();
        assertTrue(DatabaseHelper.getInstance(main).getConnections().isEmpty());
        assertTrue(TVHClientApplication.getInstances().getChannels().isEmpty());
        assertTrue(TVHClientApplication.getInstances().getDaoSession().getChannelCollectDao().loadAll().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isFirstLauncher", false));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aWrongPasswordIsAnAuthErrorReportedInTheLogAndAClosedPortARefusal() throws Exception {
        final List<String> actions = new ArrayList<>();
        // The listener is added before any connect, so every state message is recorded.
        TVHClientApplication.getInstances().addListener(new HTSListener() {
            @Override
            public void onMessage(String action, Object obj) {
                actions.add(action);
            }
        });
        Connection conn = host.storeConnection("admin", "wrong");
        // No Headend is running yet, so the connection is refused.
        Utils.connect(RuntimeEnvironment.getApplication(), true);
        host.waitFor("the refusal", 30, () -> actions.contains("action_connection_state_refused"));

        // With the Headend up, admin/wrong is rejected as an auth failure. The activity logs this
        // message, and the auth action is broadcast.
        host.startHeadend();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.waitFor("the auth error in the log", 30, () -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.contains("showMessage: msg=The TV server refused the login")));
        assertTrue(actions.contains("action_connection_state_auth"));

        // After the stored password changes to secret, reconnecting succeeds.
        conn.password = "secret";
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).updateConnection(conn);
        Utils.connect(RuntimeEnvironment.getApplication(), true);
        host.waitFor("the connection", 30, () -> actions.contains("action_connection_state_ok"));
    }

    @Test
    public void theTagFilterListsOnlyTheChosenTag() throws Exception {
        host.startHeadend().scanned(474000000, 506000000);
        host.storeConnection("", "");
        // The tag id is saved before start, and only the two channels with that tag are listed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putLong("selectedChannelTag", 2).commit();
        start();
        List<String> expected = new ArrayList<>();
        java.util.Collections.addAll(expected, "Bayern 3", "BBC Radio 4");
        assertEquals(expected, drawer());
    }

    @Test
    public void anEnabledProfileIsAskedForByName() throws Exception {
        host.startHeadend().scanned(490000000);
        // Inserts a profile row straight into the profiles table and points the connection at its
        // id. The enabled profile's name is then appended to the play address as the profile
        // parameter.
        ContentValues profile = new ContentValues();
        profile.put("enabled", 1);
        profile.put("name", "htsp-pass");
        profile.put("container", "pass");
        long id = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert("profiles", null, profile);
        Connection conn = host.storeConnection("", "");
        conn.playback_profile_id = id;
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).updateConnection(conn);
        start();
        assertTrue(player().getPlaySource(), player().getPlaySource().endsWith("&profile=htsp-pass"));
    }

    @Test
    public void aChannelUpdateAndEachMinuteRedrawResumeKeepsPlayingRotationResizesAndBackClosesTheDrawer() throws Exception {
        host.startHeadend().scanned(490000000);
        host.storeConnection("", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        host.waitFor("a play address", 30, () -> player().getPlaySource() != null);
        Channel renamed = new Channel();
        renamed.id = channelId("arte HD");
        renamed.name = "ARTE";
        // Sending an update with the same id and a new name redraws that row in the drawer.
        TVHClientApplication.getInstances().updateChannel(renamed);
        host.waitFor("the redrawn list", 10, () -> drawer().contains("ARTE"));
        // Advancing the looper by a minute runs the periodic redraw, which sets the adapter's
        // showProgramsFromTime.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue((long) ReflectionHelpers.getField(ReflectionHelpers.getField(main, "adapter"), "showProgramsFromTime") > 0);
        // Pausing and resuming must not ask for a new ticket, so every startService intent queued
        // so far is checked.
        controller.pause().resume();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse("GET_TICKET".equals(started.getAction()));
        }

        View video = main.findViewById(R.id.app_video_box);
        int width = video.getLayoutParams().width;
        // Portrait height is the width scaled to 16:9 with integer division. For example, width
        // 1080 gives 1080 / 16 * 9 = 67 * 9 = 603.
        assertEquals(width / 16 * 9, video.getLayoutParams().height);
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // In landscape the video box takes the former width as its height.
        assertEquals(width, video.getLayoutParams().height);

        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, and waitFor polls the static flag the activity keeps
        // for it.
        drawerLayout.openDrawer(Gravity.START, false);
        host.waitFor("the open drawer", 5, () -> ReflectionHelpers.getStaticField(MainActivity.class, "is_Drawer_Opened"));
        // The first back press closes the open drawer and keeps the activity; the second finishes
        // it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
