/*
 * Plays songs through MainActivity, PlayerActivity and MusicService under Robolectric, using the
 * library fixture and the Sys shadow from LibraryPlayerTest. setUp fills the library, sets repeat
 * mode 0 and builds MainActivity; tearDown destroys it and resets the fixture. A song's end is
 * simulated by advancing the main looper clock in end(), after the waits that let each start bind
 * its service. Tests that open PlayerActivity first pause and stop the main activity and resume it
 * afterwards, so tearDown always finds it started. The cloud test also builds tagged MP3 bytes
 * with cover art, uploads them to a StandInServer and checks title, artist and art width as the
 * stream moves.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.LibraryPlayerTest.artSide;
import static com.dorrito.reverb.LibraryPlayerTest.paths;
import static com.dorrito.reverb.LibraryPlayerTest.plays;
import static com.dorrito.reverb.LibraryPlayerTest.row;
import static com.dorrito.reverb.LibraryPlayerTest.service;
import static com.dorrito.reverb.LibraryPlayerTest.side;
import static com.dorrito.reverb.LibraryPlayerTest.text;
import static com.dorrito.reverb.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import reverbserver.StandInServer;

/** Jobs 4, 10 and 11: auto-advance and the queue, a file opened from elsewhere, a cloud stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryPlayerTest.Sys.class)
public class QueueStreamTest {
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Unbinding should not also report a disconnect, so the service reference the tests poll
        // through service() is not dropped by the shadow.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        LibraryPlayerTest.library(app);
        // The repeat mode must be set before MainActivity is built, so every test starts in mode
        // 0.
        PublicClass.setRepeatState(app, 0);
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        // The fixture's shared state is reset after the activity is gone, ready for the next test.
        LibraryPlayerTest.reset();
    }

    private AbsListView shown() {
        // The list of the current tab is always the first child of tab_list.
        return (AbsListView) ((ViewGroup) main.get().findViewById(R.id.tab_list)).getChildAt(0);
    }

    // The playing song runs to its end, then the next one (if any) is awaited. The library binds
    // to each start from a thread that polls every 200 ms, which a device's song outlasts, so the
    // song ends only once every start has had its binding asked for.
    private void end(String next) throws InterruptedException {
        waitFor(() -> LibraryPlayerTest.Sys.binds.get() >= LibraryPlayerTest.Sys.started.size());
        // The current service is kept so the wait below can tell that a new player took over.
        MusicService before = service();
        // Advancing the clock 201 seconds lets the playing song reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        // The next song must play on a different service instance, which checks that only one
        // player runs at a time.
        if (next != null) waitFor(() -> plays(next) && service() != before);
    }

    private void overflow(int position, int item) {
        // Child 0 of a row is the song view, and its last child is the overflow button passed to
        // overflowPopup.
        ViewGroup song = (ViewGroup) ((ViewGroup) row(shown(), position)).getChildAt(0);
        main.get().overflowPopup(song.getChildAt(song.getChildCount() - 1));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private void queueButton(ListView list, int checked, int button) {
        // The queue buttons act on the checked row, so the row is checked before the button
        // handler is called.
        list.setItemChecked(checked, true);
        main.get().playNowButton(main.get().findViewById(button));
    }

    /**
     * A depth-first search returning the first EditText in the tree, or null if there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    // Job 4: each repeat mode on completion (0 next, 1 same, 2 wrap, 3 twice, 0 stops after the
    // last row), with one player at a time.
    @Test
    public void completionFollowsRepeatMode() throws InterruptedException {
        ((ViewGroup) row(shown(), 0)).getChildAt(0).performClick();
        // Traced from row 0: mode 0 moves on to row 1, mode 1 stays on row 1, and mode 2 goes on
        // to row 2 and then wraps to row 0.
        waitFor(() -> plays(paths[0]));
        end(paths[1]);
        PublicClass.setRepeatState(app, 1);
        end(paths[1]);
        PublicClass.setRepeatState(app, 2);
        end(paths[2]);
        end(paths[0]);
        PublicClass.setRepeatState(app, 3);
        // In mode 3, row 0 plays once more before row 1 follows.
        end(paths[0]);
        end(paths[1]);
        PublicClass.setRepeatState(app, 0);
        ((ViewGroup) row(shown(), 2)).getChildAt(0).performClick();
        waitFor(() -> plays(paths[2]));
        // Row 2 is the last row, so in mode 0 nothing follows: the service goes away and playing
        // turns false.
        end(null);
        waitFor(() -> service() == null && !PublicClass.playing);
    }

    // Job 4: play next and add to queue, the now-playing list's move down, move up, remove and
    // save; the queue head plays next with its own title and art.
    @Test
    public void queuedSongPlaysNextWithItsOwnTitleAndArt() throws InterruptedException {
        MainActivity a = main.get();
        ((ViewGroup) row(shown(), 0)).getChildAt(0).performClick();
        waitFor(() -> plays(paths[0]));
        overflow(1, R.id.add_queue);
        // Play next puts Gamma ahead of Beta, which was added to the queue just before.
        overflow(2, R.id.play_next);

        a.findViewById(R.id.music_tab).performClick();
        AbsListView grid = shown();
        // Tapping item 5 of the music grid shows the queue as the now-playing list, pn_list.
        grid.performItemClick(row(grid, 5), 5, 5);
        ListView queue = a.findViewById(R.id.pn_list);
        assertEquals("Gamma", text(row(queue, 0), R.id.list_title));
        // From Gamma, Beta: moving Gamma down gives Beta, Gamma; moving Gamma up from row 1 gives
        // Gamma, Beta; removing row 1 leaves Gamma alone.
        queueButton(queue, 0, R.id.pn_move_down);
        assertEquals("Beta", text(row(queue, 0), R.id.list_title));
        queueButton(queue, 1, R.id.pn_move_up);
        assertEquals("Gamma", text(row(queue, 0), R.id.list_title));
        queueButton(queue, 1, R.id.pn_remove);
        assertEquals(1, queue.getCount());

        // Saving asks for a name in a dialog; the saved local playlist holds the single queued
        // song.
        a.playNowButton(a.findViewById(R.id.pn_save));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("Saved queue");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.database.Cursor saved = MusicDatabase.playlistCursor(MusicDatabase.dbHelper, "Saved queue");
        assertEquals(1, saved.getCount());
        saved.close();

        // When the song ends, Gamma plays and the queue becomes empty. The notification title and
        // the album art then match Gamma's song, and repeating stays false.
        end(paths[2]);
        assertEquals(0, PublicClass.queueList.size());
        waitFor(() -> shadowOf(service()).getLastForegroundNotification() != null);
        View note = shadowOf(service()).getLastForegroundNotification().contentView.apply(a, null);
        assertEquals("Gamma", text(note, R.id.not_title));
        waitFor(() -> side(a.findViewById(R.id.album_art)) == artSide("Two"));
        assertFalse(PublicClass.repeating);
    }

    // Job 4: a song queued from another list plays next, and the open player shows it (read
    // from the file's tags, as the song has no row in the player's list).
    @Test
    public void songQueuedFromAnotherListShowsInThePlayer() throws InterruptedException {
        // The song's player row is missing, so its title must come from this tag metadata.
        ShadowMediaMetadataRetriever.addMetadata(paths[2], MediaMetadataRetriever.METADATA_KEY_TITLE, "Gamma");
        MainActivity a = main.get();
        overflow(2, R.id.play_next);
        // Going to the album after queueing replaces the shown list, so row 0 below belongs to the
        // album list, not the one Gamma was queued from.
        overflow(0, R.id.go_album);
        ((ViewGroup) row(shown(), 0)).getChildAt(0).performClick();
        waitFor(() -> plays(paths[0]));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.full_player));
        Intent open = shadowOf(a).getNextStartedActivity();
        // The main activity is paused and stopped while PlayerActivity is in front, and resumed at
        // the end.
        main.pause().stop();
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, open).setup();
        TextView title = pc.get().findViewById(R.id.song_title);
        waitFor(() -> title.getText().toString().equals("Alpha"));
        end(paths[2]);
        waitFor(() -> title.getText().toString().equals("Gamma"));
        pc.pause().stop().destroy();
        main.start().resume();
    }

    // Job 10: a file opened from elsewhere plays with its own tags, alone (no repeat button), and
    // its folder is scanned because the catalogue lacks it.
    @Test
    public void fileFromElsewherePlaysAndItsFolderIsScanned() throws Exception {
        main.pause().stop();
        File f = new File(app.getFilesDir(), "Downloads/Delta.mp3");
        f.getParentFile().mkdirs();
        // The file holds one byte; its 90-second duration and its tags come only from what is
        // registered with the shadows.
        Files.write(f.toPath(), new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Delta");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dee");
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(f))).setup();
        PlayerActivity p = pc.get();
        TextView title = p.findViewById(R.id.song_title);
        waitFor(() -> plays(f.getPath()) && title.getText().toString().equals("Delta"));
        assertEquals("Dee", ((TextView) p.findViewById(R.id.song_artist)).getText().toString());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.shuffle).getVisibility());
        // Started services are scanned until the DatabaseConfig one, whose "System Paths" extra
        // must hold just the file's folder.
        Intent scan;
        do scan = shadowOf(app).getNextStartedService();
        while (scan != null && !DatabaseConfig.class.getName().equals(scan.getComponent().getClassName()));
        assertArrayEquals(new String[]{f.getParent()}, scan.getStringArrayExtra("System Paths"));
        pc.pause().stop().destroy();
        // A .ify file has no player here: its screen opens and nothing plays it.
        File ify = new File(f.getParent(), "Echo.ify");
        Files.write(ify.toPath(), new byte[]{1});
        ActivityController<PlayerActivity> ic = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(ify))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The .ify screen opens, but no service plays that path.
        assertFalse(plays(ify.getPath()));
        ic.pause().stop().destroy();
        main.start().resume();
    }

    // An MP3 with ID3v2.3 title, artist and picture frames, then 16000 bytes of 128 kbit/s frames.
    private static byte[] mp3(String title, String artist, int artWidth) throws IOException {
        ByteArrayOutputStream art = new ByteArrayOutputStream(), tag = new ByteArrayOutputStream();
        // The picture's width is set per song so art() can tell which cover is shown.
        ImageIO.write(new BufferedImage(artWidth, 6, BufferedImage.TYPE_INT_RGB), "jpg", art);
        // Each body starts with the zero encoding byte. The APIC body is then the MIME type, its
        // terminator, picture type 3 (front cover in ID3) and an empty description, followed by
        // the JPEG bytes.
        String[][] frames = {{"TIT2", "\0" + title}, {"TPE1", "\0" + artist}, {"APIC", "\0image/jpeg\0\3\0"}};
        for (String[] f : frames) {
            byte[] body = f[1].getBytes(StandardCharsets.ISO_8859_1);
            if (f[0].equals("APIC")) body = concat(body, art.toByteArray());
            tag.write(f[0].getBytes(StandardCharsets.ISO_8859_1));
            // The frame header's size is four big-endian bytes, and allocate(6) leaves the two
            // flag bytes at zero.
            tag.write(ByteBuffer.allocate(6).putInt(body.length).array());
            tag.write(body);
        }
        int n = tag.size();
        // The tag size is synchsafe, seven bits per byte: for example, 300 becomes 0, 0, 2, 44,
        // since 2 × 128 + 44 = 300.
        byte[] head = {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
        byte[] audio = new byte[16000];
        // FF FB 90 is an MPEG-1 Layer III header at 128 kbit/s and 44.1 kHz without padding, whose
        // frame length is 417 bytes. One header therefore starts every 417 bytes, 39 in all; the i
        // + 4 bound keeps each header inside the array.
        for (int i = 0; i + 4 < audio.length; i += 417) {
            audio[i] = (byte) 0xff;
            audio[i + 1] = (byte) 0xfb;
            audio[i + 2] = (byte) 0x90;
        }
        return concat(concat(head, tag.toByteArray()), audio);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static boolean streams(String url) {
        MusicService s = service();
        // Streaming means the service holds this URL and is playing, and the shadow has counted
        // exactly one start.
        return s != null && s.getUri() != null && url.equals(s.getUri().toString()) && s.getPlayState()
                && LibraryPlayerTest.Sys.starts == 1;
    }

    private static int art(PlayerActivity p) {
        Drawable d = ((ImageView) p.findViewById(R.id.playing_art)).getDrawable();
        // A result of -1 means there is no bitmap yet. Otherwise the width is 12 for the first
        // song and 13 for the second.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    // Job 11: cloud songs, uploaded through the server's upload script, streamed from the player's
    // "Online" bundle as chat and news send it: the Media_retriever URL, the metadata lines and art,
    // next and previous through the list.
    @Test
    public void cloudSongStreamsWithItsMetadataAndArt() throws Exception {
        // The server is stopped in finally, so a failed wait does not leave it running for later
        // tests.
        StandInServer server = StandIn.start();
        try {
            main.pause().stop();
            ServerHandler.context = app;
            PublicClass.RegisteredName = "ann@example.com";
            PublicClass.versionCode = 0;
            ArrayList<String> content = new ArrayList<>();
            String[] urls = new String[2];
            for (int i = 0; i < 2; i++) {
                String name = "song" + i + ".mp3";
                StandIn.upload(PublicClass.RegisteredName, name, mp3(i == 0 ? "One" : "Two", "Ann", 12 + i));
                // The metadata goes through the server and is packed as a content string, as the
                // Online bundle carries it. The URL is also registered with the shadow as 60
                // seconds of audio.
                content.add(PublicClass.contentToString(ServerHandler.getMetaData(name, PublicClass.RegisteredName)));
                urls[i] = ServerHandler.getClientDataUri(PublicClass.RegisteredName, name);
                LibraryPlayerTest.audio(urls[i], 60000);
            }
            Bundle online = new Bundle();
            online.putStringArrayList("Content", content);
            online.putInt("Count", content.size());
            // Uri and SongId select the first song to play, while Content and Count describe the
            // whole list used by next and previous.
            online.putString("Uri", urls[0]);
            online.putString("AuthorList", PublicClass.RegisteredName);
            online.putInt("SongId", 0);
            ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class,
                    new Intent().putExtra("Online", online)).setup();
            PlayerActivity p = pc.get();
            TextView title = p.findViewById(R.id.song_title);
            // The wait needs the stream, the title and the first song's art width together, since
            // they update separately.
            waitFor(() -> streams(urls[0]) && title.getText().toString().equals("One") && art(p) == 12);
            assertEquals("Ann", ((TextView) p.findViewById(R.id.song_artist)).getText().toString());
            p.findViewById(R.id.media_next).performClick();
            waitFor(() -> streams(urls[1]) && title.getText().toString().equals("Two") && art(p) == 13);
            p.findViewById(R.id.media_previous).performClick();
            waitFor(() -> streams(urls[0]) && title.getText().toString().equals("One"));
            // A broadcast to TransitionReceiver with mediaInterface 20 has to move playback on,
            // which is asserted through Two streaming with its title.
            app.sendBroadcast(new Intent(app, TransitionReceiver.class).putExtra("mediaInterface", 20));
            waitFor(() -> streams(urls[1]) && title.getText().toString().equals("Two"));
            pc.pause().stop().destroy();
            main.start().resume();
        } finally {
            server.stop();
        }
    }
}
