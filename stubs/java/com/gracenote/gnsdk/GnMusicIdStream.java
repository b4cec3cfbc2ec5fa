// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
// Without a licensed GnManager (the stand-in never grants one) a query can't be made.
package com.gracenote.gnsdk;

public class GnMusicIdStream {
    public static void enable() {}

    public GnMusicIdStream(GnUser user, GnMusicIdStreamPreset preset, IGnMusicIdStreamEvents events) throws GnException {
        throw new GnException("GNSDK not initialised: no licensed GnManager");
    }

    public Options options() { return new Options(); }

    public void audioProcessStart(long sampleRate, long sampleBits, long channels) {}

    public void audioProcess(byte[] audio) {}

    public void audioProcessStop() {}

    public void identifyAlbumAsync() {}

    public boolean waitForIdentify(long timeoutMs) { return false; }

    public static class Options {
        public void lookupData(GnLookupData data, boolean enable) {}

        public void lookupMode(GnLookupMode mode) {}

        public void resultSingle(boolean single) {}

        public void resultCount(long count) {}

        public void preferResultCoverart(boolean prefer) {}
    }
}
