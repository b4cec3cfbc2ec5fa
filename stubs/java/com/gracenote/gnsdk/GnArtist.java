// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnArtist {
    public GnName name() { return new GnName(); }

    public GnContributor contributor() { return new GnContributor(); }
}
