/*
 * Keeps the app's process-wide state in static fields, with helpers for preferences, locale,
 * device ids, files, images, media metadata, notifications and list adapters. Stored globals come
 * from one private preferences file: the first store call in a process runs loadValues, and
 * appConnectionConfig and checkLocalValues reload on demand, so any local getter or setter also
 * restores RegisteredName, the hashed anonymous ids and audioSession. Image helpers share a
 * bounds-only decode, sampleSize and writeJpeg; album art falls back from a cached JPEG to the
 * embedded picture to a bundled default. Nested classes add a looper thread, builder-backed
 * dialogs, a progress item, help-mode touches, uri-to-path lookup and position-aware adapters.
 */
package com.dorrito.reverb;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RotateDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * App-wide state and helpers shared by the screens and services.
 */
public final class PublicClass {
    private static final String LOG_TAG = "PublicClass";
    /**
     * Fixed notification id, so each suggestionNotifier post replaces the previous suggestion
     * notification instead of stacking another.
     */
    private static final int SUGGESTION_NOTIFICATION = 254868;
    // The app's InMobi placement (the one DisplayNews uses for its interstitial).
    private static final long AD_PLACEMENT = 1559609942967L;

    // Current user's server id; null while unregistered. Restored from local "email".
    public static String RegisteredName = null;
    // Enciphered anonymous ids, restored from local "UnregisteredName 1/2".
    public static String UnregisteredName1 = null;
    public static String UnregisteredName2 = null;
    public static String appId = "com.dorrito.reverb";
    public static boolean helpActivated = false;
    // Now-playing queue of database ids.
    public static ArrayList<Integer> queueList = new ArrayList<>();
    // True while the second play of a track in repeat state 3 is pending.
    public static boolean repeating = false;
    /**
     * Volatile so a write on one thread is seen by reads on other threads without locking; the
     * same holds for the other volatile flags here.
     */
    public static volatile boolean playing = false;
    public static volatile boolean updating = false;
    // Column and value the song list is filtered by; null group means all songs.
    public static String group = null;
    public static String subgroup = null;
    // null until a database configuration has started.
    public static volatile Boolean configComplete = null;
    public static boolean launcherOn = false;
    // 0 means unknown, so the server's version check is skipped.
    public static int versionCode = 0;
    // Keyed by screen title; false makes that screen recreate on its next start.
    public static ConcurrentHashMap<String, Boolean> dbUpToDate = new ConcurrentHashMap<>();
    /**
     * Audio session id used by playback; 0 until loadValues reads "AudioSessionID" or gets a
     * positive id from AudioManager.
     */
    public static int audioSession = 0;
    public static volatile boolean netConn = false;
    public static int interstitial_check = 0;
    public static String playingPath = "";
    public static boolean playerActive = false;
    public static boolean openingMenu = false;

    /**
     * Set before loadValues runs and never reset, so store restores the globals only on its first
     * call in a process; appConnectionConfig and checkLocalValues call loadValues directly to
     * reload.
     */
    private static volatile boolean loaded = false;

    /**
     * Static-only holder; the private constructor stops instances.
     */
    private PublicClass() {
    }

