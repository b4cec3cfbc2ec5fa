// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnContent {
    public GnAsset asset(GnImageSize size) { return new GnAsset(); }
}
