/*
 * Shows a playlist of audio tracks with a control bar for play and pause, previous and next, a
 * seek bar, and shuffle and repeat indicators. Playback goes through a bound AudioService, and
 * download state through a bound AudioCacheService. The playlist is either built straight from
 * resource arrays or loaded and expanded by Audio553181_PlaylistManager. The manager reports back
 * by local broadcasts; each new playlist is merged into the service, shown in the RecyclerView and
 * checked against the cache by a CacheSyncTask. Bindings, receivers and the cache sync start in
 * onStart and end in onStop, so code outside that window must allow for null service fields.
 * Shuffle and repeat modes are stored in shared preferences and read from there before the
 * playlist's own values.
 */
package com.pelvitix.mcbruninhooffline;

import android.Manifest;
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
import android.graphics.Color;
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
 * Acts as its own listener three ways: row clicks and row context menus come from the
 * PlaylistAdapter (refreshList passes this twice), and control bar clicks come from the buttons
 * wired in onCreate.
 */
public class Audio553181 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener
{
	private static boolean debugLogging = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the
	 * "material" feature is enabled.
	 */
	private static AndromoActivity.FeatureChecker parentChecker = new AndromoActivity.FeatureChecker();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the menu item exists, so onCreateOptionsMenu
	 * can start it later; it is saved across recreation under "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
	 * comes from the manager rather than straight from resources.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Holds the last toolbar swatch background that was not white; it is applied to the
	 * music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * Starting values for the control tints, replaced by applyThemeColors, which onCreate calls.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Flips on every blink tick, so each tick shows the time if the previous one hid it, and the
	 * other way round.
	 */
	private boolean blinkVisible = false;

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The time view is found lazily, so early ticks do nothing until setCurrentTimeText
			// has looked it up.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is built on the main thread, so the runnables it posts run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True between onServiceConnected and onStop or a disconnect; it decides whether playTrack
	 * binds again or just refreshes.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from starting a second bind while one is pending; it stays set after
	 * connecting and is cleared only in onStop.
	 */
	private boolean serviceBinding = false;

	private View trackInfoView;
	/**
	 * The fields below are what dialog 2 shows; onSaveInstanceState keeps them so the dialog can
	 * be filled again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched for dialog 3; it is saved across recreation, and on
	 * restore onCreate loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; the dialog 3 cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, since it may be read off the UI thread; hasNewHtml compares a URI with it.
	 */
	volatile String lastHtml;
	boolean showingTrackInfo;

	/**
	 * Set in onCreate, before onStart registers or onStop unregisters any receiver through it.
	 */
	private LocalBroadcastManager broadcastManager;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder carries a reference to the service object; the checks below allow for
			// audioService being null.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;
			// The controls are synced first, so they reflect the service before the playlist is
			// reconciled.
			refreshPlaybackUi();
			// A service that is already paused on this playlist resumes the blinking time display.
			if (audioService != null)
				if (isPlayingPlaylist())
					if (audioService.getState() == AudioService.PlaybackState.Paused)
						if (blinkTimer != null)
							blinkTimer.start();

