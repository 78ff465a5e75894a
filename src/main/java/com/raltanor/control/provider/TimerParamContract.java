/*
 * Defines the timerparam table with its name, moonlight and dot columns, plus the content URI and
 * MIME types used by TimerParamProvider and TimerParamDao.
 */
package com.raltanor.control.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TimerParamContract implements BaseColumns {
    public TimerParamContract() {}

    public static final String AUTHORITY = "com.raltanor.control.provider.timerparam";

    public static final String TABLE_NAME = "timerparam";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"  + TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.led.control";

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.led.control";

    /**
     * Orders by _id descending; with AUTOINCREMENT ids, the most recently inserted row comes
     * first.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " desc";

    public static final String NAME = "name";

    public static final String MOONLIGHT = "moonlight";

    public static final String DOT = "dot";
}
