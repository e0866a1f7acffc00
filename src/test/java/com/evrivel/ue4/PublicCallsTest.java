/*
 * Each test drives one public helper of the project under Robolectric and checks its visible
 * result: a frame, a log record, a file value, a formatted string, a database row or released
 * files and their progress reports. setUp clears the singletons before every test, so the database
 * starts empty and ResourceManager starts with nothing released. The release tests share
 * ResourceManager's state: a release writes the OBB and the native library, and the ready checks
 * then read that state back.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.util.Log;
import android.webkit.WebView;

import com.brabeza.library.download.DownloadDao;
import com.brabeza.library.download.DownloadItem;
import com.brabeza.library.download.DownloadUtil;
import com.yuejunzhang.home.DownloaderActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Without this, ResourceManager and DownloadDao would keep an instance from an earlier
        // test, and fresh-state checks such as the first isObbReady being false would depend on
        // test order.
        TestSupport.resetSingletons();
    }

    @Test
    public void webViewLayoutPlacesTheWebViewAtItsControl() {
        final int[] placed = new int[4];
        WebViewControl control = new WebViewControl();
        // Robolectric's web view has no provider to keep its frame: record where it is put.
        control.webView = new WebView(app) {
            @Override
            protected boolean setFrame(int l, int t, int r, int b) {
                placed[0] = l;
                placed[1] = t;
                placed[2] = r;
                placed[3] = b;
                return true;
            }
        };
        // With x 10, y 20, width 300 and height 200, the expected frame is left 10, top 20, right
        // 10 + 300 = 310 and bottom 20 + 200 = 220, whatever the 1080 by 1920 bounds passed to
        // layout.
        control.curX = 10;
        control.curY = 20;
        control.curW = 300;
        control.curH = 200;
        new WebViewLayout(app, control).layout(0, 0, 1080, 1920);
        assertArrayEquals(new int[] {10, 20, 310, 220}, placed);
    }

    @Test
    public void downloaderActivityProviderGivesTheDeclaredActivity() throws Exception {
        // getActivityInfo throws NameNotFoundException for a component the manifest does not
        // declare, so this passes only if the class returned is declared and is
        // DownloaderActivity.
        assertEquals(DownloaderActivity.class.getName(), app.getPackageManager().getActivityInfo(
                new ComponentName(app, DownloaderActivityProvider.getDownloaderActivityClass()), 0).name);
    }

    @Test
    public void taggedLoggerLogsUnderItsTagUntilDisabled() {
        TaggedLogger logger = new TaggedLogger("Launcher");
        logger.debug("d");
        logger.warn("w");
        logger.error("e");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Launcher");
        // ShadowLog keeps records in call order, so indexes 0 to 2 must be the debug, warn and
        // error calls.
        assertEquals(Arrays.asList(Log.DEBUG, Log.WARN, Log.ERROR), Arrays.asList(logs.get(0).type, logs.get(1).type, logs.get(2).type));
        assertEquals("e", logs.get(2).msg);

        // The call is static, yet it must also silence a logger made before it: the count stays at
        // three after the later error.
        TaggedLogger.disableLogging();
        logger.error("after");
        assertEquals(3, ShadowLog.getLogsForTag("Launcher").size());
    }

    @Test
    public void readFileIntGivesTheNumberOrTheFallbackPassed() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "42".getBytes());
        assertEquals(42, FileUtils.readFileInt(file, 16, "utf-8", 7));
        // The content is not trimmed, so a trailing newline makes the parse fail and the fallback
        // 7 comes back instead of 42.
        Files.write(file.toPath(), "42\n".getBytes());
        assertEquals(7, FileUtils.readFileInt(file, 16, "utf-8", 7));
        // A missing file also gives the fallback, here 9, rather than an exception.
        assertEquals(9, FileUtils.readFileInt(new File(folder.getRoot(), "absent"), 16, "utf-8", 9));
    }

    @Test
    public void copyStreamCopiesEverythingAndClosesBothStreams() throws Exception {
        // A fixed seed keeps the 40000 bytes the same on every run, and the size catches a copy
        // that reads only once unless its buffer holds all 40000 bytes.
        byte[] data = new byte[40000];
        new Random(3).nextBytes(data);
        // closed[0] records the input stream and closed[1] the output; both overrides replace
        // close, so only these flags show the calls.
        final boolean[] closed = new boolean[2];
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[1] = true;
            }
        };
        FileUtils.copyStream(new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed[0] = true;
            }
        }, out);
        assertArrayEquals(data, out.toByteArray());
        assertTrue(closed[0] && closed[1]);
    }

    @Test
    public void formatSizeTruncatesToTwoDecimalsInEachUnit() {
        // Below 1024 the count is shown in whole bytes, as 1023B; a negative size gives 0B.
        assertEquals("0B", DownloadUtil.formatSize(-1));
        assertEquals("1023B", DownloadUtil.formatSize(1023));
        assertEquals("1.5KB", DownloadUtil.formatSize(1536));
        // 2047 / 1024 is 1.999..., which is cut to 1.99 rather than rounded to 2.0.
        assertEquals("1.99KB", DownloadUtil.formatSize(2047));
        // 5767168 is 5.5 times 1048576, giving 5.5MB.
        assertEquals("5.5MB", DownloadUtil.formatSize(5767168));
        // 3 << 30 is exactly 3 GB, and a whole value keeps one decimal place, 3.0.
        assertEquals("3.0GB", DownloadUtil.formatSize(3L << 30));
    }

    @Test
    public void requiredPermissionsSkipBlankLines() {
        ArrayList<String> permissions = new ArrayList<>();
        // The list is filled in place; exactly these two entries, in this order, show that blank
        // lines are skipped and the order is kept.
        PlatformUtils.loadRequiredPermissions(app, permissions);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE), permissions);
    }

    @Test
    public void networkIsAvailableOnlyOnAConnectedMobileNetwork() {
        // Each call replaces every network with a single one, so the three checks show that only a
        // connected mobile network counts: a disconnected mobile network and a connected Wi-Fi
        // network both give false.
        TestSupport.onlyNetwork(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(PlatformUtils.isNetworkAvailable(app));
        TestSupport.onlyNetwork(ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(PlatformUtils.isNetworkAvailable(app));
        TestSupport.onlyNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertFalse(PlatformUtils.isNetworkAvailable(app));
    }

    /**
     * Collects every stored field in declaration order, so two items compare in one assertEquals
     * and a mismatch shows which value differs.
     */
    private static List<Object> fields(DownloadItem i) {
        return Arrays.asList(i.url, i.type, i.path, i.contentSize, i.status, i.iconImgUrl, i.iconImgPath,
                i.label, i.desc, i.pkgName, i.pkgVersion, i.posterImgUrl, i.posterImgPath, i.lastModifiedTime);
    }

    @Test
    public void downloadDaoKeepsEveryFieldAndUpdatesOnlyTheColumnsGiven() {
        // Every field gets a distinct non-default value, so a column that is not written or not
        // read back shows up as a mismatch.
        DownloadItem item = new DownloadItem();
        item.url = "http://localhost/a";
        item.type = 3;
        item.path = "/data/a";
        item.contentSize = 100;
        item.status = 2;
        item.iconImgUrl = "icon url";
        item.iconImgPath = "icon path";
        item.label = "label";
        item.desc = "desc";
        item.pkgName = "pkg";
        item.pkgVersion = "1.0";
        item.posterImgUrl = "poster url";
        item.posterImgPath = "poster path";
        item.lastModifiedTime = 12345;
        DownloadDao dao = DownloadDao.getInstance(app);
        long id = dao.insert(item);
        assertEquals(fields(item), fields(dao.findById(id)));
        // This is the test's only insert, so id + 1 names no row, and a missing row must give null
        // rather than an empty item.
        assertNull(dao.findById(id + 1));

        // Only the status column is given; the item is changed the same way, so the comparison
        // proves every other field kept its value.
        ContentValues values = new ContentValues();
        values.put("_download_status", 4);
        dao.update(id, values);
        item.status = 4;
        assertEquals(fields(item), fields(dao.findById(id)));
    }

    @Test
    public void libraryIsReleasedAgainAfterAnAppUpdate() throws Exception {
        ResourceManager manager = ResourceManager.getInstance(app);
        // A fresh manager reports neither file ready before any release.
        assertFalse(manager.isObbReady() || manager.isSoReady());
        assertTrue(manager.extractObb() && manager.extractSo());
        assertTrue(manager.isObbReady() && manager.isSoReady());

        // The test expects a version file holding 0 to make the library count as stale, as after
        // an app update, so isSoReady gives false.
        File apkVersion = new File(app.getDir("update_libs", Context.MODE_PRIVATE), "libUE4so.apk.version");
        Files.write(apkVersion.toPath(), "0".getBytes());
        assertFalse(manager.isSoReady());
    }

    @Test
    public void releaseThatFailsMidwayIsNotTakenAsReady() throws Exception {
        ResourceManager manager = ResourceManager.getInstance(app);
        // obbFile and getSoFile name the two files the releases write; the links need a host that
        // has /dev/full and allows symbolic links, such as Linux.
        File[] files = {AppStart.obbFile(app), manager.getSoFile()};
        for (File file : files) {
            // A full disk: the file opens and its writes fail.
            Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        }
        // Each release must report false when its writes fail.
        assertFalse(manager.extractObb() || manager.extractSo());
        // Each link is replaced by a real 100-byte file, so a ready check that only looks at
        // whether the file exists or has content would pass; both must still be false, since no
        // release completed.
        for (File file : files) {
            Files.delete(file.toPath());
            Files.write(file.toPath(), new byte[100]);
        }
        assertFalse(manager.isObbReady() || manager.isSoReady());
    }

    @Test
    public void releaseReportsProgressToTheEndOfLargeAssets() throws Exception {
        // The zip holds two entries of 30 << 20 = 31457280 zero bytes under assets, named as the
        // release reads them.
        File apk = folder.newFile("large.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"assets/main.obb.png", "assets/libUE4.so"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[30 << 20]);
            }
        }
        // An AssetManager over this zip alone, so the manager reads the large entries rather than
        // the app's assets.
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // getApplicationContext returns the wrapper itself, so a manager that asks for the
        // application context still gets the overridden getAssets.
        ResourceManager manager = ResourceManager.getInstance(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        final List<Integer> percents = new ArrayList<>();
        manager.setListener(new ResourceManager.ProgressListener() {
            @Override
            public void onStart(boolean isMainObb) {
            }

            @Override
            public void onProgress(boolean isMainObb, int percent) {
                percents.add(percent);
            }

            @Override
            public void onComplete(boolean isMainObb, boolean success) {
            }
        });
        // The reports rise by 8 from 8 to 96 and end with 100, so the last report must reach 100
        // even though 96 + 8 would pass it; both entries are the same size, so one list serves for
        // the OBB and for the library.
        List<Integer> expected = Arrays.asList(8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 96, 100);
        assertTrue(manager.extractObb());
        assertEquals(expected, percents);
        // Cleared so that the library's reports are compared alone.
        percents.clear();
        assertTrue(manager.extractSo());
        assertEquals(expected, percents);
    }
}
