// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnList {
    public void update(GnUser user) throws GnException {}
}
