package com.pelvitix.mcbruninhooffline;

import android.os.AsyncTask;

/**
 * The lookups behind "Track info": StreamInfoTask, AssetInfoTask and RemoteInfoTask. An activity
 * holds the one that runs under this type, to cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
