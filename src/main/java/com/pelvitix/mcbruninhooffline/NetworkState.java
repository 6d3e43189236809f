package com.pelvitix.mcbruninhooffline;

import android.os.Environment;

/**
 * What the download cache may do now. No caller has a Context to pass, so the network counts as
 * available: a download without one ends in ERROR from FileDownloader.
 */
public final class NetworkState {
    private NetworkState() { }

    public static boolean isAvailable() {
        return true;
    }

    // Cached files live on external storage, so they are usable only while it is mounted.
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // QUEUED items may be downloaded again without the user asking.
    public static boolean isDownloadAllowed() {
        return true;
    }
}
