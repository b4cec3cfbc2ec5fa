// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnAlbum {
    /**
     * Always true here; in GNSDK it is true only for an empty album.
     */
    public boolean isNull() { return true; }

    public GnTrack trackMatched() { return new GnTrack(); }

    public GnTitle title() { return new GnTitle(); }

    public String genre(GnDataLevel level) { return null; }

    public GnArtist artist() { return new GnArtist(); }

    public String year() { return null; }

    public long trackMatchNumber() { return 0; }

    public String label() { return null; }

    public GnContent content(GnContentType type) { return new GnContent(); }
}
