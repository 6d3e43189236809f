/*
 * Runs the audio player screen: it lists a playlist of tracks in a RecyclerView, drives playback
 * through a bound AudioService and tracks per-track download state through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Audio468225_PlaylistManager, which passes playlists through its static
 * current-playlist slot and reports back through local broadcasts. onCreate wires the controls and
 * starts getting a playlist, onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters, so the service connections and receivers are only live between
 * those two calls. Shuffle and repeat modes are kept in shared preferences and copied onto both
 * the activity's and the service's playlist. Per-track context menu actions cover sound settings,
 * sharing, downloads and a track info dialog, with permission prompts where needed.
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
 * The main activity.
 */
public class Audio468225 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ItemContextMenuListener
{
    private static boolean flagEnabled = true;
    /** Theme checker is used to determine if the parent activity is reachable. */
    private static AndromoActivity.FeatureChecker themeChecker = new AndromoActivity.FeatureChecker();

    /** Current text in the track title view. */
    private String statusText;
    /** The background color of the music controls. */
    private int toolbarSwatchColor;
    private CacheListener cacheListener;

    /**
     * Starts at -1, which onCreate treats as unset and replaces with the value of
     * AppUtils.getAppNameResId(this); the share actions pass this value to AppUtils.getAppName
     * when they need fallback text.
     */
    int themeColor = -1;

    /**
     * Lowercases the activity type and appends a suffix, so the result is always "audio_event"; it
     * is called next to getActivityTitleForAnalytics whenever playback or a refresh is triggered.
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /** The Play button. */
    private ImageButton playButton;
    /** The Pause button. */
    private ImageButton pauseButton;

    /** Toggled by the blinker to show or hide the current play time. */
    private boolean blinkVisible = false;
    /**  The TextView that displays the current play time. It also blinks while paused. */
    private TextView currentTimeView;
    /**  The TextView that displays the total play time. */
    private TextView totalTimeView;
    /**  The TextView that displays the current track title. */
    private TextView trackTitleView;

    /**
     * Defaults to STREAM and is read again from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** The displayed message. */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * run on the main thread, which is where showTrackInfo needs its dialog calls to happen.
     */
    private final Handler handler = new Handler();

