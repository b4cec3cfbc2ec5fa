package com.dorrito.reverb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The local stores the app's jobs rest on, used as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    // The helpers are process-wide singletons; each test gets a fresh database.
    @After
    public void tearDown() {
        for (SQLiteOpenHelper helper : new SQLiteOpenHelper[]{ListeningHabitDatabase.dbHelper,
                MusicDatabase.dbHelper, SavedMediaDatabase.dbHelper, ReverbException.dbHelper})
            if (helper != null) helper.close();
        ListeningHabitDatabase.dbHelper = MusicDatabase.dbHelper = SavedMediaDatabase.dbHelper = ReverbException.dbHelper = null;
    }

    private static void enter(SQLiteOpenHelper db, String file, String title, String album, String artist) {
        // As DatabaseConfig enters a scanned file: album class 1, "Unknown" feature and mood.
        MusicDatabase.enterDatabase(db, file, "/m/" + file, "/m", title, album, 1, "Pop", (byte) 0, artist,
                "P", "Unknown", "Unknown", 2001, 1, 200);
    }

    @Test
    public void catalogueQueriesOfTheLibrary() {
        SQLiteOpenHelper db = MusicDatabase.setDbHelper(app);
        enter(db, "b.mp3", "Beta", "One", "Ann");
        enter(db, "a.mp3", "Alpha", "One", "Bob");
        enter(db, "c.mp3", "Gamma", "Two", "Ann");
        enter(db, "a.mp3", "Alpha", "One", "Bob");
        MusicDatabase.removeDuplicates(db, "/m/a.mp3");
        assertEquals(3, MusicDatabase.dataCount(db));
        assertEquals(2, MusicDatabase.getSongId(db, "/m/a.mp3"));
        assertEquals(MusicDatabase.getAlbumId(db, "/m/a.mp3"), MusicDatabase.getAlbumId(db, "/m/b.mp3"));
        assertNotEquals(MusicDatabase.getAlbumId(db, "/m/a.mp3"), MusicDatabase.getAlbumId(db, "/m/c.mp3"));

        // The song list is ordered by title; positions and ids map both ways.
        Cursor all = MusicDatabase.cursorDB(db, null, null);
        assertEquals(1, MusicDatabase.getPosition(all, "/m/b.mp3"));
        long id = MusicDatabase.getIdAtPosition(all, 1);
        assertEquals("/m/b.mp3", MusicDatabase.getFilepath(db, (int) id));
        assertEquals(1, MusicDatabase.getPositionAtId(all, id));
        assertEquals(3, MusicDatabase.getPosition(all, "/m/none.mp3"));
        assertEquals(2, MusicDatabase.cursorDB(db, "ARTIST", "Ann").getCount());
        // A playlist is shown through its ids, as MainActivity joins them.
        Cursor ids = MusicDatabase.cursorDB(db, "_id", "1, 3");
        assertEquals(2, ids.getCount());
        assertTrue(ids.moveToFirst());
        assertEquals("Beta", ids.getString(0));

        // Metadata moves song 1 to album Two, whose class rises but whose id stays.
        int two = MusicDatabase.getRawAlbumId(db, "Two");
        MusicDatabase.updateDatabase(db, "METADATA_CLASS", "3", 1, 3);
        MusicDatabase.updateDatabase(db, "ALBUM_TITLE", "Two", 1, 3);
        assertEquals(two, MusicDatabase.getAlbumId(db, "/m/b.mp3"));
        assertEquals(3, MusicDatabase.getValue(db, 1, "METADATA_CLASS"));
        Cursor albums = MusicDatabase.cursorGroup(db, "ALBUM_TITLE");
        assertTrue(albums.moveToLast());
        assertEquals("Two", albums.getString(0));
        assertEquals(2, albums.getInt(1));

        // A song whose file is gone is removed from the catalogue.
        MusicDatabase.universalDelete(db, "CATALOG", "FILE_PATH = ?", new String[]{"/m/c.mp3"});
        assertFalse(MusicDatabase.ifExist(db, "/m/c.mp3"));
    }

    private static List<Map<String, Object>> page(String... names) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String name : names) {
            Map<String, Object> row = new HashMap<>();
            row.put("PlaylistName", name);
            row.put("Tries", 0);
            row.put("RealArt", new byte[]{1});
            rows.add(row);
        }
        return rows;
    }

    // CreatePlaylistFragment pages: the first page makes the table, the row count is the next
    // offset, and a later screen reopens the table by name. Table checks and drops leave no
    // connection open.
    @Test
    public void streamTablePagedLoadedAndReopened() {
        StreamDatabase first = new StreamDatabase(app, page("a", "b"), "FragPL");
        assertTrue(StreamDatabase.databaseExists(app));
        assertTrue(StreamDatabase.tableExists(app, "FragPL"));
        assertEquals(2, first.getCount());

        StreamDatabase again = new StreamDatabase(app);
        again.setTable("FragPL");
        again.populate(page("c"));
        assertEquals(3, again.getCount());
        Cursor names = again.getContent(new String[]{"PlaylistName"});
        assertEquals(Arrays.asList("PlaylistName", "_id"), Arrays.asList(names.getColumnNames()));
        assertTrue(names.moveToLast());
        assertEquals("c", names.getString(0));

        again.updateColumn(2, "Tries", "PlaylistName", "b");
        Cursor b = again.getContent(new String[]{"Tries", "RealArt"}, "PlaylistName", "b");
        assertTrue(b.moveToFirst());
        assertEquals(2, b.getInt(0));
        assertArrayEquals(new byte[]{1}, b.getBlob(1));

        List<SQLiteDatabase> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        StreamDatabase.deleteTable(app, "FragPL");
        assertFalse(StreamDatabase.tableExists(app, "FragPL"));
        assertEquals(open.size(), ((List<?>) ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases")).size());
    }

    // ChatRoom looks up a file by owner and name, or by type; the newest save wins.
    @Test
    public void savedMediaGivesNewestLocation() {
        SQLiteOpenHelper db = SavedMediaDatabase.setDbHelper(app);
        SavedMediaDatabase.insertRow(db, "ann", "p.jpg", "Image", "/t/chat-thumbs/p.jpg", 1);
        SavedMediaDatabase.insertRow(db, "ann", "p.jpg", "Image", "/d/p.jpg", 2);
        SavedMediaDatabase.insertRow(db, "ann", "s.mp3", "Audio", "/d/s.mp3", 3);
        assertEquals("/d/p.jpg", SavedMediaDatabase.getSaveLocation(db, "ann", "p.jpg"));
        assertEquals("/d/s.mp3", SavedMediaDatabase.getLocationWithType(db, "ann", "s.mp3", "Audio"));
        assertNull(SavedMediaDatabase.getLocationWithType(db, "ann", "s.mp3", "Image"));
        assertNull(SavedMediaDatabase.getSaveLocation(db, "bob", "p.jpg"));
    }
}
