package com.dorrito.reverb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 Stream Database
 Local SQLite storage for stream data
 */

class StreamDatabase implements Serializable {

    /**
     * Constructor
     * @param context context the object is in
     */
    StreamDatabase(Context context)
    {
        if (dbHelper == null)
        {// If the dbHelper is not initialised yet
            // This helper creates no tables in onCreate, so the call below only makes the empty
            // database file.
            dbHelper = getDbHelper(context);
        }
        // call the database creation if the database does not exist yet
        if (!databaseExists(context))
        {
            // Opening a writable database creates the file on first use.
            dbHelper.getWritableDatabase();
        }
    }

    /**
     * Constructor
     * @param context context where the object is in
     * @param columnData initial columnData
     * @param tableName table name
     */
    StreamDatabase(Context context, List<? extends Map<String, Object>> columnData, String tableName)
    {
       this.table = tableName;
       // All three conditions are evaluated, so a null columnData throws here. With empty data or
       // no table name only the table name is stored and no helper is created.
       if (dbHelper == null & !(columnData.isEmpty()) & (tableName != null && !tableName.isEmpty()))
        {// If the dbHelper is not initialised yet
            // Column names come from the first row's keys only; a key that appears only in later
            // rows has no column.
            columns = new ArrayList<>(columnData.get(0).keySet());
            dbHelper = new SQLiteOpenHelper(context, DATABASE ,
                    null , 1) {
                @Override
                public void onCreate(SQLiteDatabase db)
                {
                   // onCreate only runs when the database file is new, so an existing database
                   // gets this table through the tableExists check below.
                   db.execSQL(createTable(columns, tableName));
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
            };

            // call the database creation if the database does not exist yet
            if (!databaseExists(context))
            {
                // Must run before the table check: it fires onCreate, which creates the table, so
                // the check below finds it and does not create it a second time.
                dbHelper.getWritableDatabase();
            }
            // call the table creation if the table does not exist yet
            if (!tableExists(context, table))
            {
                dbHelper.getWritableDatabase().execSQL(createTable(columns, table));
            }
            // populate the database
            populate(columnData);
        }
    }
    /**
     * Creates a table with the given columns and makes it the current table
     * @param columnData columns to be entered
     * @param TABLE table name
     */
    void tableCreation(List<String> columnData, String TABLE)
    {
        columns = columnData;
        table = TABLE;
        // The statement has no IF NOT EXISTS, so calling this for a table that already exists
        // throws.
        dbHelper.getWritableDatabase().execSQL(createTable(columnData, table));
    }

    /**
     * Sets the table
     * @param table Table name
     */
    void setTable(String table)
    {
        this.table = table;
    }

    /**
     * Each call returns a new helper on the same database file. Its onCreate adds no tables, so
     * tables come only from createTable statements.
     */
    static SQLiteOpenHelper getDbHelper (Context context)
    {
        return new SQLiteOpenHelper(context, DATABASE, null , 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {}
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
    }

    SQLiteOpenHelper getDbHelper()
    {
        return dbHelper;
    }

    /**
     * Not serialised: after deserialisation it is null until setDbHelper is called.
     */
    private transient SQLiteOpenHelper dbHelper = null; // SQL Database Helper

    static boolean databaseExists(Context context)
    {
        List<String> databaseList = new ArrayList<>(Arrays.asList(context.databaseList()));
        return databaseList.contains(getDatabaseName());
    }

    /**
     * Throws when the database file does not exist and returns null if the query fails. SQLite's
     * own tables, such as sqlite_sequence once an AUTOINCREMENT table exists, are listed too.
     */
    static List<String> getTableList(@NonNull Context context) throws IllegalStateException
    {
       if (databaseExists(context))
       {
           // The helper is this call's own, so its connection is closed before returning.
           SQLiteOpenHelper helper = getDbHelper(context);
           try
           {
               SQLiteDatabase db = helper.getReadableDatabase();
               String query = "SELECT name FROM sqlite_master WHERE type='table'";
               Cursor cursor = db.rawQuery(query, null);
               ArrayList<String> tables = new ArrayList<>();

               try
               {
                   while (cursor.moveToNext())
                   {
                       tables.add(cursor.getString(0));
                   }
               } finally
               {
                   cursor.close();
               }
               return tables;
           } catch (Exception e)
           {
               e.printStackTrace();
           } finally
           {
               helper.close();
           }
       }else
       {
           throw new IllegalStateException("The database does not exist!!!");
       }
       return null;
    }

    static boolean tableExists(Context context, String tableName)
    {
        try {
            // A null list from a failed query surfaces as a NullPointerException and is reported
            // as a missing table.
            List<String> tableList = getTableList(context);
            return tableList.contains(tableName);
        } catch (IllegalStateException | NullPointerException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    List<String> getColumns() {
        return columns;
    }

    public String getTable() {
        return table;
    }

    public void setDbHelper(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    private static String createTable(List<String> columnList, String tableName)
    {
        StringBuilder stringBuilder = new StringBuilder();
        // For columns [title, url] and table news this builds: CREATE TABLE 'news' (_id  INTEGER
        // PRIMARY KEY AUTOINCREMENT, 'title' TEXT, 'url' TEXT); With no columns only the _id
        // column is created.
        stringBuilder.append("CREATE TABLE '").append(tableName).append("' (")
                .append(_ID).append("  INTEGER PRIMARY KEY AUTOINCREMENT");
        // if there are column entries
        if (!columnList.isEmpty())
        {
            // append ", "
            stringBuilder.append(", ");
            for (int i = 0; i < columnList.size(); i++)
            {
                stringBuilder.append("'").append(columnList.get(i)).append("' TEXT");
                // True only for the last column, which closes the statement instead of adding a
                // separator.
                if (i >= (columnList.size() - 1))
                {
                    stringBuilder.append(");");
                }else
                {
                    stringBuilder.append(", ");
                }
            }
            Log.i(LOG_TAG, "Create table text::\n" + stringBuilder.toString());
            return stringBuilder.toString();
        }
        return stringBuilder.append(");").toString();
    }

    /**
     * Populates the database
     * @param content content
     */
    @SuppressWarnings("all")
    void populate(List<? extends Map<String, Object>> content)
    {
        // One row is inserted per map. Values that are not String, Integer or byte[] are skipped,
        // so that column stays NULL. insert returns -1 for a row it cannot store, and the loop
        // goes on.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        Log.i(LOG_TAG, "****************** Rows ******************");
        for (Map<String, Object> contentMap : content)
        {
            Log.i(LOG_TAG, "############## Columns ##############");
            for (String key : contentMap.keySet())
            {
                if (contentMap.get(key) instanceof String)
                {
                    values.put(key, (String) contentMap.get(key));
                }else if (contentMap.get(key) instanceof Integer)
                {
                    values.put(key, (Integer) contentMap.get(key));
                }else if (contentMap.get(key) instanceof byte[])
                {
                    values.put(key, (byte[]) contentMap.get(key));
                }
                Log.i(LOG_TAG, "key="+key+"; value="+contentMap.get(key));
            }
            sqLiteDatabase.insert(table, null, values);
            // Cleared so that one row's keys do not carry over into the next row.
            values.clear();
            Log.i(LOG_TAG, "########################");
        }
        Log.i(LOG_TAG, "**********************************");

    }

    /**
     * Updates one column of the rows matching the selection
     * @param dataValue data to insert
     * @param dataColumn data column
     * @param selectionInput column for comparison
     * @param selectionValue value for comparison
     */
    void updateColumn(Object dataValue, String dataColumn, String selectionInput, String selectionValue)
    {
        // Updates every row whose selectionInput column equals selectionValue. The value is bound
        // as a parameter; the column name goes into the SQL as given. Only byte[], Integer and
        // String values are written.
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (dataValue instanceof byte[])
        {
            values.put(dataColumn , (byte[]) dataValue);
        }else if (dataValue instanceof Integer)
        {
            values.put(dataColumn, (Integer) dataValue);
        } else if (dataValue instanceof String)
        {
            values.put(dataColumn, (String) dataValue);
        }
        sqLiteDatabase.update(table, values, selectionInput+" = ?", new String[]{selectionValue});
        values.clear();
    }

    /**
     * Get all the present contents of the database
     * @param columns columns to retrieve
     * @return cursor
     */
   Cursor getContent(String[] columns)
   {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        // A null columns array already selects every column, _id included.
        if (columns != null)
        {
            ArrayList<String> columnList = new ArrayList<>(Arrays.asList(columns));
            // The row id is always returned, even when the caller did not ask for it.
            if (!columnList.contains(_ID))
            {// If the Id column is not contained
                columnList.add(_ID); // Add the id column
                columns = columnList.toArray(new String[1]); // Convert the list to an array
            }
        }
        return sqLiteDatabase.query(table, columns, null, null, null, null, null);
    }

    /**
     * Get the content of the stream database based on the given selection
     * @param columns columns to retrieve
     * @param selectionInput selection item
     * @param selectionValue selection value
     * @return cursor
     */
    @SuppressWarnings("unused")
    Cursor getContent(String[] columns, String selectionInput, String selectionValue)
    {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        String[] sValues = new String[]{selectionValue};

        if (columns != null)
        {
            ArrayList<String> columnList = new ArrayList<>(Arrays.asList(columns));
            if (!columnList.contains(_ID))
            {// If the Id column is not contained
                columnList.add(_ID); // Add the word "_ID"
                columns = columnList.toArray(new String[1]); // Convert the list to an array
            }
        }

        return sqLiteDatabase.query(table, columns, selectionInput+" = ?" ,
                sValues, null, null, null);
    }

    @SuppressWarnings("unused")
    long getCount()
    {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        String[] columns = new String[]{_ID}; // Get only the ID for faster operation
        Cursor cursor = sqLiteDatabase.query(table, columns, null, null
                , null, null, null);
        long count = cursor.getCount(); // Get the entry count
        cursor.close(); // close the cursor
        return count;
    }

    /**
     * Delete the specified table from the database
     * @param context context where the object is in
     * @param tableName table name
     */
    static void deleteTable(Context context, String tableName)
    {
        // Dropping a table that does not exist is skipped rather than raising an error.
        if (databaseExists(context) && tableExists(context, tableName))
        {// check if the database and the table exists
            SQLiteOpenHelper helper = getDbHelper(context);
            SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
            sqLiteDatabase.execSQL("DROP TABLE "+tableName+";");
            helper.close();
        }
    }

    /**
     * Deletes the database from the storage
     * @param context Context
     * @return boolean success of the operation
     */
    static boolean deleteDatabase(Context context)
    {
        try {
            SQLiteOpenHelper  openHelper = getDbHelper(context);
            SQLiteDatabase sqLiteDatabase = openHelper.getWritableDatabase();
            openHelper.close();
            // The database is opened only to learn its file path; SQLiteDatabase.deleteDatabase
            // also removes its journal files.
            return SQLiteDatabase.deleteDatabase(new File(sqLiteDatabase.getPath()));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /** Database name*/
    static String getDatabaseName()
    {
        return DATABASE;
    }

    /** Columns in the Online Stream table*/
    private List<String> columns;
    /** Name of the database*/
    private static final String DATABASE = "Online_Stream_Database";
    /** Current table */
    private String table;
    /** SQL identifier for ID column*/
    private static final String _ID = "_id";

    private static final String LOG_TAG = "StreamDatabase";
}
