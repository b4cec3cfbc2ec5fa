/*
 * Shows a paged list of online playlists whose rows are kept in a StreamDatabase table named after
 * LOG_TAG and bound to the ListView through a cursor adapter. loadMoreContent fetches pages of
 * LOAD_AMOUNT rows on a plain worker thread and hands them to the UI thread, and the scroll
 * listener starts the next page when the last row comes into view. Missing cover art is downloaded
 * on a separate looper thread by imageLoader, which saves each image into the table and refreshes
 * the adapter. The flags blockLoad, loadedList and loadEnd are shared between the UI thread, the
 * scroll listener and the worker thread to keep one fetch running at a time and to stop paging at
 * the end. The table survives a configuration change through the saved bundle and is deleted
 * otherwise.
 */
package com.dorrito.reverb;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import com.inmobi.ads.InMobiBanner;

import java.io.File;
import java.util.ArrayList;

public class PlaylistChannels extends ReverbActivities.ReverbDrawerActivity {

    /**
     * Cursor-backed store of the fetched rows. loadMoreContent creates it lazily or it is restored
     * from the bundle, and both the adapter and imageLoader read it from different threads.
     */
    private StreamDatabase streamDatabase;
    /**
     * The single background looper that runs every art download posted by the view binder, one
     * after another.
     */
    private PublicClass.LoopingThread imageLoaderThread;
    private ListView playlist;
    private RelativeLayout footerLoader;
    private RelativeLayout layout;
    /**
     * Becomes true once the server answers with a page; the scroll listener clears it before each
     * new load, and the fetch loop repeats until it is true.
     */
    private boolean loadedList = false;
    private boolean loadEnd = false;
    /**
     * Starts true, so scroll callbacks do nothing until the first load or a restore has finished;
     * loadMoreContent raises it again for the length of each fetch.
     */
    private boolean blockLoad = true;
    /**
     * Raised only in onSaveInstanceState, so that onDestroy keeps the table the saved bundle still
     * refers to.
     */
    private boolean savingState = false;
    /**
     * Cleared in onStop, which ends any imageLoader loop at its next check.
     */
    private boolean isVisible = false;
    private InMobiBanner adView;
    private File tempFolder;
    /**
     * Page size sent to the server, and also the threshold below which a page counts as the last
     * one.
     */
    private static final int LOAD_AMOUNT = 10;

