/*
 * Keeps a single advertising configuration row (_id 1) in its own SQLite file and converts it to
 * and from AdConfig. Each non-private method takes the shared LOCK, opens the database through
 * openDb, runs one statement or query, and closes the database again, so no connection is kept
 * between calls. openDb creates and upgrades the schema once per process and then tries, also once
 * per process, to copy an already cached row from the older database file. The readers fall back
 * to defaults on a null context, a missing row or any error, and write logs failures instead of
 * throwing.
 */
package com.zennerel.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 广告配置本地库（独立数据库文件 {@value #DB_NAME}），与 {@code manapp_local.db} 分开存放。
 */
final class AdConfigDbHelper {

    private static final String TAG = "AdConfigDbHelper";
    /**
     * Resolved through Context.getDatabasePath, so the file sits in the app's standard databases
     * directory.
     */
    private static final String DB_NAME = "ad_native.db";
    /**
     * Read only by maybeMigrateFromLegacy, opened read-only, and expected to hold a table with the
     * same name and _id 1 row layout.
     */
    private static final String LEGACY_DB_NAME = "manapp_local.db";
    private static final String TABLE = "ad_config";
    /**
     * The column constants are used both to build the SQL text and to look up cursor columns, so
     * renaming one changes the stored schema as well.
     */
    private static final String COL_AD_TYPE = "ad_type";
    private static final String COL_AD_CODE = "ad_code";
    private static final String COL_APP_NAME = "app_name";
    private static final String COL_UMENG_APP_ID = "umeng_app_id";
    private static final String COL_AD_STATUS = "ad_status";
    private static final String COL_AD_BANNER_STATUS = "ad_banner_status";
    private static final String COL_AD_INTERS_STATUS = "ad_inters_status";
    private static final String COL_AD_REWARD_STATUS = "ad_reward_status";
    private static final String COL_AD_SPLASH_STATUS = "ad_splash_status";
    private static final String COL_AD_FREE_STATUS = "ad_free_status";
    private static final String COL_AD_SPLASH_CODE = "ad_splash_code";
    private static final String COL_AD_BANNER_CODE = "ad_banner_code";
    private static final String COL_AD_MINI_BANNER_CODE = "ad_mini_banner_code";
    private static final String COL_AD_REWARD_CODE = "ad_reward_code";
    private static final String COL_AD_TASK_CODE = "ad_task_code";
    private static final String COL_AD_PURE_CODE = "ad_pure_code";
    private static final String COL_AD_DOWNLOAD_CODE = "ad_download_code";
    private static final String COL_AD_INTERSTITIAL_CODE = "ad_interstitial_code";
    private static final String COL_AD_FREE_CODE = "ad_free_code";
    private static final String COL_CMD_STATUS = "cmd_status";
    private static final String COL_CMD_KEY = "cmd_key";
    private static final String COL_CMD_TOUCH = "cmd_touch";
    private static final String COL_AD_MODE = "ad_mode";
    private static final String COL_AD_TOUCH = "ad_touch";
    private static final String COL_APP_AD_MODE_VERSION = "app_ad_mode_version";
    /**
     * 1 means the row holds configuration written by write or copied from the older file. The
     * default row from ensureSchema keeps the column default 0.
     */
    private static final String COL_REMOTE_CACHED = "remote_cached";

    /**
     * Set before the copy is attempted, so a failed or skipped copy is not retried until the
     * process restarts.
     */
    private static volatile boolean legacyMigrated;
    /**
     * Once true, later opens in the same process skip CREATE TABLE, the ALTER steps and the
     * default-row insert.
     */
    private static volatile boolean schemaReady;
    /**
     * Serializes all database work in this class within the process, which also guards the two
     * flags above because openDb is only called while holding it.
     */
    private static final Object LOCK = new Object();

    private AdConfigDbHelper() {
    }

    /**
     * Does nothing when either argument is null. Errors are logged and swallowed, so a caller
     * cannot tell whether the row was stored.
     */
    static void write(Context context, AdConfig config) {
        if (context == null || config == null) {
            return;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            try {
                db = openDb(context);
                // INSERT OR REPLACE on _id 1 replaces the whole row, so the table never holds more
                // than this one configuration row. Integers are concatenated as they are. Text
                // goes through quote, which escapes single quotes and turns null or empty text
                // into SQL NULL.
                String sql = "INSERT OR REPLACE INTO " + TABLE + "("
                        + "_id," + COL_AD_TYPE + "," + COL_AD_CODE + "," + COL_APP_NAME + "," + COL_UMENG_APP_ID + ","
                        + COL_AD_STATUS + "," + COL_AD_BANNER_STATUS + "," + COL_AD_INTERS_STATUS + ","
                        + COL_AD_REWARD_STATUS + "," + COL_AD_SPLASH_STATUS + "," + COL_AD_FREE_STATUS + ","
                        + COL_AD_SPLASH_CODE + "," + COL_AD_BANNER_CODE + "," + COL_AD_MINI_BANNER_CODE + ","
                        + COL_AD_REWARD_CODE + "," + COL_AD_TASK_CODE + "," + COL_AD_PURE_CODE + ","
                        + COL_AD_DOWNLOAD_CODE + "," + COL_AD_INTERSTITIAL_CODE + "," + COL_AD_FREE_CODE + ","
                        + COL_CMD_STATUS + "," + COL_CMD_KEY + "," + COL_CMD_TOUCH + "," + COL_AD_MODE + "," + COL_AD_TOUCH + ","
                        + COL_APP_AD_MODE_VERSION + "," + COL_REMOTE_CACHED
                        + ") VALUES(1,"
                        + config.getAdType() + "," + quote(config.getAdCode()) + "," + quote(config.getAppName()) + "," + quote(config.getUmengAppId()) + ","
                        + config.getAdStatus() + "," + config.getAdBannerStatus() + ","
                        + config.getAdIntersStatus() + "," + config.getAdRewardStatus() + ","
                        + config.getAdSplashStatus() + "," + config.getAdFreeStatus() + ","
                        + quote(config.getAdSplashCode()) + "," + quote(config.getAdBannerCode()) + ","
                        + quote(config.getAdMiniBannerCode()) + ","
                        + quote(config.getAdRewardCode()) + "," + quote(config.getAdTaskCode()) + ","
                        + quote(config.getAdPureCode()) + "," + quote(config.getAdDownloadCode()) + ","
                        + quote(config.getAdInterstitialCode()) + "," + quote(config.getAdFreeCode()) + ","
                        + config.getCmdStatus() + "," + quote(config.getCmdKey()) + "," + config.getCmdTouch() + "," + config.getAdMode() + "," + config.getAdTouch() + ","
                        + quote(config.getAppAdModeVersion()) + ",1)";
                // The trailing literal 1 sets remote_cached, so after a successful write
                // hasRemoteCached returns true and the legacy copy will not overwrite this row.
                db.execSQL(sql);
                Log.i(TAG, "已写入广告配置: adType=" + config.getAdType() + ", cmdStatus=" + config.getCmdStatus());
            } catch (Exception e) {
                Log.e(TAG, "写入广告配置失败", e);
            } finally {
                // The database is closed after every write. The next call reopens it, and openDb
                // skips the schema work because schemaReady is already set.
                closeQuietly(null, db);
            }
        }
    }

    /**
     * 读取本地广告配置；建表时会插入一行默认配置。
     */
    static AdConfig read(Context context) {
        // Returned as it is when the context is null, the row is missing or a query fails, so
        // callers always get a non-null object with AdConfig's own defaults.
        AdConfig config = new AdConfig();
        if (context == null) {
            return config;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = openDb(context);
                cursor = db.rawQuery("SELECT * FROM " + TABLE + " WHERE _id = 1 LIMIT 1", null);
                // getColumnIndexOrThrow throws if a column is missing. The catch below then
                // returns the config with only the fields set before the failure.
                if (cursor.moveToFirst()) {
                    config.setAdType(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AD_TYPE)));
                    config.setAdCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_CODE)));
                    config.setAppName(cursor.getString(cursor.getColumnIndexOrThrow(COL_APP_NAME)));
                    config.setUmengAppId(cursor.getString(cursor.getColumnIndexOrThrow(COL_UMENG_APP_ID)));
                    config.setAdStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AD_STATUS)));
                    config.setAdBannerStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AD_BANNER_STATUS)));
                    config.setAdIntersStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AD_INTERS_STATUS)));
                    config.setAdRewardStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AD_REWARD_STATUS)));
                    config.setAdSplashStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AD_SPLASH_STATUS)));
                    config.setAdFreeStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_AD_FREE_STATUS)));
                    config.setAdSplashCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_SPLASH_CODE)));
                    config.setAdBannerCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_BANNER_CODE)));
                    config.setAdMiniBannerCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_MINI_BANNER_CODE)));
                    config.setAdRewardCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_REWARD_CODE)));
                    config.setAdTaskCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_TASK_CODE)));
                    config.setAdPureCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_PURE_CODE)));
                    config.setAdDownloadCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_DOWNLOAD_CODE)));
                    config.setAdInterstitialCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_INTERSTITIAL_CODE)));
                    config.setAdFreeCode(cursor.getString(cursor.getColumnIndexOrThrow(COL_AD_FREE_CODE)));
                    // The command and mode columns are read through safeInt and safeString. A
                    // missing column or SQL NULL gives 0 or null instead of aborting the read.
                    config.setCmdStatus(safeInt(cursor, COL_CMD_STATUS, 0));
                    config.setCmdKey(safeString(cursor, COL_CMD_KEY));
                    config.setCmdTouch(safeInt(cursor, COL_CMD_TOUCH, 0));
                    config.setAdMode(safeInt(cursor, COL_AD_MODE, 0));
                    config.setAdTouch(safeInt(cursor, COL_AD_TOUCH, 0));
                    config.setAppAdModeVersion(safeString(cursor, COL_APP_AD_MODE_VERSION));
                }
            } catch (Exception e) {
                // Failures only reach the log. Callers cannot tell a real default configuration
                // from a failed read.
                Log.e(TAG, "读取广告配置失败", e);
            } finally {
                closeQuietly(cursor, db);
            }
        }
        return config;
    }

    /**
     * 渠道（经 {@link AdSdkManager#normalizeAdChannel(int)} 归一化）；无记录或异常时返回 0。
     */
    static int readAdChannel(Context context) {
        // 0 is also the result for a missing row or a query error, so callers cannot tell these
        // cases from a stored channel that normalizes to 0.
        if (context == null) {
            return 0;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = openDb(context);
                cursor = db.rawQuery("SELECT " + COL_AD_TYPE + " FROM " + TABLE + " WHERE _id = 1 LIMIT 1", null);
                if (cursor.moveToFirst()) {
                    // Returning inside the try still runs the finally block, so the cursor and
                    // database are closed before the value reaches the caller.
                    return AdSdkManager.normalizeAdChannel(cursor.getInt(0));
                }
            } catch (Exception e) {
                Log.e(TAG, "readAdChannel 失败", e);
            } finally {
                closeQuietly(cursor, db);
            }
            return 0;
        }
    }

    /**
     * 配置行是否已标记为已缓存（remote_cached = 1）。
     */
    static boolean hasRemoteCached(Context context) {
        if (context == null) {
            return false;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = openDb(context);
                cursor = db.rawQuery("SELECT " + COL_REMOTE_CACHED + " FROM " + TABLE + " WHERE _id = 1 LIMIT 1", null);
                if (cursor.moveToFirst()) {
                    // Only the exact value 1 counts. The column is NOT NULL with default 0, so the
                    // default row reports false.
                    return cursor.getInt(0) == 1;
                }
            } catch (Exception e) {
                Log.e(TAG, "hasRemoteCached 失败", e);
            } finally {
                closeQuietly(cursor, db);
            }
            return false;
        }
    }

    private static SQLiteDatabase openDb(Context context) {
        // openOrCreateDatabase creates the file if it is absent, which is why readers never fail
        // only because the file does not exist yet.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_NAME), null);
        try {
            db.execSQL("PRAGMA busy_timeout=3000");
        } catch (Exception ignored) {
        }
        if (!schemaReady) {
            // The flag is set only after ensureSchema returns. If it throws, the handle is closed
            // and the next open in this process tries the schema work again.
            try {
                ensureSchema(db);
            } catch (RuntimeException e) {
                db.close();
                throw e;
            }
            schemaReady = true;
        }
        // Runs after the schema step so the target table and its remote_cached column exist before
        // the legacy copy reads them.
        maybeMigrateFromLegacy(context, db);
        return db;
    }

    private static void ensureSchema(SQLiteDatabase db) {
        // CREATE TABLE IF NOT EXISTS builds the full current layout for a new file. It leaves an
        // older table unchanged, which is why the ALTER steps follow.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY,"
                + COL_AD_TYPE + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_CODE + " TEXT,"
                + COL_APP_NAME + " TEXT,"
                + COL_UMENG_APP_ID + " TEXT,"
                + COL_AD_STATUS + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_BANNER_STATUS + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_INTERS_STATUS + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_REWARD_STATUS + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_SPLASH_STATUS + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_FREE_STATUS + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_SPLASH_CODE + " TEXT,"
                + COL_AD_BANNER_CODE + " TEXT,"
                + COL_AD_MINI_BANNER_CODE + " TEXT,"
                + COL_AD_REWARD_CODE + " TEXT,"
                + COL_AD_TASK_CODE + " TEXT,"
                + COL_AD_PURE_CODE + " TEXT,"
                + COL_AD_DOWNLOAD_CODE + " TEXT,"
                + COL_AD_INTERSTITIAL_CODE + " TEXT,"
                + COL_AD_FREE_CODE + " TEXT,"
                + COL_CMD_STATUS + " INTEGER NOT NULL DEFAULT 0,"
                + COL_CMD_KEY + " TEXT,"
                + COL_CMD_TOUCH + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_MODE + " INTEGER NOT NULL DEFAULT 0,"
                + COL_AD_TOUCH + " INTEGER NOT NULL DEFAULT 0,"
                + COL_APP_AD_MODE_VERSION + " TEXT,"
                + COL_REMOTE_CACHED + " INTEGER NOT NULL DEFAULT 0"
                + ")");
        // Each migration tries to add columns and ignores the error SQLite raises when a column
        // already exists, so running them on every new process is harmless.
        migrateV2(db);
        migrateV3(db);
        migrateV4(db);
        migrateV5(db);
        // INSERT OR IGNORE adds the default row only when _id 1 is absent, so an existing
        // configuration is never overwritten here. It runs after the migrations because it names
        // columns that older tables gain only through them.
        db.execSQL("INSERT OR IGNORE INTO " + TABLE + "(_id," + COL_AD_TYPE + "," + COL_AD_STATUS + ","
                + COL_AD_BANNER_STATUS + "," + COL_AD_INTERS_STATUS + ","
                + COL_AD_REWARD_STATUS + "," + COL_AD_SPLASH_STATUS + "," + COL_AD_FREE_STATUS + ","
                + COL_AD_SPLASH_CODE + "," + COL_AD_BANNER_CODE + "," + COL_AD_MINI_BANNER_CODE + ","
                + COL_AD_REWARD_CODE + "," + COL_AD_INTERSTITIAL_CODE + "," + COL_AD_FREE_CODE + ") VALUES("
                + "1,0,0,0,0,0,0,0,"
                + "'YOUR_SPLASH_AD_CODE','YOUR_BANNER_AD_CODE','YOUR_MINI_BANNER_AD_CODE','YOUR_REWARD_AD_CODE','YOUR_INTERSTITIAL_AD_CODE','YOUR_FREE_AD_CODE')");
    }

    /**
     * targetDb belongs to the caller and is left open. Only the cursors and the legacy database
     * opened here are closed.
     */
    private static void maybeMigrateFromLegacy(Context context, SQLiteDatabase targetDb) {
        if (legacyMigrated) {
            return;
        }
        legacyMigrated = true;
        Cursor targetCursor = null;
        SQLiteDatabase legacyDb = null;
        Cursor legacyCursor = null;
        try {
            targetCursor = targetDb.rawQuery("SELECT " + COL_REMOTE_CACHED + " FROM " + TABLE + " WHERE _id = 1 LIMIT 1", null);
            // A target row already marked as cached wins, so newer data written by write is never
            // replaced by the older file.
            if (targetCursor.moveToFirst() && targetCursor.getInt(0) == 1) {
                return;
            }
            File legacyDbFile = context.getDatabasePath(LEGACY_DB_NAME);
            if (legacyDbFile == null || !legacyDbFile.exists()) {
                return;
            }
            // Opened read-only, so the older file is never modified by this copy.
            legacyDb = SQLiteDatabase.openDatabase(legacyDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            legacyCursor = legacyDb.rawQuery("SELECT * FROM " + TABLE + " WHERE _id = 1 LIMIT 1", null);
            if (!legacyCursor.moveToFirst()) {
                return;
            }
            int remoteCached = 0;
            // A legacy table without remote_cached leaves remoteCached at 0, so no copy is made.
            try { remoteCached = legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_REMOTE_CACHED)); } catch (Exception ignored) {}
            if (remoteCached != 1) {
                return;
            }
            // The command and mode columns are not listed. Because INSERT OR REPLACE deletes and
            // reinserts the row, they take their defaults, 0 or NULL, after a copy.
            String sql = "INSERT OR REPLACE INTO " + TABLE + "("
                    + "_id," + COL_AD_TYPE + "," + COL_AD_CODE + "," + COL_APP_NAME + "," + COL_UMENG_APP_ID + ","
                    + COL_AD_STATUS + "," + COL_AD_BANNER_STATUS + "," + COL_AD_INTERS_STATUS + ","
                    + COL_AD_REWARD_STATUS + "," + COL_AD_SPLASH_STATUS + "," + COL_AD_FREE_STATUS + ","
                    + COL_AD_SPLASH_CODE + "," + COL_AD_BANNER_CODE + "," + COL_AD_MINI_BANNER_CODE + ","
                    + COL_AD_REWARD_CODE + "," + COL_AD_TASK_CODE + "," + COL_AD_PURE_CODE + ","
                    + COL_AD_DOWNLOAD_CODE + "," + COL_AD_INTERSTITIAL_CODE + "," + COL_AD_FREE_CODE + ","
                    + COL_REMOTE_CACHED
                    + ") VALUES(1,"
                    + legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_AD_TYPE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_APP_NAME)) + ","
                    + quote(safeString(legacyCursor, COL_UMENG_APP_ID)) + ","
                    + legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_AD_STATUS)) + ","
                    + legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_AD_BANNER_STATUS)) + ","
                    + legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_AD_INTERS_STATUS)) + ","
                    + legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_AD_REWARD_STATUS)) + ","
                    + legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_AD_SPLASH_STATUS)) + ","
                    + legacyCursor.getInt(legacyCursor.getColumnIndexOrThrow(COL_AD_FREE_STATUS)) + ","
                    + quote(safeString(legacyCursor, COL_AD_SPLASH_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_BANNER_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_MINI_BANNER_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_REWARD_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_TASK_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_PURE_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_DOWNLOAD_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_INTERSTITIAL_CODE)) + ","
                    + quote(safeString(legacyCursor, COL_AD_FREE_CODE)) + ","
                    + "1)";
            // If any getColumnIndexOrThrow above throws for a missing integer column, this
            // statement is never run and the catch logs the skip.
            targetDb.execSQL(sql);
            Log.i(TAG, "已从 " + LEGACY_DB_NAME + " 迁移广告配置到 " + DB_NAME);
        } catch (Exception e) {
            Log.w(TAG, "旧库广告配置迁移跳过", e);
        } finally {
            // Closes only the cursor on the target database, because passing null for the database
            // keeps the caller's connection open.
            closeQuietly(targetCursor, null);
            closeQuietly(legacyCursor, legacyDb);
        }
    }

    /**
     * Returns null for an absent column, an SQL NULL or any cursor error. Where the result goes
     * through quote, as in maybeMigrateFromLegacy, that null is written as SQL NULL.
     */
    private static String safeString(Cursor cursor, String columnName) {
        try {
            int idx = cursor.getColumnIndex(columnName);
            return idx >= 0 && !cursor.isNull(idx) ? cursor.getString(idx) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void migrateV2(SQLiteDatabase db) {
        // Each pair holds a column name and its default value. Only the number is stored here,
        // because the type clause is fixed in the ALTER below.
        String[][] adds = {
                {COL_AD_BANNER_STATUS, "0"}, {COL_AD_INTERS_STATUS, "0"},
                {COL_AD_REWARD_STATUS, "0"}, {COL_AD_SPLASH_STATUS, "0"},
                {COL_AD_FREE_STATUS, "0"}
        };
        for (String[] col : adds) {
            try {
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + col[0] + " INTEGER NOT NULL DEFAULT " + col[1]);
            } catch (Exception ignored) {
                // 列已存在
            }
        }
    }

    /**
     * Adds the text column as nullable. An existing column makes the ALTER fail, and that error is
     * ignored.
     */
    private static void migrateV3(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_UMENG_APP_ID + " TEXT");
        } catch (Exception ignored) {
        }
    }

    private static void migrateV4(SQLiteDatabase db) {
        try {
            // The UPDATE shares this try with the ALTER. When the column already exists, the ALTER
            // throws and the UPDATE is skipped, so rows are marked only on the run that adds the
            // column.
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_REMOTE_CACHED + " INTEGER NOT NULL DEFAULT 0");
            // 新增列时，已有配置内容的行标记为已缓存
            db.execSQL("UPDATE " + TABLE + " SET " + COL_REMOTE_CACHED + " = 1"
                    + " WHERE _id = 1 AND ("
                    + COL_AD_STATUS + " != 0 OR " + COL_AD_CODE + " IS NOT NULL OR " + COL_UMENG_APP_ID + " IS NOT NULL)");
        } catch (Exception ignored) {
        }
        // Kept in its own try so that a failure in the remote_cached step above does not stop this
        // column from being added.
        try {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_APP_NAME + " TEXT");
        } catch (Exception ignored) {
        }
    }

    private static void migrateV5(SQLiteDatabase db) {
        // Unlike migrateV2, the second entry here is the full type and constraint clause, so text
        // columns can be added without a default.
        String[][] adds = {
                {COL_CMD_STATUS, "INTEGER NOT NULL DEFAULT 0"},
                {COL_CMD_KEY, "TEXT"},
                {COL_CMD_TOUCH, "INTEGER NOT NULL DEFAULT 0"},
                {COL_AD_MODE, "INTEGER NOT NULL DEFAULT 0"},
                {COL_AD_TOUCH, "INTEGER NOT NULL DEFAULT 0"},
                {COL_APP_AD_MODE_VERSION, "TEXT"}
        };
        for (String[] col : adds) {
            try {
                db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + col[0] + " " + col[1]);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns def when the column is absent, holds SQL NULL, or the cursor throws.
     */
    private static int safeInt(Cursor cursor, String columnName, int def) {
        try {
            int idx = cursor.getColumnIndex(columnName);
            return idx >= 0 && !cursor.isNull(idx) ? cursor.getInt(idx) : def;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Only quote keeps values inside the SQL text literal. Example: it's becomes 'it''s', while
     * null or empty becomes NULL, so an empty string is read back as null.
     */
    private static String quote(String v) {
        if (TextUtils.isEmpty(v)) {
            return "NULL";
        }
        return "'" + v.replace("'", "''") + "'";
    }

    /**
     * Either argument may be null. The isClosed and isOpen checks mean a cursor or database
     * already closed elsewhere is not closed twice.
     */
    private static void closeQuietly(Cursor cursor, SQLiteDatabase db) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
