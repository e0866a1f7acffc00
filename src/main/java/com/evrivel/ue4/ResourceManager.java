/*
 * Manages two resources kept outside the APK: a main OBB file in external storage and a UE4 native
 * library in a private app directory. Each has a small version file beside it. extractObb and
 * extractSo copy the bundled asset out and write that version file. The isReady checks confirm the
 * files exist and that the version file is at most 16 bytes. replaceResource swaps in a downloaded
 * file behind a backup. The library also has a file recording the APK versionCode it was extracted
 * under, so an app update makes it stale. One lazily created instance holds all paths, derived
 * once from the package name and versionCode.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceManager {

    /**
     * Appended to the external storage root, giving <root>/Android/obb/, to which the package name
     * is then added.
     */
    private static final String obbPathSuffix = File.separator + "Android" + File.separator
            + "obb" + File.separator;
    /**
     * Created by the first getInstance and reused afterwards, so the Context passed to later calls
     * is ignored.
     */
    private static ResourceManager instance;
    private Context context;
    /**
     * Stays 0 if the package lookup fails, and that 0 then appears in the OBB names and in the
     * library's staleness check.
     */
    private int versionCode;

    private File soVersionFile;
    private File soFile;
    private File soApkVersionFile;

    private File obbFile;
    private File obbVersionFile;


    private ProgressListener listener;

    /**
     * isMainObb tells which extraction is reporting: true for the OBB, false for the library. A
     * listener sees onStart once, then rising percentages, then onComplete with the outcome.
     */
    public interface ProgressListener {
        void onStart(boolean isMainObb);

        void onProgress(boolean isMainObb, int percent);

        void onComplete(boolean isMainObb, boolean success);
    }

    /**
     * versionCode must be read before initObbPaths runs, because the OBB file names embed it;
     * reversing the order would build names containing 0.
     */
    private ResourceManager(Context context) {
        this.context = context.getApplicationContext();
        String pkgName = context.getPackageName();
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(
                    pkgName, 0);
            this.versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

        }
        initObbPaths(this.context);
        initSoPaths(this.context);
    }

    public static ResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceManager(context);
        }
        return instance;
    }

    /**
     * A plain file sitting where the directory belongs is deleted so that mkdirs can create the
     * directory. For versionCode 5 and package p, the files are main.5.p.obb and
     * main.5.p.obb.version.
     */
    private void initObbPaths(Context context) {
        String obbPath = Environment.getExternalStorageDirectory().toString()
                + obbPathSuffix + context.getPackageName();
        File obbDir = new File(obbPath);

        if (obbDir.exists() && obbDir.isFile()) {
            obbDir.delete();
        }

        if (!obbDir.exists()) {
            obbDir.mkdirs();
        }
        String pkgName = context.getPackageName();
        obbFile = new File(obbDir, "main." + versionCode + "." + pkgName + ".obb");

        obbVersionFile = new File(obbDir, "main." + versionCode + "." + pkgName
                + ".obb.version");
    }

    private void initSoPaths(Context context) {
        // getDir returns a private app_update_libs directory under the app's data directory,
        // creating it if absent.
        File privateDir = context.getDir("update_libs", Context.MODE_PRIVATE);

        soFile = new File(privateDir, "libUE4.so");
        soVersionFile = new File(privateDir, "libUE4so.version");
        soApkVersionFile = new File(privateDir, "libUE4so.apk.version");
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * The 16-byte cap matches the limit passed to readFileInt when the version is read; the
     * content itself is not parsed here.
     */
    public boolean isObbReady() {
        return obbFile.exists() && obbFile.isFile()
                && obbVersionFile.exists() && obbVersionFile.isFile()
                && obbVersionFile.length() <= 16;
    }

    /**
     * Copies tempPath over the OBB or library file after first saving a .backup copy, so a failed
     * copy can be undone by renaming the backup back. The backup is deleted only once the copy
     * succeeds, and then the version is written as decimal text, so 3 becomes the single byte "3".
     * If the target doesn't exist, the backup step fails and false is returned before the target
     * is touched. A failed version write returns false with the new file already in place.
     */
    public boolean replaceResource(boolean isObb, String tempPath, int version) {
        Log.i("ResourcesChecker", "replaceWithNewResource(), isObb=" + isObb);
        File targetFile;

        if (isObb) {
            targetFile = obbFile;
        } else {
            targetFile = soFile;
        }

        File backupFile = new File(targetFile.getParent(), targetFile.getName()
                + ".backup");
        FileOutputStream fosBackup;
        try {
            fosBackup = new FileOutputStream(backupFile);
            FileUtils.copyStream(new FileInputStream(targetFile), fosBackup);
            Log.i("ResourcesChecker", "Backup file done");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ResourcesChecker", "Back up " + targetFile.getPath()
                    + " failed, msg=" + e.getMessage());
            return false;
        }

        FileOutputStream out;
        try {
            out = new FileOutputStream(targetFile);
            FileUtils.copyStream(new FileInputStream(tempPath), out);
            Log.i("ResourcesChecker", "Override file done");
        } catch (IOException e) {
            Log.e("ResourcesChecker", "Override file " + targetFile.getPath()
                    + " failed， msg=" + e.getMessage());
            // The half-written target is removed before the rename, since File.renameTo may not
            // replace an existing file.
            if (!targetFile.delete()) {
                Log.w("ResourcesChecker", "Delete dirty file failed");
            }

            if (!backupFile.renameTo(targetFile)) {
                Log.w("ResourcesChecker", "Rename back up file failed");
            }
            return false;
        }

        // A leftover backup is only logged; the next replacement truncates and rewrites it.
        if (backupFile.delete()) {
            Log.i("ResourcesChecker", "Delete backup file done");
        } else {
            Log.w("ResourcesChecker", "Failed to delete backup file");
        }

        File versionFile;

        if (isObb) {
            versionFile = obbVersionFile;
        } else {
            versionFile = soVersionFile;
        }
        FileOutputStream versionOut = null;
        try {
            versionOut = new FileOutputStream(versionFile);
            byte[] versionBuffer = String.valueOf(version).getBytes("utf-8");
            versionOut.write(versionBuffer);
            versionOut.flush();
            return true;
        } catch (IOException e) {
            Log.e("ResourcesChecker", "Write version file " + versionFile.getPath()
                    + " failed， msg=" + e.getMessage());
            return false;
        } finally {
            if (versionOut != null) {
                try {
                    versionOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Ready means the library, its version file and the APK-version file all exist, and the
     * recorded APK version equals the current versionCode. Example: extracted under versionCode 12
     * and then updated to 13, lastVersion is 12, so a line is logged and false returned, and the
     * library is treated as stale.
     */
    public boolean isSoReady() {
        if (soFile.exists() && soFile.isFile()
                && soVersionFile.exists() && soVersionFile.isFile()
                && soVersionFile.length() <= 16
                && soApkVersionFile.exists() && soApkVersionFile.length() < 16) {
            int lastVersion = FileUtils.readFileInt(soApkVersionFile, 16, "utf-8", 1);
            if (lastVersion == versionCode) {
                return true;
            } else {
                Log.i("ResourcesChecker", "Dirty so, probably caused by an"
                        + " application updating event, apk version last=" + lastVersion
                        + ", now=" + versionCode);
            }
        }
        return false;
    }

    public File getSoFile() {
        return soFile;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Copies the bundled asset main.obb.png to the OBB path in 16 KB chunks with progress reports,
     * then writes 1 into the version file. With a listener set, onStart and onComplete are always
     * paired, even on failure.
     */
    public boolean extractObb() {
        int buffSize = 16 * 1024;
        if (listener != null) {
            listener.onStart(true);
        }
        boolean result = false;
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        FileOutputStream out = null;
        FileOutputStream versionOut = null;
        try {
            in = assetManager.open("main.obb.png");
            out = new FileOutputStream(obbFile);
            versionOut = new FileOutputStream(obbVersionFile);
            byte[] buffer = new byte[buffSize];
            // available() serves as the total size; if it reports 0, hasProgress is false and no
            // percentages are sent.
            int totalLength = in.available();
            Log.i("ResourcesChecker", "Obb file length = " + totalLength);
            boolean hasProgress = listener != null && totalLength > 0;
            int len = in.read(buffer);
            int lastPercent = 0;
            int current = 0;
            int percent = 0;
            while (len > 0) {
                out.write(buffer, 0, len);
                current += len;
                if (hasProgress) {
                    // current * 100L is computed in long so large files can't overflow int. Only
                    // steps of at least 8 points are reported. For example, with a total of
                    // 1,000,000 and full 16,384-byte reads, the first callback comes after 5 reads
                    // (81,920 bytes, 8%) and the next at 16%.
                    percent = (int) (current * 100L / totalLength);
                    if (percent - lastPercent >= 8) {
                        listener.onProgress(true, percent);
                        lastPercent = percent;
                    }
                }
                len = in.read(buffer);
            }

            // Ensures a final 100 is always sent unless the last step already reported exactly
            // 100.
            if (hasProgress && lastPercent != 100) {
                listener.onProgress(true, 100);
            }

            // The OBB version written is always 1, not versionCode.
            byte[] versionBuffer = String.valueOf(1).getBytes(
                    "utf-8");
            versionOut.write(versionBuffer);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            // The version file is made first: without it a partial OBB is not taken as ready.
            obbVersionFile.delete();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (versionOut != null) {
                try {
                    versionOut.close();
                } catch (IOException e) {
                }
            }
        }
        if (listener != null) {
            listener.onComplete(true, result);
        }
        return result;
    }

    /**
     * Same flow as extractObb, for the libUE4.so asset. It also writes versionCode into the
     * APK-version file, which isSoReady later compares against the running versionCode.
     */
    public boolean extractSo() {
        int buffSize = 16 * 1024;
        if (listener != null) {
            listener.onStart(false);
        }
        boolean result = false;
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        FileOutputStream out = null;
        FileOutputStream versionOut = null;
        try {
            in = assetManager.open("libUE4.so");
            out = new FileOutputStream(soFile);
            versionOut = new FileOutputStream(soVersionFile);
            FileOutputStream soApkVersionOut = new FileOutputStream(soApkVersionFile);
            byte[] buffer = new byte[buffSize];
            int total = in.available();
            Log.i("ResourcesChecker", "So file length = " + total);

            int current = 0;
            boolean hasProgress = listener != null && total > 0;
            int len = in.read(buffer);
            int percent = 0;
            int lastPercent = 0;
            while (len > 0) {
                out.write(buffer, 0, len);
                current += len;
                if (hasProgress) {
                    percent = (int) (current * 100L / total);
                    if (percent - lastPercent >= 8) {
                        listener.onProgress(false, percent);
                        lastPercent = percent;
                    }
                }
                len = in.read(buffer);
            }

            if (hasProgress && lastPercent != 100) {
                listener.onProgress(false, 100);
            }

            byte[] versionBuffer = String.valueOf(1).getBytes(
                    "utf-8");
            versionOut.write(versionBuffer);
            // Recording versionCode here is what lets isSoReady notice a later app update.
            versionBuffer = String.valueOf(versionCode).getBytes("utf-8");
            soApkVersionOut.write(versionBuffer);
            soApkVersionOut.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            // The version file is made first: without it a partial library is not taken as ready.
            soVersionFile.delete();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
            if (versionOut != null) {
                try {
                    versionOut.close();
                } catch (IOException e) {

                }
            }
        }
        if (listener != null) {
            listener.onComplete(false, result);
        }
        return result;
    }

    /**
     * Both version readers use readFileInt with the same 16-byte limit that the readiness checks
     * enforce on file length.
     */
    public int readObbVersion() {
        return FileUtils.readFileInt(obbVersionFile, 16, "utf-8", 1);
    }

    public int readSoVersion() {
        return FileUtils.readFileInt(soVersionFile, 16, "utf-8", 1);
    }
}
