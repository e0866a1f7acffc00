/*
 * Opens one SQLite database file at schema version 1 through a single process-wide instance, which
 * DownloadDao reaches with getInstance. onCreate builds the _downloads table with column defaults.
 * Any change of version number, up or down, drops the table and builds it again, so stored
 * downloads are lost.
 */
package com.brabeza.library.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "xplatform_downloads.db";
    /**
     * Created by the first getInstance call; that call's Context must not be null.
     */
    private static DownloadDatabaseHelper instance;

    private DownloadDatabaseHelper(Context context) {
        // Version 1 is passed here; opening with another number runs onUpgrade or onDowngrade.
        super(context, DATABASE_NAME, null, 1);
    }

    public static DownloadDatabaseHelper getInstance(Context context) {
        if (null == instance) {
            // The application context is kept so this long-lived singleton does not hold on to a
            // shorter-lived Context.
            instance = new DownloadDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static SQLiteDatabase getWritableDb(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY is the row id that insert returns. _length defaults to -1 (size
        // unknown, which DownloadTask treats as any value up to 0). _download_status starts at 1,
        // before a task writes 3, 2, 4, 5 or 6.
        String sql = "CREATE TABLE IF NOT EXISTS _downloads(" +
                "_id INTEGER PRIMARY KEY" +
                ", _url TEXT NOT NULL" +
                ", _type INTEGER DEFAULT 0" +
                ", _path TEXT DEFAULT NULL" +
                ", _length INTEGER DEFAULT -1" +
                ", _download_status INTEGER DEFAULT 1" +
                ", _label TEXT DEFAULT NULL" +
                ", _desc TEXT DEFAULT NULL" +
                ", _pkg_name TEXT DEFAULT NULL" +
                ", _pkg_version TEXT DEFAULT NULL" +
                ", _poster_img_url TEXT DEFAULT NULL" +
                ", _poster_img_path TEXT DEFAULT NULL" +
                ", _icon_img_url TEXT DEFAULT NULL" +
                ", _icon_img_path TEXT DEFAULT NULL" +
                ", _updated_time INTEGER DEFAULT 0)";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 2 && oldVersion == 1) {
            migrateFromV1();
        }

        // Whatever the version pair, the table is then dropped and rebuilt, losing every existing
        // row.
        db.execSQL("DROP TABLE IF EXISTS _downloads");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS _downloads");
        onCreate(db);
    }

    private void migrateFromV1() {
    }
}
