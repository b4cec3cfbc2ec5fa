// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public interface IGnMusicIdFileEvents {
    void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller);

    void musicIdFileStatusEvent(GnMusicIdFileInfo fileInfo, GnMusicIdFileCallbackStatus status, long currentFile, long totalFiles, IGnCancellable canceller);

    void gatherFingerprint(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

    void gatherMetadata(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileAlbumResult(GnResponseAlbums albums, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileMatchResult(GnResponseDataMatches matches, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileResultNotFound(GnMusicIdFileInfo fileInfo, long currentFile, long totalFiles, IGnCancellable canceller);

    void musicIdFileComplete(GnError error);
}
