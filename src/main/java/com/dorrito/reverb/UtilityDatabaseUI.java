/*
 * Browses the app's own SQLite databases on screen. The first spinner lists every database file of
 * this context. Choosing one closes the previous handle, opens the new database read-only into the
 * shared db field and fills the second spinner with its table names. Choosing a table then queries
 * all its rows through that same handle and draws them in the frame as a grid of text views. A
 * table can only be drawn after a database has been opened, because both listeners work through
 * db.
 */
package com.dorrito.reverb;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/** Class to facilitate interaction with Reverb databases*/
public class UtilityDatabaseUI extends Activity  {

    /**
     * The one open database, replaced on each database choice and closed in onDestroy; it is null
     * when the last open failed.
     */
    private SQLiteDatabase db;
    private static final String LOG_TAG = "UtilityDatabaseUI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utility_database_ui);
        // Logs each database name this context knows, which is the same list the first spinner
        // shows.
        for(String x: databaseList()){
            Log.i(LOG_TAG,"context database= "+x);
        }
        Spinner databaseSelector = (Spinner)findViewById(R.id.database_spinner);
        Spinner tableSelector = (Spinner)findViewById(R.id.table_spinner);
        final FrameLayout viewer = (FrameLayout)findViewById(R.id.database_list);
        final ArrayAdapter<String> databaseAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,new ArrayList<>(Arrays.asList(databaseList())));
        final ArrayAdapter<String> tableAdapter = new ArrayAdapter<>(this, android.R.layout.
                simple_spinner_item);
        databaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        databaseSelector.setAdapter(databaseAdapter);
        databaseSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The old table names are removed first, so a database that fails to open leaves
                // the table spinner empty rather than showing the previous list.
                tableAdapter.clear();
                try{
                    // The database picked before is closed first; read-only so browsing cannot
                    // change app data.
                    if (db != null) db.close();
                    db = SQLiteDatabase.openDatabase(getDatabasePath((String) parent.getAdapter().getItem(position))
                            .getPath(), null, SQLiteDatabase.OPEN_READONLY);
                }catch (SQLiteException e){
                    db = null;
                    Log.i(LOG_TAG,"Could not open database!");
                }
                if(db != null) {
                    try {
                        // sqlite_master holds one row per schema object; filtering on type='table'
                        // keeps the tables and drops indexes, views and triggers.
                        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                        ArrayList<String> tables = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            tables.add(cursor.getString(0));
                        }
                        tableAdapter.addAll(tables);
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(UtilityDatabaseUI.this, "Invalid database", Toast.LENGTH_SHORT).show();
                    }
                }
                // Requests a redraw of the table spinner after its adapter's contents changed.
                tableSelector.postInvalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tableSelector.setAdapter(tableAdapter);
        tableSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The previous grid is removed so that only one table is shown at a time.
                viewer.removeAllViews();
                // All-null arguments select every column and every row, like SELECT * on the
                // chosen table.
                Cursor tableCursor = db.query((String)parent.getAdapter().getItem(position), null, null, null, null, null, null);
                viewer.addView(drawTable(tableCursor));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        if (db != null) db.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a vertical layout whose first row holds the column names and each later row one
     * record, with one text view per cell. The cursor must sit before its first row, as a fresh
     * query's does, because the loop starts with moveToNext; an empty table gives only the header
     * row.
     */
    private LinearLayout drawTable(Cursor c){
        int columns = c.getColumnCount();
        LinearLayout table = new LinearLayout(this);
        table.setOrientation(LinearLayout.VERTICAL);
        LinearLayout headers = new LinearLayout(this);

        headers.setOrientation(LinearLayout.HORIZONTAL);
        // Header cells are bold italic and red so they stand apart from the plain data cells
        // below.
        for(int i=0; i<columns; i++){
            TextView returnText = new TextView(this);
            returnText.setText(c.getColumnName(i));
            returnText.setPadding(4, 4, 4, 4);
            returnText.setBackgroundResource(android.R.drawable.editbox_background);
            returnText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            returnText.setTextColor(Color.RED);
            returnText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            headers.addView(returnText);
        }
        table.addView(headers);

        while(c.moveToNext()){
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for(int i=0; i<columns; i++){
                TextView returnText = new TextView(this);
                // blob columns are left empty
                if(c.getType(i) != Cursor.FIELD_TYPE_BLOB) returnText.setText(c.getString(i));
                returnText.setPadding(4, 4, 4, 4);
                returnText.setBackgroundResource(android.R.drawable.editbox_background);
                returnText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                row.addView(returnText);
            }
            table.addView(row);
        }
        return table;
    }
}
