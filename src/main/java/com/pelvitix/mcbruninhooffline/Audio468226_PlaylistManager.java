/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist file, EXPAND builds a new playlist from string-array resources on top of the current
 * one, and SAVE writes the current playlist to a file. CANCEL is caught in onStartCommand on the
 * main thread before it is queued. It sets flags and cancels the active loader or expander, which
 * the worker checks after each step; that cross-thread access is why those fields are volatile.
 * Each state change goes through setStatus, which also stores the status name in shared
 * preferences, so the static is* helpers can read it from any Context. Results go into the static
 * current playlist and are reported by local broadcasts carrying filename, playlist id or status
 * extras.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio468226_PlaylistManager extends IntentService
{
	// Current loaded playlist
	private static Playlist currentPlaylist;
	// Current status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Playlist loader
	private volatile Playlist.PlaylistFile loader;
	// Playlist expander
	private volatile Playlist.PlaylistBuilder expander;
	// True when cancelled
	private volatile boolean cancelled;
	// For broadcasting messages
	private LocalBroadcastManager broadcastManager;

	public Audio468226_PlaylistManager()
	{
		super("Audio468226_PlaylistManager");
	}
	

	/**
	 * Create intent to load a new playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.LOAD", null, context, Audio468226_PlaylistManager.class);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted; without this extra, onHandleIntent would default to one day.
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));
		return intent;
	}
	
	/**
	 * Load playlist from file
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist list = null;
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark
		// this loader cancelled while load runs.
		loader = new Playlist.PlaylistFile();
		try
		{
			if (loader != null)
			{
				// Taken before load, so time spent reading the file does not count toward the
				// file's age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null without changing the status, which stays as the
				// caller set it. A failed open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long delta = currentTimeMillis-loader.timestamp;
					// Example: with the one-day default of 86400000 ms, a file stamped 3600000 ms
					// ago gives delta 3600000 and loads as FRESH. One stamped two days ago, or
					// with a timestamp in the future (negative delta), becomes STALE and returns
					// null. With max age 0 any timestamp passes.
					if ((maxAgeMilliSecs <= 0) || ((delta >= 0) && (delta <= maxAgeMilliSecs)))
					{
						list = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the list here, before onHandleIntent sets
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(list);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Non-null only in the FRESH case; every other path returns null and leaves its reason in
		// status.
		return list;
	}
	
	// Get the current status of the playlist manager
	static PlaylistStatus readStatus(final Context context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as saveStatus, or the status written by the service
		// would not be found here.
		final SharedPreferences prefs = context.getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Returns the prefix for all action intents
	 */
	public static String getActionPrefix()
	{
		return "com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.";
	}
	
	/**
	 * Set the current playlist
	 */
	static void setCurrentPlaylist(final Playlist list)
	{
		currentPlaylist = list;
	}
	
	// Save playlist to file
	private void savePlaylist(final Playlist list, final String filename)
	{
		// A null list, or a null or empty filename, skips straight to ERROR_SAVING and an error
		// broadcast.
		if ((list != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared loader field so CANCEL can mark it. onDestroy leaves it alone
			// while status is SAVING, so closing the service does not cut off a save in progress.
			loader = new Playlist.PlaylistFile(list);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail; an IOException from save falls through to
				// ERROR_SAVING.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the status of the Playlist manager
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit() writes synchronously, so readStatus elsewhere sees the new value once this
		// returns.
		saveStatus("STATUS", newStatus);
	}
	
	// Broadcast a save playlist successful message
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	// Save status in preferences
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast a playlist manager error
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it stands. Every caller sets the failure status just before
		// calling this, so receivers see the reason.
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns true when expanding the playlist
	 */
	static boolean isExpanding(final Context context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true when loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final Context context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true when saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final Context context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Setting state to CANCELLED is how a loader is cancelled. This is skipped while status is
		// SAVING, so a running save can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;	// Cancel
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.LOAD".equals(action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole load, including the
				// file read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist list = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over a successful load. A list returned before CANCEL
					// arrived is still dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (list != null)
					{
						if (list != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is assigned before sendBroadcast, so receivers calling
							// getCurrentPlaylist get this list, as on expand.
							currentPlaylist = list;
							broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", list.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.EXPAND".equals(action))
			{
				// Set before the null check, so even an absent current playlist passes through
				// EXPANDING on its way to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Expand current playlist
				final Playlist list = currentPlaylist;
				if (list != null)
				{
					final String playListId = list.id;
					Playlist expandedList = null;
					// Each resource id extra needs a real string-array id. Its default of 0 is not
					// a valid resource id, so getStringArray would throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false. With the
					// flag set, savePlaylist then rejects the null and ends in ERROR_SAVING.
					final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this intent stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					}
					else if (list != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so onStartCommand can call cancel on it while
							// addTracks or build runs.
							expander = new Playlist.PlaylistBuilder(list.id, list.folder);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The result keeps the current list's id, folder, modes and player
								// state.
								expander.expandMode = list.expandMode;
								expander.shuffleMode = list.shuffleMode;
								expander.repeatMode = list.repeatMode;
								expander.playerState = list.playerState;
								expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a list built after cancel is
					// discarded.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListId);
					}
					else if (expandedList != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The listener is given the list as it was before expansion; the expanded
						// list becomes current only below.
						AudioService.onPlaylistExpanded(list);
						if (expandedList != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							broadcastIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the broadcast, so receivers see EXPANDED first, then
						// status moves to SAVING and on to SAVED or ERROR_SAVING.
						if (autoSave)
							savePlaylist(expandedList, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				}
				else
				{
					// No current playlist to expand, so neither a filename nor a playlist id goes
					// into the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.SAVE".equals(action))
			{
				// A null currentPlaylist or a missing filename still ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				// Save current playlist
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still being handled. The CANCEL intent itself is still
		// queued, and onHandleIntent ignores it.
		if ((intent != null) && ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			// Cancel on-going loader
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			// Cancel on-going expander
			if (expander != null)
				expander.cancel();
			// Stops the service once its current work returns. onDestroy then cancels any loader
			// or expander that is still loading, saving, pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
