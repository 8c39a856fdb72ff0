package com.mivenex.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Reads and writes the records of MyDatabaseHelper. Records of sys_cfg are named like
 * "sys_cfg.cfg.file"; the whole name is the key.
 */
public class DbUtil {
    static final String PATTERN = "sys_pattern";
    private static DbUtil _inst = null;
    private static MyDatabaseHelper _db = null;

    public static synchronized DbUtil getInstance() {
        if (_inst == null) _inst = new DbUtil();
        return _inst;
    }

    public static synchronized MyDatabaseHelper getDatabase() {
        if (_db == null) _db = new MyDatabaseHelper(MyApplication.getInstance());
        return _db;
    }

    private String get(String table, String key) {
        Cursor c = getDatabase().query(table, new String[]{"val"}, "skey=?", new String[]{key}, null, null, null, null);
        try {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    private long put(String table, String key, String val) {
        ContentValues cv = new ContentValues();
        cv.put("skey", key);
        cv.put("val", val);
        return getDatabase().getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The record named key, "" when there is none. */
    public String getString(String key) {
        return get("sys_cfg", key);
    }

    public void setString(String key, String val) {
        put("sys_cfg", key, val);
    }

    public String getPattern() {
        return get("sys_cfg", PATTERN);
    }

    public void setPattern(String pattern) {
        put("sys_cfg", PATTERN, pattern);
    }

    /** Stores a track point under its time key; 1 when stored, 0 when not. */
    public int addGpsLog(String key, String val) {
        return put("gpslog", key, val) > 0 ? 1 : 0;
    }

    /** The number of track points deleted. */
    public int delGpsLog(String key) {
        return getDatabase().getWritableDatabase().delete("gpslog", "skey=?", new String[]{key});
    }

    /** Closes the database; the next use opens it again. */
    public void clear() {
        synchronized (DbUtil.class) {
            if (_db != null) {
                _db.close();
                _db = null;
            }
        }
    }
}
