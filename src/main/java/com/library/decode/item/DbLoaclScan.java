package com.library.decode.item;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbLoaclScan {

    public static final String DB_NAME = "DBLoaclScan";
    public static final String TAG = "DbLoaclScan";
    public static final int DB_VERSION = 2;

    public interface Table {
        String Admin = "Admin";
        String Scan = "Scan";
        String History = "History";
    }

    public static final String KEY_ROWID = "_id";
    public static final String KEY_BFCODE = "bf_code";
    public static final String KEY_PLATFORMCODE = "platform_code";
    public static final String KEY_STAFFACCOUNT = "staff_account";
    public static final String KEY_STAFFNAME = "staff_name";
    public static final String KEY_TOKENID = "interface_token_id";
    public static final String KEY_PERFORMANCE_NO = "performance_no";
    public static final String KEY_PERFORMANCE_NAME = "performance_name";
    public static final String KEY_TICKET_ID = "ticket_id";
    public static final String KEY_STATUS = "status";
    public static final String KEY_NETTIME = "net_check_time";
    public static final String KEY_LOCALTIME = "local_check_time";
    public static final String KEY_SUBITEMBEANLIST = "SubItemBeanList";

    public static final String CREATE_ADMIN = "CREATE TABLE " + Table.Admin
            + " ( " + KEY_ROWID + " integer NOT NULL PRIMARY KEY AUTOINCREMENT" + ", "
            + AdminKey.PASSWORD + " text NOT NULL" + " ); ";

    public interface AdminKey {
        String PASSWORD = "password";
    }

    public static final String CREATE_SCAN = "CREATE TABLE " + Table.Scan
            + " ( " + KEY_ROWID + " integer NOT NULL PRIMARY KEY AUTOINCREMENT" + ", "
            + KEY_BFCODE + " text NOT NULL" + ", "
            + KEY_PLATFORMCODE + " text NOT NULL" + ", "
            + KEY_STAFFACCOUNT + " text NOT NULL" + ", "
            + KEY_STAFFNAME + " text NOT NULL" + ", "
            + KEY_TOKENID + " text NOT NULL" + ", "
            + KEY_PERFORMANCE_NO + " text NOT NULL" + ", "
            + KEY_PERFORMANCE_NAME + " text NOT NULL" + ", "
            + KEY_TICKET_ID + " text NOT NULL" + ", "
            + KEY_STATUS + " text NOT NULL" + ", "
            + KEY_NETTIME + " long NOT NULL" + ", "
            + KEY_LOCALTIME + " long NOT NULL" + ", "
            + KEY_SUBITEMBEANLIST + " text NOT NULL" + " ); ";

    public static final String CREATE_HISTORY = "CREATE TABLE " + Table.History
            + " ( " + KEY_ROWID + " integer NOT NULL PRIMARY KEY AUTOINCREMENT" + ", "
            + HistoryKey.MSG + " text NOT NULL" + ", "
            + HistoryKey.SCAN_TIME + " text NOT NULL" + ", "
            + HistoryKey.DYNAMIC_DATA + " text NOT NULL" + ", "
            + HistoryKey.MILLIS + " long NOT NULL" + " ); ";

    public static final String[] SCAN_ALL_KEY = new String[]{
            KEY_ROWID, KEY_BFCODE, KEY_PLATFORMCODE, KEY_STAFFACCOUNT, KEY_STAFFNAME,
            KEY_TOKENID, KEY_PERFORMANCE_NO, KEY_PERFORMANCE_NAME, KEY_TICKET_ID,
            KEY_STATUS, KEY_NETTIME, KEY_LOCALTIME, KEY_SUBITEMBEANLIST};

    public interface HistoryKey {
        String MSG = "msg";
        String SCAN_TIME = "scan_time";
        String DYNAMIC_DATA = "dynamic_data";
        String MILLIS = "millis";
    }

    public static final String[] HISTORY_ALL_KEY = new String[]{
            HistoryKey.MSG, HistoryKey.SCAN_TIME,
            HistoryKey.DYNAMIC_DATA, HistoryKey.MILLIS};

    private final Context context;

    private DBhelper myDBhelper;
    private SQLiteDatabase db;

    public DbLoaclScan(Context context) {
        this.context = context;
        myDBhelper = new DBhelper(this.context);
    }

    public DbLoaclScan open() {
        db = myDBhelper.getWritableDatabase();
        return this;
    }

    public void close() {
        myDBhelper.close();
    }

    public long inserRow(String bfCode, String platformCode, String staffAccount,
                         String staffName, String tokenId, String perforNo,
                         String perforName, String ticketId, String status,
                         long localCheckTime, String subItemBeanList) {
        Log.e("inserRow", ticketId + "");
        ContentValues cv = new ContentValues();
        try {
            open();
            cv.put(KEY_BFCODE, bfCode);
            cv.put(KEY_PLATFORMCODE, platformCode);
            cv.put(KEY_STAFFACCOUNT, staffAccount);
            cv.put(KEY_STAFFNAME, staffName);
            cv.put(KEY_TOKENID, tokenId);
            cv.put(KEY_PERFORMANCE_NO, perforNo);
            cv.put(KEY_PERFORMANCE_NAME, perforName);
            cv.put(KEY_TICKET_ID, ticketId);
            cv.put(KEY_STATUS, status);
            cv.put(KEY_NETTIME, 0);
            cv.put(KEY_LOCALTIME, localCheckTime);
            cv.put(KEY_SUBITEMBEANLIST, subItemBeanList);
            return db.insert(Table.Scan, null, cv);
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        } finally {
            close();
        }
        return 0;
    }

    public long insertHistory(String msg, String scanTime, String dynamicData, long mills) {
        Log.i("insert", "msg=" + msg + ",scanTime=" + scanTime
                + ",dynamicData=" + dynamicData + ",millis=" + mills);
        ContentValues cv = new ContentValues();
        try {
            open();
            cv.put(HistoryKey.MSG, msg);
            cv.put(HistoryKey.SCAN_TIME, scanTime);
            cv.put(HistoryKey.DYNAMIC_DATA, dynamicData);
            cv.put(HistoryKey.MILLIS, mills);
            return db.insert(Table.History, null, cv);
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        } finally {
            close();
        }
        return 0;
    }

    public void delHistory(int limit) {
        try {
            open();
            String sql = "delete from " + Table.History
                    + " where " + HistoryKey.MILLIS
                    + " not in (select " + HistoryKey.MILLIS + " from " + Table.History
                    + " order by " + HistoryKey.MILLIS + " desc" + " limit " + limit + ")";
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        } finally {
            close();
        }
    }

    public Cursor getAllHistory() {
        try {
            Cursor mCursor = null;
            try {
                open();
                mCursor = db.query(true, Table.History, HISTORY_ALL_KEY,
                        null, null, null, null,
                        HistoryKey.SCAN_TIME + " desc", null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                }
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return mCursor;
        } finally {
            close();
        }
    }

    public Cursor getAdmin() {
        try {
            Cursor mCursor = null;
            try {
                open();
                mCursor = db.rawQuery("select * from " + Table.Admin + " limit " + 1, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                }
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return mCursor;
        } finally {
            close();
        }
    }

    public long insertAdmin(String key) {
        ContentValues cv = new ContentValues();
        try {
            open();
            cv.put(AdminKey.PASSWORD, key);
            return db.insert(Table.Admin, null, cv);
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        } finally {
            close();
        }
        return 0;
    }

    public boolean deleteAdmin() {
        try {
            boolean result = false;
            try {
                open();
                result = db.delete(Table.Admin, null, null) > 0;
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return result;
        } finally {
            close();
        }
    }

    public Cursor getrow(String bfcode, String platformCode, String perforNo,
                         String ticketId, String subitembeanlist) {
        Cursor mCursor = null;
        try {
            open();
            String where = KEY_BFCODE + "=?"
                    + " AND " + KEY_PLATFORMCODE + "=?"
                    + " AND " + KEY_STATUS + "!=" + "'" + StaUpload.UPLOADED_RTN_ERR.getVal() + "'"
                    + " AND " + KEY_PERFORMANCE_NO + "=?"
                    + " AND " + KEY_TICKET_ID + "=?"
                    + " AND " + KEY_SUBITEMBEANLIST + "=?";
            String[] whereArgs = new String[]{String.valueOf(bfcode), String.valueOf(platformCode),
                    String.valueOf(perforNo), String.valueOf(ticketId), String.valueOf(subitembeanlist)};
            Log.e("getrow", where);
            mCursor = db.query(true, Table.Scan, SCAN_ALL_KEY, where, whereArgs, null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        } finally {
            close();
        }
        return mCursor;
    }

    public Cursor getrow(String status) {
        try {
            Cursor mCursor = null;
            try {
                open();
                String where = KEY_STATUS + "=? ";
                mCursor = db.query(true, Table.Scan, SCAN_ALL_KEY, where,
                        new String[]{String.valueOf(status)}, null, null, null, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                }
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return mCursor;
        } finally {
            close();
        }
    }

    public boolean updateRow(String bfcode, String platformCode, String perforNo,
                             String ticketId, long localTime, String staffAccount,
                             String staffName, String status, long nettime) {
        try {
            boolean result = false;
            try {
                open();
                String where = KEY_BFCODE + "=?"
                        + " AND " + KEY_PLATFORMCODE + "=?"
                        + " AND " + KEY_PERFORMANCE_NO + "=?"
                        + " AND " + KEY_TICKET_ID + "=?"
                        + " AND " + KEY_LOCALTIME + " = " + localTime;
                String[] whereArgs = new String[]{String.valueOf(bfcode), String.valueOf(platformCode),
                        String.valueOf(perforNo), String.valueOf(ticketId)};
                ContentValues updateValues = new ContentValues();
                updateValues.put(KEY_NETTIME, nettime);
                updateValues.put(KEY_STATUS, status);
                result = db.update(Table.Scan, updateValues, where, whereArgs) > 0;
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return result;
        } finally {
            close();
        }
    }

    public boolean deleteAllrow() {
        try {
            boolean result = false;
            try {
                open();
                result = db.delete(Table.Scan, null, null) > 0;
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return result;
        } finally {
            close();
        }
    }

    public Cursor getAllrow() {
        try {
            Cursor mCursor = null;
            try {
                open();
                mCursor = db.query(true, Table.Scan, SCAN_ALL_KEY, null, null, null, null, null, null);
                if (mCursor != null) {
                    mCursor.moveToFirst();
                }
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return mCursor;
        } finally {
            close();
        }
    }

    public boolean deleteOldData(long time) {
        try {
            boolean result = false;
            try {
                open();
                String where = KEY_LOCALTIME + " < " + time
                        + " AND (" + KEY_STATUS + " = " + "'Y'"
                        + " OR " + KEY_STATUS + " =" + "'E'" + ")";
                result = db.delete(Table.Scan, where, null) > 0;
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return result;
        } finally {
            close();
        }
    }

    /**
     * 清除离线激活数据
     */
    public boolean deleteOfflineData() {
        try {
            boolean result = false;
            try {
                open();
                String where = KEY_STATUS + " = " + "'N'" + " ";
                result = db.delete(Table.Scan, where, null) > 0;
            } catch (SQLException e) {
                Log.e("SQLException", e.getMessage());
            }
            return result;
        } finally {
            close();
        }
    }

    private static class DBhelper extends SQLiteOpenHelper {

        public DBhelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_ADMIN);
            db.execSQL(CREATE_SCAN);
            db.execSQL(CREATE_HISTORY);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e(TAG, "Upgrading App Database From" + oldVersion + "To"
                    + newVersion + "," + "Upgraded");
            if (newVersion > oldVersion) {
                Log.e("onUpgrade", "newVersion > oldVersion");
                db.beginTransaction();
                if (oldVersion == 1) {
                    Log.e("onUpgrade", "KEY_SUBITEMBEANLIST");
                    db.execSQL("ALTER TABLE " + Table.Scan + " ADD COLUMN " + KEY_SUBITEMBEANLIST + " TEXT NOT NULL DEFAULT ''");
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            } else {
                Log.e("onUpgrade", "newVersion <= oldVersion");
                onCreate(db);
            }
        }

    }

}
