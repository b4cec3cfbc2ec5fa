/*
 * Tests of how usage and listening records are made and uploaded. Screens write start and stop
 * rows to AppUsageDatabase, and MusicService writes a ListeningHabitDatabase row. SyncHabitOnline
 * and JobSyncHabitOnline upload each table and delete the rows the server accepts. Connectivity
 * broadcasts start ChatUpdater and SyncHabitOnline, and OpeningMenu schedules only their job
 * forms. setUp clears the database helpers and the "started" flags and gives the email preference
 * and RegisteredName the same id, which the server logs as the user.
 */
package com.dorrito.reverb;

import static com.dorrito.reverb.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import reverbserver.StandInServer;

/** Usage and listening records, their upload, the services started on connection and the block. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // ServerHandler keeps its context in a static field, so each test points it at its own
        // application.
        ServerHandler.context = app;
        AppUsageDatabase.dbHelper = ListeningHabitDatabase.dbHelper = ReverbException.dbHelper = null;
        // The tests assert these flags are false after a run, so a true flag left by an earlier
        // test must not carry over.
        SyncHabitOnline.started = JobSyncHabitOnline.started = ChatUpdater.started = JobChatUpdater.started = false;
        PublicClass.setLocalString(app, "email", "ann@x.org");
        PublicClass.RegisteredName = "ann@x.org";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Exactly one row per table, three in all: the number rowsLeft reports until an upload
     * succeeds.
     */
    private static void storeRows(Context c) {
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(c), null, "MainActivity", null, "Started", null);
        ListeningHabitDatabase.insertRow(ListeningHabitDatabase.setDbHelper(c), "Morning Light", "Ada", "", "Jazz",
                "Dawn", 2001, "07:00:00 01/02/2024", 0.5, 0, 90000);
        ReverbException.insertRow(ReverbException.setDbHelper(c), "Here", "boom");
    }

    /**
     * Sums the three tables' counts, giving 3 after storeRows and 0 once every row is sent and
     * deleted.
     */
    private static int rowsLeft(Context c) {
        return AppUsageDatabase.rowCount(AppUsageDatabase.setDbHelper(c))
                + ListeningHabitDatabase.rowCount(ListeningHabitDatabase.setDbHelper(c))
                + ReverbException.rowCount(ReverbException.setDbHelper(c));
    }

    private static void runSync() throws InterruptedException {
        ServiceController<SyncHabitOnline> sync = Robolectric.buildService(SyncHabitOnline.class).create().startCommand(0, 1);
        // The sync stops itself when its work ends; destroying it only after that keeps the upload
        // from being cut short.
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
        sync.destroy();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so a later call lists only
        // services started since.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    @Test
    public void screensRecordUsageAndThePlayerRecordsListening() throws Exception {
        ActivityController<EmailValidate> screen = Robolectric.buildActivity(EmailValidate.class).setup();
        screen.pause().stop();
        SQLiteOpenHelper usage = AppUsageDatabase.setDbHelper(app);
        // Ids 1 and 2 are the first rows because setUp cleared the helper; create-start wrote the
        // "Started" row and pause-stop wrote the "Stopped" row.
        HashMap<String, Object> started = AppUsageDatabase.getRow(usage, 1), stopped = AppUsageDatabase.getRow(usage, 2);
        assertEquals("EmailValidate", started.get("Usage-Done"));
        assertEquals("Started", started.get("Usage-Extra1"));
        assertEquals("Stopped", stopped.get("Usage-Extra1"));
        assertEquals("ann@x.org", stopped.get(AppUsageDatabase.USER));

        File song = new File(Environment.getExternalStorageDirectory(), "Music/Morning Light.mp3");
        song.getParentFile().mkdirs();
        new FileOutputStream(song).close();
        // Duration 180000 ms with no preparation delay, so the player can prepare while the main
        // looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(180000, 0));
        Bundle meta = new Bundle();
        meta.putBoolean("Local", true);
        meta.putString("SONG_TITLE", "Morning Light");
        meta.putString("ARTIST", "Ada");
        // The year goes in as the string "2001" and is read back from the listening table as the
        // integer 2001.
        meta.putString("RELEASE_YEAR", "2001");
        ServiceController<MusicService> player = Robolectric.buildService(MusicService.class,
                new Intent(app, MusicService.class).setData(Uri.fromFile(song)).putExtra("MetaContent", meta))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The listening row is read only after the service is destroyed.
        player.destroy();
        HashMap<String, Object> heard = ListeningHabitDatabase.getRow(ListeningHabitDatabase.setDbHelper(app), 1);
        assertEquals("Morning Light", heard.get(ListeningHabitDatabase.TRACK_NAME));
        assertEquals("Ada", heard.get(ListeningHabitDatabase.ARTIST));
        assertEquals(2001, heard.get(ListeningHabitDatabase.YEAR));
    }

    @Test
    public void syncSendsEachStoredRowAndDeletesIt() throws Exception {
        PublicClass.setLocalBoolean(app, "Sync Permission State", true);
        storeRows(app);
        runSync();
        // A finished sync resets its started flag, and all three rows are gone once the server has
        // taken them.
        assertFalse(SyncHabitOnline.started);
        assertEquals(0, rowsLeft(app));
        assertTrue(server.logs("habit").get(0).text().contains("<Track_Name>Morning Light</Track_Name>"));
        assertEquals("ann@x.org", server.logs("habit").get(0).user());
        assertTrue(server.logs("usage").get(0).text().contains("<Usage-Done>MainActivity</Usage-Done>"));
        assertTrue(server.logs("exception").get(0).text().contains("<Exception>boom</Exception>"));
        assertTrue(server.logs("connection").get(0).text().contains("ann@x.org"));
        // The connection reply did not block this user, so BlockState is stored as false.
        assertFalse(app.getSharedPreferences(app.getString(R.string.app_code_name), 0).getBoolean("BlockState", true));
    }

    // Nothing goes without the user's permission; a row the server does not take stays.
    @Test
    public void rowsStayUntilTheServerTakesThem() throws Exception {
        storeRows(app);
        // Without the sync permission nothing is sent, not even the connection document, and all
        // three rows stay.
        runSync();
        assertEquals(0, server.logs("habit").size() + server.logs("connection").size());
        assertEquals(3, rowsLeft(app));

        PublicClass.setLocalBoolean(app, "Sync Permission State", true);
        // A server on a free loopback port answers Connection.php with "Connected\n0" and every
        // upload with "false", so the connection succeeds while each row is refused.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            byte[] reply = (ex.getRequestURI().getPath().endsWith("/Connection.php") ? "Connected\n0" : "false")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        refusing.start();
        String standIn = ServerHandler.server;
        ServerHandler.server = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
        try {
            runSync();
        } finally {
            ServerHandler.server = standIn;
            refusing.stop(0);
        }
        assertEquals(3, rowsLeft(app));

        // The job form sends them once the server takes them.
        JobSyncHabitOnline job = Robolectric.buildService(JobSyncHabitOnline.class).create().get();
        // onStartJob returning true means the work goes on in the background until the job reports
        // itself finished.
        assertTrue(job.onStartJob(null));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertFalse(JobSyncHabitOnline.started);
        assertEquals(0, rowsLeft(app));
        // One habit log in total, because the two earlier runs never reached the test server.
        assertEquals(1, server.logs("habit").size());
    }

    @Test
    public void connectionBroadcastsStartTheUpdaterAndTheSync() throws Exception {
        PublicClass.setLocalBoolean(app, "Sync Permission State", true);
        PublicClass.sendBroadcast(app, new Intent("com.dorrito.reverb.action.START_SERVICES"));
        List<String> started = new ArrayList<>();
        // The two services may start in either order, so intents are gathered until both names are
        // present.
        waitFor(() -> { started.addAll(startedServices()); return started.size() == 2; });
        assertTrue(started.contains(ChatUpdater.class.getName()));
        assertTrue(started.contains(SyncHabitOnline.class.getName()));

        // With the sync permission off, a connectivity change starts only ChatUpdater, the third
        // entry gathered.
        PublicClass.setLocalBoolean(app, "Sync Permission State", false);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> { started.addAll(startedServices()); return started.size() == 3; });
        assertEquals(ChatUpdater.class.getName(), started.get(2));
    }

    @Test
    public void openingMenuSchedulesTheChatJobAndTheSyncJob() throws Exception {
        PublicClass.setLocalBoolean(app, "Sync Permission State", true);
        PublicClass.setLocalBoolean(app, "First_Opening", true);
        Robolectric.buildActivity(OpeningMenu.class).setup();
        // The job forms alone: the services are not started beside them.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), startedServices());
        List<String> jobs = new ArrayList<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            jobs.add(job.getService().getClassName());
        assertEquals(2, jobs.size());
        assertTrue(jobs.contains(JobChatUpdater.class.getName()));
        assertTrue(jobs.contains(JobSyncHabitOnline.class.getName()));
    }

    @Test
    public void aBlockedUserGetsTheBlockMessageOnTheNextStart() throws Exception {
        PublicClass.setLocalBoolean(app, "Sync Permission State", true);
        server.block("ann@x.org");
        runSync();
        // The block arrives with the sync's connection reply; create alone is enough for Launcher
        // to open BlockMessage and finish.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).create().get();
        assertEquals(BlockMessage.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
