/*
 * Routes this process's package-manager calls through a ProxyHandler. It swaps both the
 * IPackageManager cached by ActivityThread and the one held by the context's PackageManager for a
 * single dynamic proxy. The handler's target is set to the original before the proxy goes in, so
 * forwarded calls still reach the real service. Any reflection failure is printed and reported as
 * false. A failure after the first swap leaves ActivityThread already pointing at the proxy.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class PackageManagerHooker {
    // Replaces the process-wide and the context's package manager binder with a proxy.
    public static boolean installHook(Context context, ProxyHandler hooker) {
        boolean ret = true;
        try {
            // currentActivityThread is static, hence invoke(null). sPackageManager is static too,
            // so the activityThread receiver passed to get and set is ignored.
            Class<?> activityThreadCls = Class.forName("android.app.ActivityThread");
            Method currActivityThread = activityThreadCls.getDeclaredMethod("currentActivityThread");
            Object activityThread = currActivityThread.invoke(null);
            Field sPackageManagerField = activityThreadCls.getDeclaredField("sPackageManager");
            sPackageManagerField.setAccessible(true);
            Object packageManager = sPackageManagerField.get(activityThread);

            hooker.setTarget(packageManager);
            Class<?> iPackageManagerCls = Class.forName("android.content.pm.IPackageManager");
            final Object proxy = Proxy.newProxyInstance(iPackageManagerCls.getClassLoader(),
                    new Class<?>[]{iPackageManagerCls}, hooker);
            sPackageManagerField.set(activityThread, proxy);

            PackageManager appPm = context.getPackageManager();
            // getDeclaredField looks only at appPm's runtime class, so mPM must be declared on
            // that class itself.
            Field mPMField = appPm.getClass().getDeclaredField("mPM");
            mPMField.setAccessible(true);
            mPMField.set(appPm, proxy);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
}
