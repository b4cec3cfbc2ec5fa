/*
 * Exercises the library's per-song overflow menu and the playlist screens of MainActivity and
 * Tracks_for_Playlist against a real MusicDatabase. library() writes three empty mp3 files, whose
 * tags are served by ShadowMediaMetadataRetriever, enters each in the catalogue and then builds
 * MainActivity. The helpers reach rows through tab_list, open popup menus and answer AlertDialogs,
 * idling the main looper after each step so that posted work and list reloads finish before the
 * asserts. PublicClass holds static playback state, which setUp resets. tearDown closes and clears
 * the static database helper and restores the default time zone.
 */
package com.dorrito.reverb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

/** The library's song menu and local playlists (MainActivity, Tracks_for_Playlist). */
@RunWith(RobolectricTestRunner.class)
public class SongMenuPlaylistTest {
    private Application app;
    /**
     * The helper that MusicDatabase.setDbHelper returns; the tests read and write the catalogue
     * and playlists directly through it.
     */
    private SQLiteOpenHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = MusicDatabase.setDbHelper(app);
        // PublicClass fields are static and outlive a test, so the group, playing path, playing
        // flag and queue left by a previous test are cleared.
        PublicClass.group = PublicClass.subgroup = null;
        PublicClass.playingPath = "";
        PublicClass.playing = false;
        PublicClass.queueList.clear();
    }

    @After
    public void tearDown() {
        // Passing null restores the JVM's original default zone, undoing the Asia/Kolkata zone set
        // by a test.
        TimeZone.setDefault(null);
        // The helper is closed and the static reference nulled, so the next test does not find a
        // closed helper there.
        MusicDatabase.dbHelper.close();
        MusicDatabase.dbHelper = null;
    }

    // A song file with its tags, entered in the catalogue as DatabaseConfig enters a scanned file.
    private File song(String title, String album, String artist) throws Exception {
        // The file is empty: its tags come only from the metadata registered for its path. The
        // 185000 ms duration is 3:05.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        String[] f = PublicClass.getMediaMetadata(app, file);
        MusicDatabase.enterDatabase(db, f[0], f[1], f[2], f[3], f[4], 1, f[5], (byte) 0, f[6], f[7],
                "Unknown", "Unknown", 0, 0, 185000);
        return file;
    }

    /**
     * The songs are entered as Alpha, Beta, Gamma. The tests use rows 0, 1 and 2 for them in that
     * order. Alpha and Beta share album One, and Alpha and Gamma share artist Ann.
     */
    private MainActivity library() throws Exception {
        song("Alpha", "One", "Ann");
        song("Beta", "One", "Bob");
        song("Gamma", "Two", "Ann");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The list the library tab shows, and the playlist adder above it.
    private static ListView shown(MainActivity activity) {
        // Idles first so that a list rebuilt after an action is the one returned. The ListView is
        // child 0 of tab_list, and the adder text is child 1.
        idle();
        return (ListView) ((ViewGroup) activity.findViewById(R.id.tab_list)).getChildAt(0);
    }

    private static TextView adder(MainActivity activity) {
        return (TextView) ((ViewGroup) activity.findViewById(R.id.tab_list)).getChildAt(1);
    }

    /**
     * A song row's first child is an inner group whose child 3 is the overflow button. The popup's
     * item is then run by its id, as if chosen.
     */
    private static void songMenu(MainActivity activity, int row, int item) {
        ViewGroup inner = (ViewGroup) ((ViewGroup) shown(activity).getChildAt(row)).getChildAt(0);
        activity.overflowPopup(inner.getChildAt(3));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Playlist rows hold their overflow button at child 2 of the row itself.
     */
    private static void playlistMenu(MainActivity activity, int row, int item) {
        activity.overflowPlaylist(((ViewGroup) shown(activity).getChildAt(row)).getChildAt(2));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Opens the tab grid with music_tab and clicks an entry. As the asserts after each call show,
     * the tests use 0 for the song list, 4 for playlists and 5 for Now Playing.
     */
    private static void grid(MainActivity activity, int entry) {
        activity.findViewById(R.id.music_tab).performClick();
        GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.tab_list)).getChildAt(0);
        idle();
        grid.performItemClick(grid.getChildAt(entry), entry, entry);
    }

    /**
     * Returns the newest dialog after idling, cast to AlertDialog; callers expect one to be
     * showing.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * The dialog's custom view is taken as the name field, and its positive button submits the
     * name.
     */
    private static void named(String name) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Opens the row's metadata screen from its menu and returns the Song Index extra, which is the
     * song id the row is bound to, or -1 if the extra is absent.
     */
    private long metaIndex(MainActivity activity, int row) {
        songMenu(activity, row, R.id.meta_overflow);
        Intent meta = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicMetadata.class.getName(), meta.getComponent().getClassName());
        return meta.getLongExtra("Song Index", -1);
    }

    @Test
    public void songMenuAddsGoesOpensAndDeletes() throws Exception {
        // Road exists before the activity starts, so the add-to-playlist dialog offers it at item
        // 0.
        MusicDatabase.createPlaylist(db, "Road");
        MainActivity activity = library();
        File alpha = new File(Environment.getExternalStorageDirectory(), "Music/Alpha.mp3");
        File beta = new File(Environment.getExternalStorageDirectory(), "Music/Beta.mp3");
        assertEquals(3, shown(activity).getCount());

        // Row 1 is Beta. Adding it must put Beta's id first in Road, and the metadata screen for
        // the same row must carry that same id.
        songMenu(activity, 1, R.id.play_list);
        shadowOf(dialog()).clickOnItem(0);
        android.database.Cursor road = MusicDatabase.playlistCursor(db, "Road");
        assertTrue(road.moveToFirst());
        assertEquals(MusicDatabase.getSongId(db, beta.getPath()), road.getInt(0));
        assertEquals(MusicDatabase.getSongId(db, beta.getPath()), metaIndex(activity, 1));

        // The playing file is neither deleted nor dropped; another goes with its row.
        PublicClass.playingPath = alpha.getPath();
        // With Alpha playing, the positive button (delete the file and its row) keeps both and
        // toasts a failure. The neutral button (drop the row only) toasts that the track is in
        // use.
        songMenu(activity, 0, R.id.delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alpha.exists());
        assertTrue(MusicDatabase.ifExist(db, alpha.getPath()));
        assertEquals(app.getString(R.string.file_delete_fail), ShadowToast.getTextOfLatestToast());
        songMenu(activity, 0, R.id.delete);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.track_in_use), ShadowToast.getTextOfLatestToast());
        PublicClass.playingPath = "";
        songMenu(activity, 0, R.id.delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(alpha.exists());
        assertFalse(MusicDatabase.ifExist(db, alpha.getPath()));
        // The shown list is read again after each delete.
        assertEquals(2, shown(activity).getCount());
        assertEquals("Beta", ((TextView) shown(activity).getChildAt(0).findViewById(R.id.list_title)).getText().toString());
        // Beta is queued before it is dropped, so the queue keeps an entry whose song no longer
        // exists.
        songMenu(activity, 0, R.id.add_queue);
        songMenu(activity, 0, R.id.delete);
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(beta.exists());
        assertFalse(MusicDatabase.ifExist(db, beta.getPath()));
        assertEquals(1, shown(activity).getCount());
        // The queue still holds the dropped song, and Now Playing says it is gone.
        grid(activity, 5);
        ListView queue = activity.findViewById(R.id.pn_list);
        idle();
        assertEquals(app.getString(R.string.track_not_exist),
                ((TextView) queue.getChildAt(0).findViewById(R.id.list_title)).getText().toString());
        // Returns to the song list, which now holds only Gamma.
        grid(activity, 0);

        // Gamma's artist, then its album: the list shows that group's songs under its name.
        songMenu(activity, 0, R.id.go_artist);
        // music_list is the heading that names the group. Ann has one song left, because Alpha was
        // deleted.
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.music_list)).getText().toString());
        assertEquals(1, shown(activity).getCount());
        songMenu(activity, 0, R.id.go_album);
        assertEquals("Two", ((TextView) activity.findViewById(R.id.music_list)).getText().toString());
        assertEquals("Gamma", ((TextView) shown(activity).getChildAt(0).findViewById(R.id.list_title)).getText().toString());
    }

    @Test
    public void playlistCreatedRenamedFilledAndDeleted() throws Exception {
        MainActivity activity = library();
        // Entry 4 is the playlists tab. Its adder above the list reads Add Playlist.
        grid(activity, 4);
        assertEquals("Add Playlist", adder(activity).getText().toString());
        adder(activity).performClick();
        named("Road");
        assertEquals(1, shown(activity).getCount());
        // Renaming replaces the name, so Road must no longer exist.
        playlistMenu(activity, 0, R.id.rename_playlist);
        named("Trip");
        assertFalse(MusicDatabase.ifPlaylistExists(db, "Road"));

        ListView groups = shown(activity);
        // Opening the playlist must show its name as the heading and an empty song list.
        groups.performItemClick(groups.getChildAt(0), 0, 1);
        assertEquals("Trip", ((TextView) activity.findViewById(R.id.music_list)).getText().toString());
        assertEquals(0, shown(activity).getCount());
        // Inside a playlist, the adder starts Tracks_for_Playlist with the playlist's name as the
        // Playlist extra.
        adder(activity).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("Trip", pick.getStringExtra("Playlist"));
        // Durations read the same in a zone a half hour off UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Tracks_for_Playlist tracks = Robolectric.buildActivity(Tracks_for_Playlist.class, pick).setup().get();
        ListView list = tracks.findViewById(R.id.playlist_tracks);
        idle();
        // Taking the minutes and seconds of 185000 ms from a zone-aware date in UTC+5:30 would
        // give 33:05, so only a zone-independent reading gives 03:05.
        assertEquals("03:05", ((TextView) list.getChildAt(0).findViewById(R.id.list_duration)).getText().toString());
        // Rows 0 and 2 (Alpha and Gamma) are checked. addToPlaylist then ends with RESULT_OK, and
        // its result intent is handed back to MainActivity as the result of the pick.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        tracks.addToPlaylist(null);
        assertEquals(Activity.RESULT_OK, shadowOf(tracks).getResultCode());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(tracks).getResultIntent());
        ListView songs = shown(activity);
        // The playlist now holds both songs, with Gamma second.
        assertEquals(2, songs.getCount());
        assertEquals("Gamma", ((TextView) songs.getChildAt(1).findViewById(R.id.list_title)).getText().toString());

        // Deleting the only playlist leaves both the shown list and the playlist table empty.
        grid(activity, 4);
        playlistMenu(activity, 0, R.id.delete_playlist);
        assertEquals(0, shown(activity).getCount());
        assertEquals(0, MusicDatabase.playlistCursorGroup(db).getCount());
    }

    // Names: empty, quoted or taken are refused. Choosing songs starts from the playlist's own and
    // a cancel keeps them; the list is read again, its old cursor closed, and the song menu then
    // still acts on the row it was opened on.
    @Test
    public void playlistNamesAndCancelledChoice() throws Exception {
        MainActivity activity = library();
        grid(activity, 4);
        // Four tries leave one playlist: only the third creates Road, and the fourth ends on the
        // exists toast checked below.
        for (String name : new String[]{"", "Rock 'n' Roll", "Road", "Road"}) {
            adder(activity).performClick();
            named(name);
        }
        assertEquals(app.getString(R.string.playlist_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MusicDatabase.playlistCursorGroup(db).getCount());
        int gamma = MusicDatabase.getSongId(db, new File(Environment.getExternalStorageDirectory(), "Music/Gamma.mp3").getPath());
        // Gamma is put in Road directly in the database before the playlist is opened, so the
        // chooser must start with it checked.
        MusicDatabase.addToPlaylist(db, "Road", gamma);

        ListView groups = shown(activity);
        groups.performItemClick(groups.getChildAt(0), 0, 1);
        adder(activity).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Tracks_for_Playlist tracks = Robolectric.buildActivity(Tracks_for_Playlist.class, pick).setup().get();
        ListView list = tracks.findViewById(R.id.playlist_tracks);
        // Row 2 is Gamma, checked because it is already in the playlist; Alpha at row 0 is not
        // checked.
        assertTrue(list.isItemChecked(2));
        assertFalse(list.isItemChecked(0));
        tracks.cancelAdd(null);
        // This is the cursor behind the shown list before the result arrives. A cancelled result
        // must still reload the list and close this cursor.
        android.database.Cursor before = ((android.widget.CursorAdapter) shown(activity).getAdapter()).getCursor();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(before.isClosed());
        // After the cancel, Road still holds only Gamma, and row 0's menu still targets Gamma's
        // id.
        assertEquals(1, MusicDatabase.playlistCursor(db, "Road").getCount());
        assertEquals(gamma, metaIndex(activity, 0));
    }
}
