/*
 * Shows one song's metadata from the music database, lets the user edit and save the text fields,
 * and asks the LibraryUpdater service to refresh the song. The song index comes from saved state
 * or the launching intent and drives every read, write and service request. The Edit button flips
 * the fields between read-only and editable, and leaving edit mode writes all five fields back.
 * UpdateReceiver, registered in onCreate and unregistered in onDestroy, reloads the views when the
 * service reports the song updated, and shows progress icons on a menu item. onCreate sets this
 * activity's up-to-date flag, and onStart recreates the activity when that flag has been cleared.
 */
package com.dorrito.reverb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class MusicMetadata extends ReverbActivities.ReverbDrawerActivity {
    
    private SQLiteOpenHelper dbHelper;
    private EditText metaTitle, metaAlbum, metaArtist, metaFeatures, metaProduce;
    private ImageView metaArt;
    private long index;
    private static final String LOG_TAG = "MusicMetadata";
    private MenuItem menuProgress;
    private UpdateReceiver receiver;
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        
        // Codes for initializing the contentView and drawer
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_navigation);
        super.onDrawerCreate(R.layout.activity_music_metadata);
    
        // The same helper serves every query and update below, so it must be set before fillData
        // runs.
        dbHelper = MusicDatabase.setDbHelper(getApplicationContext());
    
        // Marks this activity's data as up to date with the database
        PublicClass.dbUpToDate.put(getResources().getString(R.string.title_activity_music_metadata), true);
        
        // initializes UI elements
        metaTitle = findViewById(R.id.meta_title);
        metaAlbum = findViewById(R.id.meta_album);
        metaArtist = findViewById(R.id.meta_artist);
        metaFeatures = findViewById(R.id.meta_feature);
        metaProduce = findViewById(R.id.meta_produced);
        metaArt = findViewById(R.id.meta_art);
        Log.i(LOG_TAG, "Test content on titleView: [" + metaTitle.getText().toString() + "]");
        
        
        // Saved state takes priority, so a rotated activity keeps the song it had even if the
        // intent differs. With neither source the index is -1, which fillData treats as no song.
        if (savedInstanceState != null) {
            index = savedInstanceState.getLong("Song Index");
        } else {
            index = getIntent().getLongExtra("Song Index", -1);
        }
        Log.i(LOG_TAG, "Index is: " + index);
        
        // The long index is narrowed to int here and in every database and service call.
        fillData((int) index);
        // Fields start read-only until the Edit button switches them on.
        setEditable(false);
        
        receiver = new UpdateReceiver();
        // Both actions go to the one UpdateReceiver, which tells them apart by action string.
        registerReceiver(receiver, new IntentFilter("com.dorrito.reverb.action.UPDATE_ONE"));
        registerReceiver(receiver, new IntentFilter("com.dorrito.reverb.action.UPDATE_PROGRESS"));
    }
    
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Store the Intent extra to bundle to be retrieved in onCreate if activity is destroyed or on screen rotation
        outState.putLong("Song Index", index);
    }
    
    // A Method to create menu and set Menu Items' visibility, where necessary
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        
        // Calls the drawer's menu creation method to create all menu items
        boolean created = onDrawerCreateOptionsMenu(menu, R.menu.menu_main_player);
        
        // Sets the menuProgress MenuItem for downloads and associated activities
        menuProgress = menu.findItem(R.id.menu_progress);
        
        // The menu is inflated from the main player's resource, so these three items are removed
        // from it for this screen.
        menu.removeItem(R.id.online_update);
        menu.removeItem(R.id.music_metadata);
        menu.removeItem(R.id.action_helper);
        
        return created;
    }
    
    // Handles action bar item clicks
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handles drawer_toggle click
        if (super.onOptionsItemSelected(item)) { return true; } else {
            
            // Calls the plain method, getMenu();, to get menu for all activities
            return MenuClass.getMenu(item, this, (int) index, null, drawerToggle);
        }
    }
    
    /**
     * The drawer toggle syncs here, after the saved state has been restored.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle action bar state after onRestore Must be done from here.
        drawerToggle.syncState();
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override public void onStart() {
        super.onStart();
        
        //Recreate the activity if it's db is no longer up-to-date
        try {
            // The flag is keyed by this activity's title string. If it is false, the activity
            // recreates itself and returns before logging usage. A missing key unboxes null and
            // throws, which the catch logs before continuing.
            if (!PublicClass.dbUpToDate.get(getResources().getString(R.string.title_activity_music_metadata))) {
                recreate();
                return;
            }
        } catch (Exception e) { e.printStackTrace(); }
        
        // Registers the app usage with AppUsageDatabase
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0
                ? PublicClass.RegisteredName : PublicClass.appId, "MusicMetadata", null, "Started", null);
    }
    
    /**
     * The user is logged as RegisteredName when it is non-null and non-empty, otherwise as appId,
     * same as in onStart.
     */
    @Override protected void onStop() {
        super.onStop();
        
        // Registers the app usage with AppUsageDatabase
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this),
                PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0
                ? PublicClass.RegisteredName : PublicClass.appId, "MusicMetadata", null, "Stopped", null);
    }
    
    
    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver must not outlive the activity.
        unregisterReceiver(receiver);
        SQLiteDatabase.releaseMemory();
    }
    
    // Codes to fill the content views
    private void fillData(int row) {
        
        // A negative row, such as the -1 default, skips the query and leaves the views as
        // inflated.
        if (row >= 0) {
            Cursor data = MusicDatabase.getSongData(dbHelper, row);
            // An empty cursor leaves the views unchanged, but the cursor is still closed below.
            if (data.moveToFirst()) {
                Log.i(LOG_TAG, "Test title: [" + data.getString(0) + "]");
                metaTitle.setText(data.getString(0));
                Log.i(LOG_TAG, "Displayed title: [" + metaTitle.getText().toString() + "]");
                metaArtist.setText(data.getString(1));
                metaAlbum.setText(data.getString(2));
                // Columns 4 and 5 fill producer and features; column 3 is not read here.
                metaProduce.setText(data.getString(4));
                metaFeatures.setText(data.getString(5));
                // The art is looked up by the song's file path and the album id stored for that
                // path.
                String filePath = MusicDatabase.getFilepath(dbHelper, row);
                metaArt.setImageBitmap(PublicClass.getAlbumArt(filePath, MusicDatabase.getAlbumId(dbHelper, filePath), getResources()));
            }
            
            data.close();
        }
    }
    
    // Set button editable
    public void setEditable(View v) {
        Button button = (Button) v;
        
        // The button's current label decides the direction, and the label is swapped after each
        // switch. A label matching neither string does nothing.
        if (button.getText().toString().equals(getString(R.string.edit_button))) {
            
            // Makes the the views Editable
            setEditable(true);
            
            button.setText(getString(R.string.unedit_button));
        } else if (button.getText().toString().equals(getString(R.string.unedit_button))) {
            // Makes the the views Uneditable
            setEditable(false);
            // Updates the database with changes
            MusicDatabase.updateDatabase(dbHelper, "SONG_TITLE", metaTitle.getText().toString(), (int) index, 3);
            // Each column is written in its own call with the same index and trailing argument 3,
            // so five updates run per save.
            MusicDatabase.updateDatabase(dbHelper, "ARTIST", metaArtist.getText().toString(), (int) index, 3);
            MusicDatabase.updateDatabase(dbHelper, "ALBUM_TITLE", metaAlbum.getText().toString(), (int) index, 3);
            MusicDatabase.updateDatabase(dbHelper, "PRODUCER", metaProduce.getText().toString(), (int) index, 3);
            MusicDatabase.updateDatabase(dbHelper, "FEATURE", metaFeatures.getText().toString(), (int) index, 3);
            
            button.setText(getString(R.string.edit_button));
        }
    }
    
    // The method that performs the SetEditable change
    private void setEditable(boolean editable) {
        // TYPE_NULL stops keyboard input, and TYPE_CLASS_TEXT allows plain text; the five fields
        // always change together.
        metaTitle.setInputType(editable ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        metaArtist.setInputType(editable ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        metaAlbum.setInputType(editable ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        metaProduce.setInputType(editable ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        metaFeatures.setInputType(editable ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }
    
    // The method to be performed manually when updateMetadata button is clicked
    public void updateMetadata(View view) {
        
        // While the service runs, the request is only acknowledged with a toast and no intent is
        // sent.
        if (LibraryUpdater.serviceRunning) {
            Toast.makeText(this, getString(R.string.meta_update_queue), Toast.LENGTH_SHORT).show();
        } else {
        
            // The service receives the flag "Update" set to 1 and the song index under "SongId".
            Intent i = new Intent(this, LibraryUpdater.class);
        
            // Passes the service the flag
            i.putExtra("Update", 1);
        
            // Passes the index of the song to update
            i.putExtra("SongId", (int) index);
        
            startService(i);
        }
    }
    
    private class UpdateReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Only the two registered actions are handled; any other action falls through the
            // switch untouched.
            switch (intent.getAction()) {
                case "com.dorrito.reverb.action.UPDATE_ONE":
                    Log.i(LOG_TAG, "IS in Action_Update_One!!!");
                    // Reloads the views from the database using the current index, so edits made
                    // by the service appear without a restart.
                    fillData((int) index);
                    break;
                case "com.dorrito.reverb.action.UPDATE_PROGRESS":
                    // A missing extra defaults to 0, which, like any other value not listed,
                    // leaves the menu item as it is.
                    switch (intent.getIntExtra("SERVICE_BROADCAST", 0)) {
                        case 60:
                            menuProgress.setVisible(true);
                            menuProgress.setIcon(R.drawable.download_a);
                            break;
                        case 80:
                            menuProgress.setVisible(true);
                            menuProgress.setIcon(R.drawable.download_b);
                            break;
                        case 70:
                            menuProgress.setVisible(true);
                            // This drawable is cast to AnimationDrawable and started after being
                            // set; the other codes set static icons.
                            menuProgress.setIcon(R.drawable.download_anim);
                            ((AnimationDrawable) menuProgress.getIcon()).start();
                            break;
                        case 90:
                            menuProgress.setVisible(true);
                            menuProgress.setIcon(R.drawable.download_c);
                            break;
                        
                        case 100:
                            // Code 100 hides the progress item; any later code from 60 to 90 makes
                            // it visible again.
                            menuProgress.setVisible(false);
                            break;
                    }
                    break;
            }
        }
    }
}
