/*
 * Keeps a music catalog database in line with device storage on a background thread. It first
 * drops catalog rows whose path is missing or is not a regular file and removes duplicates for
 * each stored path, then adds MediaStore audio files the catalog lacks. PublicClass.configComplete
 * is the shared signal: it is cleared when work starts and set when the worker ends or the service
 * is destroyed. A second thread polls that flag and, on the main thread, replaces the ongoing
 * progress notification with a completion notice and a toast. When done, the worker either
 * broadcasts a reload request or stops the service, depending on PublicClass.launcherOn.
 */
package com.dorrito.reverb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;

public class DatabaseConfig extends Service {
    private static final String LOG_TAG=DatabaseConfig
            .class.getSimpleName();

    private SQLiteOpenHelper
        dbHelper;

    public DatabaseConfig() {
    }

    @Override
    public void onCreate() {
        // The helper is built from the application context, opened once here and shared with the
        // worker thread.
        dbHelper=MusicDatabase.setDbHelper(getApplicationContext());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(LOG_TAG,"Service started to add entries into the Database!!!");
        // The flag is cleared before either thread starts, so the poller below always waits for
        // this run to finish.
        PublicClass.configComplete=false;
        new Thread(){
            @Override
            public void run() {
                // A snapshot of the stored paths is taken before any rows are deleted from it.
                ArrayList<String> paths=MusicDatabase.getPathList(dbHelper);
                File singlePathFile;
                boolean missing;
                for(String path:paths)
                {
                    singlePathFile=new File(path);
                    missing=!singlePathFile.exists();
                    // The non-short-circuit | evaluates both checks. A directory or a vanished
                    // file loses its row, and removeDuplicates still runs for that path
                    // afterwards.
                    if(!singlePathFile.isFile()|missing)
                        MusicDatabase.universalDelete(dbHelper,
                                "CATALOG","FILE_PATH = ?",
                                new String[]{path});
                    MusicDatabase.removeDuplicates(dbHelper,path);
                }
                //make the database now
                String []sysPaths=intent.getStringArrayExtra("System Paths");
                // Each non-null entry of the "System Paths" extra triggers one import pass.
                for(String sysPath:sysPaths)
                {
                    if(sysPath!=null)
                        makeMusicDatabase(sysPath);
                }
                // With the launcher active the service stays alive and asks the app to reload.
                // Otherwise stopSelf leads to onDestroy, which also sets the flag.
                if(PublicClass.launcherOn)
                    LocalBroadcastManager.getInstance(DatabaseConfig.this)
                            .sendBroadcast(new Intent("com.dorrito.reverb.action.LOADDATABASE"));
                else
                    stopSelf();
                PublicClass.configComplete=true;
            }
        }.start();
        final NotificationManager manager=
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = getString(R.string.channel_consolidation);
        if(manager!=null) {
            //Setting up the notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel=new NotificationChannel(channelId,
                        channelId, NotificationManager
                        .IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            Notification progressNotification = new NotificationCompat.Builder(DatabaseConfig.this, channelId)
                    .setContentTitle(getString(R.string.scan_notification_title))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.settings))
                    .setSmallIcon(R.drawable.ic_loading)
                    .setProgress(0, 0, true)
                    .build();

            final Notification completeNotification = new NotificationCompat.Builder(DatabaseConfig.this,channelId)
                    .setContentTitle(getString(R.string.scan_notification_complete))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.settings))
                    .setSmallIcon(R.drawable.ic_complete)
                    .build();
            // FLAG_NO_CLEAR stops the user from swiping the progress notice away. The completion
            // notice uses the same id 1212, so it replaces that notice instead of adding a second
            // one.
            progressNotification.flags = Notification.FLAG_NO_CLEAR;
            try {
                // If the worker has already finished, the progress notice is skipped and only the
                // completion notice appears.
                if(!PublicClass.configComplete)
                    manager.notify(1212, progressNotification);
                //Start the process to note if the processed thread is completed or not
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!PublicClass.configComplete) Thread.sleep(100);
                            //Once this code is reached, we run our scan complete code

                            //We return to the main UI thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        //Show the completion notification
                                        manager.notify(1212,completeNotification);
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.scan_notification_complete),
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        new ReverbException(DatabaseConfig.this,e)
                                                .storeException(DatabaseConfig.class
                                                        .getCanonicalName());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ReverbException(DatabaseConfig.this,e)
                                    .storeException(DatabaseConfig.class
                                            .getCanonicalName());
                        }
                    }
                }).start();
            }catch (Exception e) {
                e.printStackTrace();
                new ReverbException(DatabaseConfig.this,e)
                        .storeException(DatabaseConfig.class
                                .getCanonicalName());
            }
        }
        else
            Log.i(LOG_TAG,"Notification manager was null!!!");
        // START_NOT_STICKY: if the process is killed mid-scan, the system does not restart the
        // service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a plain Binder with no service-specific interface.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        // Sets the flag so the poller can exit and show completion even when the service is
        // destroyed before the worker finishes.
        PublicClass.configComplete=true;
        super.onDestroy();
    }

    /**
     * Non-numeric text and null both make Integer.parseInt throw NumberFormatException, so they
     * map to 0. Example: "320" gives 320, while "abc" gives 0.
     */
    private int parseInt(String sizing) {
        try {
            return Integer.parseInt(sizing);
        }catch (NumberFormatException e){
            return 0;
        }
    }

    private void makeMusicDatabase(String sysPath)
    {
        Uri externalContent= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri internalContent= MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        // sysPath only shapes this logged Files URI; the query below always reads the external
        // audio table, and the ifExist check keeps a repeated pass from adding the same rows
        // twice.
        Uri mediaFiles= MediaStore.Files.getContentUri(sysPath);
        Log.i(LOG_TAG,"External Uri => "+externalContent);
        Log.i(LOG_TAG,"Internal Uri => "+internalContent);
        Log.i(LOG_TAG,"Media Files Uri => "+mediaFiles);
        // Only the DATA column is requested, so column 0 holds the file path.
        Cursor mCursor=getContentResolver()
                .query(externalContent,new String[]{MediaStore.Audio.Media.DATA},
                        null,null, null);
        if(mCursor!=null)
        {
            Log.i(LOG_TAG,"size of mCursor is "+mCursor.getCount());
            File mediaFile;
            String []fileInfo;
            while(mCursor.moveToNext()){
                mediaFile=new File(mCursor.getString(0));
                if(mediaFile.exists())
                {
                    // Paths already in the catalog are skipped, so existing rows are never
                    // overwritten.
                    if(!MusicDatabase.ifExist(dbHelper,mediaFile.getPath())){
                        Log.i(LOG_TAG,"File path: "+mediaFile.getPath());
                        fileInfo=PublicClass.getMediaMetadata(this,mediaFile);
                        // A null metadata array skips the file. Fields 8 to 10 are stored as ints
                        // through parseInt, and the remaining columns get the fixed values 1,
                        // (byte)0 and "Unknown".
                        if(fileInfo!=null)
                            MusicDatabase.enterDatabase(dbHelper,fileInfo[0],
                                    fileInfo[1],fileInfo[2],fileInfo[3], fileInfo[4], 1,
                                    fileInfo[5],(byte)0,fileInfo[6],
                                    fileInfo[7],"Unknown","Unknown",
                                    parseInt(fileInfo[8]),
                                    parseInt(fileInfo[9]),
                                    parseInt(fileInfo[10]));
                    }
                }
            }
            mCursor.close();
        }
        else
            Log.i(LOG_TAG,"the cursor is null!");
    }
}