			if (playlist != null)
			{
				if (audioService != null)
				{
					final Playlist activePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, is given ours without autoplay,
					// with its start index reset.
					if (activePlaylist == null || activePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSamePlaylist(activePlaylist))
					{
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(activePlaylist);
						startCacheSync();
					}

					// Autoplay may interrupt only a stopped service, or one paused on some other
					// playlist. Example: paused on this playlist gives false, so a pending
					// autoplay request is dropped rather than restarting the track.
					final boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					// The request from the launching intent wins over autoPlayFirst; both are
					// cleared whether or not playback started, so each request is used once.
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						if (canAutoPlay)
							playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			// Indicators are refreshed here because the mode getters can fall back to the service
			// once it is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) { serviceBound = false; }
	};

	private boolean cacheServiceBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// startCacheSync needs audioCacheService, so the service is stored before the sync
			// starts.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected before mergeAndDelete is called with this
			// activity's own cache file name; the sync then runs against the selected cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio553181_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The pending loader is dropped along with the binding.
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	private CacheListener pendingLoader;
	/**
	 * -1 until onCreate resolves it through AppUtils; the share fallbacks pass it to getAppName.
	 */
	int appNameResId = -1;
	private String statusText;
	/**
	 * The two pending values carry a system-sound request across the asynchronous permission
	 * dialogs and the settings screen; -1 means none, and each way out resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private Playlist playlist;
	private boolean autoPlayFirst;

	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Filled from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Read from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; it is used
	 * once by onServiceConnected or refreshList, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text as title, then an optional bracket of album, artist and year, then the URI
	 * for remote items, all passed through the listening_to string. Example: title "Song", no
	 * album, artist "X", year "1999", remote URI "u" gives "Song (X, 1999) u".
	 */
	private String describeTrack(AudioItem track)
	{
		String description = "";

		if (track != null)
		{
			description = track.title;

			// With no title the URI alone is used, with no brackets; a null track leaves the text
			// empty before formatting.
			if (description == null || description.length() == 0)
				description = track.uri != null && track.uri.length() > 0 ? track.uri : "";
			else
			{
				final String album = track.album;
				final String genre = track.artist;
				final String year = track.year;

				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasGenre = (genre != null && genre.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasGenre || hasYear)
				{
					description += " (";
					if (hasAlbum)
					{
						description += album;
						if (hasGenre)
							description += ", " + genre;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasGenre)
					{
						description += genre;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasYear)
						description += year;
					description += ")";
				}

				if (track.isRemote())
					description += (description.length() > 0 ? " " : "") + track.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void ensureStoragePermission(int requestCode, int index)
	{
		// The pending values are stored first, because the dialog, permission-result and settings
		// callbacks read them instead of the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		final int permissionResult = ContextCompat.checkSelfPermission(Audio553181.this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Three paths: granted acts at once, a rationale shows a dialog first, and otherwise the
		// permission is requested directly. The request code 1 to 3 doubles as the permission
		// request code, and onRequestPermissionsResult matches on it.
		if (permissionResult != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio553181.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingRequestCode is read at click time, so the stored
									// request survives the wait for the dialog.
									ActivityCompat.requestPermissions(Audio553181.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Negative and any other button clear the pending request, so
									// a later result finds nothing to act on.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(Audio553181.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
		}
		else
		{
			// With permission held the sound is set straight away; an unknown code does nothing
			// but still clears the pending values.
			switch (requestCode)
			{
				case 1:
					setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Starts the manager's LOAD action for this activity's playlist file. The result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxAgeMillisecs is 0 or 86,400,000 (24 ×
	 * 60 × 60 × 1000) at the call sites.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		final Intent loadIntent = new Intent("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.action.LOAD", null,
			Audio553181.this, Audio553181_PlaylistManager.class);
		loadIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553181_playlist.json");
		loadIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	private boolean canWriteSettings()
	{
		// Before Android M no runtime grant exists for system settings, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(Audio553181.this) : true;
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// a device without one.
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// Requires the cache service to be bound and treats fileName as a filesystem path; a null
		// or empty name counts as absent.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(fileName).exists();
	}

	private void startRefreshAnimation()
	{
		// With no menu item yet, the request is recorded in progressRunning so onCreateOptionsMenu
		// can call this again; once the spinner is applied the flag is cleared.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		}
		else
			progressRunning = true;
	}

	private void stopRefreshAnimation()
	{
		// Clears the spinner if the item exists and drops any pending start.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

		progressRunning = false;
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on every call because onStop clears the cached
		// reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// When this playlist is not in the service, the controls reset to an idle state and
			// the list redraws, so no row keeps a stale playing state.
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when nothing is shown or it reads no_track, so
					// an error or status text already shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means unknown and shows as 0:00; durations of -1 are
					// handled the same way.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) :
						"0:00");
					// The progress updater is scheduled only while the service is playing; it
					// reschedules itself.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// The listener is installed again on each refresh. A user drag seeks the service
				// only if this playlist is still the service's at that moment; otherwise only the
				// time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar sb, int progress,
							boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar sb) { }

						@Override
						public void onStopTrackingTouch(SeekBar sb) { }
					}
				);

				// Passing isPlaying lets updatePlayPauseButtons show pause only during playback of
				// this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void stopBlink()
	{
		// Forcing VISIBLE after stopping ensures the time is not left hidden by a blink tick.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs about once a second from the seek bar's message queue, copying the service position
	 * into the bar and the label; it stops rescheduling when playback is not playing, which ends
	 * the loop on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as the -1 an adapter reports for a row that is gone, are
		// ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu group id encodes the action and the item id encodes the track position;
	 * onContextItemSelected decodes both. Download actions are offered only for cacheable items
	 * that are not live streams.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				final AudioItem audio = playlist.getItem(position);
				if (audio != null)
				{
					menu.setHeaderTitle(audio.title);
					menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone entry also needs phone service, matching the check in
				// setSystemSound.
				if (ringtoneMenuEnabled && hasPhoneService())
					menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4, position, 0,
						R.string.audio_context_menu_share);
				if (audio != null && audio.isCacheable() && !audio.type.isLiveStream())
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					menu.add(14, position, 0, R.string.audio_context_menu_play);
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_restart);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position from onCreateItemContextMenu; -1 goes to the
		// superclass.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		switch (groupId)
		{
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem audio = playlist.getItem(position);
					if (audio != null)
					{
						// The item is parked in pendingTrackItem because onPrepareDialog for
						// dialog 3 reads it to start the fetch.
						pendingTrackItem = audio;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
				if (ringtoneMenuEnabled)
				{
					// Without write-settings access the settings flow runs first; onActivityResult
					// with code 50 then continues into ensureStoragePermission with the same
					// pending values.
					if (canWriteSettings())
						ensureStoragePermission(1, position);
					else
						ensureSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(2, position);
					else
						ensureSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						ensureStoragePermission(3, position);
					else
						ensureSettingsPermission(3, position);
				}
				break;
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						final AudioItem audio = playlist.getItem(position);
						if (audio != null)
						{
							String description = describeTrack(audio);
							// Reached only for an empty description; the app name is then used in
							// the listening_to text.
							if (description.length() == 0)
								description = getString(R.string.listening_to,
									AppUtils.getAppName(Audio553181.this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
							Toast.makeText(Audio553181.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Audio553181.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
			case 11:
			{
				// Download the track and play it when the download is done
				if (playlist != null)
				{
					final AudioItem audio = playlist.getItem(position);
					if (audio != null && audio.isCacheable() && !audio.type.isLiveStream())
					{
						// Two distinct request codes from IdGenerator keep the two PendingIntents
						// from matching each other. The play intent names the track index,
						// playlist id, the manager's action prefix and a pending LOAD intent for
						// this playlist's file.
						final int requestCode = IdGenerator.next();
						final String title = audio.title;
						final Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY",
							null, Audio553181.this, AudioService.class);
						playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio553181_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", title);
						final Intent loadIntent = Audio553181_PlaylistManager.createLoadIntent(Audio553181.this,
							"Audio553181_playlist.json");
						playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(Audio553181.this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(Audio553181.this,
							requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service takes the download with the play intent
							// directly; otherwise a DOWNLOAD command carrying the same URI and
							// autoplay intent starts the service.
							if (audioCacheService != null)
								audioCacheService.downloadItem(audio.uri, false, true, playPendingIntent);
							else
							{
								final Intent downloadIntent = new Intent(
									"com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audio.uri);
								downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(Audio553181.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					final AudioItem audio = playlist.getItem(position);
					if (audio != null && audio.isCacheable() && !audio.type.isLiveStream())
					{
						// Same as above but without autoplay: a direct call when bound, otherwise
						// a started DOWNLOAD command.
						if (audioCacheService == null)
						{
							final Intent downloadIntent = new Intent(
								"com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audio.uri);
							downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.download(audio.uri);
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound service; no command is sent when it is not bound.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audio = playlist.getItem(position);
					if (audio != null)
						audioCacheService.cancelDownload(audio.uri);
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when this playlist is the service's and the chosen row
				// is its current track; other rows are ignored.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio553181.this,
						audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, Audio553181.this,
						audioService.getClass()));
				}
				break;
			case 18:
			{
				// Rewind the track to its start
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					// The current track is rewound in the service and its stored progress is
					// reset; any other track has only its stored progress reset, which needs the
					// cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						updated = true;
					}

					// The list is redrawn only when something was reset.
					if (updated)
					{
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem audio = playlist.getItem(position);
					if (audio != null)
					{
						// Deleting falls back to a DELETE command when the cache service is not
						// bound.
						if (audioCacheService == null)
						{
							final Intent deleteIntent = new Intent(
								"com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audio.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteItem(audio.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its checks made it do nothing.
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the "material" feature is enabled for this activity.
		return parentChecker.isEnabled(Audio553181.this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio553181_activity_title);
	}

	private void savePlaylist()
	{
		// The playlist travels through the manager's static setCurrentPlaylist, set just before
		// the service starts; only the file name goes in the intent.
		final Intent saveIntent = new Intent("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.action.SAVE", null,
			Audio553181.this, Audio553181_PlaylistManager.class);
		saveIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553181_playlist.json");
		Audio553181_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE only retints the current drawable; SEQUENTIAL and any other mode restore the
		// shuffle icon with the secondary tint.
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Both the activity's playlist and the service's get the mode. The service copy is
		// reshuffled only if its order differs from ours. Example: ours reshuffled to 2,0,1 and
		// the service copy already 2,0,1 means no second shuffle.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		final Playlist existingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (existingPlaylist != null)
		{
			existingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist == null || !existingPlaylist.hasSameOrder(playlist))
					existingPlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode name is committed synchronously, so getShuffleMode reads it back
				// straight away.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast; indicator taps pass a message.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK and ALL_TRACKS use the primary tint with their own icons; OFF and unknown
		// modes use the plain repeat icon with the secondary tint.
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(Audio553181.this,
						R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The mode goes to the service, the playlist, the indicator and then the preferences under
		// REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			if (view.getId() == R.id.play)
			{
				// Play hands the activity's playlist to the service and starts at its current
				// index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						Audio553181.this, audioService.getClass());
					playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (view.getId() == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Audio553181.this,
						audioService.getClass()));
			}
			else if (view.getId() == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio553181.this,
						audioService.getClass()));
			}
			else if (view.getId() == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list redraws.
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null,
						Audio553181.this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio553181.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (view.getId() == R.id.next)
			{
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null,
						Audio553181.this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(Audio553181.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (view.getId() == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (view.getId() == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// A white swatch leaves the control bar's background as it is; the title colour is passed
		// on for the control tints either way.
		if (backgroundColor != Color.WHITE)
		{
			toolbarColor = backgroundColor;
			final LinearLayout trackLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (trackLayout != null)
				trackLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleColor);
	}

	private void setSystemSound(int position, int ringtoneType)
	{
		// Checks run in order: storage mounted, a playlist, a valid item, not a live stream, then
		// phone service for ringtones. Each failure shows a long toast, and only a full pass
		// starts SetRingtoneService with the item, the playlist folder and the sound type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				final AudioItem audio = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (audio != null)
				{
					if (audio.type.isLiveStream())
						Toast.makeText(Audio553181.this, getString(R.string.unable_to_set_live_stream,
								getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
							.show();
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(Audio553181.this, R.string
								.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					else
					{
						final Intent ringtoneIntent = new Intent(Audio553181.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", audio);
						ringtoneIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						ringtoneIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
					Toast.makeText(Audio553181.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio553181.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Audio553181.this, getString(R.string.unable_to_set_no_external_storage,
				getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void ensureSettingsPermission(int requestCode, int index)
	{
		// Unlike ensureStoragePermission this always shows the dialog; callers use it only when
		// canWriteSettings is false.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system write-settings page for this package; request code
							// 50 brings control back to onActivityResult.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 act on pendingTrackIndex from the earlier request. An empty grantResults,
		// as when the request is interrupted, counts as denied.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending values are cleared for every code, including ones passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50: returning from the write settings screen
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					// Both pending values must still be set; the storage step may prompt again
					// before the sound is set.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void playTrack(int position)
	{
		// The index moves even if playback cannot start, so the list selection still follows the
		// tap.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
		final AudioItem audio = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

		// Playback needs both an adapter item and a connected service; the item is read from the
		// adapter, not the playlist.
		if (audio != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null,
				Audio553181.this, audioService.getClass());
			playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", position);

			startService(playIntent);
			// Clearing titleView makes refreshPlaybackUi write the new track's now-playing text
			// over the old title.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// With no binding yet, the same play intent is used to bind; onServiceConnected
				// then refreshes the controls.
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio553181_PlaylistManager.class);

		// An empty playlist with folder, modes and this class name as id goes to the manager
		// through its static setter. The intent then passes the resource array ids for files,
		// titles, descriptions and types, and asks for a save after expanding.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio553181.this);
		builder.folder = "Audio553181/playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio553181_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio553181_track_files);
		expandIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio553181_track_titles);
		expandIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio553181_track_descriptions);

		expandIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio553181_track_types);
		expandIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553181_playlist.json");
		expandIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING,
		// stops it.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		if (playlistView == null)
			return;

		// The adapter is created on the first call and only given the new playlist afterwards, so
		// the RecyclerView keeps its adapter.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(Audio553181.this, this, this, playlist,
				R.layout.audio_list_row_audio553181));
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// An explicit autoplay track wins over autoPlayFirst. Example: service stopped and
			// autoPlayTrack 3 plays track 3; service paused on this same playlist plays nothing,
			// yet the request is still used up.
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With no request at all the method returns here and leaves autoPlayFirst
				// untouched.
				if (!autoPlayFirst)
					return;
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	// Brings the service's playlist in line with a newly loaded playlist
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null)
			{
				// The index search runs only when the service's playlist is not equal to the
				// activity's field, which the callers have already set to the new playlist.
				if (!existingPlaylist.equals(playlist))
				{
					// A different playlist in the service is left untouched.
					if (!existingPlaylist.isSamePlaylist(newPlaylist))
						return;

					// Keep the service's index if the new playlist holds the playing item there.
					// Otherwise search the new list by item, then by URL. Example: the service
					// sits on index 4 but the playing item is now at 7 in the new list, so 7 is
					// used.
					int index = existingPlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state, so the rows can show it.
				newPlaylist.playerState = audioService.getState();
			}
			// When the service had no playlist, the new one is simply installed.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are refreshed: EXPANDED status expands again, SAVED status
		// loads with a 24-hour maximum age, and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Audio553181_PlaylistManager.readStatus(Audio553181.this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here means the scroll position is stored whenever the activity leaves the
		// foreground.
		saveScrollState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void restoreScrollPosition()
	{
		// Uses the activity-private preferences from getPreferences, a separate file from
		// getPrefs; with no saved value the list scrolls to the top.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored; -1, when no row is fully visible, is stored
			// as 0. The playlist's player state name and current index go in the same commit.
			int currentPlaylistIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentPlaylistIndex == -1)
				currentPlaylistIndex = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", currentPlaylistIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True whenever the service holds this playlist, whatever its playback state; most control
		// updates and the service receiver depend on this.
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending item is saved so onCreate can restore it and reload with a maximum age of 0.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the info dialog is showing; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either forced into the toolbar with its icon or removed.
		if (showShareAction)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for manager-backed playlists; a spinner requested earlier
		// is applied now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Ends with the superclass's three-argument variant rather than the plain super call.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				// The submenu entries for the current shuffle and repeat modes are checked each
				// time the menu is shown.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem shuffleModeMenuSubItem = shuffleModeSubMenu.findItem(shuffleMode ==
					Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMenuSubItem != null)
					shuffleModeMenuSubItem.setChecked(true);
			}
		}

		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				int menuId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem repeatModeMenuSubItem = repeatModeSubMenu.findItem(menuId);
				if (repeatModeMenuSubItem != null)
					repeatModeMenuSubItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the new playlist arrives.
				saveScrollState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// This entry always shows the no_current_track toast.
				Toast.makeText(Audio553181.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share:
			{
				String description = "";

				// A prepared service supplies its now-playing text, even for another playlist,
				// plus the URI for remote items; otherwise the selected track is described.
				// Example: now-playing "Song" with a remote URI "u" gives the listening_to text
				// for "Song" followed by " u".
				if (audioService != null && audioService.isPrepared())
				{
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, nowPlaying);

					final AudioItem audio = audioService.getCurrentItem();
					if (audio != null && audio.isRemote())
						description += (description.length() > 0 ? " " : "") + audio.uri;
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					description = describeTrack(playlist.getCurrentItem());

				if (description.length() == 0)
					description = getString(R.string.listening_to,
						AppUtils.getAppName(Audio553181.this, appNameResId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.repeat_mode_single:
				// Repeat entries need a playlist and report unhandled otherwise.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Shuffle entries leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
						Audio553181.this, audioService.getClass()));
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio553181.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The info fetch is cancelled and the service reference dropped; unbinding has already
		// happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear showingTrackInfo, so a later save no longer
							// restores the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				final ProgressDialog infoDialog = new ProgressDialog(this);
				dialog = infoDialog;
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);

				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels a running fetch and drops the
							// dialog, so the next showDialog(3) creates it afresh.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Sections are filled from the trackInfo fields; an empty field hides its heading,
				// line and text together.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));

					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout; a scroll made now
							// would have no content height to scroll within.
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				// Preparing dialog 3 starts the fetch: a live stream uses StreamInfoTask, an asset
				// uses AssetInfoTask, and anything else uses RemoteInfoTask.
				if (pendingTrackItem != null)
				{
					final AudioItem audio = pendingTrackItem;
					if (audio.type.isLiveStream())
					{
						// A URI equal to lastHtml skips the fetch, and the dialog opens with the
						// empty metadata marker.
						if (hasNewHtml(audio.uri))
						{
							// The task is kept in trackInfoTask so cancelling dialog 3 or
							// destroying the activity cancels it.
							pendingTrackItem = audio;
							final StreamInfoTask.AudioLoadListener listener = new Audio553181$16(this, audio);
							final StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { audio.uri });
						}
						else
							showTrackInfo(audio, TrackMetadata.empty());
					}
					else
					{
						pendingTrackItem = audio;
						final TrackInfoCallback listener = new Audio553181$17(this, audio);

						if (audio.isAsset())
						{
							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String assetPath = audio.uri;
								// Asset paths are relative to the playlist folder. Example: folder
								// "Audio553181/playlist_1" and URI "a.mp3" give
								// "Audio553181/playlist_1/a.mp3".
								String folder = playlist != null ? playlist.folder : "Audio553181/playlist_1";
								if (folder != null && !"".equals(folder))
									assetPath = folder + "/" + assetPath;
								final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// If the asset cannot be opened, the task and pending item are
								// cleared and a runnable is posted to the handler.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
									handler.post(new Audio553181$18(this, audio));
							}
						}
						else
						{
							final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { audio.uri });
						}
					}
				}
				else if (handler != null)
					handler.post(new Audio553181$19(this));
				break;
			}
		}
	}

	void showTrackInfo(final AudioItem audio, final TrackMetadata metadata)
	{
		// Task and pending item are cleared at once, off the handler; the UI work is then posted
		// to the main thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is discarded before the info dialog is shown.
					removeDialog(3);

					String newTrackInfoTitle, newTrackInfoShoutcast;
					// empty() is compared by reference and means no stream data. Example: title
					// "Radio" with stream title "Song" gives "Radio", a blank line, then "Song".
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						newTrackInfoTitle = metadata.getSongTitle().length() > 0 ? (audio.title + lineSeparator +
							lineSeparator + metadata.getSongTitle()) : audio.title;
						// A non-zero status gives the online line, followed by listener counts,
						// peak, maximum and bitrate, one per line.
						newTrackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners) +
							lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						newTrackInfoTitle = audio.title;
						newTrackInfoShoutcast = "";
					}

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					final String newTrackInfoArtist = "";
					final String newTrackInfoAlbum = "";
					final String newTrackInfoYear = "";
					final String newTrackInfoDescription = audio.description;

					trackInfoTitle = newTrackInfoTitle;
					trackInfoShoutcast = newTrackInfoShoutcast;
					trackInfoArtist = newTrackInfoArtist;
					trackInfoAlbum = newTrackInfoAlbum;
					trackInfoYear = newTrackInfoYear;
					trackInfoDescription = newTrackInfoDescription;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);
					hasNewHtml(audio.uri);
				}
			});
	}

	private boolean hasNewHtml(String audioUrl)
	{
		// True for any non-null URI that differs from lastHtml; a null URI gives false.
		return audioUrl != null && !audioUrl.equals(lastHtml);
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file for the modes, separate from the activity-private one used for
		// scroll state.
		return getSharedPreferences("com.pelvitix.mcbruninhooffline.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences win. Because loadRepeatMode returns OFF when no value is stored, the
		// fallbacks below apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode; with preferences present a missing value reads as
		// SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	private void applyThemeColors(int titleColor)
	{
		// White means take the colour from the toolbar theme; without a toolbar theme the primary
		// colour stays as it was.
		if (titleColor == Color.WHITE)
		{
			final int titleThemeRes = ThemeUtils.getAttributeResourceId(Audio553181.this,
				R.attr.toolbar_theme);
			if (titleThemeRes != 0)
			{
				titleColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.resolveTheme(Audio553181.this, titleThemeRes));
				primaryColor = titleColor;
			}
		}
		else
			primaryColor = titleColor;
		// The secondary colour starts equal to the primary and is replaced by the theme's
		// secondary text colour, which is given the primary colour as its second argument.
		// Example: a red title with no toolbar theme tints everything red.
		secondaryColor = primaryColor;

		int titleThemeRes = ThemeUtils.getAttributeResourceId(Audio553181.this, R.attr.toolbar_theme);
		if (titleThemeRes != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.resolveTheme(Audio553181.this, titleThemeRes), primaryColor);

		// Play, pause, previous, next and both times take the primary colour; the shuffle and
		// repeat indicators take the secondary one.
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	private void setTrackTitle(String value)
	{
		// statusText is updated even when the view is missing, so refreshPlaybackUi and
		// onSaveInstanceState see the latest title.
		statusText = value;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(value);
	}

	private void setCurrentTimeText(String value)
	{
		// Views are found once and cached; onStop clears only titleView and seekBar.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	private void setTotalTimeText(String value)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	/**
	 * Runs a CacheSyncTask for the playlist, once both it and the cache service are there.
	 */
	private void startCacheSync()
	{
		// The previous run is cancelled first, so at most one task started here is running.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = null;
		if (playlist != null && audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Reads the activity's playlist and services on a background thread through the activity
	 * field, which startCacheSync sets before execute. The result is a Boolean saying whether any
	 * cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio553181 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// offlineMode takes isCacheAvailable() and autoDownload takes isDownloadAllowed();
				// both are read once per run.
				final boolean offlineMode = NetworkState.isCacheAvailable();
				final boolean autoDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					final boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(
						activity.audioService.getPlaylist());

					// When another playlist is playing, the empty item stands in as the playing
					// track; isCurrentTrack is only used together with thisPlaylistPlaying.
					final AudioItem playingTrack = thisPlaylistPlaying ? activity.audioService.getCurrentItem() :
						AudioItem.empty();

					final int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each step, so cancel(true) from
					// startCacheSync or onStop stops it between items.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						final AudioItem audio = activity.playlist.getItem(i);
						if (audio != null)
						{
							final String audioUrl = audio.uri;
							final boolean isCurrentTrack = audio.isSameTrack(playingTrack);

							if (activity.audioCacheService.isTracked(audioUrl))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

								// A downloaded flag is kept only in offlineMode with the file
								// present. Example: flag set and offlineMode false clears it and
								// marks the run as changed.
								if (cacheItem.downloaded)
								{
									if (!(offlineMode && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(audioUrl, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (offlineMode && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(audioUrl, true);
									else
										activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
									cacheUpdated = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded when auto download is allowed; a
								// PLAYING or STREAMING state on a track that is not the one
								// playing here is set to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audio.isCacheable() && !audio.type.isLiveStream())
										activity.audioCacheService.download(audio.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!thisPlaylistPlaying || !isCurrentTrack))
								{
									activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
									cacheUpdated = true;
								}
							}

							// The playing track's state is copied from the service: STREAMING,
							// PLAYING or PAUSED. Any other service state leaves the entry
							// unchanged.
							if (thisPlaylistPlaying && isCurrentTrack)
							{
								final CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									newState = CacheItem.CacheState.PAUSED;
								else
									continue;
								activity.audioCacheService.setItemState(audioUrl, newState);
								cacheUpdated = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled; queued downloads
					// and play states wait for a later run.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						final AudioItem audio = activity.playlist.getItem(i);
						if (audio != null)
						{
							final String audioUrl = audio.uri;

							if (activity.audioCacheService.isTracked(audioUrl))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

								if (cacheItem.downloaded)
								{
									if (!(offlineMode && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(audioUrl, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (offlineMode && activity.isCachedFilePresent(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(audioUrl, true);
									else
										activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
									cacheUpdated = true;
								}
							}
						}
					}
				}
			}

			return cacheUpdated;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only if the run finished uncancelled and changed something.
			final Boolean updateCache = (Boolean)result;
			if (!isCancelled())
			{
				if (updateCache && activity.playlistView != null)
				{
					final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick taps replace its text instead of queueing new toasts.
			if (toast == null)
				toast = Toast.makeText(Audio553181.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private String getTypeLabel(int type)
	{
		// Called only with the three RingtoneManager types used in this class; any other value
		// throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
	 * modes, merge it into the service, redraw, and restart the cache sync. NOT_LOADED falls back
	 * to expanding, and ERROR stops the spinner when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, since it compares the service's
				// playlist with the old one; a service with no playlist also counts.
				final boolean restarting = Audio553181.this.audioService != null &&
					(Audio553181.this.audioService.getPlaylist() == null ||
						Audio553181.this.audioService.getPlaylist().isSamePlaylist(Audio553181.this.playlist));

				final Playlist.RepeatMode repeatMode = Audio553181.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio553181.this.getShuffleMode();

				final Playlist loadedPlaylist = Audio553181_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio553181.this.playlist = loadedPlaylist;
					Audio553181.this.playlist.repeatMode = repeatMode;
					Audio553181.this.playlist.shuffleMode = shuffleMode;
					Audio553181.this.mergeServicePlaylist(Audio553181.this.playlist);
					Audio553181.this.refreshList();
					Audio553181.this.updateShuffleIndicator(Audio553181.this.getShuffleMode());
					Audio553181.this.updateRepeatIndicator(Audio553181.this.getRepeatMode());
					Audio553181.this.startCacheSync();
					// LOADED also saves the playlist and resyncs the controls, resuming the blink
					// when the service is paused on it.
					Audio553181.this.savePlaylist();

					if (restarting)
					{
						Audio553181.this.audioService.setPlaylist(Audio553181.this.playlist);
						Audio553181.this.audioService.startIndex = 0;
					}

					Audio553181.this.refreshPlaybackUi();

					if (Audio553181.this.audioService != null)
						if (Audio553181.this.isPlayingPlaylist())
							if (Audio553181.this.audioService.getState() == AudioService.PlaybackState.Paused)
								if (Audio553181.this.blinkTimer != null)
									Audio553181.this.blinkTimer.start();
				}
			}
			else if ("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Audio553181.this.expandPlaylist();
			}
			else if ("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean restarting = Audio553181.this.audioService != null &&
					(Audio553181.this.audioService.getPlaylist() == null ||
						Audio553181.this.audioService.getPlaylist().isSamePlaylist(Audio553181.this.playlist));

				final Playlist.RepeatMode repeatMode = Audio553181.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio553181.this.getShuffleMode();

				final Playlist loadedPlaylist = Audio553181_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio553181.this.playlist = loadedPlaylist;
					Audio553181.this.playlist.repeatMode = repeatMode;
					Audio553181.this.playlist.shuffleMode = shuffleMode;
					Audio553181.this.mergeServicePlaylist(Audio553181.this.playlist);
					Audio553181.this.refreshList();
					Audio553181.this.updateShuffleIndicator(Audio553181.this.getShuffleMode());
					Audio553181.this.updateRepeatIndicator(Audio553181.this.getRepeatMode());
					Audio553181.this.startCacheSync();

					if (restarting)
					{
						Audio553181.this.audioService.setPlaylist(Audio553181.this.playlist);
						Audio553181.this.audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to hand over.
				Audio553181.this.stopRefreshAnimation();
			}
			else if ("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status text that names no
					// PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							Audio553181.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action);
		}

	}

	/**
	 * Applies service broadcasts to the controls, but only while this playlist is the service's;
	 * broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			final boolean activeAudioUrl = Audio553181.this.isPlayingPlaylist();
			if (!activeAudioUrl)
				return;

			if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action))
			{
				final String playbackState = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
				intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					case Stopped:
						if (Audio553181.this.seekBar == null)
							Audio553181.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (Audio553181.this.seekBar != null)
							Audio553181.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopping blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (Audio553181.this.seekBar != null)
							Audio553181.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						Audio553181.this.refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change, so row indicators follow the
				// service.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio553181.this.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);

					Audio553181.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; a stopped service shows a blank title instead, unless
				// the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void updatePlayPauseButtons(boolean toggle)
	{
		// Pause shows only when the caller says playing and this playlist is the service's; play
		// and pause are never visible together.
		final boolean showPause = (toggle && isPlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(Audio553181.this);

		// Binds with the START action unless a binding exists or is pending; onServiceConnected
		// finishes the setup.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START", null,
				Audio553181.this, AudioService.class);
			playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		String action;
		IntentFilter filter;
		// Receivers are registered only when their field is null; onStop unregisters them and
		// clears the fields, so every start registers each receiver once.
		if (audioServiceReceiver == null)
		{
			action = "com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED";
			filter = new IntentFilter(action);
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			action = "com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET";
			filter = new IntentFilter(action);
			filter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			action = "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_LOADED";
			filter = new IntentFilter(action);
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The controls are synced now; if the service is not yet connected they show the idle
		// state until onServiceConnected runs.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// A manager-backed playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable)
			if (!Audio553181_PlaylistManager.isSavingOrExpanding(Audio553181.this))
				savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (blinkTimer != null)
			blinkTimer.stop();

		// After unbinding, audioService keeps its last reference; serviceBound and serviceBinding
		// are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are found again after the next start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(Audio553181.this);

		setToolbarTitle(R.string.Audio553181_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout; if nothing is
			// inflated the stub is hidden.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(Audio553181.this);

		boolean needReset = false;
		// Restored fields let dialog 2, the title and the spinner state survive recreation; a
		// restored pending info item sets needReset.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				needReset = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// An explicit track to play is read here and used once a playlist and the service are
			// both present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is idle, a manager-backed playlist is loaded, and any other playlist
		// is built from the resource arrays and shown at once.
		if (!Audio553181_PlaylistManager.isLoadingOrExpanding(Audio553181.this))
		{
			playlistExpandable = Playlist.isExpandable(Audio553181.this,
				R.array.Audio553181_track_types,
				R.array.Audio553181_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 is used when track info must be restored, otherwise 24 hours
				// (86,400,000 ms).
				loadPlaylist(showingTrackInfo || needReset ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.
					PlaylistBuilder(Audio553181.this);

				playlistBuilder.folder = "Audio553181/playlist_1";
				final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(Audio553181.this, R.array.
					Audio553181_track_files, R.array.Audio553181_track_titles, R.array.
					Audio553181_track_descriptions, R.array.Audio553181_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				refreshList();
			}
		}
		else
		{
			// While the manager is busy, nothing is started and the flags restored from the bundle
			// are kept; the manager's broadcast delivers the playlist, and a running expansion
			// shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(Audio553181.this,
					R.array.Audio553181_track_types,
					R.array.Audio553181_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio553181_PlaylistManager.isExpanding(Audio553181.this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Audio553181.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// White tells applyThemeColors to take colours from the toolbar theme until
		// onToolbarSwatchReady supplies a title colour.
		applyThemeColors(Color.WHITE);
	}
}
