/*
 * Keeps one in-memory AudioCacheMap as the current cache and starts URL downloads into it through
 * FileDownloader. It also turns the local broadcasts of the downloader, loader, saver and updater
 * services into its own AudioCache broadcasts for the app. A static registry maps cache filenames
 * to maps, because the saver and loader intents carry only a filename. While counted downloads are
 * outstanding the service stays in the foreground with a progress notification. When the count
 * falls back to zero it saves the current cache if it changed since the last save, then leaves the
 * foreground. savingFilename and loadingFilename record which save and load are in flight, so
 * results for other files are ignored.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"unused","WeakerAccess"})
// Service to manage the AudioCacheMap for audio downloads
public class AudioCacheService extends Service implements CacheListener {
    // Registry shared by every instance and by static callers, created lazily on the first
    // registerCache call, so getCache returns null before that. A ConcurrentHashMap rejects null
    // keys and values, which is why registerCache removes the entry rather than putting a null
    // map.
    private static Map<String, AudioCacheMap> cacheRegistry;

    // Passed as the first constructor argument to each AudioCacheMap this service creates, so all
    // of its maps share one setting.
    static int getDefaultCacheSize() { return 1024; }
    // Set to the current time on every status change, merge and completed load;
    // hasChangedSinceSave compares it with lastSaveTime.
    private long lastChangeTime;
    // Set only when the saver reports SAVED for the file in flight. Both timestamps start at 0, so
    // nothing counts as changed until the first status change.
    private long lastSaveTime;
    // Name of the file whose save is in flight; null or "" means none. startSaver drops a second
    // request for the same name until a saver result clears it.
    private String savingFilename;
    // Name of the file whose normal load is in flight; null or "" means none. loadCache refuses to
    // restart a load for this name until a loader result clears it.
    private String loadingFilename;
    // A non-empty value is loaded as soon as the in-flight save ends, whether it succeeded, was
    // cancelled or failed; it is cleared whenever that file's load starts.
    private String queuedFilename = "";
    // Built once and reused, so each progress update only changes the content text and the
    // progress bar of the same notification.
    private NotificationCompat.Builder notificationBuilder;
    // Number of downloads counted against the foreground state. It goes up in
    // showForegroundNotification and down when a pending URL finishes, is cancelled or fails. It
    // is clamped at 0, and reaching 0 saves the cache and leaves the foreground.
    private int foregroundCount;

    // Every call posts under the same notification id, so repeated downloads replace one
    // notification rather than stacking them. Each call still adds one to the count.
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // The four receivers are registered with the local broadcast manager in onCreate and
    // unregistered in onDestroy; null means not registered.
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // URLs whose download this service started or saw as DOWNLOADING. The field is set back to
    // null whenever the last URL is removed, and isPending treats null as empty.
    private Set<String> pendingUrls;

    // A null or empty filename is ignored. A null map removes the name, so registerCache("a",
    // null) forgets "a" while registerCache("a", map) adds or replaces it.
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null) {
                if (audioCache != null) {
                    cacheRegistry.put(filename, audioCache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    // Returns null for a null or empty name, before anything was ever registered, or for a name
    // with no entry.
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap resultCache = null;
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null))
            resultCache = cacheRegistry.get(filename);
        return resultCache;
    }

    // Stores a persistent flag in the private "AudioCacheService" preferences under "notfound_"
    // plus the filename, for example "notfound_x.dat" for "x.dat". apply() writes it
    // asynchronously. The flag is never cleared here, so mergeAndDelete skips that name from then
    // on.
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (!filename.isEmpty())) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Reads the same preference key that markNotFound writes; a blank name, or a name never
    // flagged, gives false.
    private static boolean isNotFound(Context context, String filename) {
        boolean markedNotFound = false;
        if ((filename != null) && (!filename.isEmpty())) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) markedNotFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return markedNotFound;
    }

    // Registers the map under the filename before starting the saver, because the intent carries
    // only the name and getCache is how the map is found by name. The saver is started as a
    // foreground service through ContextCompat. A repeated request for the file already being
    // saved is dropped.
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if ((filename != null) && (filename.length() > 0) && (audioCache != null) && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCache);
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Always saves currentCache, whatever name is given, so the name decides only which file it is
    // written to.
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    // Uses a plain startService, unlike the saver. A request for the file already loading is
    // ignored. Starting a file that was queued removes it from the queue so it is not loaded a
    // second time when a save ends.
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    // ArraySet keeps one entry per URL, so a repeated DOWNLOADING broadcast for the same URL does
    // not grow the set.
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }

    // Strict comparison: a change and a save stamped in the same millisecond count as saved.
    private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime; }

    // Writes to currentFilename; while no cache is selected the name is "" and startSaver does
    // nothing.
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFilename);
        }
    }

    // Obtained in onCreate; the progress handler posts through it.
    private NotificationManager notificationManager;

    // Empty until selectCache or switchCache names a cache. downloadItem and cancelDownload pass
    // this value along, so downloads started before a selection carry "".
    private String currentFilename = "";
    // Handed to every map this service creates or adopts. It reports each file deletion done by a
    // map as a DELETED broadcast, or as an ERROR broadcast with a formatted message naming the
    // path.
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override public final void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // Field initializers run in textual order, so deleteListener must stay declared above this
    // line or the map would receive null. The status listener is attached later, in onCreate.
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    // Optional extra listener; mapStatusListener forwards each change to it after broadcasting,
    // when it is set.
    private CacheListener.StatusListener statusListener;
    // Attached to whichever map is current. Each state change stamps lastChangeTime, so the next
    // saveIfChanged writes the cache, then announces the key and state.
    private CacheListener.StatusListener mapStatusListener = new CacheListener.StatusListener() {
        @Override public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    };
    // Set in onCreate; every broadcast helper and receiver registration relies on it being set
    // first.
    LocalBroadcastManager broadcastManager;

    // Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
    // finished download in a cache file other than the current one. SAVED announces the download
    // and fires autoplay. CANCELLED and ERROR only release the URL's foreground count.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.KEY");
                // Results without a key are dropped entirely, including their autoplay request.
                if (url != null && url.length() > 0) {
                   final String filePath = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored, so a dead autoplay target does not
                    // stop the bookkeeping below.
                    if (autoplay) {
                       final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // Only URLs this service counted affect foregroundCount; others are just
                    // announced as downloaded.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            // Keeps the rule that an empty set is stored as null.
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                       broadcastDownloaded(url, filePath);
                        --foregroundCount;
                        // When the last counted download ends, the changed cache is saved before
                        // stopForeground(true) removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, filePath);
                    }
                }
            } else if ("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles the five FileDownloader broadcasts. A download belongs to this service when its
    // cache filename is the current one or its URL is tracked by the current map. The action
    // strings are distinct, so at most one of the separate if blocks runs per broadcast.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.AUDIO_CACHE_FILENAME");
            // For example, current "a" with a broadcast for "b" gives false. If the URL is tracked
            // in the current map, the current map is still updated below.
            final boolean forCurrentCache = (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename));
            if ("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
                // A blank URL is never treated as pending, so a DOWNLOADING broadcast without
                // FROM_URI changes nothing.
                final boolean isPending = (url != null) && (url.length() > 0) && (forCurrentCache || currentCache.contains(url));
                if (isPending) {
                    final String toPath = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH");
                    // Marks the item, counts it as pending even if another process started it, and
                    // passes the destination path on to the app.
                    currentCache.setState(url, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(url);
                    broadcastDownloading(url, toPath);
                }
            }
            if ("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
                final boolean isPending = (url != null) && (url.length() > 0) && (forCurrentCache || currentCache.contains(url));
                if (isPending) {
                    final String filePath = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH");
                    // The item is flagged as downloaded and its state set to DOWNLOADED before any
                    // autoplay fires.
                    currentCache.setDownloaded(url, true);
                    currentCache.setState(url, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // Taken before the URL is removed from the set, because afterwards isPending
                    // would return false and the count would never be released.
                    final boolean wasPending = forCurrentCache || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(url, filePath);
                    // Only downloads that were counted release foregroundCount; a URL seen only
                    // through contains() is announced but not counted.
                    if (wasPending) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the current map was updated above, so a URL tracked in both
                // caches is recorded in both. The updater needs a cache filename, a URL and a
                // path; otherwise nothing is forwarded.
                if (!forCurrentCache) {
                    // the download belongs to another cache file, let the updater record it there
                    final String path = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH");
                    if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) &&
                            (url != null) && (!url.isEmpty()) &&
                            (path != null) && (!path.isEmpty())) {
                        final Intent updateIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // All extras of the downloader broadcast are copied first. KEY and PATH
                        // are then set under the names that the updater's broadcasts use.
                        if (intent != null) updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updateIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.KEY", url);
                        updateIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PATH", path);
                        // Started as a foreground service through ContextCompat, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Updates the shared foreground notification with the destination's last path segment
            // and a byte progress bar. For example, "/files/cache/abc.mp3" shows "abc.mp3", and a
            // path without '/' falls back to splitting on '\'.
            if ("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
                final boolean isPending = (url != null) && (url.length() > 0) && (forCurrentCache || currentCache.contains(url));
                if (isPending) {
                    // Missing byte counts default to 0. Both are narrowed to int for setProgress.
                    final long progress = intent.getLongExtra("com.pelvitix.mcbruninhooffline.extra.PROGRESS_BYTES", 0);
                    final long maxProgress = intent.getLongExtra("com.pelvitix.mcbruninhooffline.extra.TOTAL_BYTES", 0);
                    final String filePath = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH");
                    String filename = "";
                    if (filePath != null) {
                        filename = filePath;
                        int idx = filename.lastIndexOf('/');
                        if (idx < 0) idx = filename.lastIndexOf('\\');
                        if (idx >= 0) filename = filename.substring(idx + 1);
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(filename).setProgress((int) maxProgress, (int) progress, false).build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification in place instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Records the cancellation on the item and releases the count; no cancellation
            // broadcast is sent to the app.
            if ("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
                final boolean isPending = (url != null) && (url.length() > 0) && (forCurrentCache || currentCache.contains(url));
                if (isPending) {
                    currentCache.setState(url, CacheItem.CacheState.CANCELLED);
                    final boolean wasPending = forCurrentCache || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    if (wasPending) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Records the error on the item. A non-empty downloader message is sent with the URL;
            // otherwise a generic error with an empty FILE is sent.
            if ("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
                final boolean isPending = (url != null) && (url.length() > 0) && (forCurrentCache || currentCache.contains(url));
                if (isPending) {
                    currentCache.setState(url, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastErrorMessage(url, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Read before removal for the same reason as in the DOWNLOADED branch.
                    final boolean wasPending = forCurrentCache || isPending(url);
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    if (wasPending) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // The MERGE_AND_DELETE extra splits two flows. Merge mode comes from mergeAndDelete and folds
    // a loaded cache file into the current map, then deletes the file. Normal mode completes a
    // load of the current file started by loadCache.
    @SuppressWarnings("NullableProblems")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean merge = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        // A file cannot be merged into itself; a LOADED broadcast for the current
                        // name in merge mode does nothing.
                        if ((filename.length() > 0) && (!filename.equals(currentFilename))) {
                            // Uses the map registered under the loaded filename. Without one,
                            // nothing is merged, nothing is deleted and no LOADED broadcast is
                            // sent.
                            AudioCacheMap mergeCache = getCache(filename);
                            if (mergeCache != null) {
                                if (mergeCache != null) {
                                    mergeCache.fileDeleteListener = deleteListener;
                                    mergeCache.statusListener = mapStatusListener;
                                    // merge is called on the loaded map with the current map as
                                    // argument; the loaded map then becomes current and is
                                    // re-registered under currentFilename.
                                    if ((mergeCache != currentCache) && (currentCache != null)) mergeCache.merge(currentCache);
                                    currentCache = mergeCache;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a FileDeleteTask, and
                                // the outcome is ignored.
                                final File cletPathFile = getFileStreamPath(filename);
                                final String cletPath = cletPathFile.getAbsolutePath();
                                if (cletPathFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override public final void onDeleted(boolean deleted) { }
                                    }).execute(cletPath);
                                }
                                // After a merge the name is flagged and dropped from the registry,
                                // so a later mergeAndDelete for it is skipped.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename.length() > 0) && (cacheRegistry != null)) cacheRegistry.remove(filename);
                                merged = true;
                            }
                        }
                        // The stamp ensures the merged content is written by the next
                        // saveIfChanged.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load counts only if it is still for the current file.
                        // switchCache with merge=true then adopts the registered map and merges
                        // the in-memory one into it.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing the name lets the same file be loaded again later.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Each of the three outcomes ends the save in flight, clears savingFilename and starts any
    // queued load. Only SAVED advances lastSaveTime, so after a cancel or error the cache still
    // counts as changed.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvitix.mcbruninhooffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
                // Results for a file other than the one being saved are ignored.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // The time is taken when the result arrives; only changes stamped after it
                    // make hasChangedSinceSave true again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pelvitix.mcbruninhooffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.pelvitix.mcbruninhooffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // Built once on the "audio_cache" channel, which onCreate creates on Android O and later. It
    // is ongoing, alerts only once so repeated progress updates stay silent, and hides its
    // timestamp. Callers set the content text on this shared builder before each build.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Despite the parameter name, mapStatusListener passes the item key here. The key goes out in
    // FILE and the state's enum name in STATUS.
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Announces a completed save of the named file; the app's filters must include
    // CATEGORY_DEFAULT, as every helper here adds it.
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Sent after a normal load of the current file and after a merge, with the loaded file's name.
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Announces a download in progress, with the URL in FROM_URI and the destination in TO_PATH.
    private void broadcastDownloading(String key, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Uses the same extras as DOWNLOADING; sent both for this service's downloads and for updater
    // results.
    final void broadcastDownloaded(String key, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Sent by downloadItem when the file is already on disk and no new download starts.
    private void broadcastAlreadyInCache(String key, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Sent for deletions reported by a map and for completed deleteItem requests.
    final void broadcastDeleted(String key, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Used for cancelled loads and saves; the extra holds the cache filename, not a URL.
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Generic error with an empty FILE, so receivers cannot tell which item or file failed.
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Same action as the generic error but names the file.
    private void broadcastError(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Shares the ERROR action with the helpers above. Receivers can tell this case apart only by
    // the ERROR_MESSAGE extra.
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // With no registered map, a fresh map becomes current at once and the loader fills the file in
    // the background. With a registered map, that map is adopted, its listeners re-pointed at this
    // service, and with merge set the in-memory map is merged into it. currentFilename is set only
    // at the end; the loader's LOADED broadcast is handled later and must find this name.
    private void switchCache(String audioCacheFilename, boolean merge) {
        AudioCacheMap cachedCache = getCache(audioCacheFilename);
        if (cachedCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = mapStatusListener;
            registerCache(audioCacheFilename, currentCache);
            loadCache(audioCacheFilename);
        } else {
            cachedCache.fileDeleteListener = deleteListener;
            cachedCache.statusListener = mapStatusListener;
            if (merge && (currentCache != null) && (cachedCache != currentCache)) cachedCache.merge(currentCache);
            currentCache = cachedCache;
        }
        currentFilename = audioCacheFilename;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Set before anything else, because receiver registration below and every broadcast depend
        // on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Android O and later require the channel before a notification on it is posted. It is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY instance with a fresh map before the status listener
        // is attached.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = mapStatusListener;

        // Each receiver is created and registered only once, with its actions in one filter and
        // CATEGORY_DEFAULT to match the broadcasts.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Any record of a save in flight is dropped when the saver receiver is registered.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise, any record of a load in flight is dropped.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    // Dispatches on the intent action; START and SET_ITEM only ensure the service is running.
    // START_NOT_STICKY means the system does not recreate the service after killing it.
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.pelvitix.mcbruninhooffline.AudioCache.action.START")) {

        } else if (action.equals("com.pelvitix.mcbruninhooffline.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
            // Falls back from the extra to currentFilename. For example, no extra and current "a"
            // saves "a"; both empty passes the blank value on, and startSaver ignores it.
            final String saveFilename = ((filename != null) && (filename.length() > 0)) ? filename
                    : (((currentFilename != null) && (currentFilename.length() > 0)) ? currentFilename : filename);
            final boolean onlyIfChanged = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save.
            if ((!onlyIfChanged) || hasChangedSinceSave()) saveCache(saveFilename);
        } else if (action.equals("com.pelvitix.mcbruninhooffline.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME");
            // Same fallback as for saving; a blank result makes loadCache do nothing.
            final String loadFilename = ((filename != null) && (filename.length() > 0)) ? filename
                    : (((currentFilename != null) && (currentFilename.length() > 0)) ? currentFilename : filename);
            loadCache(loadFilename);
        } else if (action.equals("com.pelvitix.mcbruninhooffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD")) {
            final String downloadUrl = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT");

            // The download outcome is reported by broadcasts, so the returned flag is not used
            // here.
            downloadItem(downloadUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE")) {
            final String downloadUrl = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI");

            deleteItem(downloadUrl);
        }
        return START_NOT_STICKY;
    }

    @Override public void onLowMemory() {
        super.onLowMemory();

    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Receivers are unregistered first so no further results change state during shutdown.
    // savingFilename is cleared, so the final save is not blocked by an earlier one. The save must
    // run before currentCache is nulled, because saveCache passes that field. The listeners are
    // detached last so the registered map no longer calls back into this destroyed service.
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.fileDeleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    //### API methods ###

    // Set the name of the current cache
    @SuppressWarnings("unused")
    public final void selectCache(String audioCacheFilename) {
        // A null name throws on length(); an empty name does nothing. Selecting the current name
        // is a no-op. When no name was set yet, the unnamed map is merged into the target, which
        // keeps items added before any selection. Otherwise the current cache is saved under its
        // own name and the switch runs without merging.
        if (audioCacheFilename.length() > 0) {
            if (currentCache != null) {
                if (audioCacheFilename.equals(currentFilename)) return;
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(audioCacheFilename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(audioCacheFilename, false);
        }
    }

    // Merge the specified cache with the current one and remove the cachelet file
    public final void mergeAndDelete(String audioCacheFilename) {
        // Names flagged by markNotFound and the current name are skipped. The loader is started
        // with MERGE_AND_DELETE, and the merge happens in AudioCacheLoaderReceiver when LOADED
        // arrives.
        if ((audioCacheFilename.length() > 0) && (!isNotFound(this, audioCacheFilename)) && (!audioCacheFilename.equals(currentFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FILENAME", audioCacheFilename);
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Registers the map under its name before saving, so the name maps to this map even after
    // switchCache replaces currentCache.
    private void saveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    // False for a null URL or while no URL is pending.
    final boolean isPending(String url) { return ((pendingUrls != null) && (url != null) &&  pendingUrls.contains(url)); }

    @SuppressWarnings("unused")
    public final boolean download(String downloadUrl) {
        return downloadItem(downloadUrl, false, false, null);
    }

    @SuppressWarnings("unused")
    public final void cancelDownload(String downloadUrl) {
        if ((currentCache != null) && (downloadUrl != null) && (downloadUrl.length() > 0)) {
            final CacheItem.CacheState state = currentCache.getState(downloadUrl);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                final Intent cancelIntent = new Intent("com.pelvitix.mcbruninhooffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", downloadUrl);
                cancelIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @SuppressWarnings("unused")
    public final boolean deleteItem(final String downloadUrl) {
        boolean result = false;
        if ((currentCache != null) && (downloadUrl != null) && (downloadUrl.length() > 0) &&
                (NetworkState.isAvailable()) && (currentCache.isCached(downloadUrl))) {
            // if downloaded, delete the file and mark the item as not downloaded
            final String filePath = currentCache.getFilePath(downloadUrl);
            if ((filePath != null) && (filePath.length() > 0)) {
                // An existing file is deleted on a FileDeleteTask. The callback rechecks
                // currentCache because onDestroy may have nulled it by then.
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override public final void onDeleted(boolean deleted) {
                            if (currentCache == null) return;
                            if (deleted) {
                                currentCache.setDownloaded(downloadUrl, false);
                                currentCache.setState(downloadUrl, CacheItem.CacheState.READY);
                                broadcastDeleted(downloadUrl, filePath);
                            } else {
                                broadcastErrorMessage(downloadUrl,
                                        getString(R.string.unable_to_delete_file, filePath));

                            }
                        }
                    }).execute(filePath);
                } else {
                    // A file that is already gone is reset to not downloaded and READY at once,
                    // without a DELETED broadcast.
                    currentCache.setDownloaded(downloadUrl, false);
                    currentCache.setState(downloadUrl, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }

        return result;
    }

    @SuppressWarnings("unused")
    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) result = currentCache.getDirectory();
        return result;
    }

    @SuppressWarnings("unused")
    public final boolean downloadItem(String downloadUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(downloadUrl)) {
            result = true;
        } else {
            if ((currentCache != null) && (downloadUrl != null) && (downloadUrl.length() > 0)) {
                // if already downloaded and file exists, return successfully without downloading
                if ((!overwrite) && (currentCache.isCached(downloadUrl))) {
                    final String filePath = currentCache.getFilePath(downloadUrl);
                    final File existingFile = new File(filePath);
                    if (existingFile.exists()) {
                        currentCache.setState(downloadUrl, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(downloadUrl, filePath);
                        result = true;
                    }
                }
                if (!result) {
                    // if network not available, return without result
                    if (NetworkState.isAvailable()) {

                        // queue the download
                        currentCache.setState(downloadUrl, CacheItem.CacheState.QUEUED);
                        // The cache directory is created if missing, before the downloader writes
                        // into it.
                        final File cacheDir = new File(currentCache.getDirectory());
                        if (!cacheDir.exists()) cacheDir.mkdirs();
                        // The generated path is stored on the item first, and the intent reads it
                        // back from the map.
                        final String tempPath = currentCache.createFilePath(downloadUrl);
                        currentCache.setFilePath(downloadUrl, tempPath);
                        final Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", downloadUrl);
                        downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TO_PATH", currentCache.getFilePath(downloadUrl));
                        // Asks for audio content; text/html is listed as unacceptable. OVERWRITE
                        // is always sent as false, so the overwrite argument only decides whether
                        // the cached-file shortcut above is skipped.
                        downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", autoplay);
                        downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        downloaderIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.pelvitix.mcbruninhooffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                        // Starts with empty text; the first PROGRESS broadcast fills in the file
                        // name.
                        final Notification initialNotification = getNotificationBuilder().setContentText("").build();
                        // The count is raised before the downloader starts, so any later terminal
                        // broadcast that decrements it finds it already raised.
                        showForegroundNotification(initialNotification);
                        startService(downloaderIntent);

                        addPendingUrl(downloadUrl);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    public final boolean isTracked(final String downloadUrl) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.contains(downloadUrl);
        }
        return result;
    }

    @SuppressWarnings("unused")
    public final boolean isCached(final String downloadUrl) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(downloadUrl);
        }
        return result;
    }

    @SuppressWarnings("unused")
    public final String getFilePath(final String downloadUrl) {
        // Returns "" when no map is current; otherwise whatever the map returns.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getFilePath(downloadUrl);
        }
        return result;
    }

    @SuppressWarnings("unused")
    public final String getTempPath(final String downloadUrl) {
        // Same delegation as getFilePath, for the map's temporary path.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getTempPath(downloadUrl);
        }
        return result;
    }


    @SuppressWarnings("unused")
    public final CacheItem getItem(final String downloadUrl) {
        // Falls back to CacheItem.empty() when no map is current.
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(downloadUrl);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @SuppressWarnings("unused")
    public final void setItemProgress(String downloadUrl, int progressPercent) {
        if (currentCache != null) currentCache.setProgress(downloadUrl, progressPercent);
    }

    @SuppressWarnings("unused")
    public final void setItemProgressState(String downloadUrl, int progressPercent, CacheItem.CacheState downloadState) {
        if (currentCache != null) currentCache.setProgressAndState(downloadUrl, progressPercent, downloadState);
    }

    @SuppressWarnings("unused")
    public final void setItemState(String downloadUrl, CacheItem.CacheState downloadState) {
        if (currentCache != null) currentCache.setState(downloadUrl, downloadState);
    }

    @SuppressWarnings("unused")
    public final void setDownloaded(String downloadUrl, boolean confirmed) {
        if (currentCache != null) currentCache.setDownloaded(downloadUrl, confirmed);
    }
}
