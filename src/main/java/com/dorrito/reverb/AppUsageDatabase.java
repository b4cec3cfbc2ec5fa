package com.dorrito.reverb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers over one SQLite table of app usage records, all sharing a single open helper.
 */
public class AppUsageDatabase {
    private static final String LOG_TAG = AppUsageDatabase.class.getSimpleName();

    /** Required constants for constructing the SQLite table and database name. */
    public static final String DATABASE = "App Usage";
    public static final String TABLE1 = "Table1";
    public static final String ID = "_id";
    public static final String USER = "User";
    public static final String TIME = "Time";
    /**
     * The single quotes let these hyphenated names pass as column identifiers in SQL, and the same
     * quoted strings serve as ContentValues keys, so the two must stay identical.
     */
    public static final String DONE = "'Usage-Done'";
    public static final String FLAG = "'Usage-Flags'";
    public static final String EXTRA1 = "'Usage-Extra1'";
    public static final String EXTRA2 = "'Usage-Extra2'";

    /** SQL statement for creating Table1 for storing app usage records. */
    private static final String CREATE_TABLE1 = "CREATE TABLE "+TABLE1+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+USER+" TEXT, "+DONE+" TEXT," +
            " "+FLAG+" TEXT, "+EXTRA1+" TEXT, "+TIME+" TEXT, "+EXTRA2+" TEXT);";

    /** SQLiteOpenHelper object. */
    public static SQLiteOpenHelper dbHelper;

    /**
     * Returns the one shared helper, built from the first caller's context. Synchronized so
     * concurrent first calls create only one.
     */
    public static synchronized SQLiteOpenHelper setDbHelper(Context context) {
        if(dbHelper == null) {
            // Database version 1 with an empty onUpgrade, so raising the version alone leaves the
            // existing table unchanged.
            dbHelper = new SQLiteOpenHelper(context, DATABASE, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Runs only when the database file does not exist yet.
                    db.execSQL(CREATE_TABLE1);
                }

                @Override
                public void onUpgrade(SQLiteDatabase oldDb, int oldVersion, int newVersion) {
                }
            };
        }

        return dbHelper;
    }

    /**
     * Inserts the database row using the column names as keys
     * @param helper SQLiteOpenHelper
     * @param u user (the stored user is taken from the registration state instead)
     * @param ac activity
     * @param f flag
     * @param m first extra value, may be null
     * @param m2 second extra value, may be null
     */
    static void insertRow(SQLiteOpenHelper helper, String u, String ac, String f, String m, String m2) {
        ContentValues values = new ContentValues();

        // The u argument is ignored. The stored user is the registered name when non-empty,
        // otherwise UnregisteredName2.
        String user = (PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0 ? PublicClass.RegisteredName : PublicClass.UnregisteredName2);
        values.put(USER, user);
        values.put(DONE, ac);
        values.put(FLAG, f);
        values.put(EXTRA1, m);
        values.put(EXTRA2, m2);

        //create a time stamp
        String dateTime = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.getDefault()).format(Calendar.getInstance().getTime());

        // Twelve-hour clock with an AM/PM marker in the default locale, so 1 PM is stored as
        // 01:00:00 PM. These strings do not sort chronologically as text.
        values.put(TIME, dateTime);

        // Insert the new row
        helper.getWritableDatabase().insert(TABLE1, null, values);
        Log.i(LOG_TAG, "Inserted row into " + TABLE1);

        values.clear();
    }

    /**
     * Returns the row with the given id in a HashMap
     * @param helper SQLiteOpenHelper
     * @param id id of the row to fetch
     * @return HashMap of the fetched row mapped by column name and value
     */
    public static HashMap<String, Object> getRow(SQLiteOpenHelper helper, int id) {
        SQLiteDatabase db = helper.getReadableDatabase();

        // The id is an int concatenated into the clause. An id with no row leaves the cursor
        // empty.
        Cursor cursor = db.query(TABLE1, null, ID + " = " + id, null, null, null, null);
        int columnCount = cursor.getColumnCount();

        // Stays empty when no row has the given id.
        HashMap<String, Object> dbMap = new HashMap<>();
        Object valObj;

        //retrieve the values of all the columns for this row and store in the HashMap, together with their respective key
        if (cursor.moveToFirst()) {
            for (int i = 0; i < columnCount; i++) {
                String column = cursor.getColumnName(i);

                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        valObj = null;
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Integer columns are read as int, so only values within int range come
                        // back unchanged.
                        valObj = cursor.getInt(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        valObj = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        valObj = cursor.getString(i);
                        break;
                    // Blob columns and any other type are stored as null.
                    default:
                        valObj = null;
                }
                dbMap.put(column, valObj);
            }
        }
        cursor.close();

        return dbMap;
    }

    //delete the row with the given id
    public static void deleteRow(SQLiteOpenHelper helper, int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting an id that does not exist changes nothing.
        db.delete(AppUsageDatabase.TABLE1, AppUsageDatabase.ID + " = " + id, null);

    }

    /**
     * Returns the highest _id, not the number of rows. Deleted rows leave gaps, so ids between
     * getMinRow and this value may give empty maps from getRow. An empty table yields 0.
     */
    public static int rowCount(SQLiteOpenHelper helper) {
        int count = 0;
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.query(TABLE1, new String[]{"max(_id)"}, null, null, null, null, null);

        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        Log.i(LOG_TAG, "row count = "+count);
        cursor.close();

        return count;
    }

    /**
     * Lowest _id currently stored, or 0 when the table is empty.
     */
    public static int getMinRow(SQLiteOpenHelper helper) {
        int count = 0;
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.query(TABLE1, new String[]{"min(_id)"}, null, null, null, null, null);

        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        Log.i(LOG_TAG, "row min = "+count);
        cursor.close();

        return count;
    }



}
