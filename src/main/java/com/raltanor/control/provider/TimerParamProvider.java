/*
 * Serves the timerparam table over a content URI, using a LedDatabaseHelper created in onCreate.
 * Each request URI is matched as the collection or as one numeric row id, and anything else throws
 * IllegalArgumentException. Single-row updates, deletes and queries restrict by that _id on top of
 * any caller selection. Inserts fill missing columns with defaults and return the new row URI;
 * writes post change notifications, and query ties its cursor to the request URI so those
 * notifications reach it.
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

public class TimerParamProvider extends ContentProvider {

    /**
     * Returns NO_MATCH for any path outside timerparam and timerparam/<digits>.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int INCOMING_TIMERPARAM_COLLECTION = 1;

    private static final int INCOMING_TIMERPARAM_SINGLE = 2;

    /**
     * Identity map over the four columns. SQLiteQueryBuilder throws for a requested column not in
     * it and turns a null projection into all four.
     */
    private static HashMap<String, String> sProjectionMap;

    static {
        sUriMatcher.addURI(TimerParamContract.AUTHORITY, "timerparam",
            INCOMING_TIMERPARAM_COLLECTION);
        // The # wildcard matches only digits, so the id read from segment 1 below is always
        // numeric.
        sUriMatcher.addURI(TimerParamContract.AUTHORITY, "timerparam/#",
            INCOMING_TIMERPARAM_SINGLE);

        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(TimerParamContract._ID, TimerParamContract._ID);
        sProjectionMap.put(TimerParamContract.NAME, TimerParamContract.NAME);
        sProjectionMap.put(TimerParamContract.MOONLIGHT, TimerParamContract.MOONLIGHT);
        sProjectionMap.put(TimerParamContract.DOT, TimerParamContract.DOT);
    }

    /**
     * Opened lazily by the first getWritableDatabase or getReadableDatabase call. If the file is
     * new, that first open also creates the deviceinfo and groupinfo tables.
     */
    private LedDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Returns true without opening the database; the first query or write does that.
        mOpenHelper = new LedDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate uri
        if (sUriMatcher.match(uri) != INCOMING_TIMERPARAM_COLLECTION) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        // Make sure that the fields are all set
        if (values.containsKey(TimerParamContract.NAME) == false) {
            values.put(TimerParamContract.NAME, "");
        }
        if (values.containsKey(TimerParamContract.MOONLIGHT) == false) {
            values.put(TimerParamContract.MOONLIGHT, 0);
        }
        if (values.containsKey(TimerParamContract.DOT) == false) {
            values.put(TimerParamContract.DOT, "");
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(TimerParamContract.TABLE_NAME, null, values);
        // A failed insert returns -1 and reaches the SQLException below.
        if (rowId > 0) {
            Uri timerParamUri = ContentUris.withAppendedId(TimerParamContract.CONTENT_URI, rowId);

            // Cursors watching the collection URI also receive this notification for the child row
            // URI.
            getContext().getContentResolver().notifyChange(timerParamUri, null);
            return timerParamUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TimerParamContract.TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
            case INCOMING_TIMERPARAM_COLLECTION:
                qb.setProjectionMap(sProjectionMap);
                break;
            case INCOMING_TIMERPARAM_SINGLE:
                qb.setProjectionMap(sProjectionMap);
                // For timerparam/5 this appends "_id=5", and the builder joins any caller
                // selection with AND.
                qb.appendWhere(TimerParamContract._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = TimerParamContract.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // No grouping or having clause is passed; selectionArgs bind the ? markers in selection.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch(sUriMatcher.match(uri)) {
            case INCOMING_TIMERPARAM_COLLECTION:
                // With a null selection every timer row is updated.
                count = db.update(TimerParamContract.TABLE_NAME, values, selection, selectionArgs);
                break;
            case INCOMING_TIMERPARAM_SINGLE:
                String id = uri.getPathSegments().get(1);
                // For timerparam/5 and selection "moonlight=0" the clause reads "_id=5 AND
                // (moonlight=0)".
                count = db.update(TimerParamContract.TABLE_NAME, values, TimerParamContract._ID +
                    "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The notification is sent on the request URI even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case INCOMING_TIMERPARAM_COLLECTION:
                // A null selection removes all timer rows.
                count = db.delete(TimerParamContract.TABLE_NAME, selection, selectionArgs);
                break;
            case INCOMING_TIMERPARAM_SINGLE:
                // Segment 1 of timerparam/5 is "5".
                String id = uri.getPathSegments().get(1);
                count = db.delete(TimerParamContract.TABLE_NAME, TimerParamContract._ID + "=" + id
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified whatever count is.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case INCOMING_TIMERPARAM_COLLECTION:
                return TimerParamContract.CONTENT_TYPE;
            case INCOMING_TIMERPARAM_SINGLE:
                // The item and collection types equal those of the other two contracts, so callers
                // cannot tell the tables apart by type.
                return TimerParamContract.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
