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
 * Acts as the click listener for its own control buttons and as the row click and row context-menu
 * listener that the playlist adapter is given in refreshPlaylistView.
 */
public class Audio553179 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    // Activity enabled flag
    private static boolean enabled = true;

    // Decides whether the parent activity can be reached
    private static AndromoActivity.FeatureChecker parentChecker = new AndromoActivity.FeatureChecker();


    // UI state
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to tell whether a
     * real title is showing, and it is carried through the saved instance state.
     */
    private String statusText;


    // Track Info dialog
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog (id 2): filled by showTrackInfo, read by onPrepareDialog,
     * and saved and restored so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description scroll view. It is captured in
     * onSaveInstanceState while the dialog shows, reapplied in onPrepareDialog, and reset to 0
     * whenever showTrackInfo loads new content.
     */
    int trackInfoScrollY;
    /**
     * Lookup started by onPrepareDialog for dialog 3. showTrackInfo clears it when results arrive,
     * and it is cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and parceled into the
     * saved state, so a recreated activity knows a lookup was under way; showTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * Address compared by isHtmlChanged; a live stream whose address equals it skips the metadata
     * request. It is restored from and saved to the instance state, and volatile so a write made
     * on another thread is visible here.
     */
    volatile String lastBadHtml;


    /**
     * True when the track resources can be expanded by the playlist manager. It gates saving in
     * onStop and the status check in onRestart, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the playlist is shown. onCreate clears it;
     * refreshPlaylistView and onServiceConnected consume it at most once, and a pending
     * autoPlayTrack takes precedence over it.
     */
    private boolean pendingPlaylistRefresh;


    // Configuration changes
    private boolean configChanging;


    // Playlist list view
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreScrollPosition and saveListPosition to reapply and record the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;


    // Action bar controls
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner should run. showRefreshProgress sets it only when the refresh
     * menu item does not exist yet, so onCreateOptionsMenu can start the spinner once the item is
     * created; it is saved across recreation.
     */
    private boolean actionProgressRunning;
    /**
     * Keeps the refresh item in the options menu. It is set only on paths where the playlist is
     * expandable, and saved across recreation.
     */
    private boolean needRefreshAction;


    // The playlist
    private Playlist playlist;


    // Overall player controls
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily by the setters and by updatePlayPauseButtons;
     * onStop and playTrackAt null some of them so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    // Audio service
    private AudioService audioService;
    /**
     * Non-null only while registered: onStart creates it and registers it with the local broadcast
     * manager, and onStop unregisters it and sets it back to null. The other two receivers follow
     * the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;


    // Audio cache
    private CacheListener cacheListener;


    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;


    // Context menu selection handling
    private int pendingRequestCode = -1;
    /**
     * Sound command waiting for a permission step: the code is 1, 2 or 3 (ringtone, notification,
     * alarm) and the argument is a row position. Both return to -1 once the request is carried
     * out, declined or cancelled.
     */
    private int pendingRequestArg = -1;


    // Set ringtone receiver
    private SetRingtoneReceiver ringtoneReceiver;


    // Player type
    private PlayerType playerType = PlayerType.STREAM;


    // Message
    private Toast toast = null;


    // Color highlights for shuffle and repeat toggles
    private int activeColor = -536870913;
    /**
     * Tints for the control icons. applyToolbarTheme replaces these starting values with colors
     * from the toolbar theme or a palette color, and the indicator methods pick one or the other
     * per mode.
     */
    private int inactiveColor = -536870913;


    // Internal state
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending marks a bindService call
     * that has not been answered, so onStart does not bind a second time. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Switches for the context-menu sound and share commands and for the share action. Each is
     * checked when the menu is built and again when a selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Main-thread handler created with the activity; the track info code posts dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Current cache sync. startCacheSync cancels the previous one before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;


    // ID of application to share as fallback
    int defaultAppId = -1;


    // ID of track to play after playlist loads
    private int autoPlayTrack = -1;


    // Handle connection with audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the bind completes. It takes the service object from the binder, redraws the
        // controls, then reconciles the activity's playlist with the service's and consumes any
        // pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the calls below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Set before updatePlayerUi so that code running from here sees the service as bound.
            serviceBound = true;

            // Update screen controls
            updatePlayerUi();

            // A pause on this same playlist restarts the blinking time display, the same effect a
            // Paused broadcast has in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Check if we have a non-empty playlist from the audio service
            Playlist servicePlaylist = null;
            // Needs both sides: with no playlist yet, the reconciliation waits for
            // PlaylistManagerReceiver, which calls syncWithServicePlaylist.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist replaces ours, so the
                // list shows the live current index and states. A non-empty different playlist is
                // left alone and ours is not handed over. A null or empty one receives ours in the
                // else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use playlist from audio service
                        playlist = servicePlaylist;
                        // The sync runs after the swap so it reads the adopted playlist object.
                        startCacheSync();
                        // Every hand-over of this playlist to the service also zeroes startIndex
                        // and turns autoplay off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update screen
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter exists only after refreshPlaylistView has run once.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Assign our playlist to audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack is consumed here only if the playlist already exists; otherwise it
                // waits for refreshPlaylistView. Both paths reset it to -1, so a requested track
                // plays once. Like refreshPlaylistView, this path leaves running playback and a
                // pause on this playlist alone.
                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays here and autoPlayTrack returns to -1, so refreshPlaylistView will not
                // start it a second time. pendingPlaylistRefresh is also cleared, so track 0 is
                // not started afterwards.
                if (autoPlayTrack >= 0) {
                    // Set pending track to play
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else {
                    // Without a specific track, a pending refresh request starts track 0 under the
                    // same canAutoPlay rule.
                    if (pendingPlaylistRefresh) {
                        // Set pending track to play
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        pendingPlaylistRefresh = false;
                    }
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // Redraws both indicators with the modes resolved by getShuffleMode and getRepeatMode,
            // whose fallbacks can now read the service.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    // Handle connection with cache service
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On bind, selects the shared cache file, folds the older per-activity cache file into it,
        // then starts a sync. The sync reads the cache, so selecting and merging come first.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Unlike the playback connection there is no pending flag, so onStart binds again
            // whenever this flag is false.
            cacheServiceBound = true;

            // Select the default audio cache
            cacheService.selectCache("audio_cache.dat");

            // Update the new cache from the old cache
            cacheService.mergeAndDelete("Audio553179_cache.dat");

            // startCacheSync needs both a playlist and the cache service, so whichever of the two
            // arrives last starts the sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last reference; only the bound flag and the listener are
            // cleared.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };


    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the current-time view and then flips it, so successive
        // ticks alternate between hidden and shown. BlinkTimer sets the pace; hideTrackTitleBlink
        // stops it and forces the view visible.
        @Override
        public void run() {
            // Reads the field into a local so a view that has not been looked up yet is simply
            // skipped.
            TextView currentTimeView = Audio553179.this.currentTimeView;

            if (currentTimeView != null) {
                if (Audio553179.this.blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio553179.this.blinkVisible = !Audio553179.this.blinkVisible;
            }
        }
    });


    // Updates seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and current time from the service, then posts itself again after
        // 1000 ms only while the service reports playing, so a pause or stop ends the loop at the
        // next tick. updatePlayerUi starts it.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; the bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio553179.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    // Audio service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's playlist, so
         * playback of another playlist leaves this screen's controls untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState constant name; valueOf throws on an
                // unknown name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped: rewinds the bar and label, shows the play button, stops the blink,
                    // and blanks the title unless it already shows the no-track text.
                    case Stopped:
                        // Update seek bar
                        if (seekBar == null) {
                            // Get seek bar
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Update text
                        String zeroTimeText = "0:00";

                        setCurrentTimeText(zeroTimeText);

                        updatePlayPauseButtons(false);

                        hideTrackTitleBlink();

                        // Set status text
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // Paused: the bar keeps its position, the play button returns and the current
                    // time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    // Preparing: takes the new track's now-playing text, shows pause, and rewinds
                    // the bar and label to zero until the Playing state arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        hideTrackTitleBlink();

                        // Update seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Update text
                        String equalsTimeText = "0:00";

                        setCurrentTimeText(equalsTimeText);

                        break;

                    // Playing: updatePlayerUi reads duration and position and starts the progress
                    // updater, and the blink left from a pause is stopped.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        hideTrackTitleBlink();

                        break;
                }

                // After any state change the rows are rebound so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Position updates move the bar and the label together; the position extra
                // defaults to 0 when missing.
                if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update seek bar
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        String currentTimeText = TimeFormatter.format(position);

                        setCurrentTimeText(currentTimeText);
                    }
                }
                else {
                    if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Get now playing text
                        String nowPlayingText = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");

                        // Example: an empty or missing text becomes the no_track string, so this
                        // branch never leaves the title blank on its own.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        else {
                            if (audioService != null) {
                                AudioService.PlaybackState state = audioService.getState();

                                // While stopped with a real title showing, a non-empty text blanks
                                // the title instead, matching the Stopped handling above.
                                if (state == AudioService.PlaybackState.Stopped) {
                                    // Clear the text when stopped and a track title is shown
                                    if (statusText != null) {
                                        if (!statusText.equals(getString(R.string.no_track))) {
                                            nowPlayingText = "";
                                        }
                                    }
                                }
                            }
                        }

                        setTrackTitle(nowPlayingText);
                    }
                    else {
                        if ("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action)) {
                        }
                        else {
                            // Error messages take the title slot; a missing message changes
                            // nothing.
                            if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action)) {
                                // Show error
                                String message = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");

                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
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



    // Playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one
         * and updates the UI, a not-loaded reply starts an expansion, and an expansion error stops
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Assign to the service only if it has no other playlist
                boolean assignToService = true;

                // && binds tighter than ||, so assignment is refused when there is no service, or
                // when the service holds a different playlist. Example: the service plays another
                // screen's playlist, so the loaded one is shown here but not handed over.
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    assignToService = false;
                }

                // Modes are read before the playlist field is replaced, because getShuffleMode and
                // getRepeatMode fall back to the current playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get loaded playlist. We will have to set the mode because the loaded playlist
                // doesn't know the current mode until the mode changes through an interface method
                Playlist newPlaylist = Audio553179_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Adopt the modes of the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set playlist item status from the audio service playlist
                    syncWithServicePlaylist(playlist);

                    // Update UI
                    refreshPlaylistView();
                    startCacheSync();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back to the JSON file through savePlaylist, which
                    // also puts it into the manager's static slot.
                    savePlaylist();

                    // assignToService being true implies audioService is non-null, per the check
                    // above.
                    if (assignToService) {
                        // Assign the new playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh player UI
                    updatePlayerUi();

                    // Restarts the blink when this playlist is paused, since updatePlayerUi alone
                    // does not start it.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else {
                // No saved copy was loaded, so the playlist is expanded from resources;
                // expandPlaylist starts the refresh spinner.
                if ("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Expand playlist from resources
                    expandPlaylist();
                }
                else {
                    if ("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Assign to the service only if it has no other playlist
                        boolean assignToService = true;

                        if (audioService == null || audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                            assignToService = false;
                        }

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        // Get expanded playlist. We will have to set the mode because the
                        // expanded playlist doesn't know the current mode until the mode
                        // changes through an interface method
                        Playlist newPlaylist = Audio553179_PlaylistManager.getCurrentPlaylist();
                        // With no playlist from the manager the view keeps its current list, but
                        // the spinner below is still hidden.
                        if (newPlaylist != null) {
                            // Adopt the modes of the current playlist
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncWithServicePlaylist(playlist);

                            // Update UI
                            refreshPlaylistView();
                            startCacheSync();

                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (assignToService) {
                                // Assign the new playlist to the audio service
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        // Hide progress spinner
                        hideRefreshProgress();
                    }
                    else {
                        if ("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        }
                        else {
                            if ("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusName = intent.getStringExtra(
                                    "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");

                                if (statusName != null) {
                                    // valueOf throws on a status name missing from PlaylistStatus.
                                    // Only ERROR_EXPANDING changes the UI, by hiding the spinner
                                    // that expandPlaylist started.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            hideRefreshProgress();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // Set ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    // Make up now playing text for sharing an audio item
    private String getNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" from the non-empty tags, appends the address for
        // remote items, and fills the listening_to string with it. Example: title T, artist A,
        // year Y and no album give "T (A, Y)"; with only the title it is "T".
        String nowPlayingText = "";

        if (audioItem != null) {
            // Make up text from tags, if present
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlayingText = trackTitle;

                // The parenthesis appears only when at least one of album, artist or year is
                // non-empty, and the present ones are joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            nowPlayingText += artist;

                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                // Remote items add their address after a space, so the shared text includes it.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                // Without a title, the address alone is used when non-empty; otherwise the text
                // stays empty.
                String path = audioItem.uri;

                if (path != null && path.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // Even an empty text goes through listening_to, so callers receive the formatted string
        // with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }


    // Set the sound after making sure external storage may be written
    private void setSoundWithPermission(int type, int itemIndex) {
        // Save pending request
        pendingRequestCode = type;
        // Stored first so that the dialog's OK button and onRequestPermissionsResult can recover
        // the command and row later.
        pendingRequestArg = itemIndex;

        // Check if app can write external storage
        int checkResult = ContextCompat.checkSelfPermission(
            Audio553179.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission the request goes either straight to the system prompt or
        // through an explanation dialog first; with it, the command runs at once in the else
        // branch.
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // External storage permission not granted. Check if we should explain why we need it
            boolean shouldRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(
                Audio553179.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // shouldShowRequestPermissionRationale is false before the first request and after the
            // user chose not to be asked again; in both cases the system request goes out without
            // the explanation dialog.
            if (!shouldRequestPermission) {
                // Request the permission without explanation
                ActivityCompat.requestPermissions(
                    Audio553179.this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);

                // The type doubles as the request code, so onRequestPermissionsResult maps codes
                // 1, 2 and 3 back to sound types and finishes the request there.
                return;
            }

            // Explain why we need the permission and request it
            String explanation = getString(R.string.file_save_permission_request);

            // The explanation dialog's OK button sends the same request using the stored code;
            // Cancel, any other button and dismissal with back all reset the pending request.
            showPermissionDialog(
                explanation,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear pending request
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;

                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission
                                ActivityCompat.requestPermissions(
                                    Audio553179.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode);

                                break;
                            }

                            default: {
                                // Clear pending request
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending request
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
        }
        else {
            // External storage permission granted
            switch (pendingRequestCode) {
                // With permission already held the request is carried out at once. Example: code 2
                // for row 5 calls setRingtone(5, TYPE_NOTIFICATION). A code other than 1, 2 or 3
                // does nothing, and the pending values are reset either way.
                case 1:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending request
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }


    // Load playlist
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON file; its replies reach
        // PlaylistManagerReceiver. maxAge is the oldest saved copy the caller accepts, in
        // milliseconds: onCreate passes one day or 0, onRestart one day.
        Intent serviceIntent = new Intent(
            "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.LOAD",
            null,
            this,
            Audio553179_PlaylistManager.class);

        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553179_playlist.json");

        // Set maximum playlist age to load
        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }


    // Show track information
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metaData) {
        // Entry point for the lookup callbacks. Clearing the task and pending item first means
        // onSaveInstanceState no longer records a lookup in progress; the dialog work itself is
        // posted to the main thread.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reopen dialog with information we have so far
                    removeDialog(3);

                    // Compared by reference with the shared empty instance, which stands for no
                    // metadata.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        // Set track playlist information
                        String newLine = System.getProperty("line.separator");

                        String trackTitle;
                        String shoutcastInfo;

                        // A non-empty stream song title is appended to the item title after a
                        // blank line.
                        if (metaData.getSongTitle().length() > 0) {
                            // Combine item title with shoutcast title
                            trackTitle = audioItem.title + newLine + newLine + metaData.getSongTitle();
                        }
                        else {
                            // Have only item title
                            trackTitle = audioItem.title;
                        }

                        // Stream status text: online or offline by whether status is non-zero,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        shoutcastInfo = getString(metaData.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine
                            + getString(R.string.metadata_current_listeners, metaData.currentListeners,
                                metaData.uniqueListeners)
                            + newLine
                            + getString(R.string.metadata_peak_listeners, metaData.peakListeners)
                            + newLine
                            + getString(R.string.metadata_max_listeners, metaData.maxListeners)
                            + newLine
                            + getString(R.string.metadata_bitrate, metaData.bitrate);

                        // Album, artist and year are blanked for streams, so onPrepareDialog hides
                        // those sections.
                        trackInfoTitle = trackTitle;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcastInfo;
                        trackInfoDescription = audioItem.description;
                    }
                    else {
                        // Have only item title and description
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                    }

                    // New content opens at the top; only a restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;

                    // Flag that we are showing track info
                    showingTrackInfo = true;

                    // Show dialog
                    showDialog(2);

                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }


    // Update shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Get indicator
        final ImageButton indicator = (ImageButton) findViewById(
            R.id.indicator_shuffle);

        // SHUFFLE only retints the current image with the active color; SEQUENTIAL and any other
        // mode reset the shuffle image and use the inactive color.
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }


    // Set shuffle mode and indicator
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes into our playlist and separately into the service's, which can be a
        // different object; SHUFFLE reorders each one.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is reshuffled only when its order differs from ours. Example:
            // when the service holds the very object shuffled above, hasSameOrder is true and it
            // is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle if it matches our playlist
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences prefs = getActivityPrefs();

        // Saved under PLAYLIST_MODE, the key loadShuffleMode reads; commit writes to disk
        // synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Only non-empty messages are toasted; the options menu passes null, while the indicator
        // button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    // Update repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Get indicator
        final ImageView indicator = (ImageView) findViewById(
                R.id.indicator_repeat);

        // ONE_TRACK switches to the repeat-one image; ALL_TRACKS and OFF use the plain repeat
        // image, tinted with the active and inactive colors respectively.
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(
                        ThemeUtils.getAttributeColor(Audio553179.this, R.attr.colorPrimary));

                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }


    // Set repeat mode and indicator
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the mode through its setter and our playlist through its field; the
        // mode is then saved under REPEAT_MODE, the key loadRepeatMode reads.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    // Open dialog noting reason why permission is needed
    private void showPermissionDialog(String reason, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the which argument; the cancel
        // listener covers dismissal by back press or outside touch.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(Audio553179.this);

        builder.setMessage(reason)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    // Update play/pause buttons based on state of player and playing this playlist
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service plays this playlist; otherwise
        // play. When both buttons are found, exactly one of them is visible.
        boolean showPause = false;

        if (playing) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }

        // Get play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Get pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Whether the given address differs from the last one whose metadata could not be read
    private boolean isHtmlChanged(String html) {
        // True for a non-null address that differs from lastBadHtml. Example: with lastBadHtml
        // null, any non-null address counts as changed; a null address never does.
        boolean changed = html != null && !html.equals(lastBadHtml);

        return changed;
    }


    // Whether the cached file for the given path exists
    private boolean cachedFileExists(String path) {
        // Requires a cache service object and a non-empty path before touching the file system;
        // CacheSyncTask calls this from its background thread.
        return cacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }


    // Request the WRITE_SETTINGS permission
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Save pending request
        pendingRequestCode = type;
        // Stored first so onActivityResult can resume the command once the user returns from the
        // system screen.
        pendingRequestArg = trackIndex;

        // Explain why the app needs to write settings
        String explanation = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
            explanation,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // Clear pending request
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;

                            break;
                        }

                        // OK opens the system write-settings page for this package, and the return
                        // lands in onActivityResult with request code 50. Cancel, other buttons
                        // and dismissal reset the pending request.
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Request WRITE_SETTINGS permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.pelvitix.mcbruninhooffline");

                            intent.setData(uri);

                            startActivityForResult(intent, 50);

                            break;
                        }

                        default: {
                            // Clear pending request
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;

                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clear pending request
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }


    // Copy the service's current track position and state into the given playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a playlist nothing happens, and the service is not reassigned.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // equals is checked against the field playlist, which the playlist manager
                // receiver has already set to newPlaylist. When the service already holds that
                // very object, index matching is skipped and only the player state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A different playlist in the service is left alone: the method returns before
                    // handing over the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service plays index 4 and row 4 of the new playlist is the same
                    // item, so 4 is kept; if a reload moved that item to row 6, indexOf or
                    // indexOfUri finds 6. No match leaves the new playlist's index as it was.
                    int offset = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the new playlist has the playing item
                    // there. A -1 or a mismatch falls back to searching the new playlist, first
                    // by item and then by address, because a reloaded or re-expanded playlist
                    // holds new item objects.
                    if (!newPlaylist.isValidIndex(offset) || !AudioItem.areSame(newPlaylist.getItem(offset),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Find by item
                            offset = newPlaylist.indexOf(currentItem);

                            if (offset == -1) {
                                // Find by address
                                offset = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            offset = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(offset)) {
                        newPlaylist.setCurrentIndex(offset);
                    }
                }

                // Get player state
                newPlaylist.playerState = audioService.getState();
            }

            // Assign updated playlist to audio service
            audioService.setPlaylist(newPlaylist);
            // Every place that hands the service a playlist zeroes startIndex along with it. A
            // null service playlist also ends up here, so the new playlist is assigned without any
            // state copied.
            audioService.startIndex = 0;
        }
    }


    // Display message as toast
    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the text of one still showing
        // instead of queueing another.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio553179.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    // Whether the app can write settings on this device
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        // Before API 23 write-settings access comes with the install-time permission, so it counts
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audio553179.this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }


    // Update color overrides for player controls and indicator icons
    private void applyToolbarTheme(int color) {
        // -1 means no palette color: the active color comes from the toolbar theme's primary text
        // color, or keeps its value when the theme attribute is missing.
        if (color == -1) {
            // Get theme resource ID for the toolbar
            int toolbarTheme = ThemeUtils.getAttributeResourceId(Audio553179.this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(Audio553179.this, toolbarTheme));

                activeColor = color;
            }
        }
        else {
            // Set active color to specified color
            activeColor = color;
        }

        // The inactive color starts equal to the active one and becomes a lower-contrast secondary
        // text color only when a toolbar theme is present.
        inactiveColor = activeColor;

        // Get theme resource ID for the toolbar
        int toolbarTheme = ThemeUtils.getAttributeResourceId(Audio553179.this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            // Set inactive color to a lesser contrast color than active color
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.resolveTheme(Audio553179.this, toolbarTheme), activeColor);
        }


        // Set overrides
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        // Play, pause, previous, next and the time and title texts take the active color; shuffle
        // and repeat take the inactive one here, and the indicator methods later retint them by
        // mode.
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }


    // Start the service that sets the item as ringtone, notification or alarm sound
    private void setRingtone(int trackIndex, int type) {
        // Checks, in order, external storage, a playlist, a valid item, not a live stream, and a
        // phone radio for ringtones; each failure shows a long toast and returns. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Get audio item
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // Live streams are refused, with the sound type named in the message.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio553179.this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone cannot be set on a device without phone radio
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only TYPE_RINGTONE needs a radio; notification and alarm sounds proceed
                        // on devices without one.
                        Toast.makeText(Audio553179.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // Start service that will set the sound
                    Intent intent = new Intent(
                        Audio553179.this, SetRingtoneService.class);

                    intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra(
                        "com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(Audio553179.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(Audio553179.this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Media is not mounted
        Toast.makeText(Audio553179.this, getString(
            R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
    }


    // Set total time text
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    // Play specified track
    private void playTrackAt(int trackIndex) {
        // Get the track item
        AudioItem audioItem = null;

        // Set play position
        if (playlist != null) {
            // The index is set before the hand-over, so the service receives the playlist already
            // pointing at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, and when it returns none nothing is sent. recyclerView
        // must already be set, as onCreate does.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            // Without a service object the request is dropped.
            if (audioService != null) {
                // Assign playlist to audio service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // TRACK_INDEX tells the service which row to start.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio553179.this, audioService.getClass());

                intent.putExtra(
                    "com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Nulled so setTrackTitle looks the view up again.
                trackTitleView = null;

                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // redraws the controls; otherwise they are redrawn now.
                if (!serviceBound) {
                    // Service is not bound, bind now so as to pick up current playlist
                    serviceBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Update screen
                    updatePlayerUi();
                }
            }
        }
    }


    // Set current time text
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    // Get analytics event name
    private static String getAnalyticsEvent() {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        String event = "Audio";

        event = event.toLowerCase() + "_event";

        return event;
    }


    // Get sound type name
    private String getSoundTypeName(int type) {
        int nameRes;

        // Only the three RingtoneManager types map to a name; any other value throws
        // IllegalArgumentException, so callers must pass one of those.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }

        return getString(nameRes);
    }


    // Set track title
    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so the saved state and later
        // comparisons still see it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    // Expand from resources and save
    private void expandPlaylist() {
        // Expand playlist from resources
        Intent serviceIntent = new Intent(
            "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio553179_PlaylistManager.class);

        // Create playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio553179.this);

        // A playlist carrying folder, modes and the class-name id, with no tracks added, is put
        // into the manager's static slot before the service starts; PlaylistManagerReceiver reads
        // the expanded result back from that same slot.
        playlistBuilder.folder = "Audio553179/playlist_2";

        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        String typeName = getClass().getName();

        // The class name is the playlist id, as in onCreate's resource-built playlist, so both
        // paths produce the same id.
        playlistBuilder.id = typeName;

        // Set current playlist being built
        Audio553179_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Pass the track resources
        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio553179_track_files);

        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio553179_track_titles);

        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio553179_track_descriptions);

        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio553179_track_types);

        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553179_playlist.json");

        // The four resource arrays describe the tracks, and SAVE_AFTER_EXPANDING requests a save
        // to the JSON file; the expanded branch of PlaylistManagerReceiver does not call
        // savePlaylist itself.
        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }


    // Refresh the playlist view
    private void refreshPlaylistView() {
        // Without the recycler nothing happens, including any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap in the current playlist.
        if (adapter == null) {
            adapter = new PlaylistAdapter(Audio553179.this, Audio553179.this,
                Audio553179.this, playlist, R.layout.audio_list_row_audio553179);

            recyclerView.setAdapter(adapter);
        }
        else {
            // Tell adapter the playlist changed
            PlaylistAdapter rowAdapter = (PlaylistAdapter) adapter;

            if (rowAdapter != null) {
                rowAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        restoreScrollPosition();

        // Same auto-play rule as onServiceConnected: a stopped service, or one paused on another
        // playlist, starts the requested track, or track 0 for a pending refresh. Without a
        // service the requests wait for the connection.
        if (playlist != null && audioService != null) {
            // Decide what to do
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisPlaylist)) {
                    // Start playing the requested track
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingPlaylistRefresh = false;

            }
            else {
                if (pendingPlaylistRefresh) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());

                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                        // Start playing the first track
                        playTrackAt(0);
                    }

                    pendingPlaylistRefresh = false;
                }
            }
        }
    }


    // Get preferences
    private SharedPreferences getActivityPrefs() {
        // Modes live in a file named for the audio activity, while the list position uses
        // getPreferences, a file tied to this activity's class name.
        SharedPreferences prefs = getSharedPreferences(
            "com.pelvitix.mcbruninhooffline.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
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
    protected boolean isParentReachable() {
        // Parent reachability is decided by the static checker with the key "material".
        return parentChecker.isEnabled(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    // Get saved and current, not saved playlist repeat
    private Playlist.RepeatMode getRepeatMode() {
        // Get saved value
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // loadRepeatMode returns null only when no preferences object is obtained; then the
        // playlist's mode, the service's mode, or OFF is used, in that order.
        if (repeatMode == null) {
            // Get unsaved values
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }


    // Get saved and current, not saved playlist shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        // Get saved value
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // Same fallback order as getRepeatMode, ending at SEQUENTIAL.
        if (shuffleMode == null) {
            // Get unsaved values
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }


    // Load saved repeat mode
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get preferences
        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null) {
            // Get value
            String repeatName = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            // Defaults to OFF when nothing is stored; a stored name not in the enum makes valueOf
            // throw.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }


    // Load saved shuffle mode
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Get preferences
        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null) {
            // Get value
            String modeName = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            // Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf
            // throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }


    // Restore playlist position
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    // Save playlist position
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, and it is stored as 0. The playlist's player state
            // and current index are written alongside.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    // Whether this is the playlist playing in audio service
    private boolean isPlayingThisPlaylist() {
        // Compares our playlist with whatever the service holds; false when either is missing.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    // Whether this device has a phone radio
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    // Get whether the external storage is mounted
    private static boolean isExternalStorageMounted() {
        boolean mounted;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
        mounted = (Environment.MEDIA_MOUNTED.equals(state));

        return mounted;
    }


    // Show refresh progress
    private void showRefreshProgress() {
        boolean startAnimation = false;

        // With the menu item present, an indeterminate progress view replaces its icon and the
        // flag is cleared; without it, the flag is set so onCreateOptionsMenu starts the spinner
        // later.
        if (refreshMenuItem != null) {
            // Start animating action
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        else {
            startAnimation = true;
        }

        actionProgressRunning = startAnimation;
    }


    // Hide refresh progress
    private void hideRefreshProgress() {
        // Clearing the action view restores the plain refresh icon.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        actionProgressRunning = false;
    }


    // Update player UI
    private void updatePlayerUi() {
        // Get seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is live only while the service plays this playlist; otherwise the controls
            // drop to an idle state with zeroed times and the no-track title.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Get status
                if (audioService.isPrepared()) {
                    // The max is the duration in milliseconds, so progress values are positions in
                    // the same unit.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text fills the title when no title view is cached, no status
                    // is set, or the no-track text is showing; a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int milliseconds = audioService.getCurrentPosition();

                    String currentTimeText;

                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);

                        currentTimeText = TimeFormatter.format(milliseconds);
                    }
                    else {
                        seekBar.setProgress(0);

                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    milliseconds = audioService.getDuration();

                    String totalTimeText;

                    if (milliseconds != -1) {
                        totalTimeText = TimeFormatter.format(milliseconds);
                    }
                    else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    // Starts the once-a-second updater only while playing; a paused track shows
                    // its position once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // A service not yet prepared shows a rewound bar but leaves the labels as they
                    // were.
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call, replacing the earlier one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from this class arrive with
                        // fromUser false. The label follows the drag even when another playlist is
                        // playing, though no seek is sent then.
                        if (fromUser) {
                            // User changed position
                            if (audioService != null) {
                                // If we are playing the playlist supported by the audio
                                // service, send a seek request to it
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String currentTimeText =
                                    TimeFormatter.format(progress);

                                setCurrentTimeText(currentTimeText);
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

                // Update play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // We are just disabling the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // Update text
                String timeText = "0:00";

                setCurrentTimeText(timeText);
                setTotalTimeText(timeText);

                // Set status text
                String notPlaying = getString(R.string.no_track);

                setTrackTitle(notPlaying);

                hideTrackTitleBlink();

                // Rows are rebound so they stop showing any earlier playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    // Save playlist
    private void savePlaylist() {
        // Puts the current playlist into the manager's static slot and then asks the service to
        // write it to the JSON file; the slot must be filled before the service runs.
        Intent serviceIntent = new Intent(
            "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.action.SAVE",
            null,
            Audio553179.this,
            Audio553179_PlaylistManager.class);

        serviceIntent.putExtra(
            "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553179_playlist.json");

        // Set current playlist being saved
        Audio553179_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected boolean isDetailActivity() {
        boolean detail = false;

        return detail;
    }


    // Hide text blink
    private void hideTrackTitleBlink() {
        // Needs the current-time view cached; it then stops the blinking and forces the view
        // visible, undoing a hidden blink phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    // Handle result of permission request
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. An empty result array means the request
        // was interrupted, and nothing is set. The pending request is reset afterwards in every
        // case, including codes passed to super.
        switch (requestCode) {
            case 1: {
                // WRITE_EXTERNAL_STORAGE for ringtone
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // WRITE_EXTERNAL_STORAGE for notification sound
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // WRITE_EXTERNAL_STORAGE for alarm sound
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        // Clear pending request
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }


    // Handle back button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // Track item click
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    // Track item long click
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the command and its item id the row position, which
        // onContextItemSelected decodes. Example: notification sound for row 4 is group 2 with id
        // 4; track info is group 6.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    // Set menu title
                    String title = audioItem.title;

                    menu.setHeaderTitle(title);

                    // Add track info
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    // A valid index with no item still gets the sound and share entries, under a
                    // generic header.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add set as ringtone command if allowed and device has phone radio
                if (ringtoneMenuEnabled) {
                    // Ringtone requires a phone radio, matching the check in setRingtone.
                    boolean canSetRingtone = hasPhoneRadio();

                    if (canSetRingtone) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                // Add set as notification sound command if allowed
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                // Add set as alarm sound command if allowed
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Add share menu item
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // Add the cache commands for a track that can be downloaded
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Download and playback commands appear only for cacheable items that are not
                    // live streams.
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


    // Set up list of menu options
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (shareButtonEnabled) {
            // Set up share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                // Set up share menu item as action
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (actionProgressRunning) {
                showRefreshProgress();
            }
        }
        else {
            // Remove options not shown
            refreshMenuItem = null;

            // Refresh
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the base class overload, with true as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    // Show/hide menu items
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check radio button based on stored shuffle preference
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        // Checks the radio items to match the current modes; any shuffle mode other than
        // SEQUENTIAL checks the on item.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                // Get current shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get current item
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem menuItem = shuffleMenu.findItem(resId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check radio button based on stored repeat preference
        MenuItem repeatMenuItem =
            menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                // Get current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Get current item
                int resId = R.id.repeat_mode_off;

                // Unknown repeat modes leave the off item checked.
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(resId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    // Track item context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the command, as set in
        // onCreateItemContextMenu; an id of -1 goes to super.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Sound commands check write-settings access first. Without it the settings-screen
            // flow runs and onActivityResult later enters setSoundWithPermission; with it, the
            // storage permission step starts now.
            case 1:
                if (ringtoneMenuEnabled) {
                    // Check if the app can write settings
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                if (notificationMenuEnabled) {
                    // Check if the app can write settings
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case 3:
                if (alarmMenuEnabled) {
                    // Check if the app can write settings
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            // Sharing builds text with getNowPlayingText, falls back to the app name when it is
            // empty, and sends it through ACTION_SEND for the user to pick an app.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        // Get audio item
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Share current track info with user's app of choice
                            String trackInfoText = getNowPlayingText(audioItem);

                            // Falls back to the app name, looked up through defaultAppId, when the
                            // built text is empty.
                            if (trackInfoText.length() == 0) {
                                // Use small message
                                trackInfoText =
                                    getString(R.string.listening_to,
                                        AppUtils.getAppName(Audio553179.this, defaultAppId));
                            }

                            // Create send intent
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                        }
                        else {
                            // Invalid list item
                            Toast.makeText(Audio553179.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    else {
                        Toast.makeText(Audio553179.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Send raw text
                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Remembers the item and opens the progress dialog; onPrepareDialog for id 3 starts
            // the lookup, and showTrackInfo later swaps in the details dialog.
            case 6:
                // Get audio item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Remember item
                        pendingItem = audioItem;

                        // Show progress dialog
                        showDialog(3);
                    }
                }

                break;

            // Download and play: a PLAY intent for this row and playlist is wrapped in a
            // PendingIntent and handed to the cache along with the download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Create a unique request ID
                        int notificationId = IdGenerator.next();

                        // Create a PendingIntent that plays the track once the download completes
                        Playlist playlist = this.playlist;
                        // The local playlist shadows the field; both refer to the same object
                        // here.
                        String trackTitle = audioItem.title;
                        Intent audioServiceIntent = new Intent(
                            "com.pelvitix.mcbruninhooffline.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        audioServiceIntent.putExtra(
                            "com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX",
                            position);

                        audioServiceIntent.putExtra(
                            "com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE",
                            0);

                        if (playlist != null) {
                            audioServiceIntent.putExtra(
                                "com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID", playlist.id);
                        }

                        // Alongside the playlist id and title, the play intent carries the
                        // manager's action prefix and a PendingIntent that loads the saved JSON
                        // playlist.
                        audioServiceIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio553179_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio553179_PlaylistManager.createLoadIntent(this,
                            "Audio553179_playlist.json");

                        audioServiceIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // A fresh request code per call keeps PendingIntents for different rows
                        // apart, since intents that differ only in extras would otherwise resolve
                        // to the same PendingIntent.
                        PendingIntent pendingIntent = PendingIntent.getService(
                            this, notificationId, audioServiceIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent to the
                            // cache service.
                            if (cacheService != null) {
                                cacheService.downloadItem(
                                    audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downIntent = new Intent(
                                    "com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
                                    audioItem.uri);

                                downIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
                                downIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                                startService(downIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;

                            // Download only: a DOWNLOAD intent with AUTOPLAY false when the cache
                            // is unbound, or a direct call when it is bound.
                            if (cacheService == null) {
                                // Download into the cache through the service
                                cacheIntent = new Intent(
                                    "com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                cacheIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
                                    audioItem.uri);

                                cacheIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
                            }
                            else {
                                // Download into the cache
                                cacheService.download(audioItem.uri);
                                cacheIntent = null;
                            }

                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                }

                break;

            case 13:
                // Cancelling needs the bound cache; without it the selection does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        String uri = audioItem.uri;

                        // Cancel the download
                        cacheService.cancelDownload(uri);
                    }
                }

                break;

            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
                // Play
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                break;

            // Pause acts only on the row that is current in this playlist while the service holds
            // it; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    // Get status
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingThisPlaylist) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio553179.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }

                break;

            // Stop follows the same rule as pause: only the current row of the playlist the
            // service holds.
            case 17:
                if (audioService != null && playlist != null) {
                    // Get status
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (playingThisPlaylist) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio553179.this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }

                break;

            // For the current row of the playing playlist, seeks to 0 and zeroes its saved
            // progress; for other rows only the saved progress is zeroed, which needs the cache
            // service. Rows are rebound when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        refreshList = true;
                    }
                    else if (cacheService != null) {
                        // Reset the saved position
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        // Refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // The delete goes through an intent when the cache is unbound, or through
                        // a direct call when bound.
                        if (cacheService == null) {
                            // Delete audio from cache
                            Intent deleteIntent = new Intent(
                                "com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            deleteIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
                                audioItem.uri);

                            startService(deleteIntent);
                        }
                        else {
                            // Delete audio from cache
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its guard skipped the action.
        return true;
    }


    // Handle options menu user choice
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed stays false for the two shuffle items, so they also reach super after the mode
        // is set. Repeat items count as handled only when a playlist exists; otherwise nothing is
        // set and super gets the item.
        boolean processed = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    processed = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    processed = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio553179.this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();

                processed = true;

                break;

            // The list position is saved before re-expanding, so restoreScrollPosition returns to
            // it once refreshPlaylistView runs.
            case R.id.refresh:
                saveListPosition();

                // Show progress during refresh
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                processed = true;

                break;

            // Stop goes to the service whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio553179.this, audioService.getClass());

                    startService(intent);
                }

                processed = true;

                break;

            case R.id.share: {
                // Share current track info with user's app of choice
                String trackInfoText = "";

                // Prefers the service's text when it is prepared, skipping the no-track string,
                // and adds the address of a remote current item; the service's text is used
                // whichever playlist it holds. Otherwise our playlist's current item supplies the
                // text, and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0) {
                            if (!nowPlayingText.equals(getString(R.string.no_track))) {
                                trackInfoText = getString(
                                    R.string.listening_to, nowPlayingText);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (trackInfoText.length() > 0) {
                                trackInfoText += " ";
                            }

                            trackInfoText += audioItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfoText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (trackInfoText.length() == 0) {
                    // Use small message
                    trackInfoText = getString(
                        R.string.listening_to, AppUtils.getAppName(Audio553179.this,
                            defaultAppId));
                }

                // Create send intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfoText);

                // Send raw text
                startActivity(intent);

                processed = true;

                break;
            }
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If access is now granted and a
        // request is stored, it continues into the storage permission step; if not, the request is
        // dropped.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                // Clear pending request
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    // Set content view
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // Get title for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio553179_activity_title);

        return title;
    }


    // Get type for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        String title = "Audio";

        return title;
    }


    // Called when the activity is starting
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local flag kept apart from the field: it also becomes true when a lookup was in
        // progress, and it only feeds the load age below.
        boolean showingTrackInfo = false;

        // Get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio553179.this);


        setToolbarTitle(R.string.Audio553179_activity_title);

        // Inflate the music control layout stub
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);

        // The control bar is inflated from the stub before any of its buttons are looked up.
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of overriding it.
            musicControlStub.setInflatedId(View.NO_ID);

            View controlView = musicControlStub.inflate();

            if (controlView == null) {
                // Could not inflate, hide
                musicControlStub.setVisibility(View.GONE);
            }
        }


        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(Audio553179.this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio553179.this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(Audio553179.this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(Audio553179.this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audio553179.this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(Audio553179.this);
        }


        // Set up playlist recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in playTrackAt, so the layout must
        // contain it.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio553179.this);

        recyclerView.setLayoutManager(layoutManager);


        // Get fallback application for sharing
        if (defaultAppId == -1) {
            // Resolved only once per instance; -1 marks it unset.
            defaultAppId = AppUtils.getAppNameResId(Audio553179.this);
        }

        // Restores the dialog fields, lastBadHtml, the title and the menu flags written by
        // onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was running; the local flag then makes the load
            // below pass an age of 0.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String statusText = savedInstanceState.getString("StatusText");

            this.statusText = statusText;

            if (statusText != null) {
                // Puts the saved title back on screen before the service reconnects.
                setTrackTitle(statusText);
            }

            actionProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle any new intent
        Intent intent = getIntent();

        if (intent != null) {
            // Get track to start playing
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Don't automatically play the first track when we get the playlist view
        pendingPlaylistRefresh = false;

        // If we are loading or expanding, wait for the broadcast
        boolean loadingOrExpanding = Audio553179_PlaylistManager.isLoadingOrExpanding(Audio553179.this);

        // When the manager is idle, an expandable playlist loads its saved copy and otherwise one
        // is built straight from resources; when it is busy, its broadcast delivers the playlist.
        if (!loadingOrExpanding) {
            // See if we can expand this playlist. If not use the default playlist
            playlistExpandable = Playlist.isExpandable(Audio553179.this,
                R.array.Audio553179_track_types, R.array.Audio553179_track_files);

            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                // Example: a normal start accepts a copy up to 86400000 ms, one day, old;
                // restoring a track info dialog or a running lookup passes 0 instead.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Build playlist from resources
                Playlist newPlaylist = null;
                // Same shape as expandPlaylist, with the same folder, AUTOMATIC expand mode, saved
                // modes and class-name id, but the tracks are added here and no service is
                // involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio553179.this);

                builder.folder = "Audio553179/playlist_2";

                builder = builder.addTracks(Audio553179.this,
                    R.array.Audio553179_track_files,
                    R.array.Audio553179_track_titles,
                    R.array.Audio553179_track_descriptions,
                    R.array.Audio553179_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                newPlaylist = builder.build();

                // Assign new playlist
                playlist = newPlaylist;

                // Update UI
                refreshPlaylistView();
            }
        }
        else {
            // Wait for the current builder
            if (savedInstanceState == null) {
                // We can expand if we must
                playlistExpandable = Playlist.isExpandable(Audio553179.this,
                    R.array.Audio553179_track_types, R.array.Audio553179_track_files);

                // On a fresh start the refresh item follows expandability; a restored state keeps
                // its saved value.
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio553179_PlaylistManager.isExpanding(Audio553179.this);

            // A running expansion shows the spinner, which PLAYLIST_EXPANDED or an expansion error
            // hides.
            if (expanding) {
                // Show spinning wait icon
                showRefreshProgress();
            }
        }


        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        // Create ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, layout);


        // Save display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar theme colors until onToolbarSwatchReady supplies a palette color.
        applyToolbarTheme(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 builds the details dialog and id 3 the progress dialog; the content of both is
        // filled in onPrepareDialog each time they are shown.
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                            // stops capturing the scroll offset.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case 3: {
                // Progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running lookup, forgets the item and removes the
                        // dialog so it is rebuilt next time; with no task running the dialog is
                        // only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    // Called after onCreate
    @Override
    public void onStart() {
        // The player type preference is read each time the activity becomes visible.
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(Audio553179.this);


        // Bind to Service
        if (!serviceBound) {
            // The pending flag stops a second bind while the first is unanswered; onStop resets it
            // only after unbinding a connected service.
            if (!serviceBindPending) {
                serviceBindPending = true;

                Intent intent = new Intent(
                    "com.pelvitix.mcbruninhooffline.audio.action.START",
                    null,
                    Audio553179.this,
                    AudioService.class);

                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // Bound on every start while the flag is false.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver with audio service
        if (audioServiceReceiver == null) {
            // Register receiver for audio service events
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");

            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Receivers are registered locally, so only broadcasts sent through
                // LocalBroadcastManager in this process reach them.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create ringtone set receiver
        if (ringtoneReceiver == null) {
            // Register receiver for set ringtone service events
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist manager receiver
        if (playlistManagerReceiver == null) {

            // Register receiver for playlist manager events
            IntentFilter filter = new IntentFilter(
                "com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553179.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update screen
        updatePlayerUi();
    }


    // Fill in the dialogs before they are shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog, so the content reflects the current
        // fields.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Get title text view
                        TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleTextView != null) {
                            String trackInfoTitle = this.trackInfoTitle;

                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                // Set fallback track title
                                trackInfoTitle = getString(R.string.track_has_no_title);
                            }

                            titleTextView.setText(trackInfoTitle);
                        }

                        // Get artist heading and artist text view
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                // Hide artist text view
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Get album heading and album text view
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                // Hide album text view
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Get year heading and year text view
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                // Hide year text view
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // Get shoutcast heading and shoutcast text view
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastTextView != null) {
                                // Hide shoutcast text view
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        // Get description heading and description text view
                        View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);

                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                // The scroll is posted so it runs after layout, when the scroll
                                // view's content height is known.
                                if (scrollView != null) {
                                    // Scroll to previous position
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionTextView != null) {
                                // Hide description text view
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;

            case 3: {
                // Starts the lookup that fits the item: stream metadata for live streams unless
                // the address matches lastBadHtml, the asset file descriptor for bundled assets,
                // or a remote request otherwise. Each task gets a listener bound to this activity
                // and the item.
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Skip loading the page if it failed last time
                        if (isHtmlChanged(audioItem.uri)) {
                            // Get metadata for item
                            pendingItem = audioItem;

                            StreamInfoTask.AudioLoadListener listener =
                                new Audio553179$16(this, audioItem);

                            // Execute task to get metadata
                            StreamInfoTask task = new StreamInfoTask(listener);

                            trackInfoTask = task;

                            task.execute(new String[] {audioItem.uri});
                        }
                        else {
                            // Show basic track info
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        // Get file description for the item
                        pendingItem = audioItem;

                        TrackInfoCallback listener =
                            new Audio553179$17(this, audioItem);

                        if (audioItem.isAsset()) {
                            // Get asset file track info
                            AssetInfoTask task = new AssetInfoTask(listener);

                            trackInfoTask = task;

                            try {
                                // Get file
                                String filename = audioItem.uri;
                                // Example: folder Audio553179/playlist_2 and address a.mp3 give
                                // Audio553179/playlist_2/a.mp3; an empty folder leaves the address
                                // as is. Without a playlist the default folder is used.
                                String subFolder = playlist != null
                                    ? playlist.folder : "Audio553179/playlist_2";

                                // Prepend folder
                                if (subFolder != null && !"".equals(subFolder)) {
                                    filename = subFolder + "/" + filename;
                                }

                                // Load track info
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened clears the lookup state and posts
                                // a runnable bound to the item to the main thread.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio553179$18(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Get remote file track info
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            trackInfoTask = task;

                            task.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else {
                    // No item to show info for
                    if (handler != null) {
                        // With no pending item, a runnable bound to this activity is posted
                        // instead.
                        handler.post(new Audio553179$19(this));
                    }
                }

                break;
            }
        }
    }


    // Called when the activity is stopping
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            // Skips saving while the manager is saving or expanding, so this save does not overlap
            // its work.
            if (!Audio553179_PlaylistManager.isSavingOrExpanding(Audio553179.this)) {
                savePlaylist();
            }
        }

        // A running sync is cancelled as the cache service is about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Release audio service
        if (serviceBound) {
            // Unbinding and the flag resets happen only when the connection completed.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Release cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister receiver for audio service events
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled, so onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister receiver for set ringtone service events
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister receiver for playlist manager events
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces fresh view lookups the next time they are needed.
        trackTitleView = null;

        seekBar = null;

        // Also clears actionProgressRunning.
        hideRefreshProgress();
    }


    // Called when the activity is resuming
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestart() {
        // Back from the stopped state with an expandable playlist, the manager's stored status
        // decides: EXPANDED expands again, SAVED reloads a copy up to one day old.
        super.onRestart();

        // Handle Playlist status changes
        if (playlistExpandable) {
            AdManager.refresh();

            // Check playlist status
            PlaylistStatus status = Audio553179_PlaylistManager.readStatus(Audio553179.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    // Called when the activity is pausing
    @Override
    public void onPause() {
        // The list position is saved on every pause, so restoreScrollPosition can return to it.
        super.onPause();

        // Save list offset
        saveListPosition();

        // Handle configuration changes
        configChanging = false;
    }


    // Called when the configuration is changing
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    // Called when the entire activity is about to die
    @Override
    public void onDestroy() {
        // Cancel track metadata task
        if (trackInfoTask != null) {
            // Cancels a running lookup before the pending item and the service reference are
            // dropped.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // Release audio service
        audioService = null;

        super.onDestroy();
    }


    // Save contextual info between rotations
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item and lastBadHtml let a recreated activity resume a lookup and keep
        // skipping a stream address already marked.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise the field
        // keeps its last value and no offset is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Get scroll view
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The flags saved here are restored in onCreate under the same keys.
        outState.putBoolean("StartProgressWhenActionReady", actionProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int accentColor) {
        // Update control bar color
        if (primaryDarkColor != -1) {
            // -1 means no palette color: the control bar keeps its background, and
            // applyToolbarTheme(-1) falls back to the theme.
            toolbarColor = primaryDarkColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Update control icon colors
        applyToolbarTheme(accentColor);
    }


    public void onClick(View view) {
        if (view != null) {
            switch(view.getId()) {
                // Hands our playlist to the service and starts its current index, or 0 when there
                // is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        // Assign playlist to audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio553179.this,
                            audioService.getClass());

                        int currentTrack = 0;

                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }

                    break;

                // Pause goes to the service whichever playlist it holds.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                // When the service plays this playlist it moves the track; otherwise only our
                // playlist's current index moves and the rows are rebound, without starting
                // playback.
                case R.id.prev:
                    // Previous track
                    if (isPlayingThisPlaylist()) {
                        // Let the audio service move to the previous track
                        Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else {
                        // Update the current position of our own playlist
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio553179.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Same split as previous: the service advances, or our playlist advances with a
                // MANUAL reason and the rows are rebound.
                case R.id.next:
                    // Next track
                    if (isPlayingThisPlaylist()) {
                        // Let the audio service move to the next track
                        Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else {
                        // Update the current position of our own playlist
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio553179.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.indicator_shuffle:
                    // Get current shuffle mode
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode turns
                    // shuffle off, each with its own toast.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Set shuffle mode to SHUFFLE
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        // Set shuffle mode to SEQUENTIAL
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                case R.id.indicator_repeat:
                    // Get current repeat mode
                    Playlist.RepeatMode oldRepeatMode = getRepeatMode();

                    // Set repeat mode to option following the current option (wrap to first)
                    switch (oldRepeatMode) {
                        case OFF: {
                            // Set repeat mode to ONE_TRACK
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;
                        }

                        case ONE_TRACK: {
                            // Set repeat mode to ALL_TRACKS
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;
                        }

                        case ALL_TRACKS: {
                            // Set repeat mode to OFF
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));

                            break;
                        }
                    }

                    break;
            }
        }
    }


    // Start the cache sync once the cache service is bound and a playlist is set
    private void startCacheSync() {
        // Runs only once both the playlist and the cache service exist; a running sync is
        // cancelled and replaced, so the newest playlist is the one checked.
        if (playlist != null && cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio553179.this;
            cacheTask.execute();
        }
    }


    // Synchronizes the cache status of the playlist items
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the activity's playlist, services and
         * cache through it.
         */
        Audio553179 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Needs a playlist and a cache service; otherwise the result is false and the list is
            // not redrawn.
            if (playlist != null && activity.cacheService != null) {
                // Whether cached files can be used and whether downloading is allowed at this
                // moment.
                boolean canUseFiles = NetworkState.isCacheAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                // With a service, the pass also updates playing states; without one it only
                // reconciles downloaded flags with files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, an empty placeholder stands in for the current
                    // item.
                    AudioItem currentItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A downloaded flag whose file is missing, or set while cached
                                // files cannot be used, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(canUseFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists, or falls back to NONE.
                                    if (canUseFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // status comes from the cacheItem fetched above, not from any
                                // state just written.
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued cacheable items start downloading once downloads are
                                // allowed.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                    // A row marked playing or streaming that is no longer the
                                    // current track of this playlist is marked STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes STREAMING or PLAYING while playing and PAUSED
                            // while paused; a current row in neither state is skipped by continue.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Example: a downloaded row whose file is gone is set not downloaded, and a
                    // DOWNLOADED row without the flag gets it or falls back to NONE. Rows already
                    // consistent hit continue and do not set changed.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (canUseFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (canUseFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the task's Object result.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are rebound only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean synchronizedData = (Boolean) result;

            if (!isCancelled()) {
                if (synchronizedData) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
