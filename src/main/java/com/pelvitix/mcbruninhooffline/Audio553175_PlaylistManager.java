/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in a PlaylistStatus that
 * setStatus writes both to the instance field and, synchronously, to SharedPreferences, so the
 * static helpers can query it from any Context without a reference to the service. The static
 * currentPlaylist hands results from one step to the next: a successful load or expand stores its
 * result there, and EXPAND and SAVE read it from there. CANCEL is acted on in onStartCommand on
 * the main thread, where it sets the volatile fields that the worker checks between steps.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553175_PlaylistManager extends IntentService {
    /**
     * getActionPrefix() returns this name with a trailing dot, so it is not the same string
     * readStatus() and putStatusPref() open.
     */
    private static final String PREFERENCES_NAME = "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager";
    public static String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }
    /**
     * The only key in the status store; it holds the enum's name(), which readStatus turns back
     * into a constant with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";
    static final String ACTION_LOAD =
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED=
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED=
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            "com.pelvitix.mcbruninhooffline" + ".Audio553175.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different namespace from the actions and broadcasts (no Audio553175
     * segment), so senders must use these constants rather than build keys from getActionPrefix().
     */
    static final String EXTRA_FILENAME = "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mcbruninhooffline" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The broadcast helpers put this value's name into EXTRA_STATUS, so setStatus must run before
     * each broadcast. It is volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance; an IntentService stops once its queue drains,
     * and the next request must still find the playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and never cleared, so it stays true for every
     * later request this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever file operation is current, load or save, so that onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio553175_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This must be a long for getLongExtra in the load handler to find it. A value of 0 turns
        // the age check off, whereas a missing extra gives a limit of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer from any
     * Context and reflect the last status any instance wrote.
     */
    static boolean isExpanding(Context c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(Context c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(Context c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio553175_PlaylistManager() {
        super("Audio553175_PlaylistManager");
    }

    /**
     * Loads a playlist from file.
     * @param filename file to load from.
     * @param expireAgeMillis maximum age of the file; 0 disables the age check.
     * @return valid Playlist if fresh, null if no file, file is dodgy or stale.
     */
    private Playlist loadPlaylist(String filename, long expireAgeMillis) {
        // Stays null unless the file loads, is neither cancelled nor failed, and passes the age
        // check.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load(), so the time the load itself takes is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel no status is set here, so the caller's LOADING stays in place. A load
                // error sets ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // Ignore age check if max age is 0.
                    if (expireAgeMillis > 0 && (ageMillis < 0 || ageMillis > expireAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh, usable playlist is passed to AudioService; stale, failed
                        // and cancelled loads skip this call.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the supplied playlist. Broadcast
     * BROADCAST_PLAYLIST_SAVED message upon success, else BROADCAST_ERROR upon failure.
     * @param playlist to be saved.
     * @param filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input fails before SAVING is set, so the request never shows as in progress. The
        // error broadcast carries the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so that a CANCEL or onDestroy can reach the save while it
            // runs.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    static PlaylistStatus readStatus(Context c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A store without the key yields UNKNOWN; otherwise the stored text is the name() that
        // putStatusPref wrote.
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, then the preference, so broadcasts on this thread and readers in
        // other components see the same value.
        this.status = status;
        putStatusPref(STATUS_KEY, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // setStatus() returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone: the loader is marked CANCELLED only when the status is
        // not SAVING and the loader is still loading or saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent is delivered, before it reaches the worker
        // queue, so it can interrupt the request being processed. The intent still goes to super
        // and is queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so callers polling
                // isLoadingOrExpanding see the request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the sender left out the extra;
                // createLoadIntent always supplies 0.
                long expireAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, expireAgeMillis);
                    // Cancellation takes priority over the load result: even a playlist that
                    // loaded is dropped and reported as CANCELLED_LOADING through BROADCAST_ERROR.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here covers STALE, NOT_FOUND and ERROR_LOADING; the
                        // not-loaded broadcast carries the status so receivers can tell these
                        // cases apart.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // Playlist not loaded.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // A local snapshot of the static, so a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through the expansion.
                final Playlist compactPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (compactPlaylist != null) {
                    playlistId = compactPlaylist.id;
                    // All four ids must name string arrays, because a missing extra gives 0, which
                    // getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any work is done, so a CANCEL that arrived earlier ends this
                    // request with CANCELLED_EXPANDING and the compact playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compactPlaylist.id);
                        return;
                    } else if (compactPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistBuilder(compactPlaylist.id, compactPlaylist.folder);
                            if (expander != null) {
                                String[] htmlTrackNames = r.getStringArray(filesResId);
                                String[] htmlTrackTitles = r.getStringArray(titlesResId);
                                String[] htmlTrackDescriptions = r.getStringArray(descriptionsResId);
                                String[] htmlTrackTypes = r.getStringArray(trackTypesResId);
                                // The builder takes the modes and player state from the compact
                                // playlist, so expanding carries these settings over into the
                                // result.
                                expander.expandMode = compactPlaylist.expandMode;
                                expander.shuffleMode = compactPlaylist.shuffleMode;
                                expander.repeatMode = compactPlaylist.repeatMode;
                                expander.playerState = compactPlaylist.playerState;
                                expandedPlaylist = expander.addTracks(htmlTrackNames, htmlTrackTitles,
                                        htmlTrackDescriptions, htmlTrackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation during addTracks or build shows up on the builder and overrides
                    // any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the compact playlist, while the expanded one goes
                        // out with the broadcast and replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(compactPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the broadcast on the same worker thread, so
                        // receivers get EXPANDED before SAVED or an error.
                        if (saveAfterExpanding) {
                            // Blocks until loader.save method completes!
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with a null currentPlaylist or
                // no filename it becomes ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * The status extra is the current field value, so each caller sets its specific error status
     * first. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver calling getCurrentPlaylist gets this playlist;
            // it also becomes the input for later EXPAND and SAVE requests.
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing loaded, such as STALE or NOT_FOUND, since there is no
        // playlist id to send.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the compact one, so a later SAVE writes the expanded
            // form.
            currentPlaylist = playlist;
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }
}
