/*
 * SQLite store with three tables: JSON list text keyed by a caller-chosen id, one row per item
 * keyed by a unique info_id, and a single weather row. Every public read or write method gets the
 * database, runs one statement, closes its cursor if it has one, then closes the database, so no
 * connection is kept between calls. Writes stamp created_at with the current time in milliseconds.
 * The JSON readers return null when the row is absent or its text fails to parse, and getStatus
 * returns 0 for an absent item.
 */
package com.galravia.attention.shanghai.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galravia.attention.shanghai.model.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 1;
    private static final String LOG = DatabaseHelper.class.getName();
    // Database Name
    private static final String DATABASE_NAME = "attention";
    // Table Names
    private static final String TABLE_WEATHERS = "weathers";
    private static final String TABLE_INFOLISTS = "info_lists";
    private static final String TABLE_INFOS = "infos";
    // Column names
    private static final String KEY_INFOLIST = "info_list";
    private static final String KEY_WEATHER = "weather";
    private static final String KEY_INFO = "info";
    private static final String KEY_INFO_ID = "info_id";
    private static final String KEY_TYPE_ID = "type_id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CREATED_AT = "created_at";
    // Table Create Statements
    // InfoList table create statement
    private static final String CREATE_TABLE_INFOLISTS = "CREATE TABLE "
            + TABLE_INFOLISTS + "(id INTEGER PRIMARY KEY,"
            + KEY_INFOLIST + " MEDIUMTEXT,"
            + KEY_CREATED_AT + " BIGINT)";
    // Weather table create statement
    private static final String CREATE_TABLE_WEATHERS = "CREATE TABLE "
            + TABLE_WEATHERS + "(id INTEGER PRIMARY KEY,"
            + KEY_WEATHER + " MEDIUMTEXT,"
            + KEY_CREATED_AT + " BIGINT)";
    // Info table create statement
    private static final String CREATE_TABLE_INFOS = "CREATE TABLE "
            + TABLE_INFOS + "(id INTEGER PRIMARY KEY,"
            + KEY_INFO_ID + " INTEGER UNIQUE ON CONFLICT REPLACE,"
            + KEY_INFO + " MEDIUMTEXT,"
            + KEY_STATUS + " INTEGER DEFAULT 0,"
            + KEY_TYPE_ID + " INTEGER,"
            + KEY_CREATED_AT + " BIGINT)";
    /**
     * 15 minutes in milliseconds: 60 * 15 * 1000 = 900000.
     */
    public static final long REFRESH_INTERVAL = 60 * 15 * 1000; // 15 mins
    private static final String KEY_ID = "id";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_INFOLISTS);
        // info_id is UNIQUE ON CONFLICT REPLACE, so inserting an existing info_id replaces that
        // row rather than failing.
        db.execSQL(CREATE_TABLE_INFOS);
        db.execSQL(CREATE_TABLE_WEATHERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * REPLACE keyed on id overwrites any earlier list with the same id and refreshes its
     * created_at.
     */
    public void setInfoLists(int id, String lists) {
        long cur_time = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "REPLACE INTO " + TABLE_INFOLISTS + " (" + KEY_ID + ", " + KEY_INFOLIST + ", " + KEY_CREATED_AT
                + ") VALUES (?, ?, ?)";
        db.execSQL(sql, new Object[]{
                id, lists, cur_time
        });
        db.close();
    }

    public JSONObject getInfoLists(int id) {
        String sql = "SELECT " + KEY_INFOLIST + " FROM " + TABLE_INFOLISTS
                + " WHERE " + KEY_ID + " = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);

        JSONObject jsonObject = null;

        // A missing row leaves jsonObject null; unparseable stored text is logged and also yields
        // null.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            try {
                jsonObject = new JSONObject(c.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        db.close();
        return jsonObject;

    }

    /**
     * Stores the title in the info column and the packed status from getAppStatus; subject id,
     * image and the other fields are not saved, so getInfo cannot restore them.
     */
    public void replaceInfo(AppInfo info) {
        long cur_time = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "REPLACE INTO " + TABLE_INFOS + " (" + KEY_INFO_ID + ", " + KEY_INFO + ", " + KEY_TYPE_ID + ", "
                + KEY_STATUS + ", " + KEY_CREATED_AT + ") VALUES (?, ?, ?, ?, ?)";
        db.execSQL(sql, new Object[]{
                info.getAppId(), info.getAppTitle(), info.getAppTypeId(), info.getAppStatus(), cur_time
        });
        db.close();
    }

    /**
     * Rebuilds an AppInfo from the row, or returns null if info_id is absent. setAppStatus also
     * rederives the attention state and read flag, and the post time is the row's created_at in
     * milliseconds.
     */
    public AppInfo getInfo(int info_id) {
        String sql = "SELECT * FROM " + TABLE_INFOS + " WHERE " + KEY_INFO_ID + " = " + info_id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);

        AppInfo info = null;

        if (c != null && c.getCount() > 0) {
            info = new AppInfo();
            c.moveToFirst();
            info.setAppId(c.getInt(c.getColumnIndex(KEY_INFO_ID)));
            info.setAppTitle(c.getString(c.getColumnIndex(KEY_INFO)));
            info.setAppStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
            info.setAppTypeId(c.getInt(c.getColumnIndex(KEY_TYPE_ID)));
            info.setAppPostTime(c.getLong(c.getColumnIndex(KEY_CREATED_AT)));
        }
        c.close();
        db.close();
        return info;
    }

    /**
     * Returns the raw packed status, or 0 when no row has this info_id, which matches an unread
     * item with attention off.
     */
    public int getStatus(int info_id) {
        String sql = "SELECT " + KEY_STATUS + " FROM " + TABLE_INFOS + " WHERE " + KEY_INFO_ID + " = " + info_id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);

        int status = 0;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            status = c.getInt(0);
        }
        c.close();
        db.close();
        return status;
    }

    /**
     * UPDATE only touches an existing row, so for an unknown info_id nothing is written and no row
     * is created.
     */
    public void setStatus(int info_id, int status) {
        String sql = "UPDATE " + TABLE_INFOS + " SET " + KEY_STATUS + " = " + status + " WHERE " + KEY_INFO_ID + " = " + info_id;

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * Always writes row id 1, so only the latest weather text is kept.
     */
    public void setWeather(String weatherString) {
        long cur_time = System.currentTimeMillis();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "REPLACE INTO " + TABLE_WEATHERS + " (" + KEY_ID + ", "
                + KEY_WEATHER + ", " + KEY_CREATED_AT + ") VALUES (?, ?, ?)";
        db.execSQL(sql, new Object[]{
                1, weatherString, cur_time
        });
        db.close();
    }

    /**
     * Reads the single row written by setWeather; null if it was never written or its text is not
     * valid JSON.
     */
    public JSONObject getWeather() {
        String sql = "SELECT " + KEY_WEATHER + " FROM " + TABLE_WEATHERS
                + " WHERE " + KEY_ID + " = 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        JSONObject jsonWeather = null;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            try {
                jsonWeather = new JSONObject(c.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        db.close();
        return jsonWeather;
    }
}
