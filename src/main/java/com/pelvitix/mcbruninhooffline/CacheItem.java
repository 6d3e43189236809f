package com.pelvitix.mcbruninhooffline;

/**
 * One entry of the download cache, keyed by URL in AudioCacheMap. The map hands out copies, so an
 * item read from it does not change afterwards.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // Full path of the cached file, "" if none
    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    // Saved playback position, 0 to 100
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
