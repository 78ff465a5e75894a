/*
 * Static helpers that read and write group rows through ContentResolver on the groupinfo
 * collection URI. Reads copy _id, groupid and name into DeviceStatus objects, and getLastGroupId
 * reports the largest stored groupid. Writes pass a selection on _id rather than a row URI.
 */
package com.raltanor.control.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raltanor.control.model.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoDao {

    /**
     * Sorting ascending and moving to the last row gives the highest groupid; for example, stored
     * groupids 1, 4, 2 give 4. The result stays -1 when the table is empty or the query returns
     * null.
     */
    public static int getLastGroupId(Context cxt) {
        int groupId = -1;
        Cursor cur = cxt.getContentResolver().query(GroupInfoContract.CONTENT_URI, null, null, null,
            GroupInfoContract.GROUP_ID + " asc");
        if (cur != null) {
            if (cur.moveToLast())
                groupId = cur.getInt(cur.getColumnIndex(GroupInfoContract.GROUP_ID));
            cur.close();
        }
        return groupId;
    }

    /**
     * Deletes by row _id, not by groupid. Device rows in deviceinfo are not touched here.
     */
    public static void deleteById(Context cxt, long id) {
        cxt.getContentResolver().delete(GroupInfoContract.CONTENT_URI,
            GroupInfoContract._ID + "=" + id, null);
    }

    /**
     * Rows come in groupid desc order. The row _id goes to setRowId and the group id to
     * setGroupId. If reading throws, the result holds the rows read before that.
     */
    public static List<DeviceStatus> getAllGroups(Context cxt) {
        List<DeviceStatus> groups = new ArrayList<DeviceStatus>();
        Cursor cursor;
        try {
            cursor = queryAllCursor(cxt);
            if (cursor != null) {
                // On an empty cursor moveToFirst is false, so the list stays empty.
                for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                    long _id = cursor.getLong(cursor.getColumnIndex(GroupInfoContract._ID));
                    int groupId = cursor.getInt(cursor.getColumnIndex(GroupInfoContract.GROUP_ID));
                    String name = cursor.getString(cursor.getColumnIndex(GroupInfoContract.NAME));
                    DeviceStatus groupInfo = new DeviceStatus();
                    groupInfo.setRowId(_id);
                    groupInfo.setGroupId(groupId);
                    groupInfo.setName(name);
                    groups.add(groupInfo);
                    // Logs each row at verbose level under an empty tag.
                    Log.v("", "GroupInfoDB.getGroup()  id = " + _id + " groupid = " + groupId +
                        " name = " + name);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor = null;
        }
        return groups;
    }

    /**
     * Each call adds a new row even when the groupid already exists, since the table has no unique
     * constraint on it.
     */
    public static void insertGroup(Context cxt, int groupId, String name) {
        ContentValues values = new ContentValues();
        values.put(GroupInfoContract.GROUP_ID, groupId);
        values.put(GroupInfoContract.NAME, name);
        cxt.getContentResolver().insert(GroupInfoContract.CONTENT_URI, values);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryAllCursor(Context cxt) {
        return cxt.getContentResolver().query(GroupInfoContract.CONTENT_URI, null, null, null,
            GroupInfoContract.DEFAULT_SORT_ORDER);
    }

    /**
     * Rewrites groupid and name of the row with this _id; an unknown id updates nothing.
     */
    public static void updateGroup(Context cxt, long id, int groupId, String name){
        ContentValues values =  new ContentValues();
        values.put(GroupInfoContract.GROUP_ID, groupId);
        values.put(GroupInfoContract.NAME, name);
        cxt.getContentResolver().update(GroupInfoContract.CONTENT_URI, values,
            GroupInfoContract._ID + "=" + id,null);
    }
}
