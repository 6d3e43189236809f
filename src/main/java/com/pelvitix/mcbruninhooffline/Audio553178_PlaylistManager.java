/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, chosen by the intent action, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can check progress through the static readers without reaching the service instance.
 * A loaded or expanded playlist becomes the static currentPlaylist. Expand and save take that
 * playlist as their input, so a successful load or a setCurrentPlaylist call has to come first.
 * Cancel requests arrive through onStartCommand on the main thread and set flags that the worker
 * checks after each step.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553178_PlaylistManager extends IntentService {

    /**
     * Holds the value last passed to setStatus; broadcastError and broadcastPlaylistNotLoaded send
     * its name, so the matching status has to be set before either is called. It is volatile
     * because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand; nothing here clears it, so for the rest of
     * this service instance a load reports cancelled and an expand stops before building.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save and kept in a field so onStartCommand and onDestroy can mark
     * the operation in flight as CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so it outlives the service instance; it is the playlist handed from load or expand
     * to later expand and save requests.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio553178_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio553178_PlaylistManager");
    }

    /**
     * Every action and broadcast name is built from this prefix; extras use their own prefix
     * without the Audio553178 segment, so senders must use these exact constants.
     */
    private static final String ACTION_PREFIX = "com.pelvitix.mcbruninhooffline.Audio553178.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses 86400000 ms (24 × 60 × 60 × 1000, one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String BROADCAST_INTENT_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_INTENT_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_INTENT_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_INTENT_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_INTENT_ERROR = BROADCAST_PREFIX + "ERROR";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the recorded status is SAVING, the storage is left alone, so a save in progress is
        // not flagged cancelled; a load, or a save under another status, is.
        if ( status != PlaylistStatus.SAVING ) {
            if ( playlistStorage != null && ( playlistStorage.isLoading()  || playlistStorage.isSaving()) ) {
                playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, if it has not finished.
        if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if ( filename != null && ! "".equals(filename) ) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Three cancel signals are checked: the service-wide flag, the storage state
                    // and any builder left over from an earlier expand in this instance. A cancel
                    // replaces whatever status loadPlaylist set with CANCELLED_LOADING. Otherwise
                    // a null result is broadcast with the STALE, NOT_FOUND or ERROR_LOADING status
                    // that loadPlaylist recorded.
                    if ( ! cancelled && ( playlistStorage == null || ! playlistStorage.isCancelled() )
                            && ( playlistExpander == null || ! playlistExpander.isCancelled() ) ) {
                        if ( playlist != null ) {
                            // This broadcast also makes the loaded playlist the currentPlaylist.
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so that a later change to the static field does not affect
                // this run.
                Playlist template = currentPlaylist;
                if ( template != null ) {
                    Playlist playlist = null;
                    final String templatePlaylistId = template.id;
                    // Each of the four ids must name a string-array resource, since each is passed
                    // to getStringArray below.
                    int desResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both a true flag and a filename that is not empty are required. A null
                    // filename passes this test because "".equals(null) is false, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = ( ! "".equals(filename) )
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent was handled skips building
                    // entirely.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, template.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if ( resources != null ) {
                            // Stored in the field before the work starts, so a cancel from
                            // onStartCommand can reach it while tracks are being added.
                            playlistExpander
                                =   new Playlist.PlaylistBuilder(template.id, template.folder);
                            if ( playlistExpander != null ) {
                                //noinspection ConstantConditions
                                final String[] descriptions = resources.getStringArray(desResId);
                                //noinspection ConstantConditions
                                final String[] files = resources.getStringArray(fileResId);
                                //noinspection ConstantConditions
                                final String[] titles = resources.getStringArray(titleResId);
                                //noinspection ConstantConditions
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                // The expanded playlist takes its expand, shuffle and repeat modes
                                // and its player state from the template.
                                playlistExpander.expandMode = template.expandMode;
                                playlistExpander.shuffleMode = template.shuffleMode;
                                playlistExpander.repeatMode = template.repeatMode;
                                playlistExpander.playerState = template.playerState;
                                // addTracks takes the arrays in the order files, titles,
                                // descriptions, trackTypes, which differs from the order they are
                                // read above.
                                playlist
                                    = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after build because a cancel can land while tracks are being added;
                    // it wins over any playlist that was produced.
                    if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else {
                        if ( playlist != null ) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the template, not the expanded playlist.
                            AudioService.onPlaylistExpanded(template);
                            if ( playlist != null ) {
                                // broadcastPlaylistExpanded replaces currentPlaylist with the
                                // expanded playlist, so a later SAVE writes the expanded version.
                                broadcastPlaylistExpanded(playlist);
                            }
                            if ( saveExpandedPlaylist ) {
                                // The save runs after the expanded broadcast, so listeners get
                                // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, templatePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist or a
                // missing filename.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if ( ACTION_CANCEL.equals(action) ) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent. stopSelf() without an id stops the
        // service even if other intents are queued, which leads to onDestroy.
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if ( playlistStorage != null ) {
                playlistStorage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if ( playlistExpander != null ) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super, which queues it, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load was not cancelled, did not fail and passed the age
     * check; in every other case it returns null and records why. On cancel the status stays
     * LOADING, and the caller changes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistFile();

        if ( playlistStorage != null ) {
            try {
                // The clock is read before the load, so the time spent loading is not counted in
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if ( ! playlistStorage.isCancelled() ) {
                    if ( ! playlistStorage.isFailed() ) {
                        long ageMilliSecs = currentTimeMillis - playlistStorage.timestamp;
                        // A negative age, meaning a timestamp in the future, counts as stale.
                        // Example: with a limit of 86400000 and a file saved 90000000 ms ago, the
                        // age is over the limit, so the status is STALE and the method returns
                        // null.
                        if ( maxAgeMillisecs <= 0 || ( ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillisecs ) ) {
                            // Only the fresh path notifies AudioService.
                            playlist = playlistStorage.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any of these three conditions ends the save with ERROR_SAVING and an error broadcast
        // that has the filename if one was given.
        if ( filename == null || "".equals(filename) || playlist == null ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel intent can flag it; onDestroy does not touch it while
            // the status is SAVING.
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if ( playlistStorage != null ) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private static final String PLAYLIST_MANAGER_SETTINGS = "com.pelvitix.mcbruninhooffline.Audio553178.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * The field is written first, so broadcasts sent right after this call carry the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus putValue) {
        ContextWrapper contextWrapper = this;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(key, putValue.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf accepts only exact constant names,
     * which is the form putStatus writes.
     */
    static PlaylistStatus readStatus(Context contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
        if ( settings != null && settings.contains(KEY_STATUS) ) {
            playlistStatus
                =   PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static is set before sending, so a receiver that calls getCurrentPlaylist gets this
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells the receiver why no playlist came back: STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is always sent; the filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String templatePlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_INTENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( templatePlaylistId != null ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, templatePlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These checks read the stored status, not the field, so they work from any Context without
     * the service instance.
     */
    static boolean isLoadingOrExpanding(Context contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(Context contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(Context contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the age check, so any saved playlist that can be read is loaded,
     * however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio553178_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets the input that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
