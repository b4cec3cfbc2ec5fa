package com.dorrito.reverb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * An error caught somewhere in the app. storeException logs it and keeps it in a local SQLite
 * table, in the shape of AppUsageDatabase, until the sync service sends the rows to the server
 * (ServerHandler.sendException) and deletes them. It never throws, and with a null context it can
 * only log.
 */
public class ReverbException extends Exception {
    private static final String LOG_TAG = ReverbException.class.getSimpleName();

    /** Required constants for constructing the SQLite table and database name. */
    public static final String DATABASE = "Reverb Exceptions";
    public static final String TABLE1 = "Table1";
    public static final String ID = "_id";
    public static final String PLACE = "Place";
    public static final String EXCEPTION = "Exception";
    public static final String TIME = "Time";

    /** SQL statement for creating Table1 for storing exception records. */
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1 + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PLACE + " TEXT, " + EXCEPTION + " TEXT, " + TIME + " TEXT);";

    /** SQLiteOpenHelper object. */
    public static SQLiteOpenHelper dbHelper;

    private final transient Context context;

    public ReverbException(Context context, Throwable cause) {
        super(cause);
        this.context = context;
    }

    /**
     * Logs the error and stores it with the place it was caught.
     * @param where canonical class name or log tag of the place that caught the error
     */
    public void storeException(String where) {
        try {
            Log.e(LOG_TAG, "Exception in " + where, getCause());
            if (context == null)
                return;
            Context app = context.getApplicationContext();
            StringWriter trace = new StringWriter();
            if (getCause() != null)
                getCause().printStackTrace(new PrintWriter(trace));
            insertRow(setDbHelper(app != null ? app : context), where, trace.toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception not stored", e);
        }
    }

    /**
     * Returns the one shared helper, built from the first caller's context. Synchronized so
     * concurrent first calls create only one.
     */
    public static synchronized SQLiteOpenHelper setDbHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new SQLiteOpenHelper(context, DATABASE, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(CREATE_TABLE1);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return dbHelper;
    }

    /**
     * Inserts one exception record, time-stamped now.
     * @param place where the exception was caught
     * @param exception the exception's stack trace
     */
    static void insertRow(SQLiteOpenHelper helper, String place, String exception) {
        ContentValues values = new ContentValues();
        values.put(PLACE, place);
        values.put(EXCEPTION, exception);
        values.put(TIME, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()));
        helper.getWritableDatabase().insert(TABLE1, null, values);
    }

    /**
     * Returns the row with the given id mapped by column name, or an empty map when there is none.
     */
    public static HashMap<String, Object> getRow(SQLiteOpenHelper helper, int id) {
        HashMap<String, Object> row = new HashMap<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE1, null, ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER
                        ? (Object) cursor.getInt(i) : cursor.getString(i));
            }
        }
        cursor.close();
        return row;
    }

    //delete the row with the given id
    public static void deleteRow(SQLiteOpenHelper helper, int id) {
        helper.getWritableDatabase().delete(TABLE1, ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the highest _id, not the number of rows, as AppUsageDatabase does; 0 when empty.
     */
    public static int rowCount(SQLiteOpenHelper helper) {
        return aggregate(helper, "max(" + ID + ")");
    }

    /** Lowest _id currently stored, or 0 when the table is empty. */
    public static int getMinRow(SQLiteOpenHelper helper) {
        return aggregate(helper, "min(" + ID + ")");
    }

    private static int aggregate(SQLiteOpenHelper helper, String column) {
        int value = 0;
        Cursor cursor = helper.getReadableDatabase().query(TABLE1, new String[]{column}, null, null, null, null, null);
        if (cursor.moveToFirst())
            value = cursor.getInt(0);
        cursor.close();
        return value;
    }
}
