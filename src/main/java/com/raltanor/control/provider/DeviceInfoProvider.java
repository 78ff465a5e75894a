/*
 * Serves the deviceinfo table over a content URI, backed by the SQLite file that LedDatabaseHelper
 * opens. Each call first classifies the URI as the whole collection or as one row addressed by
 * numeric _id, and throws IllegalArgumentException for any other path. Single-row requests put an
 * _id condition ahead of any caller selection. Writes post a ContentResolver change notification,
 * and query registers its cursor on the request URI so observers can reload.
 */
package com.raltanor.control.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class DeviceInfoProvider extends ContentProvider {

    /**
     * Unmatched URIs yield NO_MATCH, which the switches below route to their default branch and
     * insert rejects with its != test.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int INCOMING_DEVICEINFO_COLLECTION = 1;

    private static final int INCOMING_DEVICEINFO_SINGLE = 2;

    /**
     * Maps each column name to itself. With this map set on SQLiteQueryBuilder, a requested column
     * outside these four makes the query throw, and a null projection selects all four.
     */
    private static HashMap<String, String> sProjectionMap;

    static {
        sUriMatcher.addURI(DeviceInfoContract.AUTHORITY, "deviceinfo", INCOMING_DEVICEINFO_COLLECTION);
        // The # wildcard matches only a digit segment, so deviceinfo/12 is a single row and
        // deviceinfo/abc matches nothing.
        sUriMatcher.addURI(DeviceInfoContract.AUTHORITY, "deviceinfo/#", INCOMING_DEVICEINFO_SINGLE);

        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(DeviceInfoContract._ID, DeviceInfoContract._ID);
        sProjectionMap.put(DeviceInfoContract.DEVICE_ID, DeviceInfoContract.DEVICE_ID);
        sProjectionMap.put(DeviceInfoContract.NAME, DeviceInfoContract.NAME);
        sProjectionMap.put(DeviceInfoContract.GROUP_ID, DeviceInfoContract.GROUP_ID);
    }

    /**
     * Set in onCreate. The database file is opened lazily by the first getWritableDatabase or
     * getReadableDatabase call.
     */
    private LedDatabaseHelper mOpenHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch(sUriMatcher.match(uri)) {
            case INCOMING_DEVICEINFO_COLLECTION:
                // A null selection deletes every row in the table.
                count = db.delete(DeviceInfoContract.TABLE_NAME, selection, selectionArgs);
                break;
            case INCOMING_DEVICEINFO_SINGLE:
                // The path segments of deviceinfo/12 are "deviceinfo" and "12", so index 1 is the
                // row id.
                String id = uri.getPathSegments().get(1);
                // With id 12 and selection "groupid=3" the where clause becomes "_id=12 AND
                // (groupid=3)". The parentheses keep an OR in the caller's selection from widening
                // past the _id test.
                count = db.delete(DeviceInfoContract.TABLE_NAME, DeviceInfoContract._ID + "=" + id
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The notification is sent even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch(sUriMatcher.match(uri)) {
            case INCOMING_DEVICEINFO_COLLECTION:
                return DeviceInfoContract.CONTENT_TYPE;
            case INCOMING_DEVICEINFO_SINGLE:
                return DeviceInfoContract.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Validate the requested uri
        if (sUriMatcher.match(uri) != INCOMING_DEVICEINFO_COLLECTION) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            // Working on a copy keeps the defaults below out of the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Make sure that the fields are all set
        if (values.containsKey(DeviceInfoContract.DEVICE_ID) == false) {
            values.put(DeviceInfoContract.DEVICE_ID, "");
        }
        if (values.containsKey(DeviceInfoContract.NAME) == false) {
            values.put(DeviceInfoContract.NAME, "");
        }
        if (values.containsKey(DeviceInfoContract.GROUP_ID) == false) {
            values.put(DeviceInfoContract.GROUP_ID, 0);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(DeviceInfoContract.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written. AUTOINCREMENT ids
        // start at 1, so any positive value is a real row.
        if (rowId > 0) {
            Uri deviceInfoUri = ContentUris.withAppendedId(DeviceInfoContract.CONTENT_URI, rowId);
            // Notifies on the new row's URI. Cursors registered on the collection URI hear it too,
            // because cursor notification URIs also watch descendants.
            getContext().getContentResolver().notifyChange(deviceInfoUri, null);
            return deviceInfoUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new LedDatabaseHelper(getContext());
        // Returns true without opening the database; the first query or write does that.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DeviceInfoContract.TABLE_NAME);

        switch(sUriMatcher.match(uri)) {
            case INCOMING_DEVICEINFO_COLLECTION:
                qb.setProjectionMap(sProjectionMap);
                break;
            case INCOMING_DEVICEINFO_SINGLE:
                qb.setProjectionMap(sProjectionMap);
                // Adds the _id test to the builder's where clause. The builder ANDs the caller's
                // selection onto it when the query runs.
                qb.appendWhere(DeviceInfoContract._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = DeviceInfoContract.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs,
            null, null, orderBy);

        // Tell the cursor what uri to watch so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        // Uses the same routing as delete: on the collection URI, a null selection updates every
        // row.
        switch(sUriMatcher.match(uri)) {
            case INCOMING_DEVICEINFO_COLLECTION:
                count = db.update(DeviceInfoContract.TABLE_NAME, values, selection, selectionArgs);
                break;
            case INCOMING_DEVICEINFO_SINGLE:
                String id = uri.getPathSegments().get(1);
                count = db.update(DeviceInfoContract.TABLE_NAME, values, DeviceInfoContract._ID + "=" + id
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("update Unknown URI " + uri);
        }
        // The notification goes to the request URI regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
