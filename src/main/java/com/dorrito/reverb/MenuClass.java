package com.dorrito.reverb;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;

/**
 * Contains an encapsulation of the operations of the general menu for application.
 */

public class MenuClass {

    private static final String LOG_TAG = "MenuClass";

    /**
     * Handles the selection of an item of the general menu.
     *
     * @param item      Item clicked
     * @param context   Current activity
     * @param songPos   The position of the song
     * @param songCursor    The current cursor
     * @param actionBarDrawerToggle     Action bar drawer toggle for navigation.
     * @return          Success state
     */
    public static boolean getMenu(MenuItem item, FragmentActivity context, final int songPos,
                                  Cursor songCursor, ActionBarDrawerToggle actionBarDrawerToggle) {

        //For manufactured android devices lacking permanent menu button
        //android menu button is shown.
        try {
            // Sets the private flag sHasPermanentMenuKey so the overflow menu shows. If the field
            // is absent, getDeclaredField throws, and the catch logs it while menu handling
            // continues.
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.
                    getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Log.i(LOG_TAG, ex.getLocalizedMessage());
            ReverbException exception = new ReverbException(context, ex);
            exception.storeException(context.getClass().getCanonicalName());
        }

        // True for every handled id. The default case returns false so the caller can pass the
        // item on.
        boolean returned = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();
        //First check if the Drawer toggle button was clicked.
        if (actionBarDrawerToggle.isDrawerIndicatorEnabled() &&
                actionBarDrawerToggle.onOptionsItemSelected(item)) return true;

        // Drawer-toggle clicks have already returned true above, so they never reach this switch.
        switch (id) {

            case R.id.action_settings:
                Intent intent = new Intent(context, Settings.class);
                context.startActivity(intent);
                break;

            case R.id.full_player:
                // Passes the list position as "songId". The metadata case converts the position to
                // a database id through the cursor.
                intent = new Intent(context, PlayerActivity.class);
                intent.putExtra("songId", songPos);
                intent.putExtra("file", "file");
                context.startActivity(intent);
                break;

            case R.id.online_update:

                // Only one library update at a time. A second request while running only shows a
                // toast.
                if (!LibraryUpdater.serviceRunning) {

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, LibraryUpdater.class);
                            intent.putExtra("Update", 2);
                            context.startService(intent);
                        }
                    });
                    thread.start();
                }else{
                    Toast.makeText(context, context.getString(R.string.meta_update_queue),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.music_metadata:
                intent = new Intent(context, MusicMetadata.class);
                Log.i(LOG_TAG, "SongId is: " + songPos);
                intent.putExtra("Song Index", MusicDatabase.getIdAtPosition(songCursor, songPos));
                context.startActivity(intent);
                break;

            case R.id.action_helper:

                //Toggle help mode.
                PublicClass.helpActivated ^= true;

                // The help flag is shared state, so the check mark and icon follow it rather than
                // the item's previous state.
                item.setChecked(PublicClass.helpActivated);
                // Change icon depending on check state.
                if (item.isChecked()) item.setIcon(R.drawable.selected_help_icon);
                else item.setIcon(R.drawable.unselected_help_icon);

                break;
            case android.R.id.home:
                context.onBackPressed();
                break;
            case R.id.equalizer:
                try {
                    // Failures opening the equalizer are logged and stored without leaving the
                    // menu handler.
                    MusicEqualizer.newInstance().showDialog(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    ReverbException exception = new ReverbException(context, e);
                    exception.storeException(context.getClass().getCanonicalName());
                }
                break;
            default:
                returned = false;
                break;
        }

        return returned;

    }
}
