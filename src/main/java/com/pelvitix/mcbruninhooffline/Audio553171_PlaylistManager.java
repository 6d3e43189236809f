/*
 * Runs playlist loading, expansion and saving as background jobs handled one intent at a time, and
 * reports each outcome through local broadcasts named with getActionPrefix(). LOAD reads a
 * playlist file through Playlist.PlaylistFile and checks its age. EXPAND rebuilds the current
 * playlist with tracks from string-array resources. SAVE writes the current playlist. The playlist
 * in use is held in a static field shared across service instances, and each status change is also
 * stored in private SharedPreferences so other components can poll it through readStatus and its
 * helpers. CANCEL is caught in onStartCommand on the main thread and flags the running loader or
 * builder.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553171_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR, so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.pelvitix.mcbruninhooffline.Audio553171.PlaylistManager.";
	}

	/**
	 * Passing 0 as max age turns off the staleness test in loadPlaylist, so the file is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio553171_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio553171_PlaylistManager.class);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the service's worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile playlistStore; 
	/**
	 * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it, SAVE
	 * writes it, and other classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist current) { currentPlaylist = current; }
	
	static PlaylistStatus readStatus(Context contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio553171.PlaylistManager", Context.MODE_PRIVATE);
		if(null != prefs) {
			if(prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	static boolean isExpanding(Context context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(Context context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(Context context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	public Audio553171_PlaylistManager() {
		super("Audio553171_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long job
	 * is still in onHandleIntent. The intent is still passed to super, which queues it, so it
	 * later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if(null != intent) {
			String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(null != playlistStore) playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if(null != expander) expander.cancel();
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startid);
	} 
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone so a write can finish; otherwise a
		// store still loading or saving is marked cancelled.
		if(status != PlaylistStatus.SAVING && null != playlistStore && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null == intent) return;
		
		final String action = intent.getAction();
		
		if((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
			// With no extra the default is 86400000 ms, which is 24 hours. createLoadIntent passes
			// 0 instead.
			long maxAgeMillis = intent.getLongExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
			// A missing or empty filename fails at once with ERROR_LOADING, before any store is
			// created.
			if(null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loadPlaylist returns because a CANCEL can arrive during the load. The
            // expander test uses whatever builder this instance last created, so a cancelled
            // EXPAND earlier in the same instance also makes this load report CANCELLED_LOADING.
            if(cancelled 
               	|| (null != playlistStore && playlistStore.isCancelled())            		
            	|| (null != expander && expander.isCancelled()) ) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
            }			
			
			if(null == playlist) {
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} else {
				if(null != playlist) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast goes out, so a receiver
					// calling getCurrentPlaylist sees the new one.
					currentPlaylist = playlist;
					broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            
            // Expansion works on the playlist already in use; with none loaded it fails with
            // ERROR_EXPANDING and an error broadcast carrying no filename or id.
            Playlist previous = getCurrentPlaylist();
            if(null == previous) {
            	  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
                  return;            	
            }
            
            final String playlistId = previous.id;
            
            final int resIdFiles = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int resIdTitles = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int resIdDescriptions = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int resIdTrackTypes = intent.getIntExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final boolean cached = intent.getBooleanExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String filename = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME");
            // A filename of exactly "" turns saving off whatever the extra says; a null filename
            // keeps the flag, and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? false : cached;

            if(cancelled) {
          	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, previous.id);
                  return;
            } else if(null != previous) {
		        android.content.res.Resources resources = getResources();
		        if(null != resources) {
					// The builder starts from the previous playlist's id and folder and copies its
					// expand, shuffle and repeat modes and player state, so the expanded playlist
					// keeps its identity and playback settings.
					expander = new Playlist.PlaylistBuilder(previous.id, previous.folder);
					if(null != expander) {
						final String[] files = resources.getStringArray(resIdFiles);
						final String[] titles = resources.getStringArray(resIdTitles);
						final String[] descriptions = resources.getStringArray(resIdDescriptions);
						final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
						expander.expandMode = previous.expandMode;
						expander.shuffleMode = previous.shuffleMode;
						expander.repeatMode = previous.repeatMode;
						expander.playerState = previous.playerState;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
		        }
			}
	
			// A CANCEL that arrives while tracks are being added marks the builder, and this test
			// turns that into CANCELLED_EXPANDING instead of publishing the result.
			if(null != expander && expander.isCancelled()) {        		
	      		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
	            return;
	   		}

	   		if(null != playlist) {
	   			setStatus(PlaylistStatus.EXPANDED);
	   			// AudioService is told with the previous playlist object, before the static field
	   			// is switched to the expanded one.
	   			AudioService.onPlaylistExpanded(previous);
				if(null != playlist) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if(saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
            return;
		} else if((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME"));
		} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null unless the file was read. In that case the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or it stays LOADING when the store reports cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if(null == playlistStore) return playlist;
		try {
			// The time is taken before reading, so the time spent reading the file is not counted
			// in its age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if(playlistStore.isCancelled() || playlistStore.isFailed() ) {
				if(!playlistStore.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} else {
				long age = now - playlistStore.timestamp;
				// Example with the one-day default: a timestamp 90,000,000 ms old exceeds
				// 86,400,000, so the file is STALE; a timestamp in the future gives a negative age
				// and is STALE too. A max age of 0 or less skips the test.
				if( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis ) ) {
		            setStatus(PlaylistStatus.STALE);
		            return playlist;
				} else {
					playlist = playlistStore.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);

		            // AudioService is told of the new playlist here, before onHandleIntent checks
		            // for cancellation and sends PLAYLIST_LOADED.
		            AudioService.onPlaylistLoaded(playlist);

		            return playlist;
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null filename and empty filename all skip the write and fall through to
		// ERROR_SAVING with an error broadcast.
		if( null != playlist && null != filename && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if(null == playlistStore) return;
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The current status is attached so receivers learn which step failed; filename and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS", status.name());
		if(null != filename) broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		if(null != playlistId) broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);		
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit() writes synchronously, so the value is stored before any broadcast sent after the
	 * status change, and readStatus in a receiver sees it.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.pelvitix.mcbruninhooffline.Audio553171.PlaylistManager", Context.MODE_PRIVATE);
		if(null == prefs) return;
		SharedPreferences.Editor editor = prefs.edit();
		if(null == editor) return;
		editor.putString(key, status.name());
		editor.commit();
	}
	
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		writeStatus("STATUS", stat);
	}
}
