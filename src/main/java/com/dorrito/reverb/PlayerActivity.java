/*
 * Plays one local file, a shared file or stream, or an entry of a database or online list, and
 * keeps the screen in step with MusicService. onCreate works out the source from the launching
 * intent or saved state. onStart then calls serviceStart(path, state), which builds the service
 * intent and, on a worker thread, either binds to a running service or waits for old playback to
 * end before starting a new one. Once connected, worker threads load album art, tint the
 * background from the art's colours and poll progress every 200 ms; killThreads stops them by
 * clearing the shared threadsRunning and backgroundRunning flags and joining. Swipes and the skip
 * buttons animate the media group's left margin, and an animation that ends at an outer bound
 * stops the service, steps songId and starts again, while broadcast receivers handle completion,
 * repeat, notification skips and download icons.
 */
package com.dorrito.reverb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.inmobi.ads.InMobiBanner;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("UnusedParameters")
public class PlayerActivity extends ReverbActivities.ReverbDrawerActivity {
    /**
     * State tags handed to serviceStart: RUNNING_SERVICE binds to a service that is already
     * running, FRESH_START starts one after the old playback ends, and NULL matches neither case
     * of its switch, so only the intent is built and nothing is bound or started.
     */
    private static final int NULL = 0x00;
    private static final int FRESH_START = 0xD5;//213
    private static final int RUNNING_SERVICE = 0x141;//321
    private static final String LOG_TAG = "PlayerActivity";

    /**
     * Album art of the previous, current and next entry. onSaveInstanceState writes them to files
     * for streams, and the swipe end handler shifts them between the three image views before the
     * new track's art is loaded.
     */
    private Bitmap preArt, art, postArt;
    /**
     * onlineList keeps the raw strings so they can go into a saved Bundle; onlineData holds the
     * same entries parsed into maps, in the same order, so songId indexes both and the maps are
     * read for "Title", "Artist", "filename" and "Duration".
     */
    private ArrayList<String> onlineList;
    private ArrayList<HashMap<String, String>> onlineData;
    private String onlineAuthor;
    /**
     * Track length in milliseconds as last read by the progress thread; the seek listener maps its
     * 0 to 100 range onto it.
     */
    private int duration = 1;
    private ImageView mediaArt, nextArt, previousArt, underlingPrevious, underlingNext;
    private ImageButton mediaButton, nextButton, previousButton;
    /**
     * musicBinder is set when the connection is made and cleared on unbind or stop; preBinder
     * keeps the binder that serviceStop detaches, so the disconnect callback can still reach the
     * service.
     */
    private MusicService.MusicBinder musicBinder, preBinder;
    /**
     * Database rows of the current PublicClass group and subgroup; for local lists songId is a row
     * position in it, for streams an index into onlineData.
     */
    private Cursor cursor;
    private SQLiteOpenHelper dbHelper;
    private String path;
    private int songId;
    private int time;
    private TextView timeText, durationText, songTitle, songArtist;
    private LinearLayout mediaGroup;
    private Intent intent;
    private SongMeta meta;
    private RelativeLayout.LayoutParams mParam;
    private boolean local, dummied;
    /**
     * state holds the tag that onStart passes next to serviceStart; songCount bounds songId for
     * swipes and for completion stepping.
     */
    private int state, songCount;
    private GestureDetector gesture;
    private RelativeLayout backgrounder;
    /**
     * Swipe bounds in pixels, built from the art width once the first layout is done.
     */
    private SwipeOffset offset;
    private ValueAnimator animator;
    /**
     * A looping thread whose handler runs animateGroup, so the ValueAnimator is started on, and
     * calls back on, that thread instead of the UI thread.
     */
    private PublicClass.LoopingThread thread;
    private Handler handler = new Handler();
    /**
     * recoil is set by each animateGroup call and lets the update listener move the group even
     * toward a side with no neighbour; initialize guards the one-time SwipeOffset build.
     */
    private boolean playing, recoil, initialize;
    /**
     * Title, artist and art saved for a given uri; the connection reuses them only while their
     * "uri" entry still equals theUri, so entries from an earlier track are ignored.
     */
    private Bundle uiBundle;
    private InMobiBanner adView;
    private FrameLayout adViewContainer;
    private SeekBar seekBar;
    private CompleteReceiver complete;
    private RepeatReceiver repeatReceiver;
    private Thread progressThread, backgroundThread, serviceStartThread, artThread;
    private ImageButton repeatState;
    private MenuItem menuProgress;
    /**
     * Shared "mm:ss" formatter used both to show times and to parse online durations.
     */
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private boolean backgroundRunning = false, threadsRunning = false;
    private boolean destroyable;//For deciding whether to call serviceStop() on destroy()
    private View surfaceScroller;
    /*Variable purposing:
    local: determines if the process is related to local file or streaming file
    songCount: a global counter of the number of songs from a source
    progressThread: thread in charge of keeping UI updates>>Used by all active player activities
    backgroundThread: sets the backgounder color>>Used by all active player activities
    serviceStartThread: waits for current playback to end before starting the service
    threadsRunning: keeps the art, progress and service start threads running
    artThread: sets the album art pictures>>Used by all active player activities
    * */

