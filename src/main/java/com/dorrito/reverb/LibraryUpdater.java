/*
 * Identifies songs of the local library with GNSDK and writes the results into the music database.
 * On creation it counts the songs, decrypts the license asset and, when online, builds the
 * GnManager, GnUser and music locale. Each start command then identifies either one song, by
 * feeding decoded PCM to a GnMusicIdStream, or every song not yet identified, through
 * GnMusicIdFile with a fingerprint and the stored tags. Setup, queries and endUpdate's joins are
 * all posted to one private looper thread, so commands run after setup and in the order they
 * arrive. SDK callbacks hand each album response to a new UpdateResultsRunnable thread, which
 * writes the metadata columns, saves the cover art and broadcasts progress. endUpdate waits for
 * those threads and then stops the service from the main thread, and onDestroy frees the GN
 * objects and the looper.
 */
package com.dorrito.reverb;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gracenote.gnsdk.GnAlbum;
import com.gracenote.gnsdk.GnAlbumIterator;
import com.gracenote.gnsdk.GnAsset;
import com.gracenote.gnsdk.GnAssetFetch;
import com.gracenote.gnsdk.GnAudioFile;
import com.gracenote.gnsdk.GnContent;
import com.gracenote.gnsdk.GnContentType;
import com.gracenote.gnsdk.GnDataLevel;
import com.gracenote.gnsdk.GnDescriptor;
import com.gracenote.gnsdk.GnError;
import com.gracenote.gnsdk.GnException;
import com.gracenote.gnsdk.GnImageSize;
import com.gracenote.gnsdk.GnLanguage;
import com.gracenote.gnsdk.GnLicenseInputMode;
import com.gracenote.gnsdk.GnList;
import com.gracenote.gnsdk.GnLocale;
import com.gracenote.gnsdk.GnLocaleGroup;
import com.gracenote.gnsdk.GnLookupData;
import com.gracenote.gnsdk.GnLookupMode;
import com.gracenote.gnsdk.GnManager;
import com.gracenote.gnsdk.GnMusicIdFile;
import com.gracenote.gnsdk.GnMusicIdFileCallbackStatus;
import com.gracenote.gnsdk.GnMusicIdFileInfo;
import com.gracenote.gnsdk.GnMusicIdFileProcessType;
import com.gracenote.gnsdk.GnMusicIdFileResponseType;
import com.gracenote.gnsdk.GnMusicIdStream;
import com.gracenote.gnsdk.GnMusicIdStreamIdentifyingStatus;
import com.gracenote.gnsdk.GnMusicIdStreamPreset;
import com.gracenote.gnsdk.GnMusicIdStreamProcessingStatus;
import com.gracenote.gnsdk.GnRegion;
import com.gracenote.gnsdk.GnResponseAlbums;
import com.gracenote.gnsdk.GnResponseDataMatches;
import com.gracenote.gnsdk.GnStatus;
import com.gracenote.gnsdk.GnTrack;
import com.gracenote.gnsdk.GnUser;
import com.gracenote.gnsdk.GnUserStore;
import com.gracenote.gnsdk.IGnCancellable;
import com.gracenote.gnsdk.IGnMusicIdFileEvents;
import com.gracenote.gnsdk.IGnMusicIdStreamEvents;
import com.gracenote.gnsdk.IGnSystemEvents;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/***
 * Background service that identifies songs of the local library with the
 * Gracenote SDK (GnMusicIdStream for a single song, GnMusicIdFile for the
 * whole library), writes the returned metadata to the music database and
 * stores the album art on external storage. Binding is not supported.
 */
public class LibraryUpdater extends Service {
	// declaration of all private variables
	private final static String LOG_TAG = "LibraryUpdater";
	/**
	 * Milliseconds passed to waitForIdentify, so sendStream keeps the looper thread busy for at
	 * most this long per song.
	 */
	private static final long STREAM_WAIT_TIME = 15000L;
	/**
	 * Static, so it outlives a single service instance: onStartCommand sets it and turns away any
	 * new update while it is true, and onDestroy clears it.
	 */
	public static boolean serviceRunning;
	/**
	 * Decrypted license text handed to GnManager; it stays null if the asset name is empty or the
	 * asset cannot be read.
	 */
	private String gnsdkLicense;
    /**
     * Stays null when setup found no connection or no license; onDestroy checks for null before
     * deleting it.
     */
    private GnManager gnManager;
    private SQLiteOpenHelper dbHelper;
    private GnUser user;
    /**
     * Owns the looper on which setup, both kinds of query and endUpdate's joins run one after
     * another.
     */
    private LoopingThread loopingThread;
    /**
     * Holds the service itself as a Context. It is assigned inside the setup runnable, just before
     * getDecryptedAsset needs it to open assets.
     */
    private Context activity;

	/**
	 * Name of the encrypted license asset; a null or empty name skips license loading entirely.
	 */
	private String gnsdkLicenseFilename = "license.txt";
    /**
     * Song count read during setup. sendFiles treats song ids as the range 1 to dataCount, and
     * UpdateResultsRunnable compares count against it.
     */
    private int dataCount;
    private boolean onlineConnect = false;
    /**
     * These are the result threads started from SDK callbacks. endUpdate joins each one before
     * stopSelf; a callback may add one while it iterates, so the set is a thread-safe one.
     */
    private Set<Thread> resultThreads=new CopyOnWriteArraySet<>();
    /**
     * Number of finished result runs, incremented by each UpdateResultsRunnable; once it reaches
     * dataCount the COMPLETED broadcast is sent.
     */
    private int count=0;
    /**
     * True for a single-song stream update. Result threads read it to pick metadata class 4 rather
     * than 2 and to send UPDATE_ONE.
     */
    private boolean singleFile=false;

