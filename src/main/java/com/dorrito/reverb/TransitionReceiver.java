package com.dorrito.reverb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Class to pass broadcasts from the widget buttons on to the music service
 */
public class TransitionReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "TransitionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Widget codes are 20 for next, 30 for previous and 40 for play/pause. A missing extra
        // reads as 0, and 0 or any other code is ignored.
        switch (intent.getIntExtra("mediaInterface",0)) {
            // intent received each time the widget buttons are pushed
            case 20:
                // The incoming intent is replaced, and the same code is forwarded in
                // "SERVICE_BROADCAST".
                intent = new Intent("com.dorrito.reverb.action.PLAYNEXT");
                intent.putExtra("SERVICE_BROADCAST", 20);
                PublicClass.sendBroadcast(context, intent);
                break;
            case 30:
                intent = new Intent("com.dorrito.reverb.action.PLAYPREVIOUS");
                intent.putExtra("SERVICE_BROADCAST", 30);
                PublicClass.sendBroadcast(context, intent);
                break;
            case 40:
                Log.i(LOG_TAG, "Play or Pause called!!!");
                try {
                    // Reaches the running service itself, bound or not. With no service running
                    // this throws, and the press is then dropped.
                    MusicService.running.playerPlayPause();
                } catch (NullPointerException e) {
                    Log.i(LOG_TAG, "no service running for now!!!");
                }
                break;
        }
    }
}
