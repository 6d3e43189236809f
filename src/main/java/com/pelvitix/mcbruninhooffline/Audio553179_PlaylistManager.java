/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * the static helpers can query progress from any context. Loading reads a cached playlist file and
 * accepts it only within the requested maximum age. Expanding builds a full playlist from the
 * current one plus four string-array resources, and saving writes a playlist to a file. Results
 * pass through a static current playlist, which LOAD and EXPAND replace before announcing
 * completion with local broadcasts and which SAVE reads. A CANCEL intent is handled on the main
 * thread in onStartCommand: it sets a volatile flag and flags the active file or builder, and the
 * worker checks these after each step.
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

// The status of the last operation is kept in SharedPreferences.
//
// A PlaylistManager intent may optionally contain the following extras:

// * com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME             - The name of the file to save or load.
// * com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING - Whether to save the expanded playlist to FILENAME.
// * com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS    - The maximum age of a saved locally cached
//                                                                            playlist expressed in milliseconds.
// * com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID         - The resource id of the array that provides
//                                                                            the playlist's media files.
// * com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID        - The resource id of the array that provides
//                                                                            each track's title.
// * com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID  - The resource id of the array that provides
//                                                                            each track's description.
// * com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID   - The resource id of the array that provides
//                                                                            each track's type.

// A PLAYLISTMANAGER intent may use any of the following actions:

// * com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.LOAD    - Load a saved playlist file.
// * com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.EXPAND  - Expand the currently loaded playlist into tracks.
// * com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.CANCEL  - Cancel the loading or expanding playlist operation.
// * com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.SAVE    - Save the playlist to a locally cached file.
//
// LOAD, EXPAND and SAVE broadcast a message after their tasks have completed.

public class Audio553179_PlaylistManager extends IntentService {
    private static final String TAG = "Audio553179_PlaylistManager";

    /**
     * Matching compares the full string, getActionPrefix() plus this suffix, for example
     * "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.LOAD", so an intent
     * carrying only the suffix is ignored.
     */
    private static final String ACTION_LOAD   = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    /**
     * CANCEL is matched only in onStartCommand; onHandleIntent has no branch for it, so when the
     * queued cancel intent reaches the worker it does nothing.
     */
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String ACTION_SAVE   = "action.SAVE";

    /**
     * Status is kept in this private preferences file so the static readStatus() can read it from
     * any context, even when no service instance is running.
     */
    private static final String PREFERENCES_GROUP_NAME = "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager";
    /**
     * The value stored under this key is always a PlaylistStatus constant name, written by
     * saveStatusPreference and parsed back with valueOf in readStatus.
     */
    private static final String STATUS_PREFERENCE_KEY  = "STATUS";

    /**
     * Extras use the "com.pelvitix.mcbruninhooffline.PlaylistManager.extra." prefix, which differs
     * from the action prefix returned by getActionPrefix().
     */
    private static final String PLAYLIST_ID_EXTRA_KEY                = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME_EXTRA_KEY                   = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME";
    private static final String SAVE_AFTER_EXPANDING_EXTRA_KEY       = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA_KEY          = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA_KEY               = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA_KEY              = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA_KEY        = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA_KEY         = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries status__.name() in error and not-loaded broadcasts so receivers can tell which
     * failure or cancel happened.
     */
    private static final String STATUS_EXTRA_KEY                     = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS";

    /**
     * These suffixes are joined to getActionPrefix(), for example
     * "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_SAVED", so
     * receivers must register for the full string. They are sent through LocalBroadcastManager, so
     * only receivers in this process get them.
     */
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION      = "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION     = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION   = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST_ACTION               = "broadcast.ERROR";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it is shared by every service instance and by callers through getCurrentPlaylist
     * and setCurrentPlaylist. LOAD and EXPAND replace it on success, and SAVE writes whatever it
     * holds when the intent is handled.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status, read by broadcastError, by the not-loaded broadcast
     * and by onDestroy. It is volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status__ = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by a CANCEL intent and read by the worker. Nothing clears it, so
     * it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled__;

    /**
     * Holds the file wrapper of the latest load or save so onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread while load() or save() runs.
     */
    private volatile Playlist.PlaylistFile playlistFile__;

    /**
     * Holds the builder of the latest expansion so the main thread can cancel it. It is not
     * cleared afterwards, so a later LOAD in the same instance also treats a cancelled builder as
     * a cancelled load.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder__;

    /**
     * IntentService uses TAG to name its worker thread.
     */
    public Audio553179_PlaylistManager() {
        super(TAG);
    }

