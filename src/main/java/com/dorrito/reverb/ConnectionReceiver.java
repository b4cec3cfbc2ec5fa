/*
 * Reacts to connectivity-change and start-services broadcasts. It starts ChatUpdater unless its
 * started flag or JobChatUpdater's is set, and starts SyncHabitOnline likewise when the stored
 * sync permission is true. The checks and starts run on a new thread, since
 * ServerHandler.connectionTest is called first.
 */
package com.dorrito.reverb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.i("ConnectionReceiver", "-------------------------ConnectionReceiver-----------------------");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Since | binds tighter than &&, this reads as a non-null action that matches
                    // either action, followed by a passing connection test.
                    if( intent != null && intent.getAction() != null &&
                            intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") |
                            intent.getAction().equals("com.dorrito.reverb.action.START_SERVICES") &&
                                    ServerHandler.connectionTest()) {

                        Log.i("ConnectionReceiver", "***********Starting Services***********");
                        if (!ChatUpdater.started & !JobChatUpdater.started) {
                            context.startService(new Intent(context, ChatUpdater.class));
                        }
                        if (!SyncHabitOnline.started & !JobSyncHabitOnline.started &
                                PublicClass.getLocalBoolean(context, "Sync Permission State")) {
                            context.startService(new Intent(context, SyncHabitOnline.class));
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
