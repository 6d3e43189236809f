/*
 * Two threads share the cancel map: onStartCommand records a cancel on the main thread while
 * onHandleIntent reads it on the worker thread, hence a ConcurrentHashMap. A request is first
 * validated and checked against that map. It is then skipped if its target exists and OVERWRITE is
 * unset, and is rejected when the HTTP status is an error or the content type is unacceptable.
 * Otherwise the body is copied chunk by chunk and the temporary file is renamed over the target.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, through TO_PATH + ".tmp". Each request
 * reports DOWNLOADING, then PROGRESS at most every 500 ms, then exactly one of DOWNLOADED,
 * CANCELLED or ERROR, as local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService {
    // The latest CANCEL TIMESTAMP per URL. A request for the URL made at or before it is
    // cancelled, whether it is running or still queued.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // A cancel is recorded here, on the main thread, so that it reaches the running download at
    // once instead of waiting behind it in the queue.
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without TIMESTAMP takes the current time, so it covers every request for that
        // URL made up to now. The intent still goes on to the queue, where onHandleIntent drops
        // it.
        if ((intent != null) && "com.pelvitix.mcbruninhooffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
            if (url != null) cancelTimes.put(url, intent.getLongExtra("com.pelvitix.mcbruninhooffline.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        final Long cancelTime = cancelTimes.get(url);
        // With a cancel recorded at 1000, a request stamped 900 or 1000 is cancelled and one
        // stamped 1001 runs. A URL that was never cancelled gives false.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        final Intent broadcastIntent = new Intent("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast." + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied only when it has any.
        if (request.getExtras() != null) broadcastIntent.putExtras(request.getExtras());
        if (errorMessage != null) broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand
        if ((intent == null) || "com.pelvitix.mcbruninhooffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel of its URL recorded with a time of 0
        // or more stops it.
        final long timestamp = intent.getLongExtra("com.pelvitix.mcbruninhooffline.extra.TIMESTAMP", 0);
        // A missing or empty URL or path ends with ERROR and no message, before DOWNLOADING is
        // sent.
        if ((url == null) || (url.length() == 0) || (toPath == null) || (toPath.length() == 0)) {
            broadcast(intent, "ERROR", null);
            return;
        }
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        final File file = new File(toPath);
        final boolean overwrite = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.OVERWRITE", false);
        // An existing target counts as done unless OVERWRITE is set, and the network is never
        // touched.
        if (file.exists() && !overwrite) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }

        // The body goes to a sibling .tmp file, and only a complete one is renamed into place, so
        // the target never holds a partial download.
        final File tempFile = new File(toPath + ".tmp");
        final List<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pelvitix.mcbruninhooffline.extra.UNACCEPTABLE_MIME_TYPES");
        final String acceptHeader = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ACCEPT_HEADER");
        String errorMessage = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request and reads the status, so the status and content
            // type are known before any body is read.
            final int responseCode = connection.getResponseCode();
            // "text/html; charset=UTF-8" is compared as "text/html"
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                final int separator = mimeType.indexOf(';');
                if (separator >= 0) mimeType = mimeType.substring(0, separator);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
            }
            // A status of 400 or above gives a message such as "404 Not Found". A rejected type
            // ends the same way, and in both cases no body is read.
            if (responseCode >= 400) {
                errorMessage = responseCode + " " + connection.getResponseMessage();
            } else if ((mimeType != null) && (unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                errorMessage = "Unacceptable content type " + mimeType;
            } else {
                // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
                final long totalBytes = Math.max(connection.getContentLength(), 0);
                long progressBytes = 0;
                long progressTime = SystemClock.elapsedRealtime();
                final InputStream in = connection.getInputStream();
                try {
                    final OutputStream out = new FileOutputStream(tempFile);
                    try {
                        final byte[] buffer = new byte[8192];
                        int count;
                        // The cancel check runs before each read, so a cancel stops the copy
                        // within one 8192-byte chunk. cancelled keeps the last check's result for
                        // after the loop.
                        while (!(cancelled = isCancelled(url, timestamp)) && ((count = in.read(buffer)) >= 0)) {
                            out.write(buffer, 0, count);
                            progressBytes += count;
                            // Progress goes out once at least 500 ms have passed since the start
                            // or the previous report. For example, chunks finishing at 300, 600
                            // and 900 ms send one PROGRESS, at 600.
                            if (SystemClock.elapsedRealtime() - progressTime >= 500) {
                                progressTime = SystemClock.elapsedRealtime();
                                // The copy keeps the request's extras and adds the two counts;
                                // broadcast replaces the action.
                                final Intent progress = new Intent(intent);
                                progress.putExtra("com.pelvitix.mcbruninhooffline.extra.PROGRESS_BYTES", progressBytes);
                                progress.putExtra("com.pelvitix.mcbruninhooffline.extra.TOTAL_BYTES", totalBytes);
                                broadcast(progress, "PROGRESS", null);
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                if (!cancelled) {
                    // When overwriting, the old file is deleted first, since renameTo may fail
                    // while the target exists.
                    if (overwrite) file.delete();
                    if (!tempFile.renameTo(file)) errorMessage = "Unable to write " + toPath;
                }
            }
        } catch (IOException e) {
            // Any IOException, including a malformed URL, becomes the error message through its
            // string form.
            errorMessage = String.valueOf(e);
        } finally {
            if (connection != null) connection.disconnect();
        }

        // On cancel or error the .tmp file is removed. A cancel is reported even when an error
        // message was also set.
        if (cancelled || (errorMessage != null)) tempFile.delete();
        if (cancelled) {
            broadcast(intent, "CANCELLED", null);
        } else if (errorMessage != null) {
            broadcast(intent, "ERROR", errorMessage);
        } else {
            broadcast(intent, "DOWNLOADED", null);
        }
    }
}
