/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. A
 * CANCEL request is handled at once in onStartCommand and sets volatile flags that the worker
 * checks. Each step writes a PlaylistStatus to a field and to shared preferences, so the static
 * readers such as isLoadingOrExpanding can report progress to any component that holds a Context.
 * A successful load or expand replaces the static currentPlaylist, and later EXPAND and SAVE
 * requests read it, so those requests work only after a load or a setCurrentPlaylist call. Results
 * are sent as local broadcasts, and the error broadcast carries the current status name.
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

public class Audio468224_PlaylistManager extends IntentService {
	/**
	 * Holds the last status this instance set. broadcastError and the not-loaded broadcast read
	 * this field, so setStatus has to be called before them.
	 */
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save. It is kept in a field so that onStartCommand and
	 * onDestroy can mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile 	playlistFile;
	/**
	 * Builder for the current expand, kept here so a CANCEL or onDestroy can cancel it while it is
	 * building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a CANCEL sets this, and nothing clears it, so on this instance every later LOAD and
	 * EXPAND request also ends as cancelled.
	 */
	private volatile boolean				cancelled;
	private LocalBroadcastManager		broadcastManager;
	/**
	 * Static, so it outlives any single service instance. A successful load or expand writes it,
	 * as does setCurrentPlaylist; EXPAND and SAVE read it.
	 */
	private static Playlist					currentPlaylist;
	
	public Audio468224_PlaylistManager() {
		super("Audio468224_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a maximum age of 0, which switches off the age test in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.LOAD", null, context,
				Audio468224_PlaylistManager.class);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only after a fresh read. It returns null when the file is cancelled,
	 * failed, stale, missing or unreadable; cancelled leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rv = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so age is measured from when loading began. Example: with
				// maxAgeMillis of one day (86,400,000) and a file timestamp two days back, age is
				// 172,800,000 and the result is STALE.
				long now = System.currentTimeMillis();
			
				playlistFile.load(this, filename);
				// On a cancelled read this branch is skipped and null comes back; onHandleIntent
				// then turns the result into CANCELLED_LOADING.
				if (!playlistFile.isCancelled()) {
					if (playlistFile.isFailed()) {
						rv = null;
						setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						long age = now - playlistFile.timestamp;		// how long since the file was updated
						// A maximum of 0 or below skips the age test entirely.
						if (maxAgeMillis > 0L) {
							if ((age < 0L) || (age > maxAgeMillis)) {
								// file was modified further into the future than it seems right or it's older than we want to accept --> don't load it
								setStatus(PlaylistStatus.STALE);
								return rv;
							}
						}
					
						// load the file
						rv = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(rv);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return rv;
	}
	
	/**
	 * Reads the status last saved by any instance, or UNKNOWN if none was stored. If the stored
	 * string is not an enum constant name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Prefix shared by the action and broadcast names used below.
	 */
	public static String getActionPrefix() {
		return "com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename, then reports SAVED with a PLAYLIST_SAVED broadcast. A null
	 * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				// Returning here keeps success from reaching the ERROR_SAVING lines below, which
				// every other path falls through to.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored copy in step; the static readers see only the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus made right after setStatus already
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status comes from the field, so callers set the error status first. The filename and
	 * playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(Context context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Reads the stored status rather than this instance's field, so it reports the last status
	 * saved by any instance.
	 */
	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method sends through this manager, so it has to exist before any request
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running load is cancelled by marking its file, while a save in progress is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String actionName = intent.getAction();
			if ("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.LOAD".equals(actionName)) {
				// Set before the extras are read, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
				// Without this extra, files older than one day (AlarmManager.INTERVAL_DAY) are
				// rejected as STALE.
				long maxAgeMillis = intent.getLongExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A CANCEL, a cancelled file, or a cancelled expander turns the outcome into
					// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcastManager.sendBroadcast(loadedIntent);
							}
							return;
						}

						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(notLoadedIntent);

						return;
					}

					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				// didn't get a filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Here filename is null or empty. broadcastError includes an empty filename but
				// leaves a null one out.
				broadcastError(filename, null);

				return;
			} else if ("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.EXPAND".equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist already placed in currentPlaylist by a load or by
				// setCurrentPlaylist.
				Playlist playlist = Audio468224_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// A missing resource id extra reads as 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four ids have to be sent.
					int filesResID = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResID = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty test, so with the save flag set,
					// savePlaylist still runs and reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point stops the expand before any builder
					// exists.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String titles[] = res.getStringArray(titlesResID);
								String descs[] = res.getStringArray(descsResID);
								String trackTypes[] = res.getStringArray(trackTypesResID);
								
								Playlist.PlaylistBuilder builder = expander;
								// The builder takes the loaded playlist's modes and state; the
								// tracks come from the resource arrays passed to addTracks.
								builder.expandMode = playlist.expandMode;
								builder.shuffleMode = playlist.shuffleMode;
								builder.repeatMode = playlist.repeatMode;
								builder.playerState = playlist.playerState;
								
								// build runs on this worker thread. A CANCEL during the build
								// calls expander.cancel, and the check just below picks that up.
								expandedPlaylist = builder.addTracks(files, titles, descs, trackTypes).build();
							}
						}					
					}
					
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
						return;
					}
					
					// Order: EXPANDED is stored, AudioService is told with the playlist as loaded,
					// and then currentPlaylist becomes the expanded one and is broadcast.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							// broadcast expanded broadcast
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// When saving, the final status becomes SAVED or ERROR_SAVING; otherwise
						// it stays EXPANDED.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				
				// the playlist hasn't been loaded yet, so it can't be expanded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			} else if ("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.SAVE".equals(actionName)) {
				// savePlaylist sets SAVING again once its input passes the checks.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.CANCEL".equals(actionName)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker, which is why the
	 * fields it writes are volatile. super still queues the CANCEL intent, and onHandleIntent then
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel command isn't queued: act on it immediately
		if ((intent != null) && "com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
