/*
 * Runs each request on the IntentService's worker thread. It reads the track from the intent
 * extras, opens it as a stream, copies it into the public sound folder for the requested type,
 * registers it in the media store's external audio table and sets that entry as the system default
 * for the type. Assets are read from the playlist's folder in the app's assets. Remote files come
 * from the audio_cache.dat cache when cached and over HTTP otherwise. The result goes out as a
 * local broadcast: RINGTONE_SET on success, ERROR for a missing item, a live stream or an
 * IOException.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track (an asset in
 * the playlist's folder, or a remote file, from the cache when it is downloaded) is copied to the public Ringtones, Notifications or
 * Alarms folder, added to the media store and set as the default. A live stream is refused. The
 * caller hears back through a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    static final String AUDIO_ITEM = "com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE, and any type other than notification or alarm
        // uses the Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A null item or a live stream skips setSound and is reported as ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                setSound(item, folder, type);
                set = true;
            } catch (IOException e) {
                Log.w(TAG, "Unable to set " + item.uri, e);
            }
        }
        // Sent through LocalBroadcastManager, so only receivers registered there in this process
        // hear it. The broadcast carries no extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectoryName(type);
        // The stored file name is the last segment of the track URI, so a/b/intro.mp3 gives
        // intro.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension and may be null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound;
        // The track is opened before any file or row is made, so a track that cannot be opened
        // leaves nothing behind.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH is the public folder name, for example the Ringtones directory.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(table, values);
                if (sound == null) {
                    throw new IOException("The media store did not take " + name);
                }
                try {
                    // After a failed copy the row is deleted, so the media store keeps no empty
                    // entry.
                    copy(in, getContentResolver().openOutputStream(sound));
                } catch (IOException e) {
                    getContentResolver().delete(sound, null, null);
                    throw e;
                }
            } else {
                File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
                // Before Android 10 the app writes the file itself. If the folder cannot be made,
                // FileOutputStream throws an IOException, which the catch below handles.
                publicFolder.mkdirs();
                File file = new File(publicFolder, name);
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                // The row is inserted only after the copy succeeds, pointing at the file through
                // DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = getContentResolver().insert(table, values);
                if (sound == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
        } finally {
            // Closes the track on every path, because copy closes only the output.
            in.close();
        }
        // Reached only with a media store row whose file holds the whole track.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The asset in the playlist's folder, the downloaded copy of a remote file, or the remote file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is the folder plus the item URI, or the URI alone when no folder was
            // given.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // The screens select "audio_cache.dat" as the cache in use.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A cached copy avoids the network. With no cache, or an uncached track, the file is
        // fetched.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int status = connection.getResponseCode();
        // Only status 200 is accepted; any other status closes the connection and fails the
        // request.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + item.uri);
        }
        // The caller owns this stream and closes it in setSound.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks; read returns -1 only at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
