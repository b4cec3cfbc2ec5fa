package com.dorrito.reverb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * This class is the main source of user listening data.
 */
public class ListeningHabitDatabase {

    public static final String DATABASE = "Listening_Habit"; //Database
    public static final String TABLE1 = "Table_1"; //Table name
    //Column IDs
    public static final String ID = "_id";
    public static final String TRACK_NAME = "Track_Name";
    public static final String ARTIST = "Artist";
    public static final String CONTRIBUTORS = "Contributors";
    public static final String GENRE = "Genre";
    public static final String ALBUM = "Album";
    public static final String YEAR = "Year";
    public static final String DATE_LISTENED = "Time_Listened";
    public static final String FRACTION = "Fraction_Listened_To";
    public static final String LISTEN_FROM = "Listen_From";
    public static final String LISTEN_TO = "Listen_To";

    //Log tag for this class.
    private static final String LOG_TAG = ListeningHabitDatabase.class.getSimpleName();

    /**
     * AUTOINCREMENT never reuses the ids of deleted rows, so ids can have gaps.
     */
    private static final String CREATE_TABLE1 =  //Create table
            "CREATE TABLE " + TABLE1 + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TRACK_NAME + " TEXT, "
                    + ARTIST + " TEXT, "
                    + CONTRIBUTORS + " TEXT, "
                    + GENRE + " TEXT, "
                    + ALBUM + " TEXT, "
                    + YEAR + " INT, "
                    + DATE_LISTENED + " TEXT, "
                    + FRACTION + " DOUBLE, "
                    + LISTEN_FROM + " INT, "
                    + LISTEN_TO + " INT);";

    /**
     * One helper shared by the whole process, created by setDbHelper.
     */
    public static SQLiteOpenHelper dbHelper;

    /**
     * The class lock ensures only one helper is ever built. Only the first caller's context is
     * used; later contexts are ignored.
     */
    public static SQLiteOpenHelper setDbHelper(final Context context) {

        // Create database helper class if it has not been created.
        synchronized (ListeningHabitDatabase.class) {
            if (dbHelper == null) {
                // Schema version 1. onCreate runs only when the database file does not exist yet.
                dbHelper = new SQLiteOpenHelper(context, DATABASE, null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        //Calls the table builder.
                        db.execSQL(CREATE_TABLE1);

                    }

                    // Empty, so raising the version number leaves the existing table as it is.
                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                    }
                };
            }
            return dbHelper;
        }
    }

    /**
     * Inserts a new data into the database.
     *
     * @param trackName     Name of song
     * @param contributor   Names of contributing artist
     * @param songGenre     Music genre of song
     * @param songAlbum     Music album of song
     * @param songYear      The year the song was produced or the album was released
     * @param dateListened  The time the song was listened to
     * @param fractionTrack Fraction of the song listened to
     */
    public static synchronized void insertRow(SQLiteOpenHelper dbHelper, String trackName, String artist,
                                              String contributor, String songGenre, String songAlbum, int songYear,
                                              String dateListened, double fractionTrack, int listenFrom, int listenTo) {

        ContentValues contentValues = new ContentValues();
        //Register data.

        contentValues.put(TRACK_NAME, trackName);
        contentValues.put(ARTIST, artist);
        contentValues.put(CONTRIBUTORS, contributor);
        contentValues.put(GENRE, songGenre);
        contentValues.put(ALBUM, songAlbum);
        contentValues.put(YEAR, songYear);
        contentValues.put(DATE_LISTENED, dateListened);
        contentValues.put(FRACTION, fractionTrack);
        contentValues.put(LISTEN_FROM, listenFrom);
        contentValues.put(LISTEN_TO, listenTo);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(TABLE1, null, contentValues);
        Log.i(LOG_TAG, "Inserted row into " + TABLE1);

        contentValues.clear();
    }

    /**
     * Returns the desired row from the from the table.
     *
     * @param rowId The desired row id to pick out.
     * @return The desired row.
     */
    public static HashMap<String, Object> getRow(SQLiteOpenHelper dbHelper, int rowId) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        //The selection argument
        String selection = ID + " = " + rowId;
        //Query command.
        Cursor cursor = db.query(TABLE1, null, selection, null, null
                , null, null);
        //Cursor row.
        int clmNo = cursor.getColumnCount();
        //Hash map to receive the received row.
        HashMap<String, Object> row = new HashMap<>();

        //If there is data in there, move it over.
        if (cursor.moveToFirst()) {
            //Get item at each row.
            for (int i = 0; i < clmNo; ++i) {

                String name = cursor.getColumnName(i);
                // Stays null for NULL and BLOB columns, so the key is present with a null value. A
                // missing row gives an empty map.
                Object object = null;
                //Get row values according to their type.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_STRING:
                        object = cursor.getString(i);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        object = cursor.getInt(i);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        object = cursor.getDouble(i);
                        break;
                }
                //Place row value at name.
                row.put(name, object);
            }
        }

        cursor.close(); //Close cursor.
        return row;
    }

    /**
     * Deletes a row from the table
     *
     * @param rowId The row number to delete
     */
    public static synchronized void deleteRow(SQLiteOpenHelper dbHelper, int rowId) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE1, ID + " = " + rowId, null);
    }

    /**
     * Provides the total number rows in the table.
     *
     * @return The number of rows in the table.
     */
    public static int rowCount(SQLiteOpenHelper dbHelper) {

        //The column id to base the count on.
        String[] maxIdColumn = {"max(" + ListeningHabitDatabase.ID + ")"};
        //Get readable database.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Get the cursor to the table.
        Cursor cursor = db.query(TABLE1, maxIdColumn,
                null, null, null, null, null);

        //Set max id as the row number.
        int rowNo = 0;
        // Aggregates always return exactly one row. On an empty table its value is NULL.
        if (cursor.moveToFirst()) {
            rowNo = cursor.getInt(0);
        }
        Log.i(LOG_TAG, "row count = " + rowNo);
        cursor.close();

        return rowNo;
    }

    /**
     * Provides the smallest row id in the table.
     *
     * @return The smallest row id in the table.
     */
    public static int getMinRow(SQLiteOpenHelper dbHelper) {

        //The column id to base the minimum on.
        String[] minIdColumn = {"min(" + ListeningHabitDatabase.ID + ")"};
        //Get readable database.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Get the cursor to the table.
        Cursor cursor = db.query(TABLE1, minIdColumn,
                null, null, null, null, null);

        //Set min id as the row number.
        int rowNo = 0;
        if (cursor.moveToFirst()) {
            rowNo = cursor.getInt(0);
        }
        Log.i(LOG_TAG, "row min = " + rowNo);
        cursor.close();

        return rowNo;
    }
}