    private static final String LOG_TAG = "PlaylistChannels";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);
        onDrawerCreate(R.layout.loading_layout);
        tempFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/Temp");
        layout = findViewById(R.id.loading_layout);
        // The list and footer ids looked up next exist only after this inflate attaches the
        // playlist layout into the loading container.
        inflater.inflate(R.layout.activity_playlist_channels, layout, true);
        playlist = findViewById(R.id.online_playlist);
        footerLoader = findViewById(R.id.footer_loader);
        playlist.setOnScrollListener(endListener);
        // Started before any adapter is set, because the view binder posts its downloads to this
        // thread's handler.
        imageLoaderThread = new PublicClass.LoopingThread();
        imageLoaderThread.start();
        // Wait until the background looper is ready to accept posts
        while(!imageLoaderThread.launched) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                new ReverbException(this, e).storeException(PlaylistChannels.class.getCanonicalName());
            }
        }
        // A restore reuses the saved store only if it still has a database helper; without one the
        // store is dropped and nothing is bound.
        if(savedInstanceState != null) {
            try {
                streamDatabase = (StreamDatabase) savedInstanceState.getSerializable("bigData");
                loadEnd = savedInstanceState.getBoolean("loadEnd");
                if(streamDatabase != null) {
                    // The helper is rebuilt only when the database file and the LOG_TAG table both
                    // still exist on disk.
                    if (streamDatabase.getDbHelper() == null & StreamDatabase.databaseExists(this) && StreamDatabase.tableExists(this, LOG_TAG)) {
                        Log.i(LOG_TAG, "Reconfiguring StreamDatabase helper!!!");
                        streamDatabase.setDbHelper(StreamDatabase.getDbHelper(this));
                    }
                    if(streamDatabase.getDbHelper() != null) {
                        playlist.setAdapter(getPlaylistAdapter(streamDatabase));
                    }
                    else {
                        streamDatabase = null;
                    }
                }
                else {
                    // Nothing was saved, so any table left over from earlier is removed.
                    StreamDatabase.deleteTable(this, LOG_TAG);
                }
            } catch (Exception e) {
                e.printStackTrace();
                new ReverbException(this, e).storeException(PlaylistChannels.class.getCanonicalName());
            }
            // After a restore the scroll listener drives loading, together with the saved loadEnd
            // value.
            blockLoad = false;
        }
        else {
            // On a fresh launch a table left over from an earlier run is deleted, so the first
            // page is requested from offset 0.
            StreamDatabase.deleteTable(this, LOG_TAG);
        }
        adView = PublicClass.displayAdView(this, (RelativeLayout) findViewById(R.id.ad_container));
        // The first page is fetched only on a fresh launch; a restore without a usable store waits
        // for scrolling instead.
        if(playlist.getAdapter() == null & savedInstanceState == null) {
            loadMoreContent();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean prepareMenu = onDrawerCreateOptionsMenu(menu, R.menu.menu_channel);
        // Two items of the shared channel menu are removed from this screen.
        menu.removeItem(R.id.online_update);
        menu.removeItem(R.id.music_metadata);
        return prepareMenu;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first; MenuClass.getMenu is consulted only when the
        // superclass returns false.
        return super.onOptionsItemSelected(item) || MenuClass.getMenu(item, this, 0, null, drawerToggle);
    }
    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        // Records a usage row keyed by the registered name when it is non-empty, otherwise by the
        // app id.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Started", null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            adView.resume();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            adView.pause();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), PublicClass.RegisteredName != null && (PublicClass.RegisteredName.length() > 0) ? PublicClass.RegisteredName : PublicClass.appId, LOG_TAG, null, "Stopped", null);
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Set before the state is written, so the onDestroy that follows a configuration change
        // leaves the table in place.
        savingState = true;
        savedInstanceState.putSerializable("bigData", streamDatabase);
        savedInstanceState.putBoolean("loadEnd", loadEnd);
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        // Stopping the looper discards art downloads that were posted but have not started.
        imageLoaderThread.looper.quit();
        if (!savingState)
            StreamDatabase.deleteTable(this, LOG_TAG);
        super.onDestroy();
    }
    public void playlistChannelClick(View v) {
        // Relies on the item layout nesting: the clicked view's parent's parent is the ListView.
        ListView parent = (ListView) ((View) v.getParent()).getParent();
        int position = parent.getPositionForView(v);
        // For a cursor adapter the item is the shared cursor, moved to the clicked row.
        Cursor item = (Cursor) parent.getAdapter().getItem(position);
        Intent launchPlaylistChannel = new Intent(this, PlaylistChannel.class);
        launchPlaylistChannel.putExtra("playlistName", item.getString(item.getColumnIndex("PlaylistName")));
        launchPlaylistChannel.putExtra("playlistAuthor", item.getString(item.getColumnIndex("PlaylistAuthor")));
        launchPlaylistChannel.putExtra("playlistAuthorName", item.getString(item.getColumnIndex("PlaylistAuthorName")));
        // The blob is null while a row's art has not been downloaded yet.
        launchPlaylistChannel.putExtra("realArt", item.getBlob(item.getColumnIndex("RealArt")));
        launchPlaylistChannel.putExtra("playlistArt", item.getString(item.getColumnIndex("PlaylistArt")));
        startActivity(launchPlaylistChannel);
    }
    private PublicClass.ReverbSimpleAdapter getPlaylistAdapter(final StreamDatabase streamDatabase) {
        // There are four target views and six source columns; the binder below replaces the
        // default binding only for the image view.
        int[] to = {R.id.online_playlist_image,R.id.online_playlist_title,R.id.online_playlist_author, R.id.ad_container};
        String[] from = {"PlaylistArt", "PlaylistName", "PlaylistAuthorName", "PlaylistAuthor", "RealArt", "Tries"};
        Log.i(LOG_TAG, "Is streamDatabase null? " + (streamDatabase == null));
        final PublicClass.ReverbSimpleAdapter adapter = new PublicClass.ReverbSimpleAdapter(this, streamDatabase , R.layout.online_playlist_item, from, to, null, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Returning false for every other view lets SimpleCursorAdapter apply its default
                // text binding.
                if (view.getId() == R.id.online_playlist_image) {
                    byte[] portrait = cursor.getBlob(cursor.getColumnIndex("RealArt"));
                    Bitmap realArt = null;
                    if(portrait != null) {
                        realArt = BitmapFactory.decodeByteArray(portrait, 0, portrait.length);
                        if(realArt != null) {
                            ((ImageView) view).setImageBitmap(realArt);
                        }
                    }
                    if(realArt == null) {
                        // No stored art yet: show the default and fetch it on the background looper
                        ((ImageView) view).setImageResource(R.drawable.default_album_art);
                        // A separate single-row cursor is queried by name, because the adapter's
                        // cursor moves to other rows as they bind; imageLoader closes it.
                        final Cursor mCursor = streamDatabase.getContent(cursor.getColumnNames(), "PlaylistName", cursor.getString(cursor.getColumnIndex("PlaylistName")));
                        // Each bind of a row without art posts a new task, and the Tries column
                        // stored by imageLoader limits how many downloads actually happen.
                        imageLoaderThread.mHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    imageLoader(mCursor, streamDatabase, adapter);
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    new ReverbException(PlaylistChannels.this, e).storeException(PlaylistChannels.class.getCanonicalName());
                                }
                            }
                        });
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        return adapter;
    }
    /**
     * Fetches art for one row and stores it. Each call consumes the single-row cursor and closes
     * it at the end.
     */
    private synchronized void imageLoader(Cursor cursor, StreamDatabase streamDatabase, PublicClass.ReverbSimpleAdapter adapter) {
        Bitmap realArt = null;
        byte[] imageFile;
        cursor.moveToFirst();
        // The attempt count is persisted, so downloads that failed earlier count against the limit
        // of 3.
        int tries = cursor.getInt(cursor.getColumnIndex("Tries"));
        // Because & binds tighter than &&, the connection test runs only while visible. With Tries
        // stored as 1, at most two attempts follow, ending after the one that writes 3.
        while(isVisible && ServerHandler.connectionTest() & (realArt == null) & (tries < 3)) {
            String playlistName = cursor.getString(cursor.getColumnIndex("PlaylistName"));
            String playlistArt = cursor.getString(cursor.getColumnIndex("PlaylistArt"));
            // A row with an art path gets a resized copy of that image; otherwise the author's
            // member image is used, both at size 100.
            if(playlistArt.length() > 0) {
                imageFile = ServerHandler.getResizedImage(playlistArt, 100, cursor.getString(cursor.getColumnIndex("PlaylistAuthor")));
            }
            else {
                imageFile = ServerHandler.getMemberImage(100, cursor.getString(cursor.getColumnIndex("PlaylistAuthor")));
            }
            // The count is saved before decoding, so a download that fails or cannot be decoded
            // still uses up one try.
            tries++;
            streamDatabase.updateColumn(tries, "Tries", "PlaylistName", playlistName);
            if(imageFile != null) {
                realArt = BitmapFactory.decodeByteArray(imageFile, 0, imageFile.length);
            }
            // Saving the blob means later binds decode it from the table instead of downloading it
            // again.
            if(realArt != null) {
                streamDatabase.updateColumn(imageFile, "RealArt", "PlaylistName", playlistName);
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            adapter.notifyDataSetChanged();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        // Swapping in a fresh full cursor makes the adapter read the saved blob;
        // CursorAdapter.changeCursor also closes the cursor it replaces.
        if(realArt != null) {
            final String[] columns = cursor.getColumnNames();
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Cursor updatedCursor = streamDatabase.getContent(columns);
                        adapter.changeCursor(updatedCursor);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        cursor.close();
    }
    /**
     * Shows a spinner in the footer, fetches the next page on a new thread, and replaces the
     * spinner with the rows, with nothing, or with a reload button when no connection was
     * available.
     */
    private void loadMoreContent() {
        // Raised first, so scroll callbacks during the fetch cannot start a second load.
        blockLoad = true;
        footerLoader.removeAllViews();
        RelativeLayout loadingLayout = (RelativeLayout) inflater.inflate(R.layout.progress_layout, footerLoader, false);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
        layoutParams.height = PublicClass.displayParam(this, 40);
        loadingLayout.setLayoutParams(layoutParams);
        footerLoader.addView(loadingLayout);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The store is reopened on the existing table, so the count used as the offset
                    // comes from the rows already on disk.
                    if (StreamDatabase.databaseExists(PlaylistChannels.this) && StreamDatabase.tableExists(PlaylistChannels.this, LOG_TAG)) {
                        streamDatabase = new StreamDatabase(PlaylistChannels.this);
                        streamDatabase.setTable(LOG_TAG);
                    }
                    // A null response repeats the request while the connection test passes. An
                    // empty page ends the loading and takes the spinner away.
                    while (ServerHandler.connectionTest() & !loadedList) {
                        // The offset is the store's row count, or 0 before a store exists; with 10
                        // rows counted, the request asks for 10 rows from offset "10".
                        final ArrayList data = ServerHandler.getOnlinePlaylist(null, String.valueOf(streamDatabase != null ? streamDatabase.getCount() : 0), String.valueOf(LOAD_AMOUNT));
                        if (data != null) {
                            // A page of fewer than 10 rows, none included, sets loadEnd, and the
                            // scroll listener then detaches itself.
                            loadEnd = (data.size() < LOAD_AMOUNT);
                            if (!data.isEmpty()) {
                                // The first non-empty page creates the store and its table from
                                // that data.
                                if(streamDatabase == null) {
                                    streamDatabase = new StreamDatabase(PlaylistChannels.this, data, LOG_TAG);

                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A list that already has an adapter receives the new rows
                                        // through updateData; otherwise the first adapter is built
                                        // on the store.
                                        if (playlist.getAdapter() != null) {
                                            ((PublicClass.ReverbSimpleAdapter) playlist.getAdapter()).updateData(data);
                                        } else {
                                            playlist.setAdapter(getPlaylistAdapter(streamDatabase));
                                        }
                                        ((BaseAdapter) playlist.getAdapter()).notifyDataSetChanged();
                                        footerLoader.removeAllViews();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        footerLoader.removeAllViews();
                                    }
                                });
                            }
                            loadedList = true;
                        }
                    }
                    // Reached only when the connection test failed before any response arrived.
                    if(!loadedList) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                footerLoader.removeAllViews();
                                RelativeLayout reloadLayout = (RelativeLayout) inflater.inflate(R.layout.reload_online, footerLoader, false);
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) reloadLayout.getLayoutParams();
                                layoutParams.height = PublicClass.displayParam(PlaylistChannels.this, 40);
                                reloadLayout.setLayoutParams(layoutParams);
                                footerLoader.addView(reloadLayout);
                                Log.i(LOG_TAG, "Setting reload layout");
                                // The reload button calls loadMoreContent again, and loadedList is
                                // still false at that point, so the fetch loop runs.
                                Button reload_online = findViewById(R.id.reload_online);
                                reload_online.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        loadMoreContent();
                                    }
                                });
                            }
                        });
                    }
                    // Cleared on every normal exit, including the reload path, so scrolling can
                    // start another load.
                    blockLoad = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Drives paging from list scrolling and stays inactive while blockLoad is true.
     */
    private AbsListView.OnScrollListener endListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!blockLoad) {
                if (loadEnd) {
                    // Once the last page is in, the listener detaches itself, so no further
                    // requests are made.
                    view.setOnScrollListener(null);
                    footerLoader.removeAllViews();
                }
                else if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    loadedList = false;
                    loadMoreContent();
                } else {
                    // Away from the end, the footer is cleared, which removes any reload button.
                    footerLoader.removeAllViews();
                }
            }
            Log.i(LOG_TAG, "Scrolling somehow!");
        }
    };
}
