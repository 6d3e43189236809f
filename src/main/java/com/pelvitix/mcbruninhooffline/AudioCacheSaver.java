package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, and reports SAVED, CANCELLED (nothing registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so it must enter the foreground at once. The channel
    // is the one AudioCacheService creates.
    static void enterForeground(IntentService service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    // Writes to filename + ".tmp" first, so a failed write leaves the old file whole. The saver and
    // the updater may write the same file, hence synchronized.
    static synchronized void save(Context context, String filename, AudioCacheMap audioCache) throws IOException {
        final OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE);
        try {
            audioCache.writeTo(out);
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to replace " + filename);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
        final AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (audioCache == null) {
            result = "CANCELLED";
        } else {
            try {
                save(this, filename, audioCache);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcastIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
