/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time. Each job records its phase as a PlaylistStatus in a field and in SharedPreferences, so
 * other components can poll it through the static checks. onHandleIntent picks the job by action.
 * Load reads a PlaylistFile and checks its age. Expand rebuilds the static current playlist with
 * tracks from string-array resources and may then save it. Save writes the current playlist.
 * Outcomes go out as local broadcasts carrying the file name, playlist id or status. Cancel
 * intents are caught in onStartCommand, which sets the volatile flags and states that the worker
 * checks between steps.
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

public class Audio468225_PlaylistManager extends IntentService 
{
	/**
	 * Shared by every instance and by the static accessors. A successful load or expand sets it,
	 * and expand and save use it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted value written by setStatus. It is volatile because onDestroy and
	 * broadcastError read it outside the worker that writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that a cancel on the main thread or onDestroy can mark the loader or
	 * builder the worker is using right now.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	
	private static final String PLAYLIST_MANAGER_BASE = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.";
	private static final String PREFS_NAME = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.action.CANCEL";

	private static final String BC_PLAYLIST_SAVED = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BC_ERROR = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.ERROR";
	private static final String BC_PLAYLIST_LOADED = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BC_PLAYLIST_NOT_LOADED = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BC_PLAYLIST_EXPANDED = "com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every ACTION_ and BC_ string begins with this prefix, so a caller can match any of this
	 * service's actions or broadcasts by prefix.
	 */
	public static String getActionPrefix()
	{
		return (PLAYLIST_MANAGER_BASE);
	}
	
	public Audio468225_PlaylistManager() 
	{
		super("Audio468225_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * These checks read the preferences, not the field, so callers outside the service see the
	 * last persisted phase; with no stored value the status is UNKNOWN.
	 */
	static boolean isLoadingOrExpanding(Context cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(Context cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(Context cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(
			Context context,
			String fileName) 
	{
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audio468225_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept any readable file, whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return (intent);
	}
	
	/**
	 * Returns the playlist only when the file loaded and is current; otherwise it returns null
	 * with the status already set. Example: with maxAgeMillis 86,400,000 and a file stamped
	 * 172,800,000 ms before now, the age exceeds the limit, so the status is STALE and the result
	 * is null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored before load starts, so a cancel that arrives meanwhile can mark this loader.
		playlistFile = new Playlist.PlaylistFile();
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the request began. A
				// timestamp in the future gives a negative age, which counts as not current.
				long now = System.currentTimeMillis();

				playlistFile.load(this, fileName);
				
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					long age = now - playlistFile.timestamp;
					boolean ageIsValid = (age >= 0);
					boolean ageIsCurrent = ageIsValid && (age <= maxAgeMillis);
					
					// A max age of zero or less disables the staleness check.
					if (maxAgeMillis <= 0 || ageIsCurrent)
					{	
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, and the loaded broadcast follows later in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistFile.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// Returning here skips the catch-path status write. FRESH, STALE or ERROR_LOADING
				// stays set, and a cancelled open leaves LOADING.
				return (playlist);
			}
			catch (FileNotFoundException fnf)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Only the two catch blocks reach this line: NOT_FOUND for a missing file,
			// ERROR_LOADING for any other I/O error.
			setStatus(newStatus);
		}
		
		return (playlist);
	}

	/**
	 * Success sets SAVED and broadcasts the file name. A null playlist, a null or empty name, or
	 * an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(
			Playlist playlist, 
			String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null)
				return;
			
			try
			{
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} 
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	static PlaylistStatus readStatus(Context cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString(
							PREF_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper needs this; IntentService calls onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{	
		// If a save is under way it is left to finish. Otherwise a loader that is still loading or
		// saving is marked cancelled, so the worker stops at its next check.
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.isLoading() || playlistFile.isSaving())
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
				playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		putStatus(PREF_STATUS, newStatus);
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent bI = new Intent();
		bI.setAction(BC_PLAYLIST_SAVED);
		bI.addCategory(Intent.CATEGORY_DEFAULT);
		bI.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(bI);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent bI = new Intent();
		bI.setAction(BC_ERROR);
		bI.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the error status before calling
		// this.
		bI.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			bI.putExtra(EXTRA_FILENAME, fileName);
		
		if (playlistId != null)
			bI.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(bI);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Each branch sets its in-progress status first, so the static checks report it
				// for the whole job.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always sends 0.
				long maxAgeMillis = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, 
								AlarmManager.INTERVAL_DAY);
				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Checked after the load returns. The flag from onStartCommand, a cancelled
				// loader, or a builder cancelled in this instance all turn the result into
				// CANCELLED_LOADING, even if a playlist was read.
				if (cancelled 
						|| (playlistFile != null && playlistFile.isCancelled()) 
						|| (playlistBuilder != null && playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent bI = new Intent();
						bI.setAction(BC_PLAYLIST_LOADED);
						bI.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						bI.putExtra(EXTRA_FILENAME, fileName);
						bI.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bI);
					}
				}
				else
				{
					Intent bI = new Intent();
					bI.setAction(BC_PLAYLIST_NOT_LOADED);
					bI.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that explains the failure, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					bI.putExtra(EXTRA_STATUS, status.name());
					bI.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(bI);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a later change to the static field cannot swap the source partway
				// through.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = sourcePlaylist.id;
				// The four ids must name string-array resources; the builder adds tracks from them
				// as parallel arrays.
				int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Saving also needs the extra to be true; savePlaylist rejects a null or empty
				// name with ERROR_SAVING.
				boolean save = 
						(!"".equals(fileName)) && 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources res = getResources();
	
					if (res != null)
					{
						playlistBuilder = 
								new Playlist.PlaylistBuilder(
										sourcePlaylist.id, 
										sourcePlaylist.folder);
	
						if (playlistBuilder != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = 
									res.getStringArray(
											descriptionsResId);
							String[] trackTypes = 
									res.getStringArray(trackTypesResId);
							// The modes and player state come from the source, so the expanded
							// playlist keeps them.
							playlistBuilder.expandMode = sourcePlaylist.expandMode;
							playlistBuilder.shuffleMode = sourcePlaylist.shuffleMode;
							playlistBuilder.repeatMode = sourcePlaylist.repeatMode;
							playlistBuilder.playerState = sourcePlaylist.playerState;
							expandedPlaylist = 
									playlistBuilder
										.addTracks(
												files, 
												titles, 
												descriptions, 
												trackTypes)
										.build();
						}
					}
				}
				
				// A cancel during the build wins over a result that was built anyway.
				if (playlistBuilder != null && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The source playlist is passed here; the expanded one becomes current just
					// below.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					if (expandedPlaylist != null)
					{
						Intent bI = new Intent();
						bI.setAction(BC_PLAYLIST_EXPANDED);
						bI.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						bI.putExtra(
								EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(bI);
					}
						
					if (save)
					{
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel requests are handled here, on the main thread, so they can interrupt work in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The worker takes queued intents one at a time, so a queued cancel would wait behind
			// the running job. Setting these from the main thread reaches the job while it runs.
			cancelled = true;
			
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

			if (playlistBuilder != null)
				playlistBuilder.cancel();
			
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// it, so it does nothing there.
		return (super.onStartCommand(intent, flags, startId));
	}
}
