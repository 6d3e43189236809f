/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and routes playback through a bound AudioService. In onStart it
 * binds the playback and cache services and registers three local receivers, and onStop undoes
 * each of these steps. The playlist is either built at once from resource arrays or requested from
 * Audio468223_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the shown list and
 * hand it to the service. Playback state comes back as local broadcasts that update the seek bar,
 * title and buttons. Row context menus start track-info fetches, ringtone setting behind a
 * two-step permission chain, sharing and cache actions.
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

import com.pelvitix.mcbruninhooffline.Playlist.RepeatMode;
import com.pelvitix.mcbruninhooffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own row-click, row-context-menu and button-click listener, so PlaylistAdapter rows
 * arrive in onItemClick and onCreateItemContextMenu, and the control buttons wired in onCreate
 * arrive in onClick.
 */
public class Audio468223 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, View.OnClickListener {
	/**
	 * Created while the activity is constructed on the main thread, so the Runnables that the
	 * track-info callbacks post through it run on the UI thread, where dialogs may be shown.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Stream URL whose status page last failed with ERROR_NO_INFO_PAGE or ERROR_BAD_FORMAT.
	 * isNewHtml compares against it so that onPrepareDialog skips a second fetch for that URL. It
	 * is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * refreshAdapter or the playback-service connection plays it once both the service and the
	 * playlist exist, and then sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text put in the title view. It is saved across recreation and compared with the
	 * no_track string to decide whether a real title is showing.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist can be expanded
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Set-as request and row that are waiting on a permission answer. The type is
	 * RINGTONE_GROUP_ID, NOTIFICATION_GROUP_ID or ALARM_GROUP_ID, which is also the permission
	 * request code; -1 in both fields means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Screen rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private int toolbarColor;

	// For audio caching
	private boolean cacheServiceBound;
	/**
	 * Reference handed out by the cache service binder. It is set in cacheServiceConnection and
	 * read by the cache task on its background thread.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Running cache reconciliation pass. startCacheSync cancels the old one before starting
	 * another, and onStop cancels it.
	 */
	private Audio468223.PlaylistCacheTask playlistCacheTask;

