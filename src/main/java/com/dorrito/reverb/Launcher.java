package com.dorrito.reverb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The launcher, this is where majority of the database constructions and configurations take place.
 */

public class Launcher extends ReverbActivities.ReverbActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = "Launcher";                                               //App tag.

    /**
     * Request code sent with every permission request and passed back into permissionGetter for
     * the follow-up requests.
     */
    private static final int MY_PERMISSIONS_REQUEST = 11;                                           //Request code

    private SharedPreferences pref = null;                                                          //Shared preferences

    private ProgressBar progressBar;                                                                //Progress bar
    private TextView textView;                                                                      //Text view
    private ConfigComplete complete;                                                                //Broadcast receiver
    private Intent intent;                                                                          //Intent
    /**
     * Saved in onSaveInstanceState and restored in onCreate. onResume starts the configuration
     * service only while this is true.
     */
    private boolean firstTime = false;                                                              //Is this the first time he user is running the app

    /**
     * Reset to 0 in every onStart, so three rejections must happen within one visible session.
     * Never raised past 3, and reaching 3 resets the first-run state.
     */
    private int permissionRejectCount = 0;                                                          //How many times you've rejected a permission
    /**
     * Keyed by position in the grant-result array (0 to 3), one slot per entry of mPermissions.
     */
    HashMap<Integer, Integer> counts = initializeCount();                                           //How many times a particular permission has been rejected

    //A listener for the permission class
    private PublicClass.SyncPermissionClass.DoneListener starterDoneListener = new PublicClass.SyncPermissionClass.DoneListener() {
        // Last step of the first-run prompts: registration opens only when no "email" string is
        // stored locally.
        @Override
        public void onDone() {
            // Start registration activity if user has not been registered.
            if (PublicClass.getLocalString(Launcher.this, "email") == null) {
                startActivity(new Intent(Launcher.this, RegistrationOptions.class));
            } else startActivity(new Intent(Launcher.this, OpeningMenu.class));
        }
    };

    //A listener for the permission class
    private PublicClass.SyncPermissionClass.DoneListener syncDoneListener = new PublicClass.SyncPermissionClass.DoneListener() {
        // Runs after the sync prompt and chains the targeted-ad prompt, whose listener then checks
        // registration.
        @Override
        public void onDone() {
            // Request for targeted advertisements permission.
            new PublicClass.SyncPermissionClass(R.string.target_ad_title,
                    R.string.target_ad_message, "Targeted Ad State")
                    .syncPermissionRequester(Launcher.this, starterDoneListener);
        }
    };

    //Permissions hash set
    private HashSet<String> mPermissions = new HashSet<>(
            Arrays.asList(
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            ));

    /**
     * The block check comes before any permission or configuration work. Its early return leaves
     * the views and the receiver unset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "Creating Launcher Activity!!!");
        setContentView(R.layout.activity_launcher);

        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                if (actionBar.isShowing()) actionBar.hide();
        } catch (NullPointerException n) {
            Log.i(LOG_TAG, "ActionBar null!!!");
            ReverbException exception = new ReverbException(this, n);
            exception.storeException(Launcher.class.getCanonicalName());
        }

        //Run application startup configurations.
        PublicClass.languageSetter(getBaseContext());
        // Holds the "firstRun" and "BlockState" flags used below.
        pref = getSharedPreferences(getString(R.string.app_code_name), MODE_PRIVATE);
        PublicClass.launcherOn = true;
        //Initiate version code.
        PublicClass.versionCode = PublicClass.getVersionCode(this);
        ServerHandler.context = getApplicationContext();
        PublicClass.dbUpdater(getResources()); // Update database if database is old.

        // Store the enciphered unregistered names.
        PublicClass.setLocalString(this, "UnregisteredName 1",
                PublicClass.encipher(PublicClass.unregisteredName1(this)));
        PublicClass.setLocalString(this, "UnregisteredName 2",
                PublicClass.encipher(PublicClass.unregisteredName2()));

        // Show block activity if user has been blocked.
        if (pref.getBoolean("BlockState", false)) {
            startActivity(new Intent(this, BlockMessage.class));
            finish();
            return;
        }

        // Ensure permission for storage and account data.
        if (permissionRequester(this, MY_PERMISSIONS_REQUEST)) {
            Log.i(LOG_TAG, "Permission request unnecessary!!!");
            // Run application for first time only.
            if (pref.getBoolean("firstRun", true)) {
                firstTime = true;
                // Run data synchronization permission once to avoid interruption.
                new PublicClass.SyncPermissionClass(R.string.sync_permission_title,
                        R.string.sync_permission_message, "Sync Permission State")
                        .syncPermissionRequester(this, syncDoneListener);

                // Start database systemPaths configuration service.
                intent = getFileSystem(this);
                // firstRun is cleared here, but the service itself starts in onResume.
                // getFileSystem may return null, in which case onResume skips it.
                pref.edit().putBoolean("firstRun", false).apply();
            } else {
                // Later runs with all permissions granted go straight to the opening menu.
                onCloser(); // Close activity.
            }
        }

        // Restore system state.
        if (savedInstanceState != null)
            firstTime = savedInstanceState.getBoolean("firstTime");

        // Initialize views.
        progressBar = (ProgressBar) findViewById(R.id.config_bar);
        textView = (TextView) findViewById(R.id.config_text);

        // Initialize database configuration listener.
        complete = new ConfigComplete();

        // Registered with LocalBroadcastManager, so only in-process broadcasts with this action
        // reach ConfigComplete.
        LocalBroadcastManager.getInstance(this).registerReceiver(complete,//Register broadcast receiver.
                new IntentFilter("com.dorrito.reverb.action.LOADDATABASE"));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save system state.
        outState.putBoolean("firstTime", firstTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        //Start database configuration if launcher is screen locked or in background.
        if (firstTime & intent != null) {
            textView.setText(getString(R.string.configuring));
            textView.setTextColor(Color.RED);

            startService(intent);
        }

        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Close the launcher if this is not the first run and the database configuration
        // has not been completed.
        if (!firstTime & (PublicClass.configComplete == null || !PublicClass.configComplete)) {
            finish();
        }

        // Keeps onResume from starting the configuration service again when the activity comes
        // back.
        firstTime = false; // Avoid changing invisible views since they cannot be seen.
        super.onRestart();

    }

    @Override
    protected void onStart() {
        PublicClass.launcherOn = true; //For whatever reason the launcher is called, set it on.
        PublicClass.initializeDirectories(this); //Initialize the directories that will be employed.
        // Shows the completion texts for about two seconds in total, then closes the launcher.
        if (PublicClass.configComplete != null && PublicClass.configComplete) {
            //Show the texts for some seconds so contributors know a configuration has just been done.
            progressBar.setVisibility(View.GONE);
            textView.setText(getString(R.string.config_complete));
            textView.setTextColor(Color.MAGENTA);
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textView.setText(getString(R.string.enjoy));
                    textView.setTextColor(Color.GREEN);
                }
            }, 1000);
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
        permissionRejectCount = 0;
        super.onStart();

        // launcherOn is cleared while a first-run configuration intent is pending.
        boolean hasIntent = (intent != null && firstTime);
        if (hasIntent) PublicClass.launcherOn = false;
    }

    @Override
    protected void onStop() {
        PublicClass.launcherOn = false;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stop music service, just in case.
        stopService(new Intent(this, MusicService.class));
        // The receiver is registered on every creation, also after onCloser has run.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(complete);
        Log.i(LOG_TAG, "Destruction eminent!!!");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(LOG_TAG, "permissions size=" + permissions.length + "; results size="
                + grantResults.length);

        // Check to see if permission is satisfied fully, then initialize configuration.
        if (!checkPermissions(this)) {
            Log.i(LOG_TAG, "Permission says fine!!!");
            textView.setText(getString(R.string.configuring));
            textView.setTextColor(Color.RED);
            if (pref.getBoolean("firstRun", true)) {
                firstTime = true;
                pref.edit().putBoolean("firstRun", false).apply();
                startService(getFileSystem(this));
                new PublicClass.SyncPermissionClass(R.string.sync_permission_title,
                        R.string.sync_permission_message, "Sync Permission State")
                        .syncPermissionRequester(this, syncDoneListener);
            } else onCloser(); // A later run goes on to the opening menu.
        }

        // If user has rejected request beyond repetition, reset system.
        if (permissionRejectCount >= 3) reset();
        // Monitor the number of permissions removed and the number of time rejected.
        for (int i = 0; i < grantResults.length; ++i) {
            // The reset check above runs before this round is counted, so a count that reaches 3
            // takes effect on the next result. Granted permissions leave the set for good.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                mPermissions.remove(permissions[i]);

            else {
                if (permissionRejectCount < 3) { // Prevent count beyond 3.
                    counts.put(i, counts.get(i) + 1); // Increase number of time permission rejected.
                    // The total rises only when one index's count passes it, so it tracks the
                    // highest per-index count. Two rejections at index 0 and one at index 1 give
                    // 2. The index is the result position, and the set shrinks between rounds, so
                    // one index may name different permissions over time.
                    if (counts.get(i) > permissionRejectCount) ++permissionRejectCount;
                }
            }
        }


        // Rational explanation.
        if (!mPermissions.isEmpty()) {
            // Empty when the system wants no rationale for any remaining permission. In that case
            // no dialog and no new request are made.
            String rational = showRational(this, mPermissions);

            // If there is explanation to support rational, send request to user.
            if (!rational.isEmpty())
                permissionGetter(this, mPermissions, requestCode, rational);
        }
    }

    /**
     * Restores "firstRun" so the next launch repeats the whole first-run flow.
     */
    private void reset() {
        // Reset system values to enable proper request at next system launch.
        pref.edit().putBoolean("firstRun", true).apply();
        firstTime = true;

        finish();
    }

    private void onCloser() {
        // Only the first call while launcherOn is set opens the opening menu; clearing the flag
        // stops a second one.
        if (PublicClass.launcherOn) {
            PublicClass.launcherOn = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(complete);
            Intent intent = new Intent(this, OpeningMenu.class);
            startActivity(intent);
        }
        finish(); // Close activity.
    }

    /**
     * Provides the system paths of the device's external storage locations.
     *
     * @param context A reference to the class calling this function.
     * @return An intent for {@link DatabaseConfig} carrying the system paths, or null if
     * storage read permission has not been granted.
     */
    @TargetApi(19)
    public static Intent getFileSystemFromCacheDirs(@NonNull Context context) {

        // Without read permission nothing is computed and null is returned.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            File[] files = context.getExternalCacheDirs();

            File exDir = Environment.getExternalStorageDirectory();
            String exPath = exDir.getAbsolutePath();

            //Create text to be ejected.
            String eFile = "";
            // With root /storage/emulated/0 and cache dir
            // /storage/emulated/0/Android/data/p/cache, eFile becomes /Android/data/p/cache. If
            // several dirs match, the last one wins.
            for (File file : files) {
                if (file != null && file.exists() && file.getAbsolutePath().startsWith(exPath)) {
                    eFile = file.getAbsolutePath().substring(exPath.length()
                            , file.getAbsolutePath().length());
                }

                Log.i(LOG_TAG, "Ejected text is: [" + eFile + "]");
            }

            // One slot per cache dir. Slots for null or missing dirs stay null.
            String[] sdDisk = new String[files.length];//Initialize the length of the directory.
            //Strip the ejected text from each existing directory to get its root path.
            for (int i = 0; i < files.length; ++i) {
                // Removing the suffix from /storage/1234-5678/Android/data/p/cache leaves
                // /storage/1234-5678.
                if (files[i] != null && files[i].exists())
                    sdDisk[i] = files[i].getAbsolutePath()
                            .replace(eFile, ""); //Create directory with required extras
                Log.i(LOG_TAG, "System path: [" + sdDisk[i] + "]");
            }

            Intent intent = new Intent(context, DatabaseConfig.class);
            intent.putExtra("System Paths", sdDisk); //Pass the directory paths as an intent object.
            return intent;
        } else return null;
    }

    @TargetApi(11)
    public static Intent getPrimaryFileSystem(Context context) {

        // Only the primary external storage root, with no permission check.
        Intent intent = new Intent(context, DatabaseConfig.class);
        intent.putExtra("System Paths", new String[]{
                Environment.getExternalStorageDirectory().getAbsolutePath()});
        return intent;
    }

    public static Intent getFileSystem(Context context) {
        // getExternalCacheDirs exists only from API 19 (KitKat), so older devices take the
        // single-path version.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                getPrimaryFileSystem(context) : getFileSystemFromCacheDirs(context);
    }

    /**
     * Returns true only when nothing is missing. checkPermissions also narrows mPermissions first.
     */
    private boolean permissionRequester(final Activity activity, final int requestCode) {

        boolean isGranted = false;
        if (checkPermissions(activity)) { // Check to see if system needs permission.

            Log.i(LOG_TAG, "Request coming through!!!");

            // Show rational for request if there was a previous decline on permission request.
            boolean isRepeated = permissionRejectCount > 0;
            String rational = showRational(activity, mPermissions);
            // The rationale dialog appears only after a rejection in this session and when some
            // rationale text exists. Otherwise the system request goes out directly.
            if (isRepeated & !rational.isEmpty())
                permissionGetter(activity, mPermissions, requestCode, rational);
            else // Send request for permission to user.
                ActivityCompat.requestPermissions(this,
                        mPermissions.toArray(new String[0]), requestCode);
        } else isGranted = true; // Permission has been granted.

        //Return false to omit database configuration due to permission denial.
        return isGranted;
    }

    /**
     * Shows the permission rationale in an alert and requests the permissions when the user
     * presses ok; the system is reset when the user cancels.
     *
     * @param activity    passed to {@link Launcher} preferable.
     * @param permissions permissions to be checked out.
     * @param request     permission request code.
     */
    private void permissionGetter(final Activity activity, final HashSet<String> permissions,
                                  final int request, String rational) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(rational)
                .setTitle(R.string.permission_topic)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button.
                                ActivityCompat.requestPermissions(activity,
                                        permissions.toArray(new String[0]), request);
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled.
                                dialog.dismiss();

                                // Reset system because of permission denial.
                                reset();
                            }
                        }
                );

        DialogFragment dialogFragment = PublicClass.ReverbDialog.instantiate(builder);
        dialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Get reason for permission.
     *
     * @param activity    parent activity.
     * @param permissions permissions required.
     * @return the reason why a permission is needed.
     */
    private String showRational(Activity activity, HashSet<String> permissions) {
        // One line per permission the system flags for rationale. An empty result means none is
        // flagged.
        StringBuilder builder = new StringBuilder();
        for (String permission : permissions) {
            // Add reason for permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                builder.append(getString(getPermissionMessage(permission)));
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Check if permissions have been granted and remove that request if that is the case till
     * all is granted or denied
     *
     * @param context A means to get a permission check
     * @return true if some permissions have not been granted yet, false otherwise
     * @see ContextCompat#checkSelfPermission(Context, String)
     */
    private boolean checkPermissions(Context context) {

        // Replaces mPermissions with the denied subset, so every call also drops permissions
        // granted since the last one.
        HashSet<String> temp = new HashSet<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) temp.add(permission);
        }

        mPermissions = temp;

        Log.i(LOG_TAG, "main permissions size=" + mPermissions.size());
        return !mPermissions.isEmpty();
    }

    /**
     * Covers the four permissions in mPermissions.
     */
    private int getPermissionMessage(String permission) {
        switch (permission) {
            case Manifest.permission.GET_ACCOUNTS:
                return R.string.account_permission_rational;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                return R.string.storage_permission_rational;
            case Manifest.permission.READ_PHONE_STATE:
                return R.string.phone_state_permission_rational;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return R.string.picture_permission_rational;
            default:
                return 0;
        }
    }

    /**
     * Four keys for the four permissions, so every possible result index starts at zero.
     */
    private HashMap<Integer, Integer> initializeCount() {

        HashMap<Integer, Integer> hashMap = new HashMap<>();

        hashMap.put(0, 0);
        hashMap.put(1, 0);
        hashMap.put(2, 0);
        hashMap.put(3, 0);

        return hashMap;
    }

    // Manages the notification when the database configuration has been completed.
    private class ConfigComplete extends BroadcastReceiver {

        /**
         * Stops the configuration service first, then shows the completion texts, the second one
         * a second later. Does not close the launcher.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //Show the texts in turn so contributors know a configuration has just been done.
            stopService(new Intent(Launcher.this, DatabaseConfig.class));
            progressBar.setVisibility(View.GONE);
            textView.setText(getString(R.string.config_complete));
            textView.setTextColor(Color.MAGENTA);
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textView.setText(getString(R.string.enjoy));
                    textView.setTextColor(Color.GREEN);
                }
            }, 1000);

        }
    }

}
