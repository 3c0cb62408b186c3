/*
 * Keeps one row per account, login type and auth type in a local SQLite table, holding the open
 * id, the access token and the time of the write. A single process-wide helper opens the database
 * on first write. Callers choose whether a new record replaces an existing one or leaves it
 * untouched.
 */
package com.galnotra.sdk.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galnotra.sdk.base.model.ThirdPartyInfo;

/**
 * Account database: the third-party credentials each account signed in with.
 */
public class AccountSQLiteHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "lilith_sdk_account.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_THIRD_PARTY = "third_party_info";

    /**
     * Built with the application context, so the shared helper holds no activity.
     */
    private static AccountSQLiteHelper instance;

    public static synchronized AccountSQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AccountSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    private AccountSQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key is what insertThirdPartyInfo conflicts on.
        db.execSQL("CREATE TABLE " + TABLE_THIRD_PARTY + " (app_uid INTEGER NOT NULL, login_type INTEGER NOT NULL,"
                + " auth_type INTEGER NOT NULL, open_id TEXT, access_token TEXT, time INTEGER,"
                + " PRIMARY KEY (app_uid, login_type, auth_type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the record; with replace an existing record of the same account and type is
     * overwritten, otherwise it is kept. Returns false when nothing was written.
     */
    public synchronized boolean insertThirdPartyInfo(ThirdPartyInfo info, boolean replace) {
        // A record without a login type cannot fill the key columns, so nothing is written.
        if (info == null || info.getLoginType() == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("app_uid", info.getAppUid());
        values.put("login_type", info.getLoginType().getLoginType());
        values.put("auth_type", info.getLoginType().getAuthType());
        values.put("open_id", info.getOpenId());
        values.put("access_token", info.getAccessToken());
        // Stamped with the time of the write in milliseconds, not taken from the record.
        values.put("time", System.currentTimeMillis());
        // With CONFLICT_IGNORE an existing key makes the insert return -1, so the method returns
        // false. CONFLICT_REPLACE removes the old row and inserts the new one.
        long row = getWritableDatabase().insertWithOnConflict(TABLE_THIRD_PARTY, null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
        return row != -1;
    }
}
