/*
 * Keeps the last start result of each ad SDK (one row per sdk name) in its own SQLite file, so
 * Flutter can show why an SDK is not serving. Like AdConfigDbHelper, every call opens the
 * database, runs one statement under LOCK and closes it again; failures are only logged.
 */
package com.zennerel.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 各广告 sdk 启动结果（成功 / 失败、信息、时间）。
 */
public final class AdSdkInitResultDbHelper {

    private static final String TAG = "AdSdkInitResultDbHelper";
    private static final String DB_NAME = "ad_sdk_init_result.db";
    private static final String TABLE = "ad_sdk_init_result";
    private static final Object LOCK = new Object();

    private AdSdkInitResultDbHelper() {
    }

    /** 记录一次启动结果，同一 sdk 只保留最新一条。 */
    public static void record(Context context, String sdk, boolean success, String message) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                db = openDb(context);
                db.execSQL("INSERT OR REPLACE INTO " + TABLE + "(sdk,success,message,time) VALUES(?,?,?,?)",
                        new Object[]{sdk, success ? 1 : 0, message, System.currentTimeMillis()});
            } catch (Exception e) {
                Log.e(TAG, "记录 sdk 启动结果失败", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * sdk 名 → {success: Boolean, message: String, time: Long}；没有记录或出错时为空 Map。
     */
    public static Map<String, Object> read(Context context) {
        Map<String, Object> result = new HashMap<>();
        if (context == null) {
            return result;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = openDb(context);
                cursor = db.rawQuery("SELECT sdk,success,message,time FROM " + TABLE, null);
                while (cursor.moveToNext()) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("success", cursor.getInt(1) == 1);
                    item.put("message", cursor.getString(2));
                    item.put("time", cursor.getLong(3));
                    result.put(cursor.getString(0), item);
                }
            } catch (Exception e) {
                Log.e(TAG, "读取 sdk 启动结果失败", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return result;
    }

    private static SQLiteDatabase openDb(Context context) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_NAME), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (sdk TEXT PRIMARY KEY, success INTEGER NOT NULL, message TEXT, time INTEGER NOT NULL)");
        return db;
    }
}
