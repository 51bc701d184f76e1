/*
 * Represents one saved scan record and loads all of them. getHistory walks the cursor returned by
 * DbLoaclScan.getAllHistory and copies each row's msg, scan_time, dynamic_data and millis columns
 * into a new model. The models are returned in cursor order. HistroyPagerAdapter renders them,
 * treating millis as epoch milliseconds and dynamic_data as HTML.
 */
package com.alvavel.utikiscanner.item;

import android.content.Context;
import android.database.Cursor;

import com.library.decode.item.DbLoaclScan;

import java.util.ArrayList;

public class HistoryModel {

    long millis;
    /**
     * Each string field defaults to its own column name, so a model that was never filled shows
     * that literal text.
     */
    String msg = "msg";
    String scan_time = "scan_time";
    String dynamic_data = "dynamic_data";

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getScan_time() {
        return scan_time;
    }

    public void setScan_time(String scan_time) {
        this.scan_time = scan_time;
    }

    public String getDynamic_data() {
        return dynamic_data;
    }

    public void setDynamic_data(String dynamic_data) {
        this.dynamic_data = dynamic_data;
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public static ArrayList<HistoryModel> getHistory(Context context) {
        ArrayList<HistoryModel> arrayList = new ArrayList<>();
        Cursor c = new DbLoaclScan(context).getAllHistory();
        // A null cursor gives an empty list. HistoryActivity treats that the same as having no
        // history.
        if (c == null) return arrayList;
        // moveToFirst is false for an empty cursor, so no rows are read. Each later step advances
        // until moveToNext runs past the last row.
        for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext()) {
            HistoryModel history = new HistoryModel();
            history.setMsg(c.getString(c.getColumnIndex("msg")));
            history.setScan_time(c.getString(c.getColumnIndex("scan_time")));
            history.setDynamic_data(c.getString(c.getColumnIndex("dynamic_data")));
            history.setMillis(c.getLong(c.getColumnIndex("millis")));
            arrayList.add(history);
        }
        c.close();
        return arrayList;
    }

}
