package com.dorrito.reverb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Static helpers over one SQLite table recording where chat media (an owner's file) was saved on
 * this device, all sharing a single open helper.
 */
public class SavedMediaDatabase {
    private static final String LOG_TAG = SavedMediaDatabase.class.getSimpleName();

    /** Required constants for constructing the SQLite table and database name. */
    public static final String DATABASE = "Saved Media";
    public static final String TABLE1 = "Table1";
    public static final String ID = "_id";
    public static final String OWNER = "Owner";
    public static final String FILE_NAME = "File_Name";
    public static final String TYPE = "Type";
    public static final String PATH = "Path";
    public static final String TIME = "Time";

    /** SQL statement for creating Table1 for storing saved media records. */
    private static final String CREATE_TABLE1 = "CREATE TABLE " + TABLE1 + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + OWNER + " TEXT, " + FILE_NAME + " TEXT, " + TYPE + " TEXT, " + PATH + " TEXT, " + TIME + " INTEGER);";

    /** SQLiteOpenHelper object. */
    public static SQLiteOpenHelper dbHelper;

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
     * Records where a file was saved.
     * @param owner owner of the media
     * @param fileName the media's name on the server
     * @param type "Image" or "Audio"
     * @param path where the file was saved
     * @param time time of saving in milliseconds
     */
    static void insertRow(SQLiteOpenHelper helper, String owner, String fileName, String type, String path, long time) {
        ContentValues values = new ContentValues();
        values.put(OWNER, owner);
        values.put(FILE_NAME, fileName);
        values.put(TYPE, type);
        values.put(PATH, path);
        values.put(TIME, time);
        helper.getWritableDatabase().insert(TABLE1, null, values);
        Log.i(LOG_TAG, "Saved " + fileName + " at " + path);
    }

    /**
     * Returns the newest path saved for the owner's file, of any type, or null when there is none.
     */
    static String getSaveLocation(SQLiteOpenHelper helper, String owner, String fileName) {
        return newestPath(helper, OWNER + " = ? AND " + FILE_NAME + " = ?", new String[]{owner, fileName});
    }

    /**
     * Returns the newest path saved for the owner's file of the given type, or null when there is
     * none.
     */
    static String getLocationWithType(SQLiteOpenHelper helper, String owner, String fileName, String type) {
        return newestPath(helper, OWNER + " = ? AND " + FILE_NAME + " = ? AND " + TYPE + " = ?",
                new String[]{owner, fileName, type});
    }

    private static String newestPath(SQLiteOpenHelper helper, String selection, String[] args) {
        String path = null;
        Cursor cursor = helper.getReadableDatabase().query(TABLE1, new String[]{PATH}, selection, args,
                null, null, TIME + " DESC, " + ID + " DESC", "1");
        if (cursor.moveToFirst())
            path = cursor.getString(0);
        cursor.close();
        return path;
    }
}
