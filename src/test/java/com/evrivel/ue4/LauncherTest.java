/*
 * Drives the launcher activity from AppStart.launch through its checks, resource release,
 * downloads and game start. The update server serves either the start.folder sample or a folder
 * whose update_1.ini reply a test writes with serve. record samples the status text and progress
 * bar after every main-looper task, while run and assertGameStarted wait for a dialog, a finish or
 * a started activity. The tests then check the dialogs, the error states, the files and versions
 * left behind and the intent that starts GameActivity.
 */
package com.evrivel.ue4;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabeza.library.download.DownloadUtil;
import com.evrivel.ue4.resources.ResourceIds;
import com.sun.net.httpserver.HttpServer;

import dalvik.system.BaseDexClassLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File sample = new File(System.getProperty("start.folder"));
    /**
     * Written on the main thread and read from the download thread's log hook, hence a
     * copy-on-write list.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final Set<Integer> progress = new HashSet<>();
    private Activity activity;
    private HttpServer server;
    /**
     * ShadowLog.stream is static, so it is restored after each test because one test replaces it.
     */
    private final PrintStream logStream = ShadowLog.stream;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @After
    public void tearDown() {
        ShadowLog.stream = logStream;
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(String reply) throws IOException {
        File dir = folder.newFolder();
        server = AppStart.startUpdateServer(dir);
        reply = reply.replace("PATCHURL", "http://localhost:" + server.getAddress().getPort() + "/");
        Files.write(new File(dir, "update_1.ini").toPath(), reply.getBytes("utf-8"));
    }

    private AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed alert counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void record() {
        TextView status = activity.findViewById(ResourceIds.ViewIds.tv_content_download_status_desc);
        if (status != null) {
            String text = status.getText().toString();
            // Empty text and consecutive repeats are skipped, so statuses lists each shown text
            // once, in order.
            if (!text.isEmpty() && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(text))) {
                statuses.add(text);
            }
            // Every progress value seen is kept, so a test can check that a value such as 20
            // appeared at some point.
            progress.add(((ProgressBar) activity.findViewById(ResourceIds.ViewIds.pb_content_progress)).getProgress());
        }
    }

    /** Runs the launcher until a dialog asks or it finishes. */
    private AlertDialog run() throws Exception {
        AppStart.drive(() -> activity.isFinishing() || alert() != null, this::record, 30_000);
        return alert();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling lets the click's effects run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertErrorExits(int state) throws Exception {
        AlertDialog dialog = run();
        // The error dialog names the state number, such as 2 for a failed update check.
        assertEquals(app.getString(ResourceIds.Strings.cua_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(ResourceIds.Strings.cua_error_occurred, String.valueOf(state)),
                shadowOf(dialog).getMessage().toString());
        click(dialog, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private Intent assertGameStarted() throws Exception {
        // Stops at the first started activity or alert, and an alert fails the test.
        AppStart.drive(() -> shadowOf(activity).peekNextStartedActivity() != null || alert() != null,
                this::record, 30_000);
        assertNull(alert());
        assertTrue(activity.isFinishing());
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("true", game.getStringExtra("UseSplashScreen"));
        return game;
    }

    private File libFile(String name) {
        return new File(app.getDir("update_libs", Context.MODE_PRIVATE), name);
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "utf-8");
    }

    @Test
    public void launchWarnsThenReleasesResourcesAndAsksTheUpdateServer() throws Exception {
        activity = AppStart.launch();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(app.getResources().getIdentifier("UE4GameWarningTheme", "style", app.getPackageName()),
                ((ContextThemeWrapper) warning.getContext()).getThemeResId());

        // No update server runs: the check fails.
        assertErrorExits(2);
        assertFalse(warning.isShowing());
        assertNotNull(activity.findViewById(ResourceIds.ViewIds.btn_content_action));
        // The first recorded text may read 1/2 or 2/2, since record samples only between tasks.
        assertTrue(statuses.get(0), statuses.get(0).matches("Releasing resources [12]/2"));
        assertTrue(statuses.contains(app.getString(ResourceIds.Strings.cua_check_update)));
        assertTrue(progress.contains(100) && progress.contains(20));

        // The OBB is released from the asset main.obb.png and the library from libUE4.so, each
        // with version 1.
        assertArrayEquals(app.getAssets().open("main.obb.png").readAllBytes(), Files.readAllBytes(AppStart.obbFile(app).toPath()));
        assertEquals("1", text(new File(AppStart.obbFile(app).getPath() + ".version")));
        assertArrayEquals(app.getAssets().open("libUE4.so").readAllBytes(), Files.readAllBytes(libFile("libUE4.so").toPath()));
        assertEquals("1", text(libFile("libUE4so.version")));
        assertEquals("1", text(libFile("libUE4so.apk.version")));
    }

    @Test
    public void deniedPermissionBringsThePermissionSettingDialog() throws Exception {
        // Robolectric grants the app every permission it declares: this one is left undeclared.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
        activity = AppStart.launch();
        // Waits until the launcher asks for a permission.
        AppStart.drive(() -> shadowOf(activity).getLastRequestedPermission() != null, () -> { }, 10_000);
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only WRITE_EXTERNAL_STORAGE, the undeclared one, is asked for.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requested);
        ViewGroup splash = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // While it waits, the content shows an empty FrameLayout.
        assertTrue(splash instanceof FrameLayout && splash.getChildCount() == 0);

        // Request code 100 is answered as denied.
        activity.onRequestPermissionsResult(100, requested, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = alert();
        assertEquals("Permission Setting", shadowOf(dialog).getTitle().toString());
        // Negative finishes the activity; a second denial brings the dialog again, and positive
        // opens the app's details settings.
        click(dialog, BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        activity.onRequestPermissionsResult(100, requested, new int[] {PackageManager.PERMISSION_DENIED});
        click(alert(), BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void upToDateLoadsTheGameWithoutDownloading() throws Exception {
        serve("obbVersion=1\nsoVersion=1\n");
        activity = AppStart.launch();
        // The extra is added before the launcher starts the game and must pass through to it.
        activity.getIntent().putExtra("from", "notification");

        Intent game = assertGameStarted();
        assertEquals("true", game.getStringExtra("ShouldHideUI"));
        assertEquals("notification", game.getStringExtra("from"));
        assertEquals(Intent.ACTION_MAIN, game.getAction());
        // Nothing is downloaded, so no service was started.
        assertNull(shadowOf(app).getNextStartedService());
        // The class loader must find UE4 as libUE4.so in update_libs.
        assertEquals(libFile("libUE4.so").getPath(),
                ((BaseDexClassLoader) activity.getClassLoader()).findLibrary("UE4"));
    }

    @Test
    public void updateDownloadsAndReplacesResourcesThenLoadsTheGame() throws Exception {
        // Wi-Fi only, so no mobile-network dialog asks first.
        TestSupport.onlyNetwork(ConnectivityManager.TYPE_WIFI, true);
        server = AppStart.startUpdateServer(sample);
        File obb = new File(sample, "patches/main.2.obb");
        File so = new File(sample, "patches/libUE4.2.so");
        String obbSize = DownloadUtil.formatSize(obb.length());
        String soSize = DownloadUtil.formatSize(so.length());
        // Arguments are index 1 of 2, then downloaded and total size, both the OBB's.
        final String obbDone1 = app.getString(ResourceIds.Strings.cua_download_obb_or_so, 1, 2, obbSize, obbSize);
        // The first download ends before its thread waits for it: the thread is held until it shows.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    // Holds the logging thread up to 1000 × 10 ms = 10 s while it logs its wait
                    // for download 0 and the first finished text is not yet recorded.
                    for (int i = 0; i < 1000 && line.contains("Waiting for download object[index=0]")
                            && !statuses.contains(obbDone1); i++) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        activity = AppStart.launch();

        assertGameStarted();
        // updateDownloadUI formats its text after waking the next download, so the first one's last
        // text may already read 2/2.
        String obbDone2 = app.getString(ResourceIds.Strings.cua_download_obb_or_so, 2, 2, obbSize, obbSize);
        assertTrue(statuses.toString(), statuses.contains(obbDone1) || statuses.contains(obbDone2));
        assertTrue(statuses.contains(app.getString(ResourceIds.Strings.cua_download_obb_or_so, 2, 2, soSize, soSize)));
        // The downloaded OBB and library replace the released ones, each with version 2.
        assertArrayEquals(Files.readAllBytes(obb.toPath()), Files.readAllBytes(AppStart.obbFile(app).toPath()));
        assertEquals("2", text(new File(AppStart.obbFile(app).getPath() + ".version")));
        assertArrayEquals(Files.readAllBytes(so.toPath()), Files.readAllBytes(libFile("libUE4.so").toPath()));
        assertEquals("2", text(libFile("libUE4so.version")));
    }

    @Test
    public void mobileNetworkDialogGivesTheTotalSizeAndContinueDownloads() throws Exception {
        // Without TestSupport.onlyNetwork the launcher asks before downloading on this network.
        server = AppStart.startUpdateServer(sample);
        activity = AppStart.launch();

        AlertDialog dialog = run();
        // The size shown is the sum of both patch files.
        long total = new File(sample, "patches/main.2.obb").length() + new File(sample, "patches/libUE4.2.so").length();
        assertEquals(app.getString(ResourceIds.Strings.cua_dlg_title_mobile_download), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(ResourceIds.Strings.cua_dlg_content_mobile_download, DownloadUtil.formatSize(total)),
                shadowOf(dialog).getMessage().toString());
        click(dialog, BUTTON_POSITIVE);
        assertGameStarted();
        assertEquals("2", text(libFile("libUE4so.version")));
    }

    @Test
    public void mobileNetworkDialogOfUnknownSizeExits() throws Exception {
        // The served folder holds no main.2.obb, and the dialog must show the unknown-size text.
        serve("obbVersion=2\nsoVersion=1\npatchurl=PATCHURL\nobbFile=main.2.obb\n");
        activity = AppStart.launch();

        AlertDialog dialog = run();
        assertEquals(app.getString(ResourceIds.Strings.cua_dlg_content_mobile_download,
                app.getString(ResourceIds.Strings.cua_dlg_content_mobile_download_unknown_size)),
                shadowOf(dialog).getMessage().toString());
        click(dialog, BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Exiting starts no download service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void replyWithoutSoVersionShowsError2() throws Exception {
        // The reply lacks soVersion.
        serve("obbVersion=2\n");
        activity = AppStart.launch();
        assertErrorExits(2);
    }

    @Test
    public void patchTheServerLacksShowsError3() throws Exception {
        TestSupport.onlyNetwork(ConnectivityManager.TYPE_WIFI, true);
        // The reply names absent.obb, which the served folder lacks.
        serve("obbVersion=2\nsoVersion=1\npatchurl=PATCHURL\nobbFile=absent.obb\n");
        activity = AppStart.launch();
        assertErrorExits(3);
    }

    @Test
    public void obbThatCannotBeReleasedShowsError1() throws Exception {
        // A directory where the OBB file goes makes releasing it fail.
        assertTrue(AppStart.obbFile(app).mkdirs());
        activity = AppStart.launch();
        assertErrorExits(1);
    }

    @Test
    public void libraryThatCannotBeBackedUpShowsError4() throws Exception {
        TestSupport.onlyNetwork(ConnectivityManager.TYPE_WIFI, true);
        server = AppStart.startUpdateServer(sample);
        // A directory at the backup's path makes backing up the library fail.
        assertTrue(libFile("libUE4.so.backup").mkdirs());
        activity = AppStart.launch();
        assertErrorExits(4);
    }

    @Test
    public void backKeySendsTheTaskBackUntilTheGameLoadsAndTheButtonStartsIt() throws Exception {
        serve("obbVersion=1\nsoVersion=1\n");
        activity = AppStart.launch();
        // Back before the game loads only moves the task back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        String loading = app.getString(ResourceIds.Strings.cua_load_game_so);
        AppStart.drive(() -> statuses.contains(loading), this::record, 30_000);
        // Once the load-game text shows, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        assertGameStarted();
        // The action button starts GameActivity again after the launcher has finished.
        activity.findViewById(ResourceIds.ViewIds.btn_content_action).performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