    /***
     * Lays the basis for the service on the looping thread: gets the database
     * and counts its songs, decrypts the license used for SDK authorization and,
     * when online, creates the GN manager, user and locale instances.
     */
	@Override
	public void onCreate() {
        loopingThread = new LoopingThread();
        loopingThread.start();
        // Polls every 50 ms until the thread has prepared its looper and assigned mHandler;
        // posting before that would use a null handler.
        while(!loopingThread.launched){
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt is only stored, and the loop keeps polling until the thread has
                // launched.
                new ReverbException(LibraryUpdater.this,e)
                        .storeException(LibraryUpdater.class.getCanonicalName());
            }
        }
        // Setup runs on the looper thread. That looper runs its tasks in order, so any work
        // onStartCommand posts later starts only after this runnable has finished.
        loopingThread.mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dbHelper = MusicDatabase.setDbHelper(getApplicationContext());
                    gnsdkLicense = null;
                    activity = LibraryUpdater.this;
                    // Calculating the amount of songs in the database to be used as
                    // a counter
                    dataCount = MusicDatabase.dataCount(dbHelper);
                    Log.i(LOG_TAG, "number of songs is: " + Integer.toString(dataCount));

                    // Get license file name
                    if (gnsdkLicenseFilename == null || gnsdkLicenseFilename.length() == 0)
                    {
                        Log.i(LOG_TAG, "License filename not set");
                    }
                    else {
                        // Read encrypted license file from assets
                        gnsdkLicense = getDecryptedAsset(gnsdkLicenseFilename);
                        if (gnsdkLicense == null) {
                            Log.i(LOG_TAG, "License file not found: " + gnsdkLicenseFilename);
                            // Returning here skips GNSDK setup and the super.onCreate post at the
                            // end of this runnable.
                            return;
                        } else {
                            Log.i(LOG_TAG, "Licence loaded");
                        }
                    }

                    try {
                        // Without a connection no GN objects are built. endUpdate then queues a
                        // stop behind this runnable.
                        if(PublicClass.InternetConnection(activity)) {
                            Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
                            // Progress value 60 marks the start of identification work; sendFiles
                            // and sendStream send it as well.
                            intent.putExtra("SERVICE_BROADCAST", 60);
                            PublicClass.updating = true;
                            PublicClass.sendBroadcast(LibraryUpdater.this, intent);
                            // Initialize the GNSDK management instance in the service
                            // context
                            gnManager = new GnManager(activity, gnsdkLicense, GnLicenseInputMode.kLicenseInputModeString);
                            Log.i(LOG_TAG, "GnManager initialized!!!");
                            GnUserStore userData = new GnUserStore(activity);

                            user = new GnUser(activity.getString(R.string.client_id),
                                    activity.getString(R.string.client_tag),
                                    activity.getString(R.string.app_name), userData);
                            // Logs only whether the user store already holds a serialized user for
                            // this client id.
                            Log.i(LOG_TAG, "GnUserdata stored: " + (userData.loadSerializedUser(activity.getString(R.string.client_id)) != null));

                            Log.i(LOG_TAG, "GnUser initialized: " + user + " !!!");
                            Log.i(LOG_TAG, "User network Interface: " + user.options().networkInterface());

                            GnLocale locale;

                            // A locale serialized on an earlier run is restored from PublicClass
                            // storage. Otherwise an English, global music locale is built with
                            // this user, and its serialized form is stored for the next run.
                            if (PublicClass.getGnLocal(activity) == null) {
                                locale = new GnLocale(GnLocaleGroup.kLocaleGroupMusic,
                                        GnLanguage.kLanguageEnglish,
                                        GnRegion.kRegionGlobal,
                                        GnDescriptor.kDescriptorDefault, user);
                                PublicClass.storeGnLocal(activity, locale.serialize().toString());
                            } else {
                                locale = new GnLocale(PublicClass.getGnLocal(activity));
                            }
                            locale.setGroupDefault();
                            Log.i(LOG_TAG, "GnLocal initialized and set!!!");

                            // Add system event listener
                            gnManager.systemEventHandler(new SystemEvents());
                        } else {
                            Log.i(LOG_TAG, "Unable to Connect to Internet!!!");
                            sendToast(getString(R.string.no_network));
                            endUpdate();
                        }
                    } catch (Exception e) {
                        Log.i(LOG_TAG, e.getMessage());
                        new ReverbException(LibraryUpdater.this,e)
                                .storeException(LibraryUpdater.class.getCanonicalName());
                    }

