/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and manages downloads
 * and cached copies through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or requested from Audio553168_PlaylistManager. In the second case it arrives
 * later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED local broadcast, which replaces the playlist
 * field and hands it to the service. onStart binds both services and registers three local
 * receivers; onStop saves the playlist, cancels the cache pass, unbinds and unregisters, so every
 * service call first checks for a null reference. Shuffle and repeat modes persist in a named
 * preferences file, and the list scroll position persists in the activity's own preferences.
 * Ringtone, notification and alarm requests pass through a write-settings step and then a
 * storage-permission step before SetRingtoneService is started.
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
 * Serves as click listener for the transport and mode buttons and as the PlaylistAdapter's
 * item-click and context-menu listener; refreshList passes this activity as three of the adapter's
 * constructor arguments.
 */
public class Audio553168 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle. DIALOG_TRACK_INFO shows
     * the collected track fields; DIALOG_OBTAINING_TRACK is the progress dialog whose
     * onPrepareDialog starts the lookup task.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_OBTAINING_TRACK = 3;

    /**
     * Request code given to startActivityForResult when the system write-settings screen is
     * opened; onActivityResult matches on it to resume the sound request held in pendingSoundType
     * and pendingTrackIndex.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * File name passed to the playlist manager in load, save and expand requests, and to the load
     * intent placed inside download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio553168_playlist.json";
    /**
     * Joined with 7 to form the playlist folder in both onCreate and expandPlaylist; keep the two in
     * step.
     */
    private static final String PLAYLIST_ID_PREFIX =    "Audio553168/playlist_";

    /**
     * Named preferences file holding the persisted shuffle and repeat modes under PLAYLIST_MODE
     * and REPEAT_MODE, read and written through getPrefs.
     */
    private static final String PREF_NAME = "com.pelvitix.mcbruninhooffline.AudioActivity";
    /**
     * Keys written by saveListPosition into the activity's own getPreferences file, not into
     * PREF_NAME; in this class only KEY_LIST_INDEX is read back, by restoreListPosition.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Cache file selected on the cache service as soon as it connects; the connection then passes
     * a second, per-activity file name to mergeAndDelete before the first cache pass starts.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Starting value for the ringtone, notification and alarm flags below; no code here assigns
     * it.
     */
    private static boolean defaultEnabled = true;
    /**
     * Shared checker consulted by isParentReachable with the "material" feature name.
     */
    private static FeatureChecker featureChecker = new FeatureChecker();

    /**
     * -1 means not yet resolved; onCreate replaces it with AppUtils.getAppNameResId, and the
     * result is passed to AppUtils.getAppName when a share text falls back to the app name.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Set by serviceConnection when binding completes and cleared in onDestroy. Until binding
     * completes it is null, which is why nearly every action tests it first and otherwise does
     * nothing or toasts.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered with LocalBroadcastManager in onStart only when
     * null, then unregistered and set back to null in onStop, so each is registered at most once
     * per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache states with the playlist. startCacheSync cancels a
     * running pass before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog saved across recreation. onPrepareDialog posts a scroll to
     * it after the description is shown, and showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog, filled by showTrackInfo, stored in onSaveInstanceState and
     * restored in onCreate so a recreated dialog shows the same content; a null or empty field
     * hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_OBTAINING_TRACK) and
     * cleared by showTrackInfo, by a failed asset open, by cancelling the progress dialog and in
     * onDestroy; it is parcelled into the bundle so a recreated activity treats the lookup as
     * still wanted.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri checked by isNewHtml: a live stream whose uri equals it skips the stream lookup and
     * opens the info dialog with empty metadata. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. In
     * that case the playlist arrives by broadcast, onStop saves it and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available. onCreate sets
     * it false, and refreshList and onServiceConnected clear it after acting on it.
     */
    private boolean playFirstTrack;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and set back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, kept only while needRefresh is true so startRefreshProgress can swap in
     * an indeterminate progress action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it sees the flag, and the flag survives recreation through the bundle.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be open; the dialog's OK and cancel handlers clear
     * it, and onCreate uses a saved true to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list. It is replaced by playlist manager broadcasts, and by the
     * service's own instance in onServiceConnected when both represent the same playlist, so the
     * two then share one object.
     */
    private Playlist playlist;

    private CacheListener cacheListener;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * only while it is false.
     */
    private boolean cacheBound;
    /**
     * Sound request waiting for a permission result: type 1 ringtone, 2 notification, 3 alarm, as
     * dispatched in setSoundWithPermission, plus the track index. -1 in either field means nothing
     * is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Bound cache service. When it is null, download and delete requests fall back to explicit
     * startService intents, while cancel and restart-progress requests are skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Views looked up lazily by id and cached. onStop nulls seekBar and titleView, and playTrack
     * nulls titleView, so they are found again after the layout changes.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new mode message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Track index taken from the AutoPlayTrack extra, -1 when absent. It is consumed once by
     * refreshList or onServiceConnected, whichever first finds both the playlist and the service,
     * and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * activeColor tints play, pause, prev, next, the title, the times and indicators whose mode is
     * on; inactiveColor tints indicators whose mode is off. applyTheme recomputes both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true in the connection callback; bindRequested blocks a second
     * bindService while a bind is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the ringtone, notification and alarm context menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    /**
     * shareEnabled gates the share entry of the item context menu and its action; shareMenuEnabled
     * decides whether the options menu keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase flipped by blinker on each tick, so the current-time text alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread;
     * lookup callbacks post their dialog work through it.
     */
    private final Handler handler;

    public Audio553168()
    {
        super();
        handler = new Handler();
    }

    {
        // Instance initializer, run before the constructor body; onCreate overwrites the value
        // from the AutoPlayTrack intent extra anyway.
        autoPlayTrack = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Parent navigation is offered only when the feature checker enables "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553168_activity_title);
    }

    /**
     * Parent activity classes come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wires the controls, restores saved state, then obtains the playlist in one of three ways:
     * reuse a manager request already in flight, ask the manager to load (expandable arrays), or
     * build the playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553168_activity_title);

        // True when the info dialog or a pending lookup was active before recreation; either case
        // makes the load below use a maximum age of 0.
        boolean savedShowingTrackInfo = false;
        // Inflates the music controls into the stub when the layout has one; with NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because updateControls toggles play and pause visibility;
        // the other controls only need listeners.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list is used without null checks here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value restored by a subclass or a previous assignment is kept.
        if (themeColor == -1)
        {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // Restores the info dialog fields, the status text and the menu flags; the status text is
        // pushed to the title view at once.
        if (savedInstanceState != null)
        {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending lookup counts as showing info, so the playlist load below uses a
            // maximum age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restoring these before the menu is created lets onCreateOptionsMenu keep the refresh
            // item and restart the spinner.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack selects a track to start once the playlist and service are both ready; -1
        // means none.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Launching never asks for track 0 by default; only an explicit AutoPlayTrack extra starts
        // playback.
        this.playFirstTrack = false;

        // While the manager is still loading or expanding, this instance starts no new request and
        // waits for the broadcast; expandability is then recomputed only on a fresh start, because
        // a restored bundle already carries it.
        boolean isGenerated = Audio553168_PlaylistManager.isLoadingOrExpanding(this);
        if (!isGenerated)
        {
            // Expandable tracks go through the manager's LOAD action; the reply comes back as a
            // broadcast handled by PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553168_track_types, R.array.Audio553168_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a plain start passes 24 * 3600000 = 86,400,000 ms as the maximum age,
                // while returning with the info dialog open passes 0.
                long maxAgeMillis = (showingTrackInfo || savedShowingTrackInfo) ? 0 : 24 * 3600000; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Tracks that need no expansion are built synchronously from the four resource
                // arrays, with the same folder, expand mode, persisted modes and class-name id
                // that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_ID_PREFIX + 7;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                           R.array.Audio553168_track_files,
                           R.array.Audio553168_track_titles,
                           R.array.Audio553168_track_descriptions,
                           R.array.Audio553168_track_types);
                // Expand mode, shuffle and repeat are set on the builder returned by addTracks,
                // which is the one built.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = currentRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability and the refresh flag here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio553168_track_types, R.array.Audio553168_track_files);
                this.needRefresh = playlistExpandable;
            }

            // When expansion is under way, the spinner is shown; if the menu does not exist yet,
            // startRefreshProgress only records progressPending.
            boolean isWorking = Audio553168_PlaylistManager.isExpanding(this);
            if (isWorking)
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keeps the current display rotation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyTheme(-1);
    }

    /**
     * Saves the list position and current track each time the activity leaves the foreground, so
     * restoreListPosition can return to it after the next refresh.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        this.saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Marks that the instance is being kept across a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator and
     * persists the mode under REPEAT_MODE, which currentRepeatMode reads first; a toast appears
     * only for a non-empty message, and the menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // commit writes synchronously, so the next currentRepeatMode call already sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Buttons pass a message such as repeating_all_songs; menu selections pass null and stay
        // silent.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator and persists it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service may hold a different Playlist object or none at all.
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's playlist already has the order the local one was just
                // shuffled into, it is left alone so both keep one order; otherwise it is shuffled
                // on its own.
                boolean merged = (playlist != null) && p.hasSameOrder(playlist);
                if (!merged)
                {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores everything onCreate reads back; all keys are written on every save except the pending
     * item, which is written only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is shown and its scroll view exists;
        // otherwise onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs on every showDialog call, including for a cached dialog, so the info fields are
     * refreshed and the lookup is started here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each of artist, album, year, shoutcast and description shows its heading,
                // divider and text only when the field is non-empty; otherwise all three are
                // hidden.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty or null title falls back to the track_has_no_title string.
                            String title = getString(R.string.track_has_no_title);
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                title = trackInfoTitle;
                            }
                            textView.setText(title);
                        }
                        View artistTextView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // The same textView variable is reused for each section's text view.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistTextView != null)
                            {
                                artistTextView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null)
                            {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View albumTextView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumTextView != null)
                            {
                                albumTextView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null)
                            {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View yearTextView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (yearTextView != null)
                            {
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearTextView != null)
                            {
                                yearTextView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null)
                            {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastTextView != null)
                            {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null)
                            {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionTextView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is restored only when a description is
                                // present, because only then does the content grow long enough to
                                // scroll.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // Posting defers the scroll until after the layout pass that
                                    // measures the new text.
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
                        }
                        else
                        {
                            if (descriptionTextView != null)
                            {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null)
                            {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Starts the lookup that matches the pending item: a stream task for live streams, an
            // asset task for bundled files, a remote task otherwise; each listener returns the
            // result through showTrackInfo.
            case DIALOG_OBTAINING_TRACK:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams go through StreamInfoTask unless their uri equals lastBadHtml,
                    // in which case the dialog opens at once with empty metadata.
                    if (item.type.isLiveStream()) // Live streams
                    {
                        // The listener and task are kept in trackInfoTask so the progress dialog's
                        // cancel can stop them.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            StreamInfoTask.AudioLoadListener listener = new Audio553168$16(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        // Non-stream items get a TrackInfoCallback built from this activity and
                        // the item.
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio553168$17(this, item);

                        // Asset paths get the playlist's audioFolder prefix when one is set:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3". Before the playlist
                        // has loaded, the folder both builders use is taken instead.
                        if (item.isAsset())
                        {
                            // The asset descriptor is opened on this thread before the task runs,
                            // so a missing asset fails here instead of inside the task.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetPath = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : PLAYLIST_ID_PREFIX + 7;
                                if (audioFolder == null || "".equals(audioFolder))
                                {
                                    assetPath = item.uri;
                                }
                                else
                                {
                                    assetPath = audioFolder + "/" + item.uri;
                                }

                                // openFd throws IOException when the path does not name an asset
                                // or the asset cannot be opened by descriptor.
                                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // On failure the lookup state is cleared so a later request can
                                // start, and a follow-up built from the item is posted to the
                                // handler instead of running inside onPrepareDialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio553168$18(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No pending item means nothing to fetch; a follow-up is posted to the handler
                    // instead.
                    if (handler != null)
                    {
                        handler.post(new Audio553168$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds each dialog once; later showDialog calls reuse it until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; the field lets
                // onPrepareDialog and onSaveInstanceState reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag so onSaveInstanceState does
                                // not make a recreated activity treat the dialog as open.
                                Audio553168.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio553168.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_OBTAINING_TRACK:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task, drops the pending item and removes the
                // dialog, so the next request creates a fresh dialog and onPrepareDialog starts a
                // new task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            // Runs only when a task existed; cancelling with no task leaves the
                            // dialog cached.
                            removeDialog(DIALOG_OBTAINING_TRACK);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the list menu, then adjusts share and refresh before delegating to the base class's
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon when enabled and removed
        // otherwise.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it, and any spinner requested
        // before the menu existed starts now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result of the base overload is what the menu host receives.
        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Checks the submenu entry that matches the current modes every time the menu is about to
     * show, so it reflects button presses since the last display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = (Audio553168.this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int id = R.id.repeat_mode_off;
                // Falls back to repeat_mode_off if the mode has no matching case.
                switch (currentRepeatMode())
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Handles menu actions; shuffle entries leave handled false, so the base class also sees them
     * through the final return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";
                // With a prepared service the share text is built from its now-playing text and,
                // for remote items, a space and the item's uri after listening_to.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // An empty title or the no_track placeholder adds no listening_to text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // Only remote items contribute a uri, since bundled assets have no address
                        // to share.
                        if (currentItem.isRemote())
                        {
                            if (text.length() > 0)
                            {
                                text = text + " ";
                            }
                            String currentUrl = currentItem.uri;
                            text = text + currentUrl;
                        }
                    }
                }
                else // Service not bound or no track prepared
                {
                    // Without a prepared track, the playlist's current item is described instead,
                    // provided an index is selected.
                    if (playlist != null)
                    {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = describeItem(currentItem);
                        }
                    }
                }

                // When nothing else produced text, the share falls back to listening_to with the
                // app name.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The position is saved first so the list can be scrolled back to it after expansion
            // replaces the playlist.
            case R.id.refresh:
            {
                saveListPosition();

                // Expansion rebuilds the playlist through the manager and shows the spinner until
                // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Stop goes to the service as an intent built from its stop action and its own class.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Selecting either shuffle entry persists the mode without a toast.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat entries are handled only once a playlist exists; otherwise the base class
            // receives the selection.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        // Unhandled selections fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu entries carry the track index as item id and the action as group id, matching
     * the menu.add calls in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 never comes from onCreateItemContextMenu, so such entries go to the
        // base class.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Groups 1 to 3 set the sound type with the same number. Write-settings access
                    // is checked first; once it is granted, setSoundWithPermission continues with
                    // the storage permission.
                    if (ringtoneEnabled)
                    {
                        // When access is missing, the request is stored and the user is sent to
                        // the system screen; onActivityResult resumes it.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Shares describeItem of the chosen track; without a playlist or item a toast
                // appears and nothing is sent.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Opens the progress dialog, whose onPrepareDialog starts the info lookup for the
                // stored item.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(DIALOG_OBTAINING_TRACK);
                        }
                    }
                    break;
                }
                default:
                {
                    boolean handle = false;
                    switch (item.getGroupId())
                    {
                        // Groups 14 and 15 only set handle, which makes the code after the switch
                        // play the track.
                        case 14:
                        case 15:
                        {
                            handle = true;
                            break;
                        }

                        // Pause, stop and restart apply only when the service holds this playlist
                        // and the index is its current track; otherwise the selection is ignored.
                        case 16:
                        {
                            if (audioService != null)
                            {
                                if (playlist != null)
                                {
                                    // isSamePlaylist compares the local playlist with whatever the
                                    // service currently holds.
                                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                                    if (isSame && playlist.isCurrentIndex(index))
                                    {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    }
                                }
                            }
                            break;
                        }

                        // Same guard as pause, but sends the service's stop action.
                        case 17:
                        {
                            if (audioService != null)
                            {
                                if (playlist != null)
                                {
                                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                                    if (isSame && playlist.isCurrentIndex(index))
                                    {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    }
                                }
                            }
                            break;
                        }

                        // Restart rewinds the current track to 0 and resets the cached progress;
                        // for any other track only the cached progress is reset, and only when the
                        // cache service is bound.
                        case 18:
                        {
                            boolean refresh = false;
                            if (audioService != null && playlist != null)
                            {
                                refresh = false;
                                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (isSame && playlist.isCurrentIndex(index))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    refresh = true;
                                    // The saved progress is cleared too, so a later start does not
                                    // resume from the old position.
                                    if (audioCacheService != null)
                                    {
                                        String uri = playlist.getUri(index);
                                        audioCacheService.setItemProgress(uri, 0);
                                    }
                                }
                                else
                                {
                                    // Without a cache service, a non-current track has no progress
                                    // to reset and the list is not refreshed.
                                    if (audioCacheService != null)
                                    {
                                        String uri = playlist.getUri(index);
                                        audioCacheService.setItemProgress(uri, 0);
                                        refresh = true;
                                    }
                                }
                            }
                            if (refresh)
                            {
                                // Rows are redrawn so the cleared progress shows.
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }

                        // Download-and-play: builds a play intent for the chosen track, wraps it
                        // in a PendingIntent together with a playlist load intent, and hands it to
                        // the cache service as the autoplay intent of the download.
                        case 11:
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    // Only cacheable, non-live items can be downloaded; the menu
                                    // offers these entries only for such items, and the check is
                                    // repeated here.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        // A fresh request code from IdGenerator keeps this
                                        // PendingIntent apart from earlier ones, because intents
                                        // that differ only in extras would otherwise match and
                                        // reuse the old extras.
                                        int requestCode = IdGenerator.next();

                                        Playlist playlist = this.playlist;
                                        String track = audioItem.title;

                                        // Player type 0 is what every play and start intent in
                                        // this class sends.
                                        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", index);
                                        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);

                                        if (playlist != null)
                                        {
                                            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio553168_PlaylistManager.getActionPrefix());
                                        if (track != null && !track.isEmpty())
                                        {
                                            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", track);
                                        }
                                        // The load intent lets the receiver of the play intent
                                        // reload this playlist from PLAYLIST_FILENAME.
                                        Intent loadIntent = Audio553168_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        PendingIntent playlistIntent =
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                        intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                                        // Flags 0 means an existing matching PendingIntent is
                                        // returned unchanged.
                                        PendingIntent pendingIntent =
                                                PendingIntent.getService(this, requestCode, intent, 0);

                                        if (pendingIntent != null)
                                        {
                                            // A bound cache service takes the call directly;
                                            // otherwise the same request is sent as a DOWNLOAD
                                            // intent with AUTOPLAY true.
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                            }
                                            else
                                            {
                                                // The application context is used so the started
                                                // service is not tied to this activity instance.
                                                Intent downloadIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        // Download only: same path as download-and-play but with AUTOPLAY false
                        // and no play intent.
                        case 12:
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(audioItem.uri);
                                        }
                                        else
                                        {
                                            Intent downloadIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        // Deletes the cached copy directly or through a DELETE intent when the
                        // cache service is not bound.
                        case 19:
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.deleteItem(audioItem.uri);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }

                        // Cancelling a download needs the bound cache service; there is no intent
                        // fallback.
                        case 13:
                        {
                            if (playlist != null && audioCacheService != null)
                            {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null)
                                {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        }

                        // Unknown groups are passed to the base class and return its result
                        // directly.
                        default:
                        {
                            return super.onContextItemSelected(item);
                        }
                    }
                    // Only groups 14 and 15 set handle; every other group has already acted or
                    // returned.
                    if (handle)
                    {
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
            }
        }
        else
        {
            // Entries with item id -1 are not track entries and go to the base class.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A negative index, such as -1 for no position, is ignored; any other index starts that track.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu only for a valid index. Each entry uses the action as group id and
     * the track index as item id, which is what onContextItemSelected switches on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, as reported by hasCellular.
            if (ringtoneEnabled && hasCellular())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache entries, including play, pause, stop and restart, appear only for cacheable
            // non-live items; group 15 is never added here.
            if (item != null && item.isCacheable() && !item.type.isLiveStream())
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
                menu.add(19, index, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels any lookup and drops the service reference before the base class tears down; the
     * binding itself was already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed: re-expanded if the
     * manager reports EXPANDED, reloaded with a 24-hour maximum age if it reports SAVED, and left
     * alone for any other status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only playlists managed by the playlist manager are refreshed on restart, and the ad
        // refresh sits inside the same branch.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // readStatus reflects the manager's last recorded step for this playlist.
            PlaylistStatus status = Audio553168_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 3600000; // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Binds the playback and cache services, registers the three local receivers and refreshes the
     * controls; binding completes later in the ServiceConnection callbacks.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshed on each start so a changed preference is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind when playTrack has already asked for one before
        // this start.
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache connection has no pending flag; cacheBound alone gates it.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service state, position, now-playing text, track and error broadcasts all go to
        // AudioServiceReceiver, which ignores them unless the service is playing this playlist.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateUi();
    }

    /**
     * Saves the playlist, then releases everything onStart acquired, in an order that stops the
     * cache pass and the blinker before the services go away.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so a second request
        // is not queued behind it.
        if (playlistExpandable)
        {
            boolean isWorking = Audio553168_PlaylistManager.isSavingOrExpanding(Audio553168.this);

            if (!isWorking)
            {
                savePlaylist();
            }
        }

        // The cache pass reads fields of this activity, so it is cancelled before the cache
        // service is unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookup finds the current layout's views.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Dispatches the control buttons; play, pause and stop need the bound service, while prev and
     * next fall back to moving the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands the local playlist to the service and starts at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent as intents with the service's own action names, so the
                // service handles them in its start path.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When this playlist is loaded in the service, let the service move back; otherwise only move the selection.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // When this playlist is loaded in the service, let the service move on; otherwise only move the selection.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),  null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The request code equals the sound type passed by setSoundWithPermission: 1 ringtone, 2
     * notification, 3 alarm. A granted permission sets that sound for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // grantResults can be empty when the request is interrupted, so its length is checked
            // before reading index 0.
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Whatever the outcome, the pending request is cleared here, so a denied permission needs
        // a new menu selection.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen re-checks the permission; when it is granted and a
     * request is pending, setSoundWithPermission continues with the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
            {
                // The result code is not consulted; only the actual permission state decides.
                if (canWriteSettings())
                {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Denied: the pending request is dropped.
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the ringtone service's success and error broadcasts while this activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Unused right now.
            }
            else if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action))
            {
                // Unused right now.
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

    /**
     * Handles playlist manager broadcasts: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A loaded playlist receives the persisted modes, is synced with the service, listed,
            // checked against the cache and saved back, and the paused blink restarts when this
            // playlist is paused in the service.
            if ("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean needUpdate = false;

                // needUpdate is computed before playlist is replaced, so it compares the service's
                // playlist with the old local one, or is true when the service has none.
                needUpdate = (Audio553168.this.audioService != null && (Audio553168.this.audioService.getPlaylist() == null || Audio553168.this.audioService.getPlaylist().isSamePlaylist(Audio553168.this.playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The playlist object comes through a static on the manager class rather than in
                // the intent.
                Playlist p = Audio553168_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the new playlist take the service's current track before the list draws
                    // it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Saving pushes the playlist, now carrying the persisted modes and the synced
                    // index, back through the manager to PLAYLIST_FILENAME.
                    savePlaylist();

                    // The service gets the new playlist again here when it held none or held the
                    // old version of this one.
                    if (needUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateUi();
                    // Restarts the blink when this playlist is paused in the service, matching
                    // onServiceConnected.
                    boolean isPlaying = audioService != null && isPlayingThisPlaylist();
                    if (isPlaying)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        boolean paused = (state == AudioService.PlaybackState.Paused);
                        if (paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation steps as LOADED, without the extra save, since expandPlaylist
                // asked the manager to save after expanding.
                boolean needUpdate = false;

                needUpdate = (Audio553168.this.audioService != null && (Audio553168.this.audioService.getPlaylist() == null || Audio553168.this.audioService.getPlaylist().isSamePlaylist(Audio553168.this.playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist p = Audio553168_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    startCacheSync();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // As in the LOADED branch, the service receives the playlist when it held none
                    // or the old version of this one.
                    if (needUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING has handling here; other statuses leave the spinner as
                    // it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, title, times and list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this playlist, so playback started
            // from another screen does not change this one.
            boolean samePlaylist = isPlayingThisPlaylist();
            if (!samePlaylist)
            {
                return;
            }
            if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the new title, switches to the pause button and resets
                    // position and time to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updateControls(true);
                        stopBlink();
                        if (Audio553168.this.seekBar != null)
                        {
                            Audio553168.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing refreshes everything through updateUi, which also starts the
                    // one-second progress loop.
                    case Playing:
                    {
                        updateUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                    {
                        updateControls(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets position and time, shows play, stops blinking and clears a
                    // real title while leaving the no_track placeholder in place.
                    case Stopped:
                    {
                        if (Audio553168.this.seekBar == null)
                        {
                            Audio553168.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio553168.this.seekBar != null)
                        {
                            Audio553168.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlink();
                        // A title other than no_track is replaced with an empty string once
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so the current-track marking matches
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the same units as the duration that updateUi set as the seek
                // bar's maximum.
                if (Audio553168.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);
                    Audio553168.this.seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text arriving while stopped blanks the
                // title instead, provided a real title is currently shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // playlist already refers to newPlaylist when the receivers call this, so this
                // test asks whether the service holds a different object.
                if (!servicePlaylist.equals(playlist))
                {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept only if the new playlist has the service's current
                    // item there. Otherwise the new playlist is searched by item, then by uri. Example:
                    // an item at index 2 before the reload and at 5 after gives currentTrack 5. A
                    // result of -1 leaves the new playlist's own index.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(currentTrack) || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 fails isValidIndex, so the new playlist keeps its own
                    // selection.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when the service already holds this same object.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service is bound and newPlaylist is non-null, unless the early
            // return fired.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when both the service and the local playlist exist and isSamePlaylist matches the
     * service's playlist against this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isSame = false;
        if (audioService != null && playlist != null)
        {
            isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isSame;
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Creates the adapter on first use and swaps in the current playlist afterwards, restores the
     * saved scroll position, then consumes a pending auto-play request if the service is bound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // The activity serves as the adapter's context and both of its listeners.
            adapter =
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio553168);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the position saved by saveListPosition, or to the top when none was saved.
        this.restoreListPosition();

        // Auto-play waits for the service; if it is not bound yet, onServiceConnected performs the
        // same check.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean addedPlaylist = !isSame;
                // Plays only when the service is stopped, or paused on a different playlist.
                // Example: with AutoPlayTrack 3 and the service paused on this same playlist,
                // nothing starts, but the request is still cleared.
                boolean playThis = audioService.isStopped() || (audioService.isPaused() && addedPlaylist);
                if (playThis)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            }
            else if (playFirstTrack)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean addedPlaylist = !isSame;
                boolean playThis = audioService.isStopped() || (audioService.isPaused() && addedPlaylist);
                if (playThis)
                {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }
    /**
     * Returns the PREF_NAME file, which holds the persisted modes; list position uses
     * getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The OFF default covers an absent key, so a null result appears only when getPrefs returns
     * null; valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored name is written by setRepeatMode using repeatMode.name().
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        return result;
    }

    /**
     * Same as savedRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode savedShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }
        return result;
    }

    /**
     * The persisted value wins; only without it are the playlist, then the service, then OFF
     * consulted.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode result = savedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as currentRepeatMode: persisted value, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = savedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads the activity-scoped preferences, not PREF_NAME.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Absent key gives 0, the top of the list.
            int currentIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity-scoped preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible or the list is empty, is stored
            // as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION)
            {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // The list position is restored after the playlist is loaded.
                    editor.putInt(KEY_LIST_INDEX, currentIndex);
                    if (playlist != null)
                    {
                        // playerState.name() requires the playlist's playerState to be non-null.
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device has a phone radio; then
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setSoundForTrack(int index, int type)
    {
        // Every failure shows a toast; the storage message names the sound through getSoundName.
        boolean exists = Audio553168.isExternalStorageMounted();
        if (exists)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                boolean okay = playlist.isValidIndex(index);
                if (okay)
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio553168.this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio; only ringtones are refused.
                        boolean phone = hasCellular();
                        if (!phone && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio553168.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The folder lets the service locate asset files, as the info lookup
                            // does.
                            Intent intent = new Intent(Audio553168.this, SetRingtoneService.class);
                            intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio553168.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio553168.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio553168.this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as true.
     */
    private boolean hasCellular()
    {
        boolean okay = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int type = tm.getPhoneType();
            // Example: a tablet reporting PHONE_TYPE_NONE hides the ringtone entry and refuses
            // ringtone requests.
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                okay = false;
            }
        }
        return okay;
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts.
     */
    private String getSoundName(int type)
    {
        String soundName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                // Any type other than ringtone, notification or alarm throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return soundName;
    }

    /**
     * Uses Environment's state string; only MEDIA_MOUNTED counts, so a read-only mount returns
     * false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Records the text first so statusText stays current even when the title view is absent.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Below API 23 no runtime check is made and the answer is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean okay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean success = Settings.System.canWrite(Audio553168.this);
            okay = success;
        }
        return okay;
    }

    /**
     * Stores the request, explains the need in a dialog and, on OK, opens the system
     * write-settings screen for this package; the outcome arrives in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package: data uri naming the app
                        // whose setting is shown.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    default:
                    {
                        // The negative button shares this handler, so any button other than
                        // positive drops the request.
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, okHandler, cancelHandler);
    }

    /**
     * Second permission step: external storage write. Without it, the permission is requested
     * directly or after an explanation dialog, with the sound type as the request code; with it,
     * the sound is set at once and the request cleared.
     */
    private void setSoundWithPermission(int soundType, int index)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = index;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int check = ContextCompat.checkSelfPermission(this, permission);
        // Example: soundType 2 with the permission already granted calls setSoundForTrack(index,
        // TYPE_NOTIFICATION) and then resets both pending fields to -1.
        if (check != PackageManager.PERMISSION_GRANTED)
        {
            // With no rationale to show, the system prompt appears directly;
            // onRequestPermissionsResult then sets the sound.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, soundType);
            }
            else
            {
                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio553168.this, new String[]{permission}, pendingSoundType);
                                break;
                            }
                            default:
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, okHandler, cancelHandler);
            }
        }
        else
        {
            // Types other than 1, 2 and 3 set nothing.
            switch (soundType)
            {
                case 1:
                {
                    setSoundForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setSoundForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setSoundForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is complete once the sound has been handed to the service.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons use the same click handler, which tells them apart by the which argument;
     * dismissing with back runs cancelHandler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(Audio553168.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Shows pause while playing and play otherwise, but only when the service holds this playlist,
     * so other playback always leaves play showing.
     */
    private void updateControls(boolean playing)
    {
        // Playback of another playlist is treated as not playing for these buttons.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * If the refresh item exists, the spinner is shown now; otherwise progressPending asks
     * onCreateOptionsMenu to show it later.
     */
    private void startRefreshProgress()
    {
        progressPending = (refreshItem == null);
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Clears the spinner and the deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }


    /**
     * Ignores null or empty messages; the single toast is created on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called with a swatch colour and a theme colour; -1 for the swatch keeps the control bar's
     * background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int themeColor)
    {
        // The control bar takes the swatch colour so it matches the toolbar.
        if (swatchBackgroundColor != -1)
        {
            toolbarColor = swatchBackgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(themeColor);
    }

    /**
     * Picks the active colour (the given colour, or the toolbar theme's primary text colour for
     * -1) and derives the inactive colour from the theme's secondary text colour, then tints all
     * controls.
     */
    private void applyTheme(int color)
    {
        // With -1 and no toolbar theme attribute, activeColor keeps its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(Audio553168.this, toolbarTheme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // Starts equal to activeColor, so without a toolbar theme both indicator states share one
        // colour.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(Audio553168.this, toolbarTheme), activeColor);
        }

        // Transport buttons, title and times always use the active colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators start with the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them to active when their mode is on.
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds a share line: the title, then artist, album and year in parentheses joined by commas
     * for those present, then the uri for remote items, all wrapped in listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)"; with
                // only an album B it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items append a space and their uri so the recipient can open the stream.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            }
            else
            {
                // Without a title the uri alone is used; with neither, the description stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // The wrap is applied in every case, including a null item.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Stops blinking only when the time view is known, and forces it visible so a stop during a
     * hidden phase does not leave it blank.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time view according to blinkOn and then flips it; the
     * timer's interval is set inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Looks up the view lazily and ignores the call when the layout lacks it; setCurrentTime works
     * the same way.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Handles the playback service binding: refreshes the controls, restores the paused blink,
     * reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The service is reached through the binder's serviceRef; its get() result is cast to
            // AudioService.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateUi();

            // If we're paused, we want to be blinking.
            boolean isPlaying = audioService != null && isPlayingThisPlaylist();
            // Blinks only when the service is paused on this playlist.
            if (isPlaying)
            {
                AudioService.PlaybackState state = audioService.getState();
                boolean paused = (state == AudioService.PlaybackState.Paused);
                if (paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // A service with no playlist, or an empty one, receives the local playlist without
            // starting playback.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // size() is called only after the null check.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // For the same playlist, the service's instance replaces the local one, so
                    // both share its current index and state, and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Evaluated after the swap above: it is true when the service is stopped, or
                // paused on a different playlist. Example: paused on this same playlist gives
                // false, so a pending AutoPlayTrack is dropped without playing.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    playFirstTrack = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding: selects the shared cache file, merges the per-activity
     * file into it, then runs a cache pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file must be selected before merging and syncing, since both act on the
            // selected cache.
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio553168_cache.dat");
            startCacheSync();
        }

        // Clears the bound flag and the listener when the cache service goes away.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Refreshes seek bar, times, title and buttons from the service when it holds this playlist;
     * otherwise resets them to the empty no_track state and redraws the list.
     */
    private void updateUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Only playback of this playlist enables seeking.
            boolean same = (audioService != null) && isPlayingThisPlaylist();
            if (same)
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The duration becomes the seek bar's maximum, so progress values are
                    // positions in the same units.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's text replaces the title only when nothing meaningful is shown,
                    // so text already set from broadcasts stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // -1 from the service means no position yet, shown as 0:00.
                    int currentTime = audioService.getCurrentPosition();
                    String currentTimeString = "0:00";
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        currentTimeString = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);
                    int totalTime = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if (totalTime != -1)
                    {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalTimeString);
                    // While playing, starts the one-second refresh loop in progressUpdater.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it still holds this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    }
                );
                updateControls(audioService.isPlaying());
            }
            else
            {
                // Without playback of this playlist everything returns to zero and the no_track
                // title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Chooses the icon and tint for the repeat mode: OFF uses the plain icon with the inactive
     * colour, ONE_TRACK the single-track icon with the active colour, ALL_TRACKS the plain icon
     * with the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int repeatIcon = 0;
            int voiceColor = inactiveColor;
            // OFF shares its branch with default, so any other value shows as off.
            switch (repeatMode)
            {
                case OFF:
                default:
                {
                    repeatIcon = R.drawable.ic_repeat_black_24dp;
                    voiceColor = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIcon = R.drawable.ic_repeat_one_black_24dp;
                    voiceColor = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon = R.drawable.ic_repeat_black_24dp;
                    indicatorView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    voiceColor = activeColor;
                    break;
                }
            }
            indicatorView.setImageDrawable(getResources().getDrawable(repeatIcon));
            indicatorView.setColorFilter(voiceColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the shuffle indicator active for SHUFFLE and inactive otherwise; only the sequential
     * branch sets the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            int shuffleColor = inactiveColor;
            // The drawable stays the same in both modes; colour alone tells them apart.
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleColor = activeColor;
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                }
            }
            indicatorView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Selects the track in the local playlist and, when the adapter has the item and the service
     * is bound, hands the playlist to the service and starts playback at that index.
     */
    private void playTrack(int selectedTrack)
    {
        AudioItem item = null;
        if (playlist != null)
        {
            // The selection is made even when playback cannot start, so the list shows the chosen
            // row.
            playlist.setCurrentIndex(selectedTrack);
        }
        // The item is taken from the adapter, which holds the playlist set by refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(selectedTrack);
        }
        // Without a bound service nothing is started; the selection alone remains.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", selectedTrack);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // When the binding is gone, the same play intent is used to rebind so the connection
            // callback refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateUi();
            }
        }
    }

    /**
     * Receives lookup results, clears the lookup state and posts to the handler, which closes the
     * progress dialog, fills the info fields from the item and metadata, and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared at once, before the posted work runs, so a cancel arriving meanwhile finds no
        // task to stop.
        trackInfoTask = null;
        pendingItem = null;
        // Dialog calls happen inside the posted runnable, on the handler's thread.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_OBTAINING_TRACK);
                    // TrackMetadata.empty() is compared by identity; that instance, like null,
                    // means no stream data.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        // Example: item title Radio with song title Tune gives "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Status, listeners, peak, maximum and bitrate each get a line in the
                        // shoutcast section.
                        trackInfoShoutcast =  metadata.status != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * Pushes the service's position to the seek bar and time label, reposting itself every 1000 ms
     * while the service is playing; pausing or stopping ends the loop.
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
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        String currentTimeString = TimeFormatter.format(currentTime);
                        setCurrentTime(currentTimeString);
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    // The loop continues only while the service reports playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMillis;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.action.LOAD", null, this, Audio553168_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying folder, modes and id, then asks it to fill
     * it from the four resource arrays, save it and reply with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553168_PlaylistManager.class);
        // No tracks are added to this builder; the manager receives the array resource ids
        // instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_ID_PREFIX + 7;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio553168_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids travel in the intent; the arrays are read where the intent is handled.
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553168_track_files);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553168_track_titles);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553168_track_descriptions);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553168_track_types);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not save again.
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Places the current playlist on the manager's static and asks the manager to save it under
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553168.PlaylistManager.action.SAVE", null, this, Audio553168_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The static must be set before the intent is sent, since the intent carries only the file
        // name.
        Audio553168_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Runs once the cache service is bound and a playlist is set, replacing a pass still running.
     */
    private void startCacheSync()
    {
        // Does nothing until both a playlist and the cache service exist; the playlist and cache
        // connection callbacks both call this, so whichever arrives second starts the pass.
        if (playlist != null && audioCacheService != null)
        {
            // Cancelling asks the running pass to stop at its next isCancelled check.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background reconciliation of cache records with the playlist. It clears downloaded flags
     * whose files are gone, marks stale playing states as stopped, retries queued downloads when
     * allowed and records the current item's play state; onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio553168 activity;

        /**
         * Returns a Boolean that tells onPostExecute whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] array)
        {
            boolean changed = false;
            // With no playlist or cache service, nothing is checked and false is returned.
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            else
            {
                // A downloaded file counts only while isCacheAvailable is true and the file
                // exists; retries of queued downloads need isDownloadAllowed.
                boolean stream = NetworkState.isCacheAvailable();
                boolean wifi = NetworkState.isDownloadAllowed();
                // With the playback service bound, playing states are also reconciled; without it
                // only the downloaded flags are checked.
                if (activity.audioService != null)
                {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // isSame decides whether the service's current item can match anything in this
                    // playlist.
                    if (isSame)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // This empty AudioItem will make all other items different.
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each item so a replaced or stopped pass ends
                    // early.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        // itemSame is true only for the service's current track when the service
                        // holds this playlist.
                        boolean itemSame = item.isSameTrack(currentItem);

                        // Untracked uris have no cache record and are skipped; the playing-state
                        // update below still applies to them.
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Clear the cached flag when the cached file is no longer usable.
                            if (cacheItem.downloaded)
                            {
                                // Example: a record marked downloaded whose file was removed gets
                                // its flag cleared and changed set to true.
                                boolean finalCopy = stream && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (!finalCopy)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag counts as a change either
                                // way: the flag is set when the file is present, otherwise the
                                // state goes back to NONE.
                                changed = true;
                                boolean finalCopy = (stream && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (finalCopy)
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // newState is read from the cacheItem fetched above.
                            CacheItem.CacheState newState = cacheItem.state;
                            // Queued items are retried only when downloads are allowed and the
                            // item is cacheable and not live.
                            if (wifi && newState == CacheItem.CacheState.QUEUED)
                            {
                                if (item != null && item.isCacheable() && !item.type.isLiveStream())
                                {
                                    // Retry downloading queued items
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (newState == CacheItem.CacheState.PLAYING ||
                                     newState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track of this playlist is set to STOPPED.
                                boolean stillPlaying = (isSame && itemSame);
                                if (!stillPlaying)
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record is rewritten as STREAMING, PLAYING or PAUSED
                        // to match the service.
                        if (isSame && itemSame)
                        {
                            CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                            // Playing splits into streaming and playing a local copy according to
                            // isStreaming.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                // A stopped service leaves the current item's record as it is and
                                // moves on.
                                continue;
                            }
                            activity.audioCacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the playback service, only downloaded flags and DOWNLOADED states
                    // are reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; ++index)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // Clear the cached flag when the cached file is no longer usable.
                            if (cacheItem.downloaded)
                            {
                                boolean finalCopy = stream && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (!finalCopy)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                changed = true;

                                boolean finalCopy = stream && (activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists());
                                if (finalCopy)
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the pass completes.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled or unchanged pass leaves the list alone; otherwise the rows redraw to
            // show the new cache states.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
