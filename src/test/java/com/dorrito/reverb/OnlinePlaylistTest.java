/*
 * Exercises the online playlist screens end to end: the CreatePlaylist pager pages, the
 * PlaylistChannels radio list and a PlaylistChannel, each against a fresh StandInServer per test.
 * Tests first seed the server through StandIn helpers and the local playlist/upload helpers, then
 * build activities and click views. Loading is asynchronous, so every check first polls with
 * waitFor until the expected adapter contents, toast or started intent appears. Results are read
 * back through column, which handles both cursor and map adapters, and are compared with what
 * ServerHandler fetches from the same server. Static state such as PublicClass.RegisteredName,
 * ServerHandler.context and CreatePlaylist.mPager is shared between the app and the tests, so
 * setUp sets it before any activity is built.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.MediaWorksTest.page;
import static com.dorrito.reverb.MediaWorksTest.text;
import static com.dorrito.reverb.StandIn.waitFor;
import static com.dorrito.reverb.StandIn.call;
import static com.dorrito.reverb.StandIn.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import reverbserver.StandInServer;

/** Online playlists (make, mine, edit, delete), all cloud media, the radio and a channel. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePlaylistTest {
    /**
     * Both accounts are registered in setUp; ANN is the one the app acts as, and BOB owns the
     * playlists that must stay out of ANN's own lists.
     */
    private static final String ANN = "ann@example.com", BOB = "bob@example.com";
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The server must be running before the sign-up calls below, which go through it.
        server = StandIn.start();
        // The stored email and RegisteredName both name ANN, so the screens load ANN's cloud media
        // and playlists.
        PublicClass.setLocalString(app, "email", ANN);
        PublicClass.RegisteredName = ANN;
        ServerHandler.context = app;
        // Each username is the email's first three characters with the first one uppercased, so
        // ANN signs up as Ann; the radio test expects that as the playlist author name.
        for (String who : new String[]{ANN, BOB})
            call("databaseEntries.php", "signInStyle", "MANUAL", "email", who, "password", "pw",
                    "username", who.substring(0, 1).toUpperCase() + who.substring(1, 3));
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so uploads and playlists never carry over between tests.
        server.stop();
    }

    // An MP3 file holding only an ID3v2.3 tag with a title and an artist.
    private static byte[] mp3(String title, String artist) throws Exception {
        // Each frame is a four-character ID followed by a size, two flag bytes and a text-encoding
        // byte; the text comes after them.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (String[] f : new String[][]{{"TIT2", title}, {"TPE1", artist}}) {
            byte[] t = f[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(f[0].getBytes(StandardCharsets.ISO_8859_1));
            // The size occupies only the last of its four bytes and counts the zero encoding byte
            // plus the text, so titles must stay under 255 bytes. For example, "a.mp3" gives a
            // size of 6.
            frames.write(new byte[]{0, 0, 0, (byte) (t.length + 1), 0, 0, 0});
            frames.write(t);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag header is "ID3" plus version 3.0, zero flags, and a size held only in the last
        // byte, so the frames together must stay below 128 bytes. For a.mp3 by Ann the frames are
        // 16 + 14 = 30 bytes.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        frames.writeTo(out);
        // Four hundred zero bytes follow the tag, so the upload has content beyond the tag itself.
        out.write(new byte[400]);
        return out.toByteArray();
    }

    /**
     * Produces an 8×8 all-black PNG, used wherever a playlist needs a cover image.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * The script receives flat key/value pairs, and each item adds its own "content[]" pair, so
     * the playlist keeps the items in the given order. An empty art string is what the tests pass
     * for a playlist with no cover.
     */
    private static void playlist(String owner, String name, String art, String... items) throws Exception {
        List<String> fields = new ArrayList<>(Arrays.asList("owner", owner, "playlistName", name, "art", art));
        for (String item : items) fields.addAll(Arrays.asList("content[]", item));
        call("Create_playlist.php", fields.toArray(new String[0]));
    }

    /**
     * A null adapter yields an empty list, so callers can compare against a list before anything
     * has loaded.
     */
    private static List<String> column(ListAdapter adapter, String name) {
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Cursor rows come from getItem, which positions the cursor at row i, so reading the
            // column straight away reads that row. Map rows are read by key.
            out.add(row instanceof Cursor ? ((Cursor) row).getString(((Cursor) row).getColumnIndex(name))
                    : (String) ((HashMap<?, ?>) row).get(name));
        }
        return out;
    }

    private static ListView list(View v, int id) {
        return (ListView) v.findViewById(id);
    }

    // The cloud dialog after a button press, once its list has loaded; the named rows are checked.
    private static AlertDialog browse(View button, String... check) throws Exception {
        // The previous dialog is kept so the wait below succeeds only for a new dialog, and only
        // once its list view exists.
        android.app.Dialog old = ShadowDialog.getLatestDialog();
        button.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().findViewById(R.id.group_list) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView l = dialog.findViewById(R.id.group_list);
        // Rows are found by their Media value, so every name passed must be present in the loaded
        // list.
        for (String name : check) l.setItemChecked(column(l.getAdapter(), "Media").indexOf(name), true);
        return dialog;
    }

    private static void add(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is drained so the work posted by the add button has run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row is checked first because the move, add and remove buttons act on the checked row of
     * the playlist being made.
     */
    private static void arrange(View p1, int row, int button) {
        list(p1, R.id.create_playlist_playlist).setItemChecked(row, true);
        p1.findViewById(button).performClick();
    }

    /**
     * The expected text is resolved from the resource, and the wait then polls until the latest
     * toast shows exactly that text.
     */
    private static void toast(int id) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(id);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void makeAnOnlinePlaylist() throws Exception {
        // Three tagged songs and a cover are uploaded as ANN, so the cloud dialog has something to
        // list and check.
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) upload(ANN, name, mp3(name, "Ann"));
        upload(ANN, "cover.png", png());
        ActivityController<CreatePlaylist> c = Robolectric.buildActivity(CreatePlaylist.class).setup();
        View p1 = page(c.get(), 1);
        AlertDialog d = browse(p1.findViewById(R.id.create_playlist_loader), "a.mp3", "c.mp3");
        // The dialog lists all three songs in name order, and only a and c are checked.
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), column(list(d.getWindow().getDecorView(), R.id.group_list).getAdapter(), "Media"));
        add(d);
        // Picked items come back checked; adding more keeps the earlier ones once.
        d = browse(p1.findViewById(R.id.create_playlist_loader), "b.mp3");
        add(d);
        ListView pl = list(p1, R.id.create_playlist_playlist);
        assertEquals(Arrays.asList("a.mp3", "c.mp3", "b.mp3"), column(pl.getAdapter(), "Media"));

        d = browse(p1.findViewById(R.id.create_playlist_art), "cover.png");
        add(d);
        TextView art = p1.findViewById(R.id.playlist_art);
        waitFor(() -> art.getCompoundDrawables()[0] != null);
        assertEquals("cover.png", art.getText().toString());

        // Traced from a, c, b: moving b up gives a, b, c; adding on row 0 gives a, a, b, c;
        // removing row 3 gives a, a, b; moving the first a down leaves a, a, b.
        arrange(p1, 2, R.id.pn_move_up);
        arrange(p1, 0, R.id.pn_add);
        arrange(p1, 3, R.id.pn_remove);
        arrange(p1, 0, R.id.pn_move_down);
        assertEquals(Arrays.asList("a.mp3", "a.mp3", "b.mp3"), column(list(p1, R.id.create_playlist_playlist).getAdapter(), "Media"));

        // Pressing upload with no name only shows the name prompt toast. Upload succeeds once a
        // name is set.
        p1.findViewById(R.id.create_playlist_uploader).performClick();
        toast(R.string.playlist_name);
        ((TextView) p1.findViewById(R.id.create_playlist_name)).setText("Road");
        p1.findViewById(R.id.create_playlist_uploader).performClick();
        toast(R.string.playlist_create_good);
        // The server now holds the items in the same order, duplicates included, and the playlist
        // row keeps the art file name.
        assertEquals(Arrays.asList("a.mp3", "a.mp3", "b.mp3"), ServerHandler.getPlaylistContent("Road", ANN));
        assertEquals("cover.png", ServerHandler.getOnlinePlaylist("Owner='" + ANN + "'", null, null).get(0).get("PlaylistArt"));

        // The list being made survives a rotation; a cloud dialog left open closes.
        browse(p1.findViewById(R.id.create_playlist_loader));
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, no BrowseDialog fragment remains, while page 1 still holds the three
        // rows.
        assertTrue(c.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CreatePlaylistFragment.BrowseDialog));
        assertEquals(Arrays.asList("a.mp3", "a.mp3", "b.mp3"), column(list(page(c.get(), 1), R.id.create_playlist_playlist).getAdapter(), "Media"));
    }

    private static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void myPlaylistsPagedOpenedEditedAndDeleted() throws Exception {
        // ANN owns eleven playlists and BOB owns one. The cover goes only on the last one created.
        upload(ANN, "cover.png", png());
        playlist(BOB, "Bobs", "");
        for (int i = 1; i <= 10; i++) playlist(ANN, "P" + i, "");
        playlist(ANN, "Ann's Top", "cover.png", "a.mp3", "b.mp3");
        CreatePlaylist a = Robolectric.buildActivity(CreatePlaylist.class).setup().get();
        ViewGroup p2 = (ViewGroup) page(a, 2);
        ListView mine = list(p2, R.id.online_playlist);
        // Page 2 must be the current page, with the looper idled, before its touch listener and
        // loading are checked.
        CreatePlaylist.mPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // This page takes the help overlay as the others do.
        waitFor(() -> shadowOf(p2).getOnTouchListener() != null);
        p2.findViewById(R.id.load_playlist).performClick();
        // The first load returns ten rows, and the load button stays in place because more rows
        // remain.
        waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 10 && p2.findViewById(R.id.load_playlist) != null);
        // The newest playlist comes first; P1, created first, is the row the second load appends
        // at position 10.
        assertEquals("Ann's Top", column(mine.getAdapter(), "PlaylistName").get(0));
        // The RealArt blob fills in after the rows themselves, once the cover has been fetched.
        waitFor(() -> ((Cursor) mine.getAdapter().getItem(0)).getBlob(((Cursor) mine.getAdapter().getItem(0)).getColumnIndex("RealArt")) != null);
        // Other pages coming and going leave this page's list in place; the next page ends it.
        CreatePlaylist.mPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        CreatePlaylist.mPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        p2.findViewById(R.id.load_playlist).performClick();
        // Ten of ANN's eleven playlists were already shown, so the second load adds one row and
        // BOB's playlist never appears.
        waitFor(() -> mine.getAdapter().getCount() == 11 && p2.findViewById(R.id.load_playlist) != null);
        assertEquals("P1", column(mine.getAdapter(), "PlaylistName").get(10));

        // Tapping a row swaps the list for that playlist's title and contents on the same page.
        mine.performItemClick(null, 0, 0);
        ListView content = p2.findViewById(R.id.playlist_content);
        waitFor(() -> content.getAdapter() != null);
        assertEquals("Ann's Top", text(p2, R.id.online_playlist_title));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), column(content.getAdapter(), "Media"));

        p2.findViewById(R.id.overflow).performClick();
        // Edit moves the open playlist's name, art and items onto page 1 so it can be changed
        // there.
        menu(R.id.edit_overflow);
        View p1 = page(a, 1);
        TextView art = p1.findViewById(R.id.playlist_art);
        waitFor(() -> art.getCompoundDrawables()[0] != null);
        assertEquals("Ann's Top", text(p1, R.id.create_playlist_name));
        assertEquals("cover.png", art.getText().toString());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), column(list(p1, R.id.create_playlist_playlist).getAdapter(), "Media"));

        // The first delete removes the playlist from the server. The second finds nothing to
        // remove and shows a different toast.
        menu(R.id.delete_overflow);
        toast(R.string.playlist_delete_full);
        assertTrue(ServerHandler.getPlaylistContent("Ann's Top", ANN).isEmpty());
        // Clearing the recorded toasts means the next wait sees only toasts from the second
        // delete.
        ShadowToast.reset();
        menu(R.id.delete_overflow);
        toast(R.string.playlist_delete_none);

        // Going back shows what the server now holds.
        for (int i = 2; i <= 10; i++) ServerHandler.deletePlaylist(ANN, "P" + i);
        // The back button replaces the content view with the list again, which is why the wait
        // looks the list up anew.
        p2.findViewById(R.id.the_playlist).performClick();
        waitFor(() -> p2.findViewById(R.id.online_playlist) != null && list(p2, R.id.online_playlist).getAdapter() != null);
        assertEquals(Arrays.asList("P1"), column(list(p2, R.id.online_playlist).getAdapter(), "PlaylistName"));

        // Going back without a server puts the list back.
        list(p2, R.id.online_playlist).performItemClick(null, 0, 0);
        waitFor(() -> p2.findViewById(R.id.the_playlist) != null);
        server.stop();
        p2.findViewById(R.id.the_playlist).performClick();
        waitFor(() -> "No Connection".equals(ShadowToast.getTextOfLatestToast()));
        // Even when the reload fails, the list view and the load button share a parent again,
        // showing that the list view was put back.
        assertSame(p2.findViewById(R.id.online_playlist).getParent(), p2.findViewById(R.id.load_playlist).getParent());
    }

    @Test
    public void allMyCloudMediaWithDetailsAndStream() throws Exception {
        // With nothing in the cloud the first, empty page ends the loading.
        ActivityController<CreatePlaylist> none = Robolectric.buildActivity(CreatePlaylist.class).setup();
        CreatePlaylist.mPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        page(none.get(), 3).findViewById(R.id.reload_online).performClick();
        waitFor(() -> ((ViewGroup) page(none.get(), 3).findViewById(R.id.footer_loader)).getChildCount() == 0);
        none.pause().stop().destroy();
        // The empty-cloud activity is destroyed before these uploads, so the second activity
        // starts its load from scratch.
        upload(ANN, "a.mp3", mp3("Alpha", "Ann"));
        upload(ANN, "cover.png", png());
        CreatePlaylist a = Robolectric.buildActivity(CreatePlaylist.class).setup().get();
        CreatePlaylist.mPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        View p3 = page(a, 3);
        p3.findViewById(R.id.reload_online).performClick();
        ListView all = list(p3, R.id.online_playlist);
        waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2);
        // Both uploads are listed in name order, whatever their type.
        assertEquals(Arrays.asList("a.mp3", "cover.png"), column(all.getAdapter(), "Media"));
        // Only the PNG row at index 1 is checked for an Image blob, which arrives after the row
        // itself.
        waitFor(() -> ((Cursor) all.getAdapter().getItem(1)).getBlob(((Cursor) all.getAdapter().getItem(1)).getColumnIndex("Image")) != null);

        // Tapping the song row opens its details on page 0. The title there comes from the
        // uploaded tag, not the file name.
        all.performItemClick(null, 0, 0);
        View p0 = page(a, 0);
        waitFor(() -> p0.findViewById(R.id.content_display_title) != null);
        assertEquals("Alpha", text(p0, R.id.content_display_title));
        ViewGroup details = p0.findViewById(R.id.content_display_add);
        assertEquals("Artist: Ann", ((TextView) details.getChildAt(1)).getText().toString());
        // Child 6 of the details starts PlayerActivity with the song's server URI as its data.
        details.getChildAt(6).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(ServerHandler.getClientDataUri(ANN, "a.mp3"), play.getData().toString());
    }

    @Test
    public void allMediaPagesEndAndAReopenedScreenStartsAfresh() throws Exception {
        // The names run from 10.mp3 to 30.mp3, all two digits, so string order matches numeric
        // order; that is 21 files, one more than the first page of 20.
        for (int i = 10; i < 31; i++) upload(ANN, i + ".mp3", new byte[10]);
        for (int round = 0; round < 2; round++) {
            ActivityController<CreatePlaylist> c = Robolectric.buildActivity(CreatePlaylist.class).setup();
            CreatePlaylist.mPager.setCurrentItem(3);
            shadowOf(Looper.getMainLooper()).idle();
            View p3 = page(c.get(), 3);
            p3.findViewById(R.id.reload_online).performClick();
            ListView all = list(p3, R.id.online_playlist);
            waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 20);
            waitFor(() -> shadowOf(all).getOnScrollListener() != null);
            // A scroll reporting the first row at 0 with 20 visible out of 20 tells the list that
            // its end was reached, which requests the next page.
            shadowOf(all).getOnScrollListener().onScroll(all, 0, 20, 20);
            // Round 0 has 21 files. 31.mp3 is uploaded before round 1, which therefore expects 22.
            int total = 21 + round;
            waitFor(() -> all.getAdapter().getCount() == total);
            // The last row is total + 9, so 30.mp3 in round 0 and 31.mp3 in round 1.
            assertEquals(total + 9 + ".mp3", column(all.getAdapter(), "Media").get(total - 1));
            // The scroll listener is removed once a short page arrives, which ends paging. Round 1
            // checks that a newly built screen starts again from the first page.
            waitFor(() -> shadowOf(all).getOnScrollListener() == null);
            assertNull(shadowOf(all).getOnScrollListener());
            c.pause().stop().destroy();
            upload(ANN, "31.mp3", new byte[10]);
        }
    }

    @Test
    public void radioPagesEveryonesPlaylistsAndAChannelPlays() throws Exception {
        // With no playlists the first, empty page ends the loading.
        ActivityController<PlaylistChannels> none = Robolectric.buildActivity(PlaylistChannels.class).setup();
        waitFor(() -> ((ViewGroup) none.get().findViewById(R.id.footer_loader)).getChildCount() == 0);
        none.pause().stop().destroy();
        upload(BOB, "b1.mp3", mp3("One", "Bob"));
        upload(BOB, "b2.mp3", mp3("Two", "Bob"));
        upload(BOB, "bob.png", png());
        // Eleven playlists in creation order: BOB's first, then Mix [live], then P1 to P9. Newest
        // first, the first page of ten ends with Mix [live], and Bobs lands alone on page two.
        playlist(BOB, "Bobs", "bob.png", "b1.mp3", "b2.mp3");
        playlist(ANN, "Mix [live]", "");
        for (int i = 1; i <= 9; i++) playlist(ANN, "P" + i, "");
        PlaylistChannels radio = Robolectric.buildActivity(PlaylistChannels.class).setup().get();
        ListView list = radio.findViewById(R.id.online_playlist);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // The brackets in this name check that it passes through the server unchanged.
        assertEquals("Mix [live]", column(list.getAdapter(), "PlaylistName").get(9));
        assertEquals("Ann", column(list.getAdapter(), "PlaylistAuthorName").get(9));
        waitFor(() -> shadowOf(list).getOnScrollListener() != null);
        // Reporting all ten rows as visible asks for the next page.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertEquals(Arrays.asList("Bobs", "Bob"), Arrays.asList(column(list.getAdapter(), "PlaylistName").get(10),
                column(list.getAdapter(), "PlaylistAuthorName").get(10)));
        // Row 10 is scrolled into view before the wait for its art.
        list.setSelection(10);
        waitFor(() -> ((Cursor) list.getAdapter().getItem(10)).getBlob(((Cursor) list.getAdapter().getItem(10)).getColumnIndex("RealArt")) != null);
        waitFor(() -> shadowOf(list).getOnScrollListener() == null);

        // The channel: a tapped track plays with the ones after it, and counts one listen.
        ViewGroup row = (ViewGroup) list.getChildAt(10 - list.getFirstVisiblePosition());
        // The row's first child opens the channel, passing the playlist name and its art bytes.
        row.getChildAt(0).performClick();
        Intent open = shadowOf(radio).getNextStartedActivity();
        assertEquals("Bobs", open.getStringExtra("playlistName"));
        assertNotNull(open.getByteArrayExtra("realArt"));
        PlaylistChannel channel = Robolectric.buildActivity(PlaylistChannel.class, open).setup().get();
        ListView tracks = channel.findViewById(R.id.playlist_channel_tracks);
        waitFor(() -> tracks.getAdapter() != null);
        assertEquals(Arrays.asList("b1.mp3", "b2.mp3"), column(tracks.getAdapter(), "Media"));
        tracks.performItemClick(null, 0, 0);
        // getNextStartedActivity consumes each intent. The one-element array lets the lambda keep
        // the first intent it sees instead of losing it on the next poll.
        Intent[] play = new Intent[1];
        waitFor(() -> (play[0] = play[0] != null ? play[0] : shadowOf(channel).getNextStartedActivity()) != null);
        Bundle online = play[0].getBundleExtra("Online");
        // The bundle carries both tracks, the URI of the tapped first track, and tag-derived
        // content; the Title of the first track comes from the uploaded tag.
        assertEquals(2, online.getInt("Count"));
        assertEquals(ServerHandler.getClientDataUri(BOB, "b1.mp3"), online.getString("Uri"));
        assertEquals("One", PublicClass.contentToMap(PublicClass.contentToList(online.getStringArrayList("Content").get(0))).get("Title"));
        // One tap on a track raises the playlist's listener count on the server to 1.
        assertEquals("1", ServerHandler.getOnlinePlaylist("Playlist='Bobs'", null, null).get(0).get("PlaylistListeners"));
    }
}
