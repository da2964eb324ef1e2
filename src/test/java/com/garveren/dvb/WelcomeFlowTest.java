/*
 * Robolectric tests of WelcomeActivity against the headend run by Host: each test first sets up
 * the Host (box in range or not, headend started, sometimes more), then builds the activity and
 * checks both its views and the headend's maps. Private state such as iBeans, noScroll, mExecutor
 * and select_params is read through ReflectionHelpers. The helpers build on each other:
 * openConnectPage binds the service, builds the activity and shows page 1; connect also waits for
 * a tick with swiping unlocked; scan presses the scan button and polls the spinner label. tearDown
 * stops the Host after every test.
 */
package com.garveren.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garveren.dvb.utils.DatabaseHelper;
import com.garveren.dvb.utils.ImageTextButton;
import com.garveren.modellibrary.model.Connection;
import com.garveren.modellibrary.model.Params;

import com.afollestad.materialdialogs.MaterialDialog;

import dcnh35.com.checkdialoglibrary.CheckmarkView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    /**
     * JUnit makes a new instance for every test, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Kept so that a test can drive the lifecycle by hand, as the Wi-Fi test does with pause and
     * resume.
     */
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity welcome;

    @After
    public void tearDown() {
        host.stop();
    }

    private void openConnectPage() throws Exception {
        // The service is bound before setup(), which takes the activity through create, start and
        // resume in one call.
        host.bindWelcomeService();
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome = controller.get();
        // A non-null iBeans field is taken as the sign that the frequency table has loaded; only
        // then does the test move to page 1.
        host.waitFor("the frequency table", 10, () -> ReflectionHelpers.getField(welcome, "iBeans") != null);
        page(1);
    }

    private void page(int index) {
        ((ViewPager) welcome.findViewById(R.id.viewpager_welcome_activity)).setCurrentItem(index);
    }

    private CheckmarkView mark() {
        return (CheckmarkView) welcome.findViewById(R.id.check_wifi);
    }

    /**
     * noScroll is a private field of the pager; true means swiping between pages is locked.
     */
    private boolean swipeLocked() {
        return ReflectionHelpers.getField(welcome.findViewById(R.id.viewpager_welcome_activity), "noScroll");
    }

    private String text(int id) {
        return ((TextView) welcome.findViewById(id)).getText().toString();
    }

    private void connect() throws Exception {
        openConnectPage();
        // In CheckmarkView the result is -1 until start is called, 1 for a tick and 0 for a cross,
        // so this waits for a tick and for the pager to unlock.
        host.waitFor("the tick", 60, () -> mark().getResult() == 1 && !swipeLocked());
    }

    private void scan() throws Exception {
        welcome.findViewById(R.id.bt_server_scan).performClick();
        // Any label other than exactly "Scanning" ends the wait; the callers then assert which
        // final label it is.
        host.waitFor("the end of the scan", 120, () -> !text(R.id.tv_server_spinner).equals("Scanning"));
    }

    @Test
    public void connectPageJoinsTheBoxSetsUpTheHeadendAndUnlocksSwiping() throws Exception {
        host.boxInRange().startHeadend();
        connect();
        // This is the first network in insertion order, since the headend's networks map is a
        // LinkedHashMap.
        Map<String, Object> net = host.headend.networks.values().iterator().next();
        assertEquals("mydvb", net.get("networkname"));
        assertEquals(Boolean.TRUE, host.headend.frontends.get("frontend-dvbt").get("enabled"));
        // The DVB-C node starts with only a caption, so null here means no enabled key was ever
        // saved to it.
        assertEquals(null, host.headend.frontends.get("frontend-dvbc").get("enabled"));
        // bindWelcomeService is called again, and its service is asked directly for a binder.
        assertTrue(host.bindWelcomeService().onBind(new Intent(welcome, WelcomeService.class)) != null);
    }

    @Test
    public void anExistingNetworkIsReused() throws Exception {
        host.boxInRange().startHeadend();
        Map<String, Object> existing = new java.util.HashMap<>();
        existing.put("networkname", "mydvb");
        existing.put("class", "dvb_network_dvbt");
        // network-old can never clash with an id the headend makes itself, because those end in a
        // counter; a single network after connect means this one was reused.
        host.headend.networks.put("network-old", existing);
        connect();
        assertEquals(1, host.headend.networks.size());
        assertEquals(Boolean.TRUE, host.headend.frontends.get("frontend-dvbt").get("enabled"));
    }

    @Test
    public void noBoxInRangeShowsTheCross() throws Exception {
        host.nothingInRange().startHeadend();
        openConnectPage();
        host.waitFor("the cross", 60, () -> mark().getResult() == 0);
        assertTrue(swipeLocked());
    }

    @Test
    public void countryButtonListsTheCountriesAndThePickSelectsItsFrequencies() throws Exception {
        // An unterminated JSON prefix is written to Add.txt in external storage before the
        // activity starts; the country list is still expected to hold three entries.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Add.txt").toPath(), "[{\"countryname\":".getBytes());
        host.boxInRange().startHeadend();
        connect();
        // Waits until at least two executor tasks have completed, then runs readPinDianRunnable on
        // the test thread so its work is done before the country button is pressed.
        host.waitFor("the table readers", 10, () -> ((ThreadPoolExecutor) ReflectionHelpers.getField(welcome, "mExecutor"))
                .getCompletedTaskCount() >= 2);
        ((Runnable) ReflectionHelpers.getField(welcome, "readPinDianRunnable")).run();
        page(2);
        welcome.findViewById(R.id.bt_server_set_country_and_region).performClick();
        // Robolectric records the started-for-result intent instead of launching it, so the test
        // builds SelectCountryAndRegion from that intent and hands its result back by hand with
        // receiveResult.
        Intent pick = shadowOf(welcome).getNextStartedActivityForResult().intent;
        Activity select = Robolectric.buildActivity(SelectCountryAndRegion.class, pick).setup().get();
        ListView list = (ListView) select.findViewById(R.id.lv_country);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Germany", list.getAdapter().getItem(0));
        // Position 2 is the third of the three countries; its label and its first frequency are
        // checked once the result is back.
        shadowOf(list).performItemClick(2);
        assertTrue(select.isFinishing());
        shadowOf(welcome).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("France", ((ImageTextButton) welcome.findViewById(R.id.bt_server_set_country_and_region)).getButtonText());
        List<Params> selected = ReflectionHelpers.getField(welcome, "select_params");
        assertEquals(498000000, selected.get(0).getFrequency());
    }

    @Test
    public void scanFindsTheChannelsAndStoresTheConnection() throws Exception {
        host.boxInRange().startHeadend();
        connect();
        page(2);
        // Without a pick, the country button already reads Germany, item 0 of the country list.
        assertEquals("Germany", ((ImageTextButton) welcome.findViewById(R.id.bt_server_set_country_and_region)).getButtonText());
        scan();
        assertEquals("Channel list found", text(R.id.tv_server_spinner));
        assertEquals("4", text(R.id.tv_found_channel_num));
        assertEquals(8, host.headend.muxes.size());
        List<Connection> conns = DatabaseHelper.getInstance(welcome).getConnections();
        assertEquals(1, conns.size());
        assertEquals("127.0.0.1", conns.get(0).address);
        assertEquals(9982, conns.get(0).port);
        // A second press after a successful scan starts MainActivity instead of scanning again.
        welcome.findViewById(R.id.bt_server_scan).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScanWithNothingOnAirFails() throws Exception {
        host.boxInRange().startHeadend();
        connect();
        page(2);
        // getField gives the activity's own list, so changing these Params changes what the scan
        // will use.
        List<Params> nothingOnAir = ReflectionHelpers.getField(welcome, "select_params");
        for (Params p : nothingOnAir) {
            // Each frequency moves up by 40 × 8000000 = 320000000, e.g. 474000000 becomes
            // 794000000; Headend marks a mux RESULT_OK only on an exact frequency and bandwidth
            // match with its broadcast table, so the test relies on none of the shifted values
            // being there.
            p.setFrequency(p.getFrequency() + 8000000 * 40);
        }
        scan();
        assertEquals("Scan fail", text(R.id.tv_server_spinner));
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.ll_found_channel).getVisibility());
        // No connection may be stored after a failed scan.
        assertFalse(DatabaseHelper.getInstance(welcome).getConnections().size() > 0);
    }

    @Test
    public void changeWifiOpensTheSettingsAndSearchesAgainOnReturn() throws Exception {
        host.boxInRange().startHeadend();
        connect();
        welcome.findViewById(R.id.bt_change_wifi).performClick();
        // Leaving for the system settings also locks swiping.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        assertTrue(swipeLocked());
        // Pausing hides the mark; after resume, the test waits for the mark to show again with
        // swiping unlocked.
        controller.pause();
        assertEquals(View.INVISIBLE, mark().getVisibility());
        controller.resume();
        host.waitFor("the tick again", 60, () -> mark().getVisibility() == View.VISIBLE && !swipeLocked());
    }

    @Test
    public void afterSetUpPageTwoOffersRescanOrTheMainScreenAndBackOpensIt() throws Exception {
        host.boxInRange().startHeadend().scanned(474000000);
        // A connection is stored before the activity opens; page 2 is then expected to offer the
        // no-rescan and rescan buttons used below.
        host.storeConnection("", "");
        connect();
        page(2);
        welcome.findViewById(R.id.bt_server_set_no_rescan).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Back leads to MainActivity too, so a second started intent is checked.
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        welcome.findViewById(R.id.bt_server_set_rescan).performClick();
        // Rescan empties the stored connections, puts the country label back to Germany and
        // finishes the activity, after which bt_server_set_rescan is no longer found.
        assertTrue(DatabaseHelper.getInstance(welcome).getConnections().isEmpty());
        assertEquals("Germany", ((ImageTextButton) welcome.findViewById(R.id.bt_server_set_country_and_region)).getButtonText());
        assertEquals(null, welcome.findViewById(R.id.bt_server_set_rescan));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void grantingLocationAtThePromptOffersTheLocationSwitch() throws Exception {
        host.bindWelcomeService();
        // Location mode is set off before the activity is built; granting the location permission
        // is then expected to bring up the GPS switch dialog.
        Settings.Secure.putInt(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The request code is taken from the activity's own permission request, so the result
        // matches it.
        int code = shadowOf(welcome).getLastRequestedPermission().requestCode;
        welcome.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(welcome.getString(R.string.request_GPS_switch_title), dialog.getTitleView().getText().toString());
    }
}
