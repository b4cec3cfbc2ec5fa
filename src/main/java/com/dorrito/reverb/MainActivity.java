/*
 * Drives the main music library screen: a tab with a grid of six groups and a list tab that shows
 * the full song list, a group list, the playlists or the play queue. Picking a track starts, binds
 * and stops MusicService. The static songId is a position in the current song cursor, which the
 * static PublicClass.group and subgroup filter. The track buttons, the footer gestures and the
 * broadcasts handled by CompleteReceiver all step that position and call serviceConnect again. A
 * bound connection starts a worker thread that polls the service and updates the seek bar, the
 * time labels and the art. Row art loads on a looping background thread and is applied only if the
 * row still shows the same position.
 */
package com.dorrito.reverb;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.AdRequest;
import com.inmobi.ads.InMobiBanner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * The drawer base class supplies onDrawerCreate, the options menu hook, drawerToggle, helpText and
 * menu, which are used here but not declared in this class.
 */
public class MainActivity extends ReverbActivities.ReverbDrawerActivity {
    private static final String LOG_TAG = "MainActivity";
    private ImageView albumArt;
    private InMobiBanner adView;
    private SeekBar seekBar;
    private ImageButton mPrevious, mPlayPause, mNext;
    private TextView currentTime, totalTime, musicTab, musicList, playlistAdder;
    private boolean showGroup = false, showNowPlaying = false, movedToPlayer = false;
    private int duration, time;
    /**
     * Formats millisecond durations as minutes and seconds, using the zone that onCreate sets;
     * 245000 ms prints as 04:05.
     */
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private ListView songList, groupList, nowPlayingList;
    private GridView gridGroups;
    private String group, listText;
    private View lastView;
    private Handler handler = new Handler();
    /**
     * Position of the current track within cursor, not a database id;
     * MusicDatabase.getIdAtPosition turns it into one. Being static, it outlives a recreated
     * activity, and it is also written to saved state.
     */
    public static int songId;
    /**
     * Static, so it outlives the activity; when there is no saved state and no widget bundle,
     * onCreate uses it to decide whether to rebuild a service intent. It is set true before
     * binding and false by serviceDisconnect.
     */
    public static boolean playing;
    /**
     * cursor backs the song list and is replaced on each getListAdapter call. cursorGp backs the
     * group or playlist list that was built last, and OverFlowListener and addPlaylist read its
     * rows by position.
     */
    private Cursor cursor, cursorGp;
    private SQLiteOpenHelper dbHelper;
    private Intent intent;
    private GestureDetector gesture;
    private Thread uiThread1, progressThread;
    /**
     * Background looper thread whose mHandler runs the album art jobs posted by the list binders;
     * onCreate waits for it to launch and onDestroy quits its looper.
     */
    private PublicClass.LoopingThread loopingThread;
    public CompleteReceiver complete;
    private MenuItem menuProgress;
    private RelativeLayout inflaterView;
    private String playlistName;
    private AdRequest adRequest;
    private LinearLayout layout, npGroup;
    /**
     * musicBinder is non-null only while connection is bound, and the worker thread treats null as
     * its stop signal. preBinder holds the binder from just before serviceDisconnect, so
     * onServiceDisconnected can still reach the service.
     */
    private MusicService.MusicBinder musicBinder, preBinder;
    /**
     * Seek bar scale: progress runs from 0 to 100, so a position maps to time * 100 / duration;
     * 50000 ms into a 200000 ms track shows 25.
     */
    public final static int PROGRESSMAX = 100;
    /**
     * Marker passed as oldName to enterPlaylist. When the dialog is confirmed, the ids in
     * PublicClass.queueList are copied into the newly created playlist.
     */
    private final static String NOW_PLAYING_PLAYLIST = "0xba56_playlist";
    private final static int MY_PERMISSION_REQUEST_READ_STORAGE = 45;
    /**
     * Counts refusals of the storage permission in this activity instance; the third refusal
     * finishes the activity.
     */
    private int readPermissionRejectCount = 0;
    /**
     * Cleared by killThread to make the progress worker leave its wait and polling loops; the
     * connection's worker sets it again when it starts.
     */
    private boolean threadsRunning = false;
    /**
     * True only while the dummy connection is bound, so serviceUnbind unbinds dummy only then;
     * unbinding a connection that is not registered throws.
     */
    private boolean dummied;

