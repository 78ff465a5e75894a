/*
 * Defines the groupinfo table, its groupid and name columns, and the content URI and MIME types
 * used by GroupInfoProvider and GroupInfoDao.
 */
package com.raltanor.control.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class GroupInfoContract implements BaseColumns {
    public GroupInfoContract() {}

    public static final String AUTHORITY = "com.raltanor.control.provider.groupinfo";

    public static final String TABLE_NAME = "groupinfo";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"  + TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.led.control";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.led.control";

    public static final String GROUP_ID = "groupid";

    public static final String NAME = "name";

    /**
     * Orders by the integer groupid from highest to lowest, for example 5, 3, 1.
     */
    public static final String DEFAULT_SORT_ORDER = GROUP_ID + " desc";
}
