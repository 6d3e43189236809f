package com.pelvitix.mcbruninhooffline;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread; null when the
 * file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
