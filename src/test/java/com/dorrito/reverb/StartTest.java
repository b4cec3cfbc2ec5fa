/*
 * Robolectric tests of Launcher's start paths, run against the server from StandIn.start(). On a
 * first run, Launcher asks for the four permissions. After the grant it starts the DatabaseConfig
 * scan, asks the sync and targeted-ad questions in that order and stores both answers. It then
 * opens RegistrationOptions and clears "firstRun"; running the scan service fills MusicDatabase
 * from the files on external storage. Later runs go to OpeningMenu, or to BlockMessage once a sync
 * has brought home a block. setUp clears process-wide statics before each test, and the idle and
 * answer helpers drive the main looper and the dialogs in order.
 */
package com.dorrito.reverb;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import reverbserver.StandInServer;

/** Issue 5 jobs 1 and 2: Launcher's first run and its later runs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The exact set Launcher must request; the first test sorts both arrays before comparing, so
     * the order of the request does not matter.
     */
    static final String[] PERMISSIONS = {GET_ACCOUNTS, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server for each test, stopped in tearDown so the next test can start its own.
        server = StandIn.start();
        // Statics outlive a test in the same process; without this reset, a registered name or a
        // finished scan from an earlier test would change which branch Launcher takes.
        PublicClass.RegisteredName = null;
        PublicClass.configComplete = null;
        freshDatabases();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // The helpers are process-wide and keep the files of the test that made them.
    static void freshDatabases() {
        // Chained assignment clears all three helpers at once, so no test reuses a helper bound to
        // an earlier test's files.
        MusicDatabase.dbHelper = AppUsageDatabase.dbHelper = ListeningHabitDatabase.dbHelper = null;
        ReverbException.dbHelper = ChatSessionDatabase.dbHelper = null;
    }

    private SharedPreferences prefs() {
        // The preferences file named by app_code_name, opened with mode 0 (private); the tests
        // read "firstRun" and "Targeted Ad State" from it.
        return app.getSharedPreferences(app.getString(R.string.app_code_name), 0);
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted dialogs appear and click handlers
        // and activity starts finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the latest dialog, which must carry the given title. */
    static void answer(int title, int button) {
        // Idling first lets a dialog posted by the previous step exist; the title check makes a
        // dialog out of sequence fail here instead of being answered by mistake.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void firstRunAsksPermissionsQuestionsScansTheLibraryAndOpensRegistration() throws Exception {
        // An empty file is enough because the shadow metadata retriever answers by path; the
        // duration is 200000 ms.
        File song = new File(Environment.getExternalStorageDirectory(), "Music/night.mp3");
        song.getParentFile().mkdirs();
        new FileOutputStream(song).close();
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_TITLE, "Night Drive");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), METADATA_KEY_DURATION, "200000");
        // Registers the provider under the "media" authority, so the scan's queries reach
        // StartApp.MediaStoreProvider.
        Robolectric.setupContentProvider(StartApp.MediaStoreProvider.class, "media");

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        Arrays.sort(asked);
        String[] all = PERMISSIONS.clone();
        Arrays.sort(all);
        assertEquals(Arrays.asList(all), Arrays.asList(asked));

        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[4] is all zeros, which is PERMISSION_GRANTED, so each of the four permissions
        // reads as granted.
        launcher.onRequestPermissionsResult(11, PERMISSIONS, new int[4]);
        // The scan service is started as soon as the permissions are granted, before either
        // question is answered.
        Intent scan = shadowOf(launcher).getNextStartedService();
        assertEquals(DatabaseConfig.class.getName(), scan.getComponent().getClassName());
        answer(R.string.sync_permission_title, DialogInterface.BUTTON_POSITIVE);
        answer(R.string.target_ad_title, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PublicClass.getLocalBoolean(app, "Sync Permission State"));
        assertTrue(prefs().contains("Targeted Ad State"));
        assertFalse(PublicClass.getLocalBoolean(app, "Targeted Ad State"));
        assertEquals(RegistrationOptions.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // With "firstRun" false, the next launch takes the later-run path tested below.
        assertFalse(prefs().getBoolean("firstRun", true));

        // Robolectric does not run a started service by itself, so the scan runs only here;
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(DatabaseConfig.class, scan).create().startCommand(0, 1);
        // The scan finishes off the main thread, so this polls up to 100 times at 100 ms (ten
        // seconds) for configComplete; a null value counts as not done, and the asserts below fail
        // if it never comes.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(PublicClass.configComplete); i++) Thread.sleep(100);
        // Columns 0, 2 and 4 hold title, artist and path; the count of 1 shows the one file was
        // stored once.
        Cursor songs = MusicDatabase.cursorDB(MusicDatabase.setDbHelper(app));
        assertTrue(songs.moveToFirst());
        assertEquals("Night Drive", songs.getString(0));
        assertEquals("Ann", songs.getString(2));
        assertEquals(song.getPath(), songs.getString(4));
        assertEquals(1, songs.getCount());
        songs.close();
    }

    @Test
    public void laterRunOpensTheMenuAndABlockedUserTheBlockMessage() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Permissions already granted and "firstRun" false: Launcher goes straight to the menu and
        // finishes itself.
        prefs().edit().putBoolean("firstRun", false).commit();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(OpeningMenu.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The server blocks the user; the sync's connection document brings the block home.
        server.block("reverb-7");
        // The stored email is the id the server blocks, and the sync permission must be on, or the
        // sync sends nothing and the block never arrives.
        PublicClass.setLocalString(app, "email", "reverb-7");
        PublicClass.setLocalBoolean(app, "Sync Permission State", true);
        SyncHabitOnline.syncAll(app);
        // A new launch reads the block that the sync stored and shows BlockMessage instead of the
        // menu.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(BlockMessage.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    // A grant on a later run, and a first run with an account stored, both end on the menu;
    // Cancel on the permission reasons leaves the first run to be done again.
    @Test
    public void startBranchesEndOnTheMenuOrStartAfresh() {
        prefs().edit().putBoolean("firstRun", false).commit();
        // Here the grant comes after launch, through onRequestPermissionsResult, and still ends on
        // the menu.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(app).grantPermissions(PERMISSIONS);
        launcher.onRequestPermissionsResult(11, PERMISSIONS, new int[4]);
        assertEquals(OpeningMenu.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putBoolean("firstRun", true).commit();
        // With an email already stored, the first run skips registration: after both questions it
        // opens the menu, and negative on sync stores false.
        PublicClass.setLocalString(app, "email", "reverb-7");
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        answer(R.string.sync_permission_title, DialogInterface.BUTTON_NEGATIVE);
        answer(R.string.target_ad_title, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(OpeningMenu.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PublicClass.getLocalBoolean(app, "Sync Permission State"));

        shadowOf(app).denyPermissions(PERMISSIONS);
        prefs().edit().putBoolean("firstRun", true).commit();
        for (String p : PERMISSIONS)
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Each -1 is PERMISSION_DENIED; with the rationale flag set, Launcher shows the
        // permission_topic dialog.
        launcher.onRequestPermissionsResult(11, PERMISSIONS, new int[]{-1, -1, -1, -1});
        answer(R.string.permission_topic, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        // Cancel finishes the launcher but leaves "firstRun" true, so the whole first run repeats
        // on the next launch.
        assertTrue(prefs().getBoolean("firstRun", false));
    }

    // The completion texts follow each other on screen, the end of the scan's and the return's;
    // a destroyed launcher hears no more of the scan.
    @Test
    public void completionTextsShowInTurnAndTheDestroyedLauncherHearsNoMore() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        TextView text = controller.get().findViewById(R.id.config_text);
        // The scan's completion broadcast, sent through LocalBroadcastManager as the scan would
        // send it.
        Intent done = new Intent("com.dorrito.reverb.action.LOADDATABASE");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        idle();
        assertEquals(app.getString(R.string.config_complete), text.getText().toString());
        // The text turns from config_complete to enjoy one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.enjoy), text.getText().toString());

        // With configComplete already true, a restart shows the same two texts without any
        // broadcast.
        PublicClass.configComplete = true;
        controller.pause().stop().restart();
        assertEquals(app.getString(R.string.config_complete), text.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.enjoy), text.getText().toString());
        // Still open after one second, finished after two: the finish is scheduled one second
        // after the switch to enjoy.
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.get().isFinishing());

        controller.destroy();
        // Clearing the text first means any later change could only come from a receiver still
        // registered after destroy.
        text.setText("");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        idle();
        assertEquals("", text.getText().toString());
    }
}
