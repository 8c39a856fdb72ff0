package com.mivenex.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: "sys_cfg" holds named text records (the saved trees, the lock
 * pattern), "gpslog" the track points not yet sent (ActionTrackSync). Both are key/value tables
 * with the columns skey and val.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "app.db";
    public static final int DB_VERSION = 1;

    public MyDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sys_cfg (skey TEXT PRIMARY KEY, val TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS gpslog (skey TEXT PRIMARY KEY, val TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
}
