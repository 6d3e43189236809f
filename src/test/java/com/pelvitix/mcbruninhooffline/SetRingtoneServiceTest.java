/*
 * Tests SetRingtoneService by calling its onHandleIntent directly with an AudioItem, the playlist
 * folder and a ringtone type, and recording the actions it broadcasts through
 * LocalBroadcastManager. Each test then checks the first answer and the default sound that
 * RingtoneManager gives for that type: the bytes read from its content URI, and the media-store
 * row's folder, title and flags. The receiver is registered in listen before any request, and
 * request runs the main looper afterwards so that queued broadcasts reach it. The sources covered
 * are an asset, a file from the stub server, a file already in the download cache, and a live
 * stream or missing file, which are refused.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions in order of arrival; the refusal test reads indexes 0 and 1, so each request adds
     * its answer in turn.
     */
    private final List<String> answers = new ArrayList<String>();
    private SetRingtoneService service;

    @Before
    public void listen() {
        service = Robolectric.setupService(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An answer that carries the default category still matches; one with no categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void request(AudioItem item, int type) {
        Intent intent = new Intent(service, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio468223/playlist_8")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Called directly rather than through startService, so the work finishes before request
        // returns.
        service.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so idling it delivers them to the
        // receiver before the test reads answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1, at most 4096 bytes at a time.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Checks that the default sound of the type is a media store file in the public folder, with these bytes. */
    private ContentValues assertDefaultSound(int type, String folder, byte[] content) throws Exception {
        // Comes from the system setting for the type; the refusal test expects null when nothing
        // was set.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(service, type);
        assertArrayEquals(content, read(service.getContentResolver().openInputStream(sound)));
        Cursor cursor = service.getContentResolver().query(sound, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        cursor.close();
        // The file must lie directly in the public folder, for example DIRECTORY_RINGTONES for
        // TYPE_RINGTONE.
        assertEquals(folder, new File(row.getAsString(MediaStore.MediaColumns.DATA)).getParentFile().getName());
        return row;
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception {
        // The asset's name is relative; joined with the folder from request it becomes the asset
        // path read on the next lines.
        request(new AudioItem("intro.wav", "Intro", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0));
        ContentValues row = assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                read(service.getAssets().open("Audio468223/playlist_8/intro.wav")));
        assertEquals("Intro", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(1, (int) row.getAsInteger(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(0, (int) row.getAsInteger(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void aRemoteFileIsDownloadedForTheAlarm() throws Exception {
        // The stub server on port 8734 serves the bytes of stubs/www/audio/468223.wav, which the
        // saved file must match.
        StubServer.start();
        request(new AudioItem("http://127.0.0.1:8734/audio/468223.wav", "Remote song", "",
                AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0));
        ContentValues row = assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                Files.readAllBytes(new File("stubs/www/audio/468223.wav").toPath()));
        assertEquals(1, (int) row.getAsInteger(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void aDownloadedFileIsTakenFromTheCache() throws Exception {
        // Nothing listens on port 1, so the bytes 1, 2 and 3 can only come from the cached copy.
        String url = "http://127.0.0.1:1/cached.wav";
        File file = new File(service.getCacheDir(), "cached.wav");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // The entry is marked downloaded with a local path and registered under the name the
        // service looks up, so the service copies that file instead of fetching the URL.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(url, file.getPath());
        cache.setDownloaded(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        request(new AudioItem(url, "Cached", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        // Unregistered so the cache does not reach later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);

        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0));
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, new byte[] { 1, 2, 3 });
    }

    @Test
    public void aLiveStreamOrAMissingFileIsRefused() throws Exception {
        StubServer.start();
        request(new AudioItem("http://127.0.0.1:8734/live", "Live radio", "", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_NOTIFICATION);
        request(new AudioItem("http://127.0.0.1:8734/audio/none.wav", "Gone", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ERROR, answers.get(0));
        assertEquals(SetRingtoneService.ERROR, answers.get(1));
        // Neither refused request may leave a default notification sound or a media-store row
        // behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_NOTIFICATION));
        Cursor cursor = service.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
