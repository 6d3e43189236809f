/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. Each step writes a
 * PlaylistStatus both to m_Status and to private shared preferences, so the static readers such as
 * isLoadingOrExpanding can check progress from any Context without binding to the service. A
 * playlist that loads or expands successfully is stored in the static g_CurrentPlaylist, and the
 * expand and save actions read it from there, so they depend on an earlier load or expand in the
 * same process. Cancel intents are caught in onStartCommand on the main thread, which sets a flag
 * and signals the current loader or expander so that work already running on the worker thread can
 * stop.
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

/**
 * <p>
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audio553169_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts use ACTION_PREFIX, but extras use the separate EXTRA_PREFIX, which
     * lacks the Audio553169 segment, so senders and receivers must use these constants and not
     * assume one shared prefix.
     */
    private static final String ACTION_PREFIX = "com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.pelvitix.mcbruninhooffline.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * readStatus and saveStatusPref must both use this file name and PREFSKEY_STATUS, or readers
     * will see UNKNOWN.
     */
    private static final String PREFS_NAME = "com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager";
    private static final String PREFSKEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static so that it outlives a single service instance: an IntentService stops itself once its
     * queue drains, but this field keeps its value until the process ends.
     */
    private static Playlist g_CurrentPlaylist;

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus m_Status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager m_Broadcaster;

    /**
     * Both are assigned on the worker thread and read on the main thread by onStartCommand and
     * onDestroy to deliver a cancel, so they are volatile.
     */
    private volatile Playlist.PlaylistFile m_Loader;
    private volatile Playlist.PlaylistBuilder m_Expander;
    /**
     * Set by a cancel intent and never cleared, so for the rest of this service instance any later
     * load reports CANCELLED_LOADING and any later expand stops before building.
     */
    private volatile boolean m_Cancelled;


    public Audio553169_PlaylistManager()
    {
        super("Audio553169_PlaylistManager");
    }

    /**
     * Returns UNKNOWN if no status has been stored yet; otherwise valueOf turns the stored name
     * back into the enum, so the stored string must be one of PlaylistStatus's names.
     */
    static PlaylistStatus readStatus(final Context contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs)
        {
            if (prefs.contains(PREFSKEY_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREFSKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Puts a max age of 0 on the intent, which loadPlaylist treats as accepting any age, so this
     * load never reports STALE; the 24-hour default in onHandleIntent applies only when the extra
     * is missing.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio553169_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Parse a playlist on the given file.
     *
     * @param   fileName        Playlist file name
     * @param   maxAgeMillisecs Maximum age of the file; 0 or less accepts any age
     * @return  <code>Playlist</code> object as parsed from the file.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // m_Loader is published before load starts so that a cancel arriving through
        // onStartCommand can mark it CANCELLED while it is loading.
        m_Loader = new Playlist.PlaylistFile();
        if (null != m_Loader)
        {
            try
            {
                long lastModifiedMillisecs = 0;

                // The time is taken before loading. Example: now 10,000, file timestamp 4,000, max
                // age 5,000 gives an age of 6,000, which is over the max, so the status becomes
                // STALE and null is returned.
                final long nowMillisecs = System.currentTimeMillis();
                m_Loader.load(this, fileName);

                // On cancel the status is left as LOADING, on failure it is ERROR_LOADING, and null
                // is returned; onHandleIntent then reports either cancellation or "not loaded".
                if (m_Loader.isCancelled() || m_Loader.isFailed())
                {
                    // Loading did not complete; there is nothing to parse.
                    if (!m_Loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                lastModifiedMillisecs = m_Loader.timestamp;

                final long ageMillisecs = nowMillisecs - lastModifiedMillisecs;
                // When a max age is set, a negative age (a timestamp later than now) also counts
                // as stale; with a max of 0 or less, every age passes.
                if ((maxAgeMillisecs > 0)
                        && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Parse the file loaded into a playlist.
                    playlist = m_Loader.getPlaylist(this);
                    // FRESH is written before AudioService is notified. The playlist only becomes
                    // current later, in broadcastPlaylistLoaded.
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Check whether the playlist file is currently loading or expanding. A call
     * to this function goes to the shared preferences.
     *
     * @return TRUE if the playlist file is loading or expanding, FALSE otherwise.
     */
    static boolean isLoadingOrExpanding(final Context contextWrapper)
    {
        // The status comes from shared preferences, so the last value written survives across
        // service instances; a run that ends without writing a final status keeps reporting
        // LOADING or EXPANDING.
        final PlaylistStatus status = readStatus(contextWrapper);
        final boolean loadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return loadingOrExpanding;
    }

    /**
     * Check whether the playlist file is currently expanding. A call to this
     * function goes to the shared preferences.
     *
     * @return TRUE if the playlist file is expanding, FALSE otherwise.
     */
    static boolean isExpanding(final Context contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the status is SAVING or EXPANDING, which includes an expand whose save step has
     * already begun.
     */
    static boolean isSavingOrExpanding(final Context contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        final boolean isSavingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return isSavingOrExpanding;
    }

    /**
     * Services used as individual units cannot use function getter/setters as the
     * variable they refer to is undefined once the service has exited. We use the
     * static method to persist the Playlist object for as long as the process is
     * alive.
     *
     * @return  Playlist object or null if one was not properly set.
     */
    static Playlist getCurrentPlaylist()
    {
        return g_CurrentPlaylist;
    }

    /**
     * Replaced after each successful load and expand, just before the matching broadcast; passing
     * null clears it.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        g_CurrentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this broadcaster from onHandleIntent, which runs only after
        // onCreate, so it is always set by then.
        m_Broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            final int a_Flags,
            final int a_StartId)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // reach a request still inside onHandleIntent. The cancel intent is still passed to
            // super and queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action))
            {
                m_Cancelled = true;
                if (null != m_Loader)
                {
                    // loadPlaylist checks isCancelled once load returns and then returns null
                    // without parsing.
                    m_Loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (null != m_Expander)
                {
                    m_Expander.cancel();
                }
                // Stopping the service also runs onDestroy, which signals again any loader or
                // expander that is still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, a_Flags, a_StartId);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left alone so that a save can finish;
        // otherwise a loader that is still loading or saving is marked CANCELLED.
        if (m_Status != PlaylistStatus.SAVING)
        {
            if ((null != m_Loader)
                    && (m_Loader.isLoading() || m_Loader.isSaving()))
            {
                // Instruct the loader to exit now.
                m_Loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, as long as it is pending or running.
        if ((null != m_Expander)
                && (m_Expander.isPending() || m_Expander.isRunning()))
        {
            // Instruct the expander to exit now.
            m_Expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is 24 hours. This default applies only when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hr in milliseconds
                if ((null != fileName) && (!"".equals(fileName)))
                {
                    // We have a filename. Attempt to parse the file.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load cancelled late still
                    // reports CANCELLED_LOADING even if a playlist was parsed.
                    if (
                           m_Cancelled
                           || ((null != m_Loader) && m_Loader.isCancelled())
                           || ((null != m_Expander) && m_Expander.isCancelled())
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (null != playlist)
                    {
                        broadcastPlaylistLoaded(fileName, playlist);
                    }
                    else
                    {
                        // Reached with a null playlist and no cancel; the status is then STALE,
                        // NOT_FOUND or ERROR_LOADING, and the broadcast carries it in
                        // EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }
                else
                {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist made current by an earlier load or expand; if
                // there is none, it ends with ERROR_EXPANDING and a broadcast with no filename or
                // id.
                final Playlist playlist = getCurrentPlaylist();
                if (null != playlist)
                {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename also passes the empty-string test; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) &&
                                                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // m_Cancelled is checked only once, before building. A cancel that arrives
                    // later reaches the expander through m_Expander.cancel().
                    if (m_Cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (null != playlist)
                    {
                        final Resources resources = getResources();
                        if (null != resources)
                        {
                            // m_Expander is published before addTracks and build so that
                            // onStartCommand or onDestroy can cancel it while it is building.
                            m_Expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (null != m_Expander)
                            {
                                final String[] fileArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the expand, shuffle, repeat and player-state settings so
                                // the expanded playlist keeps those of the current one.
                                m_Expander.expandMode = playlist.expandMode;
                                m_Expander.shuffleMode = playlist.shuffleMode;
                                m_Expander.repeatMode = playlist.repeatMode;
                                m_Expander.playerState = playlist.playerState;

                                expandedPlaylist = m_Expander
                                               .addTracks(
                                                   fileArray,
                                                   titlesArray,
                                                   descriptionsArray,
                                                   trackTypes)
                                               .build();
                            }
                        }
                    }

                    // As with loading, a cancelled expander takes precedence over any playlist
                    // that build returned.
                    if ((null != m_Expander) && m_Expander.isCancelled())
                    {
                        // Cancellation requested.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != expandedPlaylist)
                    {
                        // EXPANDED and its broadcast come before the optional save, so receivers
                        // get EXPANDED before SAVED or a save error.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast an EXPANDED status of the newly expanded playlist.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Save the playlist if its filename is not empty and saveAfterExpanding is TRUE.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Checks the playlist and filename, then writes the file through a new loader; on success it
     * sets SAVED and sends a saved broadcast, and on IOException it sets ERROR_SAVING and sends an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if ((null == playlist) || (null == fileName)
                || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            // Needed on the expand path, where the status is still EXPANDED; it also stops
            // onDestroy from cancelling the loader during the write.
            setStatus(PlaylistStatus.SAVING);

            // Replaces m_Loader so that a cancel or destroy reaches the loader that is now saving
            // and not an earlier one.
            m_Loader = new Playlist.PlaylistFile(playlist);
            if (null == m_Loader)
            {
                return;
            }

            try
            {
                // m_Loader.save throws IOException, we handle this below.
                m_Loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the in-memory field first, then preferences, so the status extras in broadcasts and
     * the static readers agree.
     */
    private void setStatus(final PlaylistStatus status)
    {
        m_Status = status;
        saveStatusPref(PREFSKEY_STATUS, status);
    }

    private void saveStatusPref(final String pref, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor)
            {
                prefsEditor.putString(pref, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The playlist is made current before the broadcast is sent, so a receiver that calls
     * getCurrentPlaylist sees the new one.
     */
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist)
    {
        if (null != playlist)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Store the loaded Playlist in the static variable so other modules have direct access.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            m_Broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, m_Status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        m_Broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (null != playlist)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Store the expanded Playlist in the static variable so other modules have direct access.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            m_Broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);
        m_Broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is always included; filename and playlist id are added only when non-null, so
     * receivers must use EXTRA_STATUS to tell a cancel from a failure.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, m_Status.name());
        if (null != fileName)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        m_Broadcaster.sendBroadcast(intent);
    }
}
