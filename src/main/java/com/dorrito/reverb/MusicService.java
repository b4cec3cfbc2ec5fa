/*
 * Plays one audio URI at a time in a background service, started by an intent whose data is the
 * URI and whose extras carry the title, artist, ids and a "MetaContent" bundle. onStartCommand
 * builds a MediaPlayer that prepares asynchronously and starts itself in onPrepared. It then
 * launches a thread that builds a custom notification and, every half second, refreshes the
 * notification's progress bar and play/pause icon and moves the service into or out of the
 * foreground. Player and audio-focus callbacks write the shared flags prepared, completed and
 * buffering, which that thread and bound activities (through MusicBinder) read. Stopping, pausing
 * or losing focus sets completed, which ends the refresh loop. onDestroy records a listening-habit
 * row from the metadata, when the start intent carried it, before it releases the player.
 */
package com.dorrito.reverb;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Service for playing music in the background.
public class MusicService extends Service {
    private static final String LOG_TAG = "MusicService";
    /**
     * intent holds the latest start intent, which the notification build and onDestroy reuse.
     * next, previous and play are broadcasts to TransitionReceiver that differ only in their
     * "mediaInterface" code.
     */
    private Intent intent, next, previous, play;
    private MediaPlayer player;
    private Uri uri;
    private Notification notification;
    private NotificationManager manager;
    /**
     * prepared turns true only inside onPrepared and is cleared on a permanent focus loss and on
     * destroy. completed is the stop signal that the notification loop polls.
     */
    private boolean bound = false, prepared = false, completed, isForeground = false;
    /**
     * lastTime is where the current listening span began: each start command resets it to 0 and
     * playerSeek moves it. storeListeningHabit measures the listened span from it.
     */
    private int notificationId, lastTime = 0;
    private AudioManager audioManager;
    /**
     * Holds the most recently started notification thread, assigned from inside that thread;
     * onDestroy waits on it.
     */
    private Thread playingThread;
    /**
     * Same object as this, kept so that anonymous inner classes can pass the service as a Context.
     */
    private Context context = this;
    // The running instance, for the notification's play/pause (TransitionReceiver).
    static MusicService running;

    // Binder class to allow activities to connect to this service.
    public static final int BUILD = android.os.Build.VERSION.SDK_INT;
    public class MusicBinder extends Binder {
        /**
         * Returns the outer service itself, so an activity bound in the same process calls its
         * public methods directly.
         */
        public MusicService getService() {
            return MusicService.this;
        }
    }

