// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnUser {
    public GnUser(String clientId, String clientTag, String appVersion, GnUserStore store) {}

    public Options options() { return new Options(); }

    public void delete() {}

    public static class Options {
        public String networkInterface() { return null; }
    }
}