    /**
     * Builds every list view once and keeps them detached; musicTabOnClick later swaps them into
     * inflaterView. State comes from the first source that exists: saved instance state, then a
     * widget bundle, then a still-set static playing flag, otherwise no service intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onDrawerCreate(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LayoutInflater inflater = this.getLayoutInflater();
        adRequest = null;
        // The list binders post art jobs to loopingThread.mHandler, so the UI thread polls every
        // 50 ms until the thread reports launched, before any adapter is created.
        loopingThread = new PublicClass.LoopingThread();
        loopingThread.start();
        try {
            while (!loopingThread.launched) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        group = getString(R.string.all_songs);
        inflaterView = (RelativeLayout) findViewById(R.id.tab_list);
        // These views are inflated with no parent and attached only when their tab is shown.
        // npGroup and playlistAdder take RelativeLayout params from inflaterView without being
        // attached to it.
        songList = (ListView) inflater.inflate(R.layout.musiclist_layout, null);
        groupList = (ListView) inflater.inflate(R.layout.musiclist_layout, null);
        gridGroups = (GridView) inflater.inflate(R.layout.musicgroup_layout, null);
        npGroup = (LinearLayout) inflater.inflate(R.layout.now_playing_layout, inflaterView, false);
        playlistAdder = (TextView) inflater.inflate(R.layout.playlist_adder, inflaterView, false);
        layout = (LinearLayout) findViewById(R.id.main_layout);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekChange);
        currentTime = (TextView) findViewById(R.id.current_time);
        totalTime = (TextView) findViewById(R.id.total_time);
        // Times are elapsed durations, so they are formatted in UTC, free of the zone's offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        mPrevious = (ImageButton) findViewById(R.id.previous);
        mPrevious.setOnClickListener(mediaInterface);
        mPlayPause = (ImageButton) findViewById(R.id.play);
        mPlayPause.setOnClickListener(mediaInterface);
        mNext = (ImageButton) findViewById(R.id.next);
        mNext.setOnClickListener(mediaInterface);
        musicTab = (TextView) findViewById(R.id.music_tab);
        musicTab.setOnClickListener(musicTabClick);
        musicList = (TextView) findViewById(R.id.music_list);
        musicList.setOnClickListener(musicTabClick);
        albumArt = (ImageView) findViewById(R.id.album_art);

        nowPlayingList = (ListView) npGroup.findViewById(R.id.pn_list);

        LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
        // Touches on the footer feed this detector, so a double tap or an upward fling there can
        // open the player screen.
        gesture = new GestureDetector(footer.getContext(), gestureListener);
        footer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(LOG_TAG, "OnTouch activated; footer touched!!!");
                return gesture.onTouchEvent(event);
            }
        });

        helpText.put(albumArt, R.string.help_media_list_art);
        helpText.put(musicTab, R.string.help_media_list_groups);
        helpText.put(findViewById(R.id.footer), R.string.help_media_list_media_interface);

        albumArt.setImageResource(R.drawable.default_album_art);
        dbHelper = MusicDatabase.setDbHelper(getApplicationContext());
        PublicClass.dbUpToDate.put(getResources().getString(R.string.title_activity_main), true);

        // A bundle under the key Bundle carries a service intent. When it is present and there is
        // no saved state, playback is treated as on.
        Bundle bundleFromWidget = getIntent().getBundleExtra("Bundle");
        listText = group;

        // Restores the fields that onSaveInstanceState writes under the same keys, including the
        // view hierarchy state of inflaterView.
        if (savedInstanceState != null) {
            intent = savedInstanceState.getParcelable("Intent");
            songId = savedInstanceState.getInt("SongId");
            group = savedInstanceState.getString("CurrentGroup");
            listText = savedInstanceState.getString("ListText");
            playing = savedInstanceState.getBoolean("Playing");
            showGroup = savedInstanceState.getBoolean("ShowGroup");
            showNowPlaying = savedInstanceState.getBoolean("ShowNowPlaying");
            inflaterView.restoreHierarchyState(savedInstanceState
                    .getSparseParcelableArray("InflaterView"));
            Log.i(LOG_TAG, "State restored; songId= " + songId + "; playing= " + playing + "!!!");
        } else if (bundleFromWidget != null) {
            intent = bundleFromWidget.getParcelable("Intent");
            playing = true;
            Log.i(LOG_TAG, "Bundle restore!!!");
        } else if (playing) {
            // Returning from the player screen while playback is still on
            intent = new Intent(this, MusicService.class);
            Log.i(LOG_TAG, "Back-tracked from Player window, and songId = " + songId + "!!!");
        } else {
            intent = null;
            playing = false;
        }

        // The grid marks the restored group as selected, so a recreated screen shows the same
        // group highlighted.
        gridGroups.setAdapter(gridAdapter(this.group));
        gridGroups.setOnItemClickListener(gridClick);
        musicList.setText(listText);

        groupList.setOnItemClickListener(groupClick);
        // Playlist reads the playlist table, All Songs and Now Playing leave the group list empty
        // because they show other lists, and any other label maps to a catalog column through
        // getColumn.
        if (group.equals(getString(R.string.playlist)))
            groupList.setAdapter(groupPlaylistAdapter());
        else if (group.equals(getString(R.string.all_songs)))
            groupList.setAdapter(null);
        else if (group.equals(getString(R.string.now_playing)))
            groupList.setAdapter(null);
        else
            groupList.setAdapter(groupAdapter(getColumn(this.group)));

        // The song query uses the static PublicClass.group and subgroup filter as it currently
        // stands, so a filter set before recreation applies at once.
        songList.setAdapter(getListAdapter());

        playlistAdder.setOnClickListener(addPlaylist);

        // The queue adapter is built here only when the queue tab is due to show; otherwise
        // gridClick builds it when Now Playing is picked.
        if (showNowPlaying) nowPlayingList.setAdapter(getNowPlayingListAdapter());
        nowPlayingList.setOnItemClickListener(nowPlayingSelect);

        // One receiver takes all four actions. For playback moves, onReceive switches on an int
        // extra, not on the action. The single unregister in onDestroy removes all four filters.
        complete = new CompleteReceiver();
        registerReceiver(complete, new IntentFilter("com.dorrito.reverb.action.COMPLETED"));
        registerReceiver(complete, new IntentFilter("com.dorrito.reverb.action.PLAYNEXT"));
        registerReceiver(complete, new IntentFilter("com.dorrito.reverb.action.PLAYPREVIOUS"));
        registerReceiver(complete, new IntentFilter("com.dorrito.reverb.action.UPDATE_PROGRESS"));

        adView = PublicClass.displayAdView(this, (RelativeLayout) findViewById(R.id.ad_container));
    }

    /**
     * Writes the keys that onCreate restores; the intent lets a recreated activity bind again to
     * the same service.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("Intent", intent);
        outState.putInt("SongId", songId);
        outState.putBoolean("Playing", playing);
        outState.putString("CurrentGroup", group);
        outState.putBoolean("ShowGroup", showGroup);
        outState.putBoolean("ShowNowPlaying", showNowPlaying);
        outState.putString("ListText", listText);
        SparseArray<Parcelable> inflaterViewState = new SparseArray<>();
        inflaterView.saveHierarchyState(inflaterViewState);
        outState.putSparseParcelableArray("InflaterView", inflaterViewState);
        Log.i(LOG_TAG, "State saved; songId= " + songId + "; playing= " + playing + "!!!");
    }

    /**
     * Keeps the progress item so that CompleteReceiver can show, animate and hide it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success = onDrawerCreateOptionsMenu(menu, R.menu.menu_main_player);
        menuProgress = menu.findItem(R.id.menu_progress);
        return success;
    }

    /**
     * The drawer parent handles the item first; otherwise MenuClass handles it with the current
     * songId and cursor.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item) || MenuClass.getMenu(item, this, songId,
                cursor, drawerToggle);
    }

    /**
     * Shows the list tab and binds to the service when an intent exists or PublicClass.playing is
     * set. It also logs a start row and arms the help and equalizer setup. A stale database flag
     * makes it recreate the activity and return before binding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart called!!!");
        threadsRunning = true;
        try {
            musicTabOnClick(musicList);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(MainActivity.class.getCanonicalName());
        }
        movedToPlayer = false;

        try {
            // onCreate stores true under this screen's title key; when the value is false the
            // whole screen is rebuilt so the lists are read again.
            if (!PublicClass.dbUpToDate.get(getResources().getString(R.string.title_activity_main))) {
                Log.i(LOG_TAG, "Calling recreate from start!!!");
                recreate();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "intent= " + intent + "; playing= " + playing + "; songId= " + songId + "!!!");
        // threadsRunning was set above so the connection's worker may run. Without a saved intent,
        // a fresh MusicService intent is bound only when PublicClass.playing is set.
        if (intent != null) {
            Log.i(LOG_TAG, "restart intent is NOT null!!!");
            bindService(intent, connection, BIND_AUTO_CREATE);
        } else if (PublicClass.playing) {
            Log.i(LOG_TAG, "restart intent IS null!!!");
            bindService(new Intent(this, MusicService.class), connection, BIND_AUTO_CREATE);
        }
        PublicClass.helpActivated = false;

        AppUsageDatabase.insertRow( AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0 ?
                        PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Started", null);

        // The help touch handler needs the options menu, which may not exist yet. A background
        // thread polls every 100 ms until menu and layout are set, then installs the handler on
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Going through Help Activator 1!!!");
                while (menu == null | layout == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(LOG_TAG, "Going through Help Activator 2!!!");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout.setOnTouchListener(new PublicClass.HelpTouch(layout,
                                MainActivity.this, helpText,
                                menu.findItem(R.id.action_helper)));
                        Log.i(LOG_TAG, "Help Activating!!!");
                    }
                });
            }
        }).start();

        try {
            adView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs once on the next layout pass: applies the equalizer to PublicClass.audioSession,
        // then removes itself so it does not fire on every layout.
        ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                MusicEqualizer.setEqualization(MainActivity.this, PublicClass.audioSession);
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Asks for storage read access on each resume while access is missing. After at least one
     * refusal, and when the platform advises a rationale, the rationale dialog comes first;
     * otherwise the system prompt shows directly.
     */
    @Override protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The non-short-circuit & also calls shouldShowRequestPermissionRationale when the
            // count is zero; the outcome matches &&.
            if (readPermissionRejectCount > 0 & ActivityCompat.shouldShowRequestPermissionRationale(
                    this, READ_EXTERNAL_STORAGE)) {
                permissionGetter();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_READ_STORAGE);
            }
        }
    }

    /**
     * Unbinds, joins the progress worker and pauses the ad while the screen is hidden.
     * serviceUnbind already joins the worker, so the later killThread finds it finished.
     */
    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "onStop called");
        threadsRunning = false;
        serviceUnbind();
        PublicClass.helpActivated = false;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0 ?
                        PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Stopped", null);
        killThread();
        try {
            adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Arms the same one-shot equalizer listener as onStart for the next layout pass.
        ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                MusicEqualizer.setEqualization(MainActivity.this, PublicClass.audioSession);
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 11 from Tracks_for_Playlist is handled on success. Any other result,
        // including a cancel, requeries the shown list, and the cursor it replaces is closed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11:
                    try {
                        // Request 11 reloads the song list as the chosen playlist: group becomes
                        // _id and subgroup becomes the playlist's track ids joined with commas.
                        PublicClass.group = "_id";
                        Cursor submitCursor = MusicDatabase.playlistCursor(dbHelper, data.getStringExtra("Playlist"));
                        String playlistTrackIds = "";
                        // Adds a comma and a space after every row but the last, so ids 3, 7 and 9
                        // give "3, 7, 9".
                        while (submitCursor.moveToNext()) {
                            playlistTrackIds += submitCursor.getInt(0) + (submitCursor.getPosition() + 1 < submitCursor.getCount() ? ", " : "");
                        }
                        Log.i(LOG_TAG, "playlist Ids are: [" + playlistTrackIds + "]");
                        PublicClass.subgroup = playlistTrackIds;
                        submitCursor.close();
                        songList.setAdapter(getListAdapter());
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ReverbException(this, e).storeException(MainActivity.class.getCanonicalName());
                    }
            }
        } else {
            try {
                Cursor shown = cursor;
                songList.setAdapter(getListAdapter());
                shown.close();
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(this, e).storeException(MainActivity.class.getCanonicalName());
            }
        }
    }

    /**
     * Receives the answer to the storage request made by onResume or permissionGetter.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request comes back empty; it is no answer, and onResume asks again.
        if (grantResults.length == 0) return;
        ArrayList<String> permissionList = new ArrayList<>(Arrays.asList(permissions));
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_READ_STORAGE:
                // The result is looked up at the permission's index in permissions, not at
                // position 0.
                if (grantResults[permissionList.indexOf(READ_EXTERNAL_STORAGE)]
                        != PackageManager.PERMISSION_GRANTED) {
                    ++readPermissionRejectCount;
                    // After the first or second refusal the rationale dialog offers another try,
                    // if the platform advises a rationale. On the third refusal, or with no
                    // rationale advised, the activity finishes. A grant recreates the activity so
                    // the lists are read again with access.
                    boolean mayAskAgain = readPermissionRejectCount < 3;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE) & mayAskAgain)
                        permissionGetter();
                    else finish();
                } else recreate();
        }
    }

    /**
     * Releases what onCreate set up: the receiver, the song cursor, the looper of the art thread
     * and the last group cursor. SQLiteDatabase.releaseMemory frees cached SQLite memory.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy called");
        if (isFinishing())
            Log.i(LOG_TAG, "MainActivity onDestroy called!!!");
        SQLiteDatabase.releaseMemory();
        unregisterReceiver(complete);
        cursor.close();
        // Quitting the looper ends loopingThread, so art jobs posted after this do not run.
        loopingThread.looper.quit();
        if (cursorGp != null) cursorGp.close();
    }

    /**
     * On connect, a worker thread waits for the service to load the selected track. It then polls
     * progress every 200 ms until the binder is dropped or threadsRunning is cleared.
     */
    private ServiceConnection connection = new ServiceConnection() {
        // Art for the track the worker settles on; both the UI post and the Palette callback read
        // it.
        Bitmap art;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicBinder = (MusicService.MusicBinder) service;
            // Runs off the UI thread because it sleeps while waiting. It stores itself in
            // progressThread so that killThread can join it.
            new Thread(new Runnable() {
                public void run() {
                    progressThread = Thread.currentThread();
                    threadsRunning = true;
                    int count = 0;
                    try {
                        // The path at position songId, which the loop below compares with the path
                        // of the service's URI.
                        String trackPath = MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId));
                        // Wait for the service to pick up the selected track
                        do {
                            // The wait ends only while PublicClass.playing is true and one of
                            // these holds: the binder is gone, the service's URI path equals
                            // trackPath, 40 polls of 100 ms (about 4 s) have passed, or
                            // threadsRunning was cleared. While PublicClass.playing stays false,
                            // it keeps polling until musicBinder becomes null.
                            if (PublicClass.playing && (musicBinder == null || (musicBinder.getService().getUri() != null && musicBinder.getService().getUri().getPath() != null && musicBinder.getService().getUri().getPath().equals(trackPath)) || !(count < 40 & threadsRunning)))
                                break;
                            Thread.sleep(100);
                            ++count;
                        } while (musicBinder != null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A dropped binder ends the thread before it touches any view.
                    if (musicBinder == null) return;
                    // The progress UI is set up only when the service reports its player running
                    // and threadsRunning is still set; otherwise the thread logs and ends.
                    if (musicBinder != null && musicBinder.getService().playerState() & threadsRunning) {
                        playing = true;
                        Log.i(LOG_TAG, "connected; and service is running!!!");
                        try {
                            // duration is read only after the player reports prepared, polling
                            // every 200 ms, or once threadsRunning clears.
                            while (!musicBinder.getService().getPrepared() & threadsRunning)
                                Thread.sleep(200);
                            duration = musicBinder.getService().playerDuration();
                            // songId is reset from the service's current path through the cursor,
                            // so the list position follows the file actually playing.
                            songId = MusicDatabase.getPosition(cursor, musicBinder.getService().getPlayerPath());
                            Log.i(LOG_TAG, "duration returned is: " + duration + "!!!");
                            art = PublicClass.getMainAlbumArt(cursor.getString(4), cursor.getInt(5), getApplicationContext().getResources());
                            // View changes go through handler, which was created on the UI thread
                            // with the activity.
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        totalTime.setText(format.format(new Date(duration)));
                                        if (cursor.moveToPosition(songId))
                                            albumArt.setImageBitmap(art);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                                    }
                                }
                            });
                            // Tints the seek bar's progress with the art's vibrant colour, or with
                            // tab_highlight when the palette has no vibrant swatch. Palette
                            // generates in the background and calls back when done.
                            Palette.from(art).generate(new Palette.PaletteAsyncListener() {
                                public void onGenerated(Palette palette) {
                                    Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                                    if (vibrantSwatch != null) {
                                        seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(vibrantSwatch.getRgb(), PorterDuff.Mode.MULTIPLY));
                                    } else {
                                        seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.tab_highlight), PorterDuff.Mode.MULTIPLY));
                                    }
                                }
                            });
                            Log.i(LOG_TAG, "Song index: " + songId + "!!!");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                        }

                        // Polls every 200 ms until the binder is dropped or threadsRunning clears.
                        // The time text and the play/pause icon are posted to the UI thread.
                        while (musicBinder != null & threadsRunning) {
                            try {
                                time = musicBinder.getService().playerGetProgress();
                                handler.post(new Runnable() {
                                    public void run() {
                                        currentTime.setText(format.format(new Date(time)));
                                        if (musicBinder != null && musicBinder.getService().getPlayState()) {
                                            mPlayPause.setImageResource(R.drawable.play_pause);
                                        } else {
                                            mPlayPause.setImageResource(R.drawable.play_play);
                                        }
                                    }
                                });
                                // 30000 ms into a 120000 ms track sets 25. A zero duration makes
                                // this division throw ArithmeticException, which the generic catch
                                // below logs.
                                seekBar.setProgress((time * PROGRESSMAX) / duration);
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                Log.i(LOG_TAG, "Thread sleep exception / arithmetic exception i.e. duration is 0!!!");
                                new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                            }
                        }
                        Log.i(LOG_TAG, "Thread finished, musicBinder must be null!!!");

                    } else {
                        Log.i(LOG_TAG, "connected; but service is not running!!!");
                    }
                }
            }).start();
        }

        // Calls stopSelf on the service through preBinder, the binder saved by serviceDisconnect.
        // With no saved binder, the exception is caught and logged.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                Service service = preBinder.getService();
                if (service != null) service.stopSelf();
                Log.i(LOG_TAG, "MusicService disconnected!!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Previous and next stop the player, disconnect fully, then connect to the neighbouring
     * position. At either end songId is stepped back so it stays in range, and nothing plays.
     */
    private View.OnClickListener mediaInterface = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(mPlayPause)) {
                // With no binder, play starts the track at songId afresh instead of toggling it.
                if (musicBinder == null) {
                    Log.i(LOG_TAG, "Restarting connection with play button, with id: " + songId + "!!!");
                    serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), true);
                } else
                    musicBinder.getService().playerPlayPause();
            }
            if (v.equals(mPrevious)) {
                if (musicBinder != null && musicBinder.getService() != null && musicBinder.getService().playerState())
                    musicBinder.getService().playerStop();
                serviceDisconnect();
                PublicClass.repeating = false;
                // From position 5 this connects to 4; at position 0 the decrement gives -1, which
                // is undone, and no track starts.
                if (--songId >= 0)
                    serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), true);
                else
                    ++songId;
            }
            if (v.equals(mNext)) {
                if (musicBinder != null && musicBinder.getService() != null && musicBinder.getService().playerState())
                    musicBinder.getService().playerStop();
                serviceDisconnect();
                PublicClass.repeating = false;
                // With 10 rows and songId 9, ++songId gives 10, which is not below the count, so
                // songId returns to 9.
                if (cursor.getCount() > ++songId)
                    serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), true);
                else
                    --songId;
            }
        }
    };

    /**
     * Seeks only on user drags while the player is prepared. The worker's own setProgress calls
     * arrive with fromUser false and are ignored.
     */
    private SeekBar.OnSeekBarChangeListener seekChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Maps progress back to milliseconds: 40 on a 180000 ms track seeks to 72000 ms.
            if ((musicBinder != null && musicBinder.getService().getPrepared()) & fromUser)
                musicBinder.getService().playerSeek(progress * duration / PROGRESSMAX);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    /**
     * Waits off the UI thread for PublicClass.playing to clear, then hands path to
     * serviceConnect_.
     */
    private void serviceConnect(final String path, final boolean showInterface) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // & always runs count++, so count ends one past the number of checks made. If
                // playing is already false, count is 1 and the connect goes ahead.
                while (PublicClass.playing & count++ < 15) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The track starts only if a check made after at most 13 sleeps of 200 ms (about
                // 2.6 s) sees playing cleared. Otherwise count ends at 15 or 16 and the request is
                // dropped.
                if (count < 15) {
                    try {
                        serviceConnect_(path, showInterface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the service intent for path with its listening-habit data, the position and the row's
     * metadata, starts the service, then binds from another thread. A path with no regular file
     * removes its catalog row instead.
     */
    private void serviceConnect_(String path, boolean showInterface) {
        if (path != null) {
            Log.i(LOG_TAG, "Track to play: " + path + ".\nWill bind properly: " + (showInterface));
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                intent = new Intent(MainActivity.this, MusicService.class);
                intent.setData(Uri.fromFile(file));
                // MetaContent is a bundle made from the listening-habit cursor for this path.
                intent.putExtra("MetaContent", PublicClass.bundleFromCursor(MusicDatabase.listeningHabit(dbHelper, path)));
                intent.putExtra("SongId", songId);
                // Title, artist and album id come from the song row at songId when that position
                // exists; otherwise these extras are left out.
                if (cursor.moveToPosition(songId)) {
                    intent.putExtra("Title", cursor.getString(0));
                    intent.putExtra("Artist", cursor.getString(2));
                    intent.putExtra("AlbumId", cursor.getInt(5));
                }
                startService(intent);
                new Thread(new Runnable() {
                    @Override public void run() {
                        int count = 0;
                        try {
                            // Gives the started service up to 15 sleeps of 200 ms (about 3 s) to
                            // set PublicClass.playing, then binds whether or not it did.
                            while (!PublicClass.playing & count++ < 15)
                                Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        try {
                            playing = true;
                            // showInterface chooses between connection, which drives the seek bar
                            // and the art, and dummy, which only sets dummied.
                            if (showInterface)
                                MainActivity.this.bindService(intent, connection, BIND_AUTO_CREATE);
                            else
                                MainActivity.this.bindService(intent, dummy, BIND_AUTO_CREATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                Log.i(LOG_TAG, "serviceConnection called!!!");
            } else {
                // A path with no regular file behind it is removed from the CATALOG table, and a
                // toast reports it.
                MusicDatabase.universalDelete(dbHelper, "CATALOG", "FILE_PATH = ?", new String[]{path});
                Toast.makeText(this, getString(R.string.track_not_exist), Toast.LENGTH_LONG).show();
            }
        } else
            Log.i(LOG_TAG, "path was null");
    }

    /**
     * Queries the song rows for the current PublicClass.group and subgroup filter into cursor and
     * binds them to songlist_layout_2. A failed query leaves cursor null and gives the adapter a
     * null cursor.
     */
    private SimpleCursorAdapter getListAdapter() {
        try {
            cursor = MusicDatabase.cursorDB(dbHelper, PublicClass.group, PublicClass.subgroup);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(MainActivity.class.getCanonicalName());
            cursor = null;
        }
        // The visible-range cache restarts as {-1, -1}, so the first art bind refreshes it.
        songListPositions = new int[]{-1, -1};
        int[] texts = {R.id.list_title, R.id.list_album, R.id.list_artist, R.id.list_duration, R.id.list_album_art, R.id.ad_container};
        // Keys pair with texts by index: FILE_PATH goes to the art view and ALBUM_ID to the ad
        // container. The binder below takes over the art and duration views.
        String[] keys = {"SONG_TITLE", "ALBUM_TITLE", "ARTIST", "DURATION", "FILE_PATH", "ALBUM_ID"};
        final MyAdCursorAdapter adapter = new MyAdCursorAdapter(this, R.layout.songlist_layout_2, cursor, keys, texts, adRequest, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View songView, Cursor songCursor, int index) {
                int pos = songCursor.getPosition();
                Log.i(LOG_TAG, "cursor pos=" + pos + "; *************************");
                switch (songView.getId()) {
                    case R.id.list_album_art: {
                        boolean changed = adapterPositions(pos, songList);
                        ImageView art = (ImageView) songView;
                        // Art is fetched again when the visible range has moved or the view has no
                        // image; otherwise the current image stays.
                        if (changed | art.getDrawable() == null) {
                            art.setImageResource(R.mipmap.dark_album_art);
                            String path = songCursor.getString(4);
                            int id = songCursor.getInt(5);
                            // A view already tagged with this path has its job posted, so a second
                            // job is not posted.
                            if (songView.getTag() != null && songView.getTag().equals(path))
                                return true;
                            songView.setTag(path);
                            // The job loads art off the UI thread and sets it only if the view
                            // still shows position pos.
                            loopingThread.mHandler.post(new mSongAdapterRunnable(art, path, id, adapter, pos));
                            return true;
                        }
                        return true;
                    }
                    case R.id.list_duration:
                        ((TextView) songView).setText(format.format(new Date(songCursor.getInt(3))));
                        return true;
                    default:
                        if (songView instanceof TextView) {
                            ((TextView) songView).setText(songCursor.getString(index));
                            songView.setSelected(true);
                        }
                        return true;
                }
            }
        });
        return adapter;
    }

    /**
     * Ends the current playback fully. It saves the binder in preBinder, unbinds both connections,
     * then stops the service by intent or, failing that, by a plain MusicService intent. Last it
     * resets the player views and clears intent.
     */
    private void serviceDisconnect() {
        boolean result;
        // Saved before serviceUnbind sets musicBinder to null, so onServiceDisconnected can still
        // call stopSelf.
        preBinder = musicBinder;
        serviceUnbind();
        if (intent != null) {
            if (musicBinder != null)
                unbindService(connection);

            result = stopService(intent);
            musicBinder = null;
        } else result = false;

        // stopService returns false when there is no intent or no such service is running. In that
        // case the connection is unbound once more, with an unregistered connection ignored, and a
        // fresh MusicService intent is stopped.
        if (result == false) {
            Log.i(LOG_TAG, "Rejected intent: " + (intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName()));
            try {
                unbindService(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            musicBinder = null;
            Intent reverb = new Intent(this, MusicService.class);
            result = stopService(reverb);
        }

        // These view resets run on the calling thread; the callers here, which are clicks and the
        // receiver, run on the UI thread.
        playing = false;
        currentTime.setText(R.string.default_time);
        totalTime.setText(R.string.default_time);
        mPlayPause.setImageResource(R.drawable.play_play);
        albumArt.setImageResource(R.drawable.default_album_art);
        seekBar.setProgress(0);
        intent = null;
        Log.i(LOG_TAG, "Service disconnection called for, successful: " + result + "!!!");
        Log.i(LOG_TAG, "musicBinder value: " + musicBinder);
        Log.i(LOG_TAG, "If MusicService is running: " + PublicClass.playing);
    }

    /**
     * Unbinds connection and dummy and joins the worker. It can be called with nothing bound,
     * because the exception from the second unbind is caught.
     */
    private void serviceUnbind() {
        if (musicBinder != null) {
            unbindService(connection);
            musicBinder = null;
            Log.i(LOG_TAG, "Unbound at first stop!!!");
        }
        // Unbinds again whatever musicBinder holds, which also covers a bind still waiting for
        // onServiceConnected. An unregistered connection throws IllegalArgumentException, which is
        // caught.
        try {
            unbindService(connection);
            musicBinder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // unbindService throws for a connection that is not registered, so dummy is unbound only
        // while dummied is set.
        if (dummied) {
            unbindService(dummy);
            dummied = false;
        }
        killThread();
    }

    /**
     * Clears threadsRunning and blocks the calling thread until the tracked threads end; the
     * worker checks the flag or musicBinder between sleeps.
     */
    private void killThread() {
        try {
            threadsRunning = false;
            if (uiThread1 != null && uiThread1.isAlive()) uiThread1.join();
            if (progressThread != null && progressThread.isAlive()) progressThread.join();
            Log.i(LOG_TAG, "Killed stray threads!!!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Footer gestures: a double tap or an upward fling opens PlayerActivity for the current
     * position while playback is on.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i(LOG_TAG, "Double Tap!!!");
            return starter();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i(LOG_TAG, "Fling occurred!!!");
            // A negative velocityY is upward. Only flings faster than 100 pixels per second upward
            // reach starter, because && skips the call otherwise.
            return velocityY < -100 && starter();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to report double taps and flings for
            // this touch.
            Log.i(LOG_TAG, "Down event at-least happened!!!");
            return true;
        }

        // Opens the player for the current track if playback is on
        private boolean starter() {
            Log.i(LOG_TAG, "Gesture starter called. SongId is: " + songId + "!!!");
            // Only a position inside the current cursor is passed to the player; movedToPlayer
            // records the switch.
            if (songId >= 0 && songId < cursor.getCount() && PublicClass.playing) {
                Intent player = new Intent(getApplicationContext(), PlayerActivity.class);
                player.putExtra("songId", songId);
                player.putExtra("file", "file");
                movedToPlayer = true;
                startActivity(player);
                return true;
            }
            return false;
        }
    };

    /**
     * Binding used when playback starts without this screen's interface; it keeps no binder, so
     * the worker and the seek bar stay idle.
     */
    private ServiceConnection dummy = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dummied = true;
            Log.i(LOG_TAG, "Dummy connection used!!!");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Maps a group label to its catalog column. All Songs and any label without a column, such as
     * Playlist, give null.
     */
    private String getColumn(String head) {
        String column = null;
        if (head.equals(getString(R.string.all_songs))) column = null;
        else if (head.equals(getString(R.string.albums))) column = "ALBUM_TITLE";
        else if (head.equals(getString(R.string.artists))) column = "ARTIST";
        else if (head.equals(getString(R.string.genres))) column = "GENRE";
        return column;
    }

    /**
     * Plays the clicked row. The row's grandparent is the ListView, whose position for the row
     * becomes songId and whose row id picks the file path. The old playback is disconnected first,
     * and the repeating flag is cleared.
     */
    public void songClick(View v) {
        int pos = ((ListView) v.getParent().getParent()).getPositionForView(v);
        long id = ((ListView) v.getParent().getParent()).getItemIdAtPosition(pos);
        serviceDisconnect();
        songId = pos;
        Log.i(LOG_TAG, "Click index: " + songId + "!!!");
        PublicClass.repeating = false;

        serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) id), true);
    }

    private View.OnClickListener musicTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            musicTabOnClick(view);
        }
    };

    /**
     * Shows one tab in inflaterView. musicTab shows the group grid. musicList shows the queue, the
     * group list or the song list, chosen by showNowPlaying and then showGroup. In the Playlist
     * group the adder sits above the list.
     */
    private void musicTabOnClick(View v) {
        ViewGroup parentLayout = (ViewGroup) v.getParent();
        if (v.equals(musicTab)) {
            inflaterView.removeAllViews();
            inflaterView.addView(gridGroups);
            // state_first and state_last choose the tab highlight in the parent's stateful
            // background.
            parentLayout.getBackground().setState(new int[]{android.R.attr.state_first});
        } else if (v.equals(musicList)) {
            inflaterView.removeAllViews();
            String hint = null;
            View tabView;
            if (showNowPlaying) {
                tabView = npGroup;
            } else {
                if (showGroup) {
                    tabView = groupList;
                    hint = "Add Playlist";
                } else {
                    tabView = songList;
                    hint = "Add track to Playlist";
                }
            }
            inflaterView.addView(tabView);
            // With Playlist selected, the adder's hint depends on the list: the playlist list
            // offers a new playlist and a song list offers adding tracks.
            if (group.equals(getString(R.string.playlist))) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tabView.getLayoutParams();
                playlistAdder.setText(hint);
                inflaterView.addView(playlistAdder);
                // Places the list below the adder in the RelativeLayout so the two do not overlap.
                lp.addRule(RelativeLayout.BELOW, playlistAdder.getId());
                tabView.setLayoutParams(lp);
                Log.i(LOG_TAG, "Adding playlist adder!!!");
            }
            if (parentLayout.getBackground() != null) {
                // The list tab's parent may have no background, so its state is set only when one
                // exists.
                parentLayout.getBackground().setState(new int[]{android.R.attr.state_last});
            }
        }
        Log.i(LOG_TAG, "Number of inflaterView Children: " + inflaterView.getChildCount());
    }

    /**
     * One grid entry: the label shown, a fixed English tag that gridClick switches on, a colour
     * name, and T or F for selection.
     */
    private static HashMap<String, String> getMap(String name, String tag, String background, String selected) {
        HashMap<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("tag", tag);
        map.put("background", background);
        map.put("selected", selected);
        return map;
    }

    /**
     * Reads the fixed tag that gridAdapter's binder puts on the first child of the cell, so the
     * switch does not depend on localized labels. Each case sets which list shows, updates the
     * labels and the grid selection, and shows the list tab.
     */
    private GridView.OnItemClickListener gridClick = new GridView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            View root = ((ViewGroup) view).getChildAt(0);
            String tag = (String) root.getTag();
            switch (tag) {
                case "All Songs":
                    showGroup = false;
                    showNowPlaying = false;
                    group = getString(R.string.all_songs);
                    // Clearing both filter fields makes getListAdapter load every song.
                    PublicClass.group = null;
                    PublicClass.subgroup = null;
                    songList.setAdapter(getListAdapter());
                    listText = group;
                    musicList.setText(listText);
                    gridGroups.setAdapter(gridAdapter(group));
                    musicTabOnClick(musicList);
                    break;
                case "Albums":
                    showGroup = true;
                    showNowPlaying = false;
                    group = getString(R.string.albums);
                    listText = group;
                    musicList.setText(listText);
                    gridGroups.setAdapter(gridAdapter(group));
                    // Albums, artists and genres list the distinct values of their column; picking
                    // one in groupClick fills the song list.
                    groupList.setAdapter(groupAdapter("ALBUM_TITLE"));
                    musicTabOnClick(musicList);
                    break;
                case "Artists":
                    showGroup = true;
                    showNowPlaying = false;
                    group = getString(R.string.artists);
                    listText = group;
                    musicList.setText(listText);
                    gridGroups.setAdapter(gridAdapter(group));
                    groupList.setAdapter(groupAdapter("ARTIST"));
                    musicTabOnClick(musicList);
                    break;
                case "Genres":
                    showGroup = true;
                    showNowPlaying = false;
                    group = getString(R.string.genres);
                    listText = group;
                    musicList.setText(listText);
                    gridGroups.setAdapter(gridAdapter(group));
                    groupList.setAdapter(groupAdapter("GENRE"));
                    musicTabOnClick(musicList);
                    break;
                case "Playlist":
                    showGroup = true;
                    showNowPlaying = false;
                    group = getString(R.string.playlist);
                    listText = group;
                    musicList.setText(listText);
                    gridGroups.setAdapter(gridAdapter(group));
                    groupList.setAdapter(groupPlaylistAdapter());
                    musicTabOnClick(musicList);
                    break;
                case "Now Playing":
                    showGroup = false;
                    showNowPlaying = true;
                    group = getString(R.string.now_playing);
                    listText = group;
                    musicList.setText(listText);
                    gridGroups.setAdapter(gridAdapter(group));
                    nowPlayingList.setAdapter(getNowPlayingListAdapter());
                    musicTabOnClick(musicList);
                    break;
            }
        }
    };

    /**
     * Keeps one visible check: the CheckedTextView of the previous row is cleared before the new
     * row copies the list's checked state.
     */
    private AdapterView.OnItemClickListener nowPlayingSelect = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (lastView != null) ((CheckedTextView) ((ViewGroup) lastView).getChildAt(1)).setChecked(false);
            ((CheckedTextView) ((ViewGroup) view).getChildAt(1)).setChecked(nowPlayingList.isItemChecked(position));
            lastView = view;
        }
    };

    /**
     * Six fixed entries. "selected" is "T" for the entry whose label equals selectedGroup, which draws a
     * ring instead of a circle.
     */
    private SimpleAdapter gridAdapter(String selectedGroup) {
        List<HashMap<String, String>> fillMaps = new ArrayList<>();
        fillMaps.add(getMap(getString(R.string.all_songs), "All Songs", "green", (selectedGroup.equals(getString(R.string.all_songs)) ? "T" : "F")));
        fillMaps.add(getMap(getString(R.string.albums), "Albums", "blue", (selectedGroup.equals(getString(R.string.albums)) ? "T" : "F")));
        fillMaps.add(getMap(getString(R.string.artists), "Artists", "red", (selectedGroup.equals(getString(R.string.artists)) ? "T" : "F")));
        fillMaps.add(getMap(getString(R.string.genres), "Genres", "purple", (selectedGroup.equals(getString(R.string.genres)) ? "T" : "F")));
        fillMaps.add(getMap(getString(R.string.playlist), "Playlist", "yellow", (selectedGroup.equals(getString(R.string.playlist)) ? "T" : "F")));
        fillMaps.add(getMap(getString(R.string.now_playing), "Now Playing", "magenta", (selectedGroup.equals(getString(R.string.now_playing)) ? "T" : "F")));

        String[] from = {"name", "background", "selected"};
        int[] to = {R.id.grid_text, R.id.grid_root, R.id.grid_image};
        final PublicClass.PositioningSimpleAdapter adapter = new PublicClass.PositioningSimpleAdapter(this, fillMaps, R.layout.gridview_layout, from, to);
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                switch (view.getId()) {
                    case R.id.grid_text:
                        ((TextView) view).setText((String) data);
                        // getViewPosition gives the cell's position in fillMaps; -1 leaves the tag
                        // unset.
                        int position = adapter.getViewPosition(view);
                        if (position != -1) view.setTag(fillMaps.get(position).get("tag"));
                        Log.i(LOG_TAG, "Tag at position="+position+"; is: "+view.getTag());
                        return true;
                    case R.id.grid_root:
                        try {
                            Log.i(LOG_TAG, "color giving problem=" + data);
                            // parseColor accepts colour names such as green. An unknown name
                            // throws IllegalArgumentException, and the cell falls back to black.
                            view.setBackgroundColor(Color.parseColor((String) data));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            view.setBackgroundColor(Color.BLACK);
                            new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                        }
                        return true;
                    case R.id.grid_image:
                        if (data.equals("T"))
                            ((ImageView) view).setImageResource(R.drawable.ring_drawable);
                        else
                            ((ImageView) view).setImageResource(R.drawable.circle_drawable);
                        return true;
                    default:
                        return true;
                }
            }
        });
        return adapter;
    }

    /**
     * Song-row overflow: the ListView is three parents above the button, and the row's position is
     * kept for the chosen item.
     */
    public void overflowPopup(View v) {
        PopupMenu overFlow = new PopupMenu(this, v);
        MenuInflater popupInflator = overFlow.getMenuInflater();
        popupInflator.inflate(R.menu.media_list_overflow, overFlow.getMenu());
        int pos = ((ListView) v.getParent().getParent().getParent()).getPositionForView((ViewGroup) v.getParent());
        overFlow.setOnMenuItemClickListener(new OverFlowListener(pos));
        overFlow.show();
    }

    /**
     * Playlist-row overflow: the ListView is two parents above the button, and the position
     * indexes cursorGp.
     */
    public void overflowPlaylist(View v) {
        PopupMenu overFlow = new PopupMenu(this, v);
        MenuInflater popupInflator = overFlow.getMenuInflater();
        popupInflator.inflate(R.menu.menu_playlist_overflow, overFlow.getMenu());
        int pos = ((ListView) v.getParent().getParent()).getPositionForView((ViewGroup) v.getParent());
        overFlow.setOnMenuItemClickListener(new OverFlowListener(pos));
        overFlow.show();
    }

    /**
     * Handles both popup menus. Song items read cursor at position and playlist items read
     * cursorGp, so the position must come from the matching list.
     */
    private class OverFlowListener implements PopupMenu.OnMenuItemClickListener {
        private int position;

        OverFlowListener(int position) {
            this.position = position;
        }

        @Override public boolean onMenuItemClick(MenuItem popupItem) {
            switch (popupItem.getItemId()) {
                case R.id.play_next: {
                    int songId = (int) MusicDatabase.getIdAtPosition(cursor, position);
                    // Puts the id at the head of the queue, which CompleteReceiver takes first
                    // when it handles code 10.
                    PublicClass.queueList.add(0, songId);
                    return true;
                }
                case R.id.add_queue: {
                    int songId = (int) MusicDatabase.getIdAtPosition(cursor, position);
                    // Appends the id, so it plays after every id already queued.
                    PublicClass.queueList.add(songId);
                    Log.i(LOG_TAG, "SongId of queued track = [" + songId + "]");
                    return true;
                }
                case R.id.delete: {
                    cursor.moveToPosition(position);
                    deleteDialog(cursor.getString(cursor.getColumnIndex("FILE_PATH")));
                    return true;
                }
                case R.id.play_list:
                    addToPlaylist((int) MusicDatabase.getIdAtPosition(cursor, position));
                    return true;
                case R.id.go_album: {
                    // Filters the song list by the row's album or artist and shows it, keeping the
                    // group label for the grid.
                    PublicClass.group = "ALBUM_TITLE";
                    cursor.moveToPosition(position);
                    PublicClass.subgroup = cursor.getString(cursor.getColumnIndex(
                            "ALBUM_TITLE"));
                    showGroup = false;
                    group = getString(R.string.albums);
                    listText = PublicClass.subgroup;
                    musicList.setText(listText);
                    songList.setAdapter(getListAdapter());
                    musicTabOnClick(musicList);
                    return true;
                }
                case R.id.go_artist: {
                    PublicClass.group = "ARTIST";
                    cursor.moveToPosition(position);
                    PublicClass.subgroup = cursor.getString(cursor.getColumnIndex(
                            "ARTIST"));
                    showGroup = false;
                    group = getString(R.string.artists);
                    listText = PublicClass.subgroup;
                    musicList.setText(listText);
                    songList.setAdapter(getListAdapter());
                    musicTabOnClick(musicList);
                    return true;
                }
                case R.id.meta_overflow: {
                    Intent i = new Intent(MainActivity.this, MusicMetadata.class);
                    Log.i(LOG_TAG, "SongId is: " + position);
                    i.putExtra("Song Index", MusicDatabase.getIdAtPosition(cursor, position));
                    MainActivity.this.startActivity(i);
                    return true;
                }
                case R.id.delete_playlist:
                    // Drops the playlist's table and its PLAYLIST_TABLE row, then rebuilds the
                    // list whether or not that worked.
                    if (cursorGp.moveToPosition(position)) {
                        try {
                            MusicDatabase.deleteTable(dbHelper, cursorGp.getString(0));
                            MusicDatabase.universalDelete(dbHelper, "PLAYLIST_TABLE", "PLAYLIST = ?", new String[]{cursorGp.getString(0)});
                        } catch (Exception e) {
                            e.printStackTrace();
                            PublicClass.sendToast(MainActivity.this, e.getMessage());
                            new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                        }
                    }
                    groupList.setAdapter(groupPlaylistAdapter());
                    musicTabOnClick(musicList);
                    return true;
                case R.id.rename_playlist:
                    // Opens the name dialog. The refresh below runs at once, and confirming the
                    // dialog refreshes again later.
                    if (cursorGp.moveToPosition(position))
                        enterPlaylist(false, cursorGp.getString(0));
                    groupList.setAdapter(groupPlaylistAdapter());
                    musicTabOnClick(musicList);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Asks for a name, then creates a playlist (create true) or renames oldName. Empty
     * names, names containing quote characters and names already in use are rejected with a toast.
     */
    private String enterPlaylist(boolean create, final String oldName) {
        // Cleared so a name from an earlier dialog is not returned.
        playlistName = null;
        String positive;
        if (create) positive = "Create";
        else positive = "Update";
        final EditText enterEditText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.play_list).setView(enterEditText)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String nam = enterEditText.getText().toString();
                        try {
                            // A name must be non-empty and contain no single or double quote: Rock
                            // passes, while Rock's gets the invalid-name toast.
                            if (nam.length() > 0 && !nam.contains("'") && !nam.contains("\"")) {
                                if (!MusicDatabase.ifPlaylistExists(dbHelper, nam)) {
                                    if (create)
                                        MusicDatabase.createPlaylist(dbHelper, nam);
                                    else
                                        MusicDatabase.updatePlaylist(dbHelper, oldName, nam);
                                    playlistName = nam;
                                    // Saving the queue: with the marker as oldName, each queued id
                                    // is added to the new playlist in queue order.
                                    if (NOW_PLAYING_PLAYLIST.equals(oldName)) {
                                        Log.i(LOG_TAG, "Playlist Name: " + playlistName);
                                        for (int i = 0; i < PublicClass.queueList.size(); i++) {
                                            MusicDatabase.addToPlaylist(dbHelper, playlistName, PublicClass.queueList.get(i));
                                        }
                                    }
                                } else {
                                    PublicClass.sendToast(MainActivity.this, getString(R.string.playlist_exists));
                                }
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.invalid_local_name), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                        }
                        // Runs after every outcome, so the playlist list is read again from the
                        // database.
                        groupList.setAdapter(groupPlaylistAdapter());
                        musicTabOnClick(musicList);
                    }
                });
        PublicClass.ReverbDialog dialog = PublicClass.ReverbDialog.instantiate(builder);
        try {
            dialog.show(getSupportFragmentManager(), null);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(MainActivity.class.getCanonicalName());
        }
        return playlistName;
        /*The name is only set once the dialog is confirmed, so this usually returns null*/
    }

    /**
     * Delete removes the file and then its catalog row. The neutral button removes only the
     * catalog row, unless the path is the playing track. Either way the shown list is read again.
     */
    private void deleteDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_delete_title).setMessage(R.string.track_delete_message)
                .setPositiveButton(R.string.track_delete_good, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The checks run in order, so the file is deleted only when the path is
                        // set and is not the playing track. The catalog row goes only if
                        // File.delete returned true.
                        if (path == null || path.isEmpty() || PublicClass.playingPath.equals(path) || !new File(path).delete()) {
                            Toast.makeText(MainActivity.this, getString(R.string.file_delete_fail), Toast.LENGTH_SHORT).show();
                        } else {
                            MusicDatabase.universalDelete(dbHelper, "CATALOG", "FILE_PATH = ?", new String[]{path});
                            songList.setAdapter(getListAdapter());
                        }
                    }
                })
                .setNeutralButton(R.string.track_delete_neutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Keeps the file but removes its row; this is refused for the playing
                        // track.
                        if (PublicClass.playingPath.equals(path))
                            Toast.makeText(MainActivity.this, getString(R.string.track_in_use), Toast.LENGTH_SHORT).show();
                        else {
                            MusicDatabase.universalDelete(dbHelper, "CATALOG", "FILE_PATH = ?", new String[]{path});
                            songList.setAdapter(getListAdapter());
                        }
                    }
                })
                .setNegativeButton(R.string.track_delete_bad, null);
        PublicClass.ReverbDialog dialog = PublicClass.ReverbDialog.instantiate(builder);
        try {
            dialog.show(getSupportFragmentManager(), null);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(MainActivity.class.getCanonicalName());
        }
    }

    /**
     * Lists every playlist name in a chooser and adds track id to the one picked; which indexes
     * plNames in cursor order.
     */
    private void addToPlaylist(final int id) {
        Cursor cursor = MusicDatabase.playlistCursorGroup(dbHelper);
        final String[] plNames = new String[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            plNames[i] = cursor.getString(0);
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Play lists").setItems(plNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    MusicDatabase.addToPlaylist(dbHelper, plNames[which], id);
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                    PublicClass.sendToast(MainActivity.this, e.getMessage());
                }
            }
        });
        PublicClass.ReverbDialog dialog = PublicClass.ReverbDialog.instantiate(builder);
        try {
            dialog.show(getSupportFragmentManager(), null);
        } catch (Exception e) {
            e.printStackTrace();
            new ReverbException(this, e).storeException(MainActivity.class.getCanonicalName());
        }
    }

    /**
     * Turns a clicked group row into a song-list filter and shows the filtered list.
     */
    private AdapterView.OnItemClickListener groupClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = ((SimpleCursorAdapter) groupList.getAdapter()).getCursor();
            if (group.equals(getString(R.string.playlist))) {
                // Playlists filter by id: subgroup becomes the playlist's track ids, joined with
                // commas.
                PublicClass.group = "_id";
                if (cursor.moveToPosition(position)) {
                    Cursor playlistCursor = MusicDatabase.playlistCursor(dbHelper, cursor.getString(0));
                    String playlistIds = "";
                    while (playlistCursor.moveToNext()) {
                        playlistIds += playlistCursor.getInt(0) + (playlistCursor.getPosition()+1 < playlistCursor.getCount() ? ", " : "");
                    }
                    Log.i(LOG_TAG, "playlist Ids are: [" + playlistIds + "]");
                    PublicClass.subgroup = playlistIds;
                    playlistCursor.close();
                } else {
                    Log.i(LOG_TAG, "No such playlist for some reason!!!");
                }
            } else {
                // Other groups filter by the group cursor's first column name and the row's value,
                // such as ARTIST with the clicked artist.
                PublicClass.group = cursor.getColumnName(0);
                if (cursor.moveToPosition(position)) {
                    PublicClass.subgroup = cursor.getString(0);
                } else {
                    Log.i(LOG_TAG, "Clicked row invalid; cursor count= " + cursor.getCount() + "; row id= " + id + "; position= " + position + "!!!");
                }
            }
            showGroup = false;
            // The list title is the first column of the row the cursor is on.
            listText = cursor.getString(0);
            musicList.setText(listText);
            songList.setAdapter(getListAdapter());
            Log.i(LOG_TAG, "playlist's cursor count is: "+MainActivity.this.cursor.getCount());
            musicTabOnClick(musicList);
        }
    };

    /**
     * Column 0 feeds both the name and the art slot, and column 1 the size. The binder handles
     * only the image and returns false for text, which then uses the default binding.
     */
    private SimpleCursorAdapter groupAdapter(String subGroup) {
        try {
            cursorGp = MusicDatabase.cursorGroup(dbHelper, subGroup);
            String[] keys = {cursorGp.getColumnName(0), cursorGp.getColumnName(1), cursorGp.getColumnName(0)};
            final PublicClass.PositioningSimpleCursorAdapter adapter = new PublicClass.PositioningSimpleCursorAdapter(this, R.layout.groupview_layout, cursorGp, keys, new int[]{R.id.group_name, R.id.group_size, R.id.group_art});
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    int pos = cursor.getPosition();
                    if (view instanceof ImageView) {
                        boolean changed = adapterPositions(pos, groupList);
                        ImageView art = (ImageView) view;
                        if (changed | art.getDrawable() == null) {
                            art.setImageResource(R.mipmap.dark_album_art);
                            // The tag holds the position whose job was posted, so a rebind at the
                            // same position does not post again.
                            if (view.getTag() == null || !view.getTag().equals(pos)) {
                                view.setTag(pos);
                                // The job searches the songs whose subGroup column equals this
                                // row's value for art.
                                loopingThread.mHandler.post(new pGroupAdapterRunnable(art, adapter, subGroup, cursor.getString(0), pos));
                            }
                            return true;
                        }
                    }
                    // Returning true for the image view skips default binding; false lets the text
                    // views get column text.
                    return view instanceof ImageView;
                }
            });
            return adapter;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists playlists by name. For each bound view the binder opens that playlist's cursor, uses
     * it for the track count and for the ids behind the art, and closes it on every handled path.
     */
    private SimpleCursorAdapter groupPlaylistAdapter() {
        cursorGp = MusicDatabase.playlistCursorGroup(dbHelper);
        // All three slots read column 0, the name; the binder turns it into the text, the count
        // and the art.
        String[] keys = {cursorGp.getColumnName(0), cursorGp.getColumnName(0), cursorGp.getColumnName(0)};
        final PublicClass.PositioningSimpleCursorAdapter adapter = new PublicClass.PositioningSimpleCursorAdapter(this, R.layout.playlist_group_layout, cursorGp, keys, new int[]{R.id.group_name, R.id.group_size, R.id.group_art});
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                try {
                    Cursor playlistCursor = MusicDatabase.playlistCursor(dbHelper, cursor.getString(0));
                    int pos = cursor.getPosition();
                    switch (view.getId()) {
                        case R.id.group_art:
                            // Art is redone when the visible range moved or the view is empty; the
                            // ids are joined with commas as the filter for the art job.
                            if (adapterPositions(pos, groupList) | ((ImageView) view).getDrawable() == null) {
                                String subgroup = "";
                                while (playlistCursor.moveToNext()) {
                                    subgroup += playlistCursor.getInt(0) + (playlistCursor.getPosition() + 1 < playlistCursor.getCount() ? ", " : "");
                                }
                                ((ImageView) view).setImageResource(R.mipmap.dark_album_art);
                                if (view.getTag() == null || !view.getTag().equals(pos)) {
                                    view.setTag(pos);
                                    loopingThread.mHandler.post(new pGroupAdapterRunnable((ImageView) view, adapter, "_id", subgroup, pos));
                                }
                            }
                            playlistCursor.close();
                            return true;
                        case R.id.group_name:
                            ((TextView) view).setText(cursor.getString(0));
                            playlistCursor.close();
                            return true;
                        case R.id.group_size:
                            ((TextView) view).setText(String.valueOf(playlistCursor.getCount()));
                            playlistCursor.close();
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                    return false;
                }
            }
        });
        return adapter;
    }

    /**
     * The adder's first sibling in inflaterView shows which list is open. The playlist list
     * creates a playlist; a song list inside a playlist opens Tracks_for_Playlist.
     */
    private View.OnClickListener addPlaylist = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup parent = ((ViewGroup) v.getParent());
            View view = parent.getChildAt(0);
            Log.i(LOG_TAG, "InflaterViews first child is " + view);
            if (view.equals(groupList)) {
                enterPlaylist(true, null);
            } else if (view.equals(songList)) {
                Intent plAdder = new Intent(MainActivity.this, Tracks_for_Playlist.class);
                Log.i(LOG_TAG, "CursorGp = " + cursorGp.getString(0) + " and musicList text = " + musicList.getText().toString());
                // The playlist name comes from the current row of cursorGp.
                plAdder.putExtra("Playlist", cursorGp.getString(0));
                Cursor submitCursor = MusicDatabase.playlistCursor(dbHelper, cursorGp.getString(0));
                // The ids already in the playlist go along as an int array under Playlist Ids.
                int[] check = new int[submitCursor.getCount()];
                for (int i = 0; submitCursor.moveToNext(); i++) {
                    check[i] = submitCursor.getInt(0);
                }
                plAdder.putExtra("Playlist Ids", check);
                submitCursor.close();
                // Request code 11 is the one onActivityResult reloads the song list for.
                startActivityForResult(plAdder, 11);
            }
        }
    };

    /**
     * Builds the queue list in queue order. It joins the ids into one filter, fetches them in one
     * unordered query, then matches each queue id by scanning. A queue of 12, 5, 12 gives three
     * rows, with the row for 12 twice.
     */
    private SimpleAdapter getNowPlayingListAdapter() {
        String queueIds = "";
        for (int i = 0; i < PublicClass.queueList.size(); ++i) {
            queueIds += PublicClass.queueList.get(i) + (i + 1 < PublicClass.queueList.size() ? ", " : "");
        }
        Log.i(LOG_TAG, "Order of now playing list: " + queueIds);
        Cursor cursor = MusicDatabase.cursorDBNoOrder(dbHelper, "_id", queueIds);
        int[] texts = {R.id.list_title, R.id.list_album, R.id.list_artist, R.id.list_duration, R.id.list_album_art, R.id.pl_adder_check};
        String[] keys = {"Title", "Album", "Artist", "Duration", "File path", "Album id"};
        ArrayList<HashMap<String, Object>> aList = new ArrayList<>();
        for (int id :PublicClass.queueList) {
            aList.add(getMapFromCursor(cursor, id));
        }
        return new NowPlayingAdapter(this, aList, R.layout.playlist_adder_list, keys, texts);
    }

    /**
     * Scans from before the first row for the row with this _id. Columns 0 to 5 go into the Title,
     * Album, Artist, Duration, File path and Album id keys.
     */
    private HashMap<String, Object> getMapFromCursor(Cursor cursor, int id) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("_id")) == id)
                break;
        }
        HashMap<String, Object> map = new HashMap<>();
        // An id no longer in the catalogue keeps its row, so rows stay in queue order.
        if (cursor.isAfterLast()) {
            map.put("Title", getString(R.string.track_not_exist));
            map.put("Duration", 0);
            map.put("Album id", 0);
            return map;
        }
        map.put("Title", cursor.getString(0));
        map.put("Album", cursor.getString(1));
        map.put("Artist", cursor.getString(2));
        map.put("Duration", cursor.getInt(3));
        map.put("File path", cursor.getString(4));
        map.put("Album id", cursor.getInt(5));
        return map;
    }

    /**
     * Acts on the checked queue row for the button's id. Moves swap the row with its neighbour and
     * remove drops it, and each of them rebuilds the queue adapter. An empty queue does nothing,
     * saving included.
     */
    public void playNowButton(View view) {
        if (PublicClass.queueList.isEmpty()) return;
        int clicked = nowPlayingList.getCheckedItemPosition();
        boolean greaterThanMin = clicked >= 0, lessThanMax = clicked < PublicClass.queueList.size();
        if (greaterThanMin & lessThanMax)
            Log.i(LOG_TAG, "Clicked position is = " + clicked + "; Song Id is = " + PublicClass.queueList.get(clicked));
        switch (view.getId()) {
            case R.id.pn_save:
                try {
                    Log.i(LOG_TAG, "Saving queue to Playlist with size: " + PublicClass.queueList.size());
                    playlistName = null;
                    // The marker as oldName makes enterPlaylist copy the queue into the new
                    // playlist once confirmed.
                    enterPlaylist(true, NOW_PLAYING_PLAYLIST);
                } catch (Exception e) {
                    e.printStackTrace();
                    PublicClass.sendToast(MainActivity.this, e.getMessage());
                    new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
                }
                break;
            case R.id.pn_move_up:
                if (clicked > 0)
                    PublicClass.queueList.add(clicked - 1, PublicClass.queueList.remove(clicked));
                nowPlayingList.setAdapter(getNowPlayingListAdapter());
                nowPlayingList.invalidate();
                break;
            case R.id.pn_move_down:
                if (clicked >= 0 && clicked < PublicClass.queueList.size() - 1)
                    PublicClass.queueList.add(clicked + 1, PublicClass.queueList.remove(clicked));
                nowPlayingList.setAdapter(getNowPlayingListAdapter());
                nowPlayingList.invalidate();
                break;
            case R.id.pn_remove:
                if (clicked >= 0 && clicked < PublicClass.queueList.size())
                    PublicClass.queueList.remove(clicked);
                nowPlayingList.setAdapter(getNowPlayingListAdapter());
                nowPlayingList.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to the four registered actions. An int extra drives playback moves, which reuse the
     * list position songId; the UPDATE_PROGRESS action also drives the progress icon in the menu.
     */
    private class CompleteReceiver extends BroadcastReceiver {
        boolean interfaceShowing;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "Broadcast received!!!");
            // Taken before any disconnect: if connection was bound, the next track binds with the
            // interface again; otherwise it binds with dummy.
            interfaceShowing = musicBinder != null;
            if (intent != null && intent.getAction()!=null) {
                // This switch reads only the extra, whatever the action; a missing extra gives 0,
                // which matches no case.
                switch (intent.getIntExtra("SERVICE_BROADCAST", 0)) {
                    // Code 40 stops playback without starting another track.
                    case 40:
                        serviceDisconnect();
                        PublicClass.repeating = false;
                        break;
                    // Code 30 steps back one position and code 20 steps forward, like the buttons,
                    // unless the playing path has no catalog id.
                    case 30:
                        if (MusicDatabase.getSongId(dbHelper, PublicClass.playingPath) < 0) break;
                        serviceDisconnect();
                        PublicClass.repeating = false;
                        if (--songId >= 0)
                            serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                        else
                            ++songId;
                        Log.i(LOG_TAG, "notification previous songId: " + songId + ", interface showing: " + interfaceShowing);
                        break;
                    case 20:
                        if (MusicDatabase.getSongId(dbHelper, PublicClass.playingPath) < 0) break;
                        serviceDisconnect();
                        PublicClass.repeating = false;
                        if (cursor.getCount() > ++songId)
                            serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                        else
                            --songId;
                        Log.i(LOG_TAG, "notification next songId: " + songId + ", interface showing: " + interfaceShowing);
                        break;
                    // Code 50 rebuilds the activity.
                    case 50:
                        recreate();
                        Log.i(LOG_TAG, "recreating activity!!!");
                        break;
                    case 10: {
                        // A stream or a file outside the catalogue is the player screen's to follow.
                        if (MusicDatabase.getSongId(dbHelper, PublicClass.playingPath) < 0) break;
                        serviceDisconnect();
                        // A queued track may lie outside the shown list (songId -1), so its path
                        // is kept for the player screen.
                        String queuedPath = null;
                        if (!PublicClass.queueList.isEmpty()) {
                            // songId becomes the position of the queued id in the shown list, or
                            // -1 when it is absent. The head of the queue is removed only after
                            // its path is passed on.
                            songId = MusicDatabase.getPositionAtId(cursor, PublicClass.queueList.get(0));
                            serviceConnect(queuedPath = MusicDatabase.getFilepath(dbHelper, PublicClass.queueList.get(0)), interfaceShowing);
                            PublicClass.queueList.remove(0);
                            nowPlayingList.setAdapter(getNowPlayingListAdapter());
                            nowPlayingList.invalidate();
                        } else {
                            Log.i(LOG_TAG, "Continuation of play on a repeat basis!");
                            // Repeat states: 0 advances and stops after the last row, 1 plays
                            // songId again, 2 advances and wraps to 0. With 5 rows at position 4,
                            // state 0 stays at 4 and plays nothing, while state 2 plays position
                            // 0.
                            switch (PublicClass.getRepeatState(MainActivity.this)) {
                                case 0:
                                    if (cursor.getCount() > ++songId)
                                        serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                                    else
                                        --songId;
                                    break;
                                case 1:
                                    serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                                    break;
                                case 2:
                                    if (cursor.getCount() > ++songId)
                                        serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                                    else {
                                        songId = 0;
                                        serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                                    }
                                    break;
                                case 3:
                                    // Each track plays twice before moving on
                                    if (PublicClass.repeating) {
                                        PublicClass.repeating = false;
                                        if (cursor.getCount() > ++songId)
                                            serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                                        else {
                                            songId = 0;
                                            serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                                        }
                                    } else {
                                        PublicClass.repeating = true;
                                        serviceConnect(MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)), interfaceShowing);
                                    }
                                    break;
                            }
                            Log.i(LOG_TAG, "next songID = " + songId);
                        }
                        // When the player screen is active, a REPEAT broadcast gives it the new
                        // position and path.
                        if (PublicClass.playerActive) {
                            Intent repeat = new Intent("com.dorrito.reverb.action.REPEAT");
                            repeat.putExtra("SongId", songId);
                            repeat.putExtra("Path", queuedPath != null ? queuedPath : MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId)));
                            PublicClass.sendBroadcast(MainActivity.this, repeat);
                        }
                        Log.i(LOG_TAG, "Executed repeat!!!");
                        break;
                    }
                }
                // Progress codes 60 to 90 show the menu item with a stage icon, and 70 animates
                // it; 100 hides it.
                switch (intent.getAction()) {
                    case "com.dorrito.reverb.action.UPDATE_PROGRESS":
                        switch (intent.getIntExtra("SERVICE_BROADCAST", 0)) {
                            case 60:
                                menuProgress.setVisible(true);
                                menuProgress.setIcon(R.drawable.download_a);
                                break;
                            case 70:
                                menuProgress.setVisible(true);
                                menuProgress.setIcon(R.drawable.download_anim);
                                ((AnimationDrawable) menuProgress.getIcon()).start();
                                break;
                            case 80:
                                menuProgress.setVisible(true);
                                menuProgress.setIcon(R.drawable.download_b);
                                break;
                            case 90:
                                menuProgress.setVisible(true);
                                menuProgress.setIcon(R.drawable.download_c);
                                break;
                            case 100:
                                menuProgress.setVisible(false);
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Art job for one song row, run on loopingThread. It loads only while the view is attached at
     * some position, and on the UI thread it sets the bitmap only if the view still shows pos, so
     * a recycled row does not get another row's art.
     */
    private class mSongAdapterRunnable implements Runnable {
        private ImageView view;
        private String path;
        private int albumId;
        private MyAdCursorAdapter adapter;
        private int pos;

        mSongAdapterRunnable(ImageView view, String path, int albumId, MyAdCursorAdapter adapter, int pos) {
            this.view = view;
            this.path = path;
            this.albumId = albumId;
            this.adapter = adapter;
            this.pos = pos;
        }

        @Override
        public void run() {
            try {
                if (adapter.getViewPosition(view) != -1) {
                    final Bitmap image = PublicClass.getMainAlbumArt(path, albumId, getApplicationContext().getResources());
                    Log.i(LOG_TAG, "view position=" + adapter.getViewPosition(view) + "; pos=" + pos);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                if (adapter.getViewPosition(view) == pos) {
                                    view.setImageBitmap(image);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Art job for a group row. It queries that group's songs and prefers a cached album art file
     * found by album id, otherwise the first song with an embedded picture. The result is set
     * under the same position check as the song job.
     */
    private class pGroupAdapterRunnable implements Runnable {
        private String gr, arg;
        private int pos;
        private ImageView view;
        private PublicClass.PositioningSimpleCursorAdapter adapter;

        pGroupAdapterRunnable(ImageView view, PublicClass.PositioningSimpleCursorAdapter adapter, String gr, String arg, int pos) {
            this.gr = gr;
            this.arg = arg;
            this.pos = pos;
            this.adapter = adapter;
            this.view = view;
        }

        @Override
        public void run() {
            try {
                if (adapter.getViewPosition(view) != -1) {
                    // gr and arg serve as the group and subgroup filter, the same pair
                    // getListAdapter uses.
                    Cursor curs = MusicDatabase.cursorDB(dbHelper, gr, arg);
                    int albumId = 0;
                    curs.moveToPosition(-1);
                    // Prefer a cached album art file, otherwise fall back to an embedded picture
                    while (albumId <= 0 && curs.moveToNext()) {
                        // The cached file is named by album id, as Album Arts/<id>.jpg under the
                        // app's folder in external storage.
                        if ((new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getResources().getString(R.string.app_code_name) + "/Album Arts/" + curs.getInt(5) + ".jpg")).exists())
                            albumId = curs.getInt(5);
                    }
                    String path = null;
                    // With a cached match, path stays null and albumId alone is used. Otherwise
                    // path ends at the first song with an embedded picture, or at the last song
                    // tried if none has one.
                    if (albumId <= 0) {
                        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                        byte[] art = null;
                        curs.moveToPosition(-1);
                        while (art == null && curs.moveToNext()) {
                            path = curs.getString(4);
                            metadataRetriever.setDataSource(path);
                            art = metadataRetriever.getEmbeddedPicture();
                        }
                    }
                    curs.close();
                    // The bitmap is decoded here, off the UI thread; only setImageBitmap is posted
                    // back.
                    final Bitmap image = PublicClass.getMainAlbumArt(path, albumId, getResources());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adapter.getViewPosition(view) == pos) {
                                    view.setImageBitmap(image);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(MainActivity.this, e).storeException(MainActivity.class.getCanonicalName());
            }
        }
    }

    /**
     * Returns true when pos lies outside the last visible range, and then refreshes the range from
     * listView. With a range of 0 to 7, pos 5 gives false, while pos 8 gives true and stores the
     * list's current first and last visible positions.
     */
    private boolean adapterPositions(int pos, AdapterView listView) {
        if (pos < songListPositions[0] | pos > songListPositions[1]) {
            songListPositions = new int[]{listView.getFirstVisiblePosition(), listView.getLastVisiblePosition()};
            return true;
        }
        return false;
    }

    /**
     * Last visible range as [first, last]; {-1, -1} makes any position count as outside. The song
     * list and the group lists share it.
     */
    private int[] songListPositions = {-1, -1};

    /**
     * Rationale dialog: OK asks the system again with the same request code, while Cancel only
     * closes it, so onResume asks again on the next resume.
     */
    private void permissionGetter() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setMessage(R.string.storage_permission_rational).setTitle(R.string.permission_topic)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_READ_STORAGE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        PublicClass.ReverbDialog dialog = PublicClass.ReverbDialog.instantiate(alert);
        dialog.show(getSupportFragmentManager(), null);
    }
}
