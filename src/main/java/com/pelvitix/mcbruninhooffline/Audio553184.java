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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the click listener for the player controls and both adapter listener interfaces, so
 * refreshList can hand this activity to PlaylistAdapter for item clicks and long-press menus. Most
 * state is read and written on the main thread, except that CacheSyncTask reads playlist,
 * audioService and cacheService from a background thread.
 */
public class Audio553184
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Request code for the system screen that grants permission to change settings.
     * onActivityResult matches it and, if canWriteSettings now holds, resumes the sound request
     * parked in pendingRequestCode and pendingTrackIndex.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes; they double as the context menu groups for setting sounds.
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Sound types handed to SetRingtoneService.
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * getSoundTypeName maps exactly these three values, 1, 2 and 4, to names and throws
     * IllegalArgumentException for any other, so a new sound type needs a case there as well as
     * here.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Context menu group ids. Menu entries are added with one of these as the group and the track
     * index as the item id, and onContextItemSelected switches on the group, so each id must
     * differ from every other group id, including the REQUEST_SET codes 1 to 3.
     */
    private static final int SHARE_CONTEXT_ID = 4;
    private static final int TRACK_INFO_CONTEXT_ID = 6;
    /**
     * Groups for the download cache entries; onCreateItemContextMenu adds them only for an item
     * that is cacheable and not a live stream, and onContextItemSelected checks that again before
     * downloading.
     */
    private static final int CacheItemContextId = 11;
    private static final int DownloadCacheItemContextId = 12;
    private static final int CancelCacheItemContextId = 13;
    private static final int PlayCacheItemContextId = 14;
    private static final int PlayTrackContextId = 15;
    private static final int PauseCacheItemContextId = 16;
    private static final int StopPlayingCacheItemContextId = 17;
    private static final int RestartCacheItemContextId = 18;
    private static final int DeleteCacheItemContextId = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog; showing the
     * GETTING one starts the info lookup, and showTrackInfo later removes it and shows the
     * TRACK_INFO one.
     */
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Preferences file holding the saved REPEAT_MODE and PLAYLIST_MODE names, read back by
     * readSavedRepeatMode and readSavedShuffleMode; the list position is kept apart in the
     * activity's own getPreferences file.
     */
    private static final String PLAYER_PREFERENCES = "com.pelvitix.mcbruninhooffline.AudioActivity";
    /**
     * Name handed to the playlist manager in every load, expand and save request, and in the load
     * intent packed into download-and-play, so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio553184_playlist.json";

    /**
     * Shared across instances; isParentReachable asks it whether the material feature is enabled.
     */
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();

    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the StatusText key, and several checks compare it with the no_track
     * string to tell a placeholder from a real title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; until it is set it is
     * null, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects; startCacheSync and the cache menu actions fall back to
     * start intents or skip their work while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for the track info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog shows each one
     * that is non-empty, and onSaveInstanceState and onCreate carry them across recreation so a
     * reopened dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; stored under GettingTrackInfo on save so a recreated
     * activity knows a lookup was running, and cleared when the result is shown or the progress
     * dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml and carried across recreation under the LastBad7Html key; declared
     * volatile so a read from another thread sees the latest value.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onCreate loads or builds the list, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next list refresh or service connection plays track 0 if the service is idle;
     * both consumers clear it after use.
     */
    private boolean startFromBeginning;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while the menu shows it; startProgressWhenReady remembers a
     * request to animate it that arrived before onCreateOptionsMenu ran.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel
     * clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and the share actions
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * A sound request waiting on a permission step: the REQUEST_SET code and the track index, both
     * -1 when nothing is pending. Every path that finishes or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls, white with alpha 0xdf until applyThemeColors derives
     * them from the toolbar theme or swatch.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindRequested is set as soon
     * as bindService is called, so onStart does not bind again while a connection is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true, showNotificationOption = true;
    private boolean showAlarmOption = true, showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Next visibility phase of the blinking current time label; each blinker tick applies it and
     * then flips it.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on its thread, so runnables posted to it, such as the track info
     * results, run on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is consumed once, by refreshList
     * or the service connection, whichever first has both a playlist and the service, and reset to
     * -1 whether or not it played.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service. On connect it refreshes the controls, then either gives the
     * service this playlist or adopts the service's matching playlist object, and finally handles
     * a pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder hands the service out through serviceRef.get(), which may yield null, so
            // every later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync below, so it already sees whether the service holds
            // this playlist and resets the controls if not.
            updateSeekAndControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Both are needed: without a playlist there is nothing to hand over or auto-play, and
            // the rest of the block calls the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no usable playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Sync with the service playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // later index or shuffle changes made through either are seen by both; the
                        // cache sync is restarted because the playlist it scans has changed.
                        playlist = servicePlaylist;
                        startCacheSync();
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Give the service's playlist to the adapter
                        PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play only when it would not cut off something: a stopped service, or one
                // paused on a different playlist. Example: a service paused on this same playlist
                // gives false, so the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over startFromBeginning; both flags are
                // cleared here so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    if (canAutoPlay)
                        playTrack(0);
                    startFromBeginning = false;
                }
            }

            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The service reference is used right away, so the binder must yield a non-null cache
            // service at this point.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before this screen's own file is merged in, and the sync
            // runs only after both calls, so it reads the combined state.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553184_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // Does nothing until currentTimeView has been looked up by setCurrentTime;
                // stopBlinking forces the label visible again so a stop in the hidden phase does
                // not leave it hidden.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                    labelVisible = !labelVisible;
                }
            }
        }
    );

    /**
     * Polls the service once a second while it plays: each run writes the position and reposts
     * itself only if isPlaying is still true, so it ends on its own after pause or stop, or once
     * seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the label then falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text from an item's tags. Each of artist, album and year joins the title in
     * parentheses only when non-empty. Example: title T, artist A, no album and year Y give "T (A,
     * Y)"; a remote item also appends a space and its uri. With no title the uri alone is used,
     * and a null item yields an empty string; either way the result is wrapped in the listening_to
     * string.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            listening = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                listening += " (";
                if (hasArtist) {
                    listening += artist;
                    if (hasAlbum)
                        listening += (", " + album);
                    if (hasYear)
                        listening += (", " + year);
                }
                else
                if (hasAlbum) {
                    listening += album;
                    if (hasYear)
                        listening += (", " + year);
                }
                else
                if (hasYear)
                    listening += year;

                listening += ")";
            }
            if (item.isRemote())
                listening = ((listening.length() > 0 ? listening + " " : listening) + item.uri);
        }
        else
        if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            listening = item.uri;

        return getString(R.string.listening_to, listening);
    }

    /**
     * First step of setting a sound once write-settings access is settled. It parks the request,
     * then asks for storage permission, with a rationale dialog when the platform says one is due;
     * if the permission is already granted it sets the sound at once and clears the parked
     * request. A granted request continues in onRequestPermissionsResult with the same request
     * code.
     */
    private void setAsSoundWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time rather than the
                                // parameter; the field still holds the same code unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                    Audio553184.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            // A negative click and any other button abandon the request, as the
                            // cancel listener does, so nothing stays parked.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex  = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode) {
            // Maps the request code to the sound type: codes 1, 2 and 3 become types 1, 2 and 4.
            case REQUEST_SET_RINGTONE:
                setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist from PLAYLIST_FILE, passing
     * maxAgeMillis as an extra. onCreate passes 86400000 ms, one day, in the normal case and 0
     * when the track info dialog was showing or loading. The answer arrives as a broadcast:
     * PLAYLIST_LOADED makes PlaylistManagerReceiver adopt the list, PLAYLIST_NOT_LOADED makes it
     * expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent(
                "com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.action.LOAD",
                null,
                this,
                Audio553184_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Result sink for the track info lookups. It clears infoTask and pendingItem at once, so a
     * save from here on no longer records a running lookup, and posts the dialog work to handler
     * so removeDialog and showDialog run on the activity's thread. The GETTING dialog is removed
     * rather than dismissed, so its next showDialog creates it afresh and onPrepareDialog starts a
     * new lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask    = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String lineBreak  = System.getProperty("line.separator");
                    String br   = lineBreak + lineBreak;
                    // Metadata is compared by reference with the shared empty instance. For real
                    // metadata with song title S, the dialog title becomes the item title, two
                    // line separators, then S; otherwise only the item title is used and the
                    // status text stays empty.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                item.title + br + metadata.getSongTitle() : item.title;
                        // A non-zero status selects the online text; the listener counts and
                        // bitrate are put into their format strings, one per line.
                        trackInfoShoutcast =
                                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on every call, so onPrepareDialog hides
                    // those sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the inactive tint; SHUFFLE keeps
     * the current drawable and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's, updates the
     * indicator, stores the mode name and shows the optional toast. The activity's list is
     * shuffled first so the check below can tell whether the service holds the same, already
     * shuffled, object.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the two lists are one shared object, shuffling the first already reordered the
            // second, hasSameOrder holds and a second shuffle is skipped. With no activity
            // playlist the service list is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service playlist if it was not already shuffled above.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle setting
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; readSavedShuffleMode parses it with valueOf, so
                // renaming a ShuffleMode constant makes an older stored value throw
                // IllegalArgumentException when read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit stores the value synchronously on the calling thread.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK the
     * repeat-one icon with the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the indicator and the stored
     * REPEAT_MODE name; a service or playlist that is still null is skipped, and the stored value
     * is what getRepeatMode returns later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the repeat setting
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which must switch on the which argument; back or a
     * touch outside goes to the cancel listener instead, so callers supply both to reset any
     * parked state.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * With true and the service holding this playlist, hides the play button and shows pause; in
     * every other case shows play and hides pause. Example: a service playing another screen's
     * playlist gets the play button here even when true is passed. The buttons are looked up
     * lazily and kept.
     */
    private void updatePlayPauseButtons(boolean showPlay) {
        showPlay = (showPlay && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a bound cache service, a non-empty file name and a file that exists; CacheSyncTask
     * calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * A null string counts as not new; any other string is new unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String html) {
        // Returns true if the html differs from the last bad page retrieved.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package. A positive answer starts that screen for REQUEST_WRITE_SETTINGS, and
     * onActivityResult resumes the request only if the permission was granted there; any other
     * answer drops the parked values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex  = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex  = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
     * different list object for another playlist, nothing is handed over. For the same playlist,
     * the service's current index is carried over when the new list has the same item there;
     * otherwise the item is looked up by equality and then by uri. Example: the service plays item
     * X at index 3 and the new list has X at 5, so index 5 becomes current. The service's player
     * state is copied either way.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds this very list, its index needs no mapping.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the track the service is on, so playback is not disturbed.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the new playlist has the item
                    // being played there. Otherwise the item is searched in the new playlist,
                    // first as an item and then by uri.
                    if (!newPlaylist.isValidIndex(trackIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the new list is then handed
            // over with its own index.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created on first use.
     */
    private void showToast(String message) {
        if ((message != null ) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control tints and applies them. A foreColor of -1 means none was given, so the
     * primary text color of the toolbar theme is used if a theme is set; otherwise activeTint
     * keeps its earlier value. inactiveTint equals activeTint unless the toolbar theme yields a
     * secondary text color. The shuffle and repeat indicators get the inactive tint here; their
     * update methods switch them to the active tint for an active mode.
     */
    private void applyThemeColors(int foreColor) {
        int primaryColor = foreColor;
        if (primaryColor == -1) {
            // The tint color varies by the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                activeTint = primaryColor;
            }
        }
        else
            activeTint = primaryColor;

        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid and holds an item, that the item is not a live stream, and that a ringtone is only
     * set on a device with phone service; each failure shows its own long toast. If all pass,
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) :
                    null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    if (!hasPhoneService() && (soundType == SOUND_TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                                "com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra(
                                "com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current, then asks the service to play it through a start intent carrying
     * the index. The item is checked through the adapter, since caching may have changed the list
     * it holds. With no adapter item or no service nothing is started, though the playlist index
     * has already changed. If the service is not bound, a bind is requested and the controls are
     * refreshed later in onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Play from the playlist adapter,
        // in case caching has changed the underlying playlist.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ?
            playlistAdapter.getItem(trackIndex) :
            null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view makes the next updateSeekAndControls take the title from
            // the service even though statusText already holds one, since its check treats a null
            // view as unset.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns audio_event; callers compute it next to the analytics title.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name for toasts; the default case throws, so callers must
     * pass one of the three SOUND_TYPE values.
     */
    private String getSoundTypeName(final int soundType) {
        int typeNameResId;
        switch (soundType) {
        case SOUND_TYPE_RINGTONE:
            typeNameResId = R.string.ringtone;
            break;
        case SOUND_TYPE_NOTIFICATION:
            typeNameResId = R.string.notification_sound;
            break;
        case SOUND_TYPE_ALARM:
            typeNameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(
                    "Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(typeNameResId);
    }

    /**
     * statusText is updated even when the title view is absent, so the saved state and the
     * no_track checks follow the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if (trackTitleView != null)
            trackTitleView.setText( title );
    }

    /**
     * The playlist built here is handed to the manager through setCurrentPlaylist before the service
     * starts, since the intent only carries resource ids and the file name. Its key
     * "Audio553184/playlist_0" must match the key built in onCreate. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio553184_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // onPrepareDialog builds asset paths from playlist.folder and falls back to this same
        // string, so the three places must agree.
        playlistBuilder.folder = "Audio553184/playlist_0";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The modes come from preferences first, so the expanded list starts in the saved shuffle
        // and repeat modes.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio553184_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The four arrays are passed as resource ids with the same roles as in the addTracks call
        // in onCreate: files, titles, descriptions and track types.
        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553184_track_files);
        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553184_track_titles);
        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553184_track_descriptions);
        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553184_track_types);
        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list, creating the adapter once and only swapping its playlist
     * afterwards, then restores the saved scroll position. With both a playlist and the service,
     * it plays autoPlayTrack or, failing that, track 0 when startFromBeginning is set, but only if
     * the service is stopped or paused on another playlist. Example: autoPlayTrack 2 with a
     * stopped service plays track 2 and clears both flags; with neither flag set the method
     * returns without touching them.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio553184));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            if (startFromBeginning) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);
            }
            else
                return;

            startFromBeginning = false;
        }
    }

    /**
     * Returns the file named by PLAYER_PREFERENCES; the mode getters treat its values as the
     * primary source.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns OFF when nothing was stored and null only when no preferences
     * object exists, so the saved or default value normally wins and the playlist or service mode
     * is used only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
            repeatMode = (playlist != null) ?
                playlist.repeatMode :
                ((audioService != null) ?
                    audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF);

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
            shuffleMode = (playlist != null) ?
                playlist.shuffleMode :
                ((audioService != null) ?
                    audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL);

        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    /**
     * Reads the listIndex written by saveListPosition from the activity's own preferences; 0 when
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
                firstVisibleItemPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds this playlist, whatever its state, so a paused or stopped
     * service still counts as playing it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * A device whose phone type is NONE has no phone service and gets no ringtone option; a
     * missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also drops any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Brings seek bar, time labels, title and buttons in line with the service. When the service
     * is missing or holds another playlist, everything is reset to zero and no_track, blinking
     * stops and the list is redrawn. Otherwise the bar is enabled and, once the track is prepared,
     * takes the duration as its maximum and the current position, and the progress poller starts
     * if playing. A new seek listener is set on each call.
     */
    private void updateSeekAndControls() {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Change the track title if it is not already set to this track.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // -1 means the service has no position; the bar and label fall back to zero.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Example: a duration of -1 shows 0:00 as total time.
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ?
                            TimeFormatter.format(duration) :
                            "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Programmatic updates from the poller and broadcasts also fire this
                        // callback; ignoring them keeps those updates from seeking the service to
                        // where it already is.
                        if (!fromUser) return;

                        if (audioService == null) return;
                        // A seek is sent only while the service holds this playlist, though the
                        // label follows the thumb in any case.
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar ) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar ) {
                    }

                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the save request starts, because
     * the intent only names the file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.action.SAVE",
                null,
                this,
                Audio553184_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);

        Audio553184_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Both read the saved modes through the getters, so the indicators match preferences even
     * before a playlist exists.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack, which binds the
     * service if needed.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry carries the track index as its item id
     * and a group id that onContextItemSelected switches on. Nothing is added for an invalid
     * index. The ringtone entry also needs phone service, and the three sound entries and share
     * follow their show flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                // A null item still gets the sound and share entries but no track info entry, and
                // a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_ID, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption && hasPhoneService()) {
                menu.add(REQUEST_SET_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(REQUEST_SET_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(REQUEST_SET_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption)
                menu.add(SHARE_CONTEXT_ID, index, 0,
                        R.string.audio_context_menu_share);

            // The cache entries appear only for a track that can be downloaded.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(CacheItemContextId, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DownloadCacheItemContextId, index, 0, R.string.audio_context_menu_download);
                menu.add(CancelCacheItemContextId, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(PlayCacheItemContextId, index, 0, R.string.audio_context_menu_play);
                menu.add(PauseCacheItemContextId, index, 0, R.string.audio_context_menu_pause);
                menu.add(StopPlayingCacheItemContextId, index, 0, R.string.audio_context_menu_stop);
                menu.add(RestartCacheItemContextId, index, 0, R.string.audio_context_menu_restart);
                menu.add(DeleteCacheItemContextId, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553184_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes array.
     */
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
        // The parent screen is reachable only when the material feature is enabled.
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here. If access was granted and a request is still
     * parked, it re-enters setAsSoundWithPermission, which then runs the storage permission step;
     * if access was refused, the parked request is dropped. All results also reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls. Play hands this playlist to the service and plays its
     * current index, or 0 with no playlist. Pause and stop only send their actions. Previous and
     * next go to the service when it holds this playlist; otherwise they just move this playlist's
     * own cursor and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if ( view != null ) {
            int id = view.getId();
            if ( id == R.id.play ) {
                if (audioService != null) {
                    // The playlist is handed over before the intent, so the service plays from
                    // this list even if it last held another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                            "com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if ( id == R.id.pause ) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else
            if ( id == R.id.stop ) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else
            if ( id == R.id.prev ) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else {
                    // Without a service on this playlist there is nothing to skip in, so only this
                    // playlist's current track changes.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }
            else
            if ( id == R.id.next ) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }
            else
            if ( id == R.id.indicator_shuffle ) {
                // Any mode other than SEQUENTIAL counts as on and switches shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off));
            }
            else
            if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Handles the long-press menu. The item id is the track index, and an id of -1 goes to the
     * superclass. Each case reads the item from playlist by that index; the sound cases go through
     * the storage permission step when canWriteSettings holds and through the write-settings step
     * otherwise. Groups handled here return true, and only download-and-play and play mark an
     * analytics event.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int index = item.getItemId();
        if (index != -1) {
            boolean trackEvent = false;
            switch ( item.getGroupId() ) {
            // Only parks the item and shows the progress dialog; onPrepareDialog picks up
            // pendingItem and starts the lookup.
            case TRACK_INFO_CONTEXT_ID: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case REQUEST_SET_RINGTONE: {
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (showNotificationOption) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (showAlarmOption) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(REQUEST_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                }
                break;
            }
            case SHARE_CONTEXT_ID: {
                Intent intent = null;
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String listening = buildListeningText(shareItem);

                            if (listening.length() == 0)
                                listening = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case CacheItemContextId: {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // Download and play: a play intent for this index and playlist, plus a
                        // pending load intent for PLAYLIST_FILE, is wrapped in a PendingIntent and
                        // handed over with the download request, either straight to the bound
                        // cache service or through a DOWNLOAD start intent with AUTOPLAY set. Each
                        // PendingIntent gets its own request code from IdGenerator.next, because
                        // with flags 0 Android returns an existing PendingIntent whose intent
                        // matches apart from extras, keeping the older extras.
                        int cacheId = IdGenerator.next();
                        Playlist contextPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent(
                                "com.pelvitix.mcbruninhooffline.audio.action.PLAY", null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                                "com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                        if (contextPlaylist != null) {
                            playIntent.putExtra(
                                "com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID",
                                contextPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio553184_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra(
                                    "com.pelvitix.mcbruninhooffline.extra.TITLE",
                                    title);

                        // The load intent is built by the manager and nested as a PendingIntent,
                        // so whoever fires the play intent can also reload this playlist from its
                        // file.
                        Intent loadIntent = Audio553184_PlaylistManager.createLoadIntent(
                            this,
                            PLAYLIST_FILE);
                        playIntent.putExtra(
                            "com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent, 0)
                        );

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                cacheId,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null)
                                cacheService.downloadItem(
                                        cacheItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            else {
                                Intent serviceIntent =
                                    new Intent(
                                        "com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.pelvitix.mcbruninhooffline.extra.FROM_URI", cacheItem.uri);
                                serviceIntent.putExtra(
                                        "com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            trackEvent = true;
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DownloadCacheItemContextId: {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if ((cacheItem != null) && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        // Plain download without playing: the bound cache service is asked
                        // directly, otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            serviceIntent.putExtra(
                                    "com.pelvitix.mcbruninhooffline.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra(
                                    "com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                            cacheService.download(cacheItem.uri);
                    }
                }
                break;
            }
            // Cancel needs a bound cache service; without one the entry does nothing.
            case CancelCacheItemContextId: {
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null)
                        cacheService.cancelDownload(cacheItem.uri);
                }
                break;
            }
            case PlayCacheItemContextId:
            case PlayTrackContextId: {
                playTrack(index);
                trackEvent = true;
                break;
            }
            // Pause and stop act only on the track the service is on in this playlist; for any
            // other index the entry does nothing.
            case PauseCacheItemContextId: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            case StopPlayingCacheItemContextId: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            // Restart: for the service's current track in this playlist it seeks to 0 and resets
            // the cached progress; for any other track it only resets the cached progress, which
            // needs the cache service. The list is redrawn when either happened.
            case RestartCacheItemContextId: {
                boolean updatePlaylist = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Restart the current track from the beginning.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        updatePlaylist = true;
                    } else
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete goes to the bound cache service, or through a DELETE start intent when it is
            // not bound.
            case DeleteCacheItemContextId: {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.pelvitix.mcbruninhooffline.extra.FROM_URI", cacheItem.uri);
                            startService(serviceIntent);
                        }
                        else
                            cacheService.deleteItem(cacheItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected( item );
            }
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected( item );
    }

    /**
     * Sets up the screen: inflates the player controls, wires the buttons, creates the list,
     * restores the info dialog and status fields from a saved state, and reads the auto-play
     * track. Then it decides how the playlist arrives: with the manager idle, an expandable
     * playlist is loaded from file and any other one is built from the resource arrays and shown
     * at once; with the manager busy, the result is left to the broadcasts, which are received
     * from onStart on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553184_activity_title);

        // The audio player controls are an optional section.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated before the buttons are looked up, since they live in the
        // music_controls layout; setInflatedId with NO_ID keeps whatever id the inflated root has.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleModeIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }
        ImageButton repeatModeIndicator =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView: it is used without a null check here and in
        // many handlers. Fixed size lets the view skip resizing itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppUtils.getAppNameResId(this);

        // True when the saved state shows the info dialog was open or a lookup was running; the
        // playlist is then loaded with a max age of 0 instead of a day.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parked lookup item means the progress dialog was up, which counts as getting track
            // info even if the dialog flag was false.
            if (pendingItem != null)
                gettingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        if (!Audio553184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio553184_track_types,
                    R.array.Audio553184_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed while track info was showing or loading.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built directly from the four resource arrays, with the
                // saved modes and this class name as its id, then shown at once without the
                // manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio553184/playlist_0";
                playlistBuilder = playlistBuilder.addTracks(
                        this,
                        R.array.Audio553184_track_files,
                        R.array.Audio553184_track_titles,
                        R.array.Audio553184_track_descriptions,
                        R.array.Audio553184_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start needs the expandable check here; after recreation the flags came
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio553184_track_types,
                    R.array.Audio553184_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh animation, which the PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast stops.
            if (Audio553184_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Initial tints from the toolbar theme; onToolbarSwatchReady applies them again with the
        // swatch's foreground color.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The activity caches each one after the first showDialog and
     * calls onPrepareDialog on every show, until removeDialog drops it. The info dialog clears
     * showingTrackInfo on OK or cancel; the progress dialog's cancel stops a running lookup,
     * clears the parked item and removes itself, so the next lookup creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog ringProgressDialog = new ProgressDialog(this);
                dialog = ringProgressDialog;
                ringProgressDialog.setMessage(getString(R.string.getting_track_info));
                ringProgressDialog.setIndeterminate(true);
                ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, showing share as an action when room allows or removing it. The
     * refresh item is kept only when needRefreshAction holds, and a refresh animation requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops references to the item and service before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding, so restoreListPosition can return to it
     * once the new list arrives. Share prefers the service's now playing text when a track is
     * prepared, then the playlist's current item, then the app name. The repeat items act only
     * with a playlist; stop sends the stop action when the service exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share: {
                String listening = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            (!trackName.equals(getString(R.string.no_track))))
                        listening = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                        listening += (((listening.length() > 0) ? " " : "") + currentItem.uri);
                }
                else
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listening = buildListeningText(
                        playlist.getCurrentItem()
                    );
                }

                if (listening.length() == 0)
                    listening = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position on every pause so a later refresh or creation can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Prepares the managed dialogs each time they are shown. For track info it fills the title and
     * shows each of artist, album, year, status and description only when its text is non-empty,
     * hiding its heading and divider otherwise. For the progress dialog it starts the lookup for
     * pendingItem, choosing a stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackHeading != null)
                    trackHeading.setText(
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));

                {
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                }

                {
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                }

                {
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                }

                {
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                }

                {
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (trackDescription != null) {
                            trackDescription.setText(trackInfoDescription);
                            trackDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting waits for layout so scrollTo has content to scroll;
                            // trackInfoScrollY is 0 for a new dialog and the saved value after
                            // recreation.
                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (trackDescription != null)
                            trackDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Live streams: a lookup runs only when hasNewHtml accepts the uri; otherwise the
            // dialog opens with empty metadata straight away.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(
                            new MetadataDownloadListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Other items use TrackInfoLoadCallback; an asset is read through a file
                // descriptor from the app's assets, anything else by its uri.
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetsFile = item.uri;
                        // Example: folder Audio553184/playlist_0 and uri a.mp3 give the asset path
                        // Audio553184/playlist_0/a.mp3; an empty folder uses the uri alone.
                        String assetsFolder = playlist != null ? playlist.folder : "Audio553184/playlist_0";
                        String assetsPath = (assetsFolder != null && !"".equals(assetsFolder)) ?
                                assetsFolder + "/" + assetsFile :
                                assetsFile;
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(assetsPath);
                        assetTask.execute(fileDescriptor);
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the lookup and still opens the info dialog for
                        // the item, through ShowTrackInfoRunnable.
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // No parked item, as after a cancel, posts TrackInfoErrorRunnable instead of starting
            // a lookup.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; SEQUENTIAL maps to off and any other shuffle mode to on, and any repeat mode besides
     * ONE_TRACK and ALL_TRACKS maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Check the shuffle menu item matching our shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem modeMenuItem = shuffleSubMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        // Check the repeat menu item matching our repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatMenuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMenuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Finishes the storage permission step: a grant for one of the three request codes sets the
     * track at pendingTrackIndex as the matching sound. The parked request is cleared on every
     * result, granted or not, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Another activity may have expanded and saved the playlist in the meantime.
        if (playlistExpandable) {
            // Status EXPANDED triggers a new expansion and skips the load; SAVED reloads with a
            // one day max age; any other status leaves the list as it is.
            AdManager.refresh();
            PlaylistStatus status = Audio553184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and status fields under the keys onCreate reads, so the keys must
     * match on both sides. The scroll position is read from the live dialog view only while it
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects what the screen needs while visible: binds the playback service unless bound or
     * already requested, binds the cache service, registers the three local receivers once each,
     * then refreshes the controls. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.pelvitix.mcbruninhooffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra(
                    "com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        updateSeekAndControls();
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless the manager is
     * already saving or expanding it. The cache sync and blinker stop, both services are unbound,
     * the receivers unregistered, and the cached title view and seek bar dropped so they are found
     * again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio553184_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinker != null)
            blinker.stop();

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the foreground color is applied
     * either way through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int foreColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(swatchColor);
        }
        applyThemeColors(foreColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout; it must contain the recycler that onCreate uses
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
        }

    } // public class SetRingtoneReceiver

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes, sync it into the service and the list, and restart the cache sync;
     * LOADED also saves it and refreshes the controls, EXPANDED stops the refresh animation.
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service has none or holds this same playlist.
                boolean needsPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat and shuffle modes are applied to the loaded playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio553184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();

                    updateIndicators();
                    // Saves the adopted list, with the modes just applied, through the manager.
                    savePlaylist();

                    // When the service had no playlist or the same one, it is pointed at the
                    // adopted object so both share it.
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else
            if ("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else
            if ("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsPlay = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio553184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();

                    updateIndicators();

                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else
            if ("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else
            if ("com.pelvitix.mcbruninhooffline.Audio553184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    } // public class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
        }

    } // public class AudioCacheServiceReceiver

    /**
     * Mirrors playback broadcasts in the controls, but only while the service holds this playlist;
     * broadcasts arriving while it holds another are dropped before any action is read.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on null or an unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    // Example: a statusText holding a song title is cleared to an empty string,
                    // while the no_track text stays.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Don't clear the "No track" text
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updateSeekAndControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    // A paused track keeps its position, and the blinking time label marks the
                    // pause.
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // The list is redrawn after every state change, including states with no case
                // above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else
            if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real title arriving while the service is stopped
                // is blanked, unless the title already shows no_track, matching the Stopped case.
                if ((trackName == null) || (trackName.length() == 0))
                    trackName = getString(R.string.no_track);
                else
                if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    trackName = "";
                setTrackTitle(trackName);
            }
            else
            if ("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reported through the other broadcasts.
            }
            else
            if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without one changes
                // nothing.
                String message = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }

    } // public class AudioServiceReceiver

    // Runs the cache sync once the cache service is bound and a playlist is set.
    private void startCacheSync() {
        // Needs both the playlist and the bound cache service; it is called again from each place
        // that changes either, and a running task is cancelled so only the newest run redraws the
        // list.
        if (playlist != null && cacheService != null) {
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Runs off the main thread and reads the activity's fields directly through this
         * reference, which startCacheSync sets before execute. With a player service it also maps
         * the player's state onto the current item's cache entry; without one it only checks
         * files. Returns whether any entry changed, which onPostExecute uses to decide on a
         * redraw.
         */
        Audio553184 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both flags are read once per run, so a change mid-run takes effect on the next
                // sync.
                boolean storageAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in for the
                    // current one; the player-state step below also requires playingThis, so no
                    // entry takes the player's state.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an entry marked downloaded whose file is gone, or whose
                                // storage is unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are resumed only when downloads are allowed; an
                                // entry still PLAYING or STREAMING that is not the service's
                                // current track in this playlist is set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a player that is neither leaves
                            // the entry as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    playerState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flag and the file are reconciled,
                    // by the same rules as above.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean returned by doInBackground; a cancelled task or an unchanged
            // cache causes no redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
