/*
 * Static helpers that turn LedDevice reads and writes into ContentResolver calls on the deviceinfo
 * collection URI that DeviceInfoProvider matches. Reads walk the returned cursor and copy _id,
 * deviceid, name and groupid into new LedDevice objects. Deletes and updates address rows through
 * a selection built from the numeric argument, not through a row URI.
 */
package com.raltanor.control.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.raltanor.control.model.LedDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDao {

    /**
     * Deletes every row whose groupid equals the argument; for example, groupId 3 becomes the
     * selection "groupid=3". The number of deleted rows is discarded.
     */
    public static void deleteByGroupId(Context cxt, int groupId) {
        cxt.getContentResolver().delete(DeviceInfoContract.CONTENT_URI,
            DeviceInfoContract.GROUP_ID + "=" + groupId, null);
    }

    /**
     * Removes the row with this _id. Ids start at 1, so 0 or an unknown id deletes nothing.
     */
    public static void deleteById(Context cxt, long id) {
        cxt.getContentResolver().delete(DeviceInfoContract.CONTENT_URI,
            DeviceInfoContract._ID + "=" + id, null);
    }

    /**
     * Rows arrive in deviceid desc order, and the group column is passed to setGroupId. The result is
     * empty when nothing matches or the cursor is null. If reading throws, the result holds
     * whatever rows were read before the throw.
     */
    public static List<LedDevice> getDevicesByGroupId(Context cxt, int groupId) {
        List<LedDevice> ledDevices = new ArrayList<LedDevice>();
        Cursor cursor;
        try {
            cursor = queryByGroupId(cxt, groupId);
            if (cursor != null) {
                // On an empty cursor moveToFirst returns false, so the body never runs and the
                // empty list comes back.
                for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                    long _id = cursor.getLong(cursor.getColumnIndex(DeviceInfoContract._ID));
                    String deviceId = cursor.getString(cursor.getColumnIndex(
                        DeviceInfoContract.DEVICE_ID));
                    String name = cursor.getString(cursor.getColumnIndex(DeviceInfoContract.NAME));
                    // The local named type holds the row's groupid.
                    int type = cursor.getInt(cursor.getColumnIndex(DeviceInfoContract.GROUP_ID));
                    LedDevice device = new LedDevice();
                    device.setId(_id);
                    device.setDeviceId(deviceId);
                    device.setAlias(name);
                    device.setGroupId(type);
                    ledDevices.add(device);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor = null;
        }
        return ledDevices;
    }

    /**
     * Supplies all three columns, so the provider's empty-string and 0 defaults never apply. A
     * null deviceId or name is stored as SQL NULL.
     */
    public static void insertDevice(Context cxt, String deviceId, String name, int groupId) {
        ContentValues values = new ContentValues();
        values.put(DeviceInfoContract.DEVICE_ID, deviceId);
        values.put(DeviceInfoContract.NAME, name);
        values.put(DeviceInfoContract.GROUP_ID, groupId);
        cxt.getContentResolver().insert(DeviceInfoContract.CONTENT_URI, values);
    }

    /**
     * Returns the first row whose deviceid matches, bound through the ? argument, or null when
     * nothing matches, the cursor is null or reading throws. String.valueOf on a null device_id
     * yields the text "null", which is then searched for literally. When several rows share the
     * deviceid, the sort key ties and SQLite decides which row comes first.
     */
    public static LedDevice getDeviceByDeviceId(Context cxt, String device_id) {
        LedDevice ledDevice = null;
        Cursor cursor;
        try {
            cursor = cxt.getContentResolver().query(DeviceInfoContract.CONTENT_URI, null,
                DeviceInfoContract.DEVICE_ID
                    + " =?", new String[]{String.valueOf(device_id)}, DeviceInfoContract.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long _id = cursor.getLong(cursor.getColumnIndex(DeviceInfoContract._ID));
                    String deviceId = cursor.getString(cursor.getColumnIndex(
                        DeviceInfoContract.DEVICE_ID));
                    String name = cursor.getString(cursor.getColumnIndex(DeviceInfoContract.NAME));
                    int type = cursor.getInt(cursor.getColumnIndex(DeviceInfoContract.GROUP_ID));
                    ledDevice = new LedDevice();
                    ledDevice.setId(_id);
                    ledDevice.setDeviceId(deviceId);
                    ledDevice.setAlias(name);
                    ledDevice.setGroupId(type);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor = null;
        }
        return ledDevice;
    }

    /**
     * The caller owns the returned cursor and must close it. The groupid is concatenated into the
     * selection, so no selection arguments are passed.
     */
    public static Cursor queryByGroupId(Context cxt, int groupId) {
        return cxt.getContentResolver().query(DeviceInfoContract.CONTENT_URI,
            null,
            DeviceInfoContract.GROUP_ID + "=" + groupId,
            null, DeviceInfoContract.DEFAULT_SORT_ORDER);
    }

    /**
     * Overwrites deviceid, name and groupid of the row with this _id. An id with no row changes
     * nothing, and the provider still posts a change notification.
     */
    public static void updateDevice(Context cxt, long id, String deviceId, String name, int groupId) {
        ContentValues values = new ContentValues();
        values.put(DeviceInfoContract.DEVICE_ID, deviceId);
        values.put(DeviceInfoContract.NAME, name);
        values.put(DeviceInfoContract.GROUP_ID, groupId);
        cxt.getContentResolver().update(DeviceInfoContract.CONTENT_URI, values,
            DeviceInfoContract._ID + "=" + id, null);
    }
}
