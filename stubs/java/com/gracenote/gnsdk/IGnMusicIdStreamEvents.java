// Stand-in for the Gracenote GNSDK, which no reachable registry serves.
package com.gracenote.gnsdk;

public interface IGnMusicIdStreamEvents {
    void statusEvent(GnStatus status, long percentComplete, long bytesTotalSent, long bytesTotalReceived, IGnCancellable canceller);

    void musicIdStreamIdentifyingStatusEvent(GnMusicIdStreamIdentifyingStatus status, IGnCancellable canceller);

    void musicIdStreamProcessingStatusEvent(GnMusicIdStreamProcessingStatus status, IGnCancellable canceller);

    void musicIdStreamAlbumResult(GnResponseAlbums albums, IGnCancellable canceller);

    void musicIdStreamIdentifyCompletedWithError(GnError error);
}
