/*
 * Shows the user's chats in a two-page pager tied to action-bar tabs: page 0 lists local sessions
 * from XML files in external storage and ChatSessionDatabase, and page 1 pages through the
 * server's client list, cached in a StreamDatabase table, fetching missing avatars on a looper
 * thread. Tapping a client opens a local chat at once while a worker thread registers it on the
 * server. The static reacquaint and syncSequence run server sync on a worker thread and block the
 * caller until it ends. The static dbHelper, set in onCreate, and chatSessions, set by page 0, are
 * shared with the static helpers and the INVALIDATE_LIST receiver.
 */
package com.dorrito.reverb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Drawer activity that hosts the pager. The session list reads files and images under external
 * storage, and this activity asks for READ_EXTERNAL_STORAGE on each resume until it is granted.
 */
public class ChatSessions extends ReverbActivities.ReverbDrawerActivity {

    /**
     * Resolves to the simple class name. It serves as the log tag, as the activity name in
     * AppUsageDatabase rows and as the table name the client list uses in StreamDatabase, so
     * renaming the class changes which table is created, restored and deleted.
     */
    private static final String LOG_TAG = ChatSessions.class.getSimpleName();

    private ViewPager chatPager;

    /**
     * Page count for ChatPagerAdapter. Positions 0 and 1 become each PublicFragment's mNum and
     * match the tab tags set in actionBarSet.
     */
    private static final int NUM_ITEMS = 2;
    /**
     * Rows asked from the server per client page. The offset sent with it is the number of rows
     * already stored, so pages follow each other; for example, 40 stored rows give offset 40 and
     * num 20.
     */
    private static final int LOAD_NUM = 20;

    private Handler mainHandler = new Handler();

    /**
     * Shared by the static helpers: getSessionsAdapter, its view binder and createTempSession read
     * this field rather than a parameter, so they need onCreate to have run in this process first.
     */
    public static SQLiteOpenHelper dbHelper;
    /**
     * Created in onCreate but registered only from onStart to onStop.
     */
    private InvalidateReceiver invReceiver;

    private static boolean entered=false;
    private static boolean fileCreated = false;

