package com.pelvitix.mcbruninhooffline;

/**
 * Listens to the download cache. AudioCacheMap reports every change of an entry through
 * StatusListener.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