                    // super.onCreate is deferred to the main thread and runs after setup, whether
                    // setup succeeded or went through the inner catch.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LibraryUpdater.super.onCreate();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    new ReverbException(LibraryUpdater.this, e)
                            .storeException(LibraryUpdater.class.getCanonicalName());
                }
            }
        });
	}

	/***
	 * Not Yet supported
	 */
	@Override
	public IBinder onBind(Intent intent) {
	    // Binding always fails, so clients must use startService with the Update extra instead.
	    throw new UnsupportedOperationException("Not yet implemented");
	}

	// The "Update" extra selects the work: 1 identifies the single song given by
	// "SongId" through GnMusicIdStream, 2 identifies the whole library through
	// GnMusicIdFile. Only one update runs at a time.
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // A null intent carries no work, so only a stop is queued.
            if (intent == null) {
                endUpdate();
            } else if (serviceRunning) {
                // This intent's work is not run: the user sees the queue message and a stop is
                // posted.
                sendToast(getString(R.string.meta_update_queue));
                endUpdate();
            } else {
                // set service running on
                serviceRunning = true;

                // Any other value, including -1 for a missing extra, posts no work.
                switch (intent.getIntExtra("Update", -1)) {
                    case 1:
                        loopingThread.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (PublicClass.InternetConnection(LibraryUpdater.this)) {
                                    // singleFile has to be set before the query starts, because
                                    // the result threads read it.
                                    singleFile = true;
                                    // SongId defaults to -1 when missing. endUpdate is posted only
                                    // after sendStream returns, which happens when the
                                    // identification ends or the wait runs out.
                                    sendStream(intent.getIntExtra("SongId", -1));
                                    endUpdate();
                                } else {
                                    endUpdate();
                                }
                            }
                        });
                        break;
                    case 2:
                        loopingThread.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (PublicClass.InternetConnection(LibraryUpdater.this)) {
                                    singleFile = false;
                                    // sendFiles issues every query on this thread before endUpdate
                                    // is posted, so the joins cover the result threads started by
                                    // then.
                                    sendFiles();
                                    endUpdate();
                                } else {
                                    endUpdate();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            new ReverbException(this, e)
                    .storeException(LibraryUpdater.class.getCanonicalName());
        }
		return START_STICKY_COMPATIBILITY;
	}

	/***
	 * Used here to properly dispose of open GN instances on Service stop
	 */
	@Override
	public void onDestroy() {
		// GN objects hold native resources and are deleted explicitly. Either one may still be
		// null if setup never reached it.
		if(user != null) user.delete();
        if(gnManager != null) gnManager.delete();
        // Quitting the looper ends LoopingThread's run, and tasks still queued on it are
        // discarded.
        loopingThread.mHandler.getLooper().quit();
        // Cleared so that the next start command is accepted.
        serviceRunning = false;
        SQLiteDatabase.releaseMemory();
		super.onDestroy();
	}

    /**
     * A helper class that allows for a one time definition and implementation of a looping thread
     * that serves as a communication channel between the main thread and the thread that loops.
     */
    private class LoopingThread extends Thread {
        /**
         * Created after Looper.prepare with the no-argument constructor, so it is bound to this
         * thread's looper.
         */
        public Handler mHandler;
        /**
         * Set only after mHandler is assigned, so once onCreate's poll sees it true the handler is
         * ready to use.
         */
        public boolean launched = false;
        public void run() {
            Looper.prepare();
            mHandler = new Handler() {
                // Only posted runnables are used, so plain messages are ignored.
                public void handleMessage(Message msg) {
                }
            };
            launched = true;
            Looper.loop();
        }
    }

    /**
     * Receives GnMusicIdFile callbacks for one song. identifier is that song's database id, which
     * is passed on to UpdateResultsRunnable so the result reaches the right row.
     */
    private class MusicIDFileEvents implements IGnMusicIdFileEvents
    {
        /**
         * Keys are GnMusicIdFileCallbackStatus names; only these three statuses lead to a progress
         * broadcast.
         */
        HashMap<String, String> gnStatus_to_displayStatus = new HashMap<String, String>();
        int identifier;

        public MusicIDFileEvents(int identifier)
        {
            gnStatus_to_displayStatus.put("kMusicIdFileCallbackStatusProcessingBegin", "Begin processing file");
            gnStatus_to_displayStatus.put("kMusicIdFileCallbackStatusFileInfoQuery", "Querying file info");
            gnStatus_to_displayStatus.put("kMusicIdFileCallbackStatusProcessingComplete", "Identification complete");
            this.identifier = identifier;
        }

        @Override
        public void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller) {
            Log.i(LOG_TAG, String.format("%d%%", percentComplete));
        }

        @Override
        public void musicIdFileStatusEvent(GnMusicIdFileInfo fileInfo, GnMusicIdFileCallbackStatus status, long currentFile, long totalFiles, IGnCancellable canceller)
        {
            try
            {
                String event_text = status.toString();
                if (gnStatus_to_displayStatus.containsKey(event_text))
                {
                    // Returns the string sendFiles registered with the file info, which is the
                    // song id as text.
                    String message = fileInfo.identifier();
                    if (message != null)
                    {
                        message = gnStatus_to_displayStatus.get(event_text) + ": " + message;
                        Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
                        intent.putExtra("SERVICE_BROADCAST", 70);
                        PublicClass.updating = true;
                        PublicClass.sendBroadcast(LibraryUpdater.this, intent);
                        Log.i(LOG_TAG, message);
                    }
                }
            }
            catch (Exception e)
            {
                Log.i(LOG_TAG, "error in retrieving musidIdFileStatus");
                new ReverbException(LibraryUpdater.this,e)
                        .storeException(LibraryUpdater.class.getCanonicalName());
            }
        }

        @Override
        public void musicIdFileResultNotFound(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller)
        {
            try {
                // identifier() can throw GnException, so only the log line is guarded and the
                // broadcast below always runs.
                Log.i(LOG_TAG, "GnMusicIdFile no match found for " + fileInfo.identifier());
            } catch (GnException e) {
                e.printStackTrace();
                new ReverbException(LibraryUpdater.this, e)
                        .storeException(LibraryUpdater.class.getCanonicalName());
            }
            Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
            // Value 90 marks a failed or unmatched identification, and updating is cleared before
            // hideUpdate checks it.
            intent.putExtra("SERVICE_BROADCAST", 90);
            PublicClass.updating = false;
            PublicClass.sendBroadcast(LibraryUpdater.this, intent);
            hideUpdate();
        }

        @Override
        public void musicIdFileAlbumResult(GnResponseAlbums albums_result, long currentFile, long totalFiles, IGnCancellable canceller) {
            Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
            intent.putExtra("SERVICE_BROADCAST", 70);
            PublicClass.updating = true;
            PublicClass.sendBroadcast(LibraryUpdater.this, intent);
            // The album response is processed off the SDK callback thread. The thread goes into
            // resultThreads so that endUpdate waits for it before stopping the service.
            Thread dataRetriever= new Thread(new UpdateResultsRunnable(albums_result,identifier));
            dataRetriever.start();
            resultThreads.add(dataRetriever);
        }

        @Override
        public void gatherMetadata(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller) {}

        @Override
        public void gatherFingerprint(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller) {}

        @Override
        public void musicIdFileMatchResult(GnResponseDataMatches dataMatches, long currentFile, long totalFiles, IGnCancellable canceller) {}

        @Override
        public void musicIdFileComplete(GnError error)
        {
            // Error code 0 means the query finished without error. Only failures broadcast 90
            // here, while a match is reported by its result thread.
            if (error.errorCode() == 0)
            {
                // NO errors identify query completed successfully
                Log.i(LOG_TAG, "Success");
            }
            else
            {
                if(error.isCancelled())
                {
                    Log.i(LOG_TAG, "Cancelled");
                }

                else
                {
                    Log.i(LOG_TAG, error.errorDescription());
                }

                String message = error.errorAPI() + ": " + error.errorDescription();
                Log.i(LOG_TAG, message);
                Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
                intent.putExtra("SERVICE_BROADCAST", 90);
                PublicClass.updating = false;
                PublicClass.sendBroadcast(LibraryUpdater.this, intent);
                hideUpdate();
            }
        }
    }

    /**
     * Receives GnMusicIdStream callbacks for the single song being fingerprinted. songId is the
     * database id handed to UpdateResultsRunnable.
     */
    class MusicIdStreamEvents implements IGnMusicIdStreamEvents
    {
        HashMap<String, String> gnStatus_to_displayStatus = new HashMap<>();
        int songId;

        public MusicIdStreamEvents(int songId)
        {
            // Keys are status enum names, and the local and online query statuses map to the same
            // text.
            gnStatus_to_displayStatus.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingStarted.toString(), "Identification started");
            gnStatus_to_displayStatus.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingFpGenerated.toString(), "Fingerprinting complete");
            gnStatus_to_displayStatus.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingLocalQueryStarted.toString(), "Lookup started");
            gnStatus_to_displayStatus.put(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingOnlineQueryStarted.toString(), "Lookup started");
            this.songId=songId;
        }

        @Override
        public void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller)
        {
            Log.i(LOG_TAG, status.toString() + "\nCompletion: " + String.valueOf(percentComplete));
            if(status.equals(GnStatus.kStatusComplete) || status.equals(GnStatus.kStatusCancelled))
            {
                Log.i(LOG_TAG, "Total sent: " + String.valueOf(bytesTotalSent));
                Log.i(LOG_TAG, "Total received: " + String.valueOf(bytesTotalReceived));
            }
            // A disconnect or error-info status cancels the running identification through the
            // canceller.
            if (status.equals(GnStatus.kStatusDisconnected) | status.equals(GnStatus.kStatusErrorInfo))
            {
                canceller.setCancel(true);
            }
        }

        @Override
        public void musicIdStreamIdentifyingStatusEvent(GnMusicIdStreamIdentifyingStatus status, IGnCancellable canceller) {
            if (gnStatus_to_displayStatus.containsKey(status.toString())) {
                Log.i(LOG_TAG, "StreamIdSE: " + String.format("%s", gnStatus_to_displayStatus.get(status.toString())));
            }
            // A compareTo result of 0 means the same enum constant, so only the start of the
            // online query sends progress 70.
            if (status.compareTo(GnMusicIdStreamIdentifyingStatus.kStatusIdentifyingOnlineQueryStarted) == 0) {
                Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
                intent.putExtra("SERVICE_BROADCAST", 70);
                PublicClass.updating = true;
                PublicClass.sendBroadcast(LibraryUpdater.this, intent);
            }
        }

        @Override
        public void musicIdStreamProcessingStatusEvent(GnMusicIdStreamProcessingStatus status, IGnCancellable canceller) {}

        @Override
        public void musicIdStreamAlbumResult(GnResponseAlbums albums, IGnCancellable canceller) {
            Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
            intent.putExtra("SERVICE_BROADCAST", 70);
            PublicClass.updating = true;
            PublicClass.sendBroadcast(LibraryUpdater.this, intent);
            // Like the file path, each response gets its own thread, registered so endUpdate can
            // join it.
            Thread dataRetriever= new Thread(new UpdateResultsRunnable(albums,songId));
            dataRetriever.start();
            resultThreads.add(dataRetriever);
        }

        @Override
        public void musicIdStreamIdentifyCompletedWithError(GnError gnerror){
            if (gnerror.isCancelled()) {
                Log.i(LOG_TAG, "GnError message: Cancelled");
            } else {
                Log.i(LOG_TAG, "GnError message: " + gnerror.errorDescription());
            }
            // Both cancelled and failed identifications end with progress 90 and the delayed hide
            // check.
            Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
            intent.putExtra("SERVICE_BROADCAST", 90);
            PublicClass.updating = false;
            PublicClass.sendBroadcast(LibraryUpdater.this, intent);
            hideUpdate();
        }
    }

	/***
	 * Runs GNMusicIDFile over every song of the database whose metadata class
	 * is below 2. The file info gets the stored metadata and, for supported
	 * formats, a fingerprint generated from the audio file.
	 ***/
    private void sendFiles() {
        try {
            // Song ids are taken to run contiguously from 1 to dataCount, and each column is read
            // by id.
            for (int i = 1; i <= dataCount; i++) {
                int albumClass;
                // The cast unboxes the value, so a null METADATA_CLASS throws, and the catch below
                // then ends the loop for every later song.
                albumClass = (Integer) MusicDatabase.getValue(dbHelper, i, "METADATA_CLASS");
                Log.i(LOG_TAG, "AlbumClass of songId " + i + " is: " + albumClass);

                // Result threads write class 2 for the file path and 4 for the stream path, so a
                // class below 2 marks a song that neither path has identified yet.
                if (albumClass < 2) {

                    // Each song gets its own GnMusicIdFile whose events carry i, which is how the
                    // result finds its row.
                    GnMusicIdFile musicIdFile = new GnMusicIdFile(user, new MusicIDFileEvents(i));

                    musicIdFile.options().lookupData(GnLookupData.kLookupDataContent, true);

                    // The identifier string set here is what MusicIDFileEvents later reads back
                    // from fileInfo.
                    GnMusicIdFileInfo fileInfo = musicIdFile.fileInfos().add(String.valueOf(i));

                    fileInfo.fileName((String) MusicDatabase.getValue(dbHelper, i, "FILE_PATH"));

                    // Files in unsupported formats are still queried, using only the stored tags
                    // set below.
                    if (GnAudioFile.isFileFormatSupported(fileInfo.fileName())) {
                        Log.i(LOG_TAG, "fingerprint format supported!!");
                        Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
                        intent.putExtra("SERVICE_BROADCAST", 60);
                        PublicClass.updating = true;
                        PublicClass.sendBroadcast(LibraryUpdater.this, intent);
                        GnAudioFile audioFile = new GnAudioFile(new File(fileInfo.fileName()));
                        fileInfo.fingerprintFromSource(audioFile);
                    } else {
                        Log.i(LOG_TAG, "file format is not supported for fingerprinting!!!");
                    }
                    fileInfo.albumTitle((String) MusicDatabase.getValue(dbHelper, i, "ALBUM_TITLE"));
                    fileInfo.albumArtist((String) MusicDatabase.getValue(dbHelper, i, "ARTIST"));
                    fileInfo.trackTitle((String) MusicDatabase.getValue(dbHelper, i, "SONG_TITLE"));
                    fileInfo.trackArtist((String) MusicDatabase.getValue(dbHelper, i, "ARTIST"));
                    // TRACK_NUMBER is unboxed as well, so a null value here also stops the loop.
                    fileInfo.trackNumber(((Integer) MusicDatabase.getValue(dbHelper, i, "TRACK_NUMBER")).longValue());
                    Log.i(LOG_TAG,"Unique Id for "+fileInfo.trackTitle()+" is = "+i);
                    // The albums response type is the one MusicIDFileEvents handles, since its
                    // match-result callback is empty.
                    musicIdFile.doTrackId(GnMusicIdFileProcessType.kQueryReturnSingle,GnMusicIdFileResponseType.kResponseAlbums);
                }
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, e.getLocalizedMessage());
            new ReverbException(LibraryUpdater.this, e)
                    .storeException(LibraryUpdater.class.getCanonicalName());
        }
    }

	/***
	 * Identifies a single song through GNMusicIDStream: part of the song's file
	 * is decoded to PCM by getFingerprintData() and passed to the stream, then
	 * the album identification is awaited.
	 ***/
    private void sendStream(int songId) {
        try {
            // Stream processing has to be enabled before a GnMusicIdStream is built.
            GnMusicIdStream.enable();  // Initialize Stream processing
            GnMusicIdStream musicIdStream = //variables for fingerprints and retrieval of data
                    new GnMusicIdStream(user, GnMusicIdStreamPreset.kPresetInvalid, new MusicIdStreamEvents(songId));
            // The query is online only and returns one best result with cover art preferred, which
            // validArtUrl later reads.
            musicIdStream.options().lookupData(GnLookupData.kLookupDataContent, true);
            musicIdStream.options().lookupMode(GnLookupMode.kLookupModeOnline);
            musicIdStream.options().resultSingle(true);
            musicIdStream.options().resultCount(1 /* only need best match */);
            musicIdStream.options().preferResultCoverart(true);
            Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
            intent.putExtra("SERVICE_BROADCAST", 60);
            PublicClass.updating = true;
            PublicClass.sendBroadcast(LibraryUpdater.this, intent);
            // Part 1 makes getFingerprintData seek a third of the way into the track. The audio is
            // pushed and audioProcessStop is called before identifyAlbumAsync, so the query uses
            // that sample.
            getFingerprintData(musicIdStream, MusicDatabase.getFilepath(dbHelper, songId),1); //Get PCM data from the file
            musicIdStream.identifyAlbumAsync();
            boolean completed=musicIdStream.waitForIdentify(STREAM_WAIT_TIME);// wait up to 15 seconds for the identification
            // A false result is only logged, and endUpdate still follows in onStartCommand's
            // runnable.
            if(completed) Log.i(LOG_TAG,  "Successful stream identification!!!" );
            else Log.i(LOG_TAG,"Unsuccessful stream identification!!!");
        } catch(Exception e) {
            e.printStackTrace();
            new ReverbException(LibraryUpdater.this, e)
                    .storeException(LibraryUpdater.class.getCanonicalName());
        }
    }

    // Returns the first non-empty medium sized image of the album, or the last one tried
    private GnAsset validArtUrl(GnAlbum album){
        // getContent always yields eight entries, so the first next() cannot fail.
        Iterator<GnContent> iterator=getContent(album);
        GnAsset img;
        // Entries are tried in order, stopping at the first medium asset that is not null. If all
        // of them are null, the last one tried, the matched track's video image, is returned, so
        // callers must check isNull.
        do {
            GnContent currentImg=iterator.next();
            img=currentImg.asset(GnImageSize.kImageSizeMedium);
        }while(img.isNull()&&iterator.hasNext());
        return img;
    }

    /**
     * The order sets the priority: cover, logo, artist and then video image, each taken from the
     * album before the matched track.
     */
    private Iterator<GnContent> getContent(GnAlbum album) {
        ArrayList<GnContent> contents= new ArrayList<>();
        contents.add(album.content(GnContentType.kContentTypeImageCover));
        contents.add(album.trackMatched().content(GnContentType.kContentTypeImageCover));
        contents.add(album.content(GnContentType.kContentTypeImageLogo));
        contents.add(album.trackMatched().content(GnContentType.kContentTypeImageLogo));
        contents.add(album.content(GnContentType.kContentTypeImageArtist));
        contents.add(album.trackMatched().content(GnContentType.kContentTypeImageArtist));
        contents.add(album.content(GnContentType.kContentTypeImageVideo));
        contents.add(album.trackMatched().content(GnContentType.kContentTypeImageVideo));
        return contents.iterator();
    }

    //the following is to get PCM data from a file rather than from a stream (such as microphone or other)
    //MediaExtractor and MediaCodec decode about 12 seconds of the track into the stream
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getFingerprintData(GnMusicIdStream musicIdStream, String filepath, int part) {
        // Timeout in microseconds for each dequeue call, the unit MediaCodec expects.
        final int TIMEOUT_US = 5000;
        // Seconds of source audio to read past the seek point before decoding stops.
        final int SECONDS = 12;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec codec;
        MediaExtractor extractor;

        // Decoded PCM collects here, and the decode loop stops once the buffer is full.
        ByteBuffer pcm = ByteBuffer.allocate(2110464);
        ByteBuffer[] inputBuffers=null;
        ByteBuffer[] codecOutputBuffers=null;
        try{
            extractor = new MediaExtractor();
            extractor.setDataSource(filepath);
            // Only single-track files in a GNSDK-supported format are decoded; in every other case
            // nothing is sent to the stream.
            if (extractor.getTrackCount() != 1||!GnAudioFile.isFileFormatSupported(filepath)){
                extractor.release();
                return;
            }else {
                MediaFormat format = extractor.getTrackFormat(0);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // KEY_DURATION is in microseconds, like the seek and sample times below.
                long inputDuration=format.getLong(MediaFormat.KEY_DURATION);
                long sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                long channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                extractor.selectTrack(0);
                // The stream is told the samples are 16-bit, at the file's sample rate and channel
                // count.
                musicIdStream.audioProcessStart(sampleRate, 16, channels);
                Log.i(LOG_TAG, "Sample Rate = " + sampleRate + "; and Channels = " + channels + "!");
                // Worked example: with part 1 and a 240,000,000 µs track, seekHere is 240,000,000
                // and the seek goes to 80,000,000 µs (80 s), snapped back to the previous sync
                // frame.
                long seekHere=part*inputDuration;
                extractor.seekTo(seekHere/3, MediaExtractor.SEEK_TO_PREVIOUS_SYNC); //start a third of the way into the given part
                Log.i(LOG_TAG, "MIME is: " + mime);
                Log.i(LOG_TAG, "Duration = " + inputDuration + "; Current time = " + extractor.getSampleTime());

                // Non-audio MIME types skip decoding, but the extractor is still released below.
                if (mime != null && mime.startsWith("audio/")) {

                    codec = MediaCodec.createDecoderByType(mime);
                    Log.i(LOG_TAG, "is codec valid? "+(codec!=null?"YES":"NO"));
                    if (codec!=null) {
                        codec.configure(format, null, null, 0);
                        codec.start();
                        inputBuffers = codec.getInputBuffers();
                        codecOutputBuffers = codec.getOutputBuffers();
                        boolean outputDone = false;
                        boolean sawInputEOS = false;
                        int bytesRead = 0;
                        int index;
                        long presentationTimeUs=0;
                        // The loop ends when the extractor reports end of input, when the read
                        // position passes the time window, or when pcm is full.
                        while (bytesRead>=0&&!outputDone&&pcm.position()<pcm.capacity()) {
                            if (!sawInputEOS) {
                                index = codec.dequeueInputBuffer(TIMEOUT_US);
                                if (index >= 0) {
                                    // readSampleData returns -1 at end of input. An empty buffer
                                    // flagged END_OF_STREAM is then queued, and bytesRead < 0 ends
                                    // the loop after this pass.
                                    bytesRead = extractor.readSampleData(inputBuffers[index], 0);
                                    if (bytesRead < 0) {
                                        sawInputEOS = true;
                                        presentationTimeUs=0;
                                    } else {
                                        presentationTimeUs = extractor.getSampleTime();
                                    }
                                    codec.queueInputBuffer(index, 0, sawInputEOS ? 0 : bytesRead, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                                    extractor.advance();
                                }
                            }
                            try {
                                // Negative returns are the status codes handled below; any other
                                // value indexes codecOutputBuffers.
                                int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                                switch (outputBufIndex){
                                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                                        Log.i(LOG_TAG, "Query timed-out!!");
                                        break;
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        Log.i(LOG_TAG, "format changed!!!");
                                        format = codec.getOutputFormat();
                                        break;
                                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                        Log.i(LOG_TAG, "Buffer changed!!");
                                        // After a buffers-changed status the old array no longer
                                        // matches the codec, so it is fetched again.
                                        codecOutputBuffers = codec.getOutputBuffers();
                                        break;
                                    default:
                                        // A chunk is copied only if it fits with room to spare; a
                                        // chunk that does not fit is dropped.
                                        if(pcm.remaining()>codecOutputBuffers[outputBufIndex].remaining()) {
                                            pcm.put(codecOutputBuffers[outputBufIndex]);
                                            codecOutputBuffers[outputBufIndex].clear();
                                        }
                                        // Compares the extractor's read position, not the decoded
                                        // output time, with the seek point plus 12 s. In the
                                        // example above, decoding stops once reading passes
                                        // 92,000,000 µs.
                                        outputDone = extractor.getSampleTime()>(seekHere/3+SECONDS * 1000000);
                                }
                                // The negative codes above name no buffer to release.
                                if (outputBufIndex >= 0) codec.releaseOutputBuffer(outputBufIndex, true);
                            }catch(IllegalStateException e)
                            {
                                // An IllegalStateException from the decoder is logged and stored,
                                // and the loop goes on.
                                Log.i(LOG_TAG, "IllegalStateException somewhere in this ishy: " + e.getLocalizedMessage());
                                new ReverbException(LibraryUpdater.this, e)
                                        .storeException(LibraryUpdater.class.getCanonicalName());
                            }
                        }
                        // flip sets the limit to the number of PCM bytes written.
                        pcm.flip();
                        musicIdStream.audioProcess(pcm.array());
                        // audioProcessStop closes the audio session opened by audioProcessStart,
                        // before sendStream calls identifyAlbumAsync.
                        musicIdStream.audioProcessStop();

                        codec.stop();
                        codec.release();
                    }
                }
            }
            extractor.release();
        } catch(Exception e) {
            Log.i(LOG_TAG, "Problem before or at codec start!!");
            new ReverbException(LibraryUpdater.this, e)
                    .storeException(LibraryUpdater.class.getCanonicalName());
        }
    }

	/***
	 * Checks for storage capabilities, then writes the downloaded album art
	 * as a JPEG into the app's "Album Arts" directory
	 ***/
    private void writeFile(final byte[] imageBytes, final String albumId) {
        // decodeByteArray returns null for bytes it cannot decode; that case is logged below and
        // no file is written.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,imageBytes.length);
        if (PublicClass.IsExternalStorageWritable()) {
            Log.i(LOG_TAG, "storage operation started");
            // Get the app's album art directory on external storage.
            File file = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/" + getResources().getString(R.string.app_code_name) + "/Album Arts");
            Throwable t1 = new Throwable("File could not be created");
            Throwable t2 = new Throwable(file.getName() + " could not be created, or already exists");
            boolean deleted = false;
            // The name is the album id, so a later result for the same album replaces this file.
            File artFile = new File(file, albumId + ".jpg"); //variable storing filepath
            // An existing file is deleted first so the new image replaces it. If the delete fails,
            // nothing is written.
            if (artFile.exists()) {
                deleted = artFile.delete();
                if (!deleted) Log.i(LOG_TAG, "file could not be deleted");
            } else {
                deleted = true;
            }
            if (!artFile.exists()&&deleted) {
                try {
                    // mkdir returns false when the directory already exists. t2 is then thrown and
                    // caught, createNewFile is skipped, and the FileOutputStream below creates the
                    // file anyway.
                    if (!file.mkdir()) throw t2;
                    if (!artFile.createNewFile())
                        throw t1;
                } catch (Throwable t) {
                    Log.i(LOG_TAG, t.getLocalizedMessage());
                }
                try {
                    if (bitmap != null) {
                        // Write the album art to local storage
                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(artFile));
                        // JPEG quality 70 on the 0 to 100 scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.close(); //make sure write to memory has completed
                        Log.i(LOG_TAG, "File should have been written here");
                    } else {
                        Log.i(LOG_TAG, "Bitmap created was NULL");
                    }
                } catch (FileNotFoundException e) {
                    Log.i(LOG_TAG, "File was not found");
                    new ReverbException(LibraryUpdater.this, e)
                            .storeException(LibraryUpdater.class.getCanonicalName());
                } catch (IOException e) {
                    Log.i(LOG_TAG, "file could not be written to.");
                    new ReverbException(LibraryUpdater.this, e)
                            .storeException(LibraryUpdater.class.getCanonicalName());
                }
            }
        }
    }

    /***
	 * Returns the value of the given metadata column from the matched album,
	 * falling back to the matched track where the album has none
	 ***/
    private String metadataValue(GnAlbum album, String metadata){
        String temp;
        GnTrack track=album.trackMatched();
        // Keys are the database column names used by UpdateResultsRunnable.
        switch(metadata) {
            case "GENRE":
                temp = album.genre(GnDataLevel.kDataLevel_1);
                // A null album genre falls back to the matched track's level-1 genre; the other
                // fallbacks work the same way.
                if (temp == null) temp = track.genre(GnDataLevel.kDataLevel_1);
                break;
            case "ARTIST":
                temp = album.artist().name().display();
                if (temp == null) temp = track.artist().name().display();
                break;
            case "FEATURE":
                // Strips the artist's name out of the contributor's name; for a contributor 'A
                // feat. B' and artist 'A' the result is ' feat. B'.
                temp = track.artist().contributor().name().display().replace(track.artist().name().display(), "");
                Log.i(LOG_TAG, "Track contributor: [" + temp + "]!!!");
                break;
            case "RELEASE_YEAR":
                temp = album.year();
                if (temp == null) temp = track.year();
                break;
            case "TRACK_NUMBER":
                temp = track.trackNumber();
                // trackMatchNumber is numeric, so it is turned into text for the column.
                if (temp == null) temp = String.valueOf(album.trackMatchNumber());
                break;
            case "PRODUCER":
                // The PRODUCER column is filled from the album's label.
                temp = album.label();
                break;
            case "MOOD":
                temp = track.mood(GnDataLevel.kDataLevel_1);
                break;
		default:
			// Any other key yields null.
			temp=null;
			break;
        }
        return temp;
	}

    /**
     * Writes one album response into database row id and saves its cover art, on its own thread
     * started from an SDK callback. It also sends the end-of-update broadcasts.
     */
    class UpdateResultsRunnable implements Runnable {

        /**
         * This runnable owns the response and deletes it at the end of run.
         */
        GnResponseAlbums albums;
        int id;
        UpdateResultsRunnable(GnResponseAlbums albums, int id){
            this.albums=albums;
            this.id=id;
        }

        @Override
        public void run() {
            Log.i(LOG_TAG, "Value of result-count = " + (int) albums.resultCount());
            // metadata class 4 marks songs identified by stream, 2 by file
            int metadataClass = singleFile?4:2;
            try {
                GnAlbum album = null;
                if (!albums.isNull()) {
                    Log.i(LOG_TAG, "Result-count from iterator = " + albums.albums().count());
                    GnAlbumIterator albumIter = albums.albums().getIterator();
                    // The whole iterator is walked, so the last album listed is the one kept.
                    while (albumIter.hasNext()) {
                        album = albumIter.next();
                    }
                }
                // An empty or null response writes nothing but still reaches the delete and the
                // counting below.
                if (album != null && !album.isNull()) {
                    PublicClass.dbUpdater(getResources());
                    Log.i(LOG_TAG, "Unique Id of track: "+album.trackMatched().title().display() +", is = "+id);
                    // The class is written first, so the song keeps its new class even if a later
                    // column write throws.
                    MusicDatabase.updateDatabase(dbHelper, "METADATA_CLASS", String.valueOf(metadataClass), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "ALBUM_TITLE", album.title().display(), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "SONG_TITLE", album.trackMatched().title().display(), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "GENRE", metadataValue(album, "GENRE"), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "ARTIST", metadataValue(album, "ARTIST"), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "FEATURE", metadataValue(album, "FEATURE"), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "RELEASE_YEAR", metadataValue(album, "RELEASE_YEAR"), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "TRACK_NUMBER", metadataValue(album, "TRACK_NUMBER"), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "PRODUCER", metadataValue(album, "PRODUCER"), id, metadataClass);
                    MusicDatabase.updateDatabase(dbHelper, "MOOD", metadataValue(album, "MOOD"), id, metadataClass);
                    GnAsset coverArt = validArtUrl(album);
                    // validArtUrl can return a null asset when none of the eight image kinds
                    // exists.
                    if (!coverArt.isNull()) {
                        Log.i(LOG_TAG, "url for art is NOT null, attempting to create art");
                        try {
                            // The image bytes are downloaded with the same user. A failure here is
                            // logged, and the column writes above stay in place.
                            GnAssetFetch assetFetch = new GnAssetFetch(user, coverArt.urlGnsdk());
                            // The file is named after the raw album id looked up by album title.
                            writeFile(assetFetch.data(), String.valueOf(MusicDatabase.getRawAlbumId(dbHelper, album.title().display())));
                        } catch (Exception e) {
                            Log.i(LOG_TAG, e.getMessage());
                            new ReverbException(LibraryUpdater.this, e)
                                    .storeException(LibraryUpdater.class.getCanonicalName());
                        }
                    } else Log.i(LOG_TAG, "url for art is null");
                    Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
                    intent.putExtra("SERVICE_BROADCAST", 80);
                    PublicClass.updating = false;
                    PublicClass.sendBroadcast(LibraryUpdater.this, intent);
                    hideUpdate();
                }
            }catch(Exception e){
                Log.i(LOG_TAG, e.getMessage());
                new ReverbException(LibraryUpdater.this, e)
                        .storeException(LibraryUpdater.class.getCanonicalName());
            }
            // Frees the response whether or not the writes succeeded.
            albums.delete();
            // A single-song update announces UPDATE_ONE and posts another stop, in addition to the
            // one posted after sendStream.
            if(singleFile) {
                Intent intent=new Intent("com.dorrito.reverb.action.UPDATE_ONE");
                PublicClass.sendBroadcast(LibraryUpdater.this,intent);
                endUpdate();
            }
            // count is shared by all result threads. With dataCount 10, the tenth finished result
            // sends COMPLETED with value 50 and posts a stop.
            if(++count>=dataCount) {
                Intent intent = new Intent("com.dorrito.reverb.action.COMPLETED");
                intent.putExtra("SERVICE_BROADCAST", 50);
                PublicClass.sendBroadcast(LibraryUpdater.this, intent);
                endUpdate();
            }
        }
    }

	private void sendToast(final String msg) {
		// Toasts are shown from the main looper because callers run on the looper thread or on
		// result threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LibraryUpdater.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// Helper function to extract asset, returns string, or null if not found
	private String getAssetAsString(String assetName) {

		String text = null;

		try {
			InputStream inputStream = activity.getAssets().open(assetName);
			if (inputStream != null) {
				// The \A delimiter matches only at the start of the input, so next() returns the
				// whole stream as one token; an empty asset gives an empty string.
				Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
				text = scanner.hasNext() ? scanner.next() : "";
				inputStream.close();
			} else {
				Log.i(LOG_TAG, "Asset not found:" + assetName);
			}
		} catch (IOException e) {
			Log.i(LOG_TAG, "Error getting asset as string: " + e.getMessage());
			new ReverbException(LibraryUpdater.this, e)
					.storeException(LibraryUpdater.class.getCanonicalName());
		}

		// Null when opening the asset threw and the exception was caught.
		return text;
	}

	// Helper function to extract asset from APK, decrypt, and return as string
	private String getDecryptedAsset(String assetName) throws Exception {
		// Key used to decrypt the license asset
		final String encryptionKey = "YOUR_AES_KEY_16B";
		String decrypted = "";
		BufferedInputStream iStream = null;

		// Get encrypted license file using passed-in filename
		try {
			// Holds the cipher text read from the asset.
			ByteBuffer buffer = ByteBuffer.allocate(50000);
			// The key string's bytes, in the platform charset, become the AES key.
			SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey.getBytes(), "AES");

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			iStream = new BufferedInputStream(activity.getAssets().open(assetName));

			int result = 0;

			byte[] inBuf;

			// The loop reads until end of stream. A chunk is stored only while more than 128 bytes
			// are free, so with full 128-byte reads storing stops at 49,920 bytes.
			while (result >= 0 && buffer.position() < buffer.capacity()) {

				inBuf = new byte[128];

				result = iStream.read(inBuf);
				if (buffer.remaining() > inBuf.length) {
					if (result >= 0) {
						buffer.put(inBuf, 0, result);
					}
				}

			}

			// Read array of bytes into buffer
			buffer.flip();
			byte[] buf = new byte[buffer.limit()];
			buffer.get(buf);
			// doFinal decrypts all gathered bytes in one call and throws if they are not valid
			// cipher text for this key.
			byte[] output = cipher.doFinal(buf);

			// Return the new decrypted data
			decrypted = new String(output);

			iStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			new ReverbException(LibraryUpdater.this, e)
					.storeException(LibraryUpdater.class.getCanonicalName());
			// Stored, then rethrown wrapped, so the setup runnable in onCreate stops before any
			// GNSDK setup.
			throw new Exception("Error decrypting asset", e);
		}

		return decrypted;
	}

	// Keeps GNSDK locales and lists up to date when the SDK asks for it
	class SystemEvents implements IGnSystemEvents {

		@Override
		public void localeUpdateNeeded(GnLocale locale)
		{
			try
			{
				// Refreshes the locale with this service's user; a failure is only logged and
				// stored.
				locale.update(user);
			}

			catch (GnException e)
			{
				Log.i(LOG_TAG, e.getLocalizedMessage());
				new ReverbException(LibraryUpdater.this, e)
						.storeException(LibraryUpdater.class.getCanonicalName());
			}
		}
		@Override
		public void listUpdateNeeded(GnList list)
		{
			try
			{
				// Lists are refreshed the same way, with failures logged and stored.
				list.update(user);
			}
			catch (GnException e)
			{
				Log.i(LOG_TAG, e.getLocalizedMessage());
				new ReverbException(LibraryUpdater.this, e)
						.storeException(LibraryUpdater.class.getCanonicalName());
			}
		}

		@Override
		public void systemMemoryWarning(long currentSize, long maxSize){}
	}

    // Waits for all result threads on the looping thread, then stops the service
    private void endUpdate(){
        // Posted to the looper thread, so it runs after the task that called it. The joins block
        // that thread, so any queued work waits until all result threads end.
        loopingThread.mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The set's iterator is a snapshot, so a thread added after the loop starts is
                    // not joined.
                    for (Thread t : resultThreads) {
                        t.join();
                    }
                }catch(InterruptedException e){
                    e.printStackTrace();
                    new ReverbException(LibraryUpdater.this, e)
                            .storeException(LibraryUpdater.class.getCanonicalName());
                }
                // stopSelf is posted to the main thread, and onDestroy then quits this looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // stopSelf without a start id stops the service even if later start
                        // commands are pending.
                        LibraryUpdater.this.stopSelf();
                    }
                });
            }
        });
    }

    private void hideUpdate(){
        // A separate thread lets the caller return at once while the 5-second delay runs.
        Thread uiUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    // Value 100 goes out only if PublicClass.updating is true when the delay ends.
                    // Each shown caller sets it to false just before calling, so it is sent only
                    // when a later step has set it true again.
                    if (PublicClass.updating) {
                        Intent intent = new Intent("com.dorrito.reverb.action.UPDATE_PROGRESS");
                        Log.i(LOG_TAG, "Should be hiding update action!!!");
                        intent.putExtra("SERVICE_BROADCAST", 100);
                        PublicClass.sendBroadcast(LibraryUpdater.this, intent);
                    }
                } catch(InterruptedException e){
                    e.printStackTrace();
                    new ReverbException(LibraryUpdater.this, e)
                            .storeException(LibraryUpdater.class.getCanonicalName());
                }
            }
        });
        uiUpdate.start();
    }
}