    // Method to be called once service is created.
    public void onCreate(){
        Log.i(LOG_TAG, "onCreate called now!!!");
        notificationId = 123;
        running = this;
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        dbHelper = ListeningHabitDatabase.setDbHelper(getApplicationContext());
        // The codes 20 (next), 30 (previous) and 40 (play/pause) also serve as PendingIntent
        // request codes in remoteViews, which keeps the three broadcasts from resolving to one
        // shared PendingIntent.
        next = new Intent(this, TransitionReceiver.class);
        next.putExtra("mediaInterface", 20);
        previous = new Intent(this, TransitionReceiver.class);
        previous.putExtra("mediaInterface", 30);
        play = new Intent(this, TransitionReceiver.class);
        play.putExtra("mediaInterface", 40);
        audioManager = (AudioManager) this.getSystemService(Service.AUDIO_SERVICE);
        if (audioManager != null) {
            // Focus is requested once per service creation, not per track; audioListener handles
            // every later change.
            audioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        super.onCreate();
    }

    // Method called when an intent from caller activity to service fires this method.
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command begins a new listening span at position 0.
        lastTime = 0;
        // Because START_STICKY is returned below, the system can restart a killed service with a
        // null intent; in that case the service just stops itself.
        if (intent == null) {
            Log.i(LOG_TAG, "Self stopping at onStartCommand!!!");
            stopSelf();
        } else {
            this.intent = intent;
            // A fresh player is created for every start command, and the field refers only to the
            // newest one.
            player = new MediaPlayer();
            uri = intent.getData();
            Log.i(LOG_TAG, "Uri for Player is: " + uri);
            // set audio session id.
            PublicClass.addIntToLocal(context, "AudioSessionID", PublicClass.audioSession);
            // The player joins the session id kept in PublicClass, the same value just saved
            // locally under "AudioSessionID".
            player.setAudioSessionId(PublicClass.audioSession);
            try {
                // A URI whose scheme begins with "http" is passed as a string so the player
                // streams it; other schemes, such as content or file, are resolved through the
                // service context.
                if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                    player.setDataSource(uri.toString());
                } else {
                    player.setDataSource(this, uri);
                }
                player.setOnBufferingUpdateListener(bufferUpdate);
                player.setOnCompletionListener(playerComplete);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // prepared is set only after start, so playerPlayPause and a focus gain
                        // never call start on a player that has not finished preparing.
                        prepared = true;
                        Log.i(LOG_TAG, "Player playing: " + mp.isPlaying());
                    }
                });
                player.setOnInfoListener(infoListener);
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        Log.i(LOG_TAG, "what=" + what + "; extra=" + extra);
                        // Returning true marks the error as handled, which keeps MediaPlayer from
                        // following up with onCompletion as it does when no error listener handles
                        // it.
                        return true;
                    }
                });
                // Start buffering.
                player.prepareAsync();
            } catch (Exception e) {
                // A failure in setting the source or in starting preparation is logged and stored,
                // and the method then goes on to mark playback and start the notification anyway.
                e.printStackTrace();
                new ReverbException(this, e).storeException(MusicService.class.
                        getCanonicalName());
                Log.i(LOG_TAG, "Some error in data setting or preparation!!!");
            }
            // Only the path part of the URI is kept, so for a streamed URI the host is dropped.
            PublicClass.playingPath = uri.getPath();
            completed = false;
            Log.i(LOG_TAG, "player started period!!!");
            // Start notification service.
            startNotification();
            PublicClass.playing = true;
        }
        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent branch above.
        return Service.START_STICKY;
    }

    // Method called when activity binds to service.
    public IBinder onBind(Intent intent){
        bound = true;
        Log.i(LOG_TAG, "onBind called!!!");
        // A new binder is returned on each bind; each one gives the same service.
        return new MusicBinder();
    }

    // Method called when caller activity destroys its connection with service.
    public boolean onUnbind(Intent intent){
        bound = false;
        Log.i(LOG_TAG, "onUnbind called!!!");
        // Returning true makes the system call onRebind, rather than onBind, for clients that bind
        // again.
        return true;
    }

    // Method called when caller activity is created after disconnection with service.
    public void onRebind(Intent intent){
        bound = true;
        Log.i(LOG_TAG, "onRebind called!!!");
    }

    // invoked when service is called to be destroyed.
    public void onDestroy(){
        Log.i(LOG_TAG, "Music destruction commencement!!");
        // Focus is given up first so that audioListener gets no more changes while the player is
        // torn down.
        audioManager.abandonAudioFocus(audioListener);
        // The habit row is written before the player is stopped and released, because it reads the
        // player's current position and duration.
        if (intent != null) {storeListeningHabit(intent.getBundleExtra("MetaContent"));}
        prepared = false;
        if (player != null) {
            try {
                // stop throws IllegalStateException in states such as idle, for example when
                // preparation never started, so it is guarded before release.
                player.stop();
            } catch (Exception e) {e.printStackTrace();}
            player.release();
        }
        player = null;
        uri = null;
        // Setting completed true and notification null both satisfy the exit of the notification
        // loop, so the join below waits at most about one 500 ms sleep.
        completed = true;

        // SQLiteDatabase is instructed to release its memory.
        SQLiteDatabase.releaseMemory();
        PublicClass.playing = false;
        running = null;
        notification = null;
        if (playingThread != null && playingThread.isAlive()) {
            try {
                playingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                new ReverbException(this, e).storeException(MusicService.class.
                        getCanonicalName());
            }
        }
        // true also removes the posted notification.
        stopForeground(true);
        Log.i(LOG_TAG, "MusicService destroyed!!!");
        super.onDestroy();
    }

    public boolean playerState() {
        // True whenever a player object exists, even one that is still preparing or has been
        // stopped.
        return player != null;
    }

    /**
     * Pausing sets completed, which ends the current notification loop; resuming starts a fresh
     * loop through startNotification. A player still preparing, or stopped, is not started here.
     */
    public void playerPlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                notBackground();
                completed = true;
            } else if (prepared) {
                player.start();
                completed = false;
                startNotification();
            }
        }
    }

    public boolean getPlayState() {
        boolean playing = false;
        try {
            // isPlaying throws IllegalStateException on a player in an error or released state,
            // and such a player counts as not playing.
            if (player != null && player.isPlaying()) {
                playing = true;
            }
        } catch (IllegalStateException e) {
            Log.i(LOG_TAG, "Exception at getPlayState()!!!");
            playing = false;
        }
        return playing;
    }

    public void playerSeek(int position) {
        // Only positions within 0..duration are applied. Moving lastTime makes the habit row cover
        // the span after the seek: for example, a seek to 30000, a destroy at 90000 and a duration
        // of 180000 store the fraction (90000-30000)/180000 = 0.33.
        if (player != null && position >= 0 & position <= player.getDuration()) {
            player.seekTo(position);
            lastTime = position;
        }
    }

    public boolean getBound() {
        return bound;
    }

    public boolean getPrepared() {
        return prepared;
    }

    public int playerGetProgress() {
        if (player == null) {
            return 0;
        } else {
            try {
                // Yields 0 when there is no player or when its state does not allow reading the
                // position.
                return playerState() ? player.getCurrentPosition() : 0;
            } catch (IllegalStateException e) {
                return 0;
            }
        }
    }

    public String getPlayerPath() {return uri.getPath();}

    /**
     * Stops without releasing the player and leaves prepared unchanged. It broadcasts COMPLETED
     * with code 40, which tells receivers that playback was stopped rather than ended naturally
     * (code 10).
     */
    public void playerStop() {
        try {
            if (playerState()) {
                player.stop();
                completed = true;
                Intent intent = new Intent("com.dorrito.reverb.action.COMPLETED");
                intent.putExtra("SERVICE_BROADCAST", 40);
                PublicClass.sendBroadcast(this, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 1 instead of 0, because the value is the notification progress maximum and the
     * divisor of the habit fraction.
     */
    public int playerDuration() {
        if (playerState()) {
            try {
                return player.getDuration();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return 1;
            }
        }
        return 1;
    }

    public boolean isBuffering() {return buffering;}

    public int getBufferPercent() {return bufferPercent;}

    public Uri getUri() {
        if (uri != null) {
            return uri;
        }
        return null;
    }

    /**
     * A track that ends naturally sets completed, which ends the notification loop, and broadcasts
     * COMPLETED with code 10. The service itself keeps running.
     */
    private MediaPlayer.OnCompletionListener playerComplete = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.i(LOG_TAG, "Completing song!!!");
            Log.i(LOG_TAG, "player position is: " + mp.getCurrentPosition() +
                    ", and duration is: " + mp.getDuration() + "!!!");
            completed = true;
            Intent intent = new Intent("com.dorrito.reverb.action.COMPLETED");
            intent.putExtra("SERVICE_BROADCAST", 10);
            PublicClass.sendBroadcast(MusicService.this, intent);
        }
    };

    /**
     * Latest buffered percentage from bufferUpdate, 0 until the first update; getBufferPercent
     * exposes it.
     */
    private int bufferPercent = 0;
    // a listener for checking buffered data available before streaming.
    private MediaPlayer.OnBufferingUpdateListener bufferUpdate =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    // percent is the percentage of the stream buffered, 0 to 100.
                    bufferPercent = percent;
                    Log.i(LOG_TAG, "mediaPlayer buffer percentage : " + percent + "!!!");
                }
            };

    /**
     * True between a BUFFERING_START and a BUFFERING_END info event; isBuffering exposes it.
     */
    private boolean buffering = false;
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        /**
         * @param mp the MediaPlayer the info pertains to.
         * @param what the type of info or warning.
         * <ul>
         * <li>{@link MediaPlayer#MEDIA_INFO_UNKNOWN}
         * <li>{@link MediaPlayer#MEDIA_INFO_VIDEO_RENDERING_START}
         * <li>{@link MediaPlayer#MEDIA_INFO_BUFFERING_START}
         * <li>{@link MediaPlayer#MEDIA_INFO_BUFFERING_END}
         * <li>{@link MediaPlayer#MEDIA_INFO_BAD_INTERLEAVING}
         * <li>{@link MediaPlayer#MEDIA_INFO_NOT_SEEKABLE}
         * <li>{@link MediaPlayer#MEDIA_INFO_METADATA_UPDATE}
         * </ul>
         * @param extra an extra code, specific to the info. Typically
         * implementation dependant.
         * @return True if the method handled the info, false if it didn't.
         * Returning false, or not having an OnErrorListener at all, will
         * cause the info to be discarded.
         */
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                buffering = true;
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                buffering = false;
            }
            Log.i(LOG_TAG, "MediaPlayer info: what = " + what +
                    "; extra = " + extra);
            // Returns false for every event; the only effect beyond logging is the buffering flag.
            return false;
        }
    };

    private AudioManager.OnAudioFocusChangeListener audioListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            try {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // A player paused by a transient loss is started again; one stopped by
                        // a permanent loss is prepared again, and onPrepared starts it.
                        if (player != null) {
                            // The completed flag was set by the loss that came before, so the
                            // notification loop is started again here.
                            if (prepared) player.start();
                            else player.prepareAsync();
                            completed = false;
                            startNotification();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        // A permanent loss stops the player and broadcasts code 40 through
                        // playerStop, and it clears prepared so that a later gain prepares the
                        // player again.
                        playerStop();
                        prepared = false;
                        notBackground();
                        completed = true;
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // A transient loss pauses playback, makes the notification dismissable and
                        // ends the refresh loop; a later gain restarts all three.
                        player.pause();
                        notBackground();
                        completed = true;
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Ducking is ignored, so playback continues at full volume.
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(MusicService.this, e).storeException(MusicService.class.
                        getCanonicalName());
            }
        }
    };

    /**
     * Assigned in onCreate through ListeningHabitDatabase.setDbHelper.
     */
    private SQLiteOpenHelper dbHelper;
    // Method to store completed song meta data to local database.
    private void storeListeningHabit(Bundle bundle) {
        // Two bundle layouts are handled: "Local" true uses upper-case keys such as SONG_TITLE,
        // and otherwise capitalised keys such as Title are read.
        if (bundle != null) {
            if (bundle.getBoolean("Local")) {
                int year;
                try {
                    // A missing or non-numeric year also throws NumberFormatException, so it is
                    // stored as 1900.
                    year = Integer.valueOf(bundle.getString("RELEASE_YEAR"));
                } catch (NumberFormatException e) {year = 1900;}
                // The last values are the fraction listened, the span start and the span end. For
                // example, with lastTime 0, position 60000 and duration 240000 they are 0.25, 0
                // and 60000; without a prepared player they are 0.0, lastTime and lastTime.
                ListeningHabitDatabase.insertRow(dbHelper,
                        bundle.getString("SONG_TITLE"), bundle.getString("ARTIST"),
                        bundle.getString("FEATURE"), bundle.getString("GENRE"),
                        bundle.getString("ALBUM_TITLE"), year, new SimpleDateFormat(
                                "hh:mm:ss dd/MM/yyyy", Locale.getDefault()).format(
                                Calendar.getInstance().getTime()), player != null && getPrepared() ?
                                ((double) (player.getCurrentPosition() - lastTime) / playerDuration()) : 0.0,
                        lastTime, player != null && getPrepared() ?
                                player.getCurrentPosition() : lastTime);
            } else {
                String artist = bundle.getString("Artist");
                // The feature text is taken from the first "feat." to the end: "A feat. B" gives
                // "feat. B". When "feat." is absent or at index 0 the result is an empty string,
                // and a null artist gives null.
                String splitArtist = artist != null ? artist.substring(
                        artist.indexOf("feat.") > 0 ? artist.indexOf("feat.") :
                                artist.length()) : null;
                int year;
                try {
                    year = Integer.valueOf(bundle.getString("Year"));
                } catch (NumberFormatException e) {year = 1900;}
                ListeningHabitDatabase.insertRow(dbHelper,
                        bundle.getString("Title"), artist, splitArtist,
                        bundle.getString("Genre"), bundle.getString("Album"), year,
                        new SimpleDateFormat("hh:mm:ss dd/MM/yyyy", Locale.getDefault()).
                                format(Calendar.getInstance().getTime()), player != null &&
                                getPrepared() ?
                                ((double) (player.getCurrentPosition() - lastTime) / playerDuration()) : 0.0,
                        lastTime, player != null && getPrepared() ?
                                player.getCurrentPosition() : lastTime);
            }
        } else {Log.i(LOG_TAG, "Listening store bundle was null");}
    }

    /**
     * Each call spawns a new thread that builds the notification from the latest start intent and
     * then keeps it current.
     */
    private void startNotification() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                notification = buildNotification(context, intent);
                playingThread = Thread.currentThread();
                Log.i(LOG_TAG, "Thread for MediaPlayer is named: [" +
                        Thread.currentThread().getName() + "]!!!");
                // Public visibility shows the full notification on the lock screen.
                if (MusicService.BUILD > 21) {
                    notification.visibility = Notification.VISIBILITY_PUBLIC;
                }
                Log.i(LOG_TAG, "notification layout: [" + getResources().getLayout(
                        notification.contentView.getLayoutId()).toString() + "]");
                // Below API 16 there is no expanded view, so the notification is posted once in
                // the foreground without a refresh loop.
                if (BUILD < 16) {notForeground();} else {
                    boolean running = true;
                    while (running & notification != null) {
                        // running is taken from completed before the body runs, so one last
                        // refresh happens after completed turns true, and then the loop exits.
                        running = !completed;
                        try {
                            // The bar's maximum is the duration and its value the position: for
                            // example, 45000 of 180000 fills a quarter.
                            notification.bigContentView.setProgressBar(R.id.not_progress,
                                    playerDuration(), playerGetProgress(), false);
                            // Playing shows the pause icon and keeps the service in the
                            // foreground. Otherwise the play icon is shown and the notification
                            // becomes dismissable. Both branches call startForeground, which
                            // reposts the notification, so the view changes become visible.
                            if (getPlayState()) {
                                notification.bigContentView.setImageViewResource(R.id.not_play_pause,
                                        R.drawable.play_pause);
                                notForeground();
                            } else {
                                notification.bigContentView.setImageViewResource(R.id.not_play_pause,
                                        R.drawable.play_play);
                                notBackground();
                            }
                            Thread.sleep(500);
                        } catch (Exception e) {
                            Log.i(LOG_TAG, "Problem streaming notification!!!");
                            new ReverbException(MusicService.this, e).storeException(MusicService.class.
                                    getCanonicalName());
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.start();
    }

    private void notForeground() {
        if (notification != null) {
            // The flags are set after posting, so they take effect the next time the loop posts
            // this notification.
            startForeground(notificationId, notification);
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE |
                    Notification.FLAG_NO_CLEAR;
            isForeground = true;
        }
    }

    private void notBackground() {
        if (notification != null) {
            // Posting first pushes the current content. stopForeground(false) then drops
            // foreground state but leaves the notification shown, and the cleared flags make it
            // removable.
            startForeground(notificationId, notification);
            stopForeground(false);
            notification.flags = 0;
            isForeground = false;
        }
    }

    /**
     * Builds the collapsed layout, which shows only the title, or the expanded one, which shows
     * art, title, artist and three buttons; any other id yields null. The app_code_name string is
     * used as the RemoteViews package name. Next and previous use one-shot intents, while
     * play/pause replaces its earlier intent on every build.
     */
    private RemoteViews remoteViews(int id, String title, Bitmap albumArt, String artist) {
        RemoteViews mainView = null;
        switch (id) {
            case R.layout.not_expanded_layout:
                mainView = new RemoteViews(getString(R.string.app_code_name),
                        R.layout.not_expanded_layout);
                mainView.setImageViewBitmap(R.id.exp_art, albumArt);
                mainView.setTextViewText(R.id.exp_title, title);
                mainView.setTextViewText(R.id.exp_artist, artist);
                mainView.setOnClickPendingIntent(R.id.not_next,
                        PendingIntent.getBroadcast(context, 20, next,
                                PendingIntent.FLAG_ONE_SHOT));
                mainView.setOnClickPendingIntent(R.id.not_prev,
                        PendingIntent.getBroadcast(context, 30,
                                previous, PendingIntent.FLAG_ONE_SHOT));
                mainView.setOnClickPendingIntent(R.id.not_play_pause,
                        PendingIntent.getBroadcast(context, 40,
                                play, PendingIntent.FLAG_CANCEL_CURRENT));
                break;
            case R.layout.my_notification_layout:
                mainView = new RemoteViews(getString(R.string.app_code_name),
                        R.layout.my_notification_layout);
                mainView.setTextViewText(R.id.not_title, title);
                break;
        }
        return mainView;
    }

    @TargetApi(26)
    private String getNotificationChannel() {
        // From API 26 the channel id and its name are both the channel_music_service string.
        // Creating a channel whose id already exists does not duplicate it, so calling this on
        // every build is harmless. On older versions NotificationCompat ignores the placeholder id
        // returned below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_music_service);
            NotificationChannel notificationChannel = new NotificationChannel(
                    name.toString(), name, NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(notificationChannel);
            return name.toString();
        } else {
            return "NULL CHANNEL";
        }
    }

    private Notification buildNotification(final Context context, Intent intent) {
        // The compat builder only supplies an empty notification; the icon, views and content
        // intent are then set directly on its public fields.
        Notification notification = new NotificationCompat.Builder(context, getNotificationChannel()).build();
        Bundle bundle  = new Bundle();
        bundle.putParcelable("Intent", new Intent(context, MusicService.class));
        bundle.putInt("SongId", intent.getIntExtra("SongId", 0));
        final Uri uri = intent.getData();
        if (uri != null) {
            bundle.putString("Uri", uri.toString());
        }
        // Tapping the notification opens PlayerActivity with a bundle holding a service intent,
        // the SongId and the URI. FLAG_UPDATE_CURRENT with request code 0 replaces the extras of
        // the earlier pending intent.
        Intent dataPass = new Intent(context, PlayerActivity.class);
        dataPass.putExtra("Bundle", bundle);
        dataPass.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Default art, kept when the file is missing or the source is streamed.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.dark_album_art);
        if (uri != null) {
            if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
                // Online art is fetched off this thread and set on whichever notification the
                // service holds when the fetch finishes; it appears the next time the loop posts.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap onlineArt = PublicClass.getOnlineAlbumArt(uri, getResources());
                        if (MusicService.this.notification != null) {
                            MusicService.this.notification.bigContentView.setImageViewBitmap(R.id.exp_art, onlineArt);
                        }
                    }
                });thread.start();
            } else {
                // Local art is loaded only when the URI resolves to an existing file, using the
                // AlbumId extra (0 when absent).
                String path = PublicClass.UriRetriever.getPath(context, uri);
                if (path != null && new File(path).exists()) {
                    bitmap = PublicClass.getAlbumArt(path, intent.getIntExtra("AlbumId", 0),
                            getResources());
                }
            }
        }
        notification.icon = R.drawable.notification;
        notification.contentView = remoteViews(R.layout.my_notification_layout,
                intent.getStringExtra("Title"), null, null);
        if (BUILD >= 16) {
            notification.bigContentView = remoteViews(R.layout.not_expanded_layout,
                    intent.getStringExtra("Title"), bitmap, intent.getStringExtra("Artist"));
        }
        notification.contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, dataPass, PendingIntent.FLAG_UPDATE_CURRENT);
        return notification;
    }
}