    /**
     * Used to build and match action strings and to prefix every broadcast action; extras use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.";
    }
    /**
     * Reads the persisted status rather than the field, so it works without a running instance and
     * returns UNKNOWN until a status has been stored. The valueOf call can parse the stored value
     * because only PlaylistStatus names are written under this key.
     */
    static PlaylistStatus readStatus(Context context) {
        PlaylistStatus status__ = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_GROUP_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE_KEY)) {
            status__ = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status__;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets callers provide the playlist that a later EXPAND or SAVE works on; the service itself
     * sets it only after a successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Targets this service explicitly and sets the maximum age to 0, which loadPlaylist treats as
     * no limit, so any file that loads cleanly counts as FRESH. An intent without this extra falls
     * back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio553179_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA_KEY, fileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA_KEY, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, cancelled or reported as failed,
     * and the stored status records which. On cancel, the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before load() starts so a CANCEL arriving mid-load flags this same
        // object.
        playlistFile__ = new Playlist.PlaylistFile();

        if (playlistFile__ != null) {
            try {
                // The time is taken before load(), so the time spent reading the file does not add
                // to the computed age.
                long now = System.currentTimeMillis();

                playlistFile__.load(this, fileName);

                if ( ! (playlistFile__.isCancelled() || playlistFile__.isFailed()) ) {
                    // Return the playlist if it's recent enough or if the maximum age is 0 or less (unlimited age).
                    long age = now - playlistFile__.timestamp;

                    // Example: with a limit of 86400000 and a file saved 90000000 ms ago, age
                    // exceeds the limit and the status becomes STALE. A timestamp in the future
                    // gives a negative age, which is also STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile__.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sets the static
                        // playlist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if ( ! playlistFile__.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These three helpers reflect the last setStatus call from any instance, because they read the
     * persisted value.
     */
    static boolean isLoadingOrExpanding(Context context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(Context context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(Context context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be inside load(), save() or addTracks().
     * It flags the same file and builder objects those calls check.
     */
    @Override
    public void onDestroy() {
        // Cancel any active operations.
        if (status__ != PlaylistStatus.SAVING && playlistFile__ != null) {
            // Don't cancel the playlist file while it's being saved.
            if (playlistFile__.isLoading() || playlistFile__.isSaving()) {
                playlistFile__.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled only while it is pending or running; a finished builder is left
        // alone.
        if (playlistBuilder__ != null) {
            if (playlistBuilder__.isPending() || playlistBuilder__.isRunning()) {
                playlistBuilder__.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a starting status (LOADING, EXPANDING or SAVING) before doing any work,
        // so readStatus reports progress while that work runs.
        if (intent != null) {
            final String action = intent.getAction();

            // Actions are compared as full strings. Anything that is not LOAD, EXPAND or SAVE,
            // CANCEL included, falls through and does nothing here.
            if ( ! (getActionPrefix() + ACTION_LOAD).equals(action) ) {
                if ( ! (getActionPrefix() + ACTION_EXPAND).equals(action) ) {
                    if ( ! (getActionPrefix() + ACTION_SAVE).equals(action) ) {
                        // ACTION_CANCEL is handled in onStartCommand().
                    }
                    else {
                        // savePlaylist sets SAVING again itself. A null or empty file name extra
                        // ends in ERROR_SAVING with an error broadcast.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(Audio553179_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA_KEY));
                    }
                }
                else {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist partialPlaylist = Audio553179_PlaylistManager.getCurrentPlaylist();
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;

                    // With no current playlist there is nothing to expand, so the request ends in
                    // ERROR_EXPANDING with an error broadcast that has no playlist id.
                    if (partialPlaylist != null) {
                        final String playlistId = partialPlaylist.id;

                        // A missing res-id extra defaults to 0, which is not a valid resource id,
                        // so getStringArray would throw; all four extras must be supplied.
                        final int filesArrayResId = intent.getIntExtra(FILES_RES_ID_EXTRA_KEY, 0);
                        final int titlesArrayResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_KEY, 0);
                        final int descrArrayResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
                        final int trackTypesArrayResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_KEY, 0);
                        String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);

                        // Saving afterwards needs both the flag and a name other than "". A null
                        // name passes this test, but savePlaylist then rejects it with
                        // ERROR_SAVING.
                        saveAfterExpanding = (!"".equals(fileName) &&
                                              intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false)
                                             );

                        // Checked before any work, so once this instance has seen a CANCEL, every
                        // expansion is reported as CANCELLED_EXPANDING at once.
                        if (cancelled__) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, partialPlaylist.id);
                            return;
                        }
                        else {
                            if (partialPlaylist != null) {
                                Resources resources = getResources();

                                if (resources != null) {
                                    // Stored in the field before addTracks() runs so a CANCEL on
                                    // the main thread can stop this builder.
                                    playlistBuilder__ = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.folder);

                                    if (playlistBuilder__ != null) {
                                        String[] files = resources.getStringArray(filesArrayResId);
                                        String[] titles = resources.getStringArray(titlesArrayResId);
                                        String[] descriptions = resources.getStringArray(descrArrayResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                                        // Set playlist specific values prior to calling addTracks().
                                        playlistBuilder__.expandMode = partialPlaylist.expandMode;
                                        playlistBuilder__.shuffleMode = partialPlaylist.shuffleMode;

                                        playlistBuilder__.repeatMode = partialPlaylist.repeatMode;
                                        playlistBuilder__.playerState = partialPlaylist.playerState;

                                        expandedPlaylist = playlistBuilder__.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }

                        // Return error codes if cancelling or expanding returned a null playlist.
                        if (playlistBuilder__ != null && playlistBuilder__.isCancelled()) {
                            // The cancel check comes before the null check, so a cancelled build
                            // reports CANCELLED_EXPANDING even if build() returned null.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        else if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }

                        // The status becomes EXPANDED before AudioService is notified and before
                        // the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the partial playlist, while the static field and
                        // the broadcast's id come from the expanded one.
                        AudioService.onPlaylistExpanded(partialPlaylist);

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(getActionPrefix() + PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before sending, so a receiver that calls
                            // getCurrentPlaylist() in response gets the expanded playlist.
                            Audio553179_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                            playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and a separate saved or error
                        // broadcast follows.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME_EXTRA_KEY);
                // Without the extra, the limit is DEFAULT_MAX_AGE_MILLISECS; createLoadIntent
                // always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_KEY, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name fails before any file access, and the error broadcast
                // carries no playlist id.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked before the result. A load that returned a playlist
                    // still ends as CANCELLED_LOADING if the flag, the file or a builder left from
                    // an earlier expansion shows a cancel.
                    if (cancelled__ || (playlistFile__ != null && playlistFile__.isCancelled())
                                    || (playlistBuilder__ != null && playlistBuilder__.isCancelled())
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() + PLAYLIST_LOADED_BROADCAST_ACTION);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before sending so receivers of the loaded broadcast can read the
                            // new playlist through getCurrentPlaylist().
                            Audio553179_PlaylistManager.setCurrentPlaylist(playlist);

                            playlistLoadedIntent.putExtra(FILENAME_EXTRA_KEY, fileName);
                            playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);

                            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        // A null playlist without a cancel gets a not-loaded broadcast rather than
                        // an error broadcast; loadPlaylist has already stored the reason.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(STATUS_EXTRA_KEY, status__.name());
                        playlistNotLoadedIntent.putExtra(FILENAME_EXTRA_KEY, fileName);

                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread for every startService call, before the intent is queued for the
     * worker, so a CANCEL can act while another intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
            cancelled__ = true;

            if (playlistFile__ != null) {
                playlistFile__.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (playlistBuilder__ != null) {
                playlistBuilder__.cancel();
            }

            // The worker is not interrupted; it stops at its next check of the flag, the file
            // state or the builder.
            stopSelf();
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Takes the playlist as a parameter so it can save either the static current playlist for SAVE
     * or the freshly expanded one after EXPAND.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Create a wrapper around the playlist and attempt to save it.
            playlistFile__ = new Playlist.PlaylistFile(playlist);
            if (playlistFile__ == null) return;

            // Success sets SAVED and sends a saved broadcast with the file name; an IOException
            // sets ERROR_SAVING and sends an error broadcast with the file name.
            try {
                playlistFile__.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is written first because broadcastError reads status__, so setStatus must run
     * before any broadcast that reports a status.
     */
    private void setStatus(PlaylistStatus status) {
        status__ = status;

        saveStatusPreference(STATUS_PREFERENCE_KEY, status);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_GROUP_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus() called from elsewhere sees the new
                // value once setStatus() returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA_KEY, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the status. The file name and playlist id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA_KEY, status__.name());
        if (fileName != null) {
            intent.putExtra(FILENAME_EXTRA_KEY, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
