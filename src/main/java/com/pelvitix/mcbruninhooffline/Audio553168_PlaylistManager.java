/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so static helpers such as isExpanding can read
 * progress from any Context without a service instance. The last loaded or expanded playlist lives
 * in a static field that expand and save read, so expand needs an earlier load or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread by flagging
 * the service and the in-flight PlaylistFile or PlaylistBuilder, which the worker checks once the
 * load or build returns.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553168_PlaylistManager extends IntentService {
	private final static String ACTION_LOAD = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.action.LOAD";
	private final static String ACTION_CANCEL = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.action.CANCEL";
	private final static String ACTION_EXPAND = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.action.SAVE";
	private final static String ACTION_BROADCAST_PLAYLIST_LOADED = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_BROADCAST_PLAYLIST_SAVED = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * This is the only broadcast action other classes can match by name; the rest are private, and
	 * getActionPrefix exposes their shared prefix.
	 */
	public final static String ACTION_BROADCAST_ERROR = "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a prefix without the Audio553168 segment, so they do not start with
	 * getActionPrefix().
	 */
	public final static String EXTRA_FILENAME = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS";
	private final static String EXTRA_FILES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms, computed in int without overflow; used only when a load intent has no max-age
	 * extra.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 Day
	/**
	 * Static, so it outlives each service instance; load and expand replace it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio553168_PlaylistManager() {
		super(Audio553168_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, even one in the
	 * future.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio553168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable or cancelled/failed, with status
	 * set to match. maxAgeMillis <= 0 accepts any age, and a negative age (timestamp in the
	 * future) counts as stale. With the one-day default, a file saved 25 hours ago has age
	 * 90,000,000 ms, so it is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile == null) return playlist;
		try {
			// The time is taken before the load, so time spent reading the file does not count
			// toward its age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long ageMillis = now - playlistFile.timestamp;
				if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent stores the playlist as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if(playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(Context context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file as putStatus; mode 0 is Context.MODE_PRIVATE.
		SharedPreferences pref = context.getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager", 0);
		if(pref != null && pref.contains("STATUS")) status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio553168_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the file in playlistFile lets a cancel in onStartCommand reach the save in
		// progress.
		Playlist.PlaylistFile file = playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile == null) return;
		try {
			file.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds the status extra in broadcasts, and the preference feeds readStatus, so both
	 * must change together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager",0);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent so receivers can tell failures apart, for example
		// ERROR_SAVING from CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers report the last persisted status, not whether a service instance is running.
	 */
	static boolean isExpanding(Context context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled, since every result path sends
		// through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled on destroy; loads, and PlaylistFile saves
		// started outside savePlaylist, are.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the one-day default applies: a file written 25 hours ago is
			// 90,000,000 ms old and comes back STALE.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over any result, and a builder cancelled during an earlier expand
			// in this instance also counts.
			if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra says why, for example STALE, NOT_FOUND or ERROR_LOADING.
			if(playlist == null) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
				return;
			}
			if(playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist becomes current before the broadcast, so a receiver that calls
				// getCurrentPlaylist sees it.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
		} else
		if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expanding works from the current playlist, so without an earlier load or
			// setCurrentPlaylist it ends in ERROR_EXPANDING.
			Playlist source = currentPlaylist;
			String sourcePlaylistId = null;
			if(source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null/*filename*/, null);
				return;
			}
			sourcePlaylistId = source.id;
			// A missing resource extra leaves an id of 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is requested only when the extra is true and the filename is not empty; a
			// null filename still passes here, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = false;
			if(!"".equals(filename)) saveAfterExpanding = intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null/*filename*/, sourcePlaylistId);
				return;
			} else
			if(source != null) {
				Resources resources = getResources();
				if(resources != null) {
					// The new builder keeps the source id and folder, and the copied modes and
					// player state carry the source's playback settings into the expanded
					// playlist.
					playlistBuilder = new Playlist.PlaylistBuilder(source.id,source.folder);
					if(playlistBuilder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistBuilder.expandMode = source.expandMode;
						playlistBuilder.shuffleMode = source.shuffleMode;
						playlistBuilder.repeatMode = source.repeatMode;
						playlistBuilder.playerState = source.playerState;
						playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The builder can be cancelled from the main thread while addTracks or build runs, and
			// then no EXPANDED status is set.
			if(playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null/*filename*/, sourcePlaylistId);
				return;
			}
			if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the source playlist; the expanded one only becomes
				// current just below.
				AudioService.onPlaylistExpanded(source);
				if(playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// Saving runs after the expanded broadcast and moves the status from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if(saveAfterExpanding) savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null/*filename*/, sourcePlaylistId);
			}
		} else
		if(ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else
		if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a cancel takes effect at once
	 * instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if(playlistBuilder != null) playlistBuilder.cancel();
				// The cancel intent is still passed to super below and queued, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
