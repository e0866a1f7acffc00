/*
 * Stores download records in a SQLite table named _downloads through the shared
 * DownloadDatabaseHelper, copying DownloadItem fields to columns in insert and back again in
 * parseItem. Tasks then change single rows by id through update. One instance serves the process:
 * the first getInstance call must pass a usable Context, and later calls return that instance
 * whatever they pass. Building the instance also sets and creates the download folder and its
 * icons subfolder on external storage.
 */
package com.brabeza.library.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

public class DownloadDao {
    /**
     * Created lazily by the first getInstance call and returned unchanged after that.
     */
    private static DownloadDao instance;
    private SQLiteOpenHelper dbHelper;

    /**
     * Set by initDirectories to the external storage root plus a fixed subfolder, with a trailing
     * slash so file names can be appended directly.
     */
    private String cachePath;
    /**
     * The icons subfolder inside cachePath, created alongside it.
     */
    private String iconPath;

    private DownloadDao(Context context) {
        // The helper is itself a singleton, so every DAO call works on the same database.
        this.dbHelper = DownloadDatabaseHelper.getInstance(context);
        initDirectories();
    }

    public static DownloadDao getInstance(Context context) {
        if (null == instance) {
            // The Context is used only here, so the first caller's Context is the one that counts.
            instance = new DownloadDao(context);
        }

        return instance;
    }

    /**
     * The field-to-column pairing here must match parseItem exactly, or values come back in the
     * wrong fields. Returns the new row id, or -1 if the insert fails.
     */
    public long insert(DownloadItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("_url", item.url);
        values.put("_type", item.type);
        values.put("_path", item.path);
        // No column holds downloadedBytes, so neither insert nor parseItem carries it.
        values.put("_length", item.contentSize);
        values.put("_download_status", item.status);
        values.put("_label", item.label);
        values.put("_desc", item.desc);
        values.put("_pkg_name", item.pkgName);
        values.put("_pkg_version", item.pkgVersion);
        values.put("_poster_img_url", item.posterImgUrl);
        values.put("_poster_img_path", item.posterImgPath);
        values.put("_icon_img_url", item.iconImgUrl);
        values.put("_icon_img_path", item.iconImgPath);
        values.put("_updated_time", item.lastModifiedTime);

        return db.insert("_downloads", null, values);
    }

    public DownloadItem findById(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // _id is the primary key, so this matches at most one row.
        Cursor c = db.rawQuery("SELECT * FROM _downloads WHERE _id=" + id, null);
        DownloadItem downloadItem = null;
        // The loop stops after the first row, and the method returns null when no row matches.
        while (c.moveToNext()) {
            downloadItem = parseItem(c);
            break;
        }
        c.close();

        return downloadItem;
    }

    /**
     * The cursor must sit on a row that has all fifteen columns, as SELECT * on _downloads gives.
     */
    DownloadItem parseItem(Cursor c) {
        long id = c.getLong(c.getColumnIndex("_id"));
        String url = c.getString(c.getColumnIndex("_url"));
        int type = c.getInt(c.getColumnIndex("_type"));
        String path = c.getString(c.getColumnIndex("_path"));
        // _length becomes contentSize; the schema default of -1 marks a size that is not known
        // yet.
        long length = c.getLong(c.getColumnIndex("_length"));
        int status = c.getInt(c.getColumnIndex("_download_status"));
        String label = c.getString(c.getColumnIndex("_label"));
        String desc = c.getString(c.getColumnIndex("_desc"));
        String pkgName = c.getString(c.getColumnIndex("_pkg_name"));
        String pkgVersion = c.getString(c.getColumnIndex("_pkg_version"));
        String posterImgUrl = c.getString(c.getColumnIndex("_poster_img_url"));
        String posterImgPath = c.getString(c.getColumnIndex("_poster_img_path"));
        String iconImgUrl = c.getString(c.getColumnIndex("_icon_img_url"));
        String iconImgPath = c.getString(c.getColumnIndex("_icon_img_path"));
        long lastUpdatedTime = c.getLong(c.getColumnIndex("_updated_time"));

        DownloadItem downloadItem = new DownloadItem();
        downloadItem.downloadId = id;
        downloadItem.url = url;
        downloadItem.type = type;
        downloadItem.path = path;
        downloadItem.contentSize = length;
        downloadItem.status = status;
        downloadItem.label = label;
        downloadItem.desc = desc;
        downloadItem.pkgName = pkgName;
        downloadItem.pkgVersion = pkgVersion;
        downloadItem.iconImgUrl = iconImgUrl;
        downloadItem.iconImgPath = iconImgPath;
        downloadItem.posterImgUrl = posterImgUrl;
        downloadItem.posterImgPath = posterImgPath;
        downloadItem.lastModifiedTime = lastUpdatedTime;

        return downloadItem;
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * The keys in values must be column names. If no row has this id, nothing changes and no error
     * is raised.
     */
    public void update(long id, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update("_downloads", values, "_id=" + id, null);
    }

    public void initDirectories() {
        // The trailing slash lets iconPath below be formed by plain concatenation.
        cachePath = Environment.getExternalStorageDirectory().getPath() + "/XPlatform/downloads/";
        File file = new File(cachePath);
        if (!file.exists()) {
            // The result of mkdirs is not checked, so the paths are set even if a folder could not
            // be made.
            file.mkdirs();
        }

        iconPath = cachePath + "icons/";
        file = new File(iconPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

}
