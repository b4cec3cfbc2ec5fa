/*
 * Handles an options-menu tap for a drawer activity: it forces the overflow menu on, lets the
 * drawer toggle claim the item, then acts on settings, help and home by id. A true result means
 * the item was consumed.
 */
package com.dorrito.reverb;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import androidx.appcompat.app.ActionBarDrawerToggle;

import java.lang.reflect.Field;

public class BlankMenu {

    private static final String LOG_TAG = BlankMenu.class.getSimpleName();

    public boolean getMenu(MenuItem item, final Activity context, ActionBarDrawerToggle abdt) {
        /** Reveal the menu overflow if hiding it i.e. this device has 3 buttons i.e. home, back and task manager */
        try {
            // Sets the private sHasPermanentMenuKey field to false through reflection, so the
            // action bar shows its overflow button even on devices with a hardware menu key; this
            // runs on every call.
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ex) {
            // If the field is missing or inaccessible, the error is stored and logged and the tap
            // is still handled.
            new ReverbException(context, ex).storeException(context.getClass().getCanonicalName());
            Log.i(LOG_TAG, ex.getLocalizedMessage());
        }

        int id = item.getItemId();

        // listen for navigation event
        if(abdt.isDrawerIndicatorEnabled()) {
            if(abdt.onOptionsItemSelected(item)) {
                return true;
            }
        }

        if (id == R.id.action_settings) {
            context.startActivity(new Intent(context, Settings.class));
            return true;
        }

        else if(id == R.id.action_helper) {
            // The flag is static shared state, so flipping it here changes help mode for every
            // screen that reads it.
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

        else if(id == android.R.id.home) {
            context.onBackPressed();
            return true;
        }

        return false;
    }
}
