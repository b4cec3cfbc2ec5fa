/*
 * Walks the app from its launcher activity as a device would, printing each screen's visible texts
 * and saving PNGs of it. Each pass builds the activity named by the last started intent and lets
 * settle() run looper work and any requested services. It then saves the screen and answers each
 * showing AlertDialog with its positive button, saving again when a different dialog appears. The
 * next activity comes from the application's started-activity queue, for up to ten screens.
 * MediaStoreProvider answers MediaStore queries with the files in external Music, so the one
 * tagged song written beforehand is what the app finds.
 */
package com.dorrito.reverb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import reverbserver.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): runs the app from Launcher under Robolectric as a device would. It
 * starts the stand-in server, grants the manifest's permissions, keeps one song in the device's
 * media store, runs each service and follows each activity the app starts, and prints each screen
 * with its texts, saving a PNG of it under target/screens. A dialog is answered with its positive
 * button, as a user going on would. Not part of the test suite: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The device's media store: the audio files on external storage, path in column 0. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and order. Every call returns a single DATA column
         * with one row per file in Music, or no rows if the directory is missing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
            File[] music = new File(Environment.getExternalStorageDirectory(), "Music").listFiles();
            if (music != null) for (File file : music) cursor.addRow(new Object[]{file.getPath()});
            return cursor;
        }
        /**
         * The provider only answers queries; writes change nothing and report nothing done.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void start() throws Exception {
        // Starting the server also points ServerHandler's URLs at it, before the app makes any
        // request.
        StandInServer server = StandIn.start();
        System.out.println("Stand-in server on " + ServerHandler.mServer);
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass
        // without prompts.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Registered under MediaStore.AUTHORITY, so the app's media queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The song is an empty file. Its title, artist and 200000 ms (3:20) duration come from the
        // metadata registered for its path.
        File song = new File(Environment.getExternalStorageDirectory(), "Music/Morning Light.mp3");
        song.getParentFile().mkdirs();
        new FileOutputStream(song).close();
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Light");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tides");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");

        File screens = new File("target/screens");
        screens.mkdirs();
        // The intent a launcher sends to start the app; each later pass uses the intent the
        // previous screen started.
        Intent next = new Intent(app, Launcher.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Stops after ten screens or when a screen starts nothing, so a cycle between activities
        // still ends.
        for (int n = 1; next != null && n <= 10; n++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
            show(activity, screens);
            // Loops while the newest dialog is a showing AlertDialog, so a chain of dialogs is
            // answered one at a time.
            for (Dialog dialog; (dialog = ShadowDialog.getLatestDialog()) instanceof AlertDialog && dialog.isShowing(); ) {
                System.out.println("  answer: " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
                // The screen is saved again only when the click brought up a different dialog.
                if (ShadowDialog.getLatestDialog() != dialog) show(activity, screens);
            }
            // Returns null when nothing was started, which ends the walk.
            next = shadowOf(app).getNextStartedActivity();
        }
        server.stop();
    }

    /** Runs what the app posted and the services it started, giving its worker threads time. */
    private static void settle() throws Exception {
        // Thirty rounds of idling and 100 ms sleeps give worker threads about 3 s. Each round also
        // drains the queue of started services, creating each one and delivering one start command
        // with id 1. Services started during that step join the queue and are drained in the same
        // round.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("  service: " + service.getComponent().getShortClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Counts saved screens across the run, so the file names sort in order, e.g.
     * 3-MainActivity.png and 3-MainActivity-dialog.png.
     */
    private static int shots;

    /** Prints the screen's texts, then those of a dialog on it, and saves a PNG of each. */
    private static void show(Activity activity, File screens) throws Exception {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "  \"" + activity.getTitle() + "\"");
        // Read before saving, so a dialog that is showing is saved after its screen under the same
        // number.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String name = ++shots + "-" + activity.getClass().getSimpleName();
        save(activity.getWindow().getDecorView(), 1280, new File(screens, name + ".png"));
        if (dialog != null && dialog.isShowing()) {
            System.out.println(" Dialog:");
            save(dialog.getWindow().getDecorView(), 800, new File(screens, name + "-dialog.png"));
        }
    }

    /**
     * Lays the view out 720 px wide and at most height px tall, then draws it into a bitmap of its
     * measured height. Math.max keeps a zero-height view from asking createBitmap for an empty
     * bitmap, which it refuses.
     */
    private static void save(View root, int height, File png) throws Exception {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String text : texts) System.out.println("  " + text);
        int width = 720;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first. A hidden view is skipped together with all its children, and
     * empty texts are left out.
     */
    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }
}
