/*
 * Creates and upgrades the single SQLite file my_led.db that all three providers open, holding the
 * deviceinfo, groupinfo and timerparam tables.
 */
package com.raltanor.control.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LedDatabaseHelper extends SQLiteOpenHelper {

    public LedDatabaseHelper(Context context) {
        // The last argument is the schema version; opening a file stored at a lower version runs
        // onUpgrade.
        super(context, "my_led.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String deviceInfoSql = "CREATE TABLE " + DeviceInfoContract.TABLE_NAME + " (" +
            DeviceInfoContract._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            DeviceInfoContract.DEVICE_ID + " TEXT," +
            DeviceInfoContract.NAME + " TEXT," +
            DeviceInfoContract.GROUP_ID + " INTEGER)";
        db.execSQL(deviceInfoSql);
        String groupInfoSql = "CREATE TABLE " + GroupInfoContract.TABLE_NAME + " (" +
            GroupInfoContract._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            GroupInfoContract.GROUP_ID + " INTEGER," +
            GroupInfoContract.NAME + " TEXT)";
        db.execSQL(groupInfoSql);
        String timerParamSql = "CREATE TABLE " + TimerParamContract.TABLE_NAME + " (" +
            TimerParamContract._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TimerParamContract.NAME + " TEXT," +
            TimerParamContract.MOONLIGHT + " INTEGER," +
            TimerParamContract.DOT + " TEXT)";
        db.execSQL(timerParamSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DeviceInfoContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + GroupInfoContract.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TimerParamContract.TABLE_NAME);
        onCreate(db);
    }
}
