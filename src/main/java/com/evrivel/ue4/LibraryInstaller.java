/*
 * Adds extra native library directories to an existing class loader at runtime by editing the
 * loader's internal path list through reflection. installNativeLibraries picks a strategy by API
 * level. On 23 and above, both the directory list and the array of path elements built from it are
 * extended. Earlier releases extend only the directory array. findField and findMethod walk up the
 * class hierarchy and make the member accessible, and appendToList and appendToArray extend the
 * found collection. New directories go after the existing ones, so they are searched last.
 */
package com.evrivel.ue4;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hooks class loader, insert new lib path.
 */
public class LibraryInstaller {

    /**
     * Nothing is deduplicated, so calling this twice with the same directory appends it twice.
     * Reflection failures propagate to the caller as the declared exceptions.
     */
    public static void installNativeLibraries(ClassLoader classLoader,
            List<? extends File> nativeLibraryDir) throws IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        if (nativeLibraryDir.isEmpty()) {
            // Nothing to install.
            return;
        }
        // From M on, lookups go through nativeLibraryPathElements, so that array must grow as well
        // as the directory list. Before M, nativeLibraryDirectories is itself an array, hence
        // appendToArray in the legacy path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Api23LibraryInstaller.installPathElements(classLoader, nativeLibraryDir);
        } else {
            LegacyLibraryInstaller.updateNativeLibraryDirs(classLoader, nativeLibraryDir);
        }
    }

    /**
     * Checks the object's runtime class and then each superclass, returning the first declared
     * field of that name and making it accessible. getDeclaredField alone would miss a field
     * declared on a superclass, such as pathList, which sits on BaseDexClassLoader rather than
     * PathClassLoader.
     */
    private static Field findField(Object targetObj, String fieldName)
            throws NoSuchFieldException {
        Class cls = targetObj.getClass();
        while (cls != null) {
            Field field;
            try {
                field = cls.getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
                // keep searching.
            }
            // After a miss the search moves up one class; Object's superclass is null, which ends
            // the loop and leads to the exception below.
            cls = cls.getSuperclass();
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found in "
                + targetObj.getClass());
    }

    /**
     * Same walk as findField, but it matches the name and the exact parameter types, so an
     * overload with other parameters is never returned.
     */
    private static Method findMethod(Object targetObj, String methodName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Class cls = targetObj.getClass();
        while (cls != null) {
            Method method;
            try {
                method = cls.getDeclaredMethod(methodName, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return method;
            } catch (NoSuchMethodException e) {
                // keep searching.
            }
            cls = cls.getSuperclass();
        }
        throw new NoSuchMethodException("Method " + methodName + " with parameters " +
                Arrays.asList(parameterTypes) + " not found in " + targetObj.getClass());
    }

    /**
     * Mutates the list held by the field in place instead of replacing the field, so every holder
     * of that list sees the new entries. The list must be modifiable, or add throws.
     */
    private static void appendToList(Object targetObj, String fieldName, List add)
            throws IllegalAccessException, NoSuchFieldException {
        List list = (List)findField(targetObj, fieldName).get(targetObj);
        for (int i = 0, len = add.size(); i < len; ++i) {
            list.add(add.get(i));
        }
    }

    /**
     * Arrays can't grow, so this builds a longer array and stores it back into the field. The new
     * array keeps the original component type. For example, a File[] of 2 plus 1 added becomes a
     * File[] of 3 with the new entry at index 2. Each added element must fit that type, or
     * arraycopy throws ArrayStoreException.
     */
    private static void appendToArray(Object targetObj, String fieldName, Object[] add)
            throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(targetObj, fieldName);
        Object[] original = (Object[])field.get(targetObj);
        Object[] combined = (Object[])Array.newInstance(
                original.getClass().getComponentType(), original.length + add.length);
        System.arraycopy(original, 0, combined, 0, original.length);
        System.arraycopy(add, 0, combined, original.length, add.length);
        field.set(targetObj, combined);
    }

    // Hook PathClassLoader and DexClassLoader on Android M (API 23) and above
    private static final class Api23LibraryInstaller {
        private static void installPathElements(ClassLoader classLoader,
                List<? extends File> nativeLibraryDir) throws IllegalAccessException,
                NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
            // pathList holds the loader's DexPathList; both fields changed below live on that
            // object.
            Object dexPathList = findField(classLoader, "pathList").get(classLoader);
            appendToList(dexPathList, "nativeLibraryDirectories", nativeLibraryDir);
            ArrayList<IOException> errInMakePathElements = new ArrayList<>();
            // A fresh ArrayList is built because makePathElements takes ArrayList<File>, while the
            // caller may pass any List of a File subtype.
            appendToArray(dexPathList, "nativeLibraryPathElements", makePathElements(dexPathList,
                    new ArrayList<>(nativeLibraryDir), errInMakePathElements));
            // Errors collected during element creation are only logged; the directory list has
            // already been extended by then.
            for (IOException e : errInMakePathElements) {
                Log.w("LibraryInstaller", "Exception in makePathElements", e);
            }
        }

        /**
         * Calls the platform's own private factory, so the elements have exactly the type the
         * field holds. Below O, the three-argument overload is used with a null second argument
         * and a list that collects I/O errors.
         */
        private static Object[] makePathElements(
                Object targetObj, ArrayList<File> path, ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // nativeLibraryPathElements holds NativeLibraryElement, which only this form makes.
                return (Object[]) findMethod(targetObj, "makePathElements", List.class)
                        .invoke(targetObj, path);
            }
            Method makePathElements =
                    findMethod(targetObj, "makePathElements", List.class, File.class, List.class);
            return (Object[])makePathElements.invoke(targetObj, path, null, suppressedExceptions);
        }
    }

    /**
     * Before M only the directory array is consulted, so only nativeLibraryDirectories is extended
     * here.
     */
    private static final class LegacyLibraryInstaller {
        private static void updateNativeLibraryDirs(ClassLoader classLoader,
                List<? extends File> nativeLibraryDir) throws IllegalAccessException,
                NoSuchFieldException {
            Object dexPathList = findField(classLoader, "pathList").get(classLoader);
            // toArray fills the pre-sized Object[]; appendToArray then copies it into a new array
            // of the field's real component type.
            Object[] nativePathArray = new Object[nativeLibraryDir.size()];
            nativeLibraryDir.toArray(nativePathArray);
            appendToArray(dexPathList, "nativeLibraryDirectories", nativePathArray);
        }
    }
}
