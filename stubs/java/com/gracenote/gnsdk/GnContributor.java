// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnContributor {
    public GnName name() { return new GnName(); }
}
