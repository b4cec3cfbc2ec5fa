/*
 * Lets the user pick which library tracks belong to one playlist. onCreate queries every track
 * into a cursor, binds it to a checkable list through a SimpleCursorAdapter, and checks the rows
 * whose track ids arrive in the "Playlist Ids" extra. The list's own checked state is the only
 * record of the choice: the view binder and the click listener both copy it into each row's
 * CheckedTextView, and addToPlaylist reads it back as ids. The cursor stays open until onDestroy
 * because the adapter keeps reading it as rows scroll.
 */
package com.dorrito.reverb;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Tracks_for_Playlist extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = "Track for Playlist";
    private ListView trackList;
    private SQLiteOpenHelper dbHelper;
    private Cursor cursor;
    /**
     * Formats a duration in milliseconds as minutes and seconds, e.g. 215000 becomes 03:35; with
     * no hour field, only the minutes within the hour are shown.
     */
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks_for__playlist);
        // A duration is no date: read in UTC, no zone offset shifts its minutes.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        trackList = findViewById(R.id.playlist_tracks);
        dbHelper = MusicDatabase.setDbHelper(getApplicationContext());
        try {
            cursor = MusicDatabase.cursorDB(dbHelper, null, null);
            trackList.setAdapter(getListAdapter());
            trackList.setOnItemClickListener(trackClickListener);
            // These are track ids, not positions; getPositionAtId maps each one to its row in this
            // same cursor, which is the position setItemChecked needs.
            int[] idExtras = getIntent().getIntArrayExtra("Playlist Ids");
            // get cursor positions of id's from intent
            for (int id : idExtras)
                trackList.setItemChecked(MusicDatabase.getPositionAtId(cursor, id), true);
        } catch (Exception e) {
            e.printStackTrace();
            // save exception in db for analysis
            new ReverbException(this,e).storeException(Tracks_for_Playlist.class.getCanonicalName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed only here, because the adapter reads the cursor for as long as the list can
        // scroll; the null check covers a query that failed in onCreate.
        if (cursor != null) cursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playlist_overflow, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private SimpleCursorAdapter getListAdapter() {
        // Paired by index with cursAdapCols: title, album, artist and duration fill text views,
        // FILE_PATH goes to the art image and ALBUM_ID to the check box, whose column value the
        // binder below ignores.
        int[] ids = {R.id.list_title, R.id.list_album, R.id.list_artist, R.id.list_duration,
                R.id.list_album_art, R.id.pl_adder_check};
        String[] cursAdapCols = {"SONG_TITLE", "ALBUM_TITLE",
                "ARTIST", "DURATION", "FILE_PATH",
                "ALBUM_ID"};

        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this, R.layout.playlist_adder_list,
                cursor, cursAdapCols, ids, 0);

        listAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean set = true;
                int viewId = view.getId();
                if (viewId == R.id.pl_adder_check) {
                    // CheckedTextView created to add check  when the item is selected
                    CheckedTextView checkedTextView = (CheckedTextView) view;
                    // Rows are recycled while scrolling, so the mark is redrawn from the list's
                    // checked state for this position instead of being kept in the view.
                    checkedTextView.setChecked(trackList.isItemChecked(cursor.getPosition()));
                } else if (viewId == R.id.list_duration) {
                    TextView duration = (TextView) view;
                    int dur = cursor.getInt(3);
                    String time = format.format(new Date(dur));
                    duration.setText(time);
                } else if (viewId == R.id.list_album_art) {
                    // get path and album ids from database for  album art
                    ImageView img = (ImageView) view;
                    String art_path = cursor.getString(4);
                    int albumId = cursor.getInt(5);
                    Bitmap bm = PublicClass.getMainAlbumArt(art_path, albumId, getApplicationContext().getResources());
                    // set  retrieved image to  image view
                    img.setImageBitmap(bm);
                } else {
                    set = false;
                }
                return set;
            }
        });
        return listAdapter;
    }

    private AdapterView.OnItemClickListener trackClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ViewGroup vg = (ViewGroup) view;
            Log.i(LOG_TAG, "getChild count of playlist adder list view" + vg.getChildCount());
            Log.i(LOG_TAG, "Checked state: " + trackList.isItemChecked(i));
            CheckedTextView checkedTextView = (CheckedTextView) vg.getChildAt(1);
            checkedTextView.setChecked(trackList.isItemChecked(i));
        }
    };

    /**
     * Reads the checked rows through getCheckedItemIds, which for a cursor adapter returns the _id
     * column, so the values are track ids. Each one is written to the playlist named in the
     * "Playlist" extra, and that name goes back with RESULT_OK. If anything throws, no result is
     * set and the activity still closes.
     */
    public void addToPlaylist(View view) {
        try {
            //clear current playlist and add the ones that are checked
            MusicDatabase.universalDelete(dbHelper, getIntent().getStringExtra
                            ("Playlist"), null, null);
            for (long id : trackList.getCheckedItemIds()) {
                MusicDatabase.addToPlaylist(dbHelper, getIntent().getStringExtra("Playlist"),
                        (int) id);
            }
            Intent intent = new Intent();
            intent.putExtra("Playlist", getIntent().getStringExtra("Playlist"));
            // set the current playlist
            setResult(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
            // save exception in db for analysis
            new ReverbException(this,e).storeException(Tracks_for_Playlist.class.getCanonicalName());
        }
        finish();
    }

    public void cancelAdd(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
