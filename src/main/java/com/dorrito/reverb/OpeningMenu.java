/*
 * Runs the home menu: three icons each open or close a three-entry submenu, and an entry starts
 * the Activity class stored in a matching slot field. onStart refills those slots with
 * UnRegisteredUser or the real screens, depending on whether a registered name is set, and then
 * runs the suggestion-prompt timing and job scheduling. On a first opening, a background thread
 * may move on to the player or news screen after seven seconds. onStop marks that the first
 * opening is over, and onDestroy deletes temporary folders and the stream database.
 */
package com.dorrito.reverb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.transition.AutoTransition;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.Date;

public class OpeningMenu extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = "OpeningMenu";
    /**
     * Indexed 0 player, 1 social, 2 produce, as set in initialize. True while that section's
     * submenu is attached as child 1 of its parent layout.
     */
    private boolean[] expanded = new boolean[3];
    private LinearLayout parentPlayer, parentSocial, parentProduce;
    private ImageView mSocial;
    private ImageView mProduce;
    private ImageView mPlayer;
    private SQLiteOpenHelper musicDBHelper;
    private LayoutInflater inflater;
    /**
     * Instances used only for their runtime class and, in unregisteredMessage, for identity and
     * type checks. A slot still null when its entry is tapped sends subMenuClick into its
     * NullPointerException handler instead of starting anything.
     */
    private Activity tMedia_Player, tRadio, tDiscover_Music,
            tProduce_raw, tProduce_instrument, tProduced_list,
            tChat_Room, tNews_and_Events, tShare_produce;
    /**
     * One listener serves all three icons, so initialize overwrites these fields on every click
     * before anything reads them.
     */
    private View.OnClickListener menuClick = new View.OnClickListener() {
        private LinearLayout parent;
        private int index, icon1, icon2, icon3;
        private String label1, label2, label3;
        @Override
        public void onClick(View view) {
            initialize(view);
            if (expanded[index]) {
                ((ViewGroup)view.getParent()).removeViewAt(1);
                expanded[index] = false;
            }
            else {
                ViewGroup subMenu;
                // With attachToRoot true, inflate returns the parent itself, not the new layout.
                // Child 1 of that parent is therefore the side_menu just appended after the icon.
                subMenu = (ViewGroup) getLayoutInflater().inflate(R.layout.side_menu, parent, true);
                subMenu = (ViewGroup) subMenu.getChildAt(1);
                TextView child1 = (TextView) subMenu.getChildAt(0),
                        child2 = (TextView) subMenu.getChildAt(1),
                        child3 = (TextView) subMenu.getChildAt(2);
                child1.setCompoundDrawablesWithIntrinsicBounds(icon1, 0, 0, 0);
                child1.setText(label1);
                child1.setOnClickListener(subMenuClick);
                child2.setCompoundDrawablesWithIntrinsicBounds(icon2, 0, 0, 0);
                child2.setText(label2);
                child2.setOnClickListener(subMenuClick);
                child3.setCompoundDrawablesWithIntrinsicBounds(icon3, 0, 0, 0);
                child3.setText(label3);
                child3.setOnClickListener(subMenuClick);
                expanded[index] = true;
            }
            // Runs after both opening and closing, so either change is animated.
            trans();
        }

        // A view that is none of the three icons leaves the values from the previous click in
        // place.
        private void initialize (View view) {
            if (view == mPlayer) {
                index = 0;
                parent = parentPlayer;
                label1 = getResources().getString(R.string.media_player);
                label2 = getResources().getString(R.string.radio);
                label3 = getResources().getString(R.string.discover_music);
                icon1 = R.mipmap.media_player;
                icon2 = R.mipmap.radio_icon;
                icon3 = R.mipmap.discover_icon;
            }
            else if (view == mSocial) {
                index = 1;
                parent = parentSocial;
                label1 = getResources().getString(R.string.chat_room);
                label2 = getResources().getString(R.string.news);
                label3 = getResources().getString(R.string.share);
                icon1 = R.mipmap.chat_icon;
                icon2 = R.mipmap.news_icon;
                icon3 = R.mipmap.share_icon;
            }
            else if (view == mProduce) {
                index = 2;
                parent = parentProduce;
                label1 = getResources().getString(R.string.produce_raw);
                label2 = getResources().getString(R.string.produce_inst);
                label3 = getResources().getString(R.string.produce_list);
                icon1 = R.mipmap.digit_icon;
                icon2 = R.mipmap.instrument_icon;
                icon3 = R.mipmap.list_icon;
            }
        }

        private void trans () {
            // Scenes and TransitionManager need KitKat, so earlier releases change the layout
            // without animation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
            Scene scene;
            ViewGroup rootContainer = findViewById(R.id.layout);
            ViewGroup emptyContainer = findViewById(R.id.trans_root);
            // The cast picks the Scene constructor taking a View, which exists from Lollipop.
            // Older releases use the ViewGroup overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) scene = new Scene(rootContainer, (View) emptyContainer);
            else scene = new Scene(rootContainer, emptyContainer);
            TransitionManager.go(scene, new AutoTransition());
        }
    };
    private View.OnClickListener subMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Walks up three levels: the entry's row container, then the side_menu root, then the
            // section layout whose position in its container gives the section.
            ViewGroup parent = (ViewGroup) view.getParent(), parentsParent = (ViewGroup) parent.getParent()
                    , grandParent = (ViewGroup) parentsParent.getParent();
            // The entry is 0-2 and the section is its position in the container. mGetActivity
            // expects the sections at positions 1-3.
            int entry = parent.indexOfChild(view), section = grandParent.indexOfChild(parentsParent);
            Class<?> target;
            try {
                // Only the runtime class is used, so the stored instance never runs as an activity
                // itself.
                target = mGetActivity(entry, section).getClass();
                Intent intent = new Intent(getApplicationContext(), target);
                // The extra is null for registered users and for slots with no label.
                intent.putExtra("UNREGISTERED_USER", unregisteredMessage(mGetActivity(entry, section)));
                startActivity(intent);
            }
            catch (NullPointerException e) {
                Log.i(LOG_TAG, "entry = " + entry + "; section = " + section);
                new ReverbException(view.getContext(), e).storeException(LOG_TAG);
            }
        }

        // Maps a section and entry to a slot; for example, section 2, entry 1 gives
        // tNews_and_Events. Any other pair returns this activity, so the intent reopens
        // OpeningMenu.
        private Activity mGetActivity(int entry, int section) {
            switch (section) {
                case 1:
                    switch (entry) {
                        case 0:
                            return tMedia_Player;
                        case 1:
                            return tRadio;
                        case 2:
                            return tDiscover_Music;
                    }
                    break;
                case 2:
                    switch (entry) {
                        case 0:
                            return tChat_Room;
                        case 1:
                            return tNews_and_Events;
                        case 2:
                            return tShare_produce;
                    }
                    break;
                case 3:
                    switch (entry) {
                        case 0:
                            return tProduce_raw;
                        case 1:
                            return tProduce_instrument;
                        case 2:
                            return tProduced_list;
                    }
                    break;
            }
            return OpeningMenu.this;
        }

        private String unregisteredMessage(Activity activity) {
            // Activity does not override equals, so these are identity tests. They tell the five
            // UnRegisteredUser instances apart because onStart creates a separate one per slot;
            // for example, an unregistered tChat_Room gives "Chat".
            boolean isSlot = activity.equals(tRadio), unregistered = activity instanceof UnRegisteredUser;
            if (isSlot & unregistered)
                return "Radio";

            isSlot = activity.equals(tDiscover_Music);
            if (isSlot & unregistered)
                return "Posts";

            isSlot = activity.equals(tChat_Room);
            if (isSlot & unregistered)
                return "Chat";

            isSlot = activity.equals(tNews_and_Events);
            if (isSlot & unregistered)
                return "Create News";

            isSlot = activity.equals(tShare_produce);
            if (isSlot & unregistered)
                return "Media Works";

            return null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening_menu);
        PublicClass.openingMenu = true;
        inflater = getLayoutInflater();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        parentPlayer = findViewById(R.id.parent_player);
        parentProduce = findViewById(R.id.parent_produce);
        parentSocial = findViewById(R.id.parent_social);

        mPlayer = findViewById(R.id.main_player);
        mSocial = findViewById(R.id.main_social);
        mProduce = findViewById(R.id.main_produce);

        Log.i(LOG_TAG, "register="+ PublicClass.RegisteredName);
        // Created once here, whereas the other slots are rebuilt in every onStart so they follow
        // the current registered name.
        tMedia_Player = new MainActivity();

        mPlayer.setOnClickListener(menuClick);
        mSocial.setOnClickListener(menuClick);
        mProduce.setOnClickListener(menuClick);

        expanded[0] = false;
        expanded[1] = false;
        expanded[2] = false;

        // First_Opening stays false until the first onStop, so only the first launch waits. After
        // seven seconds off the UI thread, it picks MainActivity if the music database has rows,
        // else News_Events if the connection test passes, else nothing.
        if (!(PublicClass.getLocalBoolean(this, "First_Opening"))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Class target;
                    try {
                        Thread.sleep(7000);
                        musicDBHelper = MusicDatabase.setDbHelper(OpeningMenu.this);
                        if (MusicDatabase.dataCount(musicDBHelper) > 0)
                            target = MainActivity.class;
                        else if (ServerHandler.connectionTest())
                            target = News_Events.class;
                        else target = null;
                        if (target != null)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread: if the user left during the
                                    // wait, onStop has set the flag and no screen is started.
                                    if (!(PublicClass.getLocalBoolean(OpeningMenu.this, "First_Opening"))) {
                                        Intent mainIntent = new Intent(OpeningMenu.this, target);
                                        startActivity(mainIntent);
                                    }
                                }
                            });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        return super.onOptionsItemSelected(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        PublicClass.appConnectionConfig(this);
        // A null or empty name counts as unregistered, so every slot except the media player
        // becomes UnRegisteredUser.
        if (PublicClass.RegisteredName == null || PublicClass.RegisteredName.isEmpty()) {
            tRadio = new UnRegisteredUser();
            tDiscover_Music = new UnRegisteredUser();
            tChat_Room = new UnRegisteredUser();
            tNews_and_Events = new UnRegisteredUser();
            tShare_produce = new UnRegisteredUser();
        }
        else {
            tRadio = new PlaylistChannels();
            tDiscover_Music = new News_Events();
            tChat_Room = new ChatSessions();

            tNews_and_Events = new CreateNews();
            tShare_produce = new CreatePlaylist();
        }
        PublicClass.initializeDirectories(this);
        PublicClass.checkLocalValues(this);
        checkUsage();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            jobber();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set on every stop, which ends both the first-opening redirect and any pending one.
        PublicClass.setLocalBoolean(this, "First_Opening", true);
    }

    @Override
    public void onDestroy() {
        if (PublicClass.IsExternalStorageWritable()) {
            Log.i(LOG_TAG, "Storage is writable");
            // The Tunes folder is named after the app code-name string, while Temp below uses the
            // package name.
            File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getResources().getString(R.string.app_code_name) + "/Tunes");
            boolean directoryTest = deleteRecursive(file);
            if (directoryTest)
                Log.i(LOG_TAG, "Delete of Play Sound folder successful");
            else Log.i(LOG_TAG, "Delete of Play Sound folder unsuccessful");
            file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/Temp");
            directoryTest = deleteRecursive(file);
            if (directoryTest)
                Log.i(LOG_TAG, "Delete of temp folder successful");
            else Log.i(LOG_TAG, "Delete of temp folder unsuccessful");
        }
        else Log.i(LOG_TAG, "Storage not writable");

        if (StreamDatabase.deleteDatabase(this))
            Log.i(LOG_TAG, "StreamDatabase successfully deleted!!!");
        super.onDestroy();
    }

    public static Intent intentExit() {
        // Returns an intent that shows the home screen. NEW_TASK is set so it can be started from
        // a context outside an activity task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private boolean deleteRecursive(File dir) {
        // A directory is emptied, then deleted; a file is deleted directly. A path that does not
        // exist is neither, so nothing is deleted and false is returned. The single "|" evaluates
        // isFile even when the directory branch is true.
        return ((dir.isDirectory() && emptyDirectory(dir)) | dir.isFile()) && dir.delete();
    }

    /**
     * Child results are ignored and true is always returned. If any child survives, the later
     * delete of the directory returns false.
     */
    private boolean emptyDirectory(File dir) {
        if (dir.isDirectory()) {
            File[] contents = dir.listFiles();
            for (File content : contents)
                deleteRecursive(content);
        }
        return true;
    }

    public void mExit(View view) {
        finish();
    }

    public void mSettings (View view) {
        startActivity(new Intent(this, Settings.class));
    }

    /**
     * "Ask_Suggestion" holds the epoch millisecond of the next prompt, or -1 for never. When it is
     * absent, the prompt is scheduled 259200000 ms (three days) ahead. Once a positive stored time
     * has passed, the prompt opens. The ratio of "Rest_Usage" to whole minutes since the last ask,
     * or since install, chooses the message: 30 over 1000 minutes is 0.03, above 0.02, so the good
     * message is shown. Zero elapsed minutes selects the bad message. Parse or package lookup
     * failures are caught and printed.
     */
    private void checkUsage() {
        String l_dialogTime;
        long currentTime = new Date().getTime();
        Log.i(LOG_TAG, "Actual time="+currentTime);
        try {
            l_dialogTime = PublicClass.getLocalString(this, "Ask_Suggestion");
            boolean neverAskAgain = l_dialogTime == null;
            if (neverAskAgain)
                PublicClass.setLocalString(this, "Ask_Suggestion", String.valueOf(currentTime + 259200000));
            else {
                // The -1 written by "never again" fails the greater-than-zero test, so the prompt
                // never returns.
                neverAskAgain = (Long.valueOf(l_dialogTime) > 0) & (currentTime > (Long.valueOf(l_dialogTime)));
                if (neverAskAgain) {
                    int elapsedMinutes, userTime = PublicClass.getIntFromLocal(this, "Rest_Usage");
                    String lastAsked = PublicClass.getLocalString(this, "Last_Asked");
                    long elapsed;
                    if (lastAsked != null)
                        elapsed = (currentTime - Long.valueOf(lastAsked));
                    else
                        elapsed = (currentTime - getPackageManager().getPackageInfo(getPackageName(), 1).firstInstallTime);
                    elapsedMinutes = (int) (elapsed / 60000);
                    neverAskAgain = elapsedMinutes > 0 && ((float)userTime / elapsedMinutes) > 0.02;
                    openSuggestion(neverAskAgain);
                    Log.i(LOG_TAG, "Time to ask suggestion next="+l_dialogTime);
                    Log.i(LOG_TAG, "Usage Time="+userTime+"; install Time="+elapsedMinutes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remind-later pushes the next prompt three days ahead and never-again stores -1. Every button
     * marks the dialog as answered, so SuggestionDialog.onStop does not reschedule it as an
     * unanswered close.
     */
    private void openSuggestion(boolean isGood) {
        final SuggestionDialog sDialog = SuggestionDialog.instantiate();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int message = (isGood) ? R.string.good_suggestion : R.string.bad_suggestion;

        builder.setMessage(getString(message))
                .setPositiveButton(R.string.title_activity_suggestion, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(OpeningMenu.this, Suggestions.class));
                        sDialog.setInteraction(true);
                    }
                })
                .setNeutralButton(R.string.remind_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PublicClass.setLocalString(OpeningMenu.this, "Ask_Suggestion", String.valueOf(new Date().getTime() + 259200000));
                        sDialog.setInteraction(true);
                    }
                })
                .setNegativeButton(R.string.never_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PublicClass.setLocalString(OpeningMenu.this, "Ask_Suggestion", String.valueOf(-1));
                        sDialog.setInteraction(true);
                    }
                });
        try {
            sDialog.setArgument(builder);
            sDialog.show(getSupportFragmentManager(), null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void jobber () {
        // Scheduling an id that is already pending replaces that job, so the sync job takes the next id.
        int chatJobId = 424649;
        // Both jobs require only some network connection.
        JobInfo.Builder chatJobBuilder = new JobInfo.Builder(chatJobId, new ComponentName(this, JobChatUpdater.class));
        JobInfo.Builder syncJobBuilder = new JobInfo.Builder(chatJobId + 1, new ComponentName(this, JobSyncHabitOnline.class));
        JobInfo chatJob = chatJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        JobInfo syncJob = syncJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        boolean result = jobScheduler != null;
        // The chat job is scheduled only when the scheduler exists and neither updater reports it
        // has started. The sync job also requires the "Sync Permission State" flag.
        result &= !ChatUpdater.started & !JobChatUpdater.started;
        if (result)
            jobScheduler.schedule(chatJob);
        result = jobScheduler != null;
        result &= !SyncHabitOnline.started & !JobSyncHabitOnline.started;
        result &= PublicClass.getLocalBoolean(this, "Sync Permission State");
        if (result)
            jobScheduler.schedule(syncJob);
    }

    /**
     * Wraps the AlertDialog builder from openSuggestion. The static instance is the one most
     * recently made by instantiate, which also resets interacted.
     */
    public static class SuggestionDialog extends PublicClass.ReverbDialog {
        private static SuggestionDialog instance;
        private boolean interacted;

        public SuggestionDialog () {
            // Empty constructor required
        }

        public static SuggestionDialog instantiate() {
            instance = new SuggestionDialog();
            instance.interacted = false;
            return instance;
        }

        public void setInteraction(boolean interaction) {
            interacted = interaction;
        }

        @Override
        public void setArgument(AlertDialog.Builder builder) {
            // Writes to the static instance rather than to this object. The builder reaches the
            // shown dialog only when that dialog came from the latest instantiate call.
            instance.builder = builder;
        }

        @Override
        public void onStop() {
            super.onStop();
            try {
                long currentTime = new Date().getTime();
                // Every close records the time as "Last_Asked", which checkUsage measures elapsed
                // minutes from.
                PublicClass.setLocalString(getActivity(), "Last_Asked", String.valueOf(currentTime));
                PublicClass.addIntToLocal(getActivity(), "Rest_Usage", 0);
                // Closed without pressing a button, the dialog is asked again three days later.
                if (!interacted)
                    PublicClass.setLocalString(getActivity(), "Ask_Suggestion", String.valueOf(currentTime + 259200000));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
