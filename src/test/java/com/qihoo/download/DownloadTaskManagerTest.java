/*
 * Runs the download task manager against a local JDK HttpServer that serves fixed random bytes
 * slowly and honours Range headers. Each test checks the written file, the requested ranges and
 * the statuses reported. The server records every Range header it matches, and the manager's
 * listener records each status and size change. Server threads, download threads and the test
 * thread all touch these lists, so the lists are synchronized wrappers. Tests start tasks through
 * the Manager and poll with await.
 */
package com.qihoo.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Downloads from a server on 127.0.0.1 that honours Range requests, through the task manager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {
    private static final int SEGMENT = 64 * 1024;
    private static final byte[] DATA = new byte[200_000];

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each task's network check reads this through the lambda in createTask; volatile lets the
     * test thread switch the network off.
     */
    private volatile boolean networkOn = true;
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<Long> sizes = Collections.synchronizedList(new ArrayList<Long>());
    private Manager manager;

    /** A task for one URL, joined the way the package is built: a range probe, then segment threads. */
    class UrlTask extends BaseDownloadTask {
        final File file;
        HttpDownloadThread.HttpRangeInfo range;

        UrlTask(String url, File file) {
            addDownloadUrl(url);
            this.file = file;
        }

        @Override protected String createSavePath() { return file.getPath(); }

        /**
         * suggestHttpThreadCount and createDownloadThread both dereference range, so the probe
         * sets it before downloadFile is called. The probe runs on its own thread, not the
         * caller's.
         */
        @Override protected void downloadPrepared() {
            new Thread(() -> {
                HttpRangeManager probe = new HttpRangeManager();
                probe.setNetworkControll(mNetworkControll);
                range = probe.valuesOf(probe.getResponseInfo(mDownloadUrls.get(0), mHeader));
                downloadFile();
            }).start();
        }

        @Override protected int suggestHttpThreadCount() { return range.isSupportRange() ? 2 : 1; }

        @Override protected HttpMutilThreadDownload createDownloadThread(String url, String savePath) {
            HttpMutilThreadDownload thread = super.createDownloadThread(url, savePath);
            thread.setHttpRangeInfo(range);
            thread.setSegmentLength(SEGMENT);
            return thread;
        }
    }

    class Manager extends BaseDownloadTaskManager {
        Manager(Context context) { super(context); }

        @Override public AbsDownloadTask createTask(Object url) {
            // Every task writes to the same out.bin and cache folder under the test's temporary
            // root.
            UrlTask task = new UrlTask((String) url, new File(tmp.getRoot(), "out.bin"));
            task.setCacheDir(new File(tmp.getRoot(), "cache").getPath());
            task.setNetworkControll(() -> networkOn);
            task.setMaxRetryTimes(0);
            addTask(task);
            return task;
        }

        @Override public AbsDownloadTask createTask() { return null; }
    }

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(DATA);
        // Port 0 takes any free port; url reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/file.bin")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int from = 0, to = DATA.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only headers of the form bytes=from-to or bytes=from- match. Any other request gets
            // the whole file with status 200 and is not recorded.
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (m != null && m.matches()) {
                ranges.add(range);
                from = Integer.parseInt(m.group(1));
                // An open end keeps to at the last byte, and a closed end is capped there.
                // Example: bytes=65536-131071 serves 65536 bytes with status 206.
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + DATA.length);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            int len = to - from + 1;
            exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, len);
            try (OutputStream out = exchange.getResponseBody()) {
                // paced like a slow network, so a download lasts over a second
                for (int at = from; at <= to; at += 4096) {
                    out.write(DATA, at, Math.min(4096, to + 1 - at));
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        manager = new Manager(RuntimeEnvironment.getApplication());
        manager.addDownloadManagerListener(new AbsDownloadTaskManager.IDownloadManagerListener() {
            @Override public void onDownloadStatusChanged(AbsDownloadTask task) { statuses.add(task.getDownloadStatus()); }
            @Override public void onSpeedSizeChanged(AbsDownloadTask task) { }
            @Override public void onDownloadSizeChanged(AbsDownloadTask task) { sizes.add(task.getDownloadSize()); }
        });
    }

    @After
    public void tearDown() {
        // stop(0) shuts down without waiting for exchanges still open.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls every 20 ms for up to 20 seconds. Each round drains Robolectric's main looper, so work
     * queued there runs while the background threads progress.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadsWholeFileInSegments() throws Exception {
        AbsDownloadTask task = manager.createTask(url("/file.bin"));
        manager.startTask(task);
        await(task::isDownloaded);

        assertArrayEquals(DATA, Files.readAllBytes(new File(tmp.getRoot(), "out.bin").toPath()));
        // containsAll only requires these ranges among the recorded ones; other requests may be
        // there as well.
        assertTrue(ranges.containsAll(java.util.Arrays.asList(
                "bytes=0-65535", "bytes=65536-131071", "bytes=131072-199999")));
        assertEquals(DATA.length, task.getTotalSize());
        assertTrue(sizes.get(0) > 0);
        // The listener fills statuses, so the test waits for the status rather than checking it at
        // once.
        await(() -> statuses.contains(AbsDownloadTask.DOWNLOAD_STATUS_FINISHED));
        assertEquals(1, manager.getDownloadedTaskCount());
    }

    @Test
    public void stoppedTaskResumesWhereItStopped() throws Exception {
        AbsDownloadTask task = manager.createTask(url("/file.bin"));
        manager.startTask(task);
        // Stops the task at the first size report, long before the paced transfer can finish.
        await(() -> !sizes.isEmpty());
        manager.stopTask(task);
        assertTrue(task.isDownloadStoped());
        // Cleared so that only the requests made after the restart are checked below.
        ranges.clear();

        manager.startTask(task);
        await(task::isDownloaded);
        assertArrayEquals(DATA, Files.readAllBytes(new File(tmp.getRoot(), "out.bin").toPath()));
        boolean resumedMidSegment = false;
        for (String range : ranges) {
            // Skips the six characters of "bytes=". Example: bytes=70000-131071 gives 70000, and
            // 70000 % 65536 = 4464, so that request resumed inside a segment.
            long from = Long.parseLong(range.substring(6, range.indexOf('-')));
            resumedMidSegment |= from % SEGMENT != 0;
        }
        assertTrue(ranges.toString(), resumedMidSegment);
    }

    @Test
    public void missingFileAndNetworkOffEndInError() throws Exception {
        AbsDownloadTask missing = manager.createTask(url("/none.bin"));
        manager.startTask(missing);
        await(missing::isDownloadFailed);
        await(() -> statuses.contains(AbsDownloadTask.DOWNLOAD_STATUS_FAILURE));
        // The server answered 404 for this path.
        assertEquals(6, missing.getDownloadErrorCode());

        statuses.clear();
        // From now on, the network check of every task created here reads false.
        networkOn = false;
        AbsDownloadTask offline = manager.createTask(url("/file.bin"));
        manager.startTask(offline);
        await(() -> statuses.contains(AbsDownloadTask.DOWNLOAD_STATUS_FAILURE));
        assertEquals(10, offline.getDownloadErrorCode());
    }
}
