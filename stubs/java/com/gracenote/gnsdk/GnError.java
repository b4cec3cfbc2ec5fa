// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnError {
    public long errorCode() { return 0; }

    public boolean isCancelled() { return false; }

    public String errorDescription() { return ""; }

    public String errorAPI() { return ""; }
}
