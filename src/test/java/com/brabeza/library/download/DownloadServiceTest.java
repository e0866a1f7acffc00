/*
 * Tests DownloadService through its Messenger as a client app would use it. Each test binds a
 * service that Robolectric builds, sends messages whose replyTo is a Client, and waits with
 * AppStart.drive until a matching reply has arrived on the main looper. A local HttpServer serves
 * a fixed random payload in small paced chunks, so a download can be paused, resumed with Range,
 * held just before its end or answered with 404. Rows written straight into DownloadDao before
 * binding show what the service does with stored state.
 */
package com.brabeza.library.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.evrivel.ue4.AppStart;
import com.evrivel.ue4.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * 600 KiB from a fixed seed, so every run serves and compares the same bytes.
     */
    private static final byte[] DATA = new byte[600 * 1024];

    static {
        new Random(7).nextBytes(DATA);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<DownloadService> controller;
    private Messenger service;
    private final Client client = new Client();
    private final Semaphore release = new Semaphore(0);

    /** What a client was sent, its item copied as it was then. */
    private static final class Reply {
        final int what;
        final Bundle data;
        final DownloadItem item;

        Reply(Message msg) {
            what = msg.what;
            data = msg.getData();
            // Items come back under _item; a reply without one keeps a null item, which predicates
            // must check before reading it.
            DownloadItem it = data.getParcelable("_item");
            item = it == null ? null : it.copy();
        }
    }

    private static final class Client extends Handler {
        final List<Reply> replies = new ArrayList<>();
        /**
         * The Messenger wraps this handler, so replies land on the main looper and are seen only
         * while that looper is run, as await does.
         */
        final Messenger messenger = new Messenger(this);

        Client() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            replies.add(new Reply(msg));
        }

        /**
         * Returns the earliest matching reply in arrival order, or null when none matches.
         */
        Reply find(Predicate<Reply> p) {
            for (Reply r : replies) {
                if (p.test(r)) {
                    return r;
                }
            }
            return null;
        }
    }

    /**
     * Serves DATA slowly enough to pause, from the offset of a "Range: bytes=N-" request, which
     * /whole ignores. /held holds back DATA's last 1000 bytes, and /heldend (chunked) its end,
     * until released.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Port 0 lets the system pick a free loopback port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            String range = name.equals("/whole") ? null : exchange.getRequestHeaders().getFirst("Range");
            // Digits are taken from the whole header: "bytes=1000-" gives offset 1000, and no
            // header gives 0.
            int offset = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (name.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (name.startsWith("/held")) {
                // A response length of 0 makes the server send chunked, so /heldend writes all of
                // DATA and blocks before the chunked end, while /held blocks with 1000 bytes still
                // owed of a fixed length.
                boolean chunked = name.startsWith("/heldend");
                int held = chunked ? DATA.length : DATA.length - 1000;
                exchange.sendResponseHeaders(200, chunked ? 0 : DATA.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(DATA, 0, held);
                    out.flush();
                    // Blocks this handler thread until the test calls release.release().
                    release.acquire();
                    out.write(DATA, held, DATA.length - held);
                } catch (InterruptedException stopped) {
                }
                return;
            }
            // A Range gets 206 and the length left: offset 1000 sends 614400 - 1000 = 613400
            // bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - offset);
            // A write fails once the client closes the connection, and that failure is swallowed.
            try (OutputStream out = exchange.getResponseBody()) {
                // 4096-byte chunks 4 ms apart take at least 600 ms for all 150 chunks, leaving
                // time to pause mid-stream.
                for (int i = offset; i < DATA.length; i += 4096) {
                    out.write(DATA, i, Math.min(4096, DATA.length - i));
                    out.flush();
                    Thread.sleep(4);
                }
            } catch (Exception clientLeft) {
            }
        });
        // A cached pool gives each request its own thread, so a held response never blocks the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void bind() {
        // Each bind builds a fresh service instance, and the Messenger sends into its handler.
        controller = Robolectric.buildService(DownloadService.class).create();
        service = new Messenger(controller.get().onBind(new Intent()));
    }

    private void send(Client from, int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // replyTo tells the service where to answer; data may be null for messages that carry
        // none.
        msg.replyTo = from.messenger;
        service.send(msg);
    }

    /**
     * Takes key, value pairs; values must be Long, Boolean or String, since anything else is cast
     * to String, so an id is passed as a long such as 5L.
     */
    private Bundle bundle(Object... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Long) {
                b.putLong((String) pairs[i], (Long) value);
            } else if (value instanceof Boolean) {
                b.putBoolean((String) pairs[i], (Boolean) value);
            } else {
                b.putString((String) pairs[i], (String) value);
            }
        }
        return b;
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /** Asks for name into its own file; the client hears of that URL. */
    private void start(Client from, String name) throws Exception {
        // Registering before starting lets the client hear the insert and every update for that
        // URL.
        send(from, DownloadService.MSG_C2S_REGISTER_CLIENT_WITH_SPECIFIC_URL,
                bundle("_has_interested_url", true, "_interested_url", base + name));
        send(from, DownloadService.MSG_C2S_START_TASK_WITH_URL, bundle("_url", base + name, "_path", path(name)));
    }

    /** Starts each download and waits until it has bytes. */
    private void startRunning(String... names) throws Exception {
        for (String name : names) {
            start(client, name);
            // Waits for status 3 with bytes downloaded, so each task is mid-transfer before the
            // next starts.
            await(client, update(name, 3));
        }
    }

    private static Reply await(Client c, Predicate<Reply> p) throws Exception {
        // Returns the first reply matching p once one exists, failing after 20 seconds.
        AppStart.drive(() -> c.find(p) != null, () -> { }, 20_000);
        return c.find(p);
    }

    private static Predicate<Reply> update(String name, int status) {
        // A match needs the update message, a URL ending in /name and the status; status 3 also
        // needs downloaded bytes, so an update sent before any data does not count.
        return r -> r.what == DownloadService.MSG_S2C_UPDATE_DOWNLOAD_ITEM && r.item.url.endsWith("/" + name)
                && r.item.status == status && (status != 3 || r.item.downloadedBytes > 0);
    }

    private DownloadItem row(String name, int status, long length) {
        DownloadItem it = new DownloadItem();
        it.url = base + name;
        it.path = path(name);
        it.status = status;
        it.contentSize = length;
        // Inserted straight into the database, the row is what a service created later finds, and
        // its downloadId comes from the insert.
        it.downloadId = DownloadDao.getInstance(app).insert(it);
        return it;
    }

    @Test
    public void startWithUrlDownloadsTheFileAndUpdatesTheClientsOfThatUrl() throws Exception {
        bind();
        start(client, "a");
        // The insert reply carries the new row's id, which the finished update must repeat.
        Reply inserted = await(client, r -> r.what == DownloadService.MSG_S2C_INSERT_DOWNLOAD_ITEM);
        assertEquals(base + "a", inserted.item.url);
        assertEquals(inserted.item.downloadId, await(client, update("a", 4)).item.downloadId);
        assertArrayEquals(DATA, Files.readAllBytes(new File(path("a")).toPath()));

        start(client, "missing");
        // A 404 ends the task in status 5.
        await(client, update("missing", 5));

        // Without a path the file goes to the cache folder.
        send(client, DownloadService.MSG_C2S_REGISTER_CLIENT, null);
        send(client, DownloadService.MSG_C2S_START_TASK_WITH_URL, bundle("_url", base + "b"));
        DownloadItem cached = await(client, update("b", 4)).item;
        assertTrue(cached.path.startsWith(DownloadDao.getInstance(null).getCachePath()));
        assertEquals(DATA.length, new File(cached.path).length());

        // A row without a URL cannot be inserted.
        send(client, DownloadService.MSG_C2S_START_TASK_WITH_URL, bundle("_path", path("c")));
        Reply error = await(client, r -> r.what == DownloadService.MSG_S2C_START_TASK_WITH_URL_ERROR);
        assertEquals(DownloadService.ERROR_CODE_DATABASE, error.data.getInt("_error"));
    }

    @Test
    public void clientsRegisterAndUnregisterForAllOrOneUrl() throws Exception {
        Client all = new Client();
        Client one = new Client();
        bind();
        // all hears every URL and one only x, while client, never registered here, starts y
        // without hearing it.
        send(all, DownloadService.MSG_C2S_REGISTER_CLIENT, null);
        start(one, "x");
        send(client, DownloadService.MSG_C2S_START_TASK_WITH_URL, bundle("_url", base + "y", "_path", path("y")));
        await(all, update("x", 4));
        await(all, update("y", 4));
        await(one, update("x", 4));
        // one must have heard nothing about y.
        assertNull(one.find(r -> r.what == DownloadService.MSG_S2C_UPDATE_DOWNLOAD_ITEM && !r.item.url.endsWith("/x")));

        send(all, DownloadService.MSG_C2S_UNREGISTER_CLIENT, null);
        send(one, DownloadService.MSG_C2S_UNREGISTER_CLIENT_WITH_SPECIFIC_URL, bundle("_interested_url", base + "x"));
        // Counts are taken after unregistering, and finishing z and x for client afterwards shows
        // that no update reached all or one in between.
        int heardByAll = all.replies.size();
        int heardByOne = one.replies.size();
        send(client, DownloadService.MSG_C2S_REGISTER_CLIENT, null);
        send(client, DownloadService.MSG_C2S_START_TASK_WITH_URL, bundle("_url", base + "x", "_path", path("x")));
        send(client, DownloadService.MSG_C2S_START_TASK_WITH_URL, bundle("_url", base + "z", "_path", path("z")));
        await(client, update("z", 4));
        await(client, update("x", 4));
        assertEquals(heardByAll, all.replies.size());
        assertEquals(heardByOne, one.replies.size());
    }

    @Test
    public void queriesAnswerTheItemListAndTheItemOfOneUrl() throws Exception {
        // Stored before binding, so the list answer holds only this row.
        DownloadItem stored = row("q", 4, DATA.length);
        bind();
        send(client, DownloadService.MSG_C2S_QUERY_DOWNLOAD_ITEM_LIST, null);
        Parcelable[] items = await(client, r -> r.what == DownloadService.MSG_S2C_RESPOND_DOWNLOAD_ITEM_LIST)
                .data.getParcelableArray("_items");
        assertEquals(1, items.length);
        assertEquals(stored.downloadId, ((DownloadItem) items[0]).downloadId);

        send(client, DownloadService.MSG_C2S_QUERY_DOWNLOAD_ITEM_WITH_SPECIFIC_URL, bundle("_url", base + "q"));
        // Answers come back in send order, so once the null-item answer for none is seen, the
        // answer for q has already arrived.
        send(client, DownloadService.MSG_C2S_QUERY_DOWNLOAD_ITEM_WITH_SPECIFIC_URL, bundle("_url", base + "none"));
        await(client, r -> r.what == DownloadService.MSG_S2C_RESPOND_DOWNLOAD_ITEM_WITH_SPECIFIC_URL && r.item == null);
        assertEquals(stored.path, client.find(r -> r.what == DownloadService.MSG_S2C_RESPOND_DOWNLOAD_ITEM_WITH_SPECIFIC_URL
                && r.item != null).item.path);
    }

    @Test
    public void pausedTaskResumesWhereItsFileStopped() throws Exception {
        // A 1000-byte partial file and a paused row of unknown length (-1) for whole, which is
        // resumed at the end.
        Files.write(new File(path("whole")).toPath(), Arrays.copyOf(DATA, 1000));
        long whole = row("whole", 2, -1).downloadId;
        bind();
        start(client, "p");
        long id = await(client, update("p", 3)).item.downloadId;
        Thread.sleep(10); // so that the task stops between two progress reports
        send(client, DownloadService.MSG_C2S_PAUSE_TASK, bundle("_id", id));
        DownloadItem paused = await(client, update("p", 2)).item;
        // The paused item's byte count must equal the file's length on disk.
        assertEquals(new File(path("p")).length(), paused.downloadedBytes);

        send(client, DownloadService.MSG_C2S_RESUME_TASK, bundle("_id", id));
        await(client, update("p", 4));
        assertArrayEquals(DATA, Files.readAllBytes(new File(path("p")).toPath()));

        // A server that ignores the Range request sends the whole file again.
        send(client, DownloadService.MSG_C2S_REGISTER_CLIENT, null);
        send(client, DownloadService.MSG_C2S_RESUME_TASK, bundle("_id", whole));
        await(client, update("whole", 4));
        // The 1000 stored bytes must be replaced by the full body, not kept in front of it.
        assertArrayEquals(DATA, Files.readAllBytes(new File(path("whole")).toPath()));
    }

    /** Starts name, stops it with what once its file holds the bytes sent, then lets the rest come. */
    private void stopWhenHeld(String name, int what, int bytes) throws Exception {
        start(client, name);
        // Waits until the file holds exactly the bytes sent before the hold, so the stop arrives
        // while the server is blocked.
        AppStart.drive(() -> new File(path(name)).length() == bytes, () -> { }, 20_000);
        // Any reply that carries an item for name gives its id.
        send(client, what, bundle("_id", client.find(r -> r.item != null && r.item.url.endsWith("/" + name)).item.downloadId));
        // Idling makes the service handle the stop before the held bytes are released.
        shadowOf(Looper.getMainLooper()).idle();
        release.release();
    }

    @Test
    public void stopAsTheStreamEndsLeavesTheWholeFileOrCancels() throws Exception {
        bind();
        // Paused with 1000 bytes still held, the task is still expected to finish in status 4 with
        // the whole file once they arrive.
        stopWhenHeld("held", DownloadService.MSG_C2S_PAUSE_TASK, DATA.length - 1000);
        await(client, update("held", 4));
        assertArrayEquals(DATA, Files.readAllBytes(new File(path("held")).toPath()));

        // heldend has every byte but not the stream's end: a pause still finishes, while the
        // cancel below must end in status 6 and delete the file.
        stopWhenHeld("heldend", DownloadService.MSG_C2S_PAUSE_TASK, DATA.length);
        await(client, update("heldend", 4));
        assertArrayEquals(DATA, Files.readAllBytes(new File(path("heldend")).toPath()));

        stopWhenHeld("heldendcanceled", DownloadService.MSG_C2S_CANCEL_TASK, DATA.length);
        await(client, update("heldendcanceled", 6));
        assertFalse(new File(path("heldendcanceled")).exists());
    }

    @Test
    public void taskStartedByIdIsCanceledById() throws Exception {
        bind();
        // A stored row with status 2 and unknown length, started by id rather than by URL.
        long id = row("s", 2, -1).downloadId;
        // The client registers for all, having no URL registration.
        send(client, DownloadService.MSG_C2S_REGISTER_CLIENT, null);
        send(client, DownloadService.MSG_C2S_START_TASK, bundle("_id", id));
        await(client, update("s", 3));
        send(client, DownloadService.MSG_C2S_CANCEL_TASK, bundle("_id", id));
        await(client, update("s", 6));
        assertFalse(new File(path("s")).exists());
    }

    @Test
    public void pauseAllResumeAllAndCancelAll() throws Exception {
        bind();
        send(client, DownloadService.MSG_C2S_REGISTER_CLIENT, null);
        startRunning("m", "n");
        send(client, DownloadService.MSG_C2S_PAUSE_ALL, null);
        await(client, update("m", 2));
        await(client, update("n", 2));
        send(client, DownloadService.MSG_C2S_RESUME_ALL, null);
        for (String name : new String[] {"m", "n"}) {
            await(client, update(name, 4));
            assertArrayEquals(DATA, Files.readAllBytes(new File(path(name)).toPath()));
        }

        // Fresh downloads k and l, so cancel-all meets running tasks.
        startRunning("k", "l");
        send(client, DownloadService.MSG_C2S_CANCEL_ALL, null);
        await(client, update("k", 6));
        await(client, update("l", 6));
        assertFalse(new File(path("k")).exists() || new File(path("l")).exists());
    }

    @Test
    public void mediaEjectPausesAllAndMediaMountedMakesTheFoldersAgain() throws Exception {
        bind();
        startRunning("e");
        // Ejecting the media pauses the running task.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        await(client, update("e", 2));

        File cache = new File(DownloadDao.getInstance(null).getCachePath());
        // A directory deletes only when empty, so both deletions passing shows icons was empty and
        // the cache folder held only it.
        assertTrue(new File(cache, "icons").delete() && cache.delete());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        // Idling runs the mounted broadcast's handling before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(cache, "icons").isDirectory());
    }

    @Test
    public void newServiceLoadsRowsBackAndPausesThoseLeftRunning() throws Exception {
        // Three stored rows: r3 running with 1000 of 5000 bytes on disk, r1 pending with unknown
        // length, and r4 done with all 5000.
        long started = row("r3", 3, 5000).downloadId;
        long pending = row("r1", 1, -1).downloadId;
        long done = row("r4", 4, 5000).downloadId;
        Files.write(new File(path("r3")).toPath(), new byte[1000]);
        Files.write(new File(path("r4")).toPath(), new byte[5000]);
        bind();

        send(client, DownloadService.MSG_C2S_QUERY_DOWNLOAD_ITEM_LIST, null);
        Parcelable[] items = await(client, r -> r.what == DownloadService.MSG_S2C_RESPOND_DOWNLOAD_ITEM_LIST)
                .data.getParcelableArray("_items");
        // Each entry is id, status, downloadedBytes and progressPercent: r3 becomes paused at 1000
        // bytes, 1000 * 100 / 5000 = 20 percent, r1 is paused with 0 bytes and -2, and r4 stays
        // done at 100.
        long[][] expected = {{started, 2, 1000, 20}, {pending, 2, 0, -2}, {done, 4, 5000, 100}};
        for (int i = 0; i < 3; i++) {
            DownloadItem it = (DownloadItem) items[i];
            assertArrayEquals(expected[i], new long[] {it.downloadId, it.status, it.downloadedBytes, it.progressPercent});
            // The changed status must also be written back to the database.
            assertEquals(expected[i][1], DownloadDao.getInstance(null).findById(it.downloadId).status);
        }
    }

    @Test
    public void serviceStopsItselfOnceUnboundWithNoTaskRunning() throws Exception {
        bind();
        startRunning("t");
        // Unbinds while t is still downloading.
        controller.get().onUnbind(new Intent());
        // Eleven seconds of main-looper time pass without the service stopping itself while t
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        await(client, update("t", 4));
        // After t finishes, the same wait must end with the service stopped by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
