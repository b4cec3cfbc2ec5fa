// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnAlbumIterator {
    public boolean hasNext() { return false; }

    public GnAlbum next() { return null; }
}
