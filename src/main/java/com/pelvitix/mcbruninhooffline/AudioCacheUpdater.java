/*
 * Each request runs on the IntentService worker thread after onStartCommand has put the service in
 * the foreground through AudioCacheSaver. The worker takes the map AudioCacheService has
 * registered for the filename, or else parses the file with the default cache size. It marks the
 * key as downloaded at the given path and writes the whole map back through AudioCacheSaver.save,
 * whose lock it shares with the saver.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one: in its registered map if there is one, else in the file itself. Reports
 * exactly one of SAVED, CANCELLED (no such cache) or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This comes before the intent is queued, because a service started in the foreground has
        // to call startForeground promptly.
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.KEY");
        final String filePath = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap audioCache = AudioCacheService.getCache(filename);
            final File file = getFileStreamPath(filename);
            // A registered map is used before the file, so the change lands in the live copy. When
            // neither exists the result is CANCELLED, and no new cache is created.
            if ((audioCache == null) && file.exists()) {
                final InputStream in = new FileInputStream(file);
                try {
                    audioCache = AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
                } finally {
                    in.close();
                }
            }
            if (audioCache == null) {
                result = "CANCELLED";
            } else {
                // The path, the downloaded flag and the DOWNLOADED state are all set before the
                // single save, so the file is written once with the whole change.
                audioCache.setFilePath(key, filePath);
                audioCache.setDownloaded(key, true);
                audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, filename, audioCache);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match the reply by KEY and PATH.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
