/*
 * Robolectric tests of the log upload offered when WelcomeActivity starts. A log file left in the
 * app's files directory is sent to the upload URL stored in preferences, which points at the local
 * Headend, and a toast reports the result. On success the file is deleted on the device and
 * arrives byte for byte in Host.uploads. With no Headend running, the upload fails and the file
 * stays. @Before writes the file, sets the URL and binds WelcomeService before each test builds
 * the activity.
 */
package com.garveren.dvb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single log line whose bytes are compared with the received copy.
     */
    private final byte[] lines = "12-14 20:01:02.003 D/WelcomeActivity: onCreate: \n".getBytes();
    private File log;

    @Before
    public void earlierRunLeftALog() throws Exception {
        log = new File(app.getFilesDir(), "dvb/2026-12-14");
        FileOutputStream out = new FileOutputStream(log);
        out.write(lines);
        out.close();
        // Port 9981 is the Headend's HTTP port from startHeadend, so the upload can succeed only
        // in tests that start it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("uploadUrl", "http://127.0.0.1:9981/up/upload_file.php").commit();
        host.bindWelcomeService();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Takes the latest dialog to be the upload prompt and presses its positive button. waitFor
     * then pumps services and the looper until a toast appears, whether it reports success or
     * failure.
     */
    private void upload() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        host.waitFor("the upload toast", 20, () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void theUploadSendsEachFileAndDeletesIt() throws Exception {
        host.startHeadend();
        upload();
        assertEquals(app.getString(R.string.toast_upload_success), ShadowToast.getTextOfLatestToast());
        // The deletion is waited for on its own, since the toast alone doesn't show that the file
        // is gone.
        host.waitFor("the file gone", 10, () -> !log.exists());
        assertArrayEquals(lines, Files.readAllBytes(new File(host.uploads, log.getName()).toPath()));
    }

    @Test
    public void withTheReceiverDownTheFileStays() throws Exception {
        // No startHeadend here, so nothing listens on the upload port.
        upload();
        assertEquals(app.getString(R.string.toast_upload_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(log.exists());
        assertFalse(new File(host.uploads, log.getName()).exists());
    }
}
