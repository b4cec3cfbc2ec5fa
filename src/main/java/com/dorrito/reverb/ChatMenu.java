/*
 * Handles an options-menu tap for the chat screen in a fixed order: force the overflow menu on,
 * give the drawer toggle first claim, then dispatch by item id. The re-friend item calls
 * ChatSessions.reacquaint off the main thread and then rebuilds the static chat list's adapter on
 * the UI thread. Help toggles the shared PublicClass.helpActivated flag. A true result means the
 * item was consumed; false leaves it to the caller.
 */
package com.dorrito.reverb;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;

import androidx.appcompat.app.ActionBarDrawerToggle;

import java.lang.reflect.Field;

public class ChatMenu {
    private static final String LOG_TAG = ChatMenu.class.getSimpleName();

    public static boolean getMenu(MenuItem item, final Activity context, ActionBarDrawerToggle abdt) {
        /** Reveal the menu overflow if hiding it i.e. this device has 3 buttons i.e. home, back and task manager */
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            // Setting this private field to false makes the action bar show its overflow button
            // even when the device has a menu key.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ex) {
            // A reflection failure is stored and logged, and the tap is still dispatched.
            new ReverbException(context, ex).storeException(context.getClass().getCanonicalName());
            Log.i(LOG_TAG, ex.getLocalizedMessage());
        }

        int id = item.getItemId();

        // listen for navigation event
        if(abdt.isDrawerIndicatorEnabled()) {
            // When the drawer indicator is shown, the toggle handles the drawer icon, and that tap
            // never reaches the id checks.
            if(abdt.onOptionsItemSelected(item)) {
                return true;
            }
        }

        if (id == R.id.action_settings) {
            context.startActivity(new Intent(context, Settings.class));
            return true;
        }
        else if(id == R.id.action_helper) {
            PublicClass.helpActivated = !PublicClass.helpActivated;
            item.setChecked(PublicClass.helpActivated);

            if(item.isChecked()) {
                item.setIcon(R.drawable.selected_help_icon);
            }
            else {
                item.setIcon(R.drawable.unselected_help_icon);
            }
            return true;
        }
        else if(item.getItemId() == R.id.action_re_friend) {
            // reacquaint runs on a new thread, and true is returned at once, before it finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatSessions.reacquaint(context, ChatSessions.dbHelper, null);
                    // The list view may only be changed on the UI thread, so the adapter is
                    // replaced in a posted task.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The static list view may be null, so it is rebuilt only when it
                            // exists.
                            if(ChatSessions.chatSessions != null && context != null) {
                                ChatSessions.chatSessions.setAdapter(ChatSessions.getSessionsAdapter(context));
                                ((BaseAdapter) ChatSessions.chatSessions.getAdapter()).notifyDataSetChanged();
                            }
                        }
                    });
                }
            }).start();

            return true;
        }
        else if(id == android.R.id.home) {
            context.onBackPressed();
            return true;
        }

        return false;
    }
}
