/*
 * Shows one audio playlist as a list with player controls (play, pause, previous, next, seek bar,
 * shuffle and repeat) and hands playback to a bound AudioService. Download state comes from a
 * bound AudioCacheService and is reconciled with files on disk by a background CacheSyncTask. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio468224_PlaylistManager. That manager, the audio service and the ringtone service report
 * back through local broadcasts handled by the inner receivers. onStart binds both services and
 * registers the receivers, and onStop unbinds, unregisters and saves. Most methods share the
 * fields playlist, audioService and audioCacheService, which the service connections set, so they
 * check for null before using them.
 */
package com.pelvitix.mcbruninhooffline;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of an audio playlist and controls their playback.
 */
public class Audio468224 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Static, so shared by every instance; it is used only by isParentReachable, which asks it
	 * whether the "material" feature is enabled for this activity.
	 */
	private static AndromoActivity.FeatureChecker parentChecker = new AndromoActivity.FeatureChecker();
	/**
	 * Set in the cache connection's onServiceConnected and cleared on disconnect or after onStop
	 * unbinds; onStop unbinds only when it is set, so an unbound connection is never released
	 * twice.
	 */
	private boolean cacheBound;
	/**
	 * Taken from the cache binder; null until connected. startCacheSync does nothing without it,
	 * and the download, delete and download-and-play actions fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Launch extra naming a track index to play once the service is bound; read in onCreate with
	 * -1 meaning none, and consumed by onServiceConnected or refreshTrackList.
	 */
	private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
	/**
	 * Launch extra; when true, onCreate turns off the default auto-play of the first track.
	 */
	private static final String KEY_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Bundle key for the parcelable item whose info was being fetched; finding it on restore marks
	 * a track info request as in progress.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * These keys carry the track info dialog's text fields through recreation; onSaveInstanceState
	 * writes them and onCreate reads them back.
	 */
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Bundle key for lastTrackInfoHtml, saved and restored like the dialog fields.
	 */
	private static final String KEY_CURRENT_BAD7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * Bundle key for startProgressPending, so a refresh spinner queued before recreation still
	 * starts once the menu exists.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/** Context menu group ids; the first three are also the permission request codes. */
	private static final int MENU_RINGTONE = 1;
	/**
	 * Group ids one to three are also the permission request codes, so onRequestPermissionsResult
	 * can tell which sound type to set from the code alone.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Ids from 11 up are the download and playback entries, which onCreateItemContextMenu adds
	 * only for cacheable items that are not live streams.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	/**
	 * onContextItemSelected treats this group exactly like MENU_PLAY; onCreateItemContextMenu adds
	 * no entry with it.
	 */
	private static final int MENU_PLAY_ALT = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_PROGRESS = 18;
	private static final int MENU_DELETE_FILE = 19;
	/** Request code of the write settings screen. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean defaultFlag = true;
	// Configuration changing?
	private boolean configChanging;
	/**
	 * Created in onCreate. Its adapter is made once by refreshTrackList and later only given new
	 * playlists, so getAdapter() can be null until the first playlist arrives, and callers check
	 * for that.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; saved with the state so the dialog
	 * content is refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Dialog field values set by showTrackInfo; onPrepareDialog hides the row of any field that is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view; saved while the dialog shows and
	 * reapplied when the description row is filled.
	 */
	int trackInfoScrollY;
	/**
	 * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared by showTrackInfo once results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. onPrepareDialog for the progress dialog reads it, and it
	 * is saved so a fetch cut off by recreation is known to be in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Compared with a live stream's uri by isNewTrackInfo; when equal, the stream metadata fetch
	 * is skipped. It is restored in onCreate and saved in onSaveInstanceState.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * Palette color from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several checks
	 * compare it with the no_track string to decide whether the title may be overwritten, and it
	 * is saved with the state.
	 */
	private String statusText;
	/** The playlist to use in this activity. */
	private Playlist playlist;
	/**
	 * Set by serviceConnection and cleared only in onDestroy, so it can still hold the service
	 * after onStop unbinds; most callers check it for null first.
	 */
	private AudioService audioService;
	/** The audio service broadcast receiver. */
	private AudioServiceReceiver audioReceiver;
	private CacheListener monitor;
	/**
	 * serviceBinding marks a bind request in flight so onStart and playTrack do not bind twice;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/** The ringtone broadcast receiver. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** The playlist manager broadcast receiver. */
	private PlaylistManagerReceiver playlistReceiver;
	/** The local broadcast manager instance. */
	private LocalBroadcastManager broadcastManager;
	/** The async task that syncs the cache state with the current playlist. */
	private CacheSyncTask cacheSyncTask;
	/** Does this version of the activity allow the playlist to expand? */
	private boolean playlistExpandable;
	/** Autoplay as soon as possible? */
	private boolean autoPlayPending;
	/** The refresh menu item. */
	private MenuItem refreshItem;
	/** Start the progress animation when the action button is ready? */
	private boolean startProgressPending;
	/** Does the playlist have expandable tracks? */
	private boolean needRefreshAction;
	/**
	 * Starts at -1 and is replaced in onCreate by AppUtils.getAppNameResId; it is passed to
	 * AppUtils.getAppName when building the generic share text.
	 */
	int accentColor = -1;
	/** The track to auto-play, if any. */
	private int autoPlayTrack = -1;
	/** Pending request code, when waiting for user to grant a permission. */
	private int pendingRequestCode = -1;
	/** Pending track index, when waiting for user to grant a permission. */
	private int pendingTrackIndex = -1;
	/** The preferred player type. */
	private PlayerType playerType = PlayerType.STREAM;
	/** The toast currently being shown. */
	private Toast toast = null;
	/** Colors for action bar button tinting. */
	private int accentTint = -536870913;
	/**
	 * Both tints start with the same fixed value and are replaced by applyToolbarTheme; accentTint
	 * marks controls and active modes, secondaryTint inactive indicators.
	 */
	private int secondaryTint = -536870913;
	/**
	 * Flags gating the sound and share context menu entries; all start true, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
			shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Visibility applied on the blink timer's next tick; flipped each tick so the current time
	 * flashes while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Player views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
	 * the next use finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/** The UI update handler. */
	private final Handler handler = new Handler();
	/** The display rotation, saved for detecting orientation changes. */
	private int displayRotation = -1;
	/**
	 * Ids for showDialog. DIALOG_TRACK_INFO has the same value as MENU_NOTIFICATION_SOUND, but
	 * dialog ids and menu groups are separate namespaces.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/** Connection to the audio service. */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			// The binder is cast to this app's ServiceBinder and its serviceRef read; get() may
			// give null, and the checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// On reconnecting to a paused track of this playlist the blink restarts, matching what
			// a Paused broadcast would have done.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// Three cases: a service with no tracks takes this playlist; a service already
				// holding the same playlist gives its instance to this activity so indices and
				// states match; a service playing another playlist is left alone.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// Nothing is playing, so hand this activity's playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					// The service is active, so just get the real
					// playlist from it.
					playlist = svcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) adapter.setPlaylist(svcPlaylist);
					// The adopted instance may carry other states, so the cache is synced again
					// against it.
					startCacheSync();
				}
				// Auto-play is allowed only when the service is stopped, or paused on a different
				// playlist; e.g. paused on this same playlist gives false, so a track the user
				// paused is not restarted.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A track named by the launch intent wins over the default first-track auto-play.
				// Both requests are consumed whether or not playback started, so a later reconnect
				// does not play again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// The indicators follow getShuffleMode and getRepeatMode, which read saved preferences
			// before the playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	/** Connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first and the per-activity file is passed to
			// mergeAndDelete after it; the sync starts only after both calls.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio468224_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// monitor is dropped together with the connection.
			cacheBound = false;
			monitor = null;
		}

	};

	/** The audio service broadcast receiver class. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service holds another playlist, so the controls
			// only follow playback of this activity's list.
			if (! isCurrentPlaylistPlaying()) return;
			if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
				intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name outside PlaybackState
				// and NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// A new track is being prepared: its title is shown, the pause button appears, and
				// position and time reset to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					// Only Paused starts the blink; Preparing, Playing and Stopped all stop it,
					// leaving the time visible.
					if (blinkTimer != null) blinkTimer.start();
					break;
				case Stopped:
					// seekBar may have been cleared by onStop, so it is looked up again before
					// being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					stopTimeBlink();
					// On stop the title is blanked unless it already shows no_track, which stays
					// as the idle text.
					if (statusText != null &&
							! statusText.equals(getString(R.string.no_track))
							) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's max, which updatePlayerUi
					// sets from getDuration.
					int position = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
									! statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR; the message replaces the title, and a missing message
				// leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/** Timer for making the current time blink */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Each tick flips visibility, so the time is visible on every other tick; the tick
			// rate belongs to BlinkTimer.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}

	});

	/** The ringtone broadcast receiver class. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/** Runnable to update the progress UI. */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Once the service is gone the loop ends; otherwise it reposts itself only while
			// playing, so a pause or stop ends the one-second polling.
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means none is available; the bar receives -1, which SeekBar
				// clamps to its minimum, and the time reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Update progress again in 1 second.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/** The playlist manager broadcast receiver class */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// PLAYLIST_LOADED: the manager has read the saved playlist file into its current
			// playlist.
			if ("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided against the playlist held before this broadcast, since it is replaced
				// below: false with no service, or when the service holds a different playlist.
				boolean playNow = true;
				if (audioService == null) {
					playNow = false;
				} else {
					Playlist activeList = audioService.getPlaylist();
					if (activeList != null && !activeList.isSamePlaylist(playlist)) {
						playNow = false;
					}
				}
				// Repeat and shuffle are read before the swap and forced onto the loaded list, so
				// saved preferences override whatever the file held.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist list = Audio468224_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
				} else {
					// Without a current playlist in the manager the broadcast is ignored and
					// nothing is refreshed or saved.
					return;
				}
				// The service's index and state are copied into the new list before the adapter
				// shows it and before the cache sync walks it.
				syncPlaylistState(playlist);
				refreshTrackList();
				startCacheSync();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				// Writes the list back to the playlist file, now holding the preference modes and
				// the synced state.
				savePlaylist();
				if (playNow) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
				updatePlayerUi();
				// Restores the blink when the loaded list is the one the service has paused.
				if (audioService != null && isCurrentPlaylistPlaying()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The playlist file doesn't exist, so expand it.
				expandPlaylist();
			} else if ("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// PLAYLIST_EXPANDED follows the loaded case but does not save again, since
				// expandPlaylist asked the manager to save after expanding.
				boolean playNow = true;
				if (audioService == null) {
					playNow = false;
				} else {
					Playlist activeList = audioService.getPlaylist();
					if (activeList != null && !activeList.isSamePlaylist(playlist)) {
						playNow = false;
					}
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist list = Audio468224_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncPlaylistState(playlist);
					refreshTrackList();
					startCacheSync();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Now that expansion is complete, stop the refresh action.
				stopRefreshAction();
			} else if (!"com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name, and valueOf throws on an unknown
				// name. Only ERROR_EXPANDING has handling: it stops the spinner started by
				// expandPlaylist.
				String statusStr = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Runs an async task to sync the cache with the current playlist.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields from
		 * the background thread through it.
		 */
		Audio468224 audioActivity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Starts true and becomes false on any change to the cache, so onPostExecute redraws
			// the list only when something changed.
			boolean cacheMatchesPlaylist = true;
			// Without a playlist or a cache service nothing is checked, true is returned, and no
			// redraw happens.
			boolean hasCache = audioActivity.playlist != null
					&& audioActivity.audioCacheService != null;
			if (hasCache) {
				// The list is read into a local once, so a playlist swapped in during the loop
				// does not change the one being walked.
				Playlist tempList = audioActivity.playlist;
				// With canCache false every file counts as missing; autoDownload decides whether
				// QUEUED items start downloading.
				boolean canCache = NetworkState.isCacheAvailable(), autoDownload = NetworkState.isDownloadAllowed();
				// With a service the loop also sets the play state of the active track; without
				// one only file presence is reconciled.
				if (audioActivity.audioService != null) {
					boolean isCurrentPlaylist = tempList.isSamePlaylist(audioActivity.audioService
							.getPlaylist());
					// For another playlist the active item is AudioItem.empty(), so isSameTrack is
					// tested against an empty item instead of null.
					AudioItem activeItem = isCurrentPlaylist
							? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, sz = tempList.size(); i < sz; i++) {
						// Cancellation is checked per item; a cancelled task returns early and
						// onPostExecute then skips the redraw.
						if (isCancelled()) return cacheMatchesPlaylist;
						AudioItem item = tempList.getItem(i);
						if (item != null) {
							String trackName = item.uri;
							boolean isSameTrack = item.isSameTrack(activeItem);
							if (audioActivity.audioCacheService.isTracked(trackName)) {
								// Refresh track state if its cache file is gone.
								CacheItem cacheItem = audioActivity.audioCacheService
										.getItem(trackName);
								// Kept items are only downgraded to not downloaded when their file
								// is gone. With caching disabled, isCacheAvailable makes the file count as
								// gone.
								if (cacheItem.downloaded) {
									// The file counts only if caching is available, the name is
									// non-empty and the file exists; otherwise the downloaded flag
									// is cleared.
									boolean hasCacheFile = canCache &&
											audioActivity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheItem.fileName).exists();
									if (! hasCacheFile) {
										cacheMatchesPlaylist = false;
										audioActivity.audioCacheService
												.setDownloaded(trackName, false);
									}
								} else {
									// A DOWNLOADED state without the downloaded flag is repaired
									// either way: the flag is set when the file exists, otherwise
									// the state goes back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean hasCacheFile = canCache &&
												audioActivity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(cacheItem.fileName)
														.exists();
										if (hasCacheFile) {
											audioActivity.audioCacheService
													.setDownloaded(trackName, true);
										} else {
											audioActivity.audioCacheService
													.setItemState(trackName, CacheItem.CacheState.NONE);
										}
										cacheMatchesPlaylist = false;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Only QUEUED items that are cacheable and not live streams are
								// started; live streams are never downloaded.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Start auto-download.
									if (item.isCacheable() && !item.type
											.isLiveStream()) {
										audioActivity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// If the previous active track has not
									// stopped, stop it.
									if (!isCurrentPlaylist || !isSameTrack) {
										// PLAYING or STREAMING marks left on any track other than
										// the service's current one in this playlist become
										// STOPPED.
										audioActivity.audioCacheService.setItemState(trackName,
												CacheItem.CacheState.STOPPED);
										cacheMatchesPlaylist = false;
									}
								}
							}
							// The active track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isCurrentPlaylist && isSameTrack) {
								if (audioActivity.audioService.isPlaying()) {
									if (audioActivity.audioService.isStreaming()) {
										// Mark the current track as streaming.
										audioActivity.audioCacheService.setItemState(
												trackName, CacheItem.CacheState.STREAMING);
									} else {
										// Mark the current track as playing.
										audioActivity.audioCacheService.setItemState(
												trackName, CacheItem.CacheState.PLAYING);
									}
									cacheMatchesPlaylist = false;
								} else if (audioActivity.audioService.isPaused()) {
									// Mark the current track as paused.
									audioActivity.audioCacheService.setItemState(trackName,
											CacheItem.CacheState.PAUSED);
									cacheMatchesPlaylist = false;
								}
							}
						}
					}
				} else {
					// Same file checks as above, without touching play states, since there is no
					// service to compare with.
					for (int i = 0, sz = tempList.size(); i < sz; i++) {
						if (isCancelled()) return cacheMatchesPlaylist;
						AudioItem item = tempList.getItem(i);
						if (item == null) continue;
						String trackName = item.uri;
						if (audioActivity.audioCacheService.isTracked(trackName)) {
							// Refresh track state if its cache file is gone.
							CacheItem cacheItem = audioActivity.audioCacheService
									.getItem(trackName);
							if (cacheItem.downloaded) {
								boolean hasCacheFile = canCache &&
										audioActivity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheItem.fileName).exists();
								if (! hasCacheFile) {
									cacheMatchesPlaylist = false;
									audioActivity.audioCacheService.setDownloaded(trackName, false);
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCacheFile = canCache &&
											audioActivity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheItem.fileName).exists();
									if (hasCacheFile) {
										audioActivity.audioCacheService.setDownloaded(trackName,
												true);
									} else {
										audioActivity.audioCacheService.setItemState(trackName,
												CacheItem.CacheState.NONE);
									}
									cacheMatchesPlaylist = false;
								}
							}
						}
					}
				}
			}
			return cacheMatchesPlaylist;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A task that was replaced by a newer sync is cancelled and must not redraw.
			if (isCancelled()) return;
			if (!result && audioActivity.trackList != null) {
				RecyclerView.Adapter adapter = audioActivity.trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/** Starts the cache sync task, once the cache service is bound and a playlist is set. */
	private void startCacheSync() {
		// Called from both service connections and both playlist broadcasts; it does nothing until
		// the cache service and a playlist both exist.
		if (audioCacheService == null || playlist == null) return;
		// Only one sync runs at a time: the previous task is cancelled, with interruption, before
		// the new one starts.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.audioActivity = this;
		cacheSyncTask.execute();
	}

	/**
	 * The request is stored first so the rationale dialog and onRequestPermissionsResult can find
	 * the track later; requestCode is one of the three sound menu ids and also serves as the
	 * permission request code.
	 */
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Three paths: with storage permission the sound is set at once; when a rationale is due,
		// a confirm dialog comes first; otherwise the system prompt is shown directly.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
				) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored pendingRequestCode is sent so the result arrives in
							// onRequestPermissionsResult under the same menu id.
							ActivityCompat.requestPermissions(Audio468224.this,
									new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or dismissing clears the pending request so no later
							// result acts on it.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
					}

				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {	Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps the menu id to a RingtoneManager type; any other code sets nothing but still
			// clears the pending request.
			switch (requestCode) {
			case MENU_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Asks the user to allow writing system settings, then opens the settings screen. */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
		// The pending values outlive the trip to the settings screen; onActivityResult retries
		// with them if writing is then allowed.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri opens the write settings page for this app alone.
					intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					return;
				}
			}

		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dlg) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * True for a non-null value that differs from lastTrackInfoHtml; when that field is null any
	 * non-null value counts as new.
	 */
	private boolean isNewTrackInfo(String newHtml) {
		return   newHtml != null && !newHtml.equals(lastTrackInfoHtml) ;
	}

	/**
	 * Shows a confirm dialog with the given message.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both OK and Cancel, so callers switch on which; leaving by back or
		// outside touch calls cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(
				message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(
						android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Play and pause are never shown together. Pause shows only when playing and the service holds
	 * this playlist, so playback of another list still shows play here.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean playlistPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playlistPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playlistPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/** Updates the shuffle indicator in the player UI. */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and only takes the accent tint; other modes reset the
		// drawable and take the secondary tint.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Applies the given shuffle mode to all active playlists and services. */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage) {
		// Turning shuffle on reshuffles this activity's list every time, even when it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when there is no local list or hasSameOrder
			// reports a different order from the local one.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || ! servicePlaylist.hasSameOrder(playlist)) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Saved under PLAYLIST_MODE, which getShuffleMode reads ahead of any playlist value;
		// commit writes synchronously.
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (feedbackMessage != null && feedbackMessage.length() > 0) {
			showToast(feedbackMessage);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the accent tint, OFF
	 * and any other mode with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/** Applies the given repeat mode to all active playlists and services. */
	private void applyRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
		// The service gets the mode through setRepeatMode while the local list's field is set
		// directly; the REPEAT_MODE preference then outranks both in getRepeatMode.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}
		if (feedbackMessage != null && feedbackMessage.length() > 0) {
			showToast(feedbackMessage);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * -1 means no swatch: the accent then comes from the toolbar theme's primary text color, and
	 * stays unchanged when no toolbar theme is set.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId));
				accentTint = swatchColor;
			}
		} else {
			accentTint = swatchColor;
		}
		// secondaryTint starts as the accent and is replaced by the theme's secondary text color
		// when a toolbar theme exists.
		secondaryTint = accentTint;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResId),
					accentTint);
		}
		// Buttons, title and both times take the accent and the two indicators the secondary tint;
		// the indicator methods later retint them per mode.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentTint);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentTint);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentTint);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for ringtones; each failure shows a long toast and stops.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(
							Audio468224.this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(ringtoneType)),
									Toast.LENGTH_LONG).show();
				} else {
					// Notification and alarm sounds are allowed on devices without telephony; only
					// TYPE_RINGTONE is refused.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work is done by SetRingtoneService, which receives the item, the
						// playlist folder and the sound type; its answers arrive at
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The chosen index is set on the local list before the list is handed to the service, so the
	 * service sees it both there and in the TRACK_INDEX extra.
	 */
	private void playTrack(int i) {
		if (playlist != null) playlist.setCurrentIndex(i);
		// The item is read from the adapter, so nothing plays before refreshTrackList has created
		// one.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(i) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", i);
				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// When not yet bound the play intent also serves as the bind intent, and
				// onServiceConnected refreshes the UI; when bound the UI is refreshed here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so later checks and the saved state
		// see the newest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Gets the name of the analytics event for this activity type. */
	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Gets the label for the given ringtone type. */
	private String getRingtoneTypeLabel(int type) {
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		int labelId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String result = getString(labelId);
		return result;
	}

	/** Expands the playlist from the track resources. */
	private void expandPlaylist() {
		// An empty list with the folder, current modes and this class's name as id is placed in
		// the manager's static slot before the request. The intent names the resource arrays and
		// the JSON file and asks for a save afterwards; the spinner runs until PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING error.
		Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio468224_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio468224/playlist_9";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio468224_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio468224_track_files);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio468224_track_titles);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio468224_track_descriptions);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio468224_track_types);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468224_playlist.json");
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAction();
	}

	/**
	 * Refreshes the track list and starts any pending auto-play.
	 */
	private void refreshTrackList() {
		// Without the list view nothing happens. The adapter is created the first time and
		// afterwards only gets the new playlist; then the saved scroll position is restored.
		if (trackList == null) return;
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio468224));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		// Without a bound service both auto-play requests stay pending for onServiceConnected,
		// which applies the same rule.
		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is stopped, or when it is paused on a
			// different playlist. autoPlayTrack is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						( audioService.isPaused() && ! isCurrentPlaylist ) ) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						( audioService.isPaused() && ! isCurrentPlaylist ) ) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Both branches end here, so an explicit track also cancels the default first-track
			// auto-play; e.g. autoPlayTrack 3 with the service stopped plays track 3 and clears
			// both.
			autoPlayPending = false;
		}
	}

	/** Gets the player preferences. */
	private SharedPreferences getPlayerPreferences() {
		// Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name; the list position goes to
		// the activity's own preferences instead.
		return getSharedPreferences("com.pelvitix.mcbruninhooffline.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Gets the repeat mode from the saved preferences, or the current playlist
	 * or audio service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode gives OFF whenever preferences exist, so the playlist and service
		// fallbacks apply only if getSharedPreferences returns null.
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) result = playlist.repeatMode;
			else if (audioService != null) result = audioService.getRepeatMode();
			else result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Gets the shuffle mode from the saved preferences, or the current playlist
	 * or audio service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// As with repeat, the stored or default SEQUENTIAL value wins whenever preferences exist.
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) result = playlist.shuffleMode;
			else if (audioService != null) result = audioService.getShuffleMode();
			else result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			// valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
			// name.
			result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			result = null;
		}
		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result;
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			// Same rule for shuffle: an unknown stored name throws.
			result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			result = null;
		}
		return result;
	}

	/** Restores the saved track index to the track list. */
	private void restoreListPosition() {
		// Activity-private preferences; listIndex defaults to 0, the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/** Saves the current track index to preferences. */
	private void saveListPosition() {
		if (layoutManager == null) return;
		// The first fully visible row is saved; -1, when no row is fully visible such as an empty
		// list, becomes 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				// The player state name and current index are stored as well when a playlist
				// exists.
				if (playlist != null) {
					prefsEditor.putString("playerState",
							playlist.playerState.name());
					prefsEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as this activity, in any playback state,
	 * including paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			Playlist activeList = audioService.getPlaylist();
			if (playlist.isSamePlaylist(activeList)) {
				result = true;
			}
		}

		return result;
	}

	private boolean canWriteSettings() {
		boolean result;
		// Runtime write settings checks exist from API 23; earlier versions are treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager pm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return pm == null
				|| pm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Is external storage (SD card usually) mounted and ready to read? */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean result = Environment.MEDIA_MOUNTED.equals(state);
		return result;
	}

	/** Starts or queues up a deferred refresh action. */
	private void startRefreshAction() {
		// Before the options menu exists there is no item to show a spinner on, so the start is
		// deferred and onCreateOptionsMenu starts it on seeing startProgressPending.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/** Stops the currently playing refresh action. */
	private void stopRefreshAction() {
		// Clearing the flag also cancels a spinner that was deferred but not yet shown.
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressPending = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void updatePlayerUi() {
		// Looked up on every call, because onStop clears it and the layout may have been rebuilt.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service holds this playlist; otherwise the bar is
			// disabled and everything resets to 0:00 and no_track.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Before the service is prepared there is no duration, so only the progress is
				// zeroed.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when unset or still showing no_track, so a title
					// or error shown earlier stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					String totalTime;
					if (dur != -1) {
						totalTime = TimeFormatter.format(dur);
					} else {
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);
					// While playing, the one-second progress loop is started through
					// progressRunnable.
					if (audioService.isPlaying()) {
						// Update progress again in 1 second.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Each call installs a fresh listener. Only user drags seek, and only while the
				// service still holds this playlist; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if ( isCurrentPlaylistPlaying() )
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist() {
		// The list to save is passed through the manager's static current playlist, set just
		// before the service is started.
		Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.SAVE", null, this,
				Audio468224_PlaylistManager.class);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468224_playlist.json");
		Audio468224_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Stops the time blinking effect. */
	private void stopTimeBlink() {
		// Does nothing before the time view has been looked up; otherwise the timer stops and the
		// view is forced visible so it never stays hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Synchronizes the given playlist with the audio service's playlist and
	 * hands it to the service.
	 */
	private void syncPlaylistState(Playlist newPlaylist) {
		// Copies the service's current index and state into newPlaylist and then gives it to the
		// service, except when the service holds a different playlist, which is left untouched.
		if (audioService == null || newPlaylist == null) return;
		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			// When the service still holds the activity's previous list, the index search is
			// skipped and only the state is copied.
			if (!svcPlaylist.equals(playlist)) {
				// Only a service playlist that matches the new playlist is synced.
				if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is trusted only while newPlaylist has the service's
				// current item there. Otherwise the current item is searched for in newPlaylist, first
				// as an item and then by its uri.
				int currentTrackIndex = svcPlaylist.getCurrentIndex();
				// e.g. service index 4 while newPlaylist has another item at 4: indexOf looks for
				// the service's item, then indexOfUri by its uri; a result of -1 leaves the
				// current index unchanged.
				if (!newPlaylist.isValidIndex(currentTrackIndex) || !AudioItem.areSame(
						newPlaylist.getItem(currentTrackIndex),
						audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						currentTrackIndex = newPlaylist.indexOf(item);
						if (currentTrackIndex == -1) {
							currentTrackIndex = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						currentTrackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentTrackIndex)) {
					newPlaylist.setCurrentIndex(currentTrackIndex);
				}
			}
			// The playback state is copied whenever the service has a list, so rows show paused or
			// playing correctly.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	@Override
	public void onItemClick(int position) {
		// A click plays the tapped row through playTrack; negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group is its action id and its item id is the row position, which
		// onContextItemSelected reads back as the track index.
		if (playlist == null || ! playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony; notification and alarm entries do not.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
			menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
			menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
			menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(MENU_RESET_PROGRESS, position, 0, R.string.audio_context_menu_restart);
			menu.add(MENU_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio468224_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			// Only the write settings screen is handled here. If writing is now allowed the stored
			// request is retried, which may in turn ask for storage permission; otherwise it is
			// dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			// Fall through to the superclass.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play sets the list on the service and sends its current index, or 0 with no
				// playlist. Without a service the click reaches the later checks, none of which
				// match.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			// Pause and stop go straight to the service by intent, whichever playlist it holds.
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
			}
			// Prev and next go through the service only while it holds this playlist; otherwise
			// they move the local list's current index and redraw, or toast with no playlist.
			if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			// SEQUENTIAL turns into SHUFFLE and any other mode back into SEQUENTIAL, with a toast
			// for the new mode.
			if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode oldMode = getShuffleMode();
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					applyShuffleMode(newMode, message);
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					applyShuffleMode(newMode, message);
				}
				return;
			}
			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
				// mode.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					applyRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					applyRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					applyRepeatMode(repeatMode, message);
					break;
				default:
					break;
				}
			}
		}
	}

	/** Shows the given message in the reusable toast. */
	private void showToast(String message) {
		// One Toast is kept and its text replaced, so quick taps update the same toast instead of
		// making a new one each time.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu; an id of -1 goes to the
		// superclass.
		int i = item.getItemId();
		if (i == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and opens the progress dialog; onPrepareDialog then starts
		// the metadata fetch for pendingItem.
		if (groupId == MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(i);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
		case MENU_RINGTONE:
			if (ringtoneEnabled) {
				// Write settings are checked first; when allowed, the storage permission path
				// runs, otherwise the settings screen is offered.
				if (canWriteSettings()) {
					setAsSoundWithPermission(MENU_RINGTONE, i);
				} else {
					requestWriteSettingsAndSet(MENU_RINGTONE, i);
				}
			}
			break;
		case MENU_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(MENU_NOTIFICATION_SOUND, i);
				} else {
					requestWriteSettingsAndSet(MENU_NOTIFICATION_SOUND, i);
				}
			}
			break;
		case MENU_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(MENU_ALARM_SOUND, i);
				} else {
					requestWriteSettingsAndSet(MENU_ALARM_SOUND, i);
				}
			}
			break;
		case MENU_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(i);
					if (currentItem != null) {
						String nowPlayingText;
						// The text is the item's title with artist, album and year in parentheses,
						// plus the uri for remote items, wrapped in listening_to.
						nowPlayingText = buildNowPlayingText(currentItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
									AppUtils.getAppName(this, this.accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case MENU_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(i);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type
						.isLiveStream()) {
					// The play request for this track and playlist is wrapped in a PendingIntent
					// and handed to the cache service together with the download.
					int requestId = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent autoPlayIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY",
							null, this, AudioService.class);
					autoPlayIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", i);
					autoPlayIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						autoPlayIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID",
								currentPlaylist.id);
					autoPlayIntent.putExtra(
							"com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio468224_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
						autoPlayIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", trackTitle);
					// The play intent also carries a second PendingIntent that reloads this
					// playlist's JSON file, together with the playlist id and the manager's action
					// prefix.
					Intent loadIntent = Audio468224_PlaylistManager
							.createLoadIntent(this, "Audio468224_playlist.json");
					// Each PendingIntent gets a fresh request code from IdGenerator, so one built
					// earlier from a matching intent is not reused.
					PendingIntent loadPlaylistIntent = PendingIntent
							.getService(this, IdGenerator.next(), loadIntent, 0);
					autoPlayIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT",
							loadPlaylistIntent);
					PendingIntent autoPlay = PendingIntent.getService(
							this, requestId, autoPlayIntent, 0);
					if (autoPlay != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes by a DOWNLOAD intent with the AUTOPLAY flags.
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri, false, true,
									autoPlay);
						} else {
							Intent intent = new Intent(
									"com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
							intent.putExtra(
									"com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT", autoPlay);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case MENU_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(i);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent(
								"com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		}
		case MENU_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(i);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case MENU_PLAY:
		case MENU_PLAY_ALT:
			playTrack(i);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_PAUSE: {
			if (audioService != null && playlist != null) {
				// Pause acts only on the row the service is currently on in this playlist; other
				// rows are ignored.
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(i);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case MENU_STOP: {
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(i);
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		}
		case MENU_RESET_PROGRESS: {
			// Reset seeks the current track to 0 and sets stored progress to 0 when the cache
			// service is bound; the list redraws only when one of these happened.
			boolean doUpdate = false;
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(i);
				if (isCurrentTrack) {
					// Stop if playing, and reset progress
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(i), 0);
					doUpdate = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(i), 0);
						doUpdate = true;
					}
				}
				if (doUpdate) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case MENU_DELETE_FILE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(i);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					} else {
						Intent intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		// Unknown groups go to the superclass; every handled group returns true.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio468224_activity_title);
		// The music controls are inflated from a ViewStub, and a null inflate result hides the
		// stub.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(LinearLayout.NO_ID);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		trackList.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		// Only the initial -1 is replaced, so a value already set is kept.
		if (accentColor == -1)
			accentColor = AppUtils.getAppNameResId(this);
		// Set when the track info dialog was showing or being prepared.
		boolean gettingTrackInfo = false;
		// On restore, an open dialog or a saved pendingItem counts as track info in progress,
		// which below forces a load with maxAge 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			lastTrackInfoHtml = savedInstanceState.getString(KEY_CURRENT_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(
					KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(
					KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
					KEY_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean launchedFromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
			launchedFromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
		}
		// Track 0 auto-plays only on a fresh launch that did not come from a notification.
		autoPlayPending = savedInstanceState == null && ! launchedFromNotification;
		// If the manager is already loading or expanding, its broadcast will deliver the list;
		// otherwise an expandable list is loaded from file and a fixed one is built from resources
		// at once.
		if (! Audio468224_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio468224_track_types,
					R.array.Audio468224_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is asked for; while track info is being
				// restored maxAge is 0 instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? AlarmManager.INTERVAL_DAY : 0;
				loadPlaylist(maxAge);
			} else {
				// A fixed list gets the same folder, expand mode, modes and id that expandPlaylist
				// uses, but with its tracks added here.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio468224/playlist_9";
				builder = builder.addTracks(this,
						R.array.Audio468224_track_files,
						R.array.Audio468224_track_titles,
						R.array.Audio468224_track_descriptions,
						R.array.Audio468224_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio468224_track_types,
						R.array.Audio468224_track_files);
				// Only a fresh launch recomputes these; after recreation the saved values are
				// kept.
				needRefreshAction = playlistExpandable;
			}
			if (Audio468224_PlaylistManager.isExpanding(this)) {
				startRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// Theme colors are applied until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			result = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
					// Closing the dialog either way clears showingTrackInfo, so it is not refilled
					// after recreation.
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dlg) {
					showingTrackInfo = false;
				}

			}).create();
			break;
		}
		case DIALOG_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dlg) {
					// Cancelling stops the fetch and removes the dialog so it is rebuilt next
					// time; with no task running nothing is cleared.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}

			});
			result = dialog;
			break;
		}
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onToolbarSwatchReady(int palette, int swatchColor) {
		// A palette of -1 leaves the controls' background as it is; the swatch color is passed on
		// either way.
		if (palette != -1) {
			toolbarColor = palette;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its icon; otherwise the item is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh exists only when needRefreshAction is set. Keeping refreshItem lets the spinner
		// methods swap its action view, and a spinner deferred earlier starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its callback finds no pending request.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This item only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle items apply the mode without a toast; they leave handled false, so the
		// superclass also receives them.
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			applyShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			applyShuffleMode(shuffleMode, null);
			break;
		}
		// The repeat items act only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				applyRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Refresh saves the scroll position first, then expands again; the spinner runs until the
		// manager answers.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share: {
			// Text comes from the prepared service's now-playing text plus the remote uri, else
			// from the local current item, else a generic line with the app name.
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 &&
						! trackName.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppUtils.getAppName(this, this.accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * e.g. title T, artist A, no album, year Y gives "T (A, Y)"; remote items add a space and the
	 * uri; with no title the uri alone is used. The result always passes through listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String itemYear = item.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artistName;
						if (hasAlbum) {
							itemTitle += ", " + albumName;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle += albumName;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}
				if (item.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				nowPlayingText = itemTitle;
			} else {
				String itemFile = item.uri;
				if (itemFile != null && itemFile.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Each time the menu shows, the submenu item matching the current shuffle and
				// repeat modes is checked.
				int itemResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(itemResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemResId;
				switch (mode) {
				case ONE_TRACK:
					itemResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemResId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					itemResId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = subMenu.findItem(itemResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
		// Request codes are the sound menu ids from setAsSoundWithPermission; a grant sets the
		// stored track, a denial does nothing, and the pending values are cleared in every case.
		case MENU_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's status decides: EXPANDED expands again, SAVED reloads
		// a file up to 1000*60*60*24 = 86,400,000 ms old, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio468224_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the system keeps state across a configuration change; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a fetch is pending; onCreate treats its presence as an
		// interrupted request.
		if (pendingItem != null)
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		outState.putString(KEY_CURRENT_BAD7_HTML, lastTrackInfoHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// If the track info dialog is open, save the scroll position of the
		// scroll view that contains it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional row shows its heading, divider and text only when its value is
			// non-empty; the title always shows, with track_has_no_title as fallback.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the restored
							// offset can take effect.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}

					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata only when isNewTrackInfo reports a new uri;
				// otherwise the dialog opens with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						// The stream URL is new, so grab its metadata.

						pendingItem = item;
						Audio468224$16 callback = new Audio468224$16(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
					return;
				}
				pendingItem = item;

				TrackInfoCallback callback = new Audio468224$17(this, item);
				// Asset paths are joined with the playlist folder, e.g. file a.mp3 in folder F
				// opens F/a.mp3; an empty folder leaves the path as it is.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;
					try {
						String assetPath = item.uri;
						String assetDir = playlist != null ? playlist.folder : "Audio468224/playlist_9";
						if (assetDir != null && ! "".equals(assetDir)) {
							assetPath = assetDir + "/" + assetPath;
						}
						AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
						assetTask.execute(new AssetFileDescriptor[] {assetFd});
					} catch (IOException e) {
						// When the asset cannot be opened, the request is cleared and a runnable
						// is posted to the handler for this item.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio468224$18(this, item));
						}
					}
					return;
				}
				// Items that are neither live streams nor assets are fetched by uri.
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				infoTask = remoteTask;
				remoteTask.execute(new String[] {item.uri});
			} else {
				// With no pending item, a runnable is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new Audio468224$19(this));
				}
			}
		}
	}

	/**
	 * The request state is cleared at once; the dialog fields are filled and the dialog shown
	 * later, in a runnable posted to the handler.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// Without metadata only the item title is used. With metadata a non-empty song
					// title is added, and a status block lists online state, listeners, peak,
					// maximum and bitrate on separate lines.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String LF = System.getProperty("line.separator");
						// A non-empty song title is added under the title after two line separators.
						trackInfoTitle = metadata.getSongTitle().length() > 0
								? item.title + LF + LF + metadata.getSongTitle() : item.title;
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + LF + getString(
									R.string.metadata_current_listeners, metadata.currentListeners,
									metadata.uniqueListeners) + LF + getString(
											R.string.metadata_peak_listeners, metadata.peakListeners) + LF
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								LF + getString(R.string.metadata_bitrate, metadata.bitrate);

					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly filled dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}

			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound only once per start cycle; the cache service is bound on
		// every start, matched by onStop's unbind.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered with the local broadcast manager only when absent; onStop
		// unregisters and clears all three.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable lists are saved unless the manager is already saving or expanding.
		if (playlistExpandable && ! Audio468224_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (blinkTimer != null) blinkTimer.stop();
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart, and any spinner is
		// removed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();
	}

	/**
	 * Sets the content view for this activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Loads the playlist for this activity.
	 *
	 * @param maxAgeMillis maximum age of the saved playlist, in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the
		// receiver calls expandPlaylist.
		Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468224.PlaylistManager.action.LOAD", null, this,
				Audio468224_PlaylistManager.class);
		intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME",
				"Audio468224_playlist.json");
		intent.putExtra(
				"com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

}
