package com.pelvitix.mcbruninhooffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the download cache may do now. The callers pass no Context, so AudioCacheService gives the
 * application's once, in init(); every caller runs after the cache service exists.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() { }

    static void init(Context context) {
        NetworkState.context = context.getApplicationContext();
    }

    // The active network is connected; before init there is nothing to ask, so it counts as available.
    public static boolean isAvailable() {
        if (context == null) {
            return true;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Cached files live on external storage, so they are usable only while it is mounted.
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // QUEUED items may be downloaded again without the user asking, whenever the network is there.
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
