/*
 * Static helpers that store and load timer rows through ContentResolver on the timerparam
 * collection URI, mapping each row to a ColorSchedule. Reads copy name, moonlight and dot from
 * every row; writes address a row by a selection on _id.
 */
package com.raltanor.control.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.raltanor.control.model.ColorSchedule;

import java.util.ArrayList;
import java.util.List;

public class TimerParamDao {

    /**
     * Removes the row with this _id. An id with no row deletes nothing, but the provider still
     * notifies observers of the collection URI.
     */
    public static void deleteById(Context cxt, long id) {
        cxt.getContentResolver().delete(TimerParamContract.CONTENT_URI,
            TimerParamContract._ID + "=" + id, null);
    }

    /**
     * Rows come newest first. _id goes to setRowId, moonlight to setFadeLevel and dot to
     * setPointsData. There is no exception handling here, so a read failure reaches the caller.
     */
    public static List<ColorSchedule> getAllTimerParams(Context cxt) {
        List<ColorSchedule> params = new ArrayList<ColorSchedule>();
        Cursor cursor = queryAllCursor(cxt);
        if (cursor != null) {
            // On an empty table moveToFirst is false, so an empty list is returned.
            for (boolean b = cursor.moveToFirst(); b; b = cursor.moveToNext()) {
                long _id = cursor.getLong(cursor.getColumnIndex(TimerParamContract._ID));
                String name = cursor.getString(cursor.getColumnIndex(TimerParamContract.NAME));
                int moonlight = cursor.getInt(cursor.getColumnIndex(TimerParamContract.MOONLIGHT));
                String dot = cursor.getString(cursor.getColumnIndex(TimerParamContract.DOT));
                ColorSchedule timerParam = new ColorSchedule();
                timerParam.setRowId(_id);
                timerParam.setName(name);
                timerParam.setFadeLevel(moonlight);
                timerParam.setPointsData(dot);
                params.add(timerParam);
            }
            cursor.close();
        }
        return params;
    }

    /**
     * Supplies all three columns, so the provider's empty-string and 0 defaults never apply here.
     * A null name or dot is stored as SQL NULL.
     */
    public static void insertTimerParam(Context cxt, String name, int moonlight, String dot) {
        ContentValues values = new ContentValues();
        values.put(TimerParamContract.NAME, name);
        values.put(TimerParamContract.MOONLIGHT, moonlight);
        values.put(TimerParamContract.DOT, dot);
        cxt.getContentResolver().insert(TimerParamContract.CONTENT_URI, values);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryAllCursor(Context cxt) {
        return cxt.getContentResolver().query(TimerParamContract.CONTENT_URI, null, null, null,
            TimerParamContract.DEFAULT_SORT_ORDER);
    }

    /**
     * Replaces name, moonlight and dot of the row with this _id in one update; an unknown id
     * changes no row.
     */
    public static void updateTimerParam(Context cxt, long id, String name, int moonlight, String dot){
        ContentValues values =  new ContentValues();
        values.put(TimerParamContract.NAME, name);
        values.put(TimerParamContract.MOONLIGHT, moonlight);
        values.put(TimerParamContract.DOT, dot);
        cxt.getContentResolver().update(TimerParamContract.CONTENT_URI, values,
            TimerParamContract._ID + "=" + id,null);
    }
}
