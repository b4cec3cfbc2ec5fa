/*
 * Robolectric tests drive the first page of CreatePlaylist's pager: shared intents, the local file
 * explorer, the image and audio pickers, and uploads through UploadToCloud against a StandInServer
 * started for each test. setUp grants storage read access, sets the static login and context
 * fields the code under test reads, and makes the Music folder that every written file goes into.
 * tearDown restores the default time zone and stops the server. The helpers find a page by its
 * pager fragment tag, read text views, click explorer rows by file name, and run one upload
 * through to its final notification.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.TimeZone;

import reverbserver.StandInServer;

/** Media Works' first page: shared items, the file explorer, the picker and cloud uploads. */
@RunWith(RobolectricTestRunner.class)
public class MediaWorksTest {
    private Application app;
    private StandInServer server;
    private File music;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage access is granted up front so the activity opens without asking, except in the
        // test that denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        server = StandIn.start();
        PublicClass.setLocalString(app, "email", "ann@example.com");
        PublicClass.RegisteredName = "ann@example.com";
        ServerHandler.context = app;
        // Every test file is written here, and the explorer test reaches it by tapping the row
        // named Music.
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
    }

    @After
    public void tearDown() {
        // Passing null resets the JVM default zone to its startup value, so the zone set in the
        // explorer test does not leak into later tests.
        TimeZone.setDefault(null);
        server.stop();
    }

    static View page(CreatePlaylist a, int n) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; if that
        // page was never created, f is null and this throws a NullPointerException.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.create_playlist_pager + ":" + n);
        return f.getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(music, name);
        // Files.write creates or truncates the file, so the shown size is exactly the byte count
        // given here.
        Files.write(file.toPath(), data);
        return file;
    }

    private CreatePlaylist open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the pager pages exist
        // before page() looks them up.
        return Robolectric.buildActivity(CreatePlaylist.class, intent).setup().get();
    }

    // Clicks the explorer row showing the file of that name.
    private static void tapRow(ListView list, String name) {
        // Each adapter item is a HashMap whose "File" key holds the listed File; every matching
        // row is clicked, and nothing happens if no row matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((File) ((HashMap<?, ?>) list.getAdapter().getItem(i)).get("File")).getName().equals(name))
                list.performItemClick(null, i, i);
    }

    @Test
    public void sharedFileOrLinkOpensOnTheFirstPage() throws Exception {
        File shared = write("shared.txt", "hello".getBytes());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // Checks that the manifest sends an ACTION_SEND of text/plain to CreatePlaylist as the
        // first match.
        assertEquals(CreatePlaylist.class.getName(),
                app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        View first = page(open(send), 0);
        assertEquals(Uri.fromFile(shared).toString(), text(first, R.id.content_load_address));
        assertEquals("shared.txt", text(first, R.id.content_name));
        assertEquals("shared.txt", text(first, R.id.content_display_title));
        // The five bytes of "hello" show as "5 B", with no rounding below a kilobyte.
        assertEquals("Size: 5 B", text(first, R.id.content_display_size));

        String link = ServerHandler.mServer + "song.mp3";
        // A link passed as EXTRA_TEXT instead of a stream only fills the address field, which is
        // all that is checked.
        first = page(open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)), 0);
        assertEquals(link, text(first, R.id.content_load_address));
    }

    @Test
    public void storageRequestInterruptedThenRefused() throws Exception {
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // With the permission denied, the activity has to take its request path on launch.
        shadowOf(app).denyPermissions(read);
        ActivityController<CreatePlaylist> c = Robolectric.buildActivity(CreatePlaylist.class).setup();
        // Pausing before the result and resuming after it mimics the system permission dialog
        // covering the screen; an empty result, as from an interrupted request, must not finish
        // the activity.
        c.pause();
        c.get().onRequestPermissionsResult(46, new String[0], new int[0]);
        c.resume();
        assertFalse(c.get().isFinishing());
        // A refusal explains once, though the screen resumes after it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(read[0], true);
        c.pause();
        c.get().onRequestPermissionsResult(46, read, new int[]{PackageManager.PERMISSION_DENIED});
        c.resume();
        // Runs the posted fragment transactions so the dialog is added before the fragments are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PublicClass.ReverbDialog).count());
    }

    @Test
    public void explorerRemembersTheFolderAndPreviewsFiles() throws Exception {
        write("notes.txt", "four".getBytes());
        // 2048 bytes is 2048 / 1024 = 2.0, shown below as "2.0 KB" with one decimal.
        write("cover.png", new byte[2048]);
        File song = write("tune.mp3", new byte[3000]);
        // The key constants are stored as strings only so they fit the String[][] array, then
        // parsed back; the shadow retriever returns these values for this path.
        for (String[] tag : new String[][]{{"" + MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune"},
                {"" + MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann"}, {"" + MediaMetadataRetriever.METADATA_KEY_ALBUM, "One"},
                {"" + MediaMetadataRetriever.METADATA_KEY_YEAR, "2001"}, {"" + MediaMetadataRetriever.METADATA_KEY_DURATION, "61000"}})
            ShadowMediaMetadataRetriever.addMetadata(song.getPath(), Integer.parseInt(tag[0]), tag[1]);
        File bare = write("bare.mp3", new byte[3000]);
        ShadowMediaMetadataRetriever.addMetadata(bare.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bare");
        ShadowMediaMetadataRetriever.addMetadata(bare.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
        // With no remembered folder, the first visit has to enter Music by tapping its row.
        PublicClass.setBrowseLast(app, null);
        CreatePlaylist a = open(new Intent(app, CreatePlaylist.class));
        View first = page(a, 0);
        first.findViewById(R.id.content_local_explorer).performClick();
        // The explorer is the first child of content_display: child 0 is a header whose second
        // child shows the current path, and child 1 is the file list.
        ViewGroup explorer = (ViewGroup) ((ViewGroup) first.findViewById(R.id.content_display)).getChildAt(0);
        ListView list = (ListView) explorer.getChildAt(1);
        tapRow(list, "Music");
        assertEquals(music.getPath(), ((TextView) ((ViewGroup) explorer.getChildAt(0)).getChildAt(1)).getText().toString());

        tapRow(list, "notes.txt");
        assertEquals("notes.txt", text(first, R.id.content_display_title));
        assertEquals("Size: 4 B", text(first, R.id.content_display_size));
        // Previewing a file stores its folder as the last browsed one, which the later visit
        // starts from.
        assertEquals(music.getPath(), PublicClass.getBrowseLast(app));

        // The explorer is opened and looked up again before each pick, so no view from before the
        // preview is reused.
        first.findViewById(R.id.content_local_explorer).performClick();
        explorer = (ViewGroup) ((ViewGroup) first.findViewById(R.id.content_display)).getChildAt(0);
        // cover.png is tapped without entering Music first, so reopening lists the folder where
        // the last pick was made.
        tapRow((ListView) explorer.getChildAt(1), "cover.png");
        assertEquals("cover.png", text(first, R.id.content_display_title));
        assertEquals("Size: 2.0 KB", text(first, R.id.content_display_size));

        // A later visit starts in the remembered folder; an audio file shows its tags and plays,
        // its duration the same in a zone a half hour off UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        a = open(new Intent(app, CreatePlaylist.class));
        first = page(a, 0);
        first.findViewById(R.id.content_local_explorer).performClick();
        explorer = (ViewGroup) ((ViewGroup) first.findViewById(R.id.content_display)).getChildAt(0);
        tapRow((ListView) explorer.getChildAt(1), "tune.mp3");
        assertEquals("Tune", text(first, R.id.content_display_title));
        ViewGroup details = first.findViewById(R.id.content_display_add);
        assertEquals("Artist: Ann", ((TextView) details.getChildAt(1)).getText().toString());
        // 61000 ms is 1 min 1 s, so "01:01" as minutes and seconds; if the duration were formatted
        // as a clock time in the +5:30 zone, it would read "31:01" instead.
        assertEquals("Duration: 01:01", ((TextView) details.getChildAt(3)).getText().toString());
        // In the details view, child 1 holds the artist, child 3 the duration and child 5 the play
        // control.
        details.getChildAt(5).performClick();
        // getNextStartedActivity removes the intent it returns, so each play click is checked
        // against its own intent.
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(song.getPath(), play.getData().getPath());

        // A song with no year or duration tag shows its other details and plays.
        first.findViewById(R.id.content_local_explorer).performClick();
        explorer = (ViewGroup) ((ViewGroup) first.findViewById(R.id.content_display)).getChildAt(0);
        tapRow((ListView) explorer.getChildAt(1), "bare.mp3");
        assertEquals("Bare", text(first, R.id.content_display_title));
        details = first.findViewById(R.id.content_display_add);
        assertEquals("Artist: Bob", ((TextView) details.getChildAt(1)).getText().toString());
        // Play stays at child 5 even when the year and duration tags are missing.
        details.getChildAt(5).performClick();
        assertEquals(bare.getPath(), shadowOf(a).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void pickedImageIsPreviewedAndAnUnreadablePickIsRefused() throws Exception {
        File picture = write("pick.png", new byte[10]);
        CreatePlaylist a = open(new Intent(app, CreatePlaylist.class));
        View first = page(a, 0);
        first.findViewById(R.id.content_image_viewer).performClick();
        // The picker intent is captured instead of being run, and receiveResult hands the chosen
        // URI back to the activity as the picker's result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("pick.png", text(first, R.id.content_display_title));
        assertEquals(Uri.fromFile(picture).toString(), text(first, R.id.content_load_address));

        first.findViewById(R.id.content_music_viewer).performClick();
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", pick.getType());
        // A content URI with no provider behind it cannot be opened, so the pick is refused with
        // the invalid_uri toast.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        assertEquals(app.getString(R.string.invalid_uri), ShadowToast.getTextOfLatestToast());
    }

    // Fills in the address and name, presses upload and runs the service it starts; null if none.
    private String[] upload(CreatePlaylist a, String address, String name) throws Exception {
        View first = page(a, 0);
        ((TextView) first.findViewById(R.id.content_load_address)).setText(address);
        ((TextView) first.findViewById(R.id.content_name)).setText(name);
        // Clears earlier toasts so that one left from a previous upload is not taken as this
        // upload's outcome.
        ShadowToast.reset();
        first.findViewById(R.id.content_load).performClick();
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the service intent; checking it first keeps
        // the first intent found rather than taking another. The wait ends at a started service or
        // at a toast, whichever comes first.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedService()) != null
                || ShadowToast.shownToastCount() > 0);
        if (started[0] == null) return null;
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and started with flags 0 and start id 1.
        UploadToCloud service = Robolectric.buildService(UploadToCloud.class, started[0]).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) service.getSystemService(Application.NOTIFICATION_SERVICE);
        // The wait ends only when notification 1313 carries sub text, which is taken here as the
        // upload's final state.
        waitFor(() -> shadowOf(nm).getNotification(1313) != null
                && shadowOf(nm).getNotification(1313).extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null);
        Notification done = shadowOf(nm).getNotification(1313);
        // Cancelling clears notification 1313, so the next upload's wait cannot find this one
        // already finished.
        nm.cancelAll();
        return new String[]{done.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                done.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString().trim()};
    }

    @Test
    public void uploadsEndWithTheServersResult() throws Exception {
        CreatePlaylist a = open(new Intent(app, CreatePlaylist.class));
        String song = Uri.fromFile(write("up.mp3", new byte[500])).toString();
        String[] result = upload(a, song, "up.mp3");
        assertEquals(app.getString(R.string.cloud_upload_good), result[0]);
        assertEquals("Upload successful: up.mp3", result[1]);
        // The server fetches a loopback link into the cloud under the name given.
        result = upload(a, ServerHandler.server + "Media_retriever.php/?owner=ann@example.com&filename=up.mp3", "copy.mp3");
        assertEquals(app.getString(R.string.cloud_upload_good), result[0]);
        assertEquals("Download complete of copy.mp3", result[1]);
    }

    @Test
    public void uploadRefusals() throws Exception {
        CreatePlaylist a = open(new Intent(app, CreatePlaylist.class));
        String song = Uri.fromFile(write("twice.mp3", new byte[500])).toString();
        // The first upload puts twice.mp3 in the cloud, so the second one is refused with
        // cloud_file_exists; r[1] is shown if the check fails.
        upload(a, song, "twice.mp3");
        String[] r = upload(a, song, "twice.mp3");
        assertEquals(r[1], app.getString(R.string.cloud_file_exists), r[0]);
        String notes = Uri.fromFile(write("notes.txt", new byte[5])).toString();
        // A .txt file ends with the wrong_upload_file title.
        assertEquals(app.getString(R.string.wrong_upload_file), upload(a, notes, "notes.txt")[0]);

        // Over the size limit nothing is sent.
        File big = new File(music, "big.mp3");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // setLength makes a file one byte over 100,000,000 without writing data. It is refused
            // by a toast before any service starts, so upload returns null.
            f.setLength(100_000_001L);
        }
        assertNull(upload(a, Uri.fromFile(big).toString(), "big.mp3"));
        assertEquals(app.getString(R.string.cloud_upload_large), ShadowToast.getTextOfLatestToast());
        // A file gone before the upload reads ends it as a failure.
        assertEquals(app.getString(R.string.cloud_upload_bad), upload(a, Uri.fromFile(new File(music, "gone.mp3")).toString(), "gone.mp3")[0]);

        // With the server down, the upload ends with no_server_connect.
        server.stop();
        assertEquals(app.getString(R.string.no_server_connect), upload(a, song, "again.mp3")[0]);
    }
}
