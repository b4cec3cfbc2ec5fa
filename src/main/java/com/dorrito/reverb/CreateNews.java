/*
 * Shows an entry screen for creating a new news item or editing an existing one, with the existing
 * items listed in a ListView backed by a StreamDatabase table named after LOG_TAG. editExist fills
 * that table on a worker thread, first from local XML drafts and then from server pages of
 * LOAD_AMOUNT rows, and hands each result to the list on the UI thread. endListener asks for the
 * next page when the list end comes into view. The flags blockLoad, loadEnd and loadedList are
 * shared between the UI thread and the worker and decide when another load may start. Missing
 * caster images are fetched on loaderThread by imageLoader, and the table is kept across
 * recreation through onSaveInstanceState.
 */
package com.dorrito.reverb;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Drawer activity whose buttons call createNew, editExisting and newsClick, the handlers named by
 * the layout.
 */
public class CreateNews extends ReverbActivities.ReverbDrawerActivity{
    
private static final String LOG_TAG="CreateNews";
    
    /**
     * Page size asked of the server; a reply with fewer rows than this marks the end of the data.
     */
    private int LOAD_AMOUNT=10;
    /**
     * Container that is switched between a progress view, a reload view and listLayout.
     */
    private RelativeLayout myNews;
    private LinearLayout listLayout;
    private ListView newsList;
    /**
     * Footer inside listLayout that holds a 40dp spinner or reload button while more pages load.
     */
    private RelativeLayout footerLoader;
    /**
     * Set when the last server page was short or there was no connection; onScroll then detaches
     * itself.
     */
    private boolean loadEnd;
    /**
     * Ends the server loop in editExist once a reply arrives; cleared before each new page
     * request.
     */
    private boolean loadedList=false;
    private StreamDatabase streamDatabase;
    /**
     * True while an editExist worker runs, and from the start of a fresh launch, so scroll events
     * cannot start a second or unrequested load.
     */
    private boolean blockLoad=true;
    /**
     * Views mapped to help string resources, handed to HelpTouch in onStart.
     */
    private HashMap<View,Integer> helpText=new HashMap<View,Integer>();
    /**
     * Looper thread whose handler runs image downloads posted by the view binder; its looper is
     * quit in onDestroy.
     */
    private PublicClass.LoopingThread loaderThread;
    /**
     * Set by onSaveInstanceState so onDestroy keeps the table for the recreated activity.
     */
    private boolean savingState=false;
    /**
     * True between onStart and onStop; imageLoader stops retrying once it turns false.
     */
    private boolean isVisible=false;
    private File tempFolder;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.swipe_navigation);
        
        onDrawerCreate(R.layout.activity_create_news);
        
        tempFolder=new File(Environment.getExternalStorageDirectory(),
                "/Android/data/"+getPackageName()+"/Temp");
        
        // Both tests use the non-short-circuit operator; mkdir creates only the last directory in
        // the path.
        if(!tempFolder.exists()|!tempFolder.isDirectory()) {
            tempFolder.mkdir();
        }
        
        // The two create buttons share one help text, and so do the two edit buttons.
        helpText.put(findViewById(R.id.create_new1),R.string.help_create_news_new);
        helpText.put(findViewById(R.id.edit_existing1),R.string.help_create_news_edit);
        helpText.put(findViewById(R.id.create_new2),R.string.help_create_news_new);
        helpText.put(findViewById(R.id.edit_existing2),R.string.help_create_news_edit);
        
        {
            myNews=(RelativeLayout) findViewById(R.id.existing_news);
            
            // Inflated without attaching; it is added to myNews only once there are rows to show.
            listLayout=(LinearLayout) inflater.inflate(R.layout.activity_playlist_channels,
                    myNews,false);
            newsList=(ListView) listLayout.findViewById(R.id.online_playlist);
            newsList.setOnScrollListener(endListener);
            
            loaderThread=new PublicClass.LoopingThread();
            loaderThread.start();
            
            // Polls every 50 ms until loaderThread reports it is launched, before any binding can
            // post image jobs to its handler.
            while(!loaderThread.launched) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ReverbException appException=new ReverbException(
                            CreateNews.this,e);
                    appException.storeException(getClass().getCanonicalName());
                }
            }
            
            footerLoader=(RelativeLayout) listLayout.findViewById(R.id.footer_loader);
            
            // On recreation the serialized StreamDatabase is taken back; when it has no helper,
            // one is attached again if the database and the LOG_TAG table still exist.
            if(savedInstanceState!=null) {
                streamDatabase=(StreamDatabase) savedInstanceState.getSerializable("bigData");
                
                if (streamDatabase!=null) {
                    
                    boolean shouldCreate=streamDatabase.getDbHelper()!=null?false:true;
                    
                    if (StreamDatabase.databaseExists(this)&shouldCreate) {
                        if(StreamDatabase.tableExists(this, LOG_TAG)) {
                            
                            streamDatabase.setDbHelper(StreamDatabase.getDbHelper(this));
                            
                        }
                    }
                    
                    // With a helper the saved rows are shown at once; without one the object is
                    // dropped so a later editExist starts a new table.
                    if (streamDatabase.getDbHelper()!=null) {

                        myNews.removeAllViews();
                        myNews.addView(listLayout);
                        newsList.setAdapter(newsListAdapter(streamDatabase));
                        
                    }else {
                        
                        streamDatabase=null;
                        
                    }
                }

                // Paging is unblocked only on recreation; on a fresh launch it stays blocked until
                // the first editExist worker ends.
                blockLoad=false;
            }else {
                
                // A fresh launch drops any table left behind by an earlier instance.
                StreamDatabase.deleteTable(this,LOG_TAG);
                
            }
            
            
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        return onDrawerCreateOptionsMenu(menu, R.menu.menu_blank);

    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        BlankMenu blankMenu=new BlankMenu();
        
        // BlankMenu handles the item first; only unhandled items reach the superclass.
        boolean menuChecker=blankMenu.getMenu(item, this, drawerToggle);
        
        if (menuChecker) {
            return true;
        } else {
            // Handle your other action bar items...
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Lets imageLoader retries run while the screen is shown.
        isVisible=true;
        
        PublicClass.helpActivated=false;
        
        SQLiteOpenHelper appDatabase=AppUsageDatabase.setDbHelper(CreateNews.this);
        
        // Usage rows are keyed by the registered name, or by appId when the name is null or empty.
        String registeredName=(PublicClass.RegisteredName!=null&&PublicClass.
                RegisteredName.length()>0)?PublicClass.RegisteredName
                :PublicClass.appId;
        
        AppUsageDatabase.insertRow(appDatabase, registeredName, LOG_TAG,
                null, "Started", null);
        
        final LinearLayout layout=(LinearLayout) findViewById(R.id.main_layout);
        
        // Polls every 100 ms until the inherited menu is built, then installs the help touch
        // listener on the UI thread, since HelpTouch needs the helper menu item.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while(menu==null|layout==null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        ReverbException appException=new ReverbException(
                                CreateNews.this,e);
                        appException.storeException(CreateNews.this.getClass().getCanonicalName());
                    }
                }
                
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        
                        layout.setOnTouchListener(new PublicClass.HelpTouch(layout,
                                CreateNews.this, helpText, menu.findItem(R.id.action_helper)));
                        
                        Log.i(LOG_TAG,"Help Activating!!!");

                    }
                    
                });
                
            }
            
        }).start();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Makes any running imageLoader loop stop at its next check.
        isVisible=false;
        
        PublicClass.helpActivated=false;
        
        SQLiteOpenHelper appDatabase=AppUsageDatabase.setDbHelper(CreateNews.this);
        
        String registeredName=(PublicClass.RegisteredName!=null&&PublicClass.
                RegisteredName.length()>0)?PublicClass.RegisteredName
                :PublicClass.appId;
        
        AppUsageDatabase.insertRow(appDatabase, registeredName, LOG_TAG,
                null, "Stopped", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Marked before saving so onDestroy does not delete the table this bundle points to.
        savingState=true;
        
        try {
            
            outState.putSerializable("bigData", streamDatabase);
            
            super.onSaveInstanceState(outState);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    @Override
    protected void onDestroy() {
        
        // Ends loaderThread; image jobs still queued on it do not run.
        loaderThread.looper.quit();
        
        // The table is deleted only when the activity is destroyed without state being saved.
        if (!savingState) {
            
            StreamDatabase.deleteTable(this,LOG_TAG);
            
        }
        
        super.onDestroy();
    }
    
    public void createNew(View view) {
        Log.i(LOG_TAG, "Create new clicked");
        // Opens the editor without the edit and from extras that newsClick passes.
        Intent create=new Intent(CreateNews.this,NewsEditor.class);
        startActivity(create);
    }
    
    public void editExisting(View view) {
        
        // Resets the paging flags so the first page is requested again.
        loadedList=false;
        loadEnd=false;
        // The list is read afresh from the drafts folder and the server.
        StreamDatabase.deleteTable(this,LOG_TAG);
        streamDatabase=null;
        newsList.setAdapter(null);
        
        editExist();
        
        // Reattached because onScroll removes the listener once loadEnd is set.
        newsList.setOnScrollListener(endListener);

    }
    
    public void newsClick(View view) {
        // The clicked view's grandparent is taken to be the ListView, and the row position is
        // looked up from it.
        ListView mListView=(ListView) view.getParent().getParent();
        
        int position=mListView.getPositionForView(view);
        
        Cursor cursor=(Cursor) mListView.getAdapter().getItem(position);
        
        Log.i(LOG_TAG,"cursor row count="+cursor.getCount()+" ; cursor column count="+
                cursor.getColumnCount());
        
        Log.i(LOG_TAG,"cursor position="+cursor.getPosition()+ " ; pos="+position);
        
        Intent editNews=new Intent(CreateNews.this,NewsEditor.class);
        // Passes the row's id (the file name for local drafts) and its source, local or online, to
        // the editor.
        editNews.putExtra("edit",cursor.getString(cursor.getColumnIndex("id")));
        editNews.putExtra("from",cursor.getString(cursor.getColumnIndex("mFrom")));
        
        startActivity(editNews);
        
    }
    
    private void editExist() {
        
        Log.i(LOG_TAG, "Edit existing clicked");
        // Set before the worker starts so the many onScroll calls that follow cannot launch
        // another worker; the worker clears it when it ends.
        blockLoad=true;
        
        // With rows already shown only a 40dp footer spinner is added; otherwise the whole area
        // becomes a spinner.
        if (newsList.getCount()>0) {
            
            footerLoader.removeAllViews();
            
            RelativeLayout loader=(RelativeLayout) inflater.inflate(R.layout.progress_layout, 
                    footerLoader,false);
            
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) loader.getLayoutParams();
            params.height=PublicClass.displayParam(CreateNews.this, 40);
            loader.setLayoutParams(params);
            
            footerLoader.addView(loader);
            
        }else {
            
            myNews.removeAllViews();
            inflater.inflate(R.layout.progress_layout, myNews, true);
            
        }
        
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Rebinds to the existing LOG_TAG table, if any, so new rows add to what is
                // already listed.
                if (StreamDatabase.databaseExists(CreateNews.this)) {
                    if(StreamDatabase.tableExists(CreateNews.this, LOG_TAG)) {
                        streamDatabase=new StreamDatabase(CreateNews.this);
                        streamDatabase.setTable(LOG_TAG);
                    }
                }
                
                File newsFolder=new File(Environment.getExternalStorageDirectory(),"/Android/data/"
                        +getPackageName()+"/news");
                
                // Stays empty when the drafts folder is missing, so files.length is 0 in the
                // offset sum below.
                File[] files=new File[0];
                
                if (newsFolder.exists()) {
                    
                    files=newsFolder.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File file) {
                            return file.getName().endsWith(".xml");
                        }
                        
                    });
                    
                    // Counts local rows already in the table; drafts are scanned only when there
                    // are more .xml files than local rows, e.g. 4 files with 3 listed scans them
                    // all and adds the one missing.
                    int count=0;
                    
                    if (streamDatabase!=null) {
                        
                        Cursor cursor=streamDatabase.getContent(new String[]{"_id"}, "mFrom", "local");
                        
                        count=cursor.getCount();
                        
                        cursor.close();
                        
                    }
                    
                    if (count<files.length) {
                        for(File file:files) {
                            try {
                                // Drafts already listed are not added again.
                                if (streamDatabase!=null) {
                                    Cursor known=streamDatabase.getContent(new String[]{"_id"}, "id", file.getName());
                                    int rows=known.getCount();
                                    known.close();
                                    if (rows>0) continue;
                                }
                                addLocal(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ReverbException appException=new ReverbException(
                                        CreateNews.this,e);
                                appException.storeException(CreateNews.this.getClass().getCanonicalName());
                            }
                        }
                        
                        // addLocal may just have created streamDatabase, so a new adapter is built
                        // over it, with listLayout swapped in if the list was empty.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (newsList.getCount()<=0) {
                                    myNews.removeAllViews();
                                    myNews.addView(listLayout);
                                }
                                
                                newsList.setAdapter(newsListAdapter(streamDatabase));
                                newsList.invalidate();
                            }
                            
                        });
                    }
                    
                }
                
                // Without a connection the server loop is skipped and loadEnd stops further scroll
                // paging.
                if (!ServerHandler.connectionTest()) {
                    loadEnd=true;
                }
                
                // Server filter on the caster name with single quotes doubled for the SQL literal;
                // a null name becomes the text "null".
                String where="Caster='"+String.valueOf(PublicClass.RegisteredName).replace("'", "''")+"'";
                
                // Repeats while connected until a non-null reply arrives; a null reply leads
                // straight to another request.
                while(ServerHandler.connectionTest()&&!loadedList) {
                    
                    long count=0;
                    
                    if (!(streamDatabase==null||streamDatabase.getDbHelper()==null)) {
                        
                        count=streamDatabase.getCount();
                        
                    }
                    
                    // The server offset is the table's row count minus the draft files, e.g. 13
                    // rows with 3 drafts requests from 10, just past the 10 online rows held.
                    String start=String.valueOf(count-files.length);
                    
                    String limit=String.valueOf(LOAD_AMOUNT);
                    
                    final ArrayList<HashMap<String, Object>> data;
                    
                    data=ServerHandler.getNewsAndEvents(start, limit, null, where, null, null);
                    
                    if (data!=null) {
                        
                        // Tags server rows so the binder shows the network icon and newsClick
                        // passes online.
                        for(HashMap<String,Object> extra:data) {
                            extra.put("mFrom", "online");
                        }

                        // e.g. 7 rows against a page size of 10 means no further page.
                        loadEnd=data.size()<LOAD_AMOUNT;
                        
                        Log.i(LOG_TAG, "the number of elements in data = "+data.size());
                        
                        if (!data.isEmpty()) {

                            // Only the first non-empty page creates the table; later pages reach
                            // it through the adapter's updateData.
                            if (streamDatabase==null) {
                                streamDatabase=new StreamDatabase(CreateNews.this, data, LOG_TAG);
                            }

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if(newsList.getCount()<=0) {
                                        myNews.removeAllViews();
                                        myNews.addView(listLayout);
                                    }

                                    if (newsList.getAdapter()!=null) {
                                        
                                        PublicClass.ReverbSimpleAdapter simpAdapter=
                                                (PublicClass.ReverbSimpleAdapter)newsList.getAdapter();
                                        
                                        simpAdapter.updateData(data);
                                        
                                    }else {
                                        
                                        newsList.setAdapter(newsListAdapter(streamDatabase));
                                        
                                    }
                                    
                                    ((BaseAdapter)newsList.getAdapter()).notifyDataSetChanged();
                                    
                                    // The footer spinner is cleared once the new rows are in the
                                    // list.
                                    footerLoader.removeAllViews();
                                }

                            });
                        }else {
                            // An empty reply with nothing listed clears the spinner and leaves the
                            // area blank.
                            if(newsList.getCount()==0) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        myNews.removeAllViews();
                                    }
                                    
                                });
                            }
                        }

                        loadedList=true;
                    }

                }
                
                // Reached when the loop ended without a reply, i.e. no connection: a reload button
                // goes in the footer or fills the area, and its click runs editExist again.
                if (!loadedList) {
                    
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            
                            if(newsList.getCount()>0) {
                                
                                footerLoader.removeAllViews();
                                
                                RelativeLayout load=(RelativeLayout) inflater.inflate(R.layout.reload_online,
                                        footerLoader,false);
                                RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) load.getLayoutParams();
                                params.height=PublicClass.displayParam(CreateNews.this, 40);
                                load.setLayoutParams(params);
                                footerLoader.addView(load);
                                
                                Log.i(LOG_TAG,"Setting reload layout");

                                Button loader=(Button) findViewById(R.id.reload_online);
                                loader.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        editExist();
                                    }

                                });
                                
                            }else {
                                
                                myNews.removeAllViews();
                                inflater.inflate(R.layout.reload_online, myNews, true);

                                Button loader=(Button) findViewById(R.id.reload_online);
                                loader.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        editExist();
                                    }

                                });
                            }

                        }

                    });
                }
                
                // Reopens scroll paging only after the UI work for this load has been posted.
                blockLoad=false;
                
            }

        }).start();

    }
    
    private PublicClass.ReverbSimpleAdapter newsListAdapter(
            final StreamDatabase streamDatabase) {
        // The six view ids pair by position with the first six column names; art, tries and id are
        // read by the binder and image loader rather than shown directly.
        int[] to = { R.id.news_image,
                R.id.news_title, R.id.news_body,
                R.id.news_author, R.id.news_date, R.id.where_from };

        String[] from = { "caster", "title", "part", "caster_name", "date", "mFrom", "art", "tries", "id" };

        final PublicClass.ReverbSimpleAdapter adapter = new PublicClass.ReverbSimpleAdapter(
                this, streamDatabase, R.layout.news_list_item,
                from, to, null, 0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor,
                    int columnIndex) {
                // The image view shows the stored art blob; if it is missing or fails to decode, a
                // placeholder is set and a download job is posted.
                if (view.getId() == R.id.news_image) {
                    byte[] image = cursor.getBlob(cursor
                            .getColumnIndex("art"));
                    Bitmap art = null;

                    if (image != null) {
                        art = BitmapFactory.decodeByteArray(image, 0,
                                image.length);
                        if (art != null) {
                            ((ImageView) view).setImageBitmap(art);
                        }
                    }

                    if (art == null) {
                        ((ImageView) view).setImageResource(R.drawable.image_ic);
                        
                        // A separate cursor for just this row, found by _id, is given to the job,
                        // which closes it, since the adapter's cursor moves on and may be
                        // replaced.
                        final Cursor imageCursor=streamDatabase.getContent(cursor
                                .getColumnNames(),"_id",
                                cursor.getString(cursor.getColumnIndex("_id")));
                        
                        // Load the caster image off the UI thread
                        loaderThread.mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                try {
                                    imageLoader(imageCursor,streamDatabase,
                                            adapter,"caster");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ReverbException appException=new ReverbException(
                                            CreateNews.this,e);
                                    appException.storeException(CreateNews.this.getClass().getCanonicalName());
                                }
                            }
                        });
                    }

                    return true;
                } else if (view.getId()==R.id.where_from) {
                    
                    // The mFrom column picks the icon; other values leave the view unchanged.
                    if (cursor.getString(columnIndex).equals("local")) {
                        
                        ((ImageView)view).setImageResource(R.drawable.ic_unknown_file);
                        
                    }else if(cursor.getString(columnIndex).equals("online")) {
                        
                        ((ImageView)view).setImageResource(R.drawable.net_connection);
                        
                    }
                    
                    return true;
                }

                // Other views get the adapter's default text binding.
                return false;
            }
        });

        return adapter;
    }
    
    /**
     * Synchronized on the activity so only one download loop runs at a time.
     */
    private synchronized void imageLoader(final Cursor streamCursor, 
            final StreamDatabase streamDatabase,
            final PublicClass.ReverbSimpleAdapter adapter, String photo) {
        
        Bitmap art = null;
        streamCursor.moveToFirst();

        // The tries stored in the row carry across calls, e.g. a row already at 1 gets at most two
        // more attempts.
        int tries = streamCursor.getInt(streamCursor.getColumnIndex("tries"));

        // Stops after a decodable image, after the third attempt, on loss of connection or when
        // the activity stops; the connection is checked on each pass while the activity is
        // visible.
        while (isVisible && ServerHandler.connectionTest() & art == null
                & tries < 3) {
            
            String id = streamCursor.getString(streamCursor
                    .getColumnIndex(photo));
            byte[] content = ServerHandler.getMemberImage(100, id);
            
            tries++;
            // The attempt is recorded before the download result is known, so failed attempts
            // count toward the limit of three.
            streamDatabase.updateColumn(tries, "tries", photo, id);

            if (content != null) {
                art = BitmapFactory.decodeByteArray(content, 0,
                        content.length);
            }

            if (art != null) {
                // The raw bytes are stored so the binder can decode them next time without the
                // network.
                streamDatabase.updateColumn(content, "art", photo, id);

                runOnUiThread(new Runnable() {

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

        // The adapter gets a fresh query with the same columns so its rows include the new art and
        // tries.
        if (art != null) {
            final String[] columns=streamCursor.getColumnNames();
            
            runOnUiThread(new Runnable() {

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

        // This job owns the cursor created in the binder and closes it here.
        streamCursor.close();
    }
    
    private AbsListView.OnScrollListener endListener=new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            // Ignored while a load is running.
            if(!blockLoad) {
                // With no more pages the listener detaches itself and clears the footer.
                if (loadEnd) {

                    view.setOnScrollListener(null);
                    footerLoader.removeAllViews();
                    Log.i(LOG_TAG,"scroll listener 1 called");

                } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {

                    loadedList=false;
                    editExist();
                    Log.i(LOG_TAG,"Scroll listener 2 called");

                }else {

                    // Mid-list scrolling clears any leftover footer view.
                    footerLoader.removeAllViews();
                    Log.i(LOG_TAG,"scroll listner 3 called");
                    
                }
            }

            Log.i(LOG_TAG,"Scrolling somehow!");
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };
    
    private void addLocal(File file) throws Exception {
        
        // Parses one draft; a missing title element throws, which the caller logs before moving on
        // to the next file.
        DocumentBuilderFactory dFactory=DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder=dFactory.newDocumentBuilder();
        Document document=dBuilder.parse(file);
        Element main=document.getDocumentElement();
        
        HashMap<String,Object> data=new HashMap<String,Object>();
        
        data.put("title",main.getElementsByTagName(
                "title").item(0).getTextContent());
        // The caster is the current user, and the date is when the draft was listed, not when it
        // was written.
        data.put("caster", PublicClass.RegisteredName);
        
        final String DATE_FORMAT="hh:mm:ssa dd/MM/yyyy";
        
        SimpleDateFormat formatted=new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        
        data.put("date", formatted.format(Calendar.getInstance().getTime()));

        NodeList bodyNode=main.getElementsByTagName("body");

        if(bodyNode.getLength()>0) {

            String bodyText=bodyNode.item(0).getTextContent();
            // Keeps the first 60 characters as the preview, e.g. a 150-character body gives 60;
            // with no body element the row has no part value.
            String bodyPart=bodyText.length()>60?bodyText.substring(0, 60):bodyText;

            data.put("part", bodyPart);
        }

        data.put("caster_name",PublicClass.getLocalString(CreateNews.this,"username"));
        
        // The file name is the row id, used by editExist to skip drafts already listed.
        data.put("id", file.getName());
        data.put("mFrom", "local");
        // Starts at 0 so imageLoader may try up to three downloads.
        data.put("tries", 0);
          
        byte[] imageContentBytes=null;
        
        try {
            
            // Uses the user's own jpg from the images folder; without it art stays null and the
            // binder will request it from the server.
            File imagePath=new File(Environment.getExternalStorageDirectory(),
                    "/Android/data/"+getPackageName()+"/images/"+
                    PublicClass.RegisteredName+".jpg");
            
            if (imagePath.exists()) {
                imageContentBytes=readFile(imagePath);
            }
            
        }catch(IOException e) {
            e.printStackTrace();
            ReverbException appException=new ReverbException(CreateNews.this,e);
            appException.storeException(getClass().getCanonicalName());
        }
        
        Log.i(LOG_TAG, "Art size= "+(imageContentBytes!=null?imageContentBytes.length:"null"));
        data.put("art", imageContentBytes);
        
        ArrayList<HashMap<String,Object>> dataPack=new ArrayList<HashMap<String,Object>>();
        
        dataPack.add(data);

        // Adds the row to the existing table, or creates the table with this single row.
        if (streamDatabase!=null && streamDatabase.getDbHelper()!=null) {
            streamDatabase.populate(dataPack);
        } else if(!dataPack.isEmpty()) {
            streamDatabase=new StreamDatabase(CreateNews.this, dataPack, LOG_TAG);
        }
        
    }
    
    private byte[] readFile(File file) throws IOException {
        
        Log.i(LOG_TAG, "Coming through file reader!!! for["+file.getPath()+"]");
        
        BufferedInputStream bufferedInput=
                new BufferedInputStream(new FileInputStream(file));
        // Fixed 5,000,000-byte buffer filled in 128-byte chunks until end of stream.
        ByteBuffer buffer = ByteBuffer.allocate(5000000);
        int bytesRead = 0;
        
        int count=0;
        
        while(bytesRead>=0&&buffer.position()<buffer.capacity()) {
            byte[] content=new byte[128];
            
            bytesRead = bufferedInput.read(content);
            
            // A chunk is stored only while more than 128 bytes remain free, so later content is
            // read and dropped.
            if(buffer.remaining()>content.length&&bytesRead>=0) {
                buffer.put(content,0,bytesRead);
                count++;
            }
        }
        
        Log.i(LOG_TAG, "Number of come throughs="+count);
        
        bufferedInput.close();
        
        // Flip sets the limit to the bytes written, so the array below matches the data size.
        buffer.flip();
        
        byte[] contentBytes=new byte[buffer.limit()];
        buffer.get(contentBytes);
        
        return contentBytes;
    
    }

}
