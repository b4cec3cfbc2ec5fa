// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnTrack {
    public GnTitle title() { return new GnTitle(); }

    public String genre(GnDataLevel level) { return null; }

    public GnArtist artist() { return new GnArtist(); }

    public String year() { return null; }

    public String trackNumber() { return null; }

    public String mood(GnDataLevel level) { return null; }

    public GnContent content(GnContentType type) { return new GnContent(); }
}
