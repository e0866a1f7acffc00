/*
 * Intercepts package-manager calls so that any ApplicationInfo returned, whether directly or
 * inside an ActivityInfo, reports a chosen native library directory. Each call is logged and
 * forwarded to the real target by ProxyHandler. Only results of getApplicationInfo and
 * getActivityInfo are rewritten, and other results pass through untouched.
 */
package com.evrivel.ue4;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Rewrites the native library dir reported by the package manager.
public class NativeLibDirHooker extends ProxyHandler {
    /**
     * Directory written into every matching result; it is fixed at construction.
     */
    private String nativeLibDir;

    public NativeLibDirHooker(String dir) {
        nativeLibDir = dir;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws
            IllegalAccessException,
            InvocationTargetException {
        Log.i("PmsHooker", "Method '" + method.getName() + "' was called");
        // The call is forwarded first so the real result can be edited in place before it is
        // returned; null results are left alone.
        Object result = super.invoke(proxy, method, args);
        String methodName = method.getName();

        if (methodName.equals("getApplicationInfo")) {
            ApplicationInfo info = (ApplicationInfo) result;
            if (info != null) {
                info.nativeLibraryDir = nativeLibDir;
            }
        } else if (methodName.equals("getActivityInfo")) {
            ActivityInfo info = (ActivityInfo) result;
            if (info != null && info.applicationInfo != null) {
                info.applicationInfo.nativeLibraryDir = nativeLibDir;
            }
        }

        return result;
    }
}
