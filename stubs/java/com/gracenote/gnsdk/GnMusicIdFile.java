// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
// Without a licensed GnManager (the stand-in never grants one) a query can't be made.
package com.gracenote.gnsdk;

public class GnMusicIdFile {
    public GnMusicIdFile(GnUser user, IGnMusicIdFileEvents events) throws GnException {
        throw new GnException("GNSDK not initialised: no licensed GnManager");
    }

    public Options options() { return new Options(); }

    public InfoManager fileInfos() { return new InfoManager(); }

    public void doTrackId(GnMusicIdFileProcessType processType, GnMusicIdFileResponseType responseType) {}

    public static class Options {
        public void lookupData(GnLookupData data, boolean enable) {}
    }

    public static class InfoManager {
        public GnMusicIdFileInfo add(String identifier) { return new GnMusicIdFileInfo(); }
    }
}
