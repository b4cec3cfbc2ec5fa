/*
 * Exercises the song library, playback through MusicService and the full player as a user would,
 * with real activities on Robolectric's main looper. The Sys shadow handles startService,
 * stopService and bindService for MusicService by posting their work to the main looper, so one
 * MusicService instance is created, started, bound and destroyed in request order. library()
 * builds the catalogue, files, media durations and album art the tests read. reset() closes the
 * database helpers and clears the static state the app and Sys keep between tests. Tests poll with
 * waitFor until plays() or the views show the expected state.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** Jobs 1-3: the library, a song played through MusicService, and the full player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPlayerTest.Sys.class)
public class LibraryPlayerTest {

    /**
     * Does for MusicService what a device does: startService and stopService reach the one running
     * instance on the main looper, bindService hands out that instance's binder.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Sys extends ShadowContextImpl {
        /**
         * The instance start, stop and bind reach; null until the first start or bind, and again
         * once a stop has been served.
         */
        static MusicService running;
        /**
         * Also the startId handed to onStartCommand, so a fresh instance's first start gets 1.
         */
        static int starts; // onStartCommand calls the running instance has had
        // MusicService intents started since reset, and bindService calls made with one of them.
        static final Set<Intent> started = ConcurrentHashMap.newKeySet();
        /**
         * Lets a test see whether the app bound with the very intent it started the service with.
         */
        static final AtomicInteger binds = new AtomicInteger();

        /**
         * Only explicit intents naming MusicService are routed here; an intent without a component
         * falls through.
         */
        static boolean music(Intent i) {
            return i.getComponent() != null && i.getComponent().getClassName().equals(MusicService.class.getName());
        }

        /**
         * Posted tasks run first in, first out, so requests are served in the order they were
         * made.
         */
        static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }

        /**
         * Creates the service on first use, calling onCreate once, and on every call registers its
         * binder so the next bind hands out this instance.
         */
        static void ensure(Intent i) {
            if (running == null) {
                running = Robolectric.buildService(MusicService.class, i).get();
                running.onCreate();
            }
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MusicService.class), running.onBind(i));
        }

        @Implementation
        protected ComponentName startService(Intent i) {
            if (music(i)) started.add(i);
            // onStartCommand runs only when the main looper next runs its tasks, as on a device.
            if (music(i)) post(() -> {
                ensure(i);
                starts++;
                running.onStartCommand(i, 0, starts);
            });
            // The superclass still records the start, which is what getNextStartedService reads.
            return super.startService(i);
        }

        @Implementation
        protected boolean stopService(Intent i) {
            // True only if a MusicService instance exists when stop is asked for.
            boolean was = music(i) && running != null;
            // running and starts are cleared before onDestroy, so a start posted after this one
            // builds a fresh instance with startId 1.
            if (was) post(() -> {
                MusicService r = running;
                running = null;
                starts = 0;
                if (r != null) r.onDestroy();
            });
            super.stopService(i);
            return was;
        }

        // Binds once the requests made before it have been served, as the system does.
        @Implementation
        protected boolean bindService(Intent i, ServiceConnection c, int flags) {
            // Intent does not override equals, so only the same intent object passed to
            // startService is counted.
            if (i != null && started.contains(i)) binds.incrementAndGet();
            if (!music(i)) return super.bindService(i, c, flags);
            // The bind is queued behind any start already posted, so the connection receives a
            // service that has run onStartCommand.
            post(() -> {
                ensure(i);
                superBind(i, c, flags);
            });
            // Reports success for MusicService before the bind has happened.
            return true;
        }

        /**
         * Lets the posted lambda reach the superclass bindService.
         */
        private void superBind(Intent i, ServiceConnection c, int flags) {
            super.bindService(i, c, flags);
        }
    }

    /**
     * Each row is title, album, artist and genre; Alpha and Beta share album One.
     */
    static final String[][] SONGS = {{"Beta", "One", "Bob", "Rock"}, {"Alpha", "One", "Ann", "Pop"},
            {"Gamma", "Two", "Ann", "Pop"}};
    static String[] paths = new String[3]; // by title order: Alpha, Beta, Gamma

    /** Three catalogue rows as DatabaseConfig enters them, their files, audio and cached album art. */
    static void library(Context app) throws IOException {
        // Helpers and Sys are static, so state from an earlier test is cleared first.
        reset();
        SQLiteOpenHelper db = MusicDatabase.setDbHelper(app);
        File dir = new File(app.getFilesDir(), "Music");
        dir.mkdirs();
        for (String[] s : SONGS) {
            File f = new File(dir, s[0] + ".mp3");
            // Three bytes only make the file exist; what it plays is given by the media info
            // registered below.
            java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
            MusicDatabase.enterDatabase(db, f.getName(), f.getPath(), dir.getPath(), s[0], s[1], 1, s[3], (byte) 0,
                    s[2], "P", "Unknown", "Unknown", 2001, 1, 200000);
            // Registered both by path and by file Uri, so the player finds 200000 ms, shown as
            // 03:20, whichever form it is given.
            audio(f.getPath(), 200000);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)),
                    new ShadowMediaPlayer.MediaInfo(200000, 0));
            // Art is cached as the album id plus .jpg under the app's Album Arts folder; each
            // image is artSide(album) wide and 8 high, so a bitmap's width tells which album's art
            // a view shows.
            int album = MusicDatabase.getAlbumId(db, f.getPath());
            File art = new File(Environment.getExternalStorageDirectory(),
                    "Android/data/com.dorrito.reverb/Album Arts/" + album + ".jpg");
            art.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(artSide(s[1]), 8, BufferedImage.TYPE_INT_RGB), "jpg", art);
        }
        // Sorted by title to match the list's order, unlike SONGS.
        paths = new String[]{dir + "/Alpha.mp3", dir + "/Beta.mp3", dir + "/Gamma.mp3"};
    }

    static void audio(String source, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    // Each album's cached art has its own width.
    static int artSide(String album) {
        // Album One gives 30 px, any other album 40 px.
        return album.equals("One") ? 30 : 40;
    }

    static void reset() {
        // Closed and nulled so the next setDbHelper opens a fresh database.
        for (SQLiteOpenHelper h : new SQLiteOpenHelper[]{MusicDatabase.dbHelper, ListeningHabitDatabase.dbHelper,
                AppUsageDatabase.dbHelper, ReverbException.dbHelper})
            if (h != null) h.close();
        MusicDatabase.dbHelper = ListeningHabitDatabase.dbHelper = AppUsageDatabase.dbHelper = ReverbException.dbHelper = null;
        // Sys.running outlives a test, so a service left running is destroyed here.
        if (Sys.running != null) Sys.running.onDestroy();
        Sys.running = null;
        Sys.starts = 0;
        Sys.started.clear();
        Sys.binds.set(0);
        // The app's static playback state, reset so each test starts with nothing playing and an
        // empty queue.
        PublicClass.playing = PublicClass.repeating = PublicClass.playerActive = false;
        PublicClass.group = PublicClass.subgroup = null;
        PublicClass.queueList.clear();
        PublicClass.playingPath = "";
        MainActivity.songId = 0;
        MainActivity.playing = false;
    }

    static MusicService service() {
        return Sys.running;
    }

    /** True once the running service plays the file and holds it as its only start. */
    static boolean plays(String path) {
        MusicService s = service();
        // starts == 1 means the instance has had exactly one onStartCommand call, so the song was
        // reached without a further start request.
        return s != null && s.getUri() != null && path.equals(s.getPlayerPath()) && s.getPlayState() && Sys.starts == 1;
    }

    static View row(AbsListView list, int position) {
        // Lays the list out 480 by 4000 px so every row gets a view; getChildAt counts from the
        // first visible row, hence the offset.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int side(ImageView v) {
        // Width of the shown bitmap: 30 for album One's art, 40 for Two's.
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    private Context app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // With this false, unbindService does not call onServiceDisconnected on the app's
        // connection.
        shadowOf((android.app.Application) app).setUnbindServiceCallsOnServiceDisconnected(false);
        library(app);
        // Repeat mode 0 is where the cycle in fullPlayerControls starts.
        PublicClass.setRepeatState(app, 0);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The activity goes first, then reset() destroys any running service and closes the
        // databases.
        main.pause().stop().destroy();
        reset();
    }

    private AbsListView shown() {
        // The tab area holds one list or grid at a time, as its first child.
        return (AbsListView) ((ViewGroup) main.get().findViewById(R.id.tab_list)).getChildAt(0);
    }

    // Job 1: all songs, the grid's groups, a group opening its songs.
    @Test
    public void libraryShowsSongsAndGroups() throws InterruptedException {
        // An interrupted permission request answers with empty arrays: no answer, the list stays.
        main.get().onRequestPermissionsResult(45, new String[0], new int[0]);
        // An empty result must neither finish the activity nor clear the list.
        assertFalse(main.get().isFinishing());
        AbsListView songs = shown();
        assertEquals(3, songs.getCount());
        // Rows follow title order, so Alpha is first though it was entered second.
        assertEquals("Alpha", text(row(songs, 0), R.id.list_title));
        assertEquals("Gamma", text(row(songs, 2), R.id.list_title));

        main.get().findViewById(R.id.music_tab).performClick();
        AbsListView grid = shown();
        View albums = row(grid, 1);
        // Grid position 1 opens the album groups.
        grid.performItemClick(albums, 1, 1);
        AbsListView groups = shown();
        assertEquals(2, groups.getCount());
        View one = row(groups, 0);
        assertEquals("One", text(one, R.id.group_name));
        // Album One groups Alpha and Beta.
        assertEquals("2", text(one, R.id.group_size));
        ImageView art = one.findViewById(R.id.group_art);
        // Art arrives asynchronously, so the test waits for album One's 30 px bitmap.
        waitFor(() -> art.getDrawable() instanceof BitmapDrawable && side(art) == artSide("One"));
        // A second bind of the same row keeps its art.
        groups.getAdapter().getView(0, one, groups);
        // Rebinding with the same convert view must keep the loaded art.
        assertTrue(art.getDrawable() instanceof BitmapDrawable && side(art) == artSide("One"));

        groups.performItemClick(one, 0, 0);
        AbsListView albumSongs = shown();
        assertEquals(2, albumSongs.getCount());
        // Inside album One the songs again follow title, putting Beta second.
        assertEquals("Beta", text(row(albumSongs, 1), R.id.list_title));
    }

    // Job 1: list rows. The queue's durations in a zone half an hour off the hour; an ad slot bound
    // twice before layout, then recycled to a row without an ad.
    @Test
    public void nowPlayingDurationsAndAdSlots() {
        MainActivity a = main.get();
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30; 200000 ms read as a zoned time is 05:33:20, which would show
        // 33:20 instead of 03:20.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            PublicClass.queueList.add(MusicDatabase.getSongId(MusicDatabase.dbHelper, paths[0]));
            a.findViewById(R.id.music_tab).performClick();
            AbsListView grid = shown();
            // Grid position 5 opens the now-playing list, whose one row is Alpha from the queue.
            grid.performItemClick(row(grid, 5), 5, 5);
            assertEquals("03:20", text(row(a.findViewById(R.id.pn_list), 0), R.id.list_duration));
        } finally {
            TimeZone.setDefault(zone);
        }

        // Six rows for an adapter given 5 as its last argument; each bound view carries a title
        // and an ad container.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "SONG_TITLE", "ALBUM_ID"});
        for (int i = 0; i < 6; i++) rows.addRow(new Object[]{i, "Song " + i, 1});
        MyAdCursorAdapter ads = new MyAdCursorAdapter(a, R.layout.songlist_layout_2, rows,
                new String[]{"SONG_TITLE", "ALBUM_ID"}, new int[]{R.id.list_title, R.id.ad_container},
                new AdRequest.Builder().build(), 5);
        ListView list = new ListView(a);
        // The network is marked up so position 0's view gets an ad; it is set back to false at the
        // end.
        PublicClass.netConn = true;
        // Position 0 is bound twice to the same view before that view is attached, laid out and
        // idled.
        View slot = ads.getView(0, null, list);
        ads.getView(0, slot, list);
        FrameLayout host = new FrameLayout(a);
        host.addView(slot);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(host);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = slot.findViewById(R.id.ad_container);
        // Binding twice must not leave two ads in the slot.
        assertEquals(1, container.getChildCount());
        // Reusing the view for position 1 empties the ad container.
        ads.getView(1, slot, list);
        assertEquals(0, container.getChildCount());
        PublicClass.netConn = false;
    }

    // Job 2: a song from the list plays through MusicService; the footer's controls; the
    // notification's title and buttons.
    @Test
    public void songPlaysWithFooterAndNotification() throws InterruptedException {
        MainActivity a = main.get();
        ((ViewGroup) row(shown(), 0)).getChildAt(0).performClick();
        // plays() needs the service started once and playing Alpha.
        waitFor(() -> plays(paths[0]));
        TextView total = a.findViewById(R.id.total_time);
        // The footer's total time appears once the service reports the 200000 ms duration.
        waitFor(() -> total.getText().toString().equals("03:20"));
        assertEquals(artSide("One"), side(a.findViewById(R.id.album_art)));
        waitFor(() -> shadowOf(service()).getLastForegroundNotification() != null);
        // The notification's RemoteViews are inflated to read its title.
        View note = shadowOf(service()).getLastForegroundNotification().contentView.apply(a, null);
        assertEquals("Alpha", text(note, R.id.not_title));

        a.findViewById(R.id.play).performClick();
        // Play toggles the service at once, without waiting for the looper.
        assertFalse(service().getPlayState());
        a.findViewById(R.id.play).performClick();
        assertTrue(service().getPlayState());
        android.widget.SeekBar seek = a.findViewById(R.id.seek_bar);
        // A 1000 px bar tapped at x=300 aims near 30% of 200000 ms, 60000 ms; the range allows for
        // the bar's padding.
        seek.layout(0, 0, 1000, 40);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service().playerGetProgress() > 40000 && service().playerGetProgress() < 70000);

        a.findViewById(R.id.next).performClick();
        waitFor(() -> plays(paths[1]));
        a.findViewById(R.id.previous).performClick();
        waitFor(() -> plays(paths[0]));

        // The notification's buttons, pressed while the library is in the background.
        main.pause().stop();
        // With the activity stopped, the receiver's codes act on the service alone: 20 moves to
        // Beta, 40 toggles play off, and 30 returns to Alpha and plays it again.
        app.sendBroadcast(new Intent(app, TransitionReceiver.class).putExtra("mediaInterface", 20));
        waitFor(() -> plays(paths[1]));
        app.sendBroadcast(new Intent(app, TransitionReceiver.class).putExtra("mediaInterface", 40));
        waitFor(() -> !service().getPlayState());
        app.sendBroadcast(new Intent(app, TransitionReceiver.class).putExtra("mediaInterface", 30));
        waitFor(() -> plays(paths[0]));
        // Resumed so tearDown can pause it again.
        main.start().resume();
    }

    // Play pressed on the notification while the song still prepares is let be, so the song
    // starts; a short loss of audio focus pauses it and focus regained plays it on.
    @Test
    public void playPressedWhilePreparingAndFocusRegained() throws InterruptedException {
        // ASSERT makes any MediaPlayer call made in a state that does not allow it fail the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // A 1000 ms preparation delay keeps Alpha preparing while play is pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(paths[0]))),
                new ShadowMediaPlayer.MediaInfo(200000, 1000));
        ((ViewGroup) row(shown(), 0)).getChildAt(0).performClick();
        // The service holds a player that is not prepared yet.
        waitFor(() -> service() != null && service().playerState());
        assertFalse(service().getPrepared());
        // The play code arrives mid-preparation; the song must still start once prepared.
        app.sendBroadcast(new Intent(app, TransitionReceiver.class).putExtra("mediaInterface", 40));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> plays(paths[0]));

        // The listener the service passed with its latest audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses at once; regaining focus resumes playback after the main looper
        // runs.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service().getPlayState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service().getPlayState());
    }

    // Job 3: the full player, opened from the footer or the menu: play/pause, next and previous
    // by button and swipe, seek, the repeat mode's cycle with its icon and toast.
    @Test
    public void fullPlayerControls() throws InterruptedException {
        MainActivity a = main.get();
        ((ViewGroup) row(shown(), 0)).getChildAt(0).performClick();
        waitFor(() -> plays(paths[0]));
        // An upward fling on the footer opens the player, as the menu does.
        View footer = a.findViewById(R.id.footer);
        // Three events 10 ms apart at x=50: down at y=40, move to 20, up at 0, an upward fling of
        // 40 px in 20 ms.
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++)
            footer.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 50, 40 - i * 20, 0));
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.full_player));
        // The menu's intent is the one used to build the player below.
        Intent open = shadowOf(a).getNextStartedActivity();
        // Main is paused and stopped, as it would be behind the player.
        main.pause().stop();
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        PlayerActivity p = pc.get();
        TextView title = p.findViewById(R.id.song_title);
        // The player shows the title only once it has the service's state, so the test waits.
        waitFor(() -> title.getText().toString().equals("Alpha"));
        p.findViewById(R.id.media_play).performClick();
        assertFalse(service().getPlayState());
        p.findViewById(R.id.media_play).performClick();
        assertTrue(service().getPlayState());

        p.findViewById(R.id.media_next).performClick();
        waitFor(() -> plays(paths[1]) && title.getText().toString().equals("Beta"));
        p.findViewById(R.id.media_previous).performClick();
        waitFor(() -> plays(paths[0]) && title.getText().toString().equals("Alpha"));

        // Swipes over the 200 px art: past its width left is next, right is previous; a short
        // one springs back and the song goes on.
        View surface = p.findViewById(R.id.scroll_surface), group = p.findViewById(R.id.media_group);
        // -250 passes the art's 200 px width leftward, so Beta plays and the group springs back to
        // 0.
        swipe(surface, -250);
        waitFor(() -> plays(paths[1]) && title.getText().toString().equals("Beta") && group.getLeft() == 0);
        swipe(surface, 250);
        waitFor(() -> plays(paths[0]) && title.getText().toString().equals("Alpha") && group.getLeft() == 0);
        // 100 px stays under the width: the group returns and Alpha keeps playing.
        swipe(surface, 100);
        waitFor(() -> group.getLeft() == 0);
        assertTrue(plays(paths[0]));

        android.widget.SeekBar seek = p.findViewById(R.id.player_seek);
        // x=500 on a 1000 px bar aims near 100000 ms, half the song.
        seek.layout(0, 0, 1000, 40);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service().playerGetProgress() > 80000 && service().playerGetProgress() < 120000);

        ImageButton repeat = p.findViewById(R.id.shuffle);
        // Expected after each press, counting from the state 0 set in setUp.
        int[] icons = {R.drawable.repeat_one, R.drawable.repeat_all, R.drawable.repeat_all_once, R.drawable.no_repeat};
        String[] toasts = {"Repeat this track", "Repeat track list", "Repeat all tracks once", "Play without repeat"};
        for (int i = 0; i < 4; i++) {
            repeat.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The state steps 1, 2, 3, then wraps to 0 on the fourth press.
            assertEquals((i + 1) % 4, PublicClass.getRepeatState(p));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The icon is compared by bitmap content with the decoded drawable resource.
            assertTrue(((BitmapDrawable) repeat.getDrawable()).getBitmap().sameAs(
                    BitmapFactory.decodeResource(p.getResources(), icons[i])));
        }
        pc.pause().stop().destroy();
    }
    // The full player opened from the menu while nothing plays offers play, which starts the row.
    // In a zone half an hour off UTC, the list and the player keep each duration's minutes.
    @Test
    public void idlePlayerOffersPlayAndTimesKeepTheirMinutes() throws InterruptedException {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // Main is rebuilt after the zone change, so its list formats durations under the new
            // default zone.
            main.pause().stop().destroy();
            main = Robolectric.buildActivity(MainActivity.class).setup();
            // 200000 ms must read 03:20, not the 33:20 a zoned format at UTC+5:30 would give.
            assertEquals("03:20", text(row(shown(), 0), R.id.list_duration));
            MainActivity a = main.get();
            a.onOptionsItemSelected(new RoboMenuItem(R.id.full_player));
            Intent open = shadowOf(a).getNextStartedActivity();
            main.pause().stop();
            ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, open).setup();
            shadowOf(Looper.getMainLooper()).idle();
            View play = pc.get().findViewById(R.id.media_play);
            // With nothing playing, the player offers play.
            assertEquals(View.VISIBLE, play.getVisibility());
            // Play starts the first row's song, Alpha.
            play.performClick();
            TextView duration = pc.get().findViewById(R.id.player_duration);
            waitFor(() -> plays(paths[0]) && duration.getText().toString().equals("03:20"));
            pc.pause().stop().destroy();
            main.start().resume();
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    // A finger drawn dx px across the surface in ten moves, then lifted.
    private static void swipe(View surface, int dx) throws InterruptedException {
        long t = android.os.SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move adds dx/10 in integer arithmetic, so dx=-250 steps 25 px at a time from
            // x=300 to 50, with event times 100 ms apart.
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 300 + i * dx / 10, 50, 0));
            // The real sleep and the looper idle let the surface's posted drag work run between
            // moves.
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The finger lifts at the full offset, 1100 ms after going down.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 300 + dx, 50, 0));
    }
}
