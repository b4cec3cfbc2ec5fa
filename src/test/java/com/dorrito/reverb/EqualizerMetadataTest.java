/*
 * Drives the equalizer dialog, the song metadata screen and the online tag update through real
 * activities and the LibraryUpdater service under Robolectric. The Engine shadow answers the
 * Equalizer's parameter queries and records each equalizer created, so a test reads the newest one
 * through last(). setUp opens a fresh MusicDatabase helper, clears the shared flags and the engine
 * list and turns on real spinner selection. tearDown closes the helper and removes that property
 * again.
 */
package com.dorrito.reverb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The equalizer, a song's metadata screen and the online tag update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerMetadataTest.Engine.class)
public class EqualizerMetadataTest {

    /**
     * A device's equalizer engine, as the audio framework reports it: presets Flat and Rock, band
     * levels -1500..1200 mB. Keeps each equalizer made, newest last.
     */
    @Implements(Equalizer.class)
    public static class Engine extends ShadowEqualizer {
        /**
         * Shared by all tests; setUp empties it, so last() only sees equalizers made in the
         * current test.
         */
        static List<Equalizer> made = new ArrayList<>();
        /**
         * Robolectric injects the Equalizer this shadow is attached to, which is what gets
         * recorded.
         */
        @RealObject Equalizer real;

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // The first int of the query, read in native order, picks the parameter asked for; a
            // buffer of exactly four bytes is a query with no extra argument.
            int key = param.order(ByteOrder.nativeOrder()).getInt(0);
            boolean one = param.capacity() == 4;
            // Each four-byte key-0 query appends the real equalizer, which is how made fills up
            // for last().
            if (one && key == 0) made.add(real);
            // Answers the level range as two shorts, -1500 then 1200 mB, matching level(), which
            // maps a bar's progress 0 to -1500.
            if (one && key == 1) return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                    AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1200))));
            // Reports two presets, matching the Flat and Rock names below; the dialog adds Custom
            // as a third spinner entry.
            if (one && key == 7) return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 2)));
            // Key 8 carries a preset index as its second int: index 0 is named Flat, any other
            // index Rock, each null-terminated.
            if (key == 8) return Optional.of(ByteBuffer.wrap((param.getInt(4) == 0 ? "Flat\0" : "Rock\0").getBytes()));
            // Keys 2 and 6 get a two-byte zero back, whatever extra arguments the query carries.
            if (key == 2 || key == 6) return Optional.of(ByteBuffer.wrap(new byte[2]));
            // Any other query falls back to ShadowEqualizer's own answers.
            return super.getDefaultParameter(param);
        }

        /**
         * Throws IndexOutOfBoundsException when no equalizer has been made since setUp.
         */
        static Equalizer last() {
            return made.get(made.size() - 1);
        }
    }

    private Application app;
    private SQLiteOpenHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Opens the catalogue the screens read; tearDown closes and nulls the same static helper.
        db = MusicDatabase.setDbHelper(app);
        Engine.made.clear();
        // A running flag left set by another test would make a start request look already queued.
        LibraryUpdater.serviceRunning = false;
        PublicClass.playing = false;
        // A device's spinner reports a selection only when it changes, after layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // System properties are process-wide, so the real-spinner setting is removed after each
        // test.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        MusicDatabase.dbHelper.close();
        MusicDatabase.dbHelper = null;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including posted dialog and selection
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog equalizer(androidx.fragment.app.FragmentActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.equalizer));
        // The menu item's posted work must run before the dialog exists to be fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static int level(SeekBar bar) {
        // Progress counts from the engine's lowest level, so progress 0 is -1500 mB and progress
        // 1500 is 0 mB.
        return bar.getProgress() - 1500;
    }

    @Test
    public void presetAndBandLevelsStoredAndAppliedAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = equalizer(activity);
        Spinner presets = dialog.findViewById(R.id.equalizer_spinner);
        // Flat and Rock from the engine, then Custom at index 2.
        assertEquals(3, presets.getCount());
        assertEquals("Custom", presets.getItemAtPosition(2));
        presets.setSelection(1);
        // With real spinner selection, the choice of Rock is only reported after the looper runs.
        idle();
        // The dialog's own equalizer is the newest one made when it opened.
        Equalizer shown = Engine.last();
        assertEquals(1, PublicClass.getIntFromLocal(app, "Preset"));
        assertEquals(1, shown.getCurrentPreset());
        // A stored preset is what the next player's session gets.
        MusicEqualizer.setEqualization(app, PublicClass.audioSession);
        // setEqualization made a new equalizer, and it comes up with the stored preset 1.
        assertEquals(1, Engine.last().getCurrentPreset());
        // The next session's effect takes the place of the last one, which is released.
        Equalizer last = Engine.last();
        // A second call is expected to release the equalizer the first made; a released effect
        // throws IllegalStateException from getEnabled.
        MusicEqualizer.setEqualization(app, PublicClass.audioSession);
        assertThrows(IllegalStateException.class, last::getEnabled);

        // Dragging band 2 down stores the whole curve as Custom, the engine follows the bars.
        SeekBar band = dialog.findViewById(102);
        // One left-key press moves the band-2 bar one step down, as a drag would; band 0's bar is
        // id 100.
        band.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        idle();
        // A manual band change switches the spinner to Custom and stores Preset 2.
        assertEquals(2, presets.getSelectedItemPosition());
        assertEquals(2, PublicClass.getIntFromLocal(app, "Preset"));
        // Custom0 to Custom4 hold the stored curve in millibels; band 2 is below 0 after the step
        // down.
        int low = PublicClass.getIntFromLocal(app, "Custom2");
        assertTrue(low < 0);
        assertEquals(low, level(band));
        // The dialog's equalizer carries the stored value for each of the five bands checked.
        for (short h = 0; h < 5; h++)
            assertEquals(PublicClass.getIntFromLocal(app, "Custom" + h), shown.getBandLevel(h));
        dialog.dismiss();

        // The library applies the stored curve again, and the dialog shows it again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the new MainActivity's posted work has run, the newest equalizer carries the stored
        // Custom curve: band 2 low, band 0 at 0.
        idle();
        assertEquals(low, Engine.last().getBandLevel((short) 2));
        assertEquals(0, Engine.last().getBandLevel((short) 0));
        // The reopened dialog's bars are set from the stored curve, and opening it leaves the
        // engine's band 2 unchanged.
        Dialog reopened = equalizer(again);
        assertEquals(low, level(reopened.findViewById(102)));
        assertEquals(0, level(reopened.findViewById(100)));
        assertEquals(low, Engine.last().getBandLevel((short) 2));
    }

    private MusicMetadata metadata(int id) {
        return screen(id).get();
    }

    private ActivityController<MusicMetadata> screen(int id) {
        // The screen takes the catalogue id as a long extra under "Song Index".
        Intent intent = new Intent(app, MusicMetadata.class).putExtra("Song Index", (long) id);
        return Robolectric.buildActivity(MusicMetadata.class, intent).setup();
    }

    private int song() {
        // One catalogue row with metadata class 1, producer Dee and a 185000 ms duration; returns
        // its id.
        MusicDatabase.enterDatabase(db, "a.mp3", "/m/a.mp3", "/m", "Alpha", "One", 1, "Pop", (byte) 0, "Ann",
                "Dee", "Unknown", "Unknown", 2001, 1, 185000);
        return MusicDatabase.getSongId(db, "/m/a.mp3");
    }

    private static ViewGroup buttons(MusicMetadata meta) {
        // The title field's parent holds the button row as its seventh child; child 0 toggles
        // between editing and saving, child 1 asks for an online update.
        return (ViewGroup) ((ViewGroup) meta.findViewById(R.id.meta_title).getParent()).getChildAt(6);
    }

    @Test
    public void metadataShownEditedAndSaved() {
        int id = song();
        ActivityController<MusicMetadata> screen = screen(id);
        MusicMetadata meta = screen.get();
        EditText title = meta.findViewById(R.id.meta_title);
        EditText album = meta.findViewById(R.id.meta_album);
        assertEquals("Alpha", title.getText().toString());
        assertEquals("Ann", ((EditText) meta.findViewById(R.id.meta_artist)).getText().toString());
        assertEquals("Dee", ((EditText) meta.findViewById(R.id.meta_produced)).getText().toString());
        // Fields open read-only, with TYPE_NULL until editing starts.
        assertEquals(InputType.TYPE_NULL, title.getInputType());

        buttons(meta).getChildAt(0).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, title.getInputType());
        title.setText("Alpha Two");
        // A rotation while editing keeps the typed text.
        meta = screen.recreate().get();
        title = meta.findViewById(R.id.meta_title);
        album = meta.findViewById(R.id.meta_album);
        assertEquals("Alpha Two", title.getText().toString());
        // After the rotation this press and the one two lines down form an edit: the second leaves
        // the fields read-only and writes both title and album.
        buttons(meta).getChildAt(0).performClick();
        album.setText("Second");
        buttons(meta).getChildAt(0).performClick();
        assertEquals(InputType.TYPE_NULL, album.getInputType());
        // Column 0 of the song row is the title and column 2 the album title.
        Cursor row = MusicDatabase.getSongData(db, id);
        assertTrue(row.moveToFirst());
        assertEquals("Alpha Two", row.getString(0));
        assertEquals("Second", row.getString(2));
        // Saving a new album name moves the song to the album row named Second.
        assertEquals(MusicDatabase.getRawAlbumId(db, "Second"), MusicDatabase.getAlbumId(db, "/m/a.mp3"));
        // A freshly opened screen reads the saved title back from the catalogue.
        assertEquals("Alpha Two", ((EditText) metadata(id).findViewById(R.id.meta_title)).getText().toString());
    }

    // Starts the updater as the system would; stops() waits until it stops itself.
    private ServiceController<LibraryUpdater> run(Intent start) {
        // create() then startCommand with startId 1, as a first system start.
        ServiceController<LibraryUpdater> updater = Robolectric.buildService(LibraryUpdater.class, start).create().startCommand(0, 1);
        assertTrue(LibraryUpdater.serviceRunning);
        return updater;
    }

    private static void stops(ServiceController<LibraryUpdater> updater) throws InterruptedException {
        // Polls up to 100 rounds of 100 ms, about ten seconds, idling the main looper each round
        // so the updater's posted work can reach stopSelf.
        for (int i = 0; i < 100 && !shadowOf(updater.get()).isStoppedBySelf(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(shadowOf(updater.get()).isStoppedBySelf());
        // Destroying the service must clear its static running flag.
        updater.destroy();
        assertFalse(LibraryUpdater.serviceRunning);
    }

    // No licence asset is shipped, so the update ends at the licence check: nothing is changed
    // or announced. A second request meanwhile only gets the "already running" toast.
    @Test
    public void onlineUpdateEndsAtTheLicenceCheck() throws Exception {
        int id = song();
        String queued = app.getString(R.string.meta_update_queue);
        MusicMetadata meta = metadata(id);
        // The update button requests LibraryUpdater with Update 1 and the song's id; the test
        // hands that intent to run() itself.
        buttons(meta).getChildAt(1).performClick();
        Intent one = shadowOf(app).getNextStartedService();
        assertEquals(1, one.getIntExtra("Update", 0));
        assertEquals(id, one.getIntExtra("SongId", 0));
        ServiceController<LibraryUpdater> updater = run(one);
        // While the updater runs, a second press only shows the queued toast and starts no
        // service.
        buttons(meta).getChildAt(1).performClick();
        assertEquals(queued, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        // A second start command, startId 2, arrives while the first is still working.
        updater.startCommand(0, 2);
        stops(updater);
        // With no licence the run changes nothing: the metadata class stays 1 and the screen keeps
        // Alpha.
        assertEquals(1, MusicDatabase.getValue(db, id, "METADATA_CLASS"));
        assertEquals("Alpha", ((EditText) meta.findViewById(R.id.meta_title)).getText().toString());

        // The library menu asks for the whole library from a worker thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu sends its request from a worker thread, so the started-service list is polled
        // for up to about five seconds.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.online_update));
        Intent all = null;
        for (int i = 0; i < 100 && all == null; i++) {
            Thread.sleep(50);
            all = shadowOf(app).getNextStartedService();
        }
        assertNotNull(all);
        // Update 2 asks for the whole library rather than one song.
        assertEquals(2, all.getIntExtra("Update", 0));
        updater = run(all);
        // Cleared so the toast checked next can only come from the second menu press.
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.online_update));
        assertEquals(queued, ShadowToast.getTextOfLatestToast());
        stops(updater);
        // Neither run may have sent a broadcast whose action contains UPDATE.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertFalse(sent.getAction(), sent.getAction().contains("UPDATE"));
        assertEquals("Alpha", MusicDatabase.getValue(db, id, "SONG_TITLE"));
    }
}
