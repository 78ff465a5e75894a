/*
 * Defines the deviceinfo table, its columns, and the content URI and MIME types that
 * DeviceInfoProvider matches and DeviceInfoDao calls.
 */
package com.raltanor.control.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DeviceInfoContract implements BaseColumns {
    public DeviceInfoContract() {}

    public static final String AUTHORITY = "com.raltanor.control.provider.deviceinfo";

    public static final String TABLE_NAME = "deviceinfo";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"  + TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.led.control";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.led.control";

    public static final String DEVICE_ID = "deviceid";

    public static final String NAME = "name";

    public static final String GROUP_ID = "groupid";

    public static final String DEFAULT_SORT_ORDER = DEVICE_ID + " desc";
}