    // The same preferences file Launcher and ServerHandler use. The first use in a process
    // restores the stored globals.
    private static SharedPreferences store(Context context) {
        // Named by R.string.app_code_name; the platform caches preferences per name, so opening it
        // on every call reuses one object.
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.app_code_name), Context.MODE_PRIVATE);
        if (!loaded) {
            loaded = true;
            loadValues(context, preferences);
        }
        return preferences;
    }

    /**
     * Overwrites the in-memory globals from storage. An anonymous id missing from storage is
     * recomputed and hashed here but not written back by this method, so it is rebuilt on each
     * load.
     */
    private static void loadValues(Context context, SharedPreferences preferences) {
        RegisteredName = preferences.getString("email", null);
        UnregisteredName1 = preferences.getString("UnregisteredName 1", null);
        // Falls back to the hashed ANDROID_ID, or the hashed build string when that id is null;
        // encipher can still give null, leaving the field null.
        if (UnregisteredName1 == null) UnregisteredName1 = encipher(unregisteredName1(context));
        UnregisteredName2 = preferences.getString("UnregisteredName 2", null);
        if (UnregisteredName2 == null) UnregisteredName2 = encipher(unregisteredName2());
        audioSession = preferences.getInt("AudioSessionID", 0);
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A stored non-positive value counts as missing; generateAudioSessionId exists only from
        // API 21 and can return a negative error code, so only a positive id replaces the value
        // read.
        if (audioSession <= 0 && manager != null && Build.VERSION.SDK_INT >= 21) {
            int session = manager.generateAudioSessionId();
            if (session > 0) audioSession = session;
        }
    }

    static void setLocalString(Context context, String key, String value) {
        SharedPreferences.Editor editor = store(context).edit();
        // A null value removes the key, so the next getLocalString gives its default null.
        if (value == null) editor.remove(key);
        else editor.putString(key, value);
        // apply updates the in-memory map at once and writes to disk in the background, so readers
        // in this process see the value immediately.
        editor.apply();
    }

    static String getLocalString(Context context, String key) {
        return store(context).getString(key, null);
    }

    static void setLocalBoolean(Context context, String key, boolean value) {
        store(context).edit().putBoolean(key, value).apply();
    }

    static boolean getLocalBoolean(Context context, String key) {
        // A missing key reads as false, so a SyncPermissionClass question never answered counts as
        // "no".
        return store(context).getBoolean(key, false);
    }

    static void addIntToLocal(Context context, String key, int value) {
        store(context).edit().putInt(key, value).apply();
    }

    static int getIntFromLocal(Context context, String key) {
        // A missing key reads as 0; for "Repeat State" that is state 0.
        return store(context).getInt(key, 0);
    }

    // 0 advances and stops, 1 replays, 2 wraps, 3 plays each row twice. Stored as given.
    static int getRepeatState(Context context) {
        return getIntFromLocal(context, "Repeat State");
    }

    static boolean setRepeatState(Context context, int state) {
        // Unlike the other setters, commit writes synchronously and returns whether the write
        // reached disk.
        return store(context).edit().putInt("Repeat State", state).commit();
    }

    static long getSessionUpdateLength(Context context, String session) {
        // Each session has its own key, e.g. session "abc" is stored under "Session Length abc";
        // an unknown session gives 0.
        return store(context).getLong("Session Length " + session, 0);
    }

    static void setSessionUpdateLength(Context context, String session, long length) {
        store(context).edit().putLong("Session Length " + session, length).apply();
    }

    // Last folder browsed in Media Works; the storage root unless it still lists.
    static String getBrowseLast(Context context) {
        String last = getLocalString(context, "Browse Last");
        // listFiles is null when the folder can't be read, so a folder that exists but no longer
        // lists also falls back to the storage root.
        if (last != null && new File(last).isDirectory() && new File(last).listFiles() != null)
            return last;
        return Environment.getExternalStorageDirectory().getPath();
    }

    static void setBrowseLast(Context context, String location) {
        setLocalString(context, "Browse Last", location);
    }

    static String getGnLocal(Context context) {
        // Whatever storeGnLocal last saved, or null if it was never saved or was cleared with
        // null.
        return getLocalString(context, "GnLocale");
    }

    static void storeGnLocal(Context context, String serialized) {
        setLocalString(context, "GnLocale", serialized);
    }

    // The "use system emoji" choice made in Settings.
    static boolean getEmojiSysDefault(Context context) {
        return getLocalBoolean(context, "Emoji System Default");
    }

    // Applies the language chosen in Settings to the context, and returns it wrapped in that
    // configuration; without a stored language the device's own locale is applied again to the
    // context, which is returned unchanged.
    static Context languageSetter(Context context) {
        String language = getLocalString(context, "Language");
        // Below API 21 the context comes back untouched and the stored language has no effect.
        if (Build.VERSION.SDK_INT < 21) return context;
        boolean device = language == null || language.isEmpty();
        // Example: a stored "fr" gives Locale.forLanguageTag("fr"); with no stored language the
        // system configuration's locale is taken, which app-level overrides don't change.
        Locale locale = device ? Resources.getSystem().getConfiguration().locale : Locale.forLanguageTag(language);
        // Changing the default locale makes formatting throughout the process, such as
        // showFileSize's decimal mark, follow the chosen language.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // updateConfiguration changes the context's own resources in place, so the passed context
        // also shows the new language, not only the returned one.
        context.getResources().updateConfiguration(configuration,
                context.getResources().getDisplayMetrics());
        return device ? context : context.createConfigurationContext(configuration);
    }

    // Restores the stored globals, then asks ConnectionReceiver to start the background services;
    // from API 24 OpeningMenu's jobber schedules their job forms instead, so the two never run together.
    static void appConnectionConfig(Context context) {
        // On the first call in a process store already runs loadValues, so the globals load twice;
        // later calls still reload from storage.
        loadValues(context, store(context));
        // Filled only when empty; the application context is used so ServerHandler doesn't hold on
        // to an activity.
        if (ServerHandler.context == null) ServerHandler.context = context.getApplicationContext();
        // The broadcast goes out only below API 24 (N).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            sendBroadcast(context, new Intent("com.dorrito.reverb.action.START_SERVICES"));
    }

    static void checkLocalValues(Context context) {
        loadValues(context, store(context));
    }

    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 0, the value versionCode treats as unknown.
            return 0;
        }
    }

    // Marks every screen's data as stale so each recreates on its next start.
    static void dbUpdater(Resources resources) {
        // Keys are the localized screen titles, so a screen finds its flag only under the same
        // title string.
        dbUpToDate.put(resources.getString(R.string.title_activity_main), false);
        dbUpToDate.put(resources.getString(R.string.title_activity_player), false);
        dbUpToDate.put(resources.getString(R.string.title_activity_music_metadata), false);
    }

    // One-way: SHA-256 as lower-case hex.
    static String encipher(String text) {
        // Null in, null out.
        if (text == null) return null;
        try {
            StringBuilder builder = new StringBuilder();
            // Each byte is padded to two hex digits, so the 32-byte digest becomes 64 characters;
            // a byte of -1 formats as "ff".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
                builder.append(String.format("%02x", b));
            return builder.toString();
        } catch (Exception e) {
            // Any failure, such as a missing algorithm, yields null instead of an exception.
            return null;
        }
    }

    // Anonymous id of this device, needing no permission.
    static String unregisteredName1(Context context) {
        // ANDROID_ID can be null; the build string is then used, so two such devices of one model
        // share an id.
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return id != null ? id : unregisteredName2();
    }

    // Anonymous id of this device model, from the build properties alone.
    static String unregisteredName2() {
        // Identical for every device of the same build, so it tells models apart, not single
        // devices.
        return Build.MANUFACTURER + "/" + Build.BRAND + "/" + Build.MODEL + "/" + Build.DEVICE
                + "/" + Build.BOARD + "/" + Build.HARDWARE + "/" + Build.PRODUCT;
    }

    static boolean InternetConnection(Context context) {
        // A null context reads as offline rather than failing.
        if (context == null) return false;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static String getDeviceCountry(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager != null ? manager.getNetworkCountryIso() : null;
        // Order of preference: network country, then SIM country, then the default locale's
        // country.
        if ((iso == null || iso.isEmpty()) && manager != null) iso = manager.getSimCountryIso();
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        // The code is upper-cased and named in English, e.g. "us" becomes "US" and then "United
        // States".
        return new Locale("", iso.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
    }

    // month is 0-based, as in Calendar.
    static int computeAge(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        // Example: birth month 5 day 15 and today month 5 day 10: the month matches and 10 < 15,
        // so one year is taken off because the birthday hasn't come yet.
        int age = today.get(Calendar.YEAR) - year;
        if (today.get(Calendar.MONTH) < month
                || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < day))
            age--;
        return age;
    }

    static int displayParam(Context context, int dp) {
        // Example: 15 dp at density 1.5 is 22.5 px, rounded to 23.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    // Broadcast to this app's own receivers, registered on the context or in the manifest.
    static void sendBroadcast(Context context, Intent intent) {
        // Setting the package makes the broadcast explicit, so only this app receives it and its
        // manifest receivers still get it from API 26 on.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // Safe from any thread: the toast is shown from the main thread.
    static void sendToast(final Context context, final String text) {
        if (context == null) return;
        // A Handler on the main looper is made per call; the context is held until the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null text shows as an empty toast rather than failing.
                Toast.makeText(context, text == null ? "" : text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    static String showFileSize(long bytes) {
        // Under 1024 bytes the raw count is shown, e.g. 500 gives "500 B".
        if (bytes < 1024) return bytes + " B";
        // The unit is the whole power of 1024: 5,000,000 bytes gives a log ratio near 2.2, so unit
        // 2, 5,000,000 / 1024² ≈ 4.77 and "4.8 MB"; unit 1 picks "K", unit 2 "M".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, unit),
                "KMGTPE".charAt(unit - 1));
    }

    // Animates the view's background from its current colour to the given one.
    static void colorTransition(final View view, int duration, int toColor) {
        // Only a plain colour background has a known start colour; any other background animates
        // from transparent.
        int fromColor = view.getBackground() instanceof ColorDrawable ?
                ((ColorDrawable) view.getBackground()).getColor() : Color.TRANSPARENT;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets a new colour background, replacing whatever drawable the view
                // had.
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    static InMobiBanner displayAdView(Activity activity, RelativeLayout container) {
        // No container means no banner is made or loaded.
        if (container == null) return null;
        InMobiBanner banner = new InMobiBanner(activity, AD_PLACEMENT);
        container.addView(banner, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // load runs after the banner is attached; the banner is returned so the caller can keep
        // it.
        banner.load();
        return banner;
    }

    // Posts a notification for the suggestion replies in the server's <suggestions><suggestion
    // date="..."><text>asked</text><reply>answer</reply></suggestion>...</suggestions> reply: a
    // single reply's answer, or how many there are; none for null or empty.
    static void suggestionNotifier(Context context, String xml) {
        // Returns quietly for blank input, unparsable XML, no suggestion elements or no
        // notification service.
        if (xml == null || xml.trim().isEmpty()) return;
        Document document = ServerHandler.loadXMLFromString(xml.trim());
        if (document == null) return;
        NodeList replies = document.getElementsByTagName("suggestion");
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (replies.getLength() == 0 || manager == null) return;
        String channel = context.getString(R.string.title_activity_suggestion);
        // From API 26 a notification needs a channel; creating one whose id already exists changes
        // nothing, so doing it on every call is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(channel, channel,
                    NotificationManager.IMPORTANCE_DEFAULT));
        // One suggestion shows the trimmed text of its first reply element; several show a count,
        // e.g. three give "3 " followed by the suggestion title.
        String text = replies.getLength() == 1
                ? ((Element) replies.item(0)).getElementsByTagName("reply").item(0).getTextContent().trim()
                : replies.getLength() + " " + context.getString(R.string.title_activity_suggestion);
        Intent intent = new Intent(context, Suggestions.class);
        // Tapping opens Suggestions and auto-cancel removes the notification; FLAG_IMMUTABLE is
        // required for pending intents from API 31, and FLAG_UPDATE_CURRENT reuses the pending
        // intent for request code 0.
        manager.notify(SUGGESTION_NOTIFICATION, new NotificationCompat.Builder(context, channel)
                .setContentTitle(context.getString(R.string.title_activity_suggestion))
                .setContentText(text)
                .setSmallIcon(R.drawable.chat_not_icon)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    static boolean IsExternalStorageWritable() {
        // Only a read-write mount counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // <external>/Android/data/<package>/<sub>
    static File getExternalDir(Context context, String sub) {
        // Example: sub "news" gives <external storage>/Android/data/<package name>/news.
        return new File(Environment.getExternalStorageDirectory(),
                "/Android/data/" + context.getPackageName() + "/" + sub);
    }

    static void initializeDirectories(Context context) {
        // Two roots get folders: one named by the package, one by R.string.app_code_name. mkdirs
        // results are ignored and folders that already exist are left as they are.
        for (String sub : new String[]{"images", "temps", "Temp", "chatSessions", "chat-thumbs", "news"})
            getExternalDir(context, sub).mkdirs();
        for (String sub : new String[]{"images", "Album Arts", "Tunes", "downloads"})
            new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                    + context.getString(R.string.app_code_name) + "/" + sub).mkdirs();
    }

    // Stores the user's own picture as images/<RegisteredName>.jpg; a null bitmap does nothing.
    static void makeImage(Bitmap bitmap, Context context) throws IOException {
        // The file is named after RegisteredName, so nothing is saved while unregistered.
        if (bitmap == null || RegisteredName == null) return;
        File folder = getExternalDir(context, "images");
        folder.mkdirs();
        // Same name every time, so a new picture overwrites the old one.
        writeJpeg(bitmap, new File(folder, RegisteredName + ".jpg"));
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        // The stream closes even if compress throws; JPEG quality is 80.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    // Shrinks the picture to at most 1024 px a side into dest as JPEG.
    static File compressImage(File source, File dest) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        // Example: a 4000×3000 source gives sample 2 and decodes at 2000×1500.
        options.inSampleSize = sampleSize(options, 1024);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        // A file the decoder can't read surfaces as IOException rather than a null bitmap.
        if (bitmap == null) throw new IOException("Not an image: " + source);
        writeJpeg(bitmap, dest);
        return dest;
    }

    private static int sampleSize(BitmapFactory.Options options, int maxSide) {
        // Doubles the sample while one more halving keeps the longest side at or above maxSide, so
        // a source at least maxSide decodes between maxSide and twice it. Example with maxSide 200
        // and a 1200 px side: 600 and 300 pass, 150 fails, so 4, giving 300 px. Smaller sources,
        // or unknown bounds of -1, keep 1.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) sample *= 2;
        return sample;
    }

    // Keeps a screen's bitmap across re-creation; a null bitmap leaves no file and gives null.
    static String saveImageToFile(Bitmap bitmap, Context context, String name) throws IOException {
        // Files live in the app cache as name + ".png", so one name holds one picture and a new
        // save overwrites it.
        File file = new File(context.getCacheDir(), name + ".png");
        if (bitmap == null) {
            // Deleting the old file keeps getImageFromFile from returning a stale picture.
            file.delete();
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static Bitmap getImageFromFile(Context context, String name) throws IOException {
        File file = new File(context.getCacheDir(), name + ".png");
        // A missing file gives null, while a file that exists but won't decode throws, so callers
        // can tell "nothing saved" from "unreadable".
        if (!file.isFile()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) throw new IOException("Unreadable image: " + file);
        return bitmap;
    }

    // Full-size art: the cached Album Arts/<albumId>.jpg, else the file's embedded picture, else
    // the default art.
    static Bitmap getAlbumArt(String path, int albumId, Resources resources) {
        // maxSide 0 means no subsampling.
        return albumArt(path, albumId, resources, 0);
    }

    // List-size variant of getAlbumArt.
    static Bitmap getMainAlbumArt(String path, int albumId, Resources resources) {
        // Decodes subsampled toward 200 px, e.g. a 1000 px cover gets sample 4 and decodes at 250
        // px.
        return albumArt(path, albumId, resources, 200);
    }

    private static Bitmap albumArt(String path, int albumId, Resources resources, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap art = null;
        // A non-positive album id skips the cache lookup.
        if (albumId > 0) {
            File cached = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                    + resources.getString(R.string.app_code_name) + "/Album Arts/" + albumId + ".jpg");
            if (cached.isFile()) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cached.getPath(), options);
                // The same two-pass decode as compressImage, sampling only when a limit was asked
                // for.
                options.inSampleSize = maxSide > 0 ? sampleSize(options, maxSide) : 1;
                options.inJustDecodeBounds = false;
                art = BitmapFactory.decodeFile(cached.getPath(), options);
            }
        }
        // The embedded picture is tried only when the cache gave nothing.
        if (art == null && path != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                byte[] picture = retriever.getEmbeddedPicture();
                if (picture != null) {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                    options.inSampleSize = maxSide > 0 ? sampleSize(options, maxSide) : 1;
                    options.inJustDecodeBounds = false;
                    art = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                }
            } catch (RuntimeException e) {
                // setDataSource and extraction throw runtime exceptions for unreadable sources;
                // these only lead on to the default art.
                Log.i(LOG_TAG, "No embedded art in " + path);
            } finally {
                release(retriever);
            }
        }
        // The default art is decoded at full size whatever maxSide is.
        return art != null ? art : BitmapFactory.decodeResource(resources, R.mipmap.dark_album_art);
    }

    private static void release(MediaMetadataRetriever retriever) {
        // Release is attempted in every case and its failure is only logged, so it can't replace
        // the caller's result.
        try {
            retriever.release();
        } catch (Exception e) {
            Log.i(LOG_TAG, "Retriever release failed");
        }
    }

    // Art of a stream from ServerHandler.getClientDataUri (…?owner=<o>&filename=<f>), else the
    // default art.
    static Bitmap getOnlineAlbumArt(Uri streamUri, Resources resources) {
        Bitmap art = null;
        // A null uri or a missing parameter skips the server lookup.
        String owner = streamUri != null ? streamUri.getQueryParameter("owner") : null;
        String filename = streamUri != null ? streamUri.getQueryParameter("filename") : null;
        if (owner != null && filename != null)
            art = ServerHandler.getEmbeddedImage(filename, owner, 0);
        return art != null ? art : BitmapFactory.decodeResource(resources, R.mipmap.dark_album_art);
    }

    // {file name, path, folder, title, album, genre, artist, producer, year, track number,
    // duration ms}, or null when the file gives no readable media metadata.
    static String[] getMediaMetadata(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Neither title nor duration is taken as "not media" and gives null.
            if (title == null && duration == null) return null;
            String track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            // A track like "3/12" keeps only "3".
            if (track != null && track.contains("/")) track = track.substring(0, track.indexOf('/'));
            // Title falls back to the file name; album, genre, artist and author default to
            // "Unknown"; year, track and duration may be null.
            return new String[]{file.getName(), file.getPath(), file.getParent(),
                    title != null ? title : file.getName(),
                    orUnknown(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                    orUnknown(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)),
                    orUnknown(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                    orUnknown(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR)),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    track, duration};
        } catch (RuntimeException e) {
            Log.i(LOG_TAG, "No media metadata in " + file);
            return null;
        } finally {
            release(retriever);
        }
    }

    private static String orUnknown(String value) {
        return value != null ? value : "Unknown";
    }

    static String getMimeType(String url) {
        // getFileExtensionFromUrl gives "" for names with characters outside its pattern, such as
        // spaces, which then go straight to the fallback.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = extension == null || extension.isEmpty() ? null :
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        // The fallback can also give null.
        return type != null ? type : URLConnection.guessContentTypeFromName(url);
    }

    // True when the uri's path names an existing file.
    static boolean validFilePath(Uri uri) {
        // getPath is null for opaque uris, which count as invalid.
        return uri.getPath() != null && new File(uri.getPath()).isFile();
    }

    // A file uri when the uri resolves to a local file, else the uri itself.
    static Uri getUsableUri(Context context, Uri uri) {
        String path = UriRetriever.getPath(context, uri);
        // The path from UriRetriever is used only when a file really exists there.
        return path != null && new File(path).isFile() ? Uri.fromFile(new File(path)) : uri;
    }

    /**
     * The order must match the positions of the getMetaData lines read by contentToMap.
     */
    private static final String[] CONTENT_KEYS =
            {"filename", "Title", "Artist", "Album", "Genre", "Size", "Duration", "Year"};

    // The getMetaData lines packed into one string; contentToList undoes it.
    static String contentToString(List<String> lines) {
        return lines == null ? "" : TextUtils.join("\n", lines);
    }

    static String[] contentToList(String content) {
        // Limit -1 keeps trailing empty lines so positions survive: "a\n\n" splits into three
        // entries, not one.
        return content == null ? new String[0] : content.split("\n", -1);
    }

    // getMetaData lines by position (file name, title, artist, album, genre, size, duration,
    // year), each value between '[' and ']'; a missing value is "".
    static HashMap<String, String> contentToMap(String[] lines) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < CONTENT_KEYS.length; i++) {
            // Missing lines, or a null array, count as absent and give "".
            String line = lines != null && i < lines.length ? lines[i] : null;
            int start = line != null ? line.indexOf('[') : -1;
            // The closing bracket is searched after the opening one, e.g. "Title: [Hello]" gives
            // "Hello"; without '[' start is -1 and the value is "". Lines past the eighth are
            // ignored.
            int end = line != null ? line.indexOf(']', start + 1) : -1;
            map.put(CONTENT_KEYS[i], start >= 0 && end > start ? line.substring(start + 1, end) : "");
        }
        return map;
    }

    static HashMap<String, String> contentToMap(List<String> lines) {
        // Converts to an array and reuses the array version, so both behave alike.
        return contentToMap(lines == null ? null : lines.toArray(new String[0]));
    }

    // Each column of the first row as a String under its name, plus "Local"=true. Closes the cursor.
    static Bundle bundleFromCursor(Cursor cursor) {
        Bundle bundle = new Bundle();
        if (cursor != null) {
            // Only the first row is read, every column as a string whatever its type; an empty or
            // null cursor leaves only "Local".
            if (cursor.moveToFirst())
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    bundle.putString(cursor.getColumnName(i), cursor.getString(i));
            cursor.close();
        }
        // "Local" tells consumers the bundle came from a cursor (true) or a map (false, as in
        // bundleFromMap).
        bundle.putBoolean("Local", true);
        return bundle;
    }

    static Bundle bundleFromMap(Map<String, String> map) {
        Bundle bundle = new Bundle();
        if (map != null)
            for (Map.Entry<String, String> entry : map.entrySet())
                bundle.putString(entry.getKey(), entry.getValue());
        bundle.putBoolean("Local", false);
        return bundle;
    }

    static String nodeToString(Node node) throws TransformerException {
        StringWriter writer = new StringWriter();
        // A new transformer per call; TransformerException goes to the caller.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The result is only the node's markup, without an XML declaration header.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Thread with its own Looper; start() returns once mHandler can take posts.
     */
    public static class LoopingThread extends Thread {
        /**
         * Volatile so the spin in start sees run's write; it is written after looper and mHandler,
         * so once it reads true those are visible too.
         */
        public volatile boolean launched = false;
        public Handler mHandler;
        public Looper looper;

        @Override
        public void start() {
            // The thread is started before the spin; the spin then yields until run has prepared
            // the looper. Starting twice still throws from Thread.
            super.start();
            while (!launched) Thread.yield();
        }

        @Override
        public void run() {
            Looper.prepare();
            looper = Looper.myLooper();
            mHandler = new Handler(looper);
            launched = true;
            // Processes posts until the looper is quit; only then does the thread end.
            Looper.loop();
        }
    }

    /**
     * A DialogFragment showing the dialog its builder makes. The builder is not kept across
     * re-creation, so a re-created instance closes at once.
     */
    public static class ReverbDialog extends DialogFragment {
        /**
         * Held only in the instance, so a fragment re-created by the system starts with it null.
         */
        protected AlertDialog.Builder builder;

        /**
         * Public no-argument constructor, which the fragment manager uses when re-creating the
         * fragment.
         */
        public ReverbDialog() {
        }

        public static ReverbDialog instantiate() {
            return new ReverbDialog();
        }

        public static ReverbDialog instantiate(AlertDialog.Builder builder) {
            ReverbDialog dialog = new ReverbDialog();
            dialog.builder = builder;
            return dialog;
        }

        /**
         * Takes effect only if called before onCreateDialog runs.
         */
        public void setArgument(AlertDialog.Builder builder) {
            this.builder = builder;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without a builder the fragment dismisses itself, and a plain dialog is returned
            // because onCreateDialog must not return null.
            if (builder == null) {
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            return builder.create();
        }
    }

    /**
     * Dialog showing one image.
     */
    public static class ImageDisplay extends ReverbDialog {
        public static ImageDisplay instantiate(Bitmap image, Activity activity) {
            // adjustViewBounds keeps the image's aspect ratio when the view is resized.
            ImageView view = new ImageView(activity);
            view.setAdjustViewBounds(true);
            view.setImageBitmap(image);
            ImageDisplay display = new ImageDisplay();
            display.builder = new AlertDialog.Builder(activity).setView(view);
            return display;
        }
    }

    /**
     * Asks a yes/no question once, stores the answer under its key, then calls the listener.
     */
    public static class SyncPermissionClass {
        private final int title;
        private final int message;
        private final String key;

        public interface DoneListener {
            void onDone();
        }

        public SyncPermissionClass(int title, int message, String key) {
            this.title = title;
            this.message = message;
            this.key = key;
        }

        public void syncPermissionRequester(final FragmentActivity activity, final DoneListener listener) {
            // Both buttons share this listener: yes stores true, no stores false, and the listener
            // runs after either.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setLocalBoolean(activity, key, which == DialogInterface.BUTTON_POSITIVE);
                    listener.onDone();
                }
            };
            ReverbDialog dialog = ReverbDialog.instantiate(new AlertDialog.Builder(activity)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.yes, answer)
                    .setNegativeButton(android.R.string.no, answer));
            // Back and outside taps can't close it without an answer; if the activity is
            // re-created while it shows, the dialog closes at once and neither the key nor the
            // listener is touched.
            dialog.setCancelable(false);
            dialog.show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * A spinning menu item (id 1001) shown while work runs.
     */
    public static class ProgressMenu {
        /**
         * Fixed id of the added item, so endUp can remove it.
         */
        private static final int PROGRESS_ID = 1001;
        private final Activity activity;
        private final Menu menu;
        private ObjectAnimator animator;

        public ProgressMenu(Activity activity, Menu menu) {
            this.activity = activity;
            this.menu = menu;
        }

        public void startUp() {
            // Does nothing while already running, so repeated calls add only one item.
            if (animator != null) return;
            MenuItem item = menu.add(Menu.NONE, PROGRESS_ID, 1, "progress");
            RotateDrawable drawable =
                    (RotateDrawable) activity.getResources().getDrawable(R.drawable.progress_rotate);
            // Drawable levels run 0 to 10000 and a RotateDrawable maps that range onto its
            // rotation, so each 700 ms cycle is one turn, repeated forever.
            animator = ObjectAnimator.ofInt(drawable, "level", 0, 10000);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setDuration(700);
            animator.start();
            item.setIcon(drawable);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        public void endUp() {
            // Does nothing if not started.
            if (animator == null) return;
            // end jumps to the final value and stops the infinite repeat.
            animator.end();
            animator = null;
            menu.removeItem(PROGRESS_ID);
        }
    }

    /**
     * While help mode is on, a tap on a view listed in helpText opens Helper with that view's
     * help text pointing at it, and help mode goes off.
     */
    public static class HelpTouch implements View.OnTouchListener {
        private final Activity activity;
        private final HashMap<View, Integer> helpText;
        private final MenuItem helpItem;

        public HelpTouch(View layout, Activity activity, HashMap<View, Integer> helpText, MenuItem helpItem) {
            this.activity = activity;
            this.helpText = helpText;
            this.helpItem = helpItem;
        }

        @Override
        public boolean onTouch(View layout, MotionEvent event) {
            // With help mode off the touch passes through to normal handling.
            if (!helpActivated) return false;
            // Other events are consumed so nothing under the finger reacts during help mode; only
            // the lift picks a target.
            if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
            View target = null;
            int[] location = new int[2];
            for (View view : helpText.keySet()) {
                if (view == null || !view.isShown()) continue;
                view.getLocationOnScreen(location);
                // Raw event coordinates and getLocationOnScreen both use screen space, so they
                // compare directly.
                boolean inside = event.getRawX() >= location[0] && event.getRawX() < location[0] + view.getWidth()
                        && event.getRawY() >= location[1] && event.getRawY() < location[1] + view.getHeight();
                // The smallest view under the touch wins.
                if (inside && (target == null || view.getWidth() * view.getHeight()
                        < target.getWidth() * target.getHeight()))
                    target = view;
            }
            // A tap on no listed view is consumed and help mode stays on.
            if (target == null) return true;
            target.getLocationOnScreen(location);
            Rect frame = new Rect();
            // The visible frame's top is the space above the window's content, such as the status
            // bar.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            Bundle param = new Bundle();
            param.putString("text", activity.getString(helpText.get(target)));
            param.putInt("x", location[0]);
            param.putInt("y", location[1]);
            param.putInt("width", target.getWidth());
            param.putInt("height", target.getHeight());
            // Sent negated as offsetY, with the target's screen position and size, for Helper to
            // place its text.
            param.putInt("offsetY", -frame.top);
            activity.startActivity(new Intent(activity, Helper.class).putExtra("param", param));
            // One tap per activation: help mode and the menu item are reset once Helper is
            // started.
            helpActivated = false;
            if (helpItem != null) {
                helpItem.setChecked(false);
                helpItem.setIcon(R.drawable.unselected_help_icon);
            }
            return true;
        }
    }

    /**
     * Resolves file and content uris to a file path; null when there is none.
     */
    public static class UriRetriever {
        public static String getPath(Context context, Uri uri) {
            try {
                // A null uri or any scheme other than file or content gives null.
                if (uri == null) return null;
                if ("file".equals(uri.getScheme())) return uri.getPath();
                if (!"content".equals(uri.getScheme())) return null;
                Uri query = uri;
                String selection = null;
                String[] arguments = null;
                // Document uris are mapped by provider from their "type:rest" id; other content
                // uris are queried as they are.
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    String[] id = DocumentsContract.getDocumentId(uri).split(":");
                    // String.valueOf turns a null authority into "null", which reaches default
                    // instead of throwing in the switch.
                    switch (String.valueOf(uri.getAuthority())) {
                        case "com.android.externalstorage.documents":
                            // Example: "primary:Music/a.mp3" gives <external storage>/Music/a.mp3;
                            // other volumes give null.
                            return "primary".equalsIgnoreCase(id[0]) ?
                                    Environment.getExternalStorageDirectory() + "/" + id[1] : null;
                        case "com.android.providers.downloads.documents":
                            // "raw" ids already carry the path; otherwise the last id part must be
                            // numeric and selects a row of the public downloads table.
                            if ("raw".equals(id[0])) return id[1];
                            query = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                    Long.parseLong(id[id.length - 1]));
                            break;
                        case "com.android.providers.media.documents":
                            // Example: "audio:42" queries the audio table for _id 42; any type
                            // other than image or video uses the audio table.
                            query = "image".equals(id[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                                    "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            selection = "_id=?";
                            arguments = new String[]{id[1]};
                            break;
                        default:
                            return null;
                    }
                }
                // The cursor is closed by try-with-resources; a null cursor or no row gives null.
                try (Cursor cursor = context.getContentResolver().query(query,
                        new String[]{MediaStore.MediaColumns.DATA}, selection, arguments, null)) {
                    if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
                }
            } catch (Exception e) {
                // Any failure, such as an id without a colon, a non-numeric download id or a
                // missing DATA column, is logged and gives null.
                Log.i(LOG_TAG, "No path for " + uri + ": " + e);
            }
            return null;
        }
    }

    public static class ReverbFileProvider extends FileProvider {
    }

    /**
     * Cursor adapter over a StreamDatabase table: the cursor holds every from column (and _id);
     * views that are neither TextView nor ImageView, such as ad slots, are left unbound.
     */
    public static class ReverbSimpleAdapter extends MyAdCursorAdapter {
        private final StreamDatabase streamDatabase;
        private final String[] from;

        public ReverbSimpleAdapter(Context context, StreamDatabase streamDatabase, int layout,
                                   String[] from, int[] to, AdRequest adRequest, int space) {
            // The first cursor is the table's current content for the from columns.
            super(context, layout, streamDatabase.getContent(from), from, to, adRequest, space);
            this.streamDatabase = streamDatabase;
            this.from = from;
        }

        // Appends a page to the table and moves the adapter onto the new rows.
        @SuppressWarnings("unchecked")
        public void updateData(List<? extends Map<String, ?>> rows) {
            streamDatabase.populate((List<? extends Map<String, Object>>) rows);
            // changeCursor closes the previous cursor, so no old cursor stays open.
            changeCursor(streamDatabase.getContent(from));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A view binder set on the adapter gets each view first; when it returns true the
            // default binding is skipped.
            SimpleCursorAdapter.ViewBinder binder = getViewBinder();
            for (int i = 0; i < mTo.length; i++) {
                View v = view.findViewById(mTo[i]);
                if (v == null || (binder != null && binder.setViewValue(v, cursor, mFrom[i]))) continue;
                // Only TextView and ImageView get a default value; other views keep whatever they
                // hold.
                if (!(v instanceof TextView || v instanceof ImageView)) continue;
                String text = cursor.getString(mFrom[i]);
                // Null column values bind as ""; for an ImageView the string is read as a resource
                // id or uri by setViewImage.
                if (v instanceof TextView) setViewText((TextView) v, text == null ? "" : text);
                else if (v instanceof ImageView) setViewImage((ImageView) v, text == null ? "" : text);
            }
        }
    }

    /**
     * Cursor adapter that tells which row a view belongs to (MyAdCursorAdapter's position map).
     */
    public static class PositioningSimpleCursorAdapter extends MyAdCursorAdapter {
        public PositioningSimpleCursorAdapter(Context context, int layout, Cursor cursor,
                                              String[] from, int[] to) {
            // Passes no ad request and a space of 0.
            super(context, layout, cursor, from, to, null, 0);
        }
    }

    /**
     * SimpleAdapter that tells which row a view belongs to, already while the row is bound.
     */
    public static class PositioningSimpleAdapter extends SimpleAdapter {
        /**
         * Weak keys let discarded row views be collected; the map is synchronized for use from
         * more than one thread.
         */
        private final Map<View, Integer> positions = Collections.synchronizedMap(new WeakHashMap<View, Integer>());
        private final LayoutInflater inflater;
        private final int resource;

        public PositioningSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                                        int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.inflater = LayoutInflater.from(context);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflating here instead of in super.getView lets the view be recorded before super
            // binds data into it, so a binder can already ask for its position.
            if (convertView == null) convertView = inflater.inflate(resource, parent, false);
            // A recycled view's entry is overwritten with its new position.
            positions.put(convertView, position);
            return super.getView(position, convertView, parent);
        }

        // Row position of the view or of its nearest recorded ancestor; -1 if none.
        public int getViewPosition(View view) {
            // Walks up through parents, so a button inside a row gives the row's position; the
            // walk stops at a parent that isn't a View.
            while (view != null) {
                Integer position = positions.get(view);
                if (position != null) return position;
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            return -1;
        }
    }

    /**
     * Only logs each ad event; nothing is retried or shown again.
     */
    public static class InMobiInterstitialEventListener extends InterstitialAdEventListener {
        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad) {
            Log.i(LOG_TAG, "Interstitial loaded");
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            // The status message says why loading failed.
            Log.i(LOG_TAG, "Interstitial failed to load: " + status.getMessage());
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
            Log.i(LOG_TAG, "Interstitial dismissed");
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial ad) {
            Log.i(LOG_TAG, "Interstitial failed to display");
        }
    }
}
