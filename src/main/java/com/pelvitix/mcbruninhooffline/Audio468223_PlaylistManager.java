/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. CANCEL is caught earlier, in onStartCommand on the main thread, so
 * it can flag the loader and builder the worker is using. Each step records a PlaylistStatus in a
 * field and in shared preferences, and the static is* helpers read it back. Results go out as
 * local broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist that
 * EXPAND and SAVE use.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each started intent is queued and handed to onHandleIntent one at a time on
 * a single worker thread.
 */
public class Audio468223_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the work in progress; each load or save replaces
     * playlistLoader, and each expand replaces playlistBuilder.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Mirrors the last value given to setStatus; broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status;

    /**
     * Shared by all instances and by callers through the static accessors; it is the input of
     * EXPAND and SAVE and is replaced whenever a load or expand broadcast goes out.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so once set it marks every
     * later LOAD and EXPAND in this instance as cancelled.
     */
    private volatile boolean cancelled;

    public Audio468223_PlaylistManager() {
        super("Audio468223_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service; a LOAD intent sent without the age extra
     * would get the one-day default instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.LOAD", null, packageContext, Audio468223_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
        // a maximum age of 0 disables the file age check
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxMillis = intent.getLongExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                // A null or empty name is rejected before any loader exists; the error broadcast
                // carries ERROR_LOADING, and for a null name no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxMillis);
                // Cancellation is checked only after loading returns, through the service flag,
                // the loader state set by onStartCommand or a builder left over from an expand, so
                // a playlist that did load is dropped if CANCEL arrived meanwhile.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // On this path loadPlaylist has already set FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, and the not-loaded broadcast reports which.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static once so the whole expand works on one source even if
                // currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
                    // Saving after the expand needs the SAVE_AFTER_EXPANDING flag and a name other
                    // than the empty string; savePlaylist itself rejects a null name.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before the arrays are read stops here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the source id and folder and copies its expand,
                            // shuffle, repeat and player-state settings; storing it in the field
                            // lets a CANCEL reach it during addTracks or build.
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);

                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.expandMode = sourcePlaylist.expandMode;
                                builder.shuffleMode = sourcePlaylist.shuffleMode;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                builder.playerState = sourcePlaylist.playerState;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any result. On success
                    // AudioService is told about the source playlist and the broadcast installs
                    // the expanded one as currentPlaylist before the optional save, which then
                    // moves the status from EXPANDED to SAVED or ERROR_SAVING.
                    if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            broadcastPlaylistExpanded(playlist);
                            if (saveAfterExpand) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or missing name ends
                // in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, instead of waiting behind the
            // job in progress; it sets all three cancel marks and stops the service, and the
            // intent is still queued, so onHandleIntent later sees CANCEL and does nothing.
            if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is flagged cancelled unless the status is SAVING, and
        // an unfinished builder is cancelled, so the worker's checks see it.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on cancel, failure, a stale file, a missing file or an I/O error. The status
     * set here tells them apart, except for cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // Taken before the load so the load's own duration does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // With the one-day default of 86,400,000 ms, a file stamped 25 hours ago gives
                // 90,000,000 and is STALE, and a stamp ahead of the clock gives a negative age and
                // is also STALE; a maxMillis of 0 skips both tests.
                long elapsed = now - playlistLoader.timestamp;
                if (maxMillis > 0 && (elapsed < 0 || elapsed > maxMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader with one wrapping this playlist, so a CANCEL during the write
        // reaches the saver.
        playlistLoader = new Playlist.PlaylistFile(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Works from any Context without a service instance; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(Context contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(Context contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(Context contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(Context contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers set the status before broadcasting, since the broadcast methods read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast actions are this prefix plus broadcast.ERROR, PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED or PLAYLIST_SAVED; extra keys use a different prefix
     * without the Audio468223 part.
     */
    public static String getActionPrefix() { return "com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager."; }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get it; FILENAME
     * and PLAYLIST_ID are added only when non-null, so receivers must allow for either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so a receiver calling getCurrentPlaylist gets the loaded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
}
