// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

/**
 * Setters here store nothing and getters return null; GNSDK keeps values set.
 */
public class GnMusicIdFileInfo {
    public String identifier() throws GnException { return null; }

    public void fileName(String name) {}

    public String fileName() { return null; }

    public void fingerprintFromSource(GnAudioFile source) {}

    public void albumTitle(String title) {}

    public void albumArtist(String artist) {}

    public void trackTitle(String title) {}

    public String trackTitle() { return null; }

    public void trackArtist(String artist) {}

    public void trackNumber(long number) {}
}
