// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnAsset {
    public boolean isNull() { return true; }

    public String urlGnsdk() { return null; }
}
