/*
 * Shows three swipeable pages in a ViewPager, mirrored by three action-bar tabs: an unfiltered
 * news list (page 0), a grouping list driven by a spinner (page 1), and a filtered news list (page
 * 2). Each page is a NewsFragment. It fetches rows from ServerHandler in batches of ten on a
 * background thread and keeps them in its own StreamDatabase table, named LOG_TAG plus the page
 * number. It shows them through a cursor-backed adapter and asks for the next batch when the list
 * is scrolled to its end. Tapping a group row on page 1 writes the static filter mWhere and moves
 * to page 2, whose page-change listener reloads with that filter. Missing images are downloaded
 * one at a time on a per-fragment looper thread and written back into the same table.
 */
package com.dorrito.reverb;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.inmobi.ads.InMobiBanner;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class News_Events extends ReverbActivities.ReverbDrawerActivity {

    /**
     * Number of pages in the pager and the length of groups, so each page index from 0 to 2 owns
     * one groups slot.
     */
    private static final int NUM_ITEMS = 3;
    /**
     * Filter clause used by page 2. onCreate sets it to the registered name's caster filter, and
     * groupClick replaces it with the tapped group. It is static so the static NewsFragment can
     * read it.
     */
    private static String mWhere;
    /**
     * Index of the grouping chosen in page 1's spinner. It is static so a rebuilt fragment sees
     * the previous choice, and it is written to the activity's saved state.
     */
    private static int spinnerPosition;
    private static boolean pageChangeSet;

    /**
     * Grouping column per page. Only page 1 stores a real value (the spinner text, e.g. "Likes").
     * Pages 0 and 2 set their slot to null before loading, and groupClick reads groups[1] to build
     * mWhere.
     */
    private static String[] groups = new String[NUM_ITEMS];

    private static final String LOG_TAG = News_Events.class.getSimpleName();

    /**
     * Static so fragments can reach it: page 2's fragment installs the pager's page-change
     * listener, and groupClick switches pages through it.
     */
    public static ViewPager mPager;

    private NewsPagerAdapter pagerAdapter;

    /**
     * Banner returned by PublicClass.displayAdView. It is resumed in onStart and paused in onStop.
     */
    private InMobiBanner adView;

    private boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);
        onDrawerCreate(R.layout.activity_news__events);

        int startPage = 0;
        boolean recreated = false;

        // A non-null bundle means the activity is being rebuilt. The keys read here are the ones
        // written in onSaveInstanceState. A failure is logged and stored through ReverbException,
        // and recreation is still flagged, so startPage falls back to 0.
        if (savedInstanceState != null) {
            // Restore instance state
            try {
                Log.i(LOG_TAG, "save instance state is not null!");
                startPage = savedInstanceState.getInt("current page");
                spinnerPosition = savedInstanceState.getInt("spinner position");
            }
            catch (Exception e) {
                e.printStackTrace();
                ReverbException revEx = new ReverbException(this, e);
                revEx.storeException(News_Events.class.getCanonicalName());
            }
            recreated = true;
        }

        mPager = (ViewPager) findViewById(R.id.news_pager);
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager(), recreated);
        mPager.setAdapter(pagerAdapter);
        mPager.setCurrentItem(startPage, true);
        // With three pages and a limit of two, every page stays within reach of the current one,
        // so all three fragments and page 2's page-change listener stay alive whichever page is
        // shown.
        mPager.setOffscreenPageLimit(2);

        // Default where clause for selector
        mWhere = "Caster='" + String.valueOf(PublicClass.RegisteredName).replace("'", "''") + "'";

        // Must run after mPager is assigned, because adding and selecting tabs calls
        // onTabSelected, which moves the pager.
        actionBarSet(startPage);

        // Find the ad view inside the layout by its resource id
        adView = PublicClass.displayAdView(this,
                (RelativeLayout) findViewById(R.id.ad_container));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onDrawerCreateOptionsMenu(menu, R.menu.menu_very_blank);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BlankMenu blankMenu = new BlankMenu();
        if (blankMenu.getMenu(item, this, drawerToggle)) {
            return true;
        }
        // Handle action bar item clicks here
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            Log.i(LOG_TAG, "Called save instance state");
            // Save the user's current state
            super.onSaveInstanceState(outState);
            if (getSupportActionBar() != null) {
                outState.putInt("current page", getSupportActionBar().getSelectedNavigationIndex());
            }
            outState.putInt("spinner position", spinnerPosition);
        }
        catch (Exception e) {
            e.printStackTrace();
            ReverbException revEx = new ReverbException(this, e);
            revEx.storeException(News_Events.class.getCanonicalName());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "Called restore instance state");
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                (PublicClass.RegisteredName != null &&
                        PublicClass.RegisteredName.length() > 0) ?
                        PublicClass.RegisteredName : PublicClass.appId, LOG_TAG,
                null, "Started", null);
        try {
            adView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                (PublicClass.RegisteredName != null &&
                        PublicClass.RegisteredName.length() > 0) ?
                        PublicClass.RegisteredName : PublicClass.appId, LOG_TAG,
                null, "Stopped", null);
        try {
            adView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds three tabs whose tags 0, 1 and 2 equal the page indexes, so onTabSelected can pass the
     * tag straight to the pager. Selecting startPage last makes the restored tab the active one.
     */
    private void actionBarSet(int startPage) {
        // Create tabs
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            ActionBar.TabListener tabListener = new ActionBar.TabListener() {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // The tag is boxed as an Integer by setTag, so this cast matches the values
                    // set below.
                    mPager.setCurrentItem((Integer) tab.getTag(), true);
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    // Do nothing
                }
            };

            actionBar.addTab(actionBar.newTab()
                    .setText(getString(R.string.recommended))
                    .setTabListener(tabListener)
                    .setTag(0));

            actionBar.addTab(actionBar.newTab()
                    .setText(getString(R.string.selector))
                    .setTabListener(tabListener)
                    .setTag(1));

            actionBar.addTab(actionBar.newTab()
                    .setText(getString(R.string.specifics))
                    .setTabListener(tabListener)
                    .setTag(2));

            // start on the restored page
            actionBar.setSelectedNavigationItem(startPage);
        }
    }

    /**
     * Row click for news lists. The clicked view must sit two levels below the ListView (view,
     * then row, then list). Its row position picks the cursor row whose id, caster_name and caster
     * are passed to DisplayNews.
     */
    public void newsClick(View v) {
        // A different view nesting makes this cast throw ClassCastException.
        ListView l = (ListView) v.getParent().getParent();
        int p = l.getPositionForView(v);
        ListAdapter a = l.getAdapter();
        // The adapter is cursor-backed, so getItem returns the shared Cursor already moved to row
        // p, and the columns below are read from that row.
        Cursor c = (Cursor) a.getItem(p);
        Intent i = new Intent(this, DisplayNews.class);
        i.putExtra("newsId",
                c.getString(c.getColumnIndex("id")));
        i.putExtra("name",
                c.getString(c.getColumnIndex("caster_name")));
        i.putExtra("caster",
                c.getString(c.getColumnIndex("caster")));
        startActivity(i);
    }

    /**
     * Row click for page 1. It turns the tapped group's range into a WHERE clause on the current
     * grouping column and then moves to page 2, which loads with it.
     */
    public void groupClick(View v) {
        ListView l = (ListView) v.getParent().getParent();
        int p = l.getPositionForView(v);
        ListAdapter a = l.getAdapter();
        Cursor c = (Cursor) a.getItem(p);

        // Build where clause
        switch (groups[1]) {
            // Casters are matched by exact text, with single quotes doubled as in onCreate.
            case "Caster":
                mWhere = groups[1] + "='"
                        + String.valueOf(c.getString(c.getColumnIndex("range"))).replace("'", "''") + "'";
                break;
            default:
                // A range of "0" becomes an exact match, e.g. Likes=0.
                if (c.getString(c.getColumnIndex("range")).equals("0")) {
                    mWhere = groups[1] + "=0";
                } else {
                    // Any other range must look like "start - end". For "10 - 20" under Likes,
                    // start is "10", end is "20", and the clause is Likes>=10 AND Likes<20: the
                    // lower bound is included, the upper one is not.
                    String r = c.getString(c.getColumnIndex("range"));
                    String start = r.substring(0, r.indexOf(" - "));
                    String end = r.substring(r.indexOf(" - ") + " - ".length());
                    mWhere = groups[1] + ">=" + start + " AND " + groups[1] + "<" + end;
                }
                break;
        }
        Log.i(LOG_TAG, "Selector where:" + mWhere);
        // Selecting page 2 fires its onPageSelected, which clears page 2's table and reloads with
        // the new mWhere.
        mPager.setCurrentItem(2, true);
    }

    /**
     * Builds one NewsFragment per page. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown
     * fragment reaches the resumed state, while the others are only started.
     */
    private class NewsPagerAdapter extends FragmentPagerAdapter {

        private boolean recreation;

        public NewsPagerAdapter(FragmentManager fm, boolean recreated) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            Log.i(LOG_TAG, "recreation in NewsPagerAdapter=" + recreated);
            this.recreation = recreated;
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(LOG_TAG, "recreation in NewsFragment initialization=" + recreation);
            // FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment
            // for that position, so fragments restored by the manager keep their own arguments.
            return NewsFragment.newInstance(position, recreation);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
    }

    /**
     * One page of the pager. Its layout, server call, adapter and table are chosen by the page
     * number.
     */
    public static class NewsFragment extends Fragment {

        private AppCompatActivity activity;

        /**
         * Page index from the "Num" argument. It selects the layout in onCreateView, the server
         * call in loadMoreContent and the table name LOG_TAG + mNum.
         */
        private int mNum;

        private ViewGroup container;

        private ListView newsList;

        private RelativeLayout layout, footerLoader;

        /**
         * recreation is set when state is saved and keeps onDestroy from dropping the table.
         * loadedList ends the fetch loop once a response arrives and is cleared again whenever
         * more rows are wanted.
         */
        private boolean recreation = false, loadedList = false;

        private StreamDatabase streamDatabase;
        /**
         * Looper thread whose handler runs image downloads one after another off the UI thread. It
         * is started in onCreateView and its looper is quit in onDestroy.
         */
        private PublicClass.LoopingThread loaderThread;

        /**
         * Folder under external storage at Android/data/<package>/Temp, created in onCreate when
         * absent.
         */
        private File tempFolder;

        private LayoutInflater inflater;

        /**
         * Arguments last passed to loadMoreContent, reused by the scroll listener for the next
         * batch.
         */
        private String where,
                order,
                having;

        private boolean blockLoad = true, // this is set to avoid scroll calls when a layout is changing (fragment creation) or when content is loading
                        loadEnd = false; // is this the last of the records that is in the database?

        /**
         * A batch shorter than this marks the end of the server's rows.
         */
        private int LOAD_AMOUNT = 10;   // configures how much should be loaded

        /**
         * Shared by the news and group adapters.
         */
        private AdRequest adRequest;

        /**
         * Requests the next batch when the list is scrolled to its last item, unless a load is
         * running or the end was reached.
         */
        private AbsListView.OnScrollListener endListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!blockLoad) {
                    // Once the end is reached, the listener detaches itself and clears the footer.
                    // The page 1 spinner and the page 2 reload attach it again.
                    if (loadEnd) {
                        view.setOnScrollListener(null);
                        footerLoader.removeAllViews();
                        Log.i(LOG_TAG, "Cleaning!");
                    } else if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // The fetch loop in loadMoreContent runs only while this is false.
                        loadedList = false; // prepping for the thought that there is the need to load more stuff
                        loadMoreContent(where, order, groups[mNum], having);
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
         * Stores the page number under "Num" and the recreation flag under "Rec" in the fragment's
         * arguments, so the FragmentManager can rebuild the fragment with them.
         */
        public static NewsFragment newInstance(int position, boolean recreated) {
            NewsFragment f = new NewsFragment();
            // Supply News and Events value as an argument.
            Bundle args = new Bundle();
            args.putInt("Num", position);
            Log.i(LOG_TAG, "recreation into arg=" + recreated);
            args.putBoolean("Rec", recreated);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            activity = (AppCompatActivity) getActivity();

            // Setting some default values for the fragment thing
            mNum = getArguments() != null ? getArguments().getInt("Num") : 0;
            tempFolder = new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/" + activity.getPackageName() + "/Temp");
            // mkdir creates only the last folder level, so this relies on the parent path already
            // existing.
            if (!tempFolder.exists() | !tempFolder.isDirectory())
                tempFolder.mkdir();

            // Create an ad request with a registered test device
            adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            this.inflater = inflater;
            this.container = container;
            Log.i(LOG_TAG, "Running through onCreateView!!!");

            // Remove any thought that there is more to load
            loadEnd = false;
            loadedList = false;

            // Launch database Looper
            loaderThread = new PublicClass.LoopingThread();
            loaderThread.start();
            // Polls every 50 ms until the looper thread reports it is running, so
            // loaderThread.mHandler exists before any image task is posted. This briefly blocks
            // the UI thread.
            while (!loaderThread.launched) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Context c = getContext();
                    if (c != null) {
                        ReverbException revEx = new ReverbException(c, e);
                        revEx.storeException(News_Events.class.getCanonicalName());
                    }
                }
            }

            // One table per page, e.g. the log tag followed by 1 for page 1, shared with
            // loadMoreContent and onDestroy.
            final String tableName = LOG_TAG + mNum;
            // Initializing View State and, more important, configuring StreamDatabase properly on activity recreation
            if (state != null) {
                streamDatabase = (StreamDatabase) state.getSerializable("streamData");
                loadEnd = state.getBoolean("loadEnd");
                Log.i(LOG_TAG, "Restore success of streamDatabase: " +
                        streamDatabase + " of " + tableName);
                if (streamDatabase != null) {
                    // A restored object without a helper gets a fresh one when the database and
                    // this page's table still exist, so its rows can be shown again without
                    // refetching.
                    if (streamDatabase.getDbHelper() == null &
                            (StreamDatabase.databaseExists(activity) &&
                            StreamDatabase.tableExists(getContext(), tableName))) {
                        Log.i(LOG_TAG, "Reconfiguring StreamDatabase helper!!!");
                        streamDatabase.setDbHelper(StreamDatabase.getDbHelper(getContext()));
                    } else if (streamDatabase.getDbHelper() != null) {
                        Log.i(LOG_TAG, "Are we all good??");
                    } else {
                        try {
                            Log.i(LOG_TAG, tableName + "1: " + (streamDatabase.getDbHelper() == null));
                            Log.i(LOG_TAG, tableName + "2: " + (StreamDatabase.databaseExists(getContext())));
                            Log.i(LOG_TAG, tableName + "3: " + (StreamDatabase.tableExists(getContext(), tableName)));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        streamDatabase = null;
                    }
                }
            } else {
                // Delete existing table of that same name
                StreamDatabase.deleteTable(getContext(), tableName);
            }

            // Common wrapper into which each page's own layout is inflated below.
            layout = (RelativeLayout) inflater.inflate(R.layout.loading_layout, container, false);

            Log.i(LOG_TAG, "the fragment tab Created is " + mNum);
            switch (mNum) {
                case 0:     // All news and events, or news and events by recommendations

                    // Page 0 uses the playlist list layout with a footer area for progress and
                    // reload views.
                    inflater.inflate(R.layout.activity_playlist_channels, layout, true);

                    newsList = (ListView) layout.findViewById(R.id.online_playlist);
                    footerLoader = (RelativeLayout) layout.findViewById(R.id.footer_loader);

                    newsList.setOnScrollListener(endListener);

                    // Setting already populated adapter
                    if (streamDatabase != null) {
                        if (streamDatabase.getDbHelper() != null) {
                            newsList.setAdapter(getNewsAdapter(streamDatabase));
                        } else {
                            streamDatabase = null;
                        }
                    }

                    // Runs once after the first layout pass and then removes itself. It loads the
                    // first batch, with no filter, order or grouping, only when no restored
                    // adapter was set.
                    layout.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (newsList.getAdapter() == null) {
                                        where = order = groups[mNum] = having = null;
                                        loadMoreContent(where, order, groups[mNum], having);
                                    }
                                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                    break;

                case 1:     // Grouping by caster, likes, unlikes or views
                    inflater.inflate(R.layout.group_loading_list, layout, true);

                    // Page 1 uses the grouping layout with its own list and a spinner.
                    newsList = (ListView) layout.findViewById(R.id.grouping_list);
                    footerLoader = (RelativeLayout) layout.findViewById(R.id.footer_loader);

                    // Each option is used as the grouping column name, so the spinner index equals
                    // spinnerPosition and the text becomes groups[1].
                    List<String> optionsList = new ArrayList<>(Arrays.asList(
                            "Caster",
                            "Likes",
                            "Unlikes",
                            "Views"));

                    Spinner spinner = (Spinner) layout.findViewById(R.id.grouping_spinner);
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(inflater.getContext(),
                            android.R.layout.simple_spinner_item, optionsList);

                    // Setting an already populated adapter
                    if (streamDatabase != null) {
                        if (streamDatabase.getDbHelper() != null) {
                            newsList.setAdapter(getGroupAdapter(streamDatabase));
                        } else {
                            streamDatabase = null;
                        }
                    }

                    spinnerAdapter.setDropDownViewResource
                            (android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerAdapter);

                    // Each selection stores the grouping and fetches groups for it, starting at
                    // the current row count.
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A new grouping starts on an empty table and a new adapter; the
                            // selection restored on creation is not a new grouping.
                            if (position != spinnerPosition) {
                                newsList.setAdapter(null);
                                StreamDatabase.deleteTable(getContext(), LOG_TAG + mNum);
                                streamDatabase = null;
                            }
                            // Stored statically so the activity's saved state and a rebuilt
                            // fragment see the same choice.
                            spinnerPosition = position;

                            loadEnd = false; // to commence loading
                            loadedList = false; // to trick the loading process that the list no
                            // longer has any content

                            groups[mNum] = (String) parent.getAdapter().getItem(position);

                            where = order = having = null;
                            // For page 1 only the group is used. The other arguments are nulled so
                            // the scroll listener repeats the same request.
                            loadMoreContent(where, order, groups[mNum], having);

                            // Attached again because endListener detaches itself once loadEnd is
                            // reached.
                            newsList.setOnScrollListener(endListener);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Do not worry for now
                        }
                    });
                    // Selecting the remembered index fires onItemSelected with an equal position,
                    // so a restored table is kept and new rows are fetched from its current count.
                    spinner.setSelection(spinnerPosition);
                    break;

                // Page 2 shows news filtered by mWhere. Its data is rebuilt whenever the pager
                // lands on it.
                case 2: // specific caster's news or events
                    inflater.inflate(R.layout.activity_playlist_channels, layout, true);

                    newsList = (ListView) layout.findViewById(R.id.online_playlist);
                    footerLoader = (RelativeLayout) layout.findViewById(R.id.footer_loader);

                    newsList.setOnScrollListener(endListener);

                    // Setting already populated adapter
                    if (streamDatabase != null) {
                        // Restored rows are shown at once, as on the other pages. A table without
                        // a helper is dropped.
                        if (streamDatabase.getDbHelper() != null) {
                            newsList.setAdapter(getNewsAdapter(streamDatabase));
                        } else {
                            streamDatabase = null;
                        }
                    }

                    // Whenever page 2 is shown, its table and adapter are cleared and reloaded
                    // with the current mWhere. On every page change the action-bar tab is kept in
                    // step with the swiped page.
                    ViewPager.OnPageChangeListener pageChecker = new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            // The selected index equals this fragment's own page index, so the
                            // reset runs only when page 2 itself comes into view.
                            if (position == 2) {
                                loadEnd = false;
                                loadedList = false;
                                layout.invalidate();
                                where = mWhere;
                                order = groups[mNum] = having = null;
                                // Clearing the adapter and the table together makes the next batch
                                // create a new table and a new adapter from offset 0.
                                newsList.setAdapter(null);
                                StreamDatabase.deleteTable(getContext(), LOG_TAG + mNum);
                                streamDatabase = null;
                                loadMoreContent(where, order, groups[mNum], having);
                                newsList.setOnScrollListener(endListener);
                            }
                            ActionBar ab = activity.getSupportActionBar();
                            if (ab != null) {
                                // Keeps the selected action-bar tab in step with the page reached
                                // by swiping.
                                ab.setSelectedNavigationItem(position);
                            }
                            Log.i(LOG_TAG, "News Fragment is visible");
                        }
                    };
                    // setOnPageChangeListener keeps a single listener, so page 2's fragment owns
                    // tab syncing for all pages while its view exists.
                    mPager.setOnPageChangeListener(pageChecker);
                    break;
                default:
                    break;
            }
            Log.i(LOG_TAG, "AdContainer presence: " +
                    layout.indexOfChild(layout.findViewById(R.id.ad_container)));

            // Reset recreation to default false
            recreation = false;
            // The returned view is the wrapper layout, which holds the page's list, footer and any
            // spinner.
            return layout;
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            recreation = true;
            Log.i(LOG_TAG, "Save instance state of " + mNum);
            outState.putSerializable("streamData", streamDatabase);
            outState.putBoolean("loadEnd", loadEnd);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            Log.i(LOG_TAG, "Fragment restoration process!!");
        }

        @Override
        public void onDestroy() {
            // Exit the loaderThread
            loaderThread.looper.quit();
            if (!recreation) {
                StreamDatabase.deleteTable(getContext(), LOG_TAG + mNum);
                Log.i(LOG_TAG, "Deleting News and Event Table " + mNum + "!!!");
            }
            super.onDestroy();
        }

        /**
         * Shows a progress footer and fetches the next batch on a new thread. It stores or shows
         * the rows and ends with either the list updated or a reload button.
         */
        private void loadMoreContent(final String where, final String order, final String group,
                                     final String having) {
            // Blocks scroll-triggered loads until this load has finished.
            blockLoad = true;
            footerLoader.removeAllViews();
            // The progress view replaces anything already in the footer and is sized through
            // PublicClass.displayParam(activity, 40).
            final RelativeLayout progressLayout = (RelativeLayout) inflater.inflate(
                    R.layout.progress_layout, footerLoader, false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    progressLayout.getLayoutParams();
            params.height = PublicClass.displayParam(activity, 40);
            progressLayout.setLayoutParams(params);
            Log.i(LOG_TAG + mNum, "2. Passing through progress!!!");
            footerLoader.addView(progressLayout);

            Log.i(LOG_TAG + mNum, "In progress: " + (footerLoader.indexOfChild(progressLayout) >= 0));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reopens an existing table for this page so its row count can serve as
                        // the server offset.
                        if (StreamDatabase.databaseExists(activity) &&
                                StreamDatabase.tableExists(getContext(), LOG_TAG + mNum)) {
                            streamDatabase = new StreamDatabase(getContext());
                            streamDatabase.setTable(LOG_TAG + mNum);
                        }

                        // Retries straight away while the server is reachable and only null
                        // responses come back. A failed connection test ends the loop with
                        // loadedList still false, which shows the reload button.
                        while (ServerHandler.connectionTest() && !loadedList) { // this is set to false, when getting outside this loop and is configured in the onScrollListener
                            final ArrayList data;
                            // The offset is the number of rows already stored. E.g. 20 stored rows
                            // request start "20" and amount "10", the rows after those 20.
                            long start = (streamDatabase != null &&
                                    streamDatabase.getDbHelper() != null) ?
                                    streamDatabase.getCount() : 0;
                            int amount = LOAD_AMOUNT;

                            // Page 1 asks the group endpoint with only the grouping column, while
                            // pages 0 and 2 pass order, where, group and having.
                            data = mNum == 1 ?
                                    ServerHandler.getNewsGroup(String.valueOf(start),
                                            String.valueOf(amount), group) :
                                    ServerHandler.getNewsAndEvents(String.valueOf(start),
                                            String.valueOf(amount), order, where, group,
                                            having);

                            Log.i(LOG_TAG + mNum, "start=" + start + "; amount=" + amount + ";");
                            if (data != null) {
                                Log.i(LOG_TAG + mNum, "Data size: " + data.size());

                                // A short batch means the server has no more rows. E.g. 7 rows set
                                // loadEnd, while exactly 10 leaves it false, so one more request
                                // may return an empty list.
                                loadEnd = data.size() < LOAD_AMOUNT;
                                if (!data.isEmpty()) {
                                    // The first non-empty batch creates the table from its rows.
                                    // Later batches are handed to the adapter's updateData on the
                                    // UI thread.
                                    if (streamDatabase == null) {
                                        streamDatabase =
                                                new StreamDatabase(getContext(), data, LOG_TAG + mNum);
                                    }
                                    if (streamDatabase.getDbHelper() != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An existing adapter receives the new rows.
                                                // Otherwise an adapter matching the page is created
                                                // and bound to the table.
                                                if (newsList.getAdapter() != null) {
                                                    ((PublicClass.ReverbSimpleAdapter) newsList.getAdapter()).updateData(data);
                                                } else {
                                                    newsList.setAdapter((mNum == 1) ?
                                                            getGroupAdapter(streamDatabase) :
                                                            getNewsAdapter(streamDatabase));
                                                    ((BaseAdapter) newsList.getAdapter()).notifyDataSetChanged();
                                                }
                                                footerLoader.removeAllViews();
                                                Log.i(LOG_TAG + mNum, "removing progress!!!");
                                            }
                                        });
                                        Log.i(LOG_TAG + mNum, "size of streamDatabase: "
                                                + streamDatabase.getCount());
                                    }
                                }
                                // Any non-null response, even an empty one, ends the loop.
                                loadedList = true;
                            }
                        }

                        // The server was unreachable before a response came, so the progress view
                        // is replaced by a reload button.
                        if (!loadedList) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Change removing progress layout w/ display there is a reload button
                                    footerLoader.removeAllViews();
                                    RelativeLayout reloadLayout = (RelativeLayout) inflater.inflate(
                                            R.layout.reload_online, footerLoader, false);
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                            reloadLayout.getLayoutParams();
                                    params.height = PublicClass.displayParam(activity, 40);
                                    reloadLayout.setLayoutParams(params);
                                    footerLoader.addView(reloadLayout);
                                    Log.i(LOG_TAG + mNum, "Setting reload layout");
                                    // The button is looked up in the whole page layout after the
                                    // reload view has been added to the footer.
                                    Button reload = (Button) layout.findViewById(R.id.reload_online);
                                    reload.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Retries with the same filter, order, grouping and
                                            // having that this load was given.
                                            loadMoreContent(where, order, group, having);
                                        }
                                    });
                                }
                            });
                        }
                        // Lets scrolling trigger loads again after either outcome.
                        blockLoad = false; // open the gates to let in the interested user
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Builds the news row adapter over the table. A binder fills the image and the emoji-aware
         * text views and leaves other views to default binding.
         */
        private PublicClass.ReverbSimpleAdapter getNewsAdapter(final StreamDatabase streamDatabase) {
            int[] to = new int[]{R.id.news_image, R.id.news_title, R.id.news_body, R.id.news_author,
                    R.id.news_date, R.id.ad_container};
            String[] from = new String[]{"caster", "title",
                    "part", "caster_name", "date",
                    "id", "art",
                    "tries"
            };

            // Setting debugging for database columns
            List<String> columns = streamDatabase.getColumns();
            Log.i(LOG_TAG, "Columns of " + streamDatabase.getTable() + " are:");
            if (columns != null) {
                for (String col : columns) {
                    Log.i(LOG_TAG, col);
                }
            } else {
                Log.i(LOG_TAG, "was null!!!");
            }
            Log.i(LOG_TAG, "#############################################");

            final PublicClass.ReverbSimpleAdapter adapter = new PublicClass.ReverbSimpleAdapter(
                    this.activity,
                    streamDatabase,
                    R.layout.news_list_item,
                    from,
                    to,
                    adRequest,
                    0);

            // The image view takes the stored art blob. When it is missing or cannot be decoded, a
            // placeholder is shown and a download is queued. Returning true marks the view as
            // handled.
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    Log.i(LOG_TAG, "Cursor position of Posts: " + cursor.getPosition());
                    Log.i(LOG_TAG, "Cursor count of Posts: " + cursor.getCount());
                    if (view.getId() == R.id.news_image) {
                        int index = cursor.getColumnIndex("art");
                        byte[] image = cursor.getBlob(index);
                        Bitmap contentImage = null;

                        if (image != null) {
                            contentImage = BitmapFactory.decodeByteArray(image, 0, image.length);
                            if (contentImage != null) {
                                ((ImageView) view).setImageBitmap(contentImage);
                            }
                        }
                        if (contentImage == null) {     // if first try does not find the image
                            // set a default if there is nothing
                            ((ImageView) view).setImageResource(R.drawable.image_ic);
                            // check for internet connection and image from the server
                            final Cursor mCursor = streamDatabase.getContent(cursor.getColumnNames(),
                                    "_id",
                                    cursor.getString(cursor.getColumnIndex("_id")));
                            final int position = cursor.getPosition();

                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.i(LOG_TAG, "**** Probing Image at pos: " + position + " ****");
                                        imageLoader(mCursor, streamDatabase, adapter,
                                                "caster");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Context c = getContext();
                                        if (c != null) {
                                            ReverbException revEx = new ReverbException(c, e);
                                            revEx.storeException(News_Events.class.getCanonicalName());
                                        }
                                    }
                                }
                            };
                            // Posted to the looper thread, so downloads run one after another off
                            // the UI thread.
                            loaderThread.mHandler.post(runnable);
                        }
                        return true;
                    }

                    if (view instanceof EmojiconTextView) {
                        // The emoji text view follows the user's choice between system and bundled
                        // emoji before its text is set.
                        boolean sysDefault = PublicClass.getEmojiSysDefault(activity);
                        EmojiconTextView toSync = (EmojiconTextView) view;
                        EditTextSpecial.syncTextViews(sysDefault, toSync);
                        toSync.setText(cursor.getString(columnIndex));
                        return true;
                    }

                    // Returning false leaves the view to the adapter's default binding.
                    return false;
                }
            });
            return adapter;
        }

        /**
         * Builds the group row adapter. Caster groups bind name, count and art, while numeric
         * groups bind range and count with no art view.
         */
        private PublicClass.ReverbSimpleAdapter getGroupAdapter(final StreamDatabase streamDatabase) {
            int[] to = (groups[mNum] == null || !groups[mNum].equals("Caster")) ?
                    new int[]{R.id.group_name, R.id.group_size, R.id.ad_container} :
                    new int[]{R.id.group_name, R.id.group_size, R.id.group_art, R.id.ad_container};

            String[] from = (groups[mNum] == null || !groups[mNum].equals("Caster")) ?
                    new String[]{"range", "count",
                            "art", "tries"} :
                    new String[]{"name", "count",
                            "range", "art",
                            "email", "tries"
                    };
            // Setting debugging for database columns
            List<String> columns = streamDatabase.getColumns();
            Log.i(LOG_TAG, "Columns of " + streamDatabase.getTable() + " are:");
            if (columns != null) {
                for (String col : columns) {
                    Log.i(LOG_TAG, col);
                }
            } else {
                Log.i(LOG_TAG, "was null!!!");
            }
            Log.i(LOG_TAG, "#############################################");

            final PublicClass.ReverbSimpleAdapter adapter = new PublicClass.ReverbSimpleAdapter(
                    this.activity,
                    streamDatabase,
                    R.layout.groupview_layout_2,
                    from,
                    to,
                    adRequest,
                    0);

            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Same image path as the news adapter, but caster group rows are keyed by
                    // email rather than _id.
                    if (view.getId() == R.id.group_art) {
                        int index = cursor.getColumnIndex("art");
                        byte[] image = cursor.getBlob(index);
                        Bitmap contentImage = null;
                        if (image != null) {
                            contentImage = BitmapFactory.decodeByteArray(image, 0, image.length);
                            if (contentImage != null) {
                                ((ImageView) view).setImageBitmap(contentImage);
                            }
                        }
                        if (contentImage == null) {     // if first try does not find the image
                            // set a default if there is nothing
                            ((ImageView) view).setImageResource(R.drawable.image_ic);
                            // check for internet connection and image from the server
                            final Cursor mCursor = streamDatabase.getContent(cursor.getColumnNames(),
                                    "email",
                                    cursor.getString(cursor.getColumnIndex("email")));
                            // Runs on the looper thread and stores any failure through
                            // ReverbException, as the news adapter does.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        imageLoader(mCursor, streamDatabase, adapter,
                                                "email");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Context c = getContext();
                                        if (c != null) {
                                            ReverbException revEx = new ReverbException(c, e);
                                            revEx.storeException(News_Events.class.getCanonicalName());
                                        }
                                    }
                                }
                            };
                            loaderThread.mHandler.post(runnable);
                        }
                        return true;
                    }

                    if (view instanceof EmojiconTextView) {
                        boolean sysDefault = PublicClass.getEmojiSysDefault(activity);
                        EmojiconTextView toSync = (EmojiconTextView) view;
                        EditTextSpecial.syncTextViews(sysDefault, toSync);
                        toSync.setText(cursor.getString(columnIndex));
                        return true;
                    }

                    return false;
                }
            });
            return adapter;
        }

        /**
         * Downloads one row's image through the per-row cursor and stores the tries and, on
         * success, the art in the table. It allows at most three attempts per row in total,
         * counting earlier ones kept in tries: a row with tries 1 gets at most two more requests.
         * It is synchronized, so only one download runs at a time per fragment.
         */
        private synchronized void imageLoader(final Cursor mCursor, final StreamDatabase streamDatabase,
                                              final PublicClass.ReverbSimpleAdapter adapter,
                                              final String anchor) {
            Bitmap contentImage = null;
            mCursor.moveToFirst();
            int index = mCursor.getColumnIndex("tries");
            int tries = mCursor.getInt(index);
            Log.i(LOG_TAG, "Number of image tries: " + tries);

            // isVisible() is the fragment's own visibility, so downloads stop while the fragment
            // is hidden.
            while (isVisible() &&
                    (ServerHandler.connectionTest() & contentImage == null & tries < 3)) {
                index = mCursor.getColumnIndex(anchor);
                String idValue = mCursor.getString(index);
                Log.i(LOG_TAG + mNum, "imageLoader anchor: " + anchor + "; value: " + idValue);
                byte[] image = ServerHandler.getMemberImage(100, idValue);
                // The attempt is counted and saved before decoding, so failed downloads still use
                // up the three tries across later rebinds.
                tries++;
                streamDatabase.updateColumn(tries, "tries",
                        anchor, idValue);
                if (image != null) {
                    contentImage = BitmapFactory.decodeByteArray(image, 0, image.length);
                }
                if (contentImage != null) {
                    // Stores the downloaded bytes so later binds decode them from the table
                    // without asking the server.
                    streamDatabase.updateColumn(image, "art",
                            anchor, idValue);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            // Swaps in a fresh cursor over all rows so the new art is shown. changeCursor also
            // closes the adapter's previous cursor.
            if (contentImage != null) {
                final String[] columns = mCursor.getColumnNames();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.changeCursor(streamDatabase.getContent(columns));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Closes the per-row cursor opened by the binder for this download.
            mCursor.close();
        }
    }
}
