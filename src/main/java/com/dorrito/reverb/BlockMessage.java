/*
 * Screen that shows a fixed layout and records a usage row each time it becomes visible or hidden.
 */
package com.dorrito.reverb;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class BlockMessage extends ReverbActivities.ReverbActivity {
    private static final String LOG_TAG = BlockMessage.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_message);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen's options menu has no items of
        // its own.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The user argument is ignored by insertRow, which picks the user itself; the class tag
        // becomes the activity column and "Started" lands in the first extra column, with flag and
        // second extra left null.
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), (PublicClass.RegisteredName != null &&
                        PublicClass.RegisteredName.length() > 0 ? PublicClass.RegisteredName : PublicClass.appId),
                LOG_TAG, null, "Started", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUsageDatabase.insertRow(AppUsageDatabase.setDbHelper(this), (PublicClass.RegisteredName != null && PublicClass.RegisteredName.length() > 0 ? PublicClass.RegisteredName : PublicClass.appId),
                LOG_TAG, null, "Stopped", null);
    }
}
