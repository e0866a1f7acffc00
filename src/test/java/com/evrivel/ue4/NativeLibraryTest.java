/*
 * Checks under Robolectric two ways of pointing the runtime at native libraries kept outside the
 * APK. LibraryInstaller adds folders to a PathClassLoader's library search path. A
 * NativeLibDirHooker installed through PackageManagerHooker makes the package manager report a
 * replaced nativeLibraryDir. Each test makes its own folder or path, so neither depends on the
 * other.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.IPackageManager;

import dalvik.system.PathClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void installNativeLibrariesLetsThePathClassLoaderFindTheFolder() throws Exception {
        File dir = folder.newFolder();
        File library = new File(dir, "libgame.so");
        assertTrue(library.createNewFile());
        // The empty dex path leaves the loader no folder of its own, which the null lookup below
        // confirms before the install.
        PathClassLoader loader = new PathClassLoader("", null, getClass().getClassLoader());
        assertNull(loader.findLibrary("game"));

        LibraryInstaller.installNativeLibraries(loader, Collections.singletonList(dir));
        // The name game maps to libgame.so; the file only has to exist, since its empty content is
        // never loaded.
        assertEquals(library.getPath(), loader.findLibrary("game"));
    }

    @Test
    public void hookMakesThePackageManagerReportTheFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The result is read from the static ActivityThread.sPackageManager field, so the check
        // covers whatever manager object the hook leaves there, not the app's own PackageManager.
        AppStart.installPackageManager();
        assertTrue(PackageManagerHooker.installHook(app, new NativeLibDirHooker("/data/updated_libs")));

        Field field = ActivityThread.class.getDeclaredField("sPackageManager");
        field.setAccessible(true);
        IPackageManager pm = (IPackageManager) field.get(null);
        assertEquals("/data/updated_libs", pm.getApplicationInfo(app.getPackageName(), 0L, 0).nativeLibraryDir);
        // The activity's applicationInfo is reached through a different call from
        // getApplicationInfo, so both calls must report the new folder.
        assertEquals("/data/updated_libs", pm.getActivityInfo(new ComponentName(app, GameActivity.class), 0L, 0)
                .applicationInfo.nativeLibraryDir);
    }
}
