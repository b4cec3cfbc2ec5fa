/*
 * Receives broadcasts and branches on the intent's action string: four actions read the integer
 * extra SERVICE_BROADCAST, defaulting to 0, while UPDATE_ONE and any unlisted action fall through
 * to the default branch and do nothing.
 */
package com.dorrito.reverb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainReceiver extends BroadcastReceiver {
    public MainReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws NullPointerException, so an intent that carries no
        // action fails here.
        switch (intent.getAction()){
            case "com.dorrito.reverb.action.COMPLETED":

                intent.getIntExtra("SERVICE_BROADCAST", 0);

                break;

            case "com.dorrito.reverb.action.PLAYNEXT":

                intent.getIntExtra("SERVICE_BROADCAST", 0);

                break;

            case "com.dorrito.reverb.action.PLAYPREVIOUS":

                intent.getIntExtra("SERVICE_BROADCAST", 0);

                break;

            case "com.dorrito.reverb.action.UPDATE_PROGRESS":

                intent.getIntExtra("SERVICE_BROADCAST", 0);

                break;

            case "com.dorrito.reverb.action.UPDATE_ONE":
            default:
                break;
        }
    }
}