    /** For handling blinking of the current time view. */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is only found lazily by setCurrentTime, so a tick that comes before
            // that lookup sees null and does nothing.
            if (currentTimeView != null)
            {
                // Applies the current flag and then flips it, so successive ticks alternate;
                // because the flag starts false, the first tick hides the time and the second
                // shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The current playlist. */
    private Playlist playlist;
    /** The RecyclerView that displays the playlist info. */
    protected RecyclerView recyclerView;
    /** The layout manager that the RecyclerView uses. */
    protected LinearLayoutManager layoutManager;

    /** The PlaylistManager local broadcast receiver. */
    private Audio468225.PlaylistManagerReceiver playlistManagerReceiver;

    /** The AudioService broadcast receiver. */
    private Audio468225.AudioServiceReceiver audioServiceReceiver;

    /** The SetRingtoneService broadcast receiver. */
    private Audio468225.SetRingtoneReceiver setRingtoneReceiver;

    /** The track to play on startup, or -1. */
    private int autoPlayTrackIndex = -1;
    /** If true, attempt to autoplay the current playlist's first track on startup. This is
     * superseded by autoPlayTrackIndex. */
    private boolean autoPlayOnStart;
    /** Menu item that displays the refresh progress. */
    private MenuItem refreshMenuItem;
    /** If true, start the progress when refreshMenuItem is instantiated. */
    private boolean startProgressWhenReady;
    /** If true, the options menu shows the refresh action. */
    private boolean needRefreshAction;
    /** If true, the playlist may be expanded or loaded from file at startup and restart. */
    private boolean playlistIsExpandable;

    /** The local broadcast manager for getting AudioService messages. */
    private LocalBroadcastManager localBroadcastManager;
    /** The audio service. */
    private AudioService audioService;

    /** Tracking variable for permissions. */
    private int permissionRequestCode = -1;
    /** Tracking variable for permissions. */
    private int permissionTrackType = -1;

    /** If true, we're bound to AudioService. */
    private boolean serviceBound = false;
    /** If true, a bindService call is waiting for onServiceConnected. */
    private boolean serviceBindPending = false;

    /**
     * These five switches gate the matching context menu entries and the share action;
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu check them before
     * offering or running an action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /** ServiceConnection instance that manages the connection to AudioService. */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called on the main thread once the binding completes; it stores the service, settles
        // which Playlist instance both sides use, and then performs any pending one-time autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries the service behind serviceRef; the null checks after this line
            // cover a reference that yields nothing.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshing first lets the seek bar, times and buttons reflect the service as soon as
            // it is known; the blinker check right after needs the same state.
            refreshPlayerUi();

            if (audioService != null)
            {
                // A paused player keeps the current time blinking.
                if (isCurrentPlaylistPlaying())
                {
                    // Only the Paused state starts the blinker here, the same rule the Paused
                    // broadcast applies in AudioServiceReceiver while connected.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service playlist with zero tracks counts the same as none, so such a service
                // receives this activity's playlist in the else branch.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
                {
                    // When the service plays this same playlist, its copy wins.
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        // Adopting the service's instance means later index changes, shuffles and
                        // mode updates made by this activity act on the very object the service is
                        // playing from.
                        playlist = audioServicePlaylist;
                        // startIndex is reset and autoplay disabled every time a playlist is
                        // handed to or taken from the service; playTrack and several context
                        // actions follow the same pattern.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // With no usable playlist in the service, it is given this activity's playlist
                    // so that play, next and previous commands act on it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay may only start when it would not interrupt: the service is stopped, or
                // it is paused on some other playlist. For example, a service paused on this same
                // playlist gives false, so reopening the screen leaves the paused track alone.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A requested track index wins over autoPlayOnStart, and both flags are cleared
                // whether or not playback started, so a later reconnect does not retry the
                // autoplay.
                if (autoPlayTrackIndex >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Update the indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference, which is why
            // playTrack can meet a non-null service while unbound and rebinds in that case.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // selectCache runs before mergeAndDelete and the sync pass so both act on the named
            // cache file; cacheServiceBound must already be true because startCacheSync does
            // nothing while it is false.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio468225_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The cache listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    /**
     * Runs on the UI thread through the seek bar's message queue and re-posts itself once a second
     * while the service reports playing, so the loop ends by itself on pause or stop and
     * refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // onStop nulls seekBar, so a tick that fires after the activity stopped does
                // nothing and does not re-post.
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // "0:00" rather than a formatted negative time.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // wait one second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** The player seek bar. */
    private SeekBar seekBar;
    /** Color of the main controls. */
    private int primaryColor = -536870913;
    /** Color of shuffle/repeat indicators. */
    private int secondaryColor = -536870913;

    /**
     * Passing -1 derives the main control color from the toolbar theme attribute; any other value
     * is used as given. The secondary color is then derived from the same theme relative to the
     * primary one, and both are applied to every player control present in the layout.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            // When the theme attribute resolves to 0 (not set), primaryColor keeps its previous
            // value, which starts as the field default.
            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else
        {
            this.primaryColor = color;
        }

        // The shuffle and repeat indicators use the primary color unless a toolbar theme supplies
        // a secondary text color.
        this.secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        // Every lookup is null-checked because the controls come from a ViewStub that may not have
        // been inflated.
        ImageView playPauseButton = (ImageView)findViewById(R.id.play);

        if (playPauseButton != null)
        {
            playPauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseButton = (ImageView)findViewById(R.id.pause);

        if (playPauseButton != null)
        {
            playPauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);

        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(this.primaryColor);
        }

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentTextView != null)
        {
            timeCurrentTextView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            // These indicator tints are a starting point; updateShuffleIndicator and
            // updateRepeatIndicator later recolor the indicators according to the current mode.
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);

        if (timeTotalTextView != null)
        {
            timeTotalTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Completes a track info fetch: it forgets the task and pending item at once, then on the main
     * thread closes the progress dialog, fills the trackInfo fields that onPrepareDialog reads,
     * marks the dialog as showing and opens it.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    String mainTitle;
                    String shoutcastInfo = "";

                    // TrackMetadata.empty() is compared by reference, so only that exact object,
                    // or null, means there is no stream metadata to show.
                    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        // With metadata, the song title goes two line breaks below the item title;
                        // for example item "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune". An empty song title leaves the item title alone.
                        mainTitle = (trackMetadata.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + trackMetadata.getSongTitle()
                                                                    : audioItem.title);

                        StringBuilder builder = new StringBuilder();
                        // Any nonzero status reads as online; the listener counts, peak, maximum
                        // and bitrate then follow, one per line, with no trailing line break.
                        builder.append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);

                        builder.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
                                                trackMetadata.uniqueListeners));
                        builder.append(newLine);

                        builder.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
                        builder.append(newLine);

                        builder.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
                        builder.append(newLine);

                        builder.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));

                        shoutcastInfo = builder.toString();
                    }
                    else
                    {
                        mainTitle = audioItem.title;
                    }

                    trackInfoTitle = mainTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked because this path has no such data, which
                    // makes onPrepareDialog hide those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new info dialog always opens scrolled to the top; only a dialog restored
                    // after recreation uses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewInfoUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastInfoUrl; a null URL always gives false.
     * For live streams, onPrepareDialog starts a fresh info fetch only when this is true.
     */
    private boolean isNewInfoUrl(String url)
    {
        return ((url != null) && !url.equals(lastInfoUrl));
    }

    /**
     * False whenever the cache service is unbound or the path is null or empty; otherwise the
     * file's existence on disk decides. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return ((audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(path).exists());
    }

    /** Builds the share text for a track: title, optional details in parentheses and its link. */
    private String getListeningText(AudioItem audioItem)
    {
        // Starts empty, so an item that is null or lacks both title and URI yields the format
        // string filled with an empty text.
        String text = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Details are joined with ", " in the order artist, album, year, and only the
                // present ones are used; for example title "Song", artist "A" and album "B" give
                // "Song (A, B)", while album alone gives "Song (B)". With no details the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");

                    if (hasArtist)
                    {
                        builder.append(artist);
                    }

                    if (hasAlbum)
                    {
                        if (hasArtist)
                        {
                            builder.append(", ");
                        }

                        builder.append(album);
                    }

                    if (hasYear)
                    {
                        if (hasArtist || hasAlbum)
                        {
                            builder.append(", ");
                        }

                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }

                // Only remote items get their URI appended; the title is non-empty at this point,
                // so a single space separates it from the URI.
                if (audioItem.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // Without a title the URI alone is used, with no details, for local and remote
                // items alike.
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to format string, also when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches to this one, whether or
     * not anything is actually playing; most UI and broadcast handling in this class is gated on
     * it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Rebuilds the player controls from the service: with no service or a different playlist it
     * resets everything to the idle look, otherwise it sets range, position, times and buttons and
     * restarts the once-a-second progress loop while playing.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        // The idle branch also redraws the list so the rows drop any stale current-track marking.
        if ((audioService == null) || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are only read once the service reports the track prepared; before
        // that the bar stays at 0 with its old maximum.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());

            // The now-playing text only replaces a missing title, the no_track text, or a title
            // view not yet looked up, so text set by broadcasts, such as an error message, is
            // kept.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of -1 means unknown and shows as "0:00".
            int totalTime = audioService.getDuration();
            String totalTimeString = (totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
            setTotalTime(totalTimeString);

            if (audioService.isPlaying())
            {
                // wait one second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A fresh listener is installed on every refresh, replacing the one set before.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seek, int progress,
                                          boolean fromTouch)
            {
                // Only user drags seek; progress set by code, such as progressUpdater's ticks,
                // also fires this callback and must not send a seek back to the service.
                if (fromTouch)
                {
                    if (audioService != null)
                    {
                        // The label follows the thumb even when the service plays another
                        // playlist, but the seek itself is only sent for this playlist.
                        if (isCurrentPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The parameter means "playing"; the pause button shows only when it is true and the service
     * holds this playlist, otherwise the play button shows, so exactly one of the two is visible
     * whenever both exist.
     */
    private void updatePlayPauseButtons(boolean updateView)
    {
        boolean playing = updateView && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);

            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blinker alone could leave the time hidden mid-blink, so the view is forced
     * visible afterwards.
     */
    private void resetStatusBlink()
    {
        if ((statusBlinker != null) && (currentTimeView != null))
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each of these three setters finds its view on first use and caches it; when the layout has
     * no such view the call does nothing.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is stored even when no view exists, because onSaveInstanceState persists it
        // and the receivers compare against it.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Reads the scroll position saved by saveListState from this activity's own preferences file,
     * defaulting to the top row when nothing was saved.
     */
    private void restoreListIndex()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example with an empty list or a first row
            // taller than the screen; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // The player state and current track go into the same commit as the scroll
                    // position, the state by enum name and the track by index.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences which is scoped to this activity class; it
     * holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pelvitix.mcbruninhooffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadSavedShuffleMode returns null only when getPrefs does, because the stored string
        // defaults to SEQUENTIAL; so the playlist and service fallbacks below only matter without
        // a preferences object. getRepeatMode follows the same pattern with OFF.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
        Playlist.ShuffleMode shuffleMode = (preferences != null) ?
                                            Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                                                                : null;
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = (preferences != null) ?
                                            Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                                                                : null;
        return repeatMode;
    }

    private void savePlaylist()
    {
        // The manager's save action receives only the file name; the playlist itself travels
        // through the static setCurrentPlaylist slot, which must be filled before startService.
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.action.SAVE",
                                    null, this, Audio468225_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468225_playlist.json");
        Audio468225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            // SHUFFLE only changes the tint and keeps whatever drawable is set; every other mode
            // resets the shuffle icon and uses the secondary color.
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            // ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF share the plain
            // repeat icon and end with different tints, primary when active and secondary when
            // off.
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, updates the indicator, then
     * commits it under REPEAT_MODE so getRepeatMode returns it from now on; a non-empty text is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * Sets the mode on both playlists and reshuffles each when turning shuffle on; turning it off
     * restores no earlier order here. The mode is then shown on the indicator and committed under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // Don't shuffle the service's playlist again when it already has this playlist's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * One Toast instance is created lazily with empty text and reused; each call replaces its text
     * and shows it again. Null or empty text shows nothing.
     */
    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * True only while external storage reports MEDIA_MOUNTED; a read-only mount reports a
     * different state and gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so true is returned;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /** @return True if the device has phone service. */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
        // false.
        boolean phone = (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return phone;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * yields an item, that it is not a live stream and, for ringtones only, that the device has
     * phone service; each failure shows its own long toast. On success SetRingtoneService receives
     * the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range index yields null and the could-not-get-selected-item message
                // rather than an exception.
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Only ringtones need phone service; notification and alarm sounds skip
                        // this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(Audio468225.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(Audio468225.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio468225.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws
     * IllegalArgumentException; setTrackAsSound is only ever called with those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(stringId);
    }

    /**
     * Marks the track current, hands the playlist to the service and sends a play command carrying
     * the index. The item comes from the adapter, so nothing plays before a playlist view exists;
     * with no service reference nothing is sent either, though the index has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio468225.this, audioService.getClass());
                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // A service reference can outlive the binding after onServiceDisconnected; in that
                // case the play intent is reused to rebind, and onServiceConnected refreshes the
                // UI when it arrives.
                if (!serviceBound)
                {
                    serviceBindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog; they live in a separate id space from
     * the context menu group constants.
     */
    private final static int PROGRESS_DIALOG = 3;
    private final static int TRACK_INFO_DIALOG = 2;

    /** View for an info dialog that's showing. */
    View trackInfoView;

    /**
     * These fields hold what the info dialog shows; onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared when a result arrives, the asset cannot be
     * opened, the dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewInfoUrl to decide whether stream info is fetched again; volatile makes a
     * write from another thread visible to the main thread.
     */
    volatile String lastInfoUrl;

    /** If true, the track info dialog is onscreen. */
    boolean showingTrackInfo;

    /** Track info will be shown from the context menu. */
    final static int CONTEXT_MENU_TRACK_INFO = 6;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returning true marks an item handled; items that set result to false fall through to the
     * superclass, including the two shuffle items after they have applied their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = true;

        switch (id)
        {
            case R.id.goto_current_track:
            {
                // This item only reports that there is no current track; it does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share:
            {
                String text = "";

                // Share text prefers the service's now-playing line while a track is prepared,
                // adding the URI for remote items; otherwise it describes the playlist's current
                // item; with neither, it names the app.
                if ((audioService != null) && audioService.isPrepared())
                {
                    // This local shadows the statusText field, so the share text uses the
                    // service's text rather than what the title view shows.
                    String statusText = audioService.getNowPlayingText();

                    // The no_track text itself is never shared as a title.
                    if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, statusText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = getListeningText(audioItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat changes need a playlist; without one result stays false and the
                // superclass receives the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }

                break;
            }

            case R.id.refresh:
            {
                // The list position is saved first so that, once the expanded playlist arrives,
                // refreshPlaylistView can restore it through restoreListIndex.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes through startService with the service's stop action, the same path
                    // the on-screen stop control uses.
                    startService(new Intent(audioService.getStopAction(), null, Audio468225.this, audioService.getClass()));
                }

                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Undoes onStart: receivers, bindings and cached views are released here, and the receiver
     * fields are nulled so onStart registers fresh ones next time.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so two writes of the file do not overlap.
        if (playlistIsExpandable && !Audio468225_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Asks the running sync pass to stop; it checks isCancelled before each track, and
            // onPostExecute skips the redraw once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (statusBlinker != null)
        {
            statusBlinker.stop();
        }

        if (serviceBound)
        {
            // unbindService is only called while bound, since unbinding a connection that is not
            // registered throws IllegalArgumentException.
            unbindService(audioConnection);
            serviceBound = false;
            // Both flags are cleared so the next onStart binds again.
            serviceBindPending = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so lookups after a restart find the current layout, and so
        // progressUpdater stops re-posting once it sees no seek bar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Code 50 is the one requestSettingsPermission uses for the system write-settings screen; if
     * the permission was granted, the stored request continues with the storage permission step,
     * otherwise it is forgotten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system's write settings screen.
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
            else if ((permissionRequestCode != -1) && (permissionTrackType != -1))
            {
                applySoundIfPermitted(permissionRequestCode, permissionTrackType);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and trackType carries the
     * track position from the context menu. Both are stored first so they survive the asynchronous
     * permission prompt; onRequestPermissionsResult finishes the job under the same code.
     */
    private void applySoundIfPermitted(int requestCode, int trackType)
    {
        permissionRequestCode = requestCode;
        permissionTrackType = trackType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the request waits for the user to accept the
            // explanation dialog; declining or cancelling it forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case Dialog.BUTTON_POSITIVE:
                                                 {
                                                     ActivityCompat.requestPermissions(Audio468225.this,
                                                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                       permissionRequestCode);
                                                    break;
                                                 }

                                                 case Dialog.BUTTON_NEGATIVE:
                                                 default:
                                                 {
                                                     permissionRequestCode = -1;
                                                     permissionTrackType = -1;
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
                                             permissionRequestCode = -1;
                                             permissionTrackType = -1;
                                         }
                                     });
                return;
            }

            // The sound code doubles as the permission request code, so onRequestPermissionsResult
            // can tell which sound type to set.
            ActivityCompat.requestPermissions(this,
                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Storage permission is already granted, so the sound is set right away; a code other than
        // 1, 2 or 3 does nothing.
        switch (requestCode)
        {
            case 1:
            {
                setTrackAsSound(trackType, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setTrackAsSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setTrackAsSound(trackType, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // The stored request is cleared only on this direct path; the permission branches above
        // return early and leave it for the result callbacks.
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing the dialog without a button goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Only the first grant result is checked because exactly one permission is requested; an empty
     * result array does nothing. The stored request is cleared afterwards in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The track position comes from the field stored before the prompt, since the
                    // callback only returns the request code.
                    setTrackAsSound(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    /**
     * Routes each player control click by view id; the commands reach the service as startService
     * intents carrying its action, except prev and next when the service holds another playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The play button hands over this playlist every time and starts at its current
                // track, or at 0 without a playlist; unlike playTrack it neither changes autoplay
                // nor rebinds.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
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
            // When the service is not on this playlist, prev and next only move the local current
            // index and redraw the rows, without starting playback.
            if (isCurrentPlaylistPlaying())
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
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // getShuffleMode reads the saved preference, so the toggle always flips relative to
            // the last stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, showing a toast for the new mode.
            switch (getRepeatMode())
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

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Context items carry the action as group id and the track position as item id, as added in
     * onCreateItemContextMenu; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = true;

        if (id != -1) // The item id holds the track position.
        {
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // If settings can already be written, only the storage permission is left
                        // to check; otherwise the user is first sent to the write-settings screen.
                        // Codes 1, 2 and 3 match the sound types in applySoundIfPermitted.
                        if (canWriteSettings())
                        {
                            applySoundIfPermitted(1, id);
                        }
                        else
                        {
                            requestSettingsPermission(1, id);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_NOTIFICATION:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundIfPermitted(2, id);
                        }
                        else
                        {
                            requestSettingsPermission(2, id);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_ALARM:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applySoundIfPermitted(3, id);
                        }
                        else
                        {
                            requestSettingsPermission(3, id);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_SHARE:
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            // Sharing uses the long-pressed track, not the current one; empty text
                            // falls back to naming the app.
                            AudioItem audioItem = playlist.getItem(id);

                            if (audioItem != null)
                            {
                                String text = getListeningText(audioItem);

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
                                Toast.makeText(Audio468225.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        // Only cacheable items that are not live streams can be downloaded; the
                        // menu offers this entry only for such items, and the check is repeated
                        // here.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). This keeps the play intent and the load intent
                            // from being treated as the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent that plays the track once the download has finished.
                            Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY",
                                                           null, this, AudioService.class);
                            // The play intent carries what the service gets once the download
                            // finishes: the track position, player type 0, the playlist id, the
                            // manager's action prefix and, when present, the title.
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio468225_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", title);
                            }

                            // A second PendingIntent wraps the manager's load intent for the saved
                            // playlist file and is nested inside the play intent.
                            Intent loadIntent = Audio468225_PlaylistManager.createLoadIntent(this, "Audio468225_playlist.json");
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // With flags 0, an existing PendingIntent that matches is returned
                            // unchanged rather than updated with these extras.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null)
                            {
                                // A bound cache service takes the request directly; otherwise the
                                // same request is sent as a DOWNLOAD intent with AUTOPLAY set, and
                                // startService starts the cache service if it is not running.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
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

                    break;
                }

                case CONTEXT_MENU_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Plain download follows the same bound-or-intent split as
                            // download-and-play, with AUTOPLAY false and no play intent.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                                            null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; while it is unbound the choice has
                    // no effect.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_PLAY_STREAM:
                case CONTEXT_MENU_PLAY_FILE:
                {
                    // Both play groups start the chosen track through playTrack, which also
                    // handles binding.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_PAUSE:
                {
                    // Pause and stop act only when the long-pressed row is the current track of
                    // the playlist the service holds; for any other row they do nothing.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio468225.this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case CONTEXT_MENU_STOP:
                {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio468225.this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // For the service's current track, restart seeks to 0 and also resets the saved
                // cache progress; for any other track only the saved progress is reset, which
                // needs the cache service. The rows are redrawn only when something changed.
                case CONTEXT_MENU_RESTART:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean trackIndexChanged = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            }

                            trackIndexChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            trackIndexChanged = true;
                        }

                        if (trackIndexChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        // Deleting uses the bound cache service directly, or a DELETE intent when
                        // it is unbound.
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null)
                        {
                            // The item is parked in pendingTrackInfoItem and the progress dialog
                            // is shown; onPrepareDialog for that dialog starts the actual fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }

                    break;
                }

                default:
                {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Stores the pending sound request, then asks whether to open the system write-settings screen
     * for this package; the result returns to onActivityResult under code 50, while declining or
     * cancelling forgets the request.
     */
    private void requestSettingsPermission(int requestCode, int trackType)
    {
        permissionRequestCode = requestCode;
        permissionTrackType = trackType;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        });
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is about to show, so they follow changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null)
            {
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                                  : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(modeId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null)
            {
                int modeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default:
                    {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(modeId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, shows share as an always-visible action with its icon or removes
     * it, and keeps the refresh item only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // set.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * If the refresh item exists it is replaced by an indeterminate progress view at once;
     * otherwise startProgressWhenReady remembers the request until onCreateOptionsMenu, and
     * onSaveInstanceState also keeps it across recreation.
     */
    private void startRefreshSpinner()
    {
        boolean refreshSpinnerPending = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinnerPending = false;
        }

        startProgressWhenReady = refreshSpinnerPending;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Passing null restores the item's normal look; the pending flag is cleared so a later
            // menu creation does not restart the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /** Receiver for listening for status updates from PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
         * failed load triggers an expansion from resources, and an expansion error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The service check just below must run before the playlist field is replaced, because
            // it compares the service with the old playlist; when true, the service is switched to
            // the new copy further down.
            if ("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service takes the new playlist when it has none or already plays this one.
                boolean lastItemIndexChanged = (audioService != null) && ((audioService.getPlaylist() == null)
                                                                            || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap and written onto the new playlist, so a
                // loaded file does not override the saved shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio468225_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist moves the service's current track and state onto the new
                    // copy and hands it over when the service holds none or a matching playlist.
                    applyLoadedPlaylist(playlist);

                    // refreshPlaylistView must follow the swap: it gives the adapter the new
                    // object and may autoplay from it.
                    refreshPlaylistView();
                    // A new sync pass checks the cache states of the new playlist's tracks.
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight back; the expanded branch below does
                    // not, since expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (lastItemIndexChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The UI refresh and blinker restart follow the service hand-over so they see
                    // the new playlist as current.
                    refreshPlayerUi();
                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            // If we're in the same playlist and paused, keep the time blinking.
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (statusBlinker != null)
                                {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was loaded, so the tracks are expanded again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean lastItemIndexChanged = (audioService != null) && ((audioService.getPlaylist() == null)
                                                                            || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio468225_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (lastItemIndexChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager produced no playlist.
                stopRefreshSpinner();
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringStatus = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");

                if (stringStatus != null)
                {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name matching
                    // no constant; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reflects AudioService broadcasts in the controls; every broadcast is dropped while the
         * service holds another playlist, so playback started from elsewhere does not change this
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // On stop, the position and time reset and the play button returns; a real
                    // title is blanked to an empty string while the no_track text is kept.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // refreshPlayerUi reads duration and position anew and restarts the
                        // progress loop; the calls after it make sure the pause button shows and
                        // the time is steady.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    }

                    case Paused:
                    {
                        // On pause the play button returns and the time blinks until a later state
                        // or refresh resets it.
                        updatePlayPauseButtons(false);

                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }

                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // While preparing, the pause button is already shown and the position
                        // resets, so the user can pause before audio starts.
                        updatePlayPauseButtons(true);
                        resetStatusBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows so their per-track display matches the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Unlike the Stopped case, the seek bar is not looked up here, so position updates
                // are skipped until a refresh has found it.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track text; text arriving while the service is stopped
                // and a real title is showing becomes empty, matching the blank title the Stopped
                // case leaves.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title line, where refreshPlayerUi keeps them
                // because it only replaces a missing or no_track title.
                String message = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action))
            {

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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio468225_activity_title);
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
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
     * Each entry uses its action as group id and the row position as item id, which
     * onContextItemSelected reads back. Track info needs an item, ringtone needs phone service,
     * and the download and playback entries appear only for cacheable items that are not live
     * streams.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService())
                {
                    menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
                }

                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(CONTEXT_MENU_PLAY_STREAM, index, 0, R.string.audio_context_menu_play);
                    menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
                    menu.add(CONTEXT_MENU_RESTART, index, 0, R.string.audio_context_menu_restart);
                    menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background pass reads the activity's playlist
         * and both services through it.
         */
        Audio468225 activity;

        /**
         * Runs off the main thread. With the audio service present, it reconciles each tracked
         * item's download flag with the files, starts queued downloads, marks stale play states
         * stopped and writes the state of the track the service is on; without it, only download
         * flags are reconciled. Returns whether anything was written.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean saved = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // When the cache is not available every downloaded item is reset, because the file
                // checks below also require allowDownload.
                boolean allowDownload = NetworkState.isCacheAvailable();
                boolean downloadQueue = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // playing means the service holds this playlist, not that audio is running;
                    // the actual play state is read further down.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty(), so isSameTrack always receives an argument.
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked once per track, so a cancelled pass stops at the
                        // next item rather than immediately.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded item stays so only while the cache is available and
                                // its file exists; otherwise the flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(allowDownload && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        saved = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An item marked DOWNLOADED without the flag is settled either
                                    // way: flagged downloaded when the file exists, or reset to
                                    // NONE.
                                    if (allowDownload && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    saved = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads when possible; other items that show as playing are stopped.
                                if (downloadQueue && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this playlist is out of date, so
                                    // it becomes STOPPED.
                                    if (!playing || !isPlayingItem)
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        saved = true;
                                    }
                                }
                            }

                            if (playing && isPlayingItem)
                            {
                                CacheItem.CacheState playState;

                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other state
                                // nothing is written for it.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemState(uri, playState);
                                saved = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service nothing is known to be playing, so only the
                    // download flags are reconciled and play states are left as stored.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // A downloaded item whose file is still present needs no
                                    // change and does not count as one.
                                    if (allowDownload && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowDownload && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    // Items in any other state are left alone and do not count as
                                    // a change.
                                    continue;
                                }

                                saved = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return saved;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The boxed result decides whether to redraw; a cancelled pass never redraws, even if
            // it changed entries.
            Boolean saved = (Boolean)result;

            if (!isCancelled() && saved)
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

        @Override
        protected void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /** Starts a cache sync pass once the cache service is bound and a playlist is set. */
    private void startCacheSync()
    {
        // Runs only with the cache service bound and a playlist present; the cache connection and
        // the playlist receiver both call it, so a pass runs once both are available.
        if (cacheServiceBound && (playlist != null))
        {
            if (cacheSyncTask != null)
            {
                // An earlier pass is asked to cancel so only the newest one redraws the list; it
                // may still finish the track it is on.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the track resource arrays and save it to
        // the JSON file afterwards; the result comes back as PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.action.EXPAND",
                                                null, getApplicationContext(), Audio468225_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio468225/playlist_10";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The class name is the playlist id here and in onCreate's direct build, so every playlist
        // this screen creates carries the same id.
        playlistBuilder.id = getClass().getName();

        // The builder's playlist carries folder, modes and id to the manager through the static
        // slot, which has to be filled before the service starts.
        Audio468225_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468225_track_files);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468225_track_titles);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468225_track_descriptions);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468225_track_types);

        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468225_playlist.json");
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON playlist with an age limit in milliseconds; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.action.LOAD",
                                    null, this, Audio468225_PlaylistManager.class);

        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio468225_playlist.json");
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /** Carries the service's current track and state over to a freshly loaded copy of its playlist. */
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        // Both callers assign the loaded playlist to the playlist field before calling, so
        // playlist and loadedPlaylist are the same object here.
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // When the service holds a different object, it must be the same playlist or the
                // service is left untouched; for the same playlist its current track is carried
                // over to the loaded copy.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only while the loaded copy has the playing
                    // item there. Otherwise the item is searched for in the loaded
                    // copy, first by item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();

                    // For example, if the service is on index 3 and the loaded copy has that item
                    // at 5, index 3 fails the check, indexOf finds 5 and the copy's current index
                    // becomes 5. With no item found, or no current item, index ends at -1 and the
                    // copy keeps its own index.
                    if (!loadedPlaylist.isValidIndex(index) || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so saveListState records the service's state,
                // including when the identity check above was skipped.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist or holds a matching one; startIndex is
            // reset as in the other hand-overs.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    final static int PLAYLIST_EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Creates the adapter on first use or gives it the new playlist, restores the scroll position,
     * then runs any pending autoplay if the service is already connected; otherwise
     * onServiceConnected performs it later.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as both the item click and the item context menu listener,
            // matching the interfaces it implements.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
                                                               this, playlist,
                                                               R.layout.audio_list_row_audio468225);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: autoplay never interrupts the service while
                // it plays, or while it is paused on this playlist.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing to autoplay the method returns without touching the flags.
                return;
            }

            // Autoplay only happens once.
            autoPlayOnStart = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on every pause records the scroll position before the activity can be stopped or
        // killed.
        saveListState();

        // retainingInstance is set during a configuration change by
        // onRetainCustomNonConfigurationInstance and reset on the next pause.
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the player controls, wires their clicks, sets up the list, restores the info dialog
     * state and the autoplay request, then obtains a playlist: loaded or expanded through the
     * manager, or built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio468225_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root declares instead of assigning one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View musicControlsView = viewStub.inflate();

            if (musicControlsView == null)
            {
                // With nothing inflated the stub is hidden so it takes no space.
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset value described at the field.
        if (themeColor == -1)
        {
            themeColor = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo becomes true when the info dialog was open or a fetch was under
            // way; it switches the playlist load below to a limit of 0.
            gettingTrackInfo = showingTrackInfo;

            // The key must match the one onSaveInstanceState writes for lastInfoUrl.
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title through setTrackTitle updates both the field and the view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // AutoPlayTrack chooses a track to start; -1, the default, means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playlist autoplay is only requested on a fresh launch that did not come from the
        // notification; a recreated activity or a notification tap leaves playback as it is.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // While the manager is loading or expanding, no new request is started; its broadcast will
        // deliver the playlist to PlaylistManagerReceiver.
        if (!Audio468225_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist needs the manager is decided from the track types and files
            // arrays.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio468225_track_types, R.array.Audio468225_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Skip the age limit while track info is shown or being fetched.
                boolean updateExpired = !showingTrackInfo && !gettingTrackInfo;

                // A shown or pending info dialog loads the saved file with a limit of 0; otherwise
                // PLAYLIST_EXPIRATION_MILLISECS, one day, applies.
                loadPlaylistWithMaxAge(updateExpired ? PLAYLIST_EXPIRATION_MILLISECS : 0);
            }
            else
            {
                // A playlist that cannot expand is built synchronously from the four resource
                // arrays, so the list appears without waiting for a broadcast.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio468225/playlist_10";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio468225_track_files,
                                          R.array.Audio468225_track_titles,
                                          R.array.Audio468225_track_descriptions,
                                          R.array.Audio468225_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // For a recreated activity the flags were already restored from the bundle, so they
            // are only computed on a fresh start.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio468225_track_types, R.array.Audio468225_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio468225_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastDisplayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending)
        {
            // The pending flag is set before binding so a second onStart does not bind again
            // before onServiceConnected runs.
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START", null,
                                              Audio468225.this, AudioService.class);
            // Player type 0 is the same value the play button and download-and-play intents send.
            serviceIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, which onStop ensures, so it is
        // registered once per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio468225.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are refreshed now for any service already known; onServiceConnected
        // refreshes them again when the binding completes.
        refreshPlayerUi();
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * superclass teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * For expandable playlists a restart checks the manager's last recorded status: after an
     * expansion the playlist is expanded again, after a save it is reloaded with the one-day
     * limit; any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio468225_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(PLAYLIST_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The parent is reachable only when themeChecker reports the "material" feature for this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the inversion color then tints the
     * controls, with -1 falling back to the toolbar theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int inversionColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(inversionColor);
    }

    /**
     * Names of the classes that count as parents, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////// Context Menu Groups

    final static int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group ids for the track context menu; those for ringtone, notification and alarm equal the
     * request codes 1, 2 and 3 that their handlers pass into the permission flow.
     */
    final static int CONTEXT_MENU_NOTIFICATION = 2;
    final static int CONTEXT_MENU_ALARM = 3;
    final static int CONTEXT_MENU_SHARE = 4;
    final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    final static int CONTEXT_MENU_DOWNLOAD = 12;
    final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    final static int CONTEXT_MENU_PLAY_STREAM = 14;
    final static int CONTEXT_MENU_PLAY_FILE = 15;
    final static int CONTEXT_MENU_PAUSE = 16;
    final static int CONTEXT_MENU_STOP = 17;
    final static int CONTEXT_MENU_RESTART = 18;
    final static int CONTEXT_MENU_DELETE = 19;

    ///////////////////////// Context Menu Groups

    private int lastDisplayRotation = -1;

    /**
     * Reloads the content ad into the same layout as onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the pending fetch item, the last info URL, the dialog contents and the flags that
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while it shows; otherwise no
        // offset is saved and onCreate defaults it to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog whose cancel stops the
     * fetch, and the info dialog around a newly inflated view kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cleanup happens only when a fetch task is recorded.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }

            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear the flag, so a later save no longer
                                // records the dialog as shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /** Fills the track info dialog, or starts fetching track info while the progress dialog shows. */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Runs every time showDialog displays a managed dialog, so the info fields are bound again
        // on each show and the progress dialog starts a new fetch each time.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The fields are only applied while showingTrackInfo is set, which showTrackInfo
                // and onCreate's restore provide.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                        if (textView != null)
                        {
                            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                            trackInfoTitle : getString(R.string.track_has_no_title));
                            textView.setText(title);
                        }

                        // If we have some text, use it. Otherwise, don't show that view.
                        View viewLabel = trackInfoView.findViewById(R.id.artist_heading);
                        // Each optional section has a heading, a rule and a text view, and all
                        // three are shown or hidden together.
                        View viewRule = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.VISIBLE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.VISIBLE);
                            }

                            if (textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.GONE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.GONE);
                            }

                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        viewLabel = trackInfoView.findViewById(R.id.album_heading);
                        viewRule = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.VISIBLE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.VISIBLE);
                            }

                            if (textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.GONE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.GONE);
                            }

                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        viewLabel = trackInfoView.findViewById(R.id.year_heading);
                        viewRule = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.VISIBLE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.VISIBLE);
                            }

                            if (textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.GONE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.GONE);
                            }

                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        viewLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        viewRule = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.VISIBLE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.VISIBLE);
                            }

                            if (textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.GONE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.GONE);
                            }

                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        viewLabel = trackInfoView.findViewById(R.id.description_heading);
                        viewRule = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.VISIBLE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.VISIBLE);
                            }

                            if (textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null)
                                {
                                    // The scroll is posted so it runs after the pending layout of
                                    // the new text, restoring the saved offset.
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
                            if (viewLabel != null)
                            {
                                viewLabel.setVisibility(View.GONE);
                            }

                            if (viewRule != null)
                            {
                                viewRule.setVisibility(View.GONE);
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

            case PROGRESS_DIALOG:
            {
                // Starts the fetch for the item chosen from the context menu; with no item set,
                // Audio468225$19 is posted instead.
                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Live streams are queried only when their URL differs from lastInfoUrl;
                        // otherwise the dialog opens with empty metadata, showing just the item's
                        // own title and description.
                        boolean isNewInfoUrl = isNewInfoUrl(audioItem.uri);

                        if (isNewInfoUrl)
                        {
                            pendingTrackInfoItem = audioItem;
                            Audio468225$16 callback = new Audio468225$16(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoCallback callback = new Audio468225$17(this, audioItem);

                        // Assets are read through a file descriptor and other items through their
                        // URI; both tasks share the Audio468225$17 callback.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String uri = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : "Audio468225/playlist_10";
                                // The path is folder/uri when a folder is set: folder
                                // "Audio468225/playlist_10" and uri "track.mp3" give
                                // "Audio468225/playlist_10/track.mp3"; an empty folder uses the
                                // URI alone.
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                                // openFd throws IOException for an asset it cannot open, handled
                                // below.
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException ex)
                            {
                                // On failure the task and pending item are cleared so a later
                                // request starts fresh, and Audio468225$18 is posted for this item
                                // on the main thread.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio468225$18(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Audio468225$19(this));
                    }
                }
                break;
            }
        }
    }
}
