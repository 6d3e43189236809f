/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * reports progress through a status saved in SharedPreferences and through local broadcasts.
 * onHandleIntent handles LOAD, EXPAND and SAVE. LOAD reads a file through loadPlaylist and stores
 * the result in the static lastPlaylist. EXPAND builds a larger playlist from that stored one plus
 * resource string arrays, and SAVE writes lastPlaylist to a file. CANCEL is acted on in
 * onStartCommand on the main thread: it sets the volatile flag and cancels the current file and
 * builder, which the worker checks after each long step. Other components poll progress through
 * the static readStatus helpers, which read the saved value rather than this instance's field.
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

public class Audio553184_PlaylistManager extends IntentService {
	/**
	 * The action strings and the broadcast action strings in this class all begin with this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.";
	}
	private static final String PREFS_NAME =
			"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD =
			"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile. Nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field, not a local, so that onStartCommand and onDestroy can mark an in-progress
	 * load or save as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so a playlist loaded by one service instance can be expanded or saved by a later one
	 * while the process lives.
	 */
	private static Playlist lastPlaylist;
	/**
	 * In-memory copy of the status; setStatus keeps it in step with the saved copy that readStatus
	 * returns.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static Playlist getCurrentPlaylist() { return lastPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	/**
	 * Returns UNKNOWN when no status has been saved yet.
	 */
	static PlaylistStatus readStatus(Context ctx) {
		PlaylistStatus computedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(shared != null) {
			if (shared.contains(STATUS_KEY)) {
				computedStatus = PlaylistStatus.valueOf(
						shared.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return computedStatus;
	}
	static boolean isExpanding(Context ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(Context ctx) {

		PlaylistStatus lastStatus = readStatus(ctx);
		return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(Context ctx) {

		PlaylistStatus lastStatus = readStatus(ctx);
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * Uses commit, which writes to disk before returning, so a later readStatus from another
	 * component, or after the process restarts, sees this value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences shared = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The current status is attached so receivers can tell which failure or cancellation happened.
	 * The file name and playlist ID extras are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent localIntent = new Intent();
		localIntent.setAction(
				"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistID != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(
				"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(localIntent);
	}
	public Audio553184_PlaylistManager() {
		super("Audio553184_PlaylistManager");
	}
	/**
	 * A maximum age of 0 makes loadPlaylist accept the file whatever its age. The one-day default
	 * in onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context appCtx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				appCtx, Audio553184_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maxAgeMillisecs to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty name fails before any file is touched.
				if( fileName == null || ("").equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				// Checked after the load finishes, so a cancellation replaces whatever status
				// loadPlaylist set.
				if(cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if(loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(
								"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before the broadcast so receivers calling
						// getCurrentPlaylist already get the new playlist.
						lastPlaylist = loadedPlaylist;
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					Intent localIntent = new Intent();
					localIntent.setAction(
							"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist stored earlier by LOAD or by setCurrentPlaylist.
				Playlist originalPlaylist = lastPlaylist;
				if(originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistID = originalPlaylist.id;
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null name passes this test, because "".equals(null) is false. savePlaylist
				// later rejects null and empty names with ERROR_SAVING.
				if(! ("").equals(saveFileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				Playlist expandedPlaylist = null;
				if(originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the original ID and folder. The modes and player state
						// are then copied so the expanded playlist keeps the same playback
						// settings.
						expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
						if(expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(typesResID);
							expander.expandMode= originalPlaylist.expandMode;
							expander.shuffleMode= originalPlaylist.shuffleMode;
							expander.repeatMode= originalPlaylist.repeatMode;
							expander.playerState= originalPlaylist.playerState;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand while addTracks runs, so its
				// result is discarded here.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
					return;
				}
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the original playlist, before lastPlaylist is replaced.
					AudioService.onPlaylistExpanded(originalPlaylist);
					if(expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(
								"com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = expandedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers get that broadcast
					// before the SAVED or error broadcast.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever lastPlaylist holds when this intent is handled; savePlaylist
				// reports ERROR_SAVING if it is null.
				savePlaylist(lastPlaylist, saveFileName);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		Playlist result = null;
		// Assigned before load so a CANCEL that arrives during the load reaches this object.
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile == null)
			return result;
		try {
			// Read before the load, so the age is measured from when loading began.
			long currentTime = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			if(playlistFile.isCancelled() || playlistFile.isFailed()) {
				// A cancelled load sets no status here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if(!playlistFile.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			// a non-positive maximum age accepts the file regardless of its age
			long ageMillisecs = currentTime - playlistFile.timestamp;
			// Example: with maxAgeMillisecs 86400000 and a file written two days earlier, the age
			// is 172800000, which is over the limit, so the result is STALE. A timestamp in the
			// future gives a negative age, which is also STALE.
			if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			result = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Called before onHandleIntent checks for cancellation, so it can run even when the
			// load is later reported as cancelled.
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		// Each rejected case sets ERROR_SAVING and sends the error broadcast before any file
		// object is created.
		if(playlist == null|| fileName == null || ("").equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later CANCEL or onDestroy acts on this save object.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile == null)
			return;
		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers rely on this being set. Android runs onCreate before
		// onStartCommand and before any onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because the worker thread is busy with
			// the running request and would reach the CANCEL intent only after it finishes.
			// super.onStartCommand still queues the intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// A file is not marked cancelled while the status is SAVING, so a save still in progress
		// is left to finish. A load in progress is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// A builder that is still pending or running is cancelled, so onHandleIntent reports
		// CANCELLED_EXPANDING.
		if(expander != null &&(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
