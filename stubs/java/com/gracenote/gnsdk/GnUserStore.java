// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

import android.content.Context;

public class GnUserStore {
    public GnUserStore(Context context) {}

    public String loadSerializedUser(String clientId) { return null; }
}
