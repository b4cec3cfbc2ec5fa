// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public class GnResponseAlbums {
    public long resultCount() { return 0; }

    public boolean isNull() { return true; }

    public Albums albums() { return new Albums(); }

    public void delete() {}

    public static class Albums {
        public long count() { return 0; }

        public GnAlbumIterator getIterator() { return new GnAlbumIterator(); }
    }
}
