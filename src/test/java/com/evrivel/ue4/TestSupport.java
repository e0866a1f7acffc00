/*
 * Helpers for the Robolectric tests. One clears the static instance field of ResourceManager,
 * DownloadDao and DownloadDatabaseHelper so that each test builds them anew. The other rewrites
 * the shadow connectivity manager so that exactly one network is known.
 */
package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabeza.library.download.DownloadDao;
import com.brabeza.library.download.DownloadDatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

public final class TestSupport {
    /** The project's singletons outlive a Robolectric test: each test starts without them. */
    public static void resetSingletons() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {ResourceManager.class, DownloadDao.class, DownloadDatabaseHelper.class}) {
            // Each class must keep its singleton in a static field named instance; under another
            // name getDeclaredField throws NoSuchFieldException and every test that calls this
            // fails.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null target works because the field is static.
            instance.set(null, null);
        }
    }

    /** Leaves the device with one network of the given type. */
    public static void onlyNetwork(int type, boolean connected) {
        ShadowConnectivityManager cm = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // Clearing first makes the one network added below the only one, whatever an earlier call
        // left.
        cm.clearAllNetworks();
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The network id 1 and the subtype 0 are fixed, and true marks the info as available; the
        // state and the detailed state both follow connected, so the two views agree.
        cm.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, state));
    }
}
