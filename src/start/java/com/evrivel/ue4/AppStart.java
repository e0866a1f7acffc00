/*
 * Runs the launcher end to end under Robolectric. startUpdateServer serves a folder at the
 * configured port, and launch builds the manifest's launch activity with the package manager,
 * bound DownloadService and class loader it expects. drive then pumps the main looper while report
 * prints each new status and presses every alert's positive button. run ties these together,
 * prints the released OBB and library with their versions and the intent the launcher started, and
 * stops the server however it ends.
 */
package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brabeza.library.download.DownloadService;
import com.evrivel.ue4.resources.ResourceIds;
import com.evrivel.ue4.server.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import dalvik.system.PathClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * The app's start. Robolectric stands in for Android: this runs the update server stand-in on a
 * folder, launches the launcher as Android launches it, answers its dialogs as a user would and
 * prints what it shows. Run it with
 * {@code mvn -q test -Dtest=AppStart [-Dstart.folder=<folder to serve>]}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the update server stand-in on the folder, at the port of the shipped settings. */
    public static HttpServer startUpdateServer(File folder) throws IOException {
        ConfigLoader.load(RuntimeEnvironment.getApplication());
        return UpdateServer.start(folder, new URL(ConfigLoader.getValue("CheckUpdateServer")).getPort());
    }

    /**
     * Puts the process's IPackageManager in ActivityThread.sPackageManager, as Android does. It is
     * Robolectric's, which answers getActivityInfo from the app's PackageManager here.
     */
    public static void installPackageManager() throws ReflectiveOperationException {
        final Object robolectric = ActivityThread.getPackageManager();
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Every IPackageManager call goes to Robolectric's object except getActivityInfo, which
        // the app's PackageManager answers from the manifest.
        Object packageManager = Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getActivityInfo")) {
                        return pm.getActivityInfo((ComponentName) args[0], ((Number) args[1]).intValue());
                    }
                    try {
                        return method.invoke(robolectric, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping the reflective wrapper lets callers see the exception the
                        // call itself threw.
                        throw e.getCause();
                    }
                });
        // The static field is replaced for the whole process, so every later
        // ActivityThread.getPackageManager call returns the proxy.
        Field field = ActivityThread.class.getDeclaredField("sPackageManager");
        field.setAccessible(true);
        field.set(null, packageManager);
    }

    /**
     * Launches the app's launcher activity, doing the part of Android that Robolectric leaves out
     * and no more.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This runs before the activity is built so that its first lookups already go through the
        // proxy.
        installPackageManager();

        // Android creates the declared service and hands its binder to bindService.
        Intent service = new Intent(app, DownloadService.class);
        IBinder binder = Robolectric.buildService(DownloadService.class, service).create().get()
                .onBind(service);
        // Registering this binder makes the activity's bindService connect to this one
        // DownloadService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), binder);

        // The launcher class is read from the manifest's launch intent rather than named here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent);
        // get() only builds the activity and attaches its base context, while setup() runs its
        // lifecycle, so the context must be swapped in between for onCreate to see the new loader.
        Activity activity = controller.get();

        // Android gives an app a PathClassLoader.
        Context original = activity.getBaseContext();
        // The empty dex path and null library path leave every class lookup to the original loader
        // as parent.
        final ClassLoader loader = new PathClassLoader("", null, original.getClassLoader());
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(activity, new ContextWrapper(original) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
        controller.setup();
        return activity;
    }

    /**
     * Runs the main thread's posts one at a time as they fall due, as a device does, calling step
     * after each, until done.
     */
    public static void drive(BooleanSupplier done, Runnable step, long timeoutMillis)
            throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + timeoutMillis;
        // done is tested before each step, so a condition that is already true returns at once
        // without ever calling step.
        while (!done.getAsBoolean()) {
            // The timeout is wall-clock time, so 120_000 gives two minutes whatever the looper's
            // clock reads.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // When nothing is due the thread sleeps 2 ms so server and download threads get time
            // to post; step still runs afterwards, so callers see the UI after every task.
            if (looper.isIdle()) {
                Thread.sleep(2);
            } else {
                looper.runOneTask();
            }
            step.run();
        }
    }

    private String lastStatus = "";
    private Dialog lastDialog;

    /**
     * Prints the status text only when it changes, with the bar's progress, and acts once on each
     * newly shown dialog.
     */
    private void report(Activity activity) {
        TextView status = activity.findViewById(ResourceIds.ViewIds.tv_content_download_status_desc);
        if (status != null && !status.getText().toString().equals(lastStatus)) {
            lastStatus = status.getText().toString();
            ProgressBar bar = activity.findViewById(ResourceIds.ViewIds.pb_content_progress);
            System.out.println("Status: " + lastStatus + " (progress " + bar.getProgress() + "%)");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // lastDialog keeps a dialog that stays open across several steps from being printed and
        // clicked again.
        if (dialog == null || dialog == lastDialog || !dialog.isShowing()) {
            return;
        }
        lastDialog = dialog;
        // The one dialog that is not an AlertDialog is printed and left open, not clicked.
        if (!(dialog instanceof AlertDialog)) {
            System.out.println("Dialog: the game warning");
            return;
        }
        AlertDialog alert = (AlertDialog) dialog;
        System.out.println("Dialog: " + shadowOf(alert).getTitle() + " - " + shadowOf(alert).getMessage());
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Only the buttons the dialog shows are listed, since a hidden button's visibility is
            // not VISIBLE.
            if (alert.getButton(which).getVisibility() == android.view.View.VISIBLE) {
                System.out.println("  button: " + alert.getButton(which).getText());
            }
        }
        // Continue on a mobile network, Exit on an error, Settings on a missing permission.
        System.out.println("  pressing: " + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Where ResourceManager keeps the OBB: Android/obb/<package>/main.<versionCode>.<package>.obb. */
    public static File obbFile(Context context) {
        String pkg = context.getPackageName();
        // For package p and versionCode 3 the path is Android/obb/p/main.3.p.obb under external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main."
                + ResourceManager.getInstance(context).getVersionCode() + "." + pkg + ".obb");
    }

    private static void printResource(String name, File file, int version) {
        System.out.println(name + ": " + file + " (" + file.length() + " bytes, version " + version + ")");
    }

    @Test
    public void run() throws Exception {
        // start.folder must be set, since new File with a null path throws.
        HttpServer server = startUpdateServer(new File(System.getProperty("start.folder")));
        try {
            final Activity activity = launch();
            // Runs until the launcher finishes, for up to two minutes, then reports once more so
            // the last status or dialog is not missed.
            drive(activity::isFinishing, () -> report(activity), 120_000);
            report(activity);

            ResourceManager manager = ResourceManager.getInstance(activity);
            printResource("OBB", obbFile(activity), manager.readObbVersion());
            printResource("Library", manager.getSoFile(), manager.readSoVersion());

            // Takes the first activity the launcher started, or null when it started none.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) {
                System.out.println("The launcher finished without starting the game");
                return;
            }
            System.out.println("Started " + started.getComponent().getClassName()
                    + " with action " + started.getAction());
            Bundle extras = started.getExtras();
            for (String key : extras.keySet()) {
                System.out.println("  " + key + "=" + extras.get(key));
            }
        } finally {
            // Stopped with no delay in finally, so a failed launch does not leave the port held
            // for the next run.
            server.stop(0);
        }
    }
}
