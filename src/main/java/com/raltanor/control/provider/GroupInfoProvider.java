/*
 * Exposes the groupinfo table through a content URI, using its own LedDatabaseHelper instance over
 * the same file the other providers open. URIs are sorted into the whole collection or one row
 * addressed by numeric _id, and any other path throws IllegalArgumentException. Inserts fill in
 * missing columns, and query wraps SQLiteQueryBuilder with a default groupid-descending order.
 * Successful writes end with a change notification that the cursors returned by query listen for.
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

public class GroupInfoProvider extends ContentProvider {

    /**
     * Paths other than groupinfo and groupinfo/<digits> give NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int INCOMING_GROUPINFO_COLLECTION = 1;

    private static final int INCOMING_GROUPINFO_SINGLE = 2;

    /**
     * Identity map over _id, groupid and name. SQLiteQueryBuilder rejects any other requested
     * column and expands a null projection to these three.
     */
    private static HashMap<String, String> sProjectionMap;

    static {
        sUriMatcher.addURI(GroupInfoContract.AUTHORITY, "groupinfo", INCOMING_GROUPINFO_COLLECTION);
        sUriMatcher.addURI(GroupInfoContract.AUTHORITY, "groupinfo/#", INCOMING_GROUPINFO_SINGLE);

        sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(GroupInfoContract._ID, GroupInfoContract._ID);
        sProjectionMap.put(GroupInfoContract.GROUP_ID, GroupInfoContract.GROUP_ID);
        sProjectionMap.put(GroupInfoContract.NAME, GroupInfoContract.NAME);
    }

    /**
     * Set in onCreate. The first getWritableDatabase or getReadableDatabase call opens the file,
     * and if the file is new, it builds all three tables.
     */
    private LedDatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new LedDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate uri
        if (sUriMatcher.match(uri) != INCOMING_GROUPINFO_COLLECTION) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy so the caller's ContentValues keep their original keys.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        // Make sure that the fields are all set
        if (values.containsKey(GroupInfoContract.GROUP_ID) == false) {
            // Absent groupid defaults to 0 and absent name to the empty string; for example,
            // inserting only the name "Tank" stores groupid 0.
            values.put(GroupInfoContract.GROUP_ID, 0);
        }
        if (values.containsKey(GroupInfoContract.NAME) == false) {
            values.put(GroupInfoContract.NAME, "");
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(GroupInfoContract.TABLE_NAME, null, values);
        // insert returns -1 when the row could not be written, and that case falls through to the
        // SQLException.
        if (rowId > 0) {
            Uri groupInfoUri = ContentUris.withAppendedId(GroupInfoContract.CONTENT_URI, rowId);
            // Observers of the collection URI also receive this notification for the new row URI,
            // for example .../groupinfo/7.
            getContext().getContentResolver().notifyChange(groupInfoUri, null);
            return groupInfoUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(GroupInfoContract.TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
            case INCOMING_GROUPINFO_COLLECTION:
                qb.setProjectionMap(sProjectionMap);
                break;
            case INCOMING_GROUPINFO_SINGLE:
                qb.setProjectionMap(sProjectionMap);
                // For groupinfo/7 this appends "_id=7", and the builder ANDs on any caller
                // selection.
                qb.appendWhere(GroupInfoContract._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = GroupInfoContract.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch(sUriMatcher.match(uri)) {
            case INCOMING_GROUPINFO_COLLECTION:
                // On the collection URI a null selection updates every group row.
                count = db.update(GroupInfoContract.TABLE_NAME, values, selection, selectionArgs);
                break;
            case INCOMING_GROUPINFO_SINGLE:
                String id = uri.getPathSegments().get(1);
                // For groupinfo/7 with selection "name='A'" the clause is "_id=7 AND (name='A')";
                // without a selection it is just "_id=7".
                count = db.update(GroupInfoContract.TABLE_NAME, values, GroupInfoContract._ID +
                    "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The notification is sent on the request URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case INCOMING_GROUPINFO_COLLECTION:
                // A null selection deletes every group row.
                count = db.delete(GroupInfoContract.TABLE_NAME, selection, selectionArgs);
                break;
            case INCOMING_GROUPINFO_SINGLE:
                // Index 1 of the path segments is the digits matched by #, for example "7" for
                // groupinfo/7.
                String id = uri.getPathSegments().get(1);
                count = db.delete(GroupInfoContract.TABLE_NAME, GroupInfoContract._ID + "=" + id
                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case INCOMING_GROUPINFO_COLLECTION:
                // These type strings equal those of the other two contracts, so the type alone
                // does not tell groupinfo rows from deviceinfo or timerparam rows.
                return GroupInfoContract.CONTENT_TYPE;
            case INCOMING_GROUPINFO_SINGLE:
                return GroupInfoContract.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