	// For playing tracks
	private boolean autoPlayOnStart;
	/**
	 * serviceBound follows the playback service connection. serviceBinding is set before
	 * bindService so that onStart does not bind again while a connection is still pending. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Visibility flag that the blink timer flips on each tick for the current-time text.
	 */
	private boolean timeTextVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// For track info
	private Toast statusToast = null;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3), read by
	 * onPrepareDialog to start the fetch, and cleared when the result is shown or the fetch is
	 * cancelled. It is saved as a Parcelable so that a recreated activity knows a fetch was cut
	 * short.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * True while the track-info dialog is open; the OK button and cancelling both clear it. It is
	 * saved across recreation, and when it is true at startup the playlist is reloaded regardless
	 * of its age.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Text that onPrepareDialog puts into the track-info dialog. These fields are saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog shows the same content after
	 * recreation; an empty or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState, applied by
	 * onPrepareDialog, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * Local broadcast manager through which the service and manager receivers are registered in
	 * onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheListener pendingCallback;

	/**
	 * Tints for the controls. Active is used for play, pause, title, times, prev, next and the
	 * switched-on indicators; inactive is used for the switched-off shuffle and repeat indicators.
	 * applyToolbarTheme replaces both initial values.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Shared checker used by isParentReachable.
	 */
	private static AndromoActivity.FeatureChecker navigationHelper = new AndromoActivity.FeatureChecker();
	private static boolean initialized = true;

	/**
	 * String resource id of the app name. It is filled in onCreate while still -1 and used for the
	 * share text when no track text is available.
	 */
	int fallbackTitleResId = -1;
	/**
	 * Set when the refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu shows the spinner once it finds the item. It is saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Switches for the row context-menu entries and the toolbar share item. onContextItemSelected
	 * checks the same switches before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean optionsShareEnabled = true;

	/**
	 * Builds the share text for one item. With a title, the non-empty album, artist and year
	 * follow in parentheses, separated by commas; for example, title "Song", an empty album,
	 * artist "Band" and year "1999" give "Song (Band, 1999)". A remote item gets a space and its
	 * URI appended. Without a title the URI alone is used, and a null item yields an empty string.
	 * The result is formatted into R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumName = audioItem.album;
				String artistName = audioItem.artist;
				String releaseDate = audioItem.year;
				boolean hasAlbumName = albumName != null && albumName.length() > 0;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

				if (hasAlbumName || hasArtistName || hasReleaseDate) {
					text = trackTitle + " (";

					if (hasAlbumName) {
						text += albumName;

						if (hasArtistName) {
							text += ", " + artistName;
						}

						if (hasReleaseDate) {
							text += ", " + releaseDate;
						}
					} else if (hasArtistName) {
						text += artistName;

						if (hasReleaseDate) {
							text += ", " + releaseDate;
						}
					} else if (hasReleaseDate) {
						text += releaseDate;
					}

					text += ")";
				} else {
					text = trackTitle;
				}

				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Maps a RingtoneManager type to the label used in the error toasts of setAsRingtone. Any
	 * other type throws IllegalArgumentException.
	 */
	private String getSetAsLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	/**
	 * Second step of the set-as chain, reached once writing system settings is allowed. The
	 * pending fields are written first because the rationale dialog and onRequestPermissionsResult
	 * read them later. If storage write is already granted, the matching RingtoneManager type is
	 * applied and the pending fields are cleared. A requestType outside the three group ids does
	 * nothing except clear them.
	 */
	private void setAsWithPermissionCheck(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;

		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		);

		// Permission has not been granted yet.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// True when the user has turned the request down before, so an explanation dialog
			// comes first. Its OK button makes the system request, and Cancel or dismissal drops
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType is the request code, so
								// onRequestPermissionsResult can switch on the same group id.
								ActivityCompat.requestPermissions(Audio468223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch (requestType) {
				case RINGTONE_GROUP_ID:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_GROUP_ID:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_GROUP_ID:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio468223_PlaylistManager to load the saved playlist file with the given maximum age
	 * in milliseconds. The answer arrives as a PLAYLIST_LOADED broadcast, which replaces the shown
	 * playlist, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
	 */
	private void loadPlaylistIfStale(long staleMilliseconds) {
		Intent managerIntent = new Intent("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.LOAD", null, Audio468223.this, Audio468223_PlaylistManager.class);
		managerIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468223_playlist.json");
		managerIntent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMilliseconds);
		Audio468223.this.startService(managerIntent);
	}

	/**
	 * Fills the dialog fields for a live stream. TrackMetadata.empty() is compared by reference and
	 * treated like null, giving the title only and no stream block. A reported song goes under the
	 * item title after a blank line, for example "Station\n\nSong". Status 0 shows offline; any
	 * other value shows online. Artist, album and year are always cleared.
	 */
	private void updateTrackInfoFields(AudioItem item, TrackMetadata info) {
		String shoutcastData;

		if (info != null && info != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			shoutcastData = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
			shoutcastData += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
			shoutcastData += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
			shoutcastData += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
			shoutcastData += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastData = "";
		}

		trackInfoShoutcast = shoutcastData;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a track-info fetch. The loader and pending item are cleared at once, so a state
	 * save after this point does not record a finished fetch. The UI work is posted because this
	 * can run from a task callback; progress dialog 3 is removed before info dialog 2 is shown,
	 * with its scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoLoader = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					updateTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the bound service's playlist is the same playlist as the one shown. The controls,
	 * the service receiver, prev and next, and the pause and stop menu entries act on the service
	 * only when this holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; a device reporting PHONE_TYPE_NONE,
	 * such as one with no phone radio, does not. This gates the ringtone menu entry and the
	 * ringtone type in setAsRingtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument. Back
	 * or a tap outside the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Tints the shuffle button. SHUFFLE takes activeColor and keeps the current drawable;
	 * SEQUENTIAL and any other value reset the drawable and take inactiveColor. Nothing happens if
	 * the layout has no such button.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			int tintColor;

			switch(shuffleMode) {
				case SHUFFLE:
					tintColor = this.activeColor;
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = this.inactiveColor;
					break;
				default:
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies a shuffle mode to both the shown playlist and the service's. The service's list is
	 * reshuffled only when hasSameOrder reports that it does not share order with the shown
	 * one, so a shared order is shuffled only once. commit() persists the mode synchronously.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String statusMessage) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				// With no shown playlist the condition is true, so the service's list is shuffled
				// on its own.
				if(this.playlist != null?!servicePlaylist.hasSameOrder(this.playlist):true) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences appPreferences = this.getAppPreferences();
		if(appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(statusMessage != null && statusMessage.length() > 0) {
			this.showToast(statusMessage);
		}

	}

	/**
	 * Tints the repeat button and picks its icon. ALL_TRACKS and ONE_TRACK use activeColor, with
	 * ONE_TRACK getting the repeat-one icon; OFF or any other value uses inactiveColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			int tintColor;

			switch(repeatMode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This filter is replaced by the SRC_IN activeColor filter set after the
					// switch, so the final tint for ALL_TRACKS is activeColor.
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					tintColor = this.activeColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = this.activeColor;
					break;
				case OFF:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = this.inactiveColor;
					break;
				default:
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies a repeat mode to the service and the shown playlist, updates the button, stores the
	 * mode's name under "REPEAT_MODE" and shows the message when it is non-empty. Unlike shuffle,
	 * nothing is reordered.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences appPreferences = this.getAppPreferences();
		if(appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(statusMessage != null && statusMessage.length() > 0) {
			this.showToast(statusMessage);
		}

	}

	/**
	 * Keeps one Toast and changes its text, so quick repeated taps update a single toast rather
	 * than queueing a new one each time. Empty or null messages show nothing.
	 */
	private void showToast(String statusMessage) {
		if(statusMessage != null && statusMessage.length() > 0) {
			if(this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.statusToast != null) {
				this.statusToast.setText(statusMessage);
				this.statusToast.show();
			}
		}

	}

	/**
	 * True only with a bound cache service and a non-empty cache file path that exists on disk.
	 */
	private boolean isAudioFileCached(String rawUri) {
		return this.audioCacheService != null && rawUri != null && rawUri.length() > 0 && (new File(rawUri)).exists();
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls. An argument of -1 means no color
	 * was given: activeColor then comes from the primary text color of the toolbar_theme
	 * attribute, or keeps its previous value when that attribute is missing. inactiveColor starts
	 * equal to activeColor and, when the attribute is present, becomes the theme's secondary text
	 * color. Playback buttons, title and times get activeColor; shuffle and repeat start with
	 * inactiveColor until their indicator methods run.
	 */
	private void applyToolbarTheme(int actionBarColor) {
		if(actionBarColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeAttr != 0) {
				actionBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
				this.activeColor = actionBarColor;
			}
		} else {
			this.activeColor = actionBarColor;
		}

		this.inactiveColor = this.activeColor;
		int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeAttr != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr), this.activeColor);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

		TextView timeView = (TextView)this.findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(this.activeColor);
		}

		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}

	}

	/**
	 * Settings.System.canWrite exists from API 23. Earlier releases grant writing settings at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * First step of the set-as chain when writing system settings is not yet allowed. OK opens the
	 * system screen for this package with request code 50, whose result comes back to
	 * onActivityResult. Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. If the
	 * service plays a playlist other than the one shown, and the new one is not the same
	 * playlist either, the service is left untouched. Otherwise the playing track is looked up
	 * in the new list in three steps: the old index when the item there still matches, then
	 * indexOf on the item, then the uri. An index that is not valid in the new list leaves that
	 * list's current index as it was.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				// When the service's playlist equals the shown one, the track lookup below is
				// skipped and only the player state is carried over.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int curTrackIndex = servicePlaylist.getCurrentIndex();
					int serviceTrackIndex;
					if (newPlaylist.isValidIndex(curTrackIndex) && AudioItem.areSame(newPlaylist.getItem(curTrackIndex), this.audioService.getCurrentItem())) {
						serviceTrackIndex = curTrackIndex;
					} else {
						AudioItem curTrack = this.audioService.getCurrentItem();
						if (curTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(curTrack);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(curTrack.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// Copied so that the new list reports the same player state as the service.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			// startIndex restarts at 0 whenever the service receives a playlist here.
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Shows pause and hides play only while the service is playing the shown playlist. If the
	 * service is playing a different list, play stays visible so this list can be started. The
	 * buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean makePlay = isPlaying && this.isPlayingCurrentPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setVisibility(makePlay ? View.GONE : View.VISIBLE);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setVisibility(makePlay ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * False for a null URL or for one equal to lastBadHtml, the last stream whose status page
	 * could not be used.
	 */
	private boolean isNewHtml(String src) {
		return src != null && !src.equals(this.lastBadHtml);
	}

	/**
	 * Handles the playback service binding. On connection the service comes from the binder's
	 * serviceRef, the controls are refreshed, and a paused track on this list starts the time
	 * blink. Then the shown list and the service's list are joined, and any pending autoplay
	 * request is served once.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			Audio468223.this.audioService = (AudioService)serviceBinder.serviceRef.get();
			Audio468223.this.serviceBound = true;
			Audio468223.this.updateControls();
			if(Audio468223.this.audioService != null && Audio468223.this.isPlayingCurrentPlaylist() && Audio468223.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio468223.this.startBlinking();
			}

			if(Audio468223.this.playlist != null && Audio468223.this.audioService != null) {
				Playlist servicePlaylist = Audio468223.this.audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the shown playlist.
				// Otherwise, when both are the same playlist, the shown list is replaced by the
				// service's object so both share one Playlist instance, including its current
				// index, and the adapter is pointed at it.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Audio468223.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio468223.this.playlist = servicePlaylist;
						Audio468223.this.audioService.startIndex = 0;
						Audio468223.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio468223.this.recyclerView.getAdapter();
						if(playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio468223.this.audioService.setPlaylist(Audio468223.this.playlist);
					Audio468223.this.audioService.startIndex = 0;
					Audio468223.this.audioService.setAutoPlay(false);
				}

				// Playback may start only when the service is stopped, or paused on a different
				// playlist. A track already playing or paused on this list is left alone.
				boolean canAutoPlay = Audio468223.this.audioService.isStopped() ||
					(Audio468223.this.audioService.isPaused() && !Audio468223.this.playlist.isSamePlaylist(Audio468223.this.audioService.getPlaylist()));
				// An explicit autoPlayTrack takes priority over autoPlayOnStart. Both flags are
				// cleared whether or not playback started, so a later reconnection does not replay
				// the request.
				if(Audio468223.this.autoPlayTrack >= 0) {
					if(canAutoPlay) {
						Audio468223.this.playTrack(Audio468223.this.autoPlayTrack);
					}
					Audio468223.this.autoPlayTrack = -1;
					Audio468223.this.autoPlayOnStart = false;
				} else if(Audio468223.this.autoPlayOnStart) {
					if(canAutoPlay) {
						Audio468223.this.playTrack(0);
					}
					Audio468223.this.autoPlayOnStart = false;
				}
			}

			Audio468223.this.updateShuffleIndicator(Audio468223.this.getShuffleMode());
			Audio468223.this.updateRepeatIndicator(Audio468223.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio468223.this.serviceBound = false;
		}
	};
	/**
	 * Cache service binding. On connection the shared cache file "audio_cache.dat" is selected,
	 * mergeAndDelete is called with this activity's own cache file name, and a cache pass starts.
	 * Disconnection clears the bound flag and pendingCallback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			Audio468223.this.audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			Audio468223.this.cacheServiceBound = true;
			Audio468223.this.audioCacheService.selectCache("audio_cache.dat");
			Audio468223.this.audioCacheService.mergeAndDelete("Audio468223_cache.dat");
			Audio468223.this.startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio468223.this.cacheServiceBound = false;
			Audio468223.this.pendingCallback = null;
		}
	};
	/**
	 * Each tick flips the current-time text between visible and invisible, which makes it blink
	 * while playback is paused. startBlinking and stopBlinking drive it, and onStop stops it.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(Audio468223.this.currentTimeView != null) {
				if(Audio468223.this.timeTextVisible) {
					Audio468223.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio468223.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio468223.this.timeTextVisible = !Audio468223.this.timeTextVisible;
			}

		}
	});
	/**
	 * Progress tick: sets the seek bar and current time from the service position. It posts itself
	 * again after 1000 ms through the seek bar only while playing, so the loop ends on pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Audio468223.this.audioService != null) {
				if (Audio468223.this.seekBar != null) {
					String currentTimeText;
					int position = Audio468223.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio468223.this.seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else {
						Audio468223.this.seekBar.setProgress(position);
						currentTimeText = "0:00";
					}
					Audio468223.this.setCurrentTimeText(currentTimeText);

					if (Audio468223.this.audioService.isPlaying()) {
						Audio468223.this.seekBar.postDelayed(Audio468223.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setAsWithPermissionCheck(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.pause:
					if(this.audioService != null) {
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case R.id.play:
					if(this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startIndex = 0;
						Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						// Without a playlist, play asks for index 0.
						int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
						serviceIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
						this.startService(serviceIntent);
						this.getAnalyticsEvent();
						this.getActivityTitleForAnalytics();
					}
					break;
				case R.id.prev:
					if(this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
						if(playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.stop:
					if(this.audioService != null) {
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case R.id.next:
					if(this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
						if(playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_repeat:
					// Each tap cycles ALL_TRACKS to OFF, OFF to ONE_TRACK and ONE_TRACK to
					// ALL_TRACKS, with a toast naming the new mode.
					RepeatMode repeatMode = this.getRepeatMode();

					switch(repeatMode) {
						case ALL_TRACKS:
							this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
						case OFF:
							this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
					}
					break;
				case R.id.indicator_shuffle:
					ShuffleMode shuffleMode = this.getShuffleMode();

					if(shuffleMode == ShuffleMode.SEQUENTIAL) {
						this.setPlaylistMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setPlaylistMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && this.hasTelephony()) {
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}

			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				menu.add(CACHE_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(CACHE_DOWNLOAD_NO_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_download);
				menu.add(CACHE_CANCEL_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(CACHE_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_play);
				menu.add(CACHE_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
				menu.add(CACHE_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
				menu.add(CACHE_RESUME_GROUP_ID, position, 0, R.string.audio_context_menu_restart);
				menu.add(CACHE_CLEAR_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if(position >= 0) {
			this.playTrack(position);
			this.getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio468223_activity_title);

		ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id given in its own layout file.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsInflated = musicControlsStub.inflate();

			if (musicControlsInflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if(fallbackTitleResId == -1) {
			fallbackTitleResId = AppUtils.getAppNameResId(this);
		}

		// True when the saved state held an item whose track info was still being fetched.
		boolean hadDownloading = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingTrackInfoItem != null) {
				hadDownloading = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean launchedFromNotification = false;
		Intent intent = this.getIntent();
		if(intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayOnStart = savedInstanceState == null && !hadDownloading && !launchedFromNotification;
		// While the manager is not already loading or expanding, an expandable playlist is
		// requested from the manager, and a fixed one is built right here from the resource arrays
		// and shown. If the manager is busy, its later broadcast delivers the list; here only the
		// flags are set on a fresh start, and the spinner is shown while it expands.
		if(!Audio468223_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio468223_track_types, R.array.Audio468223_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// Reload regardless of age while track info is being shown or fetched
				this.loadPlaylistIfStale(this.showingTrackInfo || hadDownloading ? 0L : AlarmManager.INTERVAL_DAY);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Audio468223/playlist_8";

				// Tracks come from four parallel resource arrays: files, titles, descriptions and
				// types.
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio468223_track_files,
						R.array.Audio468223_track_titles,
						R.array.Audio468223_track_descriptions,
						R.array.Audio468223_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				// The id is the activity class name, the same one expandPlaylist sets, so lists
				// built either way carry the same id.
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		} else {
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio468223_track_types, R.array.Audio468223_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Audio468223_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View contentAdLayoutView = this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, (LinearLayout)contentAdLayoutView);

		WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyToolbarTheme(-1);
	}

	/**
	 * Preferences file shared by the shuffle and repeat settings, opened with mode 0
	 * (MODE_PRIVATE).
	 */
	private SharedPreferences getAppPreferences() {
		Context context = this;
		return context.getSharedPreferences("com.pelvitix.mcbruninhooffline.AudioActivity", 0);
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF. A stored name that matches no
	 * RepeatMode constant makes valueOf throw IllegalArgumentException. Null is returned only when
	 * no preferences object is available.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences appPreferences = this.getAppPreferences();
		if(appPreferences != null) {
			repeatMode = RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return repeatMode;
	}
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences appPreferences = this.getAppPreferences();
		if(appPreferences != null) {
			shuffleMode = ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * The stored setting comes first. The playlist, then the service, then SEQUENTIAL are
	 * consulted only when loadShuffleMode returns null, which happens when no preferences object
	 * is available.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = this.loadShuffleMode();
		if(shuffleMode == null) {
			if(this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	/**
	 * Same lookup order as getShuffleMode, ending at OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = this.loadRepeatMode();
		if (repeatMode == null) {
			if(this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Creates the PlaylistAdapter on first use, or points the existing one at the current
	 * playlist, then restores the saved scroll position. With both service and playlist present, a
	 * pending autoPlayTrack or autoPlayOnStart is served once. For example, autoPlayTrack 3 with
	 * the service stopped plays track 3, and then both flags are cleared whether or not playback
	 * started.
	 */
	private void refreshAdapter() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio468223));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();

		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on another playlist.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else if(this.autoPlayOnStart) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
					this.playTrack(0);
				}
			} else {
				return;
			}

			this.autoPlayOnStart = false;
		}

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View contentAdLayoutView = this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, (LinearLayout)contentAdLayoutView);
	}

	/**
	 * getPreferences(0) opens this activity's private preferences. The saved first visible row,
	 * default 0, is scrolled into view.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPrefs = this.getPreferences(0);
		if(sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state name and current index. It runs in onPause and before a refresh.
	 */
	private void saveListPosition() {
		if(this.layoutManager != null) {
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences sharedPrefs = this.getPreferences(0);
			if(sharedPrefs != null) {
				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				if(sharedPrefsEditor != null) {
					sharedPrefsEditor.putInt("listIndex", pos);

					if(this.playlist != null) {
						sharedPrefsEditor.putString("playerState", this.playlist.playerState.name());
						sharedPrefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					sharedPrefsEditor.commit();
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Kept so that onPrepareDialog can fill it and onSaveInstanceState can read its
				// scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								// Cleared on OK and on cancel, so a recreated activity does not
								// reopen the dialog.
								Audio468223.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								Audio468223.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes dialog 3,
						// so the next showDialog(3) builds a fresh dialog and starts a new fetch
						// in onPrepareDialog.
						if (Audio468223.this.trackInfoLoader != null) {
							Audio468223.this.trackInfoLoader.cancel(true);
							Audio468223.this.trackInfoLoader = null;
							Audio468223.this.pendingTrackInfoItem = null;
							Audio468223.this.removeDialog(3);
						}

					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio468223.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Chooses how to fetch. Live streams use StreamInfoTask unless their URL already
			// failed, assets read tags from the packaged file, and other items use RemoteInfoTask
			// on the URI. With no pending item, the progress dialog is simply removed.
			final AudioItem trackItem = this.pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (this.isNewHtml(trackItem.uri)) {
						this.pendingTrackInfoItem = trackItem;
						StreamInfoTask.AudioLoadListener shoutcastListener = new StreamInfoTask.AudioLoadListener() {
							@Override
							public void onMetadataLoaded(TrackMetadata info) {
								Audio468223.this.showTrackInfo(trackItem, info);
							}

							@Override
							public void onLoadError(String url, int errorCode) {
								// A server without a usable status page is not asked again.
								if (errorCode == StreamInfoTask.ERROR_NO_INFO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_FORMAT) {
									Audio468223.this.lastBadHtml = url;
								}
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						this.trackInfoLoader = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.uri});
						return;
					}

					// A stream whose status page failed before is shown at once with empty
					// metadata, giving the title and description only.
					this.showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}

				this.pendingTrackInfoItem = trackItem;
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfoLoaded(TrackInfo info) {
						// A null result keeps the item's own title and leaves album, artist and
						// year empty. An empty title from the tags also falls back to the item
						// title.
						final String title = info != null ? info.title : null;
						final String album = info != null ? info.album : "";
						final String artist = info != null ? info.artist : "";
						final String year = info != null ? info.year : "";
						Audio468223.this.trackInfoLoader = null;
						Audio468223.this.pendingTrackInfoItem = null;
						if (Audio468223.this.uiHandler != null) {
							Audio468223.this.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio468223.this.removeDialog(3);
									Audio468223.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
									Audio468223.this.trackInfoAlbum = album;
									Audio468223.this.trackInfoArtist = artist;
									Audio468223.this.trackInfoYear = year;
									Audio468223.this.trackInfoShoutcast = "";
									Audio468223.this.trackInfoDescription = trackItem.description;
									Audio468223.this.trackInfoScrollY = 0;
									Audio468223.this.showingTrackInfo = true;
									Audio468223.this.showDialog(2);
								}
							});
						}
					}
				};
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					this.trackInfoLoader = assetTask;
					try {
						String uri = trackItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : "Audio468223/playlist_8";
						// Asset path example: folder "Audio468223/playlist_8" and uri "a.mp3" give
						// "Audio468223/playlist_8/a.mp3". A null or empty folder leaves the uri as
						// it is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws for an asset stored compressed. That IOException lands in
						// the catch, which shows the dialog with the item's own fields.
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoLoader = null;
						this.pendingTrackInfoItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Audio468223.this.removeDialog(3);
									Audio468223.this.updateTrackInfoFields(trackItem, null);
									Audio468223.this.trackInfoScrollY = 0;
									Audio468223.this.showingTrackInfo = true;
									Audio468223.this.showDialog(2);
								}
							});
						}
						return;
					}
				}

				// Items that are neither assets nor live streams read their tags from the URI.
				RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
				this.trackInfoLoader = urlTask;
				urlTask.execute(new String[]{trackItem.uri});
				return;
			}

			if (this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Audio468223.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the feature keyed "material" is enabled.
		return navigationHelper.isEnabled(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int selectedActionBarColor) {
		if(actionBarColor != -1) {
			this.toolbarColor = actionBarColor;
			LinearLayout musicControlGroup = (LinearLayout)this.findViewById(R.id.music_controls);
			if(musicControlGroup != null) {
				musicControlGroup.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyToolbarTheme(selectedActionBarColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio468223_activity_title);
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
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(this.optionsShareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.progressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				this.getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String track = this.audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if(track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, track);
					}

					AudioItem streamTrack = this.audioService.getCurrentItem();
					if(streamTrack != null && streamTrack.isRemote()) {
						if(text.length() > 0) {
							text = text + " ";
						}

						text = text + streamTrack.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.getNowPlayingText(this.playlist.getCurrentItem());
				}

				if(text.length() == 0) {
					text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTitleResId));
				}

				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * Context-menu group ids. RINGTONE, NOTIFICATION and ALARM also serve as the storage
	 * permission request codes. CACHE_PLAY_FRONT_GROUP_ID is handled the same way as
	 * CACHE_PLAY_GROUP_ID.
	 */
	public static final int TRACK_INFO_GROUP_ID = 6;
	public static final int RINGTONE_GROUP_ID = 1;
	public static final int NOTIFICATION_GROUP_ID = 2;
	public static final int ALARM_GROUP_ID = 3;
	public static final int SHARE_GROUP_ID = 4;
	public static final int CACHE_DOWNLOAD_GROUP_ID = 11;
	public static final int CACHE_DOWNLOAD_NO_PLAY_GROUP_ID = 12;
	public static final int CACHE_PLAY_GROUP_ID = 14;
	public static final int CACHE_PLAY_FRONT_GROUP_ID = 15;
	public static final int CACHE_CANCEL_GROUP_ID = 13;
	public static final int CACHE_CLEAR_GROUP_ID = 19;
	public static final int CACHE_STOP_GROUP_ID = 17;
	public static final int CACHE_PAUSE_GROUP_ID = 16;
	public static final int CACHE_RESUME_GROUP_ID = 18;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int rowId = item.getItemId();
		if(rowId == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		} else {
			switch(item.getGroupId()) {
				case TRACK_INFO_GROUP_ID: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(rowId);
						if (audioItem != null) {
							// Stored before showDialog(3) because onPrepareDialog reads it to
							// start the fetch.
							this.pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case RINGTONE_GROUP_ID:
					if (ringtoneMenuEnabled) {
						// Set-as chain: writing settings comes first. Once that is allowed,
						// setAsWithPermissionCheck handles the storage permission, and only then
						// does setAsRingtone start SetRingtoneService.
						if (canWriteSettings()) {
							setAsWithPermissionCheck(RINGTONE_GROUP_ID, rowId);
						} else {
							requestWriteSettingsPermission(RINGTONE_GROUP_ID, rowId);
						}
					}
					break;
				case NOTIFICATION_GROUP_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsWithPermissionCheck(NOTIFICATION_GROUP_ID, rowId);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_GROUP_ID, rowId);
						}
					}
					break;
				case ALARM_GROUP_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsWithPermissionCheck(ALARM_GROUP_ID, rowId);
						} else {
							requestWriteSettingsPermission(ALARM_GROUP_ID, rowId);
						}
					}
					break;
				case SHARE_GROUP_ID:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(rowId);
							if (audioItem != null) {
								String text = this.getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackTitleResId));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
				case CACHE_DOWNLOAD_GROUP_ID: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(rowId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// A fresh request code from IdGenerator keeps this PendingIntent from
							// matching and reusing an earlier one, since PendingIntent identity
							// includes the request code.
							int downloadRequestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String trackTitle = audioItem.title;
							// The play request travels inside a PendingIntent given to the cache
							// service as its autoplay intent. It names the row, player type 0, the
							// playlist id, the manager's action prefix and the title when present,
							// plus a PendingIntent that loads the saved playlist file.
							Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", rowId);
							playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio468223_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", trackTitle);
							}

							Intent listIntent = Audio468223_PlaylistManager.createLoadIntent(this, "Audio468223_playlist.json");
							playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly. Otherwise the service
								// is started with a DOWNLOAD intent carrying the same URI, the
								// autoplay flag and the play intent.
								if (this.audioCacheService != null) {
									this.audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT", playPendingIntent);
									this.startService(cacheIntent);
								}

								this.getAnalyticsEvent();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case CACHE_DOWNLOAD_NO_PLAY_GROUP_ID: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(rowId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Same two routes as above, without autoplay.
							if (this.audioCacheService == null) {
								Intent cacheIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
								this.startService(cacheIntent);
							} else {
								this.audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				}
				case CACHE_CLEAR_GROUP_ID:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(rowId);

						if (audioItem != null) {
							// Deletes the cached copy, by a direct call when the service is bound
							// or by a DELETE intent otherwise.
							if (this.audioCacheService == null) {
								Intent deleteIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							} else {
								this.audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				case CACHE_PLAY_GROUP_ID:
				case CACHE_PLAY_FRONT_GROUP_ID:
					this.playTrack(rowId);
					this.getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
					break;
				case CACHE_CANCEL_GROUP_ID:
					// Cancelling needs a bound cache service; otherwise nothing is sent.
					if(this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(rowId);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CACHE_PAUSE_GROUP_ID: {
					// Pause and stop act only when this row is the current track of the playlist
					// the service is playing. startIndex and autoplay are reset before the intent
					// is sent.
					boolean isCurrent = false;
					if (this.audioService != null && this.playlist != null) {
						isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowId);
					}

					if (isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent playPauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(playPauseIntent);
					}
					break;
				}
				case CACHE_STOP_GROUP_ID: {
					boolean isCurrent = false;
					if (this.audioService != null && this.playlist != null) {
						isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowId);
					}

					if (isCurrent) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
					break;
				}
				case CACHE_RESUME_GROUP_ID: {
					// Restart: for the current track the service seeks to 0 and the cached
					// progress is reset. For any other row only the cached progress is reset, and
					// only when the cache service is bound. The rows are redrawn when either of
					// these happened.
					if (this.audioService != null && this.playlist != null) {
						boolean refreshMaybe = false;
						boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowId);

						if (isCurrent) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist.getUri(rowId), 0);
							}

							refreshMaybe = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(rowId), 0);
							refreshMaybe = true;
						}

						if (refreshMaybe) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if(shuffleMenuItem != null) {
			subMenu = shuffleMenuItem.getSubMenu();
			if(subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if(subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null) {
			subMenu = repeatModeItem.getSubMenu();
			if(subMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int repeatResId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;
					default:
				}

				MenuItem modeMenuItem = subMenu.findItem(repeatResId);
				if(modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_GROUP_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and current track each time the activity leaves the
		// foreground.
		this.saveListPosition();

		this.retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Context context = this;
		if(this.playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio468223_PlaylistManager.readStatus(context);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(AlarmManager.INTERVAL_DAY);
			}

		}
	}

	/**
	 * Puts a spinner on the refresh item when it exists. Otherwise progressWhenReady records the
	 * request, so onCreateOptionsMenu can show the spinner once the menu is built.
	 */
	private void showRefreshProgress() {
		boolean needProgress;
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			needProgress = false;
		} else {
			needProgress = true;
		}

		this.progressWhenReady = needProgress;
	}

	/**
	 * Clears the spinner and any pending spinner request.
	 */
	private void hideRefreshProgress() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Stores a playlist with no tracks added, carrying this screen's folder, modes and id, as the
	 * manager's current playlist. It then asks the manager to expand the resource arrays into it
	 * and save the result to the playlist file. The spinner stays until a PLAYLIST_EXPANDED
	 * broadcast, or an ERROR with ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Context context = this;
		Intent intent2 = new Intent("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.EXPAND", null, context.getApplicationContext(), Audio468223_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(context);

		playlistBuilder.folder = "Audio468223/playlist_8";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.id = this.getClass().getName();

		Audio468223_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent2.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468223_track_files);
		intent2.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468223_track_titles);
		intent2.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468223_track_descriptions);
		intent2.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468223_track_types);
		intent2.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468223_playlist.json");
		intent2.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent2);
		this.showRefreshProgress();
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!this.cacheServiceBound) {
			// Holds bindService's return value, so a failed bind leaves it false and the next
			// onStart tries again.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}

		this.updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio468223_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.playlistCacheTask != null) {
			this.playlistCacheTask.cancel(true);
			this.playlistCacheTask = null;
		}

		if(this.blinkHandler != null) {
			this.blinkHandler.stop();
		}

		if(this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if(this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if(this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		if(this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Zeroes the seek bar and the current time; used when playback stops.
	 */
	private void resetSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and compared with the
	 * no_track string elsewhere.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the shown list's current index, then plays only if the adapter has an item at that
	 * index and a service reference exists. The shown playlist is handed to the service, with the
	 * index in the play intent. trackTitleView is dropped so updateControls sets the title again;
	 * if the service is not bound, it is bound with the play intent.
	 */
	private void playTrack(int trackIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

		AudioItem trackAudioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if(trackAudioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);

			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);

			this.trackTitleView = null;
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateControls();
			}
		}

	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks, in order, for mounted storage, a playlist, a valid row, an item that is not a live
	 * stream, and telephony when the type is a ringtone, with a toast for each failure. When all
	 * checks pass, the item, the playlist folder and the type go to SetRingtoneService, whose
	 * outcome arrives as a local broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if(isStorageMounted()) {
			if(this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					} else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setRingtoneIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}

	}

	/**
	 * Places the shown playlist in the manager's static slot before sending SAVE with the playlist
	 * file name.
	 */
	private void savePlaylist() {
		Context context = this;
		Intent intent2 = new Intent("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.action.SAVE", null, context, Audio468223_PlaylistManager.class);
		intent2.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468223_playlist.json");
		Audio468223_PlaylistManager.setCurrentPlaylist(this.playlist);
		context.startService(intent2);
	}

	/**
	 * Re-reads the seek bar view on every call. When the service is playing the shown list, the
	 * bar is enabled and, once prepared, takes the duration as its maximum and shows the current
	 * position and both times; the progress tick starts if playing, and the title is refreshed
	 * when none is shown. Otherwise the bar and times reset to "0:00", the title shows no_track,
	 * blinking stops and the rows are redrawn.
	 */
	private void updateControls() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());

					if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String currentTimeText;
					if(position != -1) {
						this.seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					this.setCurrentTimeText(currentTimeText);

					int duration = this.audioService.getDuration();
					String currentTotalTimeText;
					if(duration != -1) {
						currentTotalTimeText = TimeFormatter.format(duration);
					} else {
						currentTotalTimeText = "0:00";
					}

					this.setTotalTimeText(currentTotalTimeText);
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this list is playing;
						// programmatic setProgress calls arrive with fromUser false.
						if(fromUser && Audio468223.this.audioService != null) {
							if(Audio468223.this.isPlayingCurrentPlaylist()) {
								Audio468223.this.audioService.seekTo(progress);
							}

							Audio468223.this.setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private void startBlinking() {
		if(this.blinkHandler != null) {
			this.blinkHandler.start();
		}
	}

	/**
	 * Needs the time view. After stopping, the view is made visible so a blink does not leave it
	 * hidden.
	 */
	private void stopBlinking() {
		if(this.blinkHandler != null && this.currentTimeView != null) {
			this.blinkHandler.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Starts a cache pass once both the playlist and the cache service are there.
	 */
	private void startCacheSync() {
		if(this.audioCacheService != null && this.playlist != null) {
			// An earlier pass is cancelled so only the newest one reports; doInBackground checks
			// isCancelled between rows.
			if(this.playlistCacheTask != null) {
				this.playlistCacheTask.cancel(true);
			}

			this.playlistCacheTask = new PlaylistCacheTask();
			this.playlistCacheTask.activity = this;
			this.playlistCacheTask.execute();
		}
	}

	/**
	 * Reconciles cache records with the files on disk and, when the service is bound, with
	 * playback state. It runs on a background thread reading the activity's fields, and returns a
	 * Boolean telling onPostExecute whether to redraw the rows.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio468223 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist myPlaylist = this.activity.playlist;
			boolean anyChanged = false;

			if (myPlaylist != null && this.activity.audioCacheService != null) {
				// Taken once per pass: whether cached files may be used, and whether queued
				// downloads may start.
				boolean keepCached = NetworkState.isCacheAvailable();
				boolean keepQueued = NetworkState.isDownloadAllowed();
				int count;
				int ix;

				if (this.activity.audioService != null) {
					AudioItem streamTrack;
					AudioItem audioItem;
					boolean banked;
					boolean isCurrent;
					String rawUri;
					CacheItem cacheItem;

					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is compared instead, and the
					// current-track block below is skipped.
					streamTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					count = this.activity.playlist.size();
					anyChanged = false;

					for (ix = 0; ix < count && !this.isCancelled(); ++ix) {
						audioItem = this.activity.playlist.getItem(ix);
						if (audioItem != null) {
							rawUri = audioItem.uri;
							isCurrent = audioItem.isSameTrack(streamTrack);
							if (this.activity.audioCacheService.isTracked(rawUri)) {
								cacheItem = this.activity.audioCacheService.getItem(rawUri);
								// A row marked downloaded whose file is missing, or whose cache
								// may not be used, loses the mark. A row in state DOWNLOADED
								// without the mark gains it when the file exists, and is reset to
								// NONE otherwise.
								if (cacheItem.downloaded) {
									if (keepCached && this.activity.isAudioFileCached(cacheItem.fileName)) {
										banked = true;
									} else {
										banked = false;
									}

									if (!banked) {
										this.activity.audioCacheService.setDownloaded(rawUri, false);
										anyChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && this.activity.isAudioFileCached(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(rawUri, true);
									} else {
										this.activity.audioCacheService.setItemState(rawUri, CacheItem.CacheState.NONE);
									}

									anyChanged = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued rows restart their download when downloads are allowed. A
								// row left PLAYING or STREAMING that is not the current track is
								// set to STOPPED.
								if (keepQueued && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable()) {
										if (!audioItem.type.isLiveStream()) {
											this.activity.audioCacheService.download(audioItem.uri);
										}
									}
								} else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrent) {
										this.activity.audioCacheService.setItemState(rawUri, CacheItem.CacheState.STOPPED);
										anyChanged = true;
									}
								}
							}

							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change when stopped.
							if (isCurrentPlaylist && isCurrent) {
								CacheItem.CacheState cacheItemState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheItemState = CacheItem.CacheState.STREAMING;
									} else {
										cacheItemState = CacheItem.CacheState.PLAYING;
									}

									this.activity.audioCacheService.setItemState(rawUri, cacheItemState);
									anyChanged = true;
								} else if (this.activity.audioService.isPaused()) {
									cacheItemState = CacheItem.CacheState.PAUSED;
									this.activity.audioCacheService.setItemState(rawUri, cacheItemState);
									anyChanged = true;
								}
							}
						}
					}

				} else {

					// Without the playback service, only the file checks run.
					count = this.activity.playlist.size();
					anyChanged = false;

					for (ix = 0; ix < count && !this.isCancelled(); ++ix) {
						AudioItem audioItem = this.activity.playlist.getItem(ix);
						if (audioItem != null) {
							String rawUri = audioItem.uri;
							if (this.activity.audioCacheService.isTracked(rawUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(rawUri);
								if (cacheItem.downloaded) {
									if (!keepCached || !this.activity.isAudioFileCached(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(rawUri, false);
										anyChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && this.activity.isAudioFileCached(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(rawUri, true);
									} else {
										this.activity.audioCacheService.setItemState(rawUri, CacheItem.CacheState.NONE);
									}

									anyChanged = true;
								}
							}
						}
					}

				}
			}

			return anyChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled pass or an unchanged result leaves the rows alone.
			Boolean shouldUpdate = (Boolean)result;
			if(!this.isCancelled() && shouldUpdate && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts, ignoring all of them unless the service is playing the shown
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// The receiver's onReceive method is called when Audio
		// Service sends messages to report events

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio468223.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action)) {
				// Playback state changed
				String stateName = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
				int playerType = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
				// A state name that matches no PlaybackState constant makes valueOf throw.
				AudioService.PlaybackState networkState = AudioService.PlaybackState.valueOf(stateName);
				switch (networkState) {
					// Preparing shows the pause button and zeroes the time, Paused starts the
					// blink, Stopped zeroes the bar and clears a real title, and Playing refreshes
					// all controls. The rows are redrawn after each state change.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeText);
				}

			} else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real title arriving while stopped is blanked if
				// a real title is already showing.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			} else if ("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action)) {
				// An error message replaces the title.
				String errorMessage = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED replace the shown list with the
	 * manager's current playlist and push it to the adapter, the cache pass and the service.
	 * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// The receiver's onReceive method is called when Playlist
		// Manager sends messages to report events

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist latestPlaylist;
			String action = intent.getAction();
			if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the shown playlist is replaced, so it tells whether the
				// service had no list or was playing the old shown one.
				boolean isCurrent = Audio468223.this.audioService != null && (Audio468223.this.audioService.getPlaylist() == null || Audio468223.this.audioService.getPlaylist().isSamePlaylist(Audio468223.this.playlist));
				RepeatMode repeatMode = Audio468223.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio468223.this.getShuffleMode();
				latestPlaylist = Audio468223_PlaylistManager.getCurrentPlaylist();
				if (latestPlaylist != null) {
					Audio468223.this.playlist = latestPlaylist;
					// The stored modes override whatever modes the new list carries.
					Audio468223.this.playlist.repeatMode = repeatMode;
					Audio468223.this.playlist.shuffleMode = shuffleMode;
					Audio468223.this.applyPlaylist(Audio468223.this.playlist);
					Audio468223.this.refreshAdapter();
					Audio468223.this.startCacheSync();
					Audio468223.this.updateShuffleIndicator(Audio468223.this.getShuffleMode());
					Audio468223.this.updateRepeatIndicator(Audio468223.this.getRepeatMode());
					// The loaded list is saved again through the manager.
					Audio468223.this.savePlaylist();
					if (isCurrent) {
						Audio468223.this.audioService.setPlaylist(Audio468223.this.playlist);
						Audio468223.this.audioService.startIndex = 0;
					}
					Audio468223.this.updateControls();
					if (Audio468223.this.audioService != null && Audio468223.this.isPlayingCurrentPlaylist() && Audio468223.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio468223.this.startBlinking();
					}
				}
			} else if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio468223.this.expandPlaylist();
			} else if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrent = Audio468223.this.audioService != null && (Audio468223.this.audioService.getPlaylist() == null || Audio468223.this.audioService.getPlaylist().isSamePlaylist(Audio468223.this.playlist));
				RepeatMode repeatMode = Audio468223.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio468223.this.getShuffleMode();
				latestPlaylist = Audio468223_PlaylistManager.getCurrentPlaylist();
				if (latestPlaylist != null) {
					Audio468223.this.playlist = latestPlaylist;
					Audio468223.this.playlist.repeatMode = repeatMode;
					Audio468223.this.playlist.shuffleMode = shuffleMode;
					Audio468223.this.applyPlaylist(Audio468223.this.playlist);
					Audio468223.this.refreshAdapter();
					Audio468223.this.startCacheSync();
					Audio468223.this.updateShuffleIndicator(Audio468223.this.getShuffleMode());
					Audio468223.this.updateRepeatIndicator(Audio468223.this.getRepeatMode());
					if (isCurrent) {
						Audio468223.this.audioService.setPlaylist(Audio468223.this.playlist);
						Audio468223.this.audioService.startIndex = 0;
					}
				}

				// Hidden even when the manager returned no playlist.
				Audio468223.this.hideRefreshProgress();
			} else if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelvitix.mcbruninhooffline.Audio468223.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf needs a name that matches a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Audio468223.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
