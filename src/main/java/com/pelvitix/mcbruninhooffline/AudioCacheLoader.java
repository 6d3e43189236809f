package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file FILENAME from the app's files directory and registers the map under that
 * name in AudioCacheService. Requests run one after another, so their results arrive in order.
 * Every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                final InputStream in = new FileInputStream(file);
                try {
                    AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize()));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcastIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