    private boolean history;
    private Uri theUri;//For player activities that need it

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);//General wrapper view for swipe
        onDrawerCreate(R.layout.activity_player);

        // main here is the field inherited from the drawer base class, not the local
        // RelativeLayout declared further down; colour transitions are later applied to it.
        backgrounder = main;
        backgrounder.setBackgroundColor(Color.GRAY);
        // One helper shared by every MusicDatabase call in this class, including those made from
        // worker threads.
        dbHelper = MusicDatabase.setDbHelper(getApplicationContext());

        // Marks the player's entry as up to date; onStart recreates the activity whenever this
        // entry reads false.
        PublicClass.dbUpToDate.put(getResources().getString(R.string.title_activity_player), true);

        seekBar = (SeekBar) findViewById(R.id.player_seek);
        seekBar.setOnSeekBarChangeListener(seekChange);

        previousArt = (ImageView) findViewById(R.id.previous_art);
        mediaArt = (ImageView) findViewById(R.id.playing_art);
        nextArt = (ImageView) findViewById(R.id.next_art);
        underlingNext = (ImageView) findViewById(R.id.under_next);
        underlingPrevious = (ImageView) findViewById(R.id.under_previous);

        previousButton = (ImageButton) findViewById(R.id.media_previous);
        mediaButton = (ImageButton) findViewById(R.id.media_play);
        nextButton = (ImageButton) findViewById(R.id.media_next);

        timeText = (TextView) findViewById(R.id.player_time);
        durationText = (TextView) findViewById(R.id.player_duration);
        // Times are elapsed durations, so they are formatted in UTC, free of the zone's offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        songTitle = (TextView) findViewById(R.id.song_title);
        songArtist = (TextView) findViewById(R.id.song_artist);
        mediaGroup = (LinearLayout) findViewById(R.id.media_group);

        repeatState = (ImageButton) findViewById(R.id.shuffle);
        surfaceScroller = findViewById(R.id.scroll_surface);

        // The stored repeat state runs from 0 to 3 and picks the icon; repeatImage gives null for
        // any other value.
        repeatState.setImageBitmap(repeatImage(PublicClass.getRepeatState(this), getResources()));
        // The detector only sees down and move events, which swipeListener forwards; lifting the
        // finger is handled by swipeListener itself.
        gesture = new GestureDetector(surfaceScroller.getContext(), gestureListener);
        surfaceScroller.setOnTouchListener(swipeListener);
        previousButton.setOnClickListener(mediaClick);
        mediaButton.setOnClickListener(mediaClick);
        nextButton.setOnClickListener(mediaClick);
        repeatState.setOnClickListener(repeatStateListener);

        RelativeLayout main = (RelativeLayout) findViewById(R.id.player_layout);
        //initialize swipe variables when view tree is observed
        initialize = true;
        // The art width is zero until layout has run, so the swipe bounds cannot be built earlier
        // in onCreate; the listener stays registered and fires on every later layout pass.
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (initialize) {
                    offset = new SwipeOffset(mediaArt.getWidth());
                    // Cleared, so offset is built only on the first layout pass.
                    initialize = false;
                }
            }
        });

        // Animates the media group's left margin as whole pixels; its callbacks arrive on the
        // thread that started it, which is the looping thread.
        animator = new ValueAnimator();
        mParam = (RelativeLayout.LayoutParams) mediaGroup.getLayoutParams();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int leftMove = (Integer) animation.getAnimatedValue();
                // The group's current laid-out left edge, compared with the next value to tell the
                // direction of the move.
                int currentLeft = mediaGroup.getLeft();
                /*If swipe movement does not exceed the bounds,
                *continue according to direction length requirement to centralize it*/
                if (history && leftMove < offset.maxOffset && leftMove > offset.minOffset
                        && (songId - 1 >= 0 || leftMove < currentLeft || recoil)
                        && (songId + 1 < songCount || leftMove > currentLeft || recoil)) {
                    // Reached only with history, strictly inside the outer bounds and not heading
                    // toward a missing neighbour unless recoil is set. Example: songId 0, left 0,
                    // next value 40, no recoil: there is no previous entry and the move is
                    // rightward, so the margin stays put.
                    mParam.setMargins(leftMove, 0, 0, 0);
                }
                // Update callbacks run on the looping thread, and views may only be changed on the
                // UI thread, so the layout change is posted; it is posted even when the margin was
                // left unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaGroup.setLayoutParams(mParam);
                    }
                });
            }
        });
        // Decides at the end of each animation whether the song changes.
        animator.addListener(animListener);

        // Must run before any animateGroup call, since that method posts to this thread's handler.
        thread = new PublicClass.LoopingThread();
        thread.start();

        //Show addView at the bottom of screen
        adView = PublicClass.displayAdView(this, (RelativeLayout) findViewById(R.id.player_ad));

        /*Receive intent for a media file, a list entry or an online stream*/
        Intent intent = getIntent();
        // Three extras select the source: "file" marks a position in the database list, "Bundle"
        // carries a uri and a position, and "Online" carries an online list; with none of them the
        // intent's data uri is played alone.
        String intentString = intent.getStringExtra("file");
        Bundle bundle = intent.getBundleExtra("Bundle");
        Bundle onlineExtra = intent.getBundleExtra("Online");
        // One receiver object serves several filters; the UPDATE_PROGRESS registration at the end
        // of onCreate always happens, so onDestroy always has a registration to remove.
        complete = new CompleteReceiver();
        // Stands in for songCount when there is no database cursor: the list size for streams, 1
        // for a single file.
        int count = 0;
        // Any exception while reading the source is only logged, leaving the remaining fields at
        // their defaults, such as songId 0 and a null path.
        try {
            if (intentString != null && intentString.equals("file")) {
                //Now it is time to set the songId variable
                songId = intent.getIntExtra("songId", -1);
                // songId is a row position in this cursor, and the file path is looked up through
                // the row's id.
                cursor = MusicDatabase.cursorDB(dbHelper, PublicClass.group, PublicClass.subgroup);

                //Calculate path of the playFile, which will be used to acess this file
                path = MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId));
                // With history the neighbours exist, so side art, skip buttons and swipe moves are
                // enabled.
                history = true;
                // onStart keeps this tag only while PublicClass.playing is true; otherwise it
                // turns into NULL and nothing is bound.
                state = RUNNING_SERVICE;
                local = true;
                theUri = Uri.fromFile(new File(path));
                // Removes the flag from the activity's own intent, so a later getIntent() in this
                // activity no longer matches this branch and saved state is read instead.
                intent.putExtra("file", (String) null);
            } else if (savedInstanceState != null) {
                // Restores what onSaveInstanceState wrote under the same keys.
                songId = savedInstanceState.getInt("SongId");
                path = savedInstanceState.getString("Path");
                local = savedInstanceState.getBoolean("Local");
                if (local) {//If it is a local file, retrieve a cursor of the database
                    cursor = MusicDatabase.cursorDB(dbHelper, PublicClass.group, PublicClass.subgroup);
                } else {//Else, a stream was initialized
                    // Only streams keep a list in the Bundle, which is parsed again into maps;
                    // local lists are rebuilt from the database cursor.
                    onlineList = savedInstanceState.getStringArrayList("Content");
                    if (onlineList != null) onlineData = getOnlineData(onlineList);
                    onlineAuthor = savedInstanceState.getString("OnlineAuthor");
                    count = savedInstanceState.getInt("SongCount");
                }
                history = savedInstanceState.getBoolean("History");

                // Carries over a hidden repeat button.
                if (!savedInstanceState.getBoolean("repeatVisible")) {
                    repeatState.setVisibility(View.INVISIBLE);
                    repeatState.setEnabled(false);
                }
                //Initialize UI component for Service bind action
                if (savedInstanceState.getString("theUri") != null) {
                    // The art keys held file names when saved; they are overwritten here with the
                    // bitmaps read back from the fixed file names, and the art thread reads them
                    // with getParcelable.
                    theUri = Uri.parse(savedInstanceState.getString("theUri"));
                    uiBundle = savedInstanceState.getBundle("UI bundle");
                    try {
                        //Add image bitmaps from saved files
                        uiBundle.putParcelable("main art", PublicClass.getImageFromFile(this, "main_art"));
                        uiBundle.putParcelable("pre art", PublicClass.getImageFromFile(this, "pre_art"));
                        uiBundle.putParcelable("post art", PublicClass.getImageFromFile(this, "post_art"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(LOG_TAG, "For some reason did not theUri is not there");
                }
                // Together the two branches register completion for every source except a local
                // file with history; the single-file and online starts register it too.
                if (local & !history) {//register broadcast only if local and does not have history
                    registerAppReceiver(complete, new IntentFilter("com.dorrito.reverb.action.COMPLETED"));
                } else if (!local) {//register broadcast also if not local
                    registerAppReceiver(complete, new IntentFilter("com.dorrito.reverb.action.COMPLETED"));
                }
                state = RUNNING_SERVICE;
            } else {
                // A uri plus a list position: an http or https scheme means a stream, otherwise
                // the uri must resolve to an existing file to count as local, and one that
                // resolves to nothing stays non-local.
                if (bundle != null) {
                    songId = bundle.getInt("SongId");
                    theUri = Uri.parse(bundle.getString("Uri"));
                    cursor = MusicDatabase.cursorDB(dbHelper, PublicClass.group, PublicClass.subgroup);
                    history = false;
                    if (theUri != null) {
                        if (theUri.getScheme() != null && theUri.getScheme().startsWith("http")) {
                            local = false;
                        } else {
                            path = PublicClass.UriRetriever.getPath(this, theUri);
                            if (path != null && new File(path).exists()) {
                                local = true;
                            }
                        }
                    }
                    // As in the first branch, onStart turns this into NULL unless playback is on.
                    state = RUNNING_SERVICE;
                } else if (onlineExtra != null) {
                    songId = onlineExtra.getInt("SongId");
                    local = false;
                    history = true;
                    state = FRESH_START;
                    onlineList = onlineExtra.getStringArrayList("Content");
                    onlineData = getOnlineData(onlineList);
                    onlineAuthor = onlineExtra.getString("AuthorList");
                    theUri = Uri.parse(onlineExtra.getString("Uri"));
                    count = onlineExtra.getInt("Count");
                    Log.i(LOG_TAG, "Uri=" + theUri);

                    // Resets the replay-once toggle that repeat state 3 uses.
                    PublicClass.repeating = false;
                    // isMusicActive is true for any audio on the device; when it is, MusicService
                    // is stopped, and the fresh start then waits in serviceStart(Intent) until
                    // PublicClass.playing is cleared.
                    AudioManager manager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                    if (manager != null && manager.isMusicActive()) {
                        Intent restart = new Intent(this, MusicService.class);
                        stopService(restart);
                    }
                    registerAppReceiver(complete, new IntentFilter("com.dorrito.reverb.action.COMPLETED"));
                    // The notification's next and previous move through the online list.
                    registerAppReceiver(complete, new IntentFilter("com.dorrito.reverb.action.PLAYNEXT"));
                    registerAppReceiver(complete, new IntentFilter("com.dorrito.reverb.action.PLAYPREVIOUS"));
                } else {//Setup player for straight file Intent
                    // A bare view intent: one file or stream with no list, so songCount becomes 1.
                    theUri = intent.getData();
                    if (theUri != null) {
                        path = PublicClass.UriRetriever.getPath(this, theUri);
                    }
                    count = 1;
                    AudioManager manager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                    if (manager != null && manager.isMusicActive()) {
                        Intent restart = new Intent(this, MusicService.class);
                        stopService(restart);
                    }
                    history = false;
                    state = FRESH_START;
                    // local only when the path names an existing file; songId comes from the
                    // database lookup, and the lookup and any folder scan run off the UI thread.
                    if (path != null) {
                        local = new File(path).exists();
                        songId = MusicDatabase.getSongId(dbHelper, path);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateDatabase(songId, path);
                            }
                        }).start();
                    } else {
                        local = false;
                    }

                    // With visible false the mode is not read: all side art and both skip buttons
                    // are hidden.
                    viewVisibility(history, 5);
                    repeatState.setVisibility(View.INVISIBLE);
                    repeatState.setEnabled(false);
                    registerAppReceiver(complete, new IntentFilter("com.dorrito.reverb.action.COMPLETED"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A cursor is present for every database source; otherwise the count from the chosen
        // branch is used.
        if (cursor != null) {
            songCount = cursor.getCount();
        } else {
            songCount = count;
        }
        Log.i(LOG_TAG, "Uri=" + theUri + "; local=" + local);
        Log.i(LOG_TAG, "path=>" + path);

        // These registrations happen on every path through onCreate.
        repeatReceiver = new RepeatReceiver();
        Log.i(LOG_TAG, "SongId is: " + songId + "; SongCount is: " + songCount);
        registerAppReceiver(repeatReceiver, new IntentFilter("com.dorrito.reverb.action.REPEAT"));
        registerAppReceiver(complete, new IntentFilter("com.dorrito.reverb.action.UPDATE_PROGRESS"));
        // Tells other screens a player is open; onDestroy clears it.
        PublicClass.playerActive = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menuProgress is kept for the download icons driven by UPDATE_PROGRESS broadcasts; until
        // this runs it is null, and the receiver's catch absorbs the exception a broadcast would
        // raise.
        boolean created = onDrawerCreateOptionsMenu(menu, R.menu.menu_main_player);
        menuProgress = menu.findItem(R.id.menu_progress);
        menu.removeItem(R.id.action_helper);
        menu.removeItem(R.id.full_player);
        return created;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer base class gets the item first; MenuClass handles the rest with the current
        // songId and cursor.
        return super.onOptionsItemSelected(item) || MenuClass.getMenu(item, this, songId, cursor, drawerToggle);
    }

    @Override
    protected void onSaveInstanceState(Bundle save) {
        // Each key matches one read back in the savedInstanceState branch of onCreate; songCount
        // is restored only for streams, since local lists recount their cursor.
        save.putParcelable("Intent", intent);
        save.putInt("SongId", songId);
        save.putString("Path", path);
        save.putBoolean("History", history);
        save.putBoolean("repeatVisible", repeatState.getVisibility() == View.VISIBLE);
        save.putBoolean("Local", local);
        save.putStringArrayList("Content", onlineList);
        save.putInt("SongCount", songCount);
        save.putString("OnlineAuthor", onlineAuthor);

        if (theUri != null) {
            // Total bytes of the three bitmaps, used only for the log line below.
            int bitmapSize = ((art != null) ? art.getByteCount() : 0) +
                    ((preArt != null) ? preArt.getByteCount() : 0) +
                    ((postArt != null) ? postArt.getByteCount() : 0);
            Log.i(LOG_TAG, "Saved Image size= " + bitmapSize);

            save.putString("theUri", theUri.toString());
            Log.i(LOG_TAG, "saved theUri in savedInstanceState");
            // The "uri" entry lets the restored screen check that the saved title, artist and art
            // belong to the track being played.
            Bundle hold = new Bundle();
            //Put this necessary info to help recreate UI elements working with threads
            hold.putString("uri", theUri.toString());
            if (meta != null) {
                hold.putString("title", meta.title);
                hold.putString("artist", meta.artist);
            }

            // Local art can be reloaded from the file path, so only stream art is written to files
            // here.
            if (!local) {
                try {
                    //Save the album art images to files if not local
                    hold.putString("main art", PublicClass.saveImageToFile(art, this, "main_art"));
                    hold.putString("pre art", PublicClass.saveImageToFile(preArt, this, "pre_art"));
                    hold.putString("post art", PublicClass.saveImageToFile(postArt, this, "post_art"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            save.putBundle("UI bundle", hold);
        }
        super.onSaveInstanceState(save);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing entry makes booleanValue throw; that exception is only logged and the start
        // goes on.
        try {
            if (!PublicClass.dbUpToDate.get(getResources().getString(R.string.title_activity_player)).booleanValue()) {
                recreate();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must be set before serviceStart, or its waiting thread and the UI
        // threads exit at once.
        threadsRunning = true;
        // Logs a usage row under the registered name, or the app id when no name is set.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                (PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0)
                        ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Started", null);
        if (!PublicClass.playing && !history) {
            Log.i(LOG_TAG, "playing = " + PublicClass.playing + "; while history = " + history);
        }
        // Example: returning with playback on gives RUNNING_SERVICE and a bind; a FRESH_START left
        // by onCreate or serviceStop is kept; a RUNNING_SERVICE left by onStop becomes NULL while
        // nothing plays, so the screen shows but nothing binds.
        if (PublicClass.playing) {
            state = RUNNING_SERVICE;
            if (intent == null) intent = new Intent(this, MusicService.class);
        } else if (state == FRESH_START) {
            state = FRESH_START;
        } else {
            state = NULL;
        }
        serviceStart(path, state);
        // onStop decides this again each time the screen leaves view.
        destroyable = false;
        Log.i(LOG_TAG, "songId: " + songId + "; state: " + state);
    }

    @Override
    public void onBackPressed() {
        // Hands the current position and play flag to MainActivity's statics so it reflects this
        // screen on return.
        MainActivity.songId = songId;
        MainActivity.playing = playing;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any exception from the ad view, including a null one, is only logged.
            adView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Only a screen without a list whose service is not playing is marked, so onDestroy stops
        // the service for it.
        if (musicBinder != null && !history && !musicBinder.getService().getPlayState()) {
            destroyable = true;
            Log.i(LOG_TAG, "Destroyable activated!!!");
        }
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                (PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0)
                        ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Stopped", null);
        // Unbinding also clears the shared flags and joins the worker threads on this UI thread.
        serviceUnbind();
        if (intent != null) {
            // onStart turns this into NULL unless playback is on when the screen returns.
            state = RUNNING_SERVICE;
        }
        musicBinder = null;
        killThreads();
        // Keeps MainActivity on the entry last shown here.
        MainActivity.songId = songId;
        Log.i(LOG_TAG, "PlayerActivity stopped; state=" + state + "!!!");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing it stops the progress and service start threads.
        threadsRunning = false;
        // Set by onStop, and cleared again by every onStart, so only a screen that stopped while
        // idle and was then destroyed stops the service.
        if (destroyable) {
            serviceStop();
            Log.i(LOG_TAG, "Destroying player stops Service!!!");
        }
        // Each unregisterReceiver call drops every filter the receiver object was registered with.
        if (complete != null) {
            unregisterReceiver(complete);
        }
        // Asks SQLite to free non-essential memory as the screen goes away.
        SQLiteDatabase.releaseMemory();
        unregisterReceiver(repeatReceiver);
        Log.i(LOG_TAG, "PlayerActivity destroyed!!!");
        // Pairs with the flag set at the end of onCreate.
        PublicClass.playerActive = false;
        super.onDestroy();
    }

    /**Registers a receiver for the app's own broadcasts, which PublicClass.sendBroadcast addresses to this package*/
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every registration in this class goes through here, so the two unregisterReceiver calls
        // in onDestroy undo all of them.
        registerReceiver(receiver, filter);
    }

    /**Looks up the meta data of a played file from the database, the file itself or the online list
     * @param filePath The file path to retrieve meta data*/
    private SongMeta getSongMeta(String filePath) {
        // Sources are tried in order: the list row at songId, whose columns 0, 2 and 5 become
        // title, artist and album id; tags of the file or stream when songId is negative; a
        // database lookup by path; the online list. Example: a shared file not in the database has
        // no cursor and a negative id, so its own tags are read.
        if (cursor != null && cursor.moveToPosition(songId)) {
            return new SongMeta(cursor.getString(0), cursor.getString(2), cursor.getInt(5));
        } else if (songId < 0) {
            return local ? getRawMeta(filePath, null) : getRawOnlineMeta(songId);
        } else if (local) {
            Cursor cursor = MusicDatabase.getNotification(dbHelper, filePath);
            // Gives null when the path has no row; callers check meta for null before using it.
            return cursor.moveToFirst() ? new SongMeta(cursor.getString(0), cursor.getString(1),
                    cursor.getInt(2)) : null;
        } else {
            return getRawOnlineMeta(songId);
        }
    }

    /**
     * Modes, when visible: 0 shows all side art and buttons, 1 hides the previous side, 2 the next
     * side, 3 shows the next side, 4 the previous side; other modes do nothing. Callers pass
     * history as visible, so a screen without a list always hides both sides.
     */
    private void viewVisibility(boolean visible, int mode) {
        if (!visible) {
            underlingPrevious.setVisibility(View.INVISIBLE);
            previousArt.setVisibility(View.INVISIBLE);

            nextArt.setVisibility(View.INVISIBLE);
            underlingNext.setVisibility(View.INVISIBLE);

            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
        } else if (mode == 0) {
            underlingPrevious.setVisibility(View.VISIBLE);
            previousArt.setVisibility(View.VISIBLE);

            nextArt.setVisibility(View.VISIBLE);
            underlingNext.setVisibility(View.VISIBLE);

            nextButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        } else if (mode == 1) {/*Make previous art go away*/
            underlingPrevious.setVisibility(View.INVISIBLE);
            previousArt.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.GONE);
        } else if (mode == 2) {/*Make next art go away*/
            nextArt.setVisibility(View.INVISIBLE);
            underlingNext.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.GONE);
        } else if (mode == 3) {
            nextArt.setVisibility(View.VISIBLE);
            underlingNext.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (mode == 4) {
            underlingPrevious.setVisibility(View.VISIBLE);
            previousArt.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    /**Convert list of saved string values of meta data to a list of map data. Useful when restoring
     * instance state using data saved from a previous state
     *
     * @param onlineList string values
     * @return list of map data
     */
    private ArrayList<HashMap<String, String>> getOnlineData(ArrayList<String> onlineList) {
        // Each entry string is split into blocks and then turned into a map, keeping the list
        // order so positions line up with onlineList.
        ArrayList<HashMap<String, String>> onlineData = new ArrayList<>();
        for (String content : onlineList) {
            String[] blocks = PublicClass.contentToList(content);
            onlineData.add(PublicClass.contentToMap(blocks));
        }
        return onlineData;
    }

    /**Starts a thread that waits a while for current playback to end, then starts and binds the
     * service. */
    private void serviceStart(final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Recorded so killThreads can join this thread.
                serviceStartThread = Thread.currentThread();
                int count = 0;
                // Because & does not short-circuit, count is bumped on every check, including the
                // one that ends the loop. If playback stops after k sleeps, count is k + 1, so the
                // service starts only when k is at most 13 (2.6 s). After 15 sleeps count is 16
                // and nothing is started. A cleared threadsRunning also ends the wait early, and
                // the start still goes ahead.
                while (PublicClass.playing & threadsRunning & count++ < 15) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (count < 15) {
                    try {
                        // startService keeps the service running after this screen unbinds; the
                        // bind that follows gives the screen its binder through the connection.
                        startService(intent);
                        Log.i(LOG_TAG, "Main start service called; service = " + intent.getComponent());
                        bindService(intent, connection, BIND_AUTO_CREATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**Builds the service intent for the current file or stream, then either binds to a running
     * service or starts a fresh one.
     * @param path The filePath used to retrieve the meta and media file
     *             @param state Determines whether this MusicService is a fresh start or just binding
     *                              to an existing service */
    private boolean serviceStart(final String path, final int state) {
        // Returns bound, which is filled on the worker thread further down.
        Log.i(LOG_TAG, "start service called");
        // Set again after serviceStop cleared it, so the start waits for the stopped playback.
        threadsRunning = true;
        Log.i(LOG_TAG, "path=>" + path);
        Log.i(LOG_TAG, "songId=>" + songId);

        // A new intent on each call; a component is set only for playable input, so an intent with
        // no class is never started or bound.
        intent = new Intent();
        // An array, so the worker thread can write the bind result into it.
        final boolean[] bound = new boolean[1];


        // The spinner replaces the play button only for a state that starts or binds.
        if (state != NULL) handler.post(new Runnable() {
            @Override
            public void run() {
                mediaButton.setVisibility(View.GONE);
                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
            }
        });

        final boolean singled;
        if (local) {
            if (path != null && new File(path).exists()) {
                intent.setData(Uri.fromFile(new File(path)));
                // Listening data for this path goes with the intent.
                intent.putExtra("MetaContent", PublicClass.bundleFromCursor(MusicDatabase.listeningHabit(dbHelper, path)));
                // No player for .ify files is here: as for a missing file, the intent names no
                // class, so nothing is started.
                if (path.endsWith(".ify")) {
                    singled = true;
                } else {
                    intent.setClass(this, MusicService.class);
                    singled = false;
                }
            } else {
                singled = true;
            }
        } else {
            // Streams carry theUri, and the list entry at songId when there is a list.
            intent.setData(theUri);
            if (onlineData != null) intent.putExtra("MetaContent", PublicClass.bundleFromMap(onlineData.get(songId)));
            if (theUri.toString().endsWith(".ify")) {
                singled = true;
            } else {
                intent.setClass(this, MusicService.class);
                singled = false;
            }
        }

        /*Connect to Reverb server to generate a Reverb streaming link*/
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local files skip the connection test; a stream that fails it goes no
                    // further, and the spinner posted above stays shown.
                    if (local || ServerHandler.connectionTest()) {
                        // Only http or https links whose authority is present and differs from the
                        // host named in the check are sent to ServerHandler for a media link; a
                        // null or "unsuccessful" answer keeps the original uri.
                        if (theUri != null && (
                                (theUri.getScheme() != null && theUri.getScheme().equals("http")
                                        | theUri.getScheme().equals("https")
                                )
                                        & (theUri.getAuthority() != null && !theUri.getAuthority().equals("www.streamhost.example"))
                        )
                                ) {
                            String url = ServerHandler.reverbMediaUrl(theUri.toString());
                            if (intent != null & url != null && !url.equals("unsuccessful")) {
                                // theUri itself is replaced, so later saves, art lookups and
                                // uiBundle checks use the returned link.
                                theUri = Uri.parse(url);
                                intent.setData(theUri);
                            }
                        }

                        // RUNNING_SERVICE only binds; FRESH_START goes through the waiting start
                        // thread; NULL matches neither case and leaves the intent unused.
                        switch (state) {
                            case RUNNING_SERVICE:
                                if (!singled) {//Attach meta data for notifications
                                    // Meta is kept from an earlier bind if present; a fresh start
                                    // always reads it again.
                                    if (meta == null) meta = getSongMeta(path);
                                    if (meta != null & intent != null) {
                                        // These extras describe the track for the service's
                                        // notification.
                                        intent.putExtra("SongId", songId);
                                        intent.putExtra("Title", meta.title);
                                        intent.putExtra("Artist", meta.artist);
                                        intent.putExtra("AlbumId", meta.albumId);
                                    }
                                }
                                Log.i(LOG_TAG, "Binding running Service!");
                                if (intent != null)
                                bound[0] = bindService(intent, connection, BIND_AUTO_CREATE);
                                playing = true;
                                break;
                            case FRESH_START:
                                if (!singled) {
                                    meta = getSongMeta(path);//Get raw meta data to place on UI
                                    if (meta != null & intent != null) {//Get details for Notifications
                                        intent.putExtra("SongId", songId);
                                        intent.putExtra("Title", meta.title);
                                        intent.putExtra("Artist", meta.artist);
                                        intent.putExtra("AlbumId", meta.albumId);
                                    }
                                }
                                Log.i(LOG_TAG, "Starting service fresh!");
                                if (intent != null) serviceStart(intent);
                                playing = true;
                                // The parameter state shadows the field, so the field is reached
                                // through PlayerActivity.this and now records a running service.
                                PlayerActivity.this.state = RUNNING_SERVICE;
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return bound[0];
    }

    /**Unbinds any existing connection to the service, including the dummy one, and stops the
     * threads that keep the UI in sync with music progress*/
    private void serviceUnbind() {
        // Unbinds only when the service reports a binding, then forgets the binder so the UI
        // threads see null and stop.
        if (musicBinder != null && musicBinder.getService().getBound()) {
            unbindService(connection);
            meta = null;
            Log.i(LOG_TAG, "Unbound at main un-binder!!!");
            musicBinder = null;
        }
        if (dummied) {
            unbindService(dummy);
            meta = null;
            dummied = false;
        }
        // Joins the worker threads on the calling thread before the state is reset.
        killThreads();
        state = RUNNING_SERVICE;
    }

    /**
     * The joins block the calling thread. The loops notice the cleared flags within one sleep, 100
     * or 200 ms. artThread has no loop, so its join waits for whatever art it is loading.
     */
    private void killThreads() {
        // The flags must be cleared before the joins, or the polling loops would never end and the
        // joins would block.
        backgroundRunning = false;
        threadsRunning = false;
        try {
            if (progressThread != null && progressThread.isAlive()) progressThread.join();
            if (backgroundThread != null && backgroundThread.isAlive()) backgroundThread.join();
            if (serviceStartThread != null && serviceStartThread.isAlive()) serviceStartThread.join();
            // The art thread has no loop, so this join waits for any art still loading.
            if (artThread != null && artThread.isAlive()) artThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void serviceStop() {
        preBinder = musicBinder;//Kept so onServiceDisconnected can stop the service
        // Unbinding first matters: the system does not destroy a started service while a client is
        // still bound to it, so stopService alone would leave it running.
        serviceUnbind();

        // After an earlier serviceStop cleared the intent, a plain MusicService intent is built so
        // the stop is still sent.
        if (intent != null) {
            stopService(intent);
        } else {
            Intent service = new Intent(this, MusicService.class);
            stopService(service);
        }

        // Resets the controls to idle: play icon, zero times and an empty seek bar.
        playing = false;
        mediaButton.setImageResource(R.drawable.media_play);
        timeText.setText(getString(R.string.default_time));
        durationText.setText(getString(R.string.default_time));
        seekBar.setProgress(0);
        // FRESH_START is kept by onStart while nothing plays, so the next start begins new
        // playback.
        state = FRESH_START;
        intent = null;
        meta = null;

        Log.i(LOG_TAG, "Service disconnection called for!!!");
    }

    /**Starts a {@link DatabaseConfig} service for the folder of a local file that has no database
     * entry.
     * @param songId The song id of the played file, negative when not in the database
     * @param path The file path, whose parent folder is scanned
     */
    private void updateDatabase(int songId, String path) {
        // Example: songId -1 with a local "/music/a.mp3" starts DatabaseConfig for "/music"; a
        // known song, a stream, a null path or an ".ify" file starts nothing.
        boolean notInList = songId < 0, needsScan = notInList & local;
        try {
            if (needsScan & path != null && !path.endsWith(".ify")) {
                Intent dataBase = new Intent(this, DatabaseConfig.class);
                dataBase.putExtra("System Paths", new String[]{new File(path).getParent()});
                startService(dataBase);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Retrieves meta data of a media object using the MediaMetaDataRetriever class, via the path
     * argument. Uri argument anticipates online meta retrievals.
     *
     * @param filePath The file path to retrieve meta data.
     * @param uri      The global resource identifier, to use only when filePath argument is null
     */
    private SongMeta getRawMeta(String filePath, Uri uri) {
        // Reads from the path when there is one, else from the uri with no extra headers; a
        // failure to set the source is only logged.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (filePath != null) {
                retriever.setDataSource(filePath);
            } else {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Meta read from tags never carries an album id, so it is always -1 here.
        int albumId = -1;
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null) {
            title = getString(R.string.unknown_title);
        }
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = getString(R.string.unknown_artist);
        }

        return new SongMeta(title, artist, albumId);
    }

    /**Retrieves meta data of an online media object from the online list, or else from the stream
     * @param arrayId The position of the object in the online list
     * @return SongMeta The neatly packaged meta data of the target object
     */
    private SongMeta getRawOnlineMeta(int arrayId) {
        // Uses the list entry at arrayId, with empty title or artist replaced by the unknown
        // strings; the album id is 0.
        if (onlineData != null && !onlineData.isEmpty() && onlineData.get(arrayId) != null) {
            String title = !onlineData.get(arrayId).get("Title").isEmpty() ?
                    onlineData.get(arrayId).get("Title") : getString(R.string.unknown_title);
            String artist = !onlineData.get(arrayId).get("Artist").isEmpty() ?
                    onlineData.get(arrayId).get("Artist") : getString(R.string.unknown_artist);
            return new SongMeta(title, artist, 0);
        } else {
            // The network read has to run off the main thread, and the immediate join makes this
            // method wait for it as if it were a plain call.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (theUri != null && (!"file".equals(theUri.getScheme())
                            & "www.streamhost.example".equals(theUri.getAuthority()))) {
                        // The owner and file name are cut from the query. Example:
                        // "...?owner=a1&filename=t.mp3" gives author "a1" and filename "t.mp3".
                        String theUriString = theUri.toString();
                        int authorEnd = theUriString.indexOf("&filename=");
                        int authorStart = theUriString.indexOf("?owner=") + "?owner=".length();
                        String filename = theUriString.substring(authorEnd + "&filename=".length());
                        String author = theUriString.substring(authorStart, authorEnd);

                        HashMap<String, String> map = PublicClass.contentToMap(ServerHandler.getMetaData(filename, author));
                        // The list is replaced by one entry holding the fetched map, so index 0
                        // describes the current stream.
                        onlineData = new ArrayList<>();
                        onlineData.add(map);

                        String title = !map.get("Title").isEmpty() ? map.get("Title") : getString(R.string.unknown_title);
                        String artist = !map.get("Artist").isEmpty() ? map.get("Artist") : getString(R.string.unknown_artist);
                        meta = new SongMeta(title, artist, 0);
                    } else if (theUri != null && (!"file".equals(theUri.getScheme())
                            & !"www.streamhost.example".equals(theUri.getAuthority()))) {
                        meta = getRawMeta(null, theUri);
                    }
                }
            });
            try {
                thread.start();
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return meta;
        }
    }

    /**
     * Maps repeat states 0 to 3 to their icons.
     */
    private Bitmap repeatImage(int state, Resources resources) {
        switch (state) {
            case 0:
                return BitmapFactory.decodeResource(resources, R.drawable.no_repeat);
            case 1:
                return BitmapFactory.decodeResource(resources, R.drawable.repeat_one);
            case 2:
                return BitmapFactory.decodeResource(resources, R.drawable.repeat_all);
            case 3:
                return BitmapFactory.decodeResource(resources, R.drawable.repeat_all_once);
        }
        return null;
    }

    private SeekBar.OnSeekBarChangeListener seekChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; the 0 to 100 progress is scaled to milliseconds. Example: 50
            // on a 240000 ms track seeks to 120000.
            if (fromUser && musicBinder != null) {
                musicBinder.getService().playerSeek(progress * duration / 100);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private ServiceConnection dummy = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // It tells serviceUnbind this connection has to be released.
            dummied = true;
            Log.i(LOG_TAG, "Dummy connection used!!!");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        // The art whose colours tint the background; reset on each connect so the tint thread
        // waits for the new track's art.
        private Bitmap background;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(LOG_TAG, "ServiceConnecting connection!");
            // Proceeds when theUri or path names something other than an ".ify" file; both sides
            // are always evaluated, and the inner null checks keep that from throwing.
            if ((theUri != null && !theUri.toString().endsWith(".ify")) | (path != null && !path.endsWith(".ify"))) {
                background = null;
                musicBinder = (MusicService.MusicBinder) service;
                // The wait polls the service, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        backgroundRunning = true;
                        threadsRunning = true;
                        try {
                            int count = 0;
                            do {
                                // && binds tighter than ||. The loop ends when playback is on and
                                // the service already plays this path or theUri, when the binder
                                // is gone, or after 40 polls of 100 ms (4 s). Clearing
                                // backgroundRunning also ends it.
                                if (PublicClass.playing && (musicBinder == null || (
                                        musicBinder.getService().getUri() != null &&
                                                musicBinder.getService().getUri().getPath() != null &&
                                                (musicBinder.getService().getUri().getPath().equals(path) |
                                                        musicBinder.getService().getUri().equals(theUri))
                                ) || !(count < 40 & backgroundRunning))) {
                                    break;
                                }
                                Thread.sleep(100);
                                count++;
                            } while (musicBinder != null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A binder dropped during the wait means the screen unbound, so no UI is
                        // built.
                        if (musicBinder == null) return;
                        // Everything below touches views, so it runs on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Builds the screen only while the service reports its player
                                // state.
                                if (musicBinder != null && musicBinder.getService().playerState()) {
                                    // All side art is hidden until the neighbours are known.
                                    viewVisibility(false, 0);
                                    if (local) {
                                        Log.i(LOG_TAG, "Local call to music service");
                                        Log.i(LOG_TAG, "Service connection path is: " + path);
                                        // The current art comes from the database album id, and
                                        // background is set at once so the tint thread can start.
                                        art = PublicClass.getAlbumArt(path, MusicDatabase.getAlbumId(dbHelper, path), getResources());
                                        mediaArt.setImageBitmap(art);
                                        background = art;

                                        Log.i(LOG_TAG, "1background:" + background + "; size=" + background.getByteCount());
                                        if (meta != null) {
                                            songTitle.setText(meta.title);
                                            songArtist.setText(meta.artist);
                                            Log.i(LOG_TAG, "Song title=>" + meta.title + "; Song artist=>" + meta.artist);
                                        } else {
                                            Log.i(LOG_TAG, "meta was null!!!");
                                        }

                                        // Previous art comes from the cursor row before songId,
                                        // with column 5 read as that row's album id.
                                        if (songId - 1 >= 0 && history) {//Change previous at ~ songId >= 0
                                            viewVisibility(true, 4);

                                            if (cursor.moveToPosition(songId - 1)) {
                                                int pathId = (int) MusicDatabase.getIdAtPosition(cursor, songId - 1);
                                                String target = MusicDatabase.getFilepath(dbHelper, pathId);
                                                preArt = PublicClass.getAlbumArt(target, cursor.getInt(5), getResources());
                                                previousArt.setImageBitmap(preArt);
                                            }
                                        } else {//Make previous art invisible at ~ songId < 0
                                            viewVisibility(history, 1);
                                        }

                                        // The next side is shown only when the cursor has a row
                                        // after songId.
                                        if (history && (songId + 1 < cursor.getCount())) {//Change next, since such position exists
                                            viewVisibility(true, 3);

                                            if (cursor.moveToPosition(songId + 1)) {
                                                int pathId = (int) MusicDatabase.getIdAtPosition(cursor, songId + 1);
                                                String target = MusicDatabase.getFilepath(dbHelper, pathId);
                                                postArt = PublicClass.getAlbumArt(target, cursor.getInt(5), getResources());
                                                nextArt.setImageBitmap(postArt);
                                            }
                                        } else {//Make next art invisible at songId + 1 >= songCount
                                            viewVisibility(history, 2);
                                        }
                                    } else {//online call initiated >> build on delay, some arts
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Recorded so killThreads can join this thread.
                                                artThread = Thread.currentThread();
                                                // Saved art is reused only while the saved uri still
                                                // matches theUri; otherwise the art is fetched for
                                                // theUri.
                                                if (uiBundle != null && uiBundle.getString("uri") != null
                                                        && uiBundle.getString("uri").equals(theUri.toString())
                                                        & uiBundle.getParcelable("main art") != null & threadsRunning) {
                                                    art = uiBundle.getParcelable("main art");
                                                    background = art;
                                                } else if (threadsRunning) {
                                                    art = PublicClass.getOnlineAlbumArt(theUri, getResources());
                                                    background = art;
                                                }
                                                if (threadsRunning) handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mediaArt.setImageBitmap(art);
                                                    }
                                                });

                                                // When the threads have been stopped and a previous
                                                // entry exists, this branch is taken but its inner
                                                // check skips the work, so no view change is posted.
                                                if (songId - 1 >= 0 & (history | !threadsRunning)) {

                                                    if (threadsRunning) {
                                                        if (uiBundle != null && uiBundle.getString("uri") != null
                                                                && uiBundle.getString("uri").equals(theUri.toString())
                                                                & uiBundle.getParcelable("pre art") != null) {
                                                            preArt = uiBundle.getParcelable("pre art");
                                                        } else {
                                                            // The previous entry's art is found by building its
                                                            // link from the author and that entry's "filename".
                                                            preArt = PublicClass.getOnlineAlbumArt(Uri.parse(
                                                                    ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId - 1).get("filename"))), getResources());
                                                        }
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                viewVisibility(true, 4);
                                                                previousArt.setImageBitmap(preArt);
                                                            }
                                                        });
                                                    }
                                                } else {//Make previous art invisible at ~ songId < 0 or Main View
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            viewVisibility(history, 1);
                                                        }
                                                    });
                                                }

                                                // & binds tighter than |, so this reads !history |
                                                // ((last song) & threadsRunning). Next art is
                                                // hidden whenever there is no history, and at the
                                                // last entry only while the threads are still
                                                // wanted.
                                                if (!history | (songId + 1 >= songCount) & threadsRunning) {
                                                    //Make next art invisible at songId + 1 >= songCount and Main View
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            viewVisibility(history, 2);
                                                        }
                                                    });
                                                } else {//Change next, since such position exists
                                                    if (threadsRunning) {
                                                        if (uiBundle != null && uiBundle.getString("uri") != null
                                                                && uiBundle.getString("uri").equals(theUri.toString())
                                                                & uiBundle.getParcelable("post art") != null) {
                                                            postArt = uiBundle.getParcelable("post art");
                                                        } else {
                                                            // As for the previous side, the link is built from
                                                            // the next entry's "filename".
                                                            postArt = PublicClass.getOnlineAlbumArt(Uri.parse(
                                                                    ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId + 1).get("filename"))), getResources());
                                                        }
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                viewVisibility(true, 3);
                                                                nextArt.setImageBitmap(postArt);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }).start();

                                        // Saved title and artist are used only for the same uri;
                                        // otherwise meta fills them in.
                                        if (uiBundle != null && uiBundle.getString("uri") != null
                                                && uiBundle.getString("uri").equals(theUri.toString())
                                                & uiBundle.getString("title") != null) {
                                            songTitle.setText(uiBundle.getString("title"));
                                        } else if (meta != null) {
                                            songTitle.setText(meta.title);
                                        }
                                        if (uiBundle != null && uiBundle.getString("uri") != null
                                                && uiBundle.getString("uri").equals(theUri.toString())
                                                & uiBundle.getString("artist") != null) {
                                            songArtist.setText(uiBundle.getString("artist"));
                                        } else if (meta != null) {
                                            songArtist.setText(meta.artist);
                                        }
                                    }
                                    // Waits up to 100 polls of 100 ms (10 s) for an art loader to
                                    // set background, then derives the tint.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            backgroundThread = Thread.currentThread();
                                            int count = 0;
                                            while (background == null & count < 100 & backgroundRunning) {
                                                try {
                                                    Thread.sleep(100);
                                                    count++;
                                                    Log.i(LOG_TAG, "3background:" + background + "; size="
                                                            + ((background != null) ? background.getByteCount() : 0));
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            Log.i(LOG_TAG, "4background:" + background + "; size="
                                                    + ((background != null) ? background.getByteCount() : 0));

                                            if (backgroundRunning) {
                                                try {
                                                    // Generation runs asynchronously; if background is
                                                    // still null after the wait, Palette.from throws and
                                                    // the catch falls back to grey.
                                                    Palette.from(background).generate(new Palette.PaletteAsyncListener() {
                                                        @Override
                                                        public void onGenerated(Palette palette) {
                                                            // The muted swatch sets the colour over a 500 ms
                                                            // transition, with grey when the art has no such
                                                            // swatch.
                                                            Palette.Swatch colour = palette.getMutedSwatch();

                                                            Log.i(LOG_TAG, "swatch state=" + (colour != null));
                                                            if (colour != null) {
                                                                PublicClass.colorTransition(backgrounder, 500, colour.getRgb());
                                                                Log.i(LOG_TAG, "get swatch color=" + colour.getRgb());
                                                            } else {
                                                                PublicClass.colorTransition(backgrounder, 500, Color.GRAY);
                                                            }
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            backgrounder.setBackgroundColor(Color.GRAY);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }).start();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressThread = Thread.currentThread();

                                            // Ends when the player stops, the binder goes or
                                            // threadsRunning is cleared, refreshing every 200
                                            // ms.
                                            while (musicBinder != null && musicBinder.getService() != null &&
                                                    musicBinder.getService().playerState() & threadsRunning) {
                                                try {
                                                    if (musicBinder.getService().playerDuration() != duration) {
                                                        Log.i(LOG_TAG, "Duration changed from " + duration);
                                                    }
                                                    // Playback position in milliseconds.
                                                    time = musicBinder.getService().playerGetProgress();
                                                    // Local files and streams with no list take the
                                                    // player's length; list streams parse the entry's
                                                    // "Duration" text as GMT. Example: "03:30" gives
                                                    // 210000.
                                                    if (local) {
                                                        duration = musicBinder.getService().playerDuration();
                                                    } else if (onlineData != null && onlineData.get(songId) != null) {
                                                        try {
                                                            format.setTimeZone(TimeZone.getTimeZone("GMT"));
                                                            duration = (int) format.parse(onlineData.get(songId).get("Duration")).getTime();
                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else if (theUri != null && theUri.getScheme() != null && theUri.getScheme().startsWith("http")) {
                                                        duration = musicBinder.getService().playerDuration();
                                                    }

                                                    // The button shows the spinner while buffering, a
                                                    // pause icon while playing and a play icon
                                                    // otherwise.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            timeText.setText(format.format(new Date(time)));
                                                            durationText.setText(format.format(new Date(duration)));

                                                            if (musicBinder != null && musicBinder.getService().isBuffering()) {
                                                                mediaButton.setVisibility(View.GONE);
                                                                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
                                                            } else if (musicBinder != null && musicBinder.getService().getPlayState()) {
                                                                mediaButton.setImageResource(R.drawable.media_pause);
                                                                mediaButton.setVisibility(View.VISIBLE);
                                                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                                            } else {
                                                                mediaButton.setImageResource(R.drawable.media_play);
                                                                mediaButton.setVisibility(View.VISIBLE);
                                                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });

                                                    // A percentage of the track; the guard avoids
                                                    // dividing by zero. Example: 60000 of 240000 gives
                                                    // 25.
                                                    if (duration > 0) {
                                                        seekBar.setProgress((time * 100) / duration);
                                                    }
                                                    // The buffer percentage is shown as the secondary
                                                    // progress.
                                                    seekBar.setSecondaryProgress((musicBinder.getService().getBufferPercent()) * 100 / 100);
                                                    Thread.sleep(200);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Log.i(LOG_TAG, "Something wrong with Thread for binder connection!!!");
                                                }
                                            }
                                            Log.i(LOG_TAG, "Thread finished, musicBinder must be null!!!");
                                        }
                                    }).start();
                                } else {
                                    Log.i(LOG_TAG, "connected; but service is not running!!!");
                                }
                            }
                        });
                    }
                }).start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // preBinder is set only by serviceStop; without it this throws and the exception
                // is only logged.
                preBinder.getService().stopSelf();
                Log.i(LOG_TAG, "MusicService disconnected!!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener mediaClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no binder the play button starts the current path or stream anew; otherwise it
            // toggles the service's player.
            if (view.equals(mediaButton)) {
                if (musicBinder == null) {
                    Log.i(LOG_TAG, "Restarting connection with play button!!!");
                    serviceStart(path, FRESH_START);
                } else if (musicBinder != null) {
                    musicBinder.getService().playerPlayPause();
                }
            } else if (view.equals(previousButton)) {
                // 1001 is just past animateGroup's 1000 threshold, so a tap acts like a fling:
                // right to maxOffset for previous, left to minOffset for next.
                animateGroup(0, 1001, false);
            } else if (view.equals(nextButton)) {
                animateGroup(0, -1001, false);
            }
        }
    };

    private AnimatorListenerAdapter animListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                super.onAnimationEnd(animation);
                // The final value is compared with the outer bounds. Example: width 300 puts
                // maxOffset at 600, so a fling right that ends at 600 means previous, while a snap
                // back to 0 changes nothing.
                final int zenithLeft = (int) ((ValueAnimator) animation).getAnimatedValue();
                if (zenithLeft >= offset.maxOffset || zenithLeft <= offset.minOffset) {
                    // On the UI thread the player and service are stopped, the margin is reset,
                    // and the art is shifted one place so the new track's art shows before it is
                    // loaded again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (musicBinder != null && musicBinder.getService() != null &&
                                        musicBinder.getService().playerState()) {
                                    musicBinder.getService().playerStop();
                                }
                                Log.i(LOG_TAG, "Animating change of song to stop service!!!");
                                serviceStop();
                                mParam.setMargins(0, 0, 0, 0);//Return to position offset
                                mediaGroup.setLayoutParams(mParam);
                                if ((zenithLeft >= offset.maxOffset) && (songId - 1 >= 0)) {
                                    mediaArt.setImageBitmap(preArt);
                                    nextArt.setImageBitmap(art);
                                    previousArt.setImageResource(R.drawable.default_album_art);
                                } else if ((zenithLeft <= offset.minOffset) && (songId + 1 < songCount)) {
                                    previousArt.setImageBitmap(art);
                                    mediaArt.setImageBitmap(postArt);
                                    nextArt.setImageResource(R.drawable.default_album_art);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // At either end of the list the id stays the same, so the same entry is
                    // started again.
                    if ((zenithLeft >= offset.maxOffset) && (songId - 1 >= 0)) {//If this was previous
                        songId--;
                    } else if ((zenithLeft <= offset.minOffset) && (songId + 1 < songCount)) {//If this was next
                        songId++;
                    }
                    // A manual change ends any replay-once cycle and tells MainActivity the new
                    // position.
                    PublicClass.repeating = false;
                    MainActivity.songId = songId;
                    Log.i(LOG_TAG, "SongId is: " + songId);
                    // Local tracks take the path of the new cursor row; list streams get theUri
                    // rebuilt from the new entry's "filename".
                    if (local) {
                        path = MusicDatabase.getFilepath(dbHelper, (int) MusicDatabase.getIdAtPosition(cursor, songId));
                    } else {
                        boolean urlStream = (onlineAuthor) != null, listPresent = (onlineAuthor) != null;
                        if (urlStream & listPresent) {
                            theUri = Uri.parse(ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId).get("filename")));
                        }
                    }

                    // Posted to the UI handler, since this callback runs on the looping thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                serviceStart(path, FRESH_START);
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
    };


    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // The group dims while the finger is down; swipeListener restores it on lift.
            mediaGroup.setAlpha(0.5f);
            // onDown must claim the event or the detector delivers no scroll or
            // fling for this gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only flings faster than 1000 pixels per second in either direction animate to an
            // outer bound; slower ones are left to the lift handling.
            if (velocityX < -1000) {
                animateGroup(0, (int) velocityX, false);
                return true;
            } else if (velocityX > 1000) {
                animateGroup(0, (int) velocityX, false);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i(LOG_TAG, "distanceX is: " + distanceX);
           // distanceX is the previous position minus the current one, so its negation moves the
           // group with the finger; with speed 0 the move is applied at once.
           animateGroup(-distanceX, 0, false);
            return true;
        }
    };

    private View.OnTouchListener swipeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On lift the group's left edge picks the target. Example: width 300 gives thresholds
            // of -300 and 300, so a group at -350 goes to the next song, one at 350 to the
            // previous, and one at 100 snaps back.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    return gesture.onTouchEvent(event);
                case MotionEvent.ACTION_UP://Determine action at correct area of finger lifting
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    Log.i(LOG_TAG, "Upping now so be aware!!!");
                    int left = mediaGroup.getLeft();
                    mediaGroup.setAlpha(1);

                    if (left < offset.midMinOffset + offset.shift) {
                        animateGroup(0, -1001, true);
                    } else if (left > offset.midMaxOffset + offset.shift) {
                        animateGroup(0, 1001, true);
                    } else {
                        animateGroup(0, 0, true);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    private View.OnClickListener repeatStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The state steps 0, 1, 2, 3 and wraps to 0. Example: from 3 it is set to 4, read back
            // as over 3, and reset to 0; the icon changes only when the store call succeeds.
            if (PublicClass.setRepeatState(PlayerActivity.this, PublicClass.getRepeatState(PlayerActivity.this) + 1)) {
                if (PublicClass.getRepeatState(PlayerActivity.this) > 3) {
                    if (PublicClass.setRepeatState(PlayerActivity.this, 0)) {
                        repeatState.setImageBitmap(repeatImage(PublicClass.getRepeatState(PlayerActivity.this), getResources()));
                    }
                } else {
                    repeatState.setImageBitmap(repeatImage(PublicClass.getRepeatState(PlayerActivity.this), getResources()));
                }
            }
            // The toast names whatever state is stored after the step.
            String text = "";
            switch (PublicClass.getRepeatState(PlayerActivity.this)) {
                case 0:
                    text = "Play without repeat";
                    break;
                case 1:
                    text = "Repeat this track";
                    break;
                case 2:
                    text = "Repeat track list";
                    break;
                case 3:
                    text = "Repeat all tracks once";
                    break;
            }
            PublicClass.sendToast(PlayerActivity.this, text);
        }
    };

    private void animateGroup(float diff, float speed, final boolean recoil) {
        // recoil is a field, so the update listener reads the value from the latest call.
        this.recoil = recoil;
        thread.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // end() jumps a running animation to its final value and fires onAnimationEnd,
                // which may change the song before the new move starts.
                if (animator.isRunning()) {
                    animator.end();
                }
                int currentLeft = mediaGroup.getLeft();
                float targetLeft;
                Log.i(LOG_TAG, "Animator started; dragDiff = " + diff);
                int duration;
                // Speeds beyond 1000 either way aim at an outer bound and zero input aims at the
                // centre, each over 500 ms; any other drag jumps by diff with no duration.
                if (speed > 1000) {
                    duration = 250 * 2;
                    targetLeft = offset.maxOffset;
                } else if (speed < -1000) {
                    duration = 250 * 2;
                    targetLeft = offset.minOffset;
                } else if (diff == 0 & speed == 0) {
                    duration = 250 * 2;
                    targetLeft = offset.midOffset;
                } else {
                    duration = 0;
                    targetLeft = currentLeft + diff;
                }
                Log.i(LOG_TAG, "Thread started!!!");
                animator.setIntValues(currentLeft, (int) targetLeft);
                animator.setDuration(duration);
                Log.i(LOG_TAG, "pole is: " + targetLeft);
                try {
                    animator.start();
                } catch (Exception e) {
                    Log.i(LOG_TAG, "animation exception!!!");
                }
            }
        });
    }

    /**
     * Holds the title, artist and album id shown on screen and sent with the service intent.
     */
    private class SongMeta {
        public String title;
        public String artist;
        public int albumId;

        public SongMeta(String title, String artist, int albumId) {
            this.title = title;
            this.artist = artist;
            this.albumId = albumId;
        }
    }

    private class SwipeOffset {
        public int maxOffset;
        public int midOffset;
        public int midMaxOffset;
        public int midMinOffset;
        public int minOffset;
        public int shift;

        /**
         * Example: width 300 gives 600, 300, 0, -300 and -600. The outer values, two widths out,
         * end a move with a song change; the values one width out are the snap thresholds used on
         * lift.
         */
        public SwipeOffset(int layoutWidth) {
            maxOffset = 2 * layoutWidth;
            midMaxOffset = layoutWidth;
            midOffset = 0;
            midMinOffset = -1 * layoutWidth;
            minOffset = -2 * layoutWidth;
        }
    }

    private class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "Broadcast received!!!");
            // Dispatches on the action: completion, notification skips and download progress;
            // other actions fall to the default case.
            if (intent != null && intent.getAction() != null) {
                try {
                    Log.i(LOG_TAG, "Running through 2");
                    String actionString = intent.getAction();
                    switch (actionString) {
                        case "com.dorrito.reverb.action.COMPLETED":
                            Log.i(LOG_TAG, "Running through 3");
                            switch (intent.getIntExtra("SERVICE_BROADCAST", 0)) {
                                case 10:
                                    Log.i(LOG_TAG, "Running through 4");
                                    serviceStop();
                                    int state = PublicClass.getRepeatState(PlayerActivity.this);
                                    Log.i(LOG_TAG, "Calling repeat listener, with repeat state at= " + state);
                                    // Each repeat branch below restarts with FRESH_START after the
                                    // stop.
                                    PlayerActivity.this.state = FRESH_START;

                                    switch (state) {
                                        case 0:
                                            //songId don't want to be greater than amount of songs
                                            if ((songCount > ++songId) & (onlineAuthor) != null &
                                                    (onlineData != null)) {
                                                theUri = Uri.parse(ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId).get("filename")));
                                                serviceStart(path, FRESH_START);
                                            } else {
                                                songId--;
                                            }
                                            break;
                                        case 1:
                                            // Repeat one replays the same path or theUri.
                                            serviceStart(path, FRESH_START);
                                            break;
                                        case 2:
                                            // Repeat list advances and wraps to the first entry
                                            // after the last, but only for an online list.
                                            if ((songCount > ++songId) & (onlineAuthor) != null &
                                                    (onlineData != null)) {
                                                theUri = Uri.parse(ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId).get("filename")));
                                                serviceStart(path, FRESH_START);
                                            } else if (((onlineAuthor) != null) & (onlineData != null)) {
                                                songId = 0;
                                                theUri = Uri.parse(ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId).get("filename")));
                                                serviceStart(path, FRESH_START);
                                            }
                                            break;
                                        case 3:
                                            // Repeat once alternates: the first completion replays
                                            // the track and sets repeating, the next one clears it
                                            // and advances, wrapping at the end.
                                            if (PublicClass.repeating) {
                                                PublicClass.repeating = false;
                                                if ((songCount > ++songId) & (onlineAuthor) != null &
                                                        (onlineData != null)) {
                                                    theUri = Uri.parse(ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId).get("filename")));
                                                    serviceStart(path, FRESH_START);
                                                } else if (((onlineAuthor) != null) & (onlineData != null)) {
                                                    songId = 0;
                                                    theUri = Uri.parse(ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId).get("filename")));
                                                    serviceStart(path, FRESH_START);
                                                }
                                            } else if ((onlineAuthor) != null & (onlineData != null)) {
                                                PublicClass.repeating = true;
                                                theUri = Uri.parse(ServerHandler.getClientDataUri(onlineAuthor, onlineData.get(songId).get("filename")));
                                                serviceStart(path, FRESH_START);
                                            }
                                            break;
                                    }
                                    break;
                            }
                            break;
                        case "com.dorrito.reverb.action.PLAYNEXT":
                            // Notification skips act exactly like taps on the skip buttons.
                            mediaClick.onClick(nextButton);
                            break;
                        case "com.dorrito.reverb.action.PLAYPREVIOUS":
                            mediaClick.onClick(previousButton);
                            break;
                        case "com.dorrito.reverb.action.UPDATE_PROGRESS":
                            // Each code shows the progress item with its own icon; 70 also starts
                            // the icon's animation, and 100 hides the item.
                            switch (intent.getIntExtra("SERVICE_BROADCAST", 0)) {
                                case 60:
                                    menuProgress.setVisible(true);
                                    menuProgress.setIcon(R.drawable.download_a);
                                    break;
                                case 80:
                                    menuProgress.setVisible(true);
                                    menuProgress.setIcon(R.drawable.download_b);
                                    break;
                                case 90:
                                    menuProgress.setVisible(true);
                                    menuProgress.setIcon(R.drawable.download_c);
                                    break;
                                case 70:
                                    menuProgress.setVisible(true);
                                    menuProgress.setIcon(R.drawable.download_anim);
                                    ((AnimationDrawable) menuProgress.getIcon()).start();
                                    break;
                                case 100:
                                    menuProgress.setVisible(false);
                                    break;
                            }
                            break;
                        default:
                            // For other actions, 50 recreates the screen, while 10 and 40 stop the
                            // service and set NULL so onStart does not restart it.
                            switch (intent.getIntExtra("SERVICE_BROADCAST", 0)) {
                                case 50:
                                    recreate();
                                    break;
                                case 10:
                                case 40:
                                    serviceStop();
                                    PlayerActivity.this.state = NULL;
                                    break;
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class RepeatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unbinds first, then takes songId and path from the broadcast, with -1 when no id is
            // given, and binds to the already running service rather than starting a new one.
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals("com.dorrito.reverb.action.REPEAT")) {
                Log.i(LOG_TAG, "Yeah, reached here from main!!!");

                Log.i(LOG_TAG, "Main starting service");
                serviceUnbind();
                songId = intent.getIntExtra("SongId", -1);
                path = intent.getStringExtra("Path");

                serviceStart(path, RUNNING_SERVICE);
            }
        }
    }
}
