/*
 * Test harness around the app under Robolectric. It sets the Wi-Fi scan results and connection
 * info, runs a local Headend and fills it through its HTTP API, writes the connection row the app
 * reads, and plays the system's role for bound and started services. The constructor resets the
 * app's statics, so each test builds a new Host before any activity; tests call startHeadend
 * before scanned, and call stop in tearDown. waitFor is the pump: each round it hands queued
 * service intents to the services kept in one map, then advances the main looper.
 */
package com.garveren.dvb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garveren.dvb.htsp.HTSService;
import com.garveren.dvb.utils.DatabaseHelper;
import com.garveren.dvb.utils.FuncUtil;
import com.garveren.modellibrary.model.Connection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import headend.Headend;

/**
 * Plays the phone around the app: the box's Wi-Fi in range, the headend stand-in on this machine,
 * and the system's part in binding and starting the app's services.
 */
public class Host {

    /**
     * Null until startHeadend runs. stop checks for this, so tests that never start a Headend can
     * still tear down.
     */
    public Headend headend;
    /**
     * Directory under the app's cache that is handed to the Headend. LogUploadTest reads uploaded
     * files from it by name.
     */
    public final File uploads;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use and reused, so the bound and the
     * started instance of a service are the same object. stop destroys them all.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() {
        uploads = new File(app.getCacheDir(), "uploads");
        // Runs before any activity is built, so no static state from an earlier test is seen.
        resetStatics();
        // The system calls onServiceDisconnected only when a service dies, not on unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** The box's access point in range and a Wi-Fi address on 127.0.0.5, so the headend is 127.0.0.1. */
    public Host boxInRange() throws Exception {
        ScanResult box = new ScanResult();
        box.SSID = "wireless-dvb-5F2A";
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(box));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.5"));
        shadowOf(wifi).setConnectionInfo(info);
        return this;
    }

    /** No box in range: the Wi-Fi scan finds nothing. */
    public Host nothingInRange() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        return this;
    }

    public Host startHeadend() throws Exception {
        headend = new Headend(uploads, 100);
        // Port 9981 carries the HTTP API and the streams, and 9982 is the connection port. These
        // match streaming_port and port as storeConnection writes them.
        headend.start(9981, 9982);
        return this;
    }

    /** Puts these frequencies on the headend, scanned and mapped to channels, through its HTTP API. */
    public Host scanned(long... frequencies) throws Exception {
        String api = "http://127.0.0.1:9981/api/";
        // Creates a network and keeps the uuid from its JSON reply. Each frequency is then added
        // as a mux on that uuid, with a URL-encoded conf giving the frequency and a fixed
        // bandwidth.
        String net = new org.json.JSONObject(FuncUtil.getUrlContent(api + "mpegts/network/create?class=dvb_network_dvbt"
                + "&conf=%7B%22networkname%22%3A%22mydvb%22%7D")).getString("uuid");
        for (long f : frequencies) {
            FuncUtil.getUrlContent(api + "mpegts/network/mux_create?uuid=" + net + "&conf=%7B%22frequency%22%3A" + f
                    + "%2C%22bandwidth%22%3A%228.0MHz%22%7D");
        }
        // Polls the mux grid until neither scan_state 1 nor scan_state 2 appears in it. The grid
        // is fetched twice per poll, and waitFor pumps the app in between.
        waitFor("the tuner", 20, () -> !FuncUtil.getUrlContent(api + "mpegts/mux/grid").contains("\"scan_state\":1")
                && !FuncUtil.getUrlContent(api + "mpegts/mux/grid").contains("\"scan_state\":2"));
        // The mapper starts only after the polling ends, so it sees every mux that was just added.
        FuncUtil.getUrlContent(api + "service/mapper/start");
        return this;
    }

    /** The connection that set-up stores, with these credentials. */
    public Connection storeConnection(String username, String password) {
        Connection conn = new Connection();
        conn.name = "Default";
        conn.address = "127.0.0.1";
        conn.port = 9982;
        conn.streaming_port = 9981;
        conn.username = username;
        conn.password = password;
        conn.selected = true;
        conn.id = DatabaseHelper.getInstance(app).addConnection(conn);
        return conn;
    }

    public void stop() {
        if (headend != null) {
            headend.stop();
        }
        // Destroys every service controller made here, whether bound or started.
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
    }

    /** Makes bindService hand the app the set-up service's binder, as the system does. */
    public WelcomeService bindWelcomeService() {
        // The type marks this as the bind intent, and deliverStartedServices skips intents that
        // carry it.
        Intent intent = new Intent(app, WelcomeService.class).setType("FLAG_FROM_WELCOME");
        WelcomeService service = (WelcomeService) service(WelcomeService.class).get();
        // Registers the service's own binder for this component, so the app's bindService
        // connection talks to the same WelcomeService that is returned here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WelcomeService.class), service.onBind(intent));
        return service;
    }

    private ServiceController<? extends Service> service(Class<? extends Service> type) {
        ServiceController<? extends Service> c = services.get(type);
        // create() runs onCreate once. Later calls return the same controller, so state in the
        // service persists across deliveries.
        if (c == null) {
            c = Robolectric.buildService(type).create();
            services.put(type, c);
        }
        return c;
    }

    public HTSService htsService() {
        return (HTSService) service(HTSService.class).get();
    }

    /** Hands each intent that the app started a service with to that service. */
    public void deliverStartedServices() {
        Intent intent;
        // Drains Robolectric's queue of startService intents. Each one goes to the service named
        // by its component, created on first use, with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ("FLAG_FROM_WELCOME".equals(intent.getType())) {
                continue; // Robolectric records a bindService intent as started too
            }
            try {
                // A component naming an unknown class fails the test instead of dropping the
                // intent silently.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).get().onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the app, its services and the clock until done is true; fails after timeoutSec of real time. */
    public void waitFor(String what, int timeoutSec, Callable<Boolean> done) throws Exception {
        // The deadline is wall-clock time. For example, timeoutSec 30 allows 30000 ms; each round
        // idles the looper for 200 ms of its clock and sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + timeoutSec * 1000L;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            deliverStartedServices();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Even when done is true at once, one more delivery and looper idle run here, so tasks
        // already posted have finished when waitFor returns.
        deliverStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /** The app's static flags outlive an activity, as in one process; each test starts anew. */
    private static void resetStatics() {
        // A field that doesn't exist makes the Host constructor throw, so a renamed flag is
        // noticed immediately.
        try {
            set(WelcomeActivity.class, "is_server_set_completed", false);
            set(WelcomeActivity.class, "is_scan_success", false);
            set(WelcomeActivity.class, "is_server_runing", false);
            set(WelcomeActivity.class, "is_going_to_set_wifi", false);
            set(MainActivity.class, "is_Played", false);
            set(MainActivity.class, "dont_show_dialog", false);
            set(MainActivity.class, "is_Drawer_Opened", false);
            set(DatabaseHelper.class, "instance", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that very class. A null target works
        // because these fields are static.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
