// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnAssetFetch {
    public GnAssetFetch(GnUser user, String url) {}

    public byte[] data() { return new byte[0]; }
}
