/*
 * Robolectric test of how MainActivity handles connectivity changes. Going offline shows a
 * disconnected dialog, whose positive button starts WelcomeService and shows a reconnecting
 * dialog; coming back online reconnects and closes that dialog. The neutral button dismisses the
 * dialog without reconnecting. Network changes are simulated by swapping the active network info
 * and broadcasting CONNECTIVITY_ACTION, and progress is read from an HTSListener and the latest
 * dialog.
 */
package com.garveren.dvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garveren.dvb.interfaces.HTSListener;
import com.garveren.dvb.utils.TVHClientApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Sets Wi-Fi network info whose state follows the up flag, then broadcasts the change to every
     * registered receiver.
     */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private MaterialDialog disconnectedDialog() throws Exception {
        // Waits for a showing dialog, since the reaction to the broadcast runs on the looper that
        // waitFor pumps.
        host.waitFor("the disconnected dialog", 10, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineOffersToReconnectAndOnlineReconnects() throws Exception {
        host.boxInRange().startHeadend().scanned(474000000);
        host.storeConnection("", "");
        final List<String> actions = new ArrayList<>();
        TVHClientApplication.getInstances().addListener(new HTSListener() {
            @Override
            public void onMessage(String action, Object obj) {
                actions.add(action);
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        host.waitFor("the first connection", 30, () -> actions.contains("action_connection_state_ok"));
        // A broadcast sent before the receiver is registered would be lost, so the test waits for
        // it to appear.
        host.waitFor("the receiver", 10, () -> !shadowOf(app).getReceiversForIntent(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());

        network(false);
        MaterialDialog dialog = disconnectedDialog();
        assertEquals(main.getString(R.string.disconnected_from_device_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // getNextStartedService takes the intent off the queue, so later waitFor rounds won't
        // deliver it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WelcomeService.class.getName(), started.getComponent().getClassName());
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.reconnect_to_device_title), progress.getTitleView().getText().toString());

        // Cleared so that only a fresh connection-ok message counts.
        actions.clear();
        network(true);
        host.waitFor("the reconnection", 30, () -> actions.contains("action_connection_state_ok"));
        assertFalse(progress.isShowing());

        network(false);
        // After the neutral button, a quick up and down pair must not bring the dialog back. A
        // waitFor whose condition is already true still runs one delivery and one looper idle
        // before the check.
        disconnectedDialog().getActionButton(DialogAction.NEUTRAL).performClick();
        network(true);
        network(false);
        host.waitFor("the broadcast", 10, () -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
        // Destroying the activity leaves no receiver for connectivity changes.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }
}