    /**
     * Set by page 0 in onCreateView and read by its onStart and by InvalidateReceiver; it stays
     * null until page 0 has built its view.
     */
    public static ListView chatSessions;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_READ_STORAGE = 47;
    /**
     * Denials seen by this instance. The third denial finishes the activity, and a grant calls
     * recreate, which starts a new instance with the count back at 0.
     */
    private int readPermissionRejectCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);
        onDrawerCreate(R.layout.activity_chat_sessions);

        invReceiver = new InvalidateReceiver();
        // Assigned in onCreate, before any page reaches onStart, where page 0 builds its list
        // through getSessionsAdapter, which reads this helper.
        dbHelper = ChatSessionDatabase.setDbHelper(getApplicationContext());

        chatPager = (ViewPager)findViewById(R.id.chat_pager);
        // Pages come from ChatPagerAdapter, and starting on page 0 shows the local sessions first.
        chatPager.setAdapter(new ChatPagerAdapter(getSupportFragmentManager()));
        chatPager.setCurrentItem(0, true);

        // Runs after the pager is set up because the tab and page listeners it installs both drive
        // chatPager.
        actionBarSet();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu through the drawer base class, then drops action_helper from it; the
        // base result is returned unchanged.
        boolean superbln = onDrawerCreateOptionsMenu(menu, R.menu.menu_chat_sessions);
        menu.removeItem(R.id.action_helper);
        return superbln;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens only while started. Invalidations sent while stopped are not received, but page
        // 0 rebuilds its list in its own onStart anyway.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                invReceiver,
                new IntentFilter("com.dorrito.reverb.action.INVALIDATE_LIST")
        );
        // Logs a Started usage row keyed by the registered name, or by appId when no name is set;
        // onStop writes the matching Stopped row.
        AppUsageDatabase.insertRow(
                AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName!=null && PublicClass.RegisteredName.length()>0?PublicClass.RegisteredName:PublicClass.appId,
                LOG_TAG,
                null,
                "Started",
                null
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(invReceiver);
        AppUsageDatabase.insertRow(
                AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName!=null && PublicClass.RegisteredName.length()>0?PublicClass.RegisteredName:PublicClass.appId,
                LOG_TAG,
                null,
                "Stopped",
                null
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Set permissions
        if (ContextCompat.checkSelfPermission(ChatSessions.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is used only after this instance has seen a denial and the
            // system also reports a rationale; & evaluates both operands. Otherwise the permission
            // is requested straight away.
            if(readPermissionRejectCount>0 & ActivityCompat.shouldShowRequestPermissionRationale(ChatSessions.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionGetter();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        ChatSessions.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_READ_STORAGE
                );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer base class gets the first chance, for example the drawer toggle; items it
        // does not consume go to ChatMenu.
        if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return ChatMenu.getMenu(item, this, drawerToggle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is parallel to permissions, so the index of READ_EXTERNAL_STORAGE in this
        // list picks its result.
        List<String> permList = new ArrayList<>(Arrays.asList(permissions));
        if(requestCode == MY_PERMISSION_REQUEST_READ_STORAGE) {
            // An interrupted request gives empty arrays; it is no answer, and onResume asks again.
            if(grantResults.length == 0) return;

            if(grantResults[permList.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)] != PackageManager.PERMISSION_GRANTED) {
                readPermissionRejectCount = readPermissionRejectCount + 1;
                // Retries are allowed while fewer than three denials were counted: after the first
                // and second denial the rationale can be shown again, and the third ends the
                // activity.
                boolean retry = readPermissionRejectCount<3;

                // Without a system rationale, for example after a permanent denial, or without
                // retries left, the activity closes instead of asking again.
                if(ActivityCompat.shouldShowRequestPermissionRationale(ChatSessions.this, Manifest.permission.READ_EXTERNAL_STORAGE) & retry) {
                    permissionGetter();
                } else {
                    ChatSessions.this.finish();
                }
            } else {
                // After a grant the activity is recreated, so the pages are rebuilt with storage
                // access and the reject count starts over.
                recreate();
            }
        }
    }

    /**
     * Builds two tabs whose tags are the page positions, then links both directions: choosing a
     * tab moves the pager, and swiping the pager selects the matching tab. Without an action bar
     * neither link is made.
     */
    private void actionBarSet() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fT) {
                    // The tag set at addTab is an Integer, unboxed here to the page index.
                    chatPager.setCurrentItem((int)tab.getTag(), true);
                }
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fT) {}
                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fT) {}
            };
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.friend)).setTabListener(tabListener).setTag(0));
            actionBar.addTab(actionBar.newTab().setText(getString(R.string.clients)).setTabListener(tabListener).setTag(1));
            chatPager.setOnPageChangeListener(
                    new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            // Selecting the tab calls onTabSelected, which moves the pager to the
                            // page it is already on.
                            actionBar.setSelectedNavigationItem(position);
                        }
                    }
            );
        }
    }

    /**
     * Shows the rationale. OK repeats the request with the same code, so its answer still goes
     * through onRequestPermissionsResult, while Cancel only closes the dialog and leaves the next
     * request to onResume.
     */
    private void permissionGetter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatSessions.this);
        builder.setMessage(R.string.storage_permission_rational)
                .setTitle(R.string.permission_topic)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(
                                ChatSessions.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSION_REQUEST_READ_STORAGE
                        );
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        PublicClass.ReverbDialog dialog = PublicClass.ReverbDialog.instantiate(builder);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Supplies one PublicFragment per position. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only
     * the visible page reach the resumed state, and the other page stays started.
     */
    private class ChatPagerAdapter extends FragmentPagerAdapter {
        public ChatPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
        @Override
        public Fragment getItem(int position) {
            // The framework calls this only for pages it does not already hold, so the position
            // passed to newInstance stays that page's mNum.
            return PublicFragment.newInstance(position);
        }
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
    }

    /**
     * One fragment class serves both pages, switched on mNum: 0 shows the local session list, and
     * 1 shows the server client list with a footer that loads more rows as the end of the list
     * comes into view. Page 1 owns a looper thread for avatar downloads and a StreamDatabase table
     * named by LOG_TAG, which outlives the view while state is being saved.
     */
    public static class PublicFragment extends Fragment {
        private int mNum;
        private Activity activity;

        private ListView listView;
        private RelativeLayout footerLoader;
        private RelativeLayout root;
        /**
         * Looper thread whose handler runs imageLoader jobs one after another. It is started in
         * onCreateView and quit in onDestroy, on page 1 only.
         */
        private PublicClass.LoopingThread loaderThread;

        /**
         * Set when a server page came back short; the scroll listener then removes itself and
         * clears the footer.
         */
        private boolean loadEnd = false;
        /**
         * True while a load is running, and from creation until the first load finishes, so scroll
         * callbacks do not start a second load in the meantime.
         */
        private boolean blockLoad = true;
        /**
         * Ends the retry loop in loadClients once a page has been received; the scroll listener
         * clears it before each new load.
         */
        private boolean loadedList = false;
        /**
         * Set in onSaveInstanceState so that onDestroy keeps the table the saved StreamDatabase
         * points at.
         */
        private boolean savingState = false;

        private LayoutInflater inflater;
        /**
         * Client rows for page 1. It is written into the saved state bundle and read back in
         * onCreateView, and it stays null until the first page arrives or an existing table is
         * found.
         */
        private StreamDatabase streamDatabase;

        /**
         * Stores the page index in the arguments bundle, which the framework keeps across
         * recreation, so onCreate can read mNum back from it.
         */
        public static PublicFragment newInstance(int num) {
            PublicFragment f = new PublicFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);
            return f;
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Missing arguments fall back to page 0.
            mNum = getArguments() != null ? getArguments().getInt("num") : 0;

            if(getArguments()!=null) {
                Log.i(LOG_TAG, "ViewPager change arg="+getArguments().getInt("num"));
            } else {
                Log.i(LOG_TAG, "ViewPager change arg was NULL");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Kept for loadClients, which inflates the progress and reload footers later from
            // callbacks that have no inflater of their own.
            this.inflater = inflater;
            activity = getActivity();

            if (mNum == 0) {
                // Published through the static field so the activity's receiver can rebuild this
                // list; the adapter itself is attached in onStart.
                chatSessions = (ListView) inflater.inflate(R.layout.grouplist_layout, container, false);
                chatSessions.setOnItemClickListener(listSessionsClick);
                return chatSessions;
            } else if (mNum == 1) {
                // loading_layout becomes the root, and the client list layout is inflated into it;
                // online_playlist and footer_loader are found there.
                root = (RelativeLayout) inflater.inflate(R.layout.loading_layout, container, false);
                inflater.inflate(R.layout.activity_playlist_channels, root, true);
                listView = (ListView) root.findViewById(R.id.online_playlist);
                footerLoader = (RelativeLayout)root.findViewById(R.id.footer_loader);
                listView.setOnItemClickListener(addFriend);
                listView.setOnScrollListener(endListener);

                // The looper thread's handler must exist before any row binds, because the view
                // binder posts avatar jobs to loaderThread.mHandler. This wait runs on the main
                // thread and polls every 50 ms until the thread reports launched.
                loaderThread = new PublicClass.LoopingThread();
                loaderThread.start();
                while(!loaderThread.launched) {
                    try {
                        Thread.sleep(50);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                        ReverbException rE = new ReverbException(getContext(), e);
                        rE.storeException(getActivity().getClass().getCanonicalName());
                    }
                }

                if(savedInstanceState!=null) {
                    // On recreation the serialized StreamDatabase comes back. Its helper is
                    // reattached only when the database and the LOG_TAG table both exist, and if
                    // getDbHelper is still null the object is dropped so that loadClients starts
                    // over.
                    streamDatabase = (StreamDatabase)savedInstanceState.getSerializable("streamData");
                    if(streamDatabase!=null) {
                        Log.i(LOG_TAG, "streamDatabase was recovered to some extent!!!");
                        boolean dbHelperNull = (streamDatabase.getDbHelper()==null);
                        // Both operands of & are evaluated, and && then skips tableExists when
                        // either of them is false.
                        if (StreamDatabase.databaseExists(getContext()) & dbHelperNull && StreamDatabase.tableExists(getContext(), LOG_TAG)) {
                            Log.i(LOG_TAG, "Reconfiguring StreamDatabase helper!!!");
                            streamDatabase.setDbHelper(StreamDatabase.getDbHelper(getContext()));
                        }

                        if (streamDatabase.getDbHelper() == null) {
                            streamDatabase = null;
                        } else {
                            Log.i(LOG_TAG, "StreamDatabase helper is now not null!!!");
                            listView.setAdapter(getClientAdapter(streamDatabase));
                        }
                    }
                } else {
                    // A fresh start removes any table left behind, so the first page is fetched
                    // with offset 0.
                    StreamDatabase.deleteTable(getContext(), LOG_TAG);
                }

                // No adapter means nothing was restored, so the first page is fetched.
                if(listView.getAdapter()==null) {
                    Log.i(LOG_TAG, "Adapter was null!!!");
                    loadClients();
                }
                return root;
            }
            // Any page index other than 0 or 1 gets no view.
            return null;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Page 0 rebuilds its adapter on every start, so sessions added while the fragment was
            // stopped show up. & evaluates both operands, and the null check still guards the
            // call.
            if (mNum == 0 & chatSessions != null) {
                chatSessions.setAdapter(getSessionsAdapter(activity));
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Marks that the table must survive, because the bundle keeps the StreamDatabase that
            // refers to it.
            savingState = true;
            outState.putSerializable("streamData", streamDatabase);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onDestroy() {
            // Only page 1 has a looper thread and a table. The table is deleted unless
            // onSaveInstanceState ran first, as it does on a configuration change.
            if (mNum == 1) {
                loaderThread.looper.quit();
                if(!savingState) {
                    StreamDatabase.deleteTable(getContext(), LOG_TAG);
                }
            }
            super.onDestroy();
        }

        /**
         * Rows come from getSessionsAdapter: "Session" holds the XML File and "Name" holds the
         * member array. ChatRoom gets the file name including .xml and the members as a list.
         */
        private AdapterView.OnItemClickListener listSessionsClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, ChatRoom.class);

                String sessionFile = ((File)((HashMap)parent.getAdapter().getItem(position)).get("Session")).getName();
                String members[] = (String[])((HashMap)parent.getAdapter().getItem(position)).get("Name");

                intent.putExtra("Session_Name", sessionFile);
                intent.putExtra("Member_Names", new ArrayList<String>(Arrays.asList(members)));
                startActivity(intent);
            }
        };

        /**
         * Opens a chat with the tapped client on two paths at once. A worker thread creates the
         * session on the server, while the main thread saves the client's name and avatar locally
         * and opens ChatRoom without waiting for the server.
         */
        private AdapterView.OnItemClickListener addFriend = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Cursor cursor = (Cursor)parent.getAdapter().getItem(position);
                // Read now: image loads swap (and close) the adapter's cursor while the thread waits.
                final String email = cursor.getString(cursor.getColumnIndex("Email"));

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Random random = new Random();
                            if(ServerHandler.connectionTest()) {
                                // The admin is the registered user, the members are the client and
                                // the user, there is no topic, the type is 1, and the colour is
                                // random: alpha 50 to 199 and each channel 0 to 254. For example,
                                // draws of 0, 10, 20 and 30 give argb(50, 10, 20, 30).
                                ChatSessions.PublicFragment.newSession(
                                        PublicClass.RegisteredName,
                                        new String[] {email, PublicClass.RegisteredName},
                                        null,
                                        1,
                                        Color.argb(random.nextInt(150)+50, random.nextInt(255), random.nextInt(255), random.nextInt(255))
                                );
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            ReverbException rE = new ReverbException(PublicFragment.this.getContext(), e);
                            rE.storeException(PublicFragment.this.getActivity().getClass().getCanonicalName());
                        }
                    }
                });

                t.start();

                // A null or empty image blob gives no bitmap, and createTempSession then writes no
                // avatar file.
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("Image"));
                Bitmap bitmap = blob!=null&&blob.length>0 ? BitmapFactory.decodeByteArray(blob, 0, blob.length) : null;
                createTempSession(getActivity(), cursor.getString(cursor.getColumnIndex("Name")), cursor.getString(cursor.getColumnIndex("Email")), bitmap);
            }
        };

        /**
         * Drives paging. Once no load is running, each scroll callback does one of three things:
         * it retires itself when the server has no more rows, starts the next page when the last
         * item is visible, or clears the footer. For example, first 10 and visible 10 with total
         * 20 starts a load, since 10 + 10 reaches 20.
         */
        private AbsListView.OnScrollListener endListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(!blockLoad) {
                    if(loadEnd) {
                        // Removing the listener stops all further paging for this view.
                        view.setOnScrollListener(null);
                        footerLoader.removeAllViews();
                        Log.i(LOG_TAG, "Cleaning!");
                    } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        // Reset so that the loader's loop runs again for the next page.
                        loadedList = false;
                        loadClients();
                        Log.i(LOG_TAG, "Loading!");
                    } else {
                        footerLoader.removeAllViews();
                        Log.i(LOG_TAG, "nothing!");
                    }
                }
                Log.i(LOG_TAG, "Scrolling somehow!");
            }
        };

        /**
         * Create new session on the server
         * */
        public static void newSession(String admin, String mem[], @Nullable String topic, int type, int color) throws Exception {
            // Sends a multipart form with one Members[] field per member, so the server receives a
            // list; Topic is sent only when given, and the colour as a decimal int. The response
            // lines are only joined and logged, not checked, so a server-side failure raises
            // nothing here. Its only caller runs it on a worker thread.
            String serverURL = ServerHandler.server+"New_Add_Session.php";
            MultipartUtility multipart = new MultipartUtility(serverURL, ServerHandler.CHARSET);
            multipart.addFormField("Admin", admin);
            for(String x:mem) {
                multipart.addFormField("Members[]", x);
            }
            multipart.addFormField("Type", String.valueOf(type));
            if(topic!=null) {
                multipart.addFormField("Topic", topic);
            }
            multipart.addFormField("color", String.valueOf(color));
            List<String> result = multipart.finish();
            StringBuilder total = new StringBuilder();
            for(String x:result) {
                total.append(x).append("\n");
            }
            Log.i(LOG_TAG, "Add Session result:\n[" + total.toString() + "\n]");
        }

        /**
         * Builds the page 1 adapter over streamDatabase with a binder for the avatar view. A
         * stored blob that decodes is shown; otherwise the placeholder is shown and a job is
         * posted to the looper thread to download the image. Returning true for the image view
         * stops the default binding, and every other view returns false and gets the adapter's
         * default binding.
         */
        private PublicClass.ReverbSimpleAdapter getClientAdapter(final StreamDatabase streamDatabase) {
            Log.i(LOG_TAG, "Online list size="+streamDatabase.getCount());
            final PublicClass.ReverbSimpleAdapter cursorAdapter;
            int[] views = {R.id.chat_list_image, R.id.chat_list_name};
            String[] columns = {
                    "Image", "Name", "Email", "Image_Tries"
            };
            cursorAdapter = new PublicClass.ReverbSimpleAdapter(activity, streamDatabase, R.layout.chat_sessions_list, columns, views, null, 0);
            cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {
                    switch(view.getId()) {
                        case R.id.chat_list_image:
                            Log.i(LOG_TAG, "main cursor position= "+cursor.getPosition()+"!!!");
                            byte[] image = cursor.getBlob(columnIndex);
                            Bitmap bmp = null;
                            if(image!=null) {
                                bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                                if(bmp!=null) {
                                    ((ImageView)view).setImageBitmap(bmp);
                                }
                            }

                            if(bmp==null) {
                                ((ImageView)view).setImageResource(R.drawable.ic_person);
                                Log.i(LOG_TAG, "Email: "+cursor.getString(cursor.getColumnIndex("Email")));
                                // The job gets a separate cursor for just this row, looked up by
                                // email, because the adapter's own cursor moves on with each bind
                                // and may be replaced. imageLoader closes it.
                                final Cursor cEmail = streamDatabase.getContent(
                                        cursor.getColumnNames(),
                                        "Email",
                                        cursor.getString(cursor.getColumnIndex("Email"))
                                );
                                // Each bind of a row that still lacks an image posts another job;
                                // the Image_Tries cap in imageLoader limits downloads per row to
                                // three.
                                loaderThread.mHandler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        try {
                                            imageLoader(cEmail, streamDatabase, cursorAdapter);
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                            Context context = PublicFragment.this.getContext();
                                            if(context!=null) {
                                                ReverbException rE = new ReverbException(context, e);
                                                rE.storeException(PublicFragment.this.activity.getClass().getCanonicalName());
                                            }
                                        }
                                    }
                                });
                            }

                            return true;
                    }
                    return false;
                }
            });

            return cursorAdapter;
        }

        /**
         * Downloads one row's avatar on the looper thread, synchronized on the fragment. The
         * attempt count is read from the row once, and each attempt is written back before
         * decoding, so failures count across jobs. For example, a row at 1 gets at most two more
         * attempts here, and at 3 the loop is skipped and the cursor is just closed. A decoded
         * image is stored as the row's blob, and after the loop a fresh cursor replaces the
         * adapter's, which closes the old one.
         */
        private synchronized void imageLoader(final Cursor cursor, final StreamDatabase streamDatabase, final PublicClass.ReverbSimpleAdapter cursorAdapter) {
            Bitmap bmp = null;
            cursor.moveToFirst();

            final String COL_IMAGE_TRIES = "Image_Tries";
            byte[] profile_image;
            int tries = cursor.getInt(cursor.getColumnIndex(COL_IMAGE_TRIES));
            Log.i(LOG_TAG, "thread cursor position= " + cursor.getPosition() + "!!!");
            // The loop stops once the fragment is hidden, the connection test fails, a bitmap has
            // decoded or three attempts are recorded. & evaluates the later tests each time the
            // visibility test passes.
            while (isVisible() && ServerHandler.connectionTest() & bmp == null & tries < 3) {
                final String email = cursor.getString(cursor.getColumnIndex("Email"));
                profile_image = ServerHandler.getMemberImage(100, email);
                ++tries;
                streamDatabase.updateColumn(tries, COL_IMAGE_TRIES, "Email", email);
                Log.i(LOG_TAG, "columns contains tries: "+streamDatabase.getColumns().contains(COL_IMAGE_TRIES));
                Log.i(LOG_TAG,            "Downloaded image size= "+ (profile_image!=null?profile_image.length:"null")+
                        "\nwhere email= "+                            cursor.getString(cursor.getColumnIndex("Email"))+
                        "\nand tries1= "+                             cursor.getInt(cursor.getColumnIndex(COL_IMAGE_TRIES))+
                        "\nand tries2= "+                             tries);

                if (profile_image != null) {
                    bmp = BitmapFactory.decodeByteArray(profile_image, 0, profile_image.length);
                }

                if ((bmp != null) & activity != null) {
                    Log.i(LOG_TAG, "Valid image entry into database!!!");
                    streamDatabase.updateColumn(profile_image, "Image", "Email", email);

                    // Adapter changes are posted to the main thread, since this method runs on the
                    // looper thread.
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                cursorAdapter.notifyDataSetChanged();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            if (bmp != null & activity != null) {
                // Column names are taken from the job's cursor, so the new adapter cursor has the
                // same columns.
                final String[] filter = cursor.getColumnNames();
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            cursorAdapter.changeCursor(streamDatabase.getContent(filter));
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Closed on every path, including when no attempt was made.
            cursor.close();
        }

        /**
         * Fetches the next page of clients on a new thread while the footer shows a progress bar.
         * The first page creates the StreamDatabase and the adapter, and later pages go to the
         * adapter's updateData. A null result repeats the request while the connection test
         * passes. If no page arrives, the footer gets a reload button that calls this method
         * again.
         */
        private void loadClients() {
            // Blocks scroll-triggered loads until the worker clears the flag at the end of its
            // run.
            blockLoad = true;
            footerLoader.removeAllViews();
            RelativeLayout progressParent = (RelativeLayout) inflater.inflate(R.layout.progress_layout, footerLoader, false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressParent.getLayoutParams();
            params.height = PublicClass.displayParam(activity, 40);
            progressParent.setLayoutParams(params);
            footerLoader.addView(progressParent);
            Runnable loader = new Runnable() {
                public void run() {
                    try {
                        String offset, num;
                        // An existing LOG_TAG table is reopened, so the row count, and with it the
                        // offset, includes rows stored earlier.
                        if (StreamDatabase.databaseExists(getContext()) && StreamDatabase.tableExists(getContext(), LOG_TAG)) {
                            streamDatabase = new StreamDatabase(getContext());
                            streamDatabase.setTable(LOG_TAG);
                        }
                        while (ServerHandler.connectionTest() && !loadedList) {
                            offset = String.valueOf(streamDatabase != null ? streamDatabase.getCount() : 0);
                            num = String.valueOf(LOAD_NUM);
                            final ArrayList<HashMap<String, Object>> onlineFriends = ServerHandler.getAllClientList(offset, num);
                            if (onlineFriends != null && !onlineFriends.isEmpty()) {
                                // The page counts as the last when fewer than LOAD_NUM - 1 rows
                                // came back: 20 or 19 rows keep paging, and 18 or fewer end it.
                                loadEnd = onlineFriends.size()<LOAD_NUM-1;
                                HashMap<String, Object> me = null;
                                // Compares each entry's Email with the user's own address; the
                                // last matching entry is the one removed from the page.
                                for (HashMap<String, Object> hm : onlineFriends) {
                                    if (hm.get("Email").equals(PublicClass.RegisteredName)) {
                                        me = hm;
                                    }
                                }
                                if (me != null) onlineFriends.remove(me);
                                Log.i(LOG_TAG, "Number of loaded content= " + onlineFriends.size());
                                // Only the first page builds the database from its rows; later
                                // pages are passed to the adapter's updateData instead.
                                if (streamDatabase == null) {
                                    streamDatabase = new StreamDatabase(getContext(), onlineFriends, LOG_TAG);
                                }
                                // The list and the footer are touched only on the main thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(listView.getAdapter()!=null) {
                                            ((PublicClass.ReverbSimpleAdapter) listView.getAdapter()).updateData(onlineFriends);
                                        } else {
                                            listView.setAdapter(getClientAdapter(streamDatabase));
                                        }
                                        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                                        footerLoader.removeAllViews();
                                        Log.i(LOG_TAG, "size of streamDatabase: " + streamDatabase.getCount());
                                    }
                                });
                                // Marks the page as done right after posting, before the main
                                // thread has applied it.
                                loadedList = true;
                            } else if(onlineFriends != null) {
                                loadedList = true;
                            }
                        }
                        // Reached when the connection test fails before any page has arrived.
                        if(!loadedList) {
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    footerLoader.removeAllViews();
                                    RelativeLayout reloadButtonContainer = (RelativeLayout) inflater.inflate(R.layout.reload_online, footerLoader, false);
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)reloadButtonContainer.getLayoutParams();
                                    params.height = PublicClass.displayParam(activity, 40);
                                    reloadButtonContainer.setLayoutParams(params);
                                    footerLoader.addView(reloadButtonContainer);
                                    Log.i(LOG_TAG, "Setting reload layout");
                                    Button reloadButton = (Button)reloadButtonContainer.findViewById(R.id.reload_online);
                                    reloadButton.setOnClickListener(new View.OnClickListener(){
                                        @Override
                                        public void onClick(View v) {
                                            loadClients();
                                        }
                                    });
                                }
                            });
                        }
                        // Cleared at the end of the try block after either outcome, which lets
                        // scrolling start the next load.
                        blockLoad = false;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            Thread t = new Thread(loader);
            t.start();
        }
    }

    /**
     * Builds the page 0 adapter from each file in the app's chatSessions folder under external
     * storage, in whatever order File.listFiles returns them. Each row holds the first member's
     * avatar file (only when the member list is non-empty), the member array and the XML file. The
     * binder shows the avatar or a placeholder, the first member's friend name and a pending
     * marker.
     */
    public static SimpleAdapter getSessionsAdapter(final Context context) {
        ArrayList<HashMap<String, Object>> lastInfoList = new ArrayList<>();
        final File chatSessions = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/chatSessions");
        File images = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/images");

        if (chatSessions.exists()) {
            for (File xmlFile : chatSessions.listFiles()) {
                HashMap<String, Object> lastInfoTemp = new HashMap<>();
                // The session id is the file name without .xml; the same id keys
                // ChatSessionDatabase and ChatUpdater.sessions.
                String sessionId = xmlFile.getName().replace(".xml", "");

                String[] names = ChatSessionDatabase.getMembers(dbHelper, sessionId);
                // & evaluates both operands, so the right one repeats the null test before reading
                // length.
                if (names != null & (names!=null?names.length>0:false)) {
                    lastInfoTemp.put("Image", new File(images, names[0] + ".jpg"));
                }
                lastInfoTemp.put("Name", names);
                lastInfoTemp.put("Session", xmlFile);
                lastInfoList.add(lastInfoTemp);
            }
        }

        String[] from = new String[]{"Image", "Name", "Session"};
        int[] to = new int[]{R.id.chat_list_image, R.id.chat_list_name, R.id.chat_list_pending};

        final SimpleAdapter simpleAdapter = new SimpleAdapter(context, lastInfoList, R.layout.chat_main_sessions, from, to);

        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                switch (view.getId()) {
                    case R.id.chat_list_image:
                        // Rows without members have no Image entry and leave the view as it is. A
                        // file that is missing or does not decode shows the placeholder.
                        if (data instanceof File) {
                            File im = (File) data;
                            Bitmap bitmap = null;
                            if (im.exists()) {
                                bitmap = BitmapFactory.decodeFile(im.getPath());
                                if(bitmap != null) {
                                    ((ImageView) view).setImageBitmap(bitmap);
                                    return true;
                                }
                            }
                            ((ImageView) view).setImageResource(R.drawable.ic_person);
                        }
                        return true;
                    case R.id.chat_list_name:
                        if (data instanceof String[]) {
                            String names[] = (String[]) data;
                            // Only the first member's friend name is shown, even for sessions with
                            // more members.
                            String name = ChatSessionDatabase.getFriendName(dbHelper, names[0]);
                            ((TextView) view).setText(name);
                        }
                        return true;
                    case R.id.chat_list_pending:
                        Log.i(LOG_TAG, "main-list adapter pending 1");
                        if(data instanceof File) {
                            File sessionFile = (File)data;
                            String fileName = sessionFile.getName().replace(".xml", "");
                            // The chat_pending icon is set after the light bulb, so it wins when
                            // both apply. With neither, the view keeps its previous image.
                            if(ChatSessionDatabase.getNewState(dbHelper, fileName)) {
                                ((ImageView) view).setImageResource(R.drawable.light_bulb);
                            }
                            if(ChatUpdater.sessions.contains(fileName)) {
                                ((ImageView) view).setImageResource(R.drawable.chat_pending);
                            }
                        }
                        return true;
                }
                return false;
            }
        });

        return simpleAdapter;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, against the base plus a
     * separator. For base /d/images, /d/images/a.jpg is inside. /d/images/../a.jpg resolves to
     * /d/a.jpg and is not inside. /d/images2/a.jpg fails because of the separator, and the base
     * itself is not inside.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Refreshes each entry's friend name and an avatar from getMemberImage(session, 100), written
     * as a JPEG only to paths that stay inside the images folder. An entry is returned as verified
     * unless an exception was thrown for it, so offline entries, where both connection tests fail,
     * still count. A failing entry is stored as an exception and skipped.
     */
    private static List<String> updateAcquaintance(Context context, SQLiteOpenHelper dbHelper, List<String> sessions) {
        List<String> verifiedSessions = new ArrayList<>();
        for(String session:sessions){
            try {
                if(ServerHandler.connectionTest()) {
                    String name = ServerHandler.getUsername(session);
                    ChatSessionDatabase.setFriendName(dbHelper, session, name);
                }

                File imagesFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/images");
                File tempImage = new File(imagesFolder, session + ".jpg");
                //Image Download.
                if (ServerHandler.connectionTest()) {
                    Bitmap bmp = ServerHandler.getMemberImage(session, 100);
                    if (bmp != null && isInside(imagesFolder, tempImage)) {
                        // createNewFile leaves an existing file alone, and the stream below
                        // overwrites it, so a newly downloaded image replaces the old one.
                        tempImage.createNewFile();
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempImage));
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.close();
                    }
                }

                verifiedSessions.add(session);

            } catch(Exception e) {
                e.printStackTrace();
                ReverbException rE = new ReverbException(context, e);
                rE.storeException(context.getClass().getCanonicalName());
            }
        }
        return verifiedSessions;
    }

    /**
     * Opens a one-to-one chat with a client from page 1. When
     * ChatSessionDatabase.isLocalAcquaintance is false, it makes a temporary session: a database
     * entry of type 1 with the client, the friend name, the avatar if none is saved yet, and a
     * session XML file with an empty chat root. Otherwise the member's existing session is looked
     * up. Any Exception or Error only gets its stack trace printed, and ChatRoom is then not
     * started.
     */
    private static void createTempSession(Context context, String name, String email, Bitmap bitmap) {
        try {
            String sessionId = null;
            if(!ChatSessionDatabase.isLocalAcquaintance(dbHelper, email)) {
                sessionId = ChatSessionDatabase.getTempSessionName(dbHelper);
                ChatSessionDatabase.addEntry(dbHelper, sessionId, null, 1, new ArrayList<>(Collections.singletonList(email)));
                ChatSessionDatabase.setFriendName(dbHelper, email, name);

                File imagesFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/images");
                File tempImage = new File(imagesFolder, email + ".jpg");

                if (bitmap != null & !tempImage.exists() && isInside(imagesFolder, tempImage)) {
                    tempImage.createNewFile();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempImage));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.close();
                }

                File chatSessionsFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/chatSessions");
                // mkdir creates only this folder, not missing parents; | evaluates both tests.
                if (!chatSessionsFolder.exists() | !chatSessionsFolder.isDirectory()) {
                    chatSessionsFolder.mkdir();
                }
                File chatSessionFile = new File(chatSessionsFolder, sessionId + ".xml");

                // An existing file is parsed as a check: a different root tag or a SAXException
                // deletes it, so it is written fresh below.
                if (chatSessionFile.exists() & chatSessionFile.isFile()) {
                    Log.i(LOG_TAG, "Attempt to deleting corrupt XML Doc.");
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                    try {
                        Document doc = docBuilder.parse(chatSessionFile);
                        Element root = doc.getDocumentElement();
                        if (!root.getTagName().equals("chat")) {
                            //noinspection ResultOfMethodCallIgnored
                            chatSessionFile.delete();
                        } else {
                            Log.i(LOG_TAG, "file was tagged 'chat'");
                        }
                    } catch (SAXException e) {
                        e.printStackTrace();
                        //noinspection ResultOfMethodCallIgnored
                        chatSessionFile.delete();
                        ReverbException rE = new ReverbException(context, e);
                        rE.storeException(context.getClass().getCanonicalName());
                    }
                    Log.i(LOG_TAG, "XML Doc was " + (chatSessionFile.exists()?"NOT":"")+" deleted");
                }
                if (!chatSessionFile.exists() | !chatSessionFile.isFile()) {
                    Log.i(LOG_TAG, "Adding new XML Doc");
                    // createNewFile returns false when something already sits at this path, and
                    // nothing is written then.
                    boolean fileCreated = chatSessionFile.createNewFile();
                    if(fileCreated) {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.newDocument();

                        Element root = doc.createElement("chat");
                        doc.appendChild(root);

                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        Transformer transformer = transformerFactory.newTransformer();
                        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                        DOMSource source = new DOMSource(doc);
                        StreamResult result = new StreamResult(new FileOutputStream(chatSessionFile));
                        transformer.transform(source, result);
                    }
                }
            }

            Intent intent = new Intent(context, ChatRoom.class);

            // The temporary session id is used when one was just made; otherwise the member's
            // existing session name is looked up. Either way .xml is appended, matching the file
            // names that listSessionsClick passes.
            String sessionFile = (sessionId!=null?sessionId:ChatSessionDatabase.getSessionOfMember(dbHelper, email))+".xml";
            String members[] = new String[]{email};

            intent.putExtra("Session_Name", sessionFile);
            intent.putExtra("Member_Names", new ArrayList<>(Arrays.asList(members)));
            context.startActivity(intent);
        } catch(Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the user's sessions and brings each one into the local database and
     * files, on a worker thread the caller waits for. For each chat_session, the member texts
     * other than the user are stored. Only when addEntry reports both updatedTable and
     * createdTable are names and getMemberImage(email, 50) avatars fetched and the result set to
     * true. All parsed session names are then confirmed to the server. Returns false when nothing
     * new was created.
     */
    public static boolean reacquaint(final Context context, final SQLiteOpenHelper dbHelper, @Nullable final List<String> sessions) {
        // The worker cannot assign the caller's locals, so its result goes through this map; join
        // makes the write visible when the map is read afterwards.
        final HashMap<String, Object> rHash = new HashMap<>();

        rHash.put("Mod", false);
        Thread t = new Thread(new Runnable() {
            private boolean mod = false;
            public void run() {
                // XML Stuff
                boolean sessionsGiven = sessions!=null;
                // A given list, even an empty one, skips the connection test. An empty list sends
                // only the member field.
                if(sessionsGiven || ServerHandler.connectionTest()) {
                    try {
                        String serverURL = ServerHandler.server + "Reacquaint_Friend.php";
                        MultipartUtility multipart = new MultipartUtility(serverURL, ServerHandler.CHARSET);

                        multipart.addFormField("member", PublicClass.RegisteredName);
                        if(sessions!=null && !sessions.isEmpty()) {
                            for(String session:sessions) {
                                multipart.addFormField("sessions[]", session);
                            }
                        }

                        List<String> response = multipart.finish();

                        StringBuilder total = new StringBuilder();
                        for (String x : response) {
                            total.append(x).append("\n");
                        }

                        Log.i(LOG_TAG, "Reacquaint:\n" + total.toString());

                        Document doc;
                        doc = ServerHandler.loadXMLFromString(total.toString());

                        if (doc != null) {
                            Element root = doc.getDocumentElement();
                            Log.i(LOG_TAG, "Reacquaint root tag name = " + root.getTagName());
                            NodeList chatSessions = root.getElementsByTagName("chat_session");
                            List<String> sessionsNames = new ArrayList<>();
                            for (int iter = 0; iter < chatSessions.getLength(); iter++) {
                                Element e = (Element) chatSessions.item(iter);
                                String session_name = e.getAttribute("session_name");
                                String session_topic = e.getAttribute("session_topic");
                                String session_type = e.getAttribute("session_type");
                                String session_color = e.getAttribute("session_color");

                                sessionsNames.add(session_name);

                                ArrayList<String> memberNamesList = new ArrayList<>();
                                NodeList members = e.getElementsByTagName("member");
                                Log.i(LOG_TAG, "Reacquaint member count = " + members.getLength() + "; iteration");
                                for (int iterMember = 0; iterMember < members.getLength(); iterMember++) {
                                    Log.i(LOG_TAG, "member of index=" + iterMember + "; is=" + (members.item(iterMember).getTextContent()));
                                    if (!members.item(iterMember).getTextContent().equals(PublicClass.RegisteredName)) {
                                        memberNamesList.add(members.item(iterMember).getTextContent());
                                    }
                                }

                                // Integer.valueOf throws on a session_type that is not an integer;
                                // the outer catch then stores the exception and ends the whole
                                // pass, so confirmSession is skipped.
                                ChatSessionDatabase.ChatDbBool dbBool = ChatSessionDatabase.addEntry(
                                        dbHelper,
                                        session_name,
                                        session_topic,
                                        Integer.valueOf(session_type),
                                        memberNamesList
                                );

                                if (dbBool.updatedTable & dbBool.createdTable) {
                                    for (String email : memberNamesList) {
                                        Log.i(LOG_TAG, "Friend-ing and imaging " + email);
                                        String name = ServerHandler.getUsername(email);
                                        ChatSessionDatabase.setFriendName(dbHelper, email, name);

                                        File imagesFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/images");
                                        File tempImage = new File(imagesFolder, email + ".jpg");
                                        //Image Download.
                                        if (ServerHandler.connectionTest()) {
                                            Bitmap bmp = ServerHandler.getMemberImage(email, 50);
                                            if (bmp != null && isInside(imagesFolder, tempImage)) {
                                                tempImage.createNewFile();
                                                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempImage));
                                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                                bos.close();
                                            }
                                        }
                                    }
                                }

                                if (dbBool.updatedTable & dbBool.createdTable) {
                                    //noinspection ConstantConditions
                                    mod = dbBool.updatedTable & dbBool.createdTable;
                                    rHash.put("Mod", mod);
                                }

                                final File chatSessionsFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/chatSessions");
                                if (!chatSessionsFolder.exists() | !chatSessionsFolder.isDirectory()) {
                                    chatSessionsFolder.mkdir();
                                }
                                final File chatSessionFile = new File(chatSessionsFolder, session_name + ".xml");
                                // Session names come from the server. A name whose path leaves the
                                // chatSessions folder gets no file, but it stays in sessionsNames
                                // and is still confirmed.
                                if (!isInside(chatSessionsFolder, chatSessionFile)) {
                                    continue;
                                }
                                // Same check as in createTempSession: an unparseable file or one
                                // with another root tag is deleted and rewritten.
                                if (chatSessionFile.exists() & chatSessionFile.isFile()) {
                                    Log.i(LOG_TAG, "Attempt to deleting corrupt XML Doc.");
                                    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                                    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                                    try {
                                        Document docs = docBuilder.parse(chatSessionFile);
                                        Element rootd = docs.getDocumentElement();
                                        if (!rootd.getTagName().equals("chat")) {
                                            //noinspection ResultOfMethodCallIgnored
                                            chatSessionFile.delete();
                                        } else {
                                            Log.i(LOG_TAG, "file was tagged 'chat'");
                                        }
                                    } catch (SAXException se) {
                                        se.printStackTrace();
                                        //noinspection ResultOfMethodCallIgnored
                                        chatSessionFile.delete();
                                        ReverbException rE = new ReverbException(context, se);
                                        rE.storeException(context.getClass().getCanonicalName());
                                    }
                                    Log.i(LOG_TAG, "XML Doc was " + (chatSessionFile.exists() ? "NOT" : "") + " deleted");
                                }
                                if (!chatSessionFile.exists() | !chatSessionFile.isFile()) {
                                    Log.i(LOG_TAG, "Adding new XML Doc");
                                    boolean fileCreated = chatSessionFile.createNewFile();
                                    if (fileCreated) {
                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                        Document doc2 = db.newDocument();

                                        Element root2 = doc2.createElement("chat");
                                        // Unlike in createTempSession, the new root carries the
                                        // session colour from the server.
                                        root2.setAttribute("color", session_color);
                                        doc2.appendChild(root2);

                                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                                        Transformer transformer = transformerFactory.newTransformer();
                                        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                                        DOMSource source = new DOMSource(doc2);
                                        StreamResult result = new StreamResult(new FileOutputStream(chatSessionFile));
                                        transformer.transform(source, result);
                                    }
                                }
                            }
                            // Confirms every session parsed in this pass, including those whose
                            // files were skipped.
                            ServerHandler.confirmSession(sessionsNames);
                            Log.i(LOG_TAG, "Confirming sessions");
                        } else {
                            Log.i(LOG_TAG, "Reacquaint xml was null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ReverbException rE = new ReverbException(context, e);
                        rE.storeException(context.getClass().getCanonicalName());
                    }
                }
            }
        });

        try {
            t.start();
            // join blocks the caller until the network pass ends. An interrupt is stored, and the
            // value set so far is returned.
            t.join();
        } catch(InterruptedException e) {
            e.printStackTrace();
            ReverbException rE = new ReverbException(context, e);
            rE.storeException(context.getClass().getCanonicalName());
        }

        // Stays false when no session was newly created or the worker failed before setting it.
        return rHash.get("Mod")!=null ? (boolean)rHash.get("Mod") : false;
    }

    /**
     * Runs a two-step sync on a worker thread the caller waits for. Each line of the Update_Check
     * response is treated as one entry for updateAcquaintance, and the entries it verifies are
     * sent back to Update_Sync as buddies[], whose response is only logged. It ends by fetching
     * the user's own avatar when no file exists yet. Returns true when at least one entry was
     * verified; a later exception does not undo that.
     */
    public static boolean syncSequence(final Context context, final SQLiteOpenHelper dbHelper) {
        final HashMap<String, Object> rHash = new HashMap<>();

        Thread t = new Thread(new Runnable() {
            boolean mod = false;
            public void run() {
                try {
                    String serverURL = ServerHandler.server + "Update_Check.php";
                    MultipartUtility multipart = new MultipartUtility(serverURL, ServerHandler.CHARSET);

                    multipart.addFormField("user", PublicClass.RegisteredName);

                    List<String> response = multipart.finish();

                    StringBuilder total = new StringBuilder();
                    for (String x : response) {
                        total.append(x).append("\n");
                    }

                    Log.i(LOG_TAG, "Update Check:\n" + total.toString());
                    List<String> vNames = updateAcquaintance(context, dbHelper, response);

                    mod = !vNames.isEmpty();
                    if (mod) {
                        rHash.put("Return", mod);
                    }

                    serverURL = ServerHandler.server + "Update_Sync.php";
                    multipart = new MultipartUtility(serverURL, ServerHandler.CHARSET);

                    multipart.addFormField("user", PublicClass.RegisteredName);
                    for (String s : vNames) {
                        multipart.addFormField("buddies[]", s);
                    }

                    response = multipart.finish();

                    total = new StringBuilder();
                    for (String x : response) {
                        total.append(x).append("\n");
                    }

                    Log.i(LOG_TAG, "Update Sync:\n" + total.toString());

                    File imagesFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + context.getPackageName() + "/images");
                    File tempImage = new File(imagesFolder, PublicClass.RegisteredName + ".jpg");
                    //Image Download.
                    if (!tempImage.exists()) {
                        Bitmap bmp = ServerHandler.getMemberImage(PublicClass.RegisteredName, 100);
                        if (bmp != null) {
                            tempImage.createNewFile();
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempImage));
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.close();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ReverbException rE = new ReverbException(context, e);
                    rE.storeException(context.getClass().getCanonicalName());
                }
            }
        });
        try {
            t.start();
            // The caller blocks until both requests finish. An interrupt is only printed, and the
            // value set so far is returned.
            t.join();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        return rHash.get("Return")!=null ? (boolean)rHash.get("Return") : false;
    }

    /**
     * When the INVALIDATE_LIST broadcast arrives, rebuilds page 0 from the session files and
     * database and switches the pager to it. If page 0 has not built its view yet, chatSessions is
     * null, and the resulting exception is caught and stored.
     */
    private class InvalidateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                try {
                    String action = intent.getAction();
                    // A switch on a String needs a non-null action, and actions other than
                    // INVALIDATE_LIST are ignored.
                    switch(action) {
                        case "com.dorrito.reverb.action.INVALIDATE_LIST":
                            chatSessions.setAdapter(getSessionsAdapter(ChatSessions.this));
                            ((BaseAdapter) chatSessions.getAdapter()).notifyDataSetChanged();
                            chatPager.setCurrentItem(0, true);
                            break;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    ReverbException rE = new ReverbException(context, e);
                    rE.storeException(ChatSessions.class.getCanonicalName());
                }
            }
        }
    }
}
