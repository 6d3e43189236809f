package com.pelvitix.mcbruninhooffline;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as its own click listener for the control bar and as the playlist adapter's row listener,
 * so taps on a row arrive in onItemClick and long-presses arrive in onCreateItemContextMenu.
 */
public class Audio468226 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the finished
   * track-info dialog and 3 is the indeterminate progress dialog whose preparation starts the
   * metadata lookup. The write-settings value is the request code matched in onActivityResult.
   */
  private static final int INFO_DIALOG_ID = 2;
  private static final int UPDATING_TRACK_PROGRESS_ID = 3;
  private static final int WRITE_SETTINGS_ACTIVITY = 50;

  // Pending request types (also used as permission request codes)
  private static final int OPTION_SET_AS_RINGTONE = 1;
  /**
   * These values are both the option passed to setAudioAsSound and the request code handed to
   * requestPermissions, so onRequestPermissionsResult can tell from the code alone which sound
   * type to set.
   */
  private static final int OPTION_SET_AS_NOTIFICATION = 2;
  private static final int OPTION_SET_AS_ALARM = 3;

  // Context menu groups
  private static final int GROUPID_SET_AS_RINGTONE = 1;
  private static final int GROUPID_SET_AS_NOTIFICATION = 2;
  private static final int GROUPID_SET_AS_ALARM = 3;
  private static final int GROUPID_SHARE = 4;
  /**
   * Each context menu entry carries the list position as its item id, so onContextItemSelected
   * uses the group id to pick the action and the item id to pick the row.
   */
  private static final int GROUPID_AUDIO_METADATA = 6;
  /**
   * Groups 11 to 19 act on the download cache and playback of a single row;
   * onCreateItemContextMenu adds them only for cacheable items that are not live streams.
   */
  private static final int GROUPID_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUPID_DOWNLOAD = 12;
  private static final int GROUPID_CANCEL_DOWNLOAD = 13;
  private static final int GROUPID_PLAY = 14;
  private static final int GROUPID_RESUME = 15;
  private static final int GROUPID_PAUSE = 16;
  private static final int GROUPID_STOP = 17;
  private static final int GROUPID_RESET_SAVED_POSITION = 18;
  private static final int GROUPID_DELETE_DOWNLOAD = 19;

  private static boolean showLogs = true;
  /**
   * A single static checker shared by every instance of this screen; isParentReachable asks it
   * whether the "material" feature is enabled.
   */
  private static FeatureChecker featureChecker = new FeatureChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Set in playerConnection.onServiceConnected and cleared in onDestroy. Many methods run before
   * the binding completes, so nearly every use is null-checked.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set when cacheConnection connects. The background CacheSyncTask reads it through its activity
   * reference, and cachedFileExists returns false while it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one sync task is kept: startCacheSync cancels the previous one before it starts a new
   * one, and onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;

  /**
   * Inflated once in onCreateDialog for the info dialog and kept so onPrepareDialog can fill its
   * sections and onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;

  /**
   * The trackInfo fields hold the text of the info dialog. fillTrackInfo writes them,
   * onSaveInstanceState stores them, onCreate restores them and onPrepareDialog displays them.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null only while a metadata lookup is pending. It is saved under "GettingTrackInfo", so a
   * recreated activity knows a lookup was in flight and asks for a max age of 0 when loading.
   */
  AudioItem trackInfoItem;

  /**
   * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and showTrackInfo clears it once results arrive.
   */
  TrackInfoTask infoTask;
  /**
   * hasNewHtml compares a live stream's uri with this value; when they match, onPrepareDialog
   * skips the stream lookup and shows empty metadata at once.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources need expanding through the playlist manager. It decides whether
   * onStop saves, whether onRestart reloads, and which branch onCreate takes.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh launch that did not come from a notification. Whichever of refreshList
   * or onServiceConnected first has both a playlist and a service consumes it and clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * True when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu then shows the spinner once refreshItem is available.
   */
  private boolean progressStarted;
  /**
   * Controls whether onCreateOptionsMenu keeps the refresh item at all. It is set for expandable
   * playlists and survives recreation through instance state.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment the info dialog is shown until OK or cancel dismisses it. Together with
   * the dialog view, it makes onSaveInstanceState capture the scroll offset.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheListener cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not resolved yet; onCreate looks it up once, and the share fallback text uses it for
   * the app name.
   */
  int appLabelId = -1;
  /**
   * -1 in both fields means no request is pending. Type holds OPTION_SET_AS_*, and mode holds the
   * list position of the row the sound request is for, which must survive the settings screen and
   * the permission prompt.
   */
  private int pendingRequestType = -1;
  private int pendingRequestMode = -1;
  /**
   * Refreshed in onStart from PodcastPreferences.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * One toast is reused so that a rapid series of shuffle or repeat messages replaces the visible
   * text instead of queuing several toasts.
   */
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
   * called and is reset in onStop, which stops onStart or playTrack from binding a second time
   * while a connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on every blink tick, so the current-time view alternates between visible and
   * invisible.
   */
  private boolean blinkOn = false;
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Read from the "AutoPlayTrack" intent extra; -1 means none. When set, it takes precedence over
   * autoPlayPending and names the track to start instead of track 0.
   */
  private int autoPlayTrackIndex = -1;

  // Service connections
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service instance comes from the binder's serviceRef; the result is null-checked before
      // any playlist work below.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed before the playlist is reconciled. If the service is busy with
      // another playlist, this leaves the bar in the empty no-track state.
      updateSeekAndControls();
      // Reconnecting to a service paused on this list restarts the blinking time, matching what
      // the Paused broadcast does.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service is already on this playlist, its instance replaces the local one, so
          // the current index and shuffle order match what is playing. The adapter and the cache
          // sync are then pointed at that instance.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
            startCacheSync();
          }
        } else {
          // A service with no playlist, or an empty one, receives this screen's list without
          // playback starting, because auto-play is turned off.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // Auto-play must not interrupt other audio. For example, if the service is paused on a
        // different list, canAutoPlay is true; if it is playing anything, or is paused on this
        // list, it is false.
        boolean canAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // Whether or not playback was allowed, both auto-play requests are cleared here so a later
        // reconnect does not start a track again.
        if (autoPlayTrackIndex >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // The shuffle and repeat indicators are refreshed last, because the playlist field may have
      // just been swapped for the service's instance.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy, so later calls
      // may still reach the old instance.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The shared cache file is selected first, and then the per-screen cache file name is passed
      // to mergeAndDelete; the sync task starts only after both calls return.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio468226_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The listener is dropped together with the binding, so nothing keeps pointing at a
      // disconnected cache service.
      cacheListener = null;
    }
  };

  // Toggles the current time display while paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick inverts the visibility of the current-time view. resetBlink stops the timer and
      // forces the view back to visible, so blinking never leaves the time hidden.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // The updater polls once a second and reposts itself only while playing, so it stops by
      // itself after pause or stop. updateSeekAndControls and the Playing broadcast schedule it
      // again.
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          // -1 means the service has no position to report, and the time text falls back to
          // "0:00".
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          // Run the handler again in a bit
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a row. For example, title "Song", artist "A", no album and year
   * "1999" give "Song (A, 1999)"; title "Song" with only album "B" gives "Song (B)".
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      final String title = item.title;
      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean legitArtist = artist != null && artist.length() > 0;
        final boolean legitAlbum = album != null && album.length() > 0;
        final boolean legitYear = year != null && year.length() > 0;
        nowPlaying = title;
        // Parentheses are added only if at least one of artist, album or year is non-empty, so a
        // bare title is used as it is.
        if (legitArtist || legitAlbum || legitYear) {
          nowPlaying = title + " (";
          if (legitArtist) {
            nowPlaying += artist;
            if (legitAlbum) {
              nowPlaying += ", ";
              nowPlaying += album;
            }
            if (legitYear) {
              nowPlaying += ", ";
              nowPlaying += year;
            }
          } else {
            if (legitAlbum) {
              nowPlaying += album;
              if (legitYear) {
                nowPlaying += ", ";
                nowPlaying += year;
              }
            } else if (legitYear) {
              nowPlaying += year;
            }
          }
          nowPlaying += ")";
        }
        // For remote items the uri follows after a space, for example "Song (A) http-uri", so the
        // shared text includes where the track can be found.
        if (item.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        // Items without a title fall back to the uri alone; an item with neither title nor uri
        // leaves nowPlaying empty.
        final String location = item.uri;
        if (location != null && location.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    // The result is always wrapped in the listening_to format string, even when nowPlaying is
    // empty.
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Second stage of the set-as-sound chain. The request is stored first so the permission prompt,
   * the rationale dialog and onRequestPermissionsResult can finish it later; with storage
   * permission already granted it is carried out at once.
   */
  private void setAudioAsSound(int type, int index) {
    pendingRequestType = type;
    pendingRequestMode = index;
    // Writing the sound needs external-storage write permission, checked here after
    // canWriteSettings has already passed.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When the user has refused before, a confirm dialog explains why. OK asks again, with the
        // pending type as request code; Cancel or dismissing the dialog clears the pending
        // request.
        final String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                // We can request the permission.
                ActivityCompat.requestPermissions(Audio468226.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingRequestMode = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingRequestMode = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(Audio468226.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
      // The early return keeps the pending values for onRequestPermissionsResult, which reads
      // pendingRequestMode to find the row.
      return;
    } else {
      // Each option maps to the RingtoneManager type it sets; for example, OPTION_SET_AS_ALARM
      // with index 4 calls setAsRingtone(4, TYPE_ALARM).
      switch (type) {
        case OPTION_SET_AS_RINGTONE:
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case OPTION_SET_AS_NOTIFICATION:
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case OPTION_SET_AS_ALARM:
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
    }
    // Clear the pending request
    pendingRequestType = -1;
    pendingRequestMode = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON copy no older than maxAgeMillis. The
   * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, which expands the playlist in the second case.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.LOAD", null, this, Audio468226_PlaylistManager.class);
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468226_playlist.json");
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Turns lookup results into dialog text. Only stream metadata adds anything: the song title goes
   * under the item title and a five-line listener and bitrate block goes into the shoutcast
   * section.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcast;
    // TrackMetadata.empty() is compared by reference, so only that exact instance, or null, counts
    // as no metadata.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String linefeed = System.getProperty("line.separator");
      // With a stream song title the dialog title becomes the item title, two line separators and
      // then the song title; otherwise it is the item title alone.
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + linefeed + linefeed + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // A non-zero status selects the online text; the remaining lines show current, unique, peak
      // and maximum listeners and the bitrate.
      shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed
          + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + linefeed
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + linefeed
          + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + linefeed
          + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared on every fill, so onPrepareDialog hides those three
    // sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Callback target of the lookup tasks. The fields are cleared right away, so a recreation from
   * this point on no longer sees a pending lookup, and the dialog work is then moved to the UI
   * thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Done with background task, use ui thread
    infoTask = null;
    trackInfoItem = null;
    if (uiHandler == null) {
      return;
    }
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        // Dismiss the progress dialog
        removeDialog(UPDATING_TRACK_PROGRESS_ID);
        fillTrackInfo(item, metadata);
        // A new result always opens scrolled to the top; only a recreated dialog restores the
        // saved offset.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(INFO_DIALOG_ID);
        hasNewHtml(item.uri);
      }
    });
  }

  /**
   * SEQUENTIAL and unknown modes reset the drawable and dim it to inactiveColor; SHUFFLE only
   * recolors to activeColor and keeps the current drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to both the local list and the service's list, updates the indicator,
   * stores the mode as "PLAYLIST_MODE" for getShuffleMode, and shows the toast if one is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist service = audioService != null ? audioService.getPlaylist() : null;
    if (service != null) {
      service.shuffleMode = shuffleMode;
      // The service list is reshuffled only when its order differs from the local list. When both
      // are the same instance, the local shuffle has already reordered it, and shuffling again is
      // skipped.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !service.hasSameOrder(playlist) : true)) {
        service.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The enum name is stored so loadShuffleMode can read it back with valueOf; commit writes
        // synchronously before the toast appears.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
   * drawable, told apart only by active or inactive color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Updates the service first so the current playback uses the new mode at once, then the local
   * list and the indicator, and stores the mode as "REPEAT_MODE".
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Both buttons share one click listener, so callers switch on the button code; dismissing the
   * dialog by back or an outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // At most one of the two buttons is visible. Pause shows only when the service is playing this
    // playlist, so audio from another list shows the play button.
    final boolean mightBePlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (mightBePlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (mightBePlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Called from the background sync thread. An unbound cache service, or a null or empty file
   * name, counts as no file before the disk is checked.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
  }

  /**
   * A null href counts as not new. Otherwise any uri other than lastBadHtml counts as new; for
   * example, with lastBadHtml null every non-null uri is new.
   */
  private boolean hasNewHtml(String href) {
    return href != null && !href.equals(lastBadHtml);
  }

  /**
   * First stage of the set-as-sound chain on systems that gate writing settings. The callers pass
   * the list position as the second argument, and it is kept in pendingRequestMode until
   * onActivityResult resumes the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingRequestType = requestCode;
    pendingRequestMode = ringtoneType;
    final String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            // The package data URI opens this app's own write-settings page; returning from it
            // arrives in onActivityResult with request code 50.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
            startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestType = -1;
            pendingRequestMode = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingRequestMode = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded list to the player service without losing the track it is
   * on. If the service holds a list that is not the same playlist, the service is left untouched.
   * Both callers assign the playlist field to newPlaylist first, so the equals check compares
   * against the incoming list.
   */
  private void attachPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service holds the same instance, no index needs carrying over; only its state
        // and the reassignment below apply.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service state lets saveListPosition store the real player state for this
        // list.
        newPlaylist.playerState = audioService.getState();
      }
      // The service switches to the new list instance and startIndex is reset, matching the other
      // places that hand over a playlist.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created empty once and then only has its text replaced, so a new message
      // replaces the one on screen.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * -1 means derive the active color from the toolbar theme's primary text color. If the theme has
   * no toolbar_theme attribute, activeColor keeps its earlier value.
   */
  private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
      // Get the toolbar_theme attribute from the current theme
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        activeColor = themeColor;
      }
    } else {
      activeColor = themeColor;
    }
    // Inactive images blend the active color with the toolbar theme
    inactiveColor = activeColor;
    // The inactive color is the toolbar theme's secondary text color, computed against
    // activeColor; without a toolbar theme it equals activeColor.
    final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
    }

    ImageView playControl = (ImageView) findViewById(R.id.play);
    if (playControl != null) {
      playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseControl = (ImageView) findViewById(R.id.pause);
    if (pauseControl != null) {
      pauseControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // These are text views
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    ImageView prevControl = (ImageView) findViewById(R.id.prev);
    if (prevControl != null) {
      prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextControl = (ImageView) findViewById(R.id.next);
    if (nextControl != null) {
      nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // The two mode indicators start dimmed. updateShuffleIndicator and updateRepeatIndicator
    // switch them to activeColor when a mode is on.
    ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid position, not a live stream, and
   * telephony present for the ringtone type. Each failure shows its own long toast.
   */
  private void setAsRingtone(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        final AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // Devices without telephony can still set notification and alarm sounds; only the
            // ringtone type is refused here.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The item, the playlist's folder and the ringtone type go to SetRingtoneService.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up lazily and cached; onStop does not clear this cache.
   */
  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * The local index changes first, even if nothing plays afterwards. Playback needs both an
   * adapter item at that index and a connected service.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The play action is sent with startService as well as bound, so the service is started and
      // not only bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next setTrackTitle look the view up again.
      titleView = null;
      // With no binding yet, the same play intent is used to bind, and onServiceConnected
      // refreshes the controls; otherwise they are refreshed here.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekAndControls();
      }
    }

  }

  /**
   * Lazily finds and caches the current-time view. onStop does not clear this cache, so the blink
   * timer keeps the same view.
   */
  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Lowercases "Audio" and appends "_event", which gives "audio_event".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types used by setAsRingtone are accepted; any other type throws
   * IllegalArgumentException.
   */
  private String getSetRingtoneTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private void setTrackTitle(String text) {
    // statusText keeps the last title set, so other code can compare it with the no_track text,
    // and onSaveInstanceState stores it.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void expandPlaylist() {
    // Composite intent: expand playlist, then save the playlist in the same background task
    Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468226_PlaylistManager.class);
    // The builder carries folder, modes and id but no tracks; the track resource ids travel as
    // intent extras instead.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio468226/playlist_11";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // The empty playlist is installed as the manager's current playlist before startService is
    // called.
    Audio468226_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468226_track_files);
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468226_track_titles);
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468226_track_descriptions);
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468226_track_types);
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468226_playlist.json");
    // The manager is asked to save right after expanding; PLAYLIST_EXPANDED then reaches
    // PlaylistManagerReceiver, which swaps the list in and hides the spinner.
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner appears now, or is deferred through progressStarted if the options menu is not
    // built yet.
    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call and only swaps its playlist after that, then restores
   * the saved scroll position. Auto-play starts only when the service is stopped, or is
   * paused on a different list, so a track already playing from this list is not restarted.
   * Without a bound service the auto-play flags are kept for onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // This activity is passed three times, as context, row-click listener and context-menu
      // listener.
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio468226);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // The scroll position saved in onPause or before a refresh is restored after every adapter
    // update.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        // Auto-play was requested, probably from a notification
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlayPending) {
        // Auto-play the first track
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }
      } else {
        // Returns here when no auto-play was requested, so there is nothing to clear.
        return;
      }
      // Reached after either auto-play branch, so a track index request also clears the pending
      // first-track request.
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file holds the shuffle and repeat modes; it is separate from
   * getPreferences, which holds the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.pelvitix.mcbruninhooffline.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Because loadRepeatMode falls back to OFF when the key is missing, the stored value or OFF wins
   * whenever preferences are available; the playlist and service values apply only without
   * preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Values are written with name() in setRepeatMode, so valueOf gets back a valid constant name.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the first fully visible row stored by saveListPosition, or to the top when nothing
   * was stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int topIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(topIndex);
      }
    }
  }

  /**
   * Runs in onPause and before a refresh. It stores the scroll row and, when a playlist exists,
   * its player state and current index in the activity's own preferences.
   */
  private void saveListPosition() {
    // Save the current scroll position and (if we have it) the current track
    if (layoutManager != null) {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, which happens with an empty or not yet laid out list; it
      // is stored as 0.
      if (topIndex == -1) {
        topIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Puts the seek bar at 0 and the time at "0:00"; used when the service reports Stopped.
   */
  private void resetSeekBarAndTime() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The gate used by the controls, the broadcast receiver and the menus. It is true only when the
   * service is connected and holds the same playlist as this screen.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // From API 23 on, writing settings needs the user's explicit grant; older versions always
    // allow it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present, so only a phone type of NONE hides
    // and blocks the ringtone option.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu item available, the spinner replaces its action view and the deferred flag is
   * cleared; otherwise progressStarted remembers to show it later.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      progressStarted = false;
    } else {
      progressStarted = true;
    }
  }

  /**
   * Always clears the deferred flag, so a spinner requested before the menu existed will not
   * appear after a refresh ends.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressStarted = false;
  }

  /**
   * Looks the seek bar up again on every call because onStop clears the cached reference. When the
   * service is absent or playing another list, every control is reset to the empty "no track"
   * state. Otherwise the bar's maximum is set to the track duration so progress and seeking use
   * the same units as getCurrentPosition and seekTo.
   */
  private void updateSeekAndControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    // This also covers a service playing another playlist; the list is redrawn so rows stop
    // showing this screen as playing.
    if (audioService == null || !isPlayingThisPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      // Stop any blinking
      resetBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    // Duration and position are read only once the service is prepared; before that the bar stays
    // enabled at 0.
    if (audioService.isPrepared()) {
      // The maximum is the track duration, so progress values and seekTo positions are in the same
      // unit as getCurrentPosition.
      seekBar.setMax(audioService.getDuration());
      // The service's title replaces the shown one only if none is set or it is the no_track
      // placeholder, so a title from a broadcast or error is not overwritten.
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int currentPosition = audioService.getCurrentPosition();
      final String currentTime;
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        currentTime = TimeFormatter.format(currentPosition);
      } else {
        seekBar.setProgress(0);
        currentTime = "0:00";
      }
      setCurrentTime(currentTime);
      int duration = audioService.getDuration();
      setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
      // Run the handler again in a bit
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    } else {
      seekBar.setProgress(0);
    }

    // Seekbar
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek, and only while the service is still on this playlist; the
        // time text follows the thumb in every case.
        if (fromUser && audioService != null) {
          if (isPlayingThisPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar s) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar s) {
      }
    });

    // The buttons are synced last, from the service's current playing state.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Starts the cache sync task, once the cache service is bound and a playlist is set.
   */
  private void startCacheSync() {
    // Needs both a bound cache service and a playlist. It is called from both service connections
    // and after load or expand, and the last call made with both present starts the sync.
    if (audioCacheService == null || playlist == null) {
      return;
    }
    // Cancelling with interruption lets the old task's loop stop at its next isCancelled check, so
    // two syncs do not update cache states at once.
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    cacheTask = new CacheSyncTask();
    // The task reads the playlist and services through this reference while it runs.
    cacheTask.activity = this;
    cacheTask.execute();
  }

  private void savePlaylist() {
    // Saving happens in the background
    Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.action.SAVE", null, this, Audio468226_PlaylistManager.class);
    intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468226_playlist.json");
    // The manager's current playlist is set to this list before the SAVE intent is sent.
    Audio468226_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Does nothing until the current-time view has been looked up; otherwise it stops the timer and
   * makes the time visible again.
   */
  private void resetBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onItemClick(int index) {
    // Negative positions are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    // No menu is built for an invalid position, so every item id added below is a valid index.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    final AudioItem item = playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      // The track-info entry needs an item; a null item only changes the header to the generic
      // title.
      contextMenu.add(GROUPID_AUDIO_METADATA, position, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires telephony, matching the check in setAsRingtone.
    if (ringtoneMenuEnabled && hasTelephony()) {
      contextMenu.add(GROUPID_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      contextMenu.add(GROUPID_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      contextMenu.add(GROUPID_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      contextMenu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
    }
    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
      contextMenu.add(GROUPID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
      contextMenu.add(GROUPID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
      contextMenu.add(GROUPID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
      contextMenu.add(GROUPID_PLAY, position, 0, R.string.audio_context_menu_play);
      contextMenu.add(GROUPID_PAUSE, position, 0, R.string.audio_context_menu_pause);
      contextMenu.add(GROUPID_STOP, position, 0, R.string.audio_context_menu_stop);
      contextMenu.add(GROUPID_RESET_SAVED_POSITION, position, 0, R.string.audio_context_menu_restart);
      contextMenu.add(GROUPID_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio468226_activity_title);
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

  /**
   * The parent screen is reachable only when the "material" feature is enabled.
   */
  @Override
  protected boolean isParentReachable() {
    return featureChecker.isEnabled(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCodue, int resultCode, Intent data) {
    // The result code is not used; canWriteSettings decides. Without the grant the pending request
    // is dropped, and with it the request continues to the storage-permission check.
    if (requestCodue == WRITE_SETTINGS_ACTIVITY) {
      if (!canWriteSettings()) {
        pendingRequestType = -1;
        pendingRequestMode = -1;
      } else if (pendingRequestType != -1 && pendingRequestMode != -1) {
        setAudioAsSound(pendingRequestType, pendingRequestMode);
      }
    }
    super.onActivityResult(requestCodue, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    final int id = v.getId();
    // Play hands this playlist to the service and starts its current index, or 0 without a
    // playlist, with player type 0.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", index);
        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service is on this list, prev and next are sent to it; otherwise only the local
      // cursor moves and the list redraws, without starting playback.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      String toastMessage;
      // Toggles between the two shuffle modes, using the stored mode as the current one.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        toastMessage = getString(R.string.audio_shuffle_is_on);
        setPlaylistMode(shuffleMode, toastMessage);
      } else {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        toastMessage = getString(R.string.audio_shuffle_is_off);
        setPlaylistMode(shuffleMode, toastMessage);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, each step with its
      // own toast.
      final Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int groupId = item.getGroupId();
    int list = item.getItemId();
    // -1 means the item carries no row position, so it goes to the superclass.
    if (list == -1) {
      return super.onContextItemSelected(item);
    }
    switch (groupId) {

      case GROUPID_AUDIO_METADATA: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(list);
          if (audioItem != null) {
            // Setting trackInfoItem before showDialog matters, because onPrepareDialog for the
            // progress dialog reads it to start the lookup.
            trackInfoItem = audioItem;
            showDialog(UPDATING_TRACK_PROGRESS_ID);
          }
        }
        return true;
      }
      case GROUPID_SET_AS_RINGTONE:
        if (ringtoneMenuEnabled) {
          // With settings writable, setAudioAsSound goes straight to the storage-permission stage;
          // otherwise the settings screen is shown first. The notification and alarm groups below
          // follow the same path.
          if (canWriteSettings()) {
            setAudioAsSound(OPTION_SET_AS_RINGTONE, list);
          } else {
            requestWriteSettingsPermission(OPTION_SET_AS_RINGTONE, list);
          }
        }
        return true;
      case GROUPID_SET_AS_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setAudioAsSound(OPTION_SET_AS_NOTIFICATION, list);
          } else {
            requestWriteSettingsPermission(OPTION_SET_AS_NOTIFICATION, list);
          }
        }
        return true;
      case GROUPID_SET_AS_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setAudioAsSound(OPTION_SET_AS_ALARM, list);
          } else {
            requestWriteSettingsPermission(OPTION_SET_AS_ALARM, list);
          }
        }
        return true;
      case GROUPID_SHARE: {
        if (shareMenuEnabled) {
          Intent action = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(list);
            if (audioItem != null) {
              // The share text for a chosen row comes from getNowPlayingText, not from the player
              // service.
              String text = getNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
              }
              action = new Intent("android.intent.action.SEND");
              action.setType("text/plain");
              action.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (action != null) {
            startActivity(action);
          }
        }
        return true;
      }
      case GROUPID_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(list);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a new request code from IdGenerator. PendingIntents that
            // differ only in extras would otherwise be treated as the same one.
            int reqCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            // The deferred play intent names the track index, player type, playlist id, manager
            // prefix and title, so AudioService can play the track once the download ends.
            Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", list);
            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio468226_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", title);
            }
            Intent loadIntent = Audio468226_PlaylistManager.createLoadIntent(this, "Audio468226_playlist.json");
            // A second PendingIntent, for the manager's load intent, is nested in the play intent
            // so the playlist can be loaded from its JSON file.
            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; without one, the same request goes out
              // as a DOWNLOAD intent with AUTOPLAY and the play PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent action = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                action.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                action.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
                action.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(action);
              }
              getEventKey();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      }
      case GROUPID_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(list);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Same direct-call-or-intent split as above, with AUTOPLAY false and no play intent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              Intent action = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              action.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
              action.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
              startService(action);
            }
          }
        }
        return true;
      }
      // Cancelling a download needs a bound cache service; without one the selection is ignored.
      case GROUPID_CANCEL_DOWNLOAD: {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(list);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      }
      // Play and resume both go through playTrack with the row's position.
      case GROUPID_PLAY:
      case GROUPID_RESUME:
        playTrack(list);
        getEventKey();
        getActivityTitleForAnalytics();
        return true;
      case GROUPID_PAUSE:
        // Pause and stop act only when the service is on this playlist and the selected row is its
        // current index; other rows are ignored.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(list)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return true;
      case GROUPID_STOP:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(list)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return true;
      case GROUPID_RESET_SAVED_POSITION: {
        boolean updateList = false;
        if (audioService != null && playlist != null) {
          // For the playing row the service also seeks to 0. For any other row only the stored
          // progress is reset, which needs the cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(list)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(list), 0);
            }
            updateList = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(list), 0);
            updateList = true;
          }

          // The list redraws only when a progress value was actually reset.
          if (updateList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      }
      case GROUPID_DELETE_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(list);
          if (audioItem != null) {
            // Deleting works whether or not the cache service is bound: without it a DELETE intent
            // starts the service.
            if (audioCacheService == null) {
              Intent action = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              action.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
              startService(action);
            } else {
              audioCacheService.deleteItem(audioItem.uri);
            }
          }
        }
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle saveInstanceState) {
    super.onCreate(saveInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio468226_activity_title);
    // The control bar is inflated from a stub; with NO_ID as the inflated id the new view keeps
    // its own ids, so the lookups below find the buttons.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setOnClickListener(this);
    }
    ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only while still -1.
    if (appLabelId == -1) {
      appLabelId = AppUtils.getAppNameResId(this);
    }
    boolean gettingTrackInfo;
    if (saveInstanceState != null) {
      gettingTrackInfo = saveInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = saveInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) saveInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item counts as a lookup in progress even if the dialog flag was false.
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = saveInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = saveInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = saveInstanceState.getString("TrackInfoArtist");
      trackInfoYear = saveInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = saveInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = saveInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = saveInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved title is put back on the control bar at once; updateSeekAndControls later
      // replaces it only if it is the placeholder.
      statusText = saveInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStarted = saveInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = saveInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = saveInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // A notification can name a track to start, and a launch from a notification never
      // auto-plays the first track.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A fresh launch means no saved state; recreation after rotation never sets auto-play again.
    autoPlayPending = saveInstanceState == null && !fromNotification;

    // With the manager already loading or expanding, no new request is sent; the broadcast
    // receiver picks up the result instead.
    if (!Audio468226_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio468226_track_types, R.array.Audio468226_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload the playlist if it is older than a day, unless track info is being shown
        long maxAgeMillis;
        // Normally a saved copy up to a day old is used. While track info is being shown or
        // fetched, a max age of 0 is passed instead.
        if (!showingTrackInfo && !gettingTrackInfo) {
          maxAgeMillis = AlarmManager.INTERVAL_DAY;
        } else {
          maxAgeMillis = 0L;
        }
        loadPlaylist(maxAgeMillis);
      } else {
        // Playlist doesn't require expanding, so build it directly from the resources
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio468226/playlist_11";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio468226_track_files, R.array.Audio468226_track_titles, R.array.Audio468226_track_descriptions, R.array.Audio468226_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        // The resource-built list is ready at once, so refreshList runs here; without a bound
        // service, auto-play waits for onServiceConnected.
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      // On a fresh start while the manager is busy, expandability is recomputed; a recreation
      // keeps the restored values.
      if (saveInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio468226_track_types, R.array.Audio468226_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expansion shows the spinner, deferred until the menu exists if needed.
      if (Audio468226_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys control the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Initialize any ads that are present
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    // The display rotation is stored when the screen is created.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady supplies
    // a color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    ProgressDialog progressDialog;
    switch (id) {
      case INFO_DIALOG_ID:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView; onPrepareDialog fills it on each show.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen the
        // dialog.
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case UPDATING_TRACK_PROGRESS_ID:
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup and removes the dialog. The next showDialog then creates
            // it again and onPrepareDialog starts a fresh lookup.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(UPDATING_TRACK_PROGRESS_ID);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When enabled, the share item is pinned to the action bar with the share icon; otherwise it
    // is removed.
    if (shareActionEnabled) {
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
    // refreshItem is kept only when a refresh action is wanted. A spinner deferred by
    // progressStarted is applied now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressStarted) {
        showRefreshAction();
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
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = true;
    switch (itemId) {
      // This entry only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.share:
        String nowPlaying = "";
        // The service's text is preferred while it is prepared, with a remote item's uri appended;
        // otherwise the playlist's current item is used, and failing both the app name is shared.
        if (audioService != null && audioService.isPrepared()) {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }

            nowPlaying += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlaying = getNowPlayingText(audioItem);
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appLabelId));
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
        startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled is false here, so the superclass also receives these shuffle items after the
        // mode is applied.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // The repeat entries apply only with a playlist; without one they fall through to the
        // superclass.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          break;
        }
        handled = false;
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so refreshList can restore it when the
        // expanded list arrives.
        saveListPosition();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        break;
      default:
        handled = false;
        break;
    }
    // The superclass sees only the items not handled above.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and current track are saved whenever the screen loses focus.
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each section is shown only when its text is non-empty. For the progress
   * dialog, preparing it is what starts the metadata lookup. A restored dialog with no pending
   * item shows the error toast instead.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case INFO_DIALOG_ID:
        // Nothing is filled unless the dialog is meant to be showing and its view exists.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          // An empty or missing title falls back to the track_has_no_title text.
          titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text appear together only when its text is
        // non-empty; otherwise all three are hidden. Artist, album and year are always empty after
        // fillTrackInfo.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // The scroll offset comes from trackInfoScrollY, which showTrackInfo sets to 0 and
            // onSaveInstanceState saves.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position once the layout has been done
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
        break;
      case UPDATING_TRACK_PROGRESS_ID:
        final AudioItem item = trackInfoItem;
        // No pending item means no lookup starts; a runnable built with this activity is posted to
        // the UI handler instead.
        if (item == null) {
          if (uiHandler == null) {
            return;
          }
          uiHandler.post(new Audio468226$19(this));
          return;
        }
        if (item.type.isLiveStream()) {
          // A live stream whose uri equals lastBadHtml gets empty metadata straight away; any
          // other stream uri is fetched by StreamInfoTask.
          if (!hasNewHtml(item.uri)) {
            showTrackInfo(item, TrackMetadata.empty());
          } else {
            trackInfoItem = item;
            Audio468226$16 listener = new Audio468226$16(this, item);
            StreamInfoTask task = new StreamInfoTask(listener);
            infoTask = task;
            task.execute(item.uri);
          }
        } else {
          // Non-stream items keep trackInfoItem set while the lookup runs, so a recreation during
          // the lookup restores it.
          trackInfoItem = item;
          TrackInfoCallback listener = new Audio468226$17(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try {
              String assetName = item.uri;
              // Asset paths are the playlist folder plus the uri. For example, folder
              // "Audio468226/playlist_11" and uri "a.mp3" open "Audio468226/playlist_11/a.mp3"; an
              // empty folder leaves the uri as it is.
              String folder = playlist != null ? playlist.folder : "Audio468226/playlist_11";

              if (folder != null && !"".equals(folder)) {
                assetName = folder + "/" + assetName;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              task.execute(afd);
            } catch (IOException ex) {
              ex.printStackTrace();
              // If the asset cannot be opened, the pending state is cleared so no lookup appears
              // to be running, and a runnable for this item is posted.
              infoTask = null;
              trackInfoItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Audio468226$18(this, item));
              }
            }
          } else {
            // Items that are neither live streams nor assets are looked up by uri with
            // RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            infoTask = task;
            task.execute(item.uri);
          }
        }
        break;
      default:
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the "on" entry.
        int modeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleModeSubItem = subMenu.findItem(modeItemId);
        if (shuffleModeSubItem != null) {
          shuffleModeSubItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {

      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        // The current repeat mode selects which radio entry is checked; an unknown mode checks
        // "off".
        Playlist.RepeatMode mode = getRepeatMode();
        int modeItemId = 0;
        switch (mode) {
          case OFF:
            modeItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            modeItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeItemId = R.id.repeat_mode_all;
            break;
          default:
            modeItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatModeSubItem = subMenu.findItem(modeItemId);
        if (repeatModeSubItem != null) {
          repeatModeSubItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the option type, so it selects the ringtone type; the row comes from
    // pendingRequestMode, which setAudioAsSound stored.
    switch (requestCode) {
      case OPTION_SET_AS_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestMode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case OPTION_SET_AS_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestMode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case OPTION_SET_AS_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingRequestMode, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared after every result, granted or not.
    pendingRequestType = -1;
    pendingRequestMode = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. An EXPANDED status triggers another
    // expansion, which also saves, and a SAVED status loads the saved copy if it is under a day
    // old.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus currentStatus = Audio468226_PlaylistManager.readStatus(this);
      if (currentStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (currentStatus == PlaylistStatus.SAVED) {
        long maxAgeMillis = AlarmManager.INTERVAL_DAY;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A pending lookup is saved so onCreate can tell a lookup was in progress.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored offset is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollViewGroup = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewGroup != null) {
        trackInfoScrollY = scrollViewGroup.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStarted);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type is refreshed on every start.
    playbackMode = PodcastPreferences.getPlayerType(this);
    // The player service is bound with a START intent only when neither bound nor binding. The
    // cache service is bound on each start and unbound in onStop when its connection completed.
    if (!serviceBound && !serviceBinding) {
      // Bind to the background music service; it will be unbound in onStop()
      serviceBinding = true;
      Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is created and registered only if onStop has not left one in place; onStop
    // unregisters and clears all three.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // The controls are synced at once, even before the service connects, so the bar shows the
    // no-track state until onServiceConnected.
    updateSeekAndControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio468226_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    // serviceBinding is reset together with serviceBound, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached title and seek bar are dropped; setTrackTitle and updateSeekAndControls look them
    // up again after restart.
    titleView = null;
    seekBar = null;
    // The spinner is removed, and any deferred spinner request is dropped.
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int colorFormat, int toolbarColor) {
    // When colorFormat is not -1 it is stored in the toolbarColor field and used as the control
    // bar background. The toolbarColor parameter, which shadows that field, goes to
    // applyThemeColors, so -1 there means theme-derived colors.
    if (colorFormat != -1) {
      this.toolbarColor = colorFormat;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(toolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }


  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      } else if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // reattach is computed from the old playlist before it is replaced. It is true when the
        // service has no list or holds the same playlist, meaning the service should follow the
        // new instance.
        boolean reattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // The modes are read before the field changes, because getRepeatMode and getShuffleMode
        // can fall back to the current playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio468226_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio468226.this.playlist = playlist;
          Audio468226.this.playlist.repeatMode = repeatMode;
          Audio468226.this.playlist.shuffleMode = shuffleMode;
          // The steps run in order: carry the service's track over, rebuild the list and
          // auto-play, resync the cache, update the indicators, then save the reloaded list.
          attachPlaylist(Audio468226.this.playlist);
          refreshList();
          startCacheSync();
          updateModeIndicators();
          savePlaylist();
          if (reattach) {
            audioService.setPlaylist(Audio468226.this.playlist);
            audioService.startIndex = 0;
          }
          updateSeekAndControls();
          // After a load, a service paused on this list restarts the blinking time.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved copy, the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean reattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio468226_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio468226.this.playlist = playlist;
          Audio468226.this.playlist.repeatMode = repeatMode;
          Audio468226.this.playlist.shuffleMode = shuffleMode;
          attachPlaylist(Audio468226.this.playlist);
          refreshList();
          startCacheSync();
          updateModeIndicators();
          if (reattach) {
            audioService.setPlaylist(Audio468226.this.playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden after an expansion even if no playlist was available.
        hideRefreshAction();
      } else if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.pelvitix.mcbruninhooffline.Audio468226.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status acts, by hiding the spinner; any other status is ignored.
        String status = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Do nothing if we are not the current player
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
        intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
        // Each playback state sets the title, the buttons and the blink differently, and the list
        // is redrawn afterwards in every case so rows reflect the new state.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the pause button at once, before audio starts, and resets the seek bar
          // and time.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBarAndTime();
            updatePlayPauseButtons(false);
            resetBlink();
            // On stop, a real title is blanked, while the no_track placeholder stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing resyncs the bar, which also restarts the once-a-second progress updates.
            updateSeekAndControls();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action)) {
        // Position broadcasts move the bar and the time directly, without asking the service.
        if (seekBar != null) {
          final int currentPosition = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        }
      } else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. Non-empty text received while stopped blanks
        // the title instead, unless the placeholder is shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action)) {
        // Error messages replace the title; a missing message leaves it as it is.
        final String errorMessage = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute. doInBackground reads the activity's playlist, services
     * and cachedFileExists off the UI thread.
     */
    Audio468226 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      final Playlist playlist = activity.playlist;
      boolean changed = false;
      // Nothing is synced without a playlist and a bound cache service, and the result is then
      // false.
      if (playlist != null && activity.audioCacheService != null) {
        // Both network flags are read once, so each pass uses the same values for every item.
        boolean cacheEnabled = NetworkState.isCacheAvailable();
        boolean autoDownload = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another list, currentItem is AudioItem.empty(), so no item of
          // this list counts as active.
          AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          // isCancelled is checked before each item, so a cancel from startCacheSync or onStop
          // stops the loop between items.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String location = item.uri;
            boolean isActivePlaylistItem = item.isSameTrack(currentItem);
            // Only items the cache tracks are repaired here; the active-item state below is
            // written whether or not the item is tracked.
            if (activity.audioCacheService.isTracked(location)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              if (cacheItem.downloaded) {
                // Make sure the downloaded file is still there
                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                  // A downloaded flag whose file is missing, or whose cache is unavailable, is
                  // cleared.
                  activity.audioCacheService.setDownloaded(location, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A DOWNLOADED state without the flag is made consistent: the flag is set if the
                // file exists, otherwise the state resets to NONE.
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(location, true);
                } else {
                  activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState currentState = cacheItem.state;
              // Queued items are downloaded only when downloading is allowed, and only if
              // cacheable and not live.
              if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isActivePlaylistItem)) {
                // Only the active item can be playing
                activity.audioCacheService.setItemState(location, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The active item gets STREAMING or PLAYING while playing, PAUSED while paused, and is
            // left untouched in any other service state.
            if (isPlayingThisPlaylist && isActivePlaylistItem) {
              CacheItem.CacheState playState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  playState = CacheItem.CacheState.STREAMING;
                } else {
                  playState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                playState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setItemState(location, playState);
              changed = true;
            }
          }
        } else {
          // Without a player service only the download flag and file consistency are repaired;
          // playback states are not touched.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String location = item.uri;
            if (activity.audioCacheService.isTracked(location)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(location);
              if (cacheItem.downloaded) {
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setDownloaded(location, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(location, true);
                } else {
                  activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cache = activity.audioCacheService;
      }
      // The result tells onPostExecute whether any cache state was written.
      return changed;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Object o) {
      Boolean changed = (Boolean) o;
      // The list is redrawn on the UI thread only for a run that was not cancelled and changed
      // something, and only while the recycler still exists.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
