/*
 * Runs the update dialog's download against a JDK HttpServer on a free local port, with ApkUpdater
 * fetching, checking and installing the APK. Each test first sets up the server's handler, then
 * calls update. update builds a FaceItemBean pointing at the server, shows the dialog through
 * FaceDialogs, taps update_sure and idles the main looper until the dialog closes. The cases are a
 * wrong and a right md5, a server error on the first request followed by a retry, and a transfer
 * cut short and then resumed.
 */
package com.syronix.android.moji.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bralefen.camera.model.FaceItemBean;
import com.sun.net.httpserver.HttpServer;
import com.syronix.android.moji.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/** The update dialog's "Update": the APK comes from a server on this machine and is checked against the item's md5. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    /**
     * One server per test, assigned before any call to update (which reads its port) and stopped
     * after the test.
     */
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void updateDownloadsChecksAndInstalls() throws Exception {
        // an APK whose md5 starts with 0, as one in sixteen do
        byte[] apk = null;
        String md5 = null;
        // Tries APK0, APK1 and so on until the hex MD5 starts with '0'. %032x pads with leading
        // zeros, so a digest whose top four bits are zero keeps its leading '0' in the
        // 32-character string.
        for (int i = 0; md5 == null || !md5.startsWith("0"); i++) {
            apk = ("APK" + i).getBytes("UTF-8");
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        }
        final byte[] body = apk;
        // Port 0 lets the system choose a free port, and update reads the chosen port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /app.apk gets the whole body, with its exact length sent as the content
        // length.
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The name the checked APK is saved under in APK_DIR. It exists only once a download has
        // passed the md5 check.
        File installed = new File(ApkUpdater.APK_DIR, "installVersion.apk");

        // a wrong md5: the file is thrown away, the dialog closes, nothing is installed
        Dialog dialog = update(activity, "ffffffffffffffffffffffffffffffff");
        assertFalse(dialog.isShowing());
        // Neither the final file nor the download file at APK_PATH remains after the mismatch.
        assertFalse(installed.exists() || new File(ApkUpdater.APK_PATH).exists());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // The same server and activity now serve the right md5, and the failed attempt must not
        // stop this one.
        dialog = update(activity, md5);
        assertFalse(dialog.isShowing());
        assertTrue(installed.exists());
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data has the AW_FileProvider authority, so it is a content URI
        // rather than a file path.
        assertEquals("AW_FileProvider", install.getData().getAuthority());
        // The progress text had reached 100% by the time the dialog closed.
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString());
    }

    /** A size request answered with a server error ends that attempt, so updating the same item again downloads and installs. */
    @Test
    public void anUpdateRetriedAfterAServerErrorOnItsSizeDownloadsAndInstalls() throws Exception {
        final byte[] body = "APK".getBytes("UTF-8");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Only the first request gets a 500 with no body. Every later request gets the APK.
            if (requests.getAndIncrement() == 0) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Activity activity = Robolectric.setupActivity(Activity.class);

        // Each call shows a new dialog for the same item. The first ends on the server error, and
        // the second downloads and installs.
        assertFalse(update(activity, md5).isShowing());
        assertFalse(update(activity, md5).isShowing());
        assertTrue(new File(ApkUpdater.APK_DIR, "installVersion.apk").exists());
    }

    /** A download resumed after a dropped connection and answered with the whole file replaces the part already saved. */
    @Test
    public void aResumedDownloadAnsweredInFullIsNotAppendedToThePartFile() throws Exception {
        final byte[] body = "APK resumed after a dropped connection".getBytes("UTF-8");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The request numbered 1, the second one to this path, is cut short. It still declares
            // the full length, so the connection ends before the promised bytes have arrived.
            boolean dropped = requests.getAndIncrement() == 1;
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The body is 38 bytes, so the cut request sends 19 and every other request sends all
            // 38.
            out.write(body, 0, dropped ? body.length / 2 : body.length);
            out.flush();
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.setupActivity(Activity.class);

        Dialog dialog = update(activity, md5);
        ApkUpdater updater = ApkUpdater.getInstance(activity);
        // onFailed returns the state the updater moves to, and after the cut transfer that state
        // is PAUSE_BY_NO_NETWORK.
        assertEquals(ApkUpdater.DownloadState.PAUSE_BY_NO_NETWORK, updater.onFailed());
        // On resume the server sends all 38 bytes again with a 200. Appended to the 19 already
        // saved, the file would be 57 bytes and fail the md5 check, so installVersion.apk exists
        // only if the full answer replaced the part.
        updater.resumeDownload();
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        assertTrue(new File(ApkUpdater.APK_DIR, "installVersion.apk").exists());
    }

    /**
     * Polls up to 500 times, each time sleeping 10 ms and idling the main looper, because the
     * download works off the main thread and posts its progress and end back to it.
     */
    private Dialog update(Activity activity, String md5) throws InterruptedException {
        FaceItemBean item = new FaceItemBean();
        // The version string ends in the md5's first hex digit: "2.0.0" for the APK found by the
        // loop, and "2.0.f" for the wrong md5.
        item.ct = "2.0." + md5.charAt(0);
        item.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        // The expected md5 travels in the item's music field.
        item.music = md5;
        FaceDialogs.showUpdateDialog(activity, 1, item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.update_sure).performClick();
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }
}
