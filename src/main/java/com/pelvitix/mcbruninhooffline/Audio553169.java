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
 * Playlist screen for the audio player. It shows the track list and transport controls, binds to
 * AudioService for playback and to AudioCacheService for downloads, and follows them through local
 * broadcasts. Loading, expanding and saving the playlist run in Audio553169_PlaylistManager, and
 * results come back by broadcast.
 */
public class Audio553169 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Lower-cases a fixed word and appends a suffix, so the result is always "audio_event"; no
     * field or argument changes it.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()  + "_event";
    }

    /**
     * Shared by every instance; its isEnabled ignores the feature name and is true only when this
     * screen is an AndromoActivity whose parent class list has an entry that Class.forName can
     * load, which decides whether the Up arrow shows.
     */
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
    private static boolean enabled = true;

    /**
     * Keys for the instance-state Bundle, except KEY_CURRENT_TRACK and KEY_PLAYER_STATE, which
     * saveListPosition writes to the activity's own preferences next to the list index.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Stores errorMessage across recreation; isNewHtml compares a stream URL against that value to
     * decide whether a live stream's metadata is fetched again.
     */
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_SHOWING_INFO = "ShowingTrackInfo";
    /**
     * -1 means not looked up yet; onCreate replaces it with the label's string resource, which is
     * 0 when the label is plain text, and AppUtils.getAppName then loads the label itself instead.
     */
    int appNameRes = -1;
    /**
     * Last colour from onToolbarSwatchReady other than -1; it is painted onto the music control
     * bar.
     */
    private int toolbarColor;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position, and both skip that work while it
     * is null.
     */
    private View trackInfoView;
    /**
     * Found once in onCreate and assumed present afterwards: several methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is non-null only between onStart and onStop; onStart registers a new one only
     * when the field is null, which keeps a repeated onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * At most one sync pass is kept: startCacheSync cancels the previous pass before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar progressBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; startRefreshAnimation then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True while the info dialog holds loaded data; set just before showDialog, cleared by the
     * dialog's OK and cancel handlers, and saved so a recreated screen knows a dialog was open.
     */
    boolean hasTrackInfo;
    /**
     * pendingRefresh asks for track 0 to start on the next refresh or connection when nothing of
     * this list is playing; retainingConfig marks a configuration change; playlistExpandable tells
     * whether the list comes through the playlist manager.
     */
    private boolean pendingRefresh, retainingConfig, playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the menu for expandable lists;
     * startProgressWhenReady remembers a spinner request made before that menu item existed.
     */
    private boolean needRefreshAction, startProgressWhenReady;
    /**
     * Vertical scroll of the info dialog's text, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track whose info is being fetched; it survives recreation as a Parcelable so onCreate can
     * treat the screen as showing info.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it; cleared
     * as soon as a result is applied.
     */
    TrackInfoTask infoTask;
    /**
     * Carry a set-as-sound request across the permission dialogs and the settings screen; REQ_UNK
     * and -1 mean no request is pending, and each exit path of that flow resets both.
     */
    private int pendingPermType = REQ_UNK;
    private int pendingTrackIndex = -1;
    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * The three sound codes serve as context menu group ids, as permission request codes and as
     * the stored pendingPermType, so one value follows a choice through all three steps.
     */
    private static final int REQ_RINGTONE = 1;
    private static final int REQ_NOTIFICATION_SOUND = 2;
    private static final int REQ_ALARM_SOUND = 3;
    private static final int REQ_UNK = -1;
    /**
     * Request code of the system write-settings screen, checked in onActivityResult; its value
     * differs from the three sound codes.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Fields the info dialog shows; applyTrackMetadata writes them, onSaveInstanceState and
     * onCreate carry them over recreation, and an empty value hides its section.
     */
    String title, album, artist, year, comment, path;
    /**
     * URL that isNewHtml compares against; a live stream whose URL equals it is not fetched again.
     * Saved and restored under KEY_LAST_HTML.
     */
    volatile String errorMessage;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener cacheHelper;
    /**
     * Set once the cache connection is up and cleared when it drops or onStop unbinds, so onStart
     * binds again only when needed.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * serviceBound tracks the playback connection and bindPending a bind request still
     * outstanding; the ringtone, notification, alarm and share flags gate the matching context
     * menu entries; shareAsAction puts share in the action bar; blinkOn is the next visibility the
     * blink applies.
     */
    private boolean serviceBound, bindPending, ringtoneEnabled = true,
            notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareAsAction = true,
            blinkOn;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks,
     * such as applyTrackMetadata's, run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast, so a new message replaces the text of one still on screen
     * instead of queueing behind it.
     */
    private Toast toast;
    /**
     * The two colours hold a fixed starting value until applyToolbarColors sets them; lastRotation
     * holds the display rotation from onCreate; autoPlayTrack is a track index from the launching
     * intent, -1 for none.
     */
    private int accentColor = -536870913, secondaryColor = -536870913,
            lastRotation = -1, autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle; checks against the no_track string use it to tell whether
     * a real title is showing, and it is saved as StatusText.
     */
    private String statusText;

    // Toggles the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Shows the time when blinkOn is set and hides it otherwise, then flips the flag,
                // so successive ticks alternate visible and invisible; stopTimeBlink ends a run
                // with the time visible.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Does nothing once the service or the seek bar is gone, which also ends the repeating
            // chain because the next post is skipped.
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar then gets -1 and the
                    // label reads 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself one second later only while playing, so pausing
                    // or stopping ends the updates; updatePlaybackUi posts it again whenever it
                    // finds the service playing.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text. A title followed by any of album, artist and year gets them in
     * parentheses, comma separated and in that order; e.g. title Song, album A and year 2001 give
     * "Song (A, 2001)". Remote items add the URI after a space. Without a title the URI stands
     * alone, and a null item leaves an empty middle part. The result is wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String s = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                s = itemTitle;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    s += " (";

                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                            s += ", " + artist;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        s += artist;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasYear)
                        s += year;

                    s += ")";
                }

                // Remote items get their URI appended after a space, e.g. "Song (A)" then a space
                // and the URI.
                if (item.isRemote())
                {
                    String extraInfo = item.uri;
                    if (s.length() > 0)
                        s += " ";

                    s += extraInfo;
                }
            }
            else
            {
                String extraInfo = item.uri;
                if (extraInfo != null && extraInfo.length() > 0)
                    s = item.uri;
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Granted: the code is mapped to its
     * RingtoneManager type and setAsSound runs at once. Not granted: a rationale dialog first when
     * the system asks for one, otherwise the system prompt directly, with the sound code as
     * request code so onRequestPermissionsResult knows which type to set.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex)
    {
        pendingPermType = soundType;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE will be required to save the file
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        boolean isWriteGranted = ContextCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED;
        if (!isWriteGranted)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK leads on to the system prompt and returns, leaving the
                                // pending request in place for onRequestPermissionsResult; Cancel
                                // falls through and clears it.
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // System permission dialog
                                        ActivityCompat.requestPermissions(Audio553169.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        break;
                                }

                                pendingPermType = REQ_UNK;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Cancelled, so show nothing
                                pendingPermType = REQ_UNK;
                                pendingTrackIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[]{permission}, soundType);
        }
        else
        {
            // REQ_RINGTONE maps to TYPE_RINGTONE, REQ_NOTIFICATION_SOUND to TYPE_NOTIFICATION and
            // REQ_ALARM_SOUND to TYPE_ALARM; any other code sets nothing, and the pending request
            // is cleared either way.
            switch(soundType)
            {
                case REQ_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermType = REQ_UNK;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the list from Audio553169_playlist.json, passing a
     * maximum age in milliseconds. Nothing comes back here; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.action.LOAD",
                null, this, Audio553169_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553169_playlist.json");
        // onCreate passes 0 when an info dialog is being restored and AlarmManager.INTERVAL_DAY,
        // 24 hours, otherwise; onRestart passes the day as well.
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Applies a live stream's metadata. The request is cleared at once on the calling thread, and
     * the view work is posted to the handler: the progress dialog is removed, title and status
     * lines are built, the other fields are emptied and the info dialog is shown.
     */
    static void applyTrackMetadata(final Audio553169 audio, final AudioItem item, final TrackMetadata info)
    {
        audio.infoTask = null;
        audio.pendingItem = null;

        if (audio.handler != null)
        {
            audio.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove old dialog
                    audio.removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcast;
                    String lineBreak = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by identity, so the shared empty instance,
                    // passed when the stream URL has not changed, shows only the item's own title.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        // A song title from the stream goes under the item title after a blank
                        // line; e.g. item "Radio" and song "Hit" give "Radio", an empty line, then
                        // "Hit". An empty song title leaves just "Radio".
                        audio.title = info.getSongTitle();
                        if (audio.title.length() > 0)
                            audio.title = item.title + lineBreak + lineBreak
                                    + audio.title;
                        else
                            audio.title = item.title;
                        // Five lines: online or offline by whether status is non-zero, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        shoutcast = audio.getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineBreak;
                        shoutcast += audio.getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineBreak;
                        shoutcast += audio.getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineBreak;
                        shoutcast += audio.getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineBreak;
                        shoutcast += audio.getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else
                    {
                        audio.title = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // and shows only the title, the status text and the item's description held in
                    // path.
                    audio.comment = shoutcast;
                    audio.artist = "";
                    audio.album = "";
                    audio.year = "";
                    audio.path = item.description;

                    audio.trackInfoScrollY = 0;

                    // hasTrackInfo must be set before showDialog, because onPrepareDialog fills
                    // the views only while it is true.
                    audio.hasTrackInfo = true;
                    audio.showDialog(DLG_TRACK_INFO);

                    audio.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished request, so a later cancel or save does not act on it.
     */
    static void resetTrackInfo(Audio553169 audio)
    {
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /**
     * A new info dialog opens scrolled to the top.
     */
    static void refreshTrackFields(Audio553169 audio)
    {
        audio.trackInfoScrollY = 0;
    }

    static void clearSelection(Audio553169 audio)
    {
        // Nothing to do: opening the info dialog leaves the list as it is.
    }

    /**
     * SEQUENTIAL, and any other mode, resets the shuffle drawable and tints it with the secondary
     * colour; SHUFFLE keeps the current drawable and uses the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color;

            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, updates the icon,
     * stores the mode name under PLAYLIST_MODE and shows msg when non-empty. Only SHUFFLE
     * reorders; switching to SEQUENTIAL just sets the mode on the lists here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Update the playlist that the adapter is using
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Also update the playlist that the service is using
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when hasSameOrder reports that its order
                // differs from the screen list's, so a list shared by both, as after
                // onServiceConnected adopts the service's list, is not shuffled a second time
                // after the shuffle above.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode, which rereads preferences, sees
                // the new mode on its next call, e.g. from onPrepareOptionsMenu.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Tell the user
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;

            // OFF and unknown modes show the plain repeat icon in the secondary colour; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain one, both in the accent colour.
            switch(repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            // This tint is applied last in every case, so it decides the colour the icon ends up
            // with.
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the screen's list, redraws the icon, stores the name
     * under REPEAT_MODE for getSavedRepeatMode and shows msg when non-empty; the menu items pass
     * null and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Also set the playlist's repeat mode
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Save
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

        // Tell the user
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * Both buttons share onPermDone, which tells them apart by its which argument; dismissing with
     * back or by touching outside runs onPermCancel instead.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener onPermDone,
                                         DialogInterface.OnCancelListener onPermCancel)
    {
        Dialog dialog = (new AlertDialog.Builder(this))
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onPermDone)
                .setNegativeButton(android.R.string.cancel, onPermDone)
                .setOnCancelListener(onPermCancel)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. playing counts only when the service plays this
     * screen's list, so another list playing still leaves the play button shown here. The buttons
     * are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose file exists.
     */
    private boolean hasLocalCopy(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(fileName).exists();
    }

    /**
     * Decides whether a live stream's info must be fetched: a null URL gives false, and so does a
     * URL equal to errorMessage; any other URL gives true.
     */
    private boolean isNewHtml(String currentUrl)
    {
        return ((currentUrl != null) && !currentUrl.equals(errorMessage));
    }

    /**
     * Used when Settings.System.canWrite is false. The request is stored first, then a rationale
     * dialog offers the system's write-settings screen for this package. OK opens it with
     * REQ_WRITE_SETTINGS and onActivityResult resumes the request; Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int permType, int trackIndex)
    {
        pendingPermType = permType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI has to name this app for the settings screen to
                                // open on its own switch.
                                intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }

                        pendingPermType = REQ_UNK;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelled, so show nothing
                        pendingPermType = REQ_UNK;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the playback service while keeping its current
     * track. If the service holds a list that is not the same playlist, the method returns and the
     * service keeps it. The service's state is copied into the new list before the list is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The index repair is skipped when the service's list equals the screen's playlist
                // field, which in the broadcast receivers already points at the new list.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keep the service's current track selected in the new list
                    int updatedIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list has the playing item
                    // there. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URL. Example: a reload that moves the playing
                    // URL from index 2 to index 5 selects 5.
                    if (!newPlaylist.isValidIndex(updatedIndex) ||
                            !AudioItem.areSame(newPlaylist.getItem(updatedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem positionItem = audioService.getCurrentItem();
                        if (positionItem != null)
                        {
                            updatedIndex = newPlaylist.indexOf(positionItem);
                            if (updatedIndex == -1)
                                updatedIndex = newPlaylist.indexOfUri(positionItem.uri);
                        }
                        else
                            updatedIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(updatedIndex))
                        newPlaylist.setCurrentIndex(updatedIndex);
                }

                // Copying the state keeps the new list's playerState in step with the service, and
                // saveListPosition later stores it.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list at all, so a first load hands the list
            // over without any index repair.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String s)
    {
        if ((s != null) && (s.length() > 0))
        {
            if (toast == null)
                // Text will be set later
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colours. -1 asks for the primary text colour of the toolbar_theme
     * attribute; if that attribute is 0 the previous accent stays. The secondary colour starts as
     * the accent and, with a toolbar theme, becomes its secondary text colour. Transport buttons,
     * title and times take the accent; shuffle and repeat indicators take the secondary colour.
     */
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int extendedThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (extendedThemeRes != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.resolveTheme(this, extendedThemeRes));
                this.accentColor = accentColor;
            }
        }
        else
            this.accentColor = accentColor;

        // Secondary color
        this.secondaryColor = this.accentColor;
        // The theme is looked up again here, so the secondary colour is also derived when an
        // explicit accent was passed in and the first lookup was skipped.
        int extendedThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (extendedThemeRes != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveTheme(this, extendedThemeRes), this.accentColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.accentColor);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at the index, that it is not
     * a live stream and, for ringtones only, a phone radio; each failure shows a long toast. When
     * all pass, SetRingtoneService gets the item, the playlist folder and the type; the receiver
     * registered in onStart listens for its RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted())
        {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Starts the track at position in this screen's list. The index moves first, so the list shows
     * the choice even without a service. With an adapter item and a service, the service gets this
     * list and a play request carrying TRACK_INDEX.
     */
    private void playTrack(int position)
    {
        // Set current index in the current playlist to this item
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if ((selectedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Nulling titleView after this request makes the next updatePlaybackUi rewrite the
            // title, because it refreshes the title whenever no view is cached.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", position);
            startService(intent);

            // Force an update
            titleView = null;

            // If unbound, should bind after starting, otherwise just update the current state
            if (!serviceBound)
            {
                // When not bound yet, the same intent is used to bind so the connection callback
                // updates the UI; bindPending stops onStart from requesting a second bind
                // meanwhile.
                bindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // So controls can be updated
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Only the three RingtoneManager types are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(name);
    }

    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view cannot be found, so the text survives recreation
        // and the no_track checks still see it.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The manager expands the tracks from the resource arrays and is asked to save the result to
     * Audio553169_playlist.json. The builder's playlist is set as the manager's current playlist
     * before the service is started.
     */
    private void expandPlaylist()
    {
        // Expand the list
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553169_PlaylistManager.class);

        // The builder gets no tracks here; it carries the folder, the expand mode, the stored
        // modes and the class name as id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio553169/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio553169_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553169_track_files);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553169_track_titles);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553169_track_descriptions);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553169_track_types);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME",
                "Audio553169_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress wheel to give a visible response to the user
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, restores the
     * saved scroll position and then may start playback. A requested auto-play track, or track 0
     * when pendingRefresh is set, plays only when the service is stopped or paused on another
     * playlist. Example: autoPlayTrack 3 while the service is paused on another list plays track
     * 3; paused on this list it does not, yet the request is used up.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio553169));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore user's position
        restoreListPosition();

        // Without a playlist or a connected service nothing is consumed, so autoPlayTrack and
        // pendingRefresh wait for onServiceConnected, which applies the same rule.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingRefresh)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            else
                return;

            // Reached after either branch, so an auto-play request also clears pendingRefresh;
            // with neither pending the method has already returned.
            pendingRefresh = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Modes live in this named preferences file, apart from the activity's own preferences
        // that hold the list position.
        return getSharedPreferences("com.pelvitix.mcbruninhooffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // loadSavedRepeatMode falls back to OFF whenever preferences are available, so the chain
        // below, playlist then service then OFF, is reached only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            // Use the current playlist first, then the service's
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
        // Same order as getSavedRepeatMode: the stored mode, with SEQUENTIAL as stored default,
        // then the playlist's, then the service's.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            // Use the current playlist first, then the service's
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException for a string that names no RepeatMode
        // constant; setRepeatMode stores names made by name(), which valueOf reads back.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // Reads the index saveListPosition stored, 0 when none, and scrolls so that row comes into
        // view.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        // Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), with
        // the list's player state and current index. onPause and the refresh menu item call it, so
        // the row is known before the list is reloaded.
        if (layoutManager != null)
        {
            // Save the top visible line so we can return later if needed
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // Takes the service object from the binder, shows its playback state and starts the
            // blink when this list is paused. Then the lists are reconciled: a missing or empty
            // service list gets this screen's list, and a service list for the same playlist
            // replaces the screen's list.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Reflect current playback
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Both now hold one object, so later shuffle or index changes made through
                    // playlist reach the service's list too.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Here a requested auto-play track starts under the same condition as in
                // refreshPlaylistView, and it also clears pendingRefresh.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A pending auto-play or refresh request is consumed here even when canAutoPlay is
                // false, so it is not retried later.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are drawn from the stored modes rather than the service's, so the stored
            // choice shows even when the service list carries other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // Selects the cache file audio_cache.dat, calls mergeAndDelete with this screen's own
            // cache file name, then starts a sync pass against the current list.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553169_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // cacheHelper is dropped with the connection; audioCacheService is left as it is.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private boolean isPlayingThisPlaylist()
    {
        // True only with a service, a playlist and a service list that isSamePlaylist matches;
        // most controls use it to choose between acting on the service and acting on the list
        // alone.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;

        // WRITE_SETTINGS became a separate user-granted switch in API 23 (M); before that it is
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            // No such thing before Android M
            canWrite = true;

        return canWrite;
    }

    private boolean hasPhoneRadio()
    {
        boolean hasPhone;

        // A missing TelephonyManager counts as a phone, so the ringtone option stays available;
        // only PHONE_TYPE_NONE hides it.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            hasPhone = true;

        return hasPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; storage mounted read-only does not.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Preserve animation status if user switches activities
    private void startRefreshAnimation()
    {
        // Without the menu item yet, the request is parked in startProgressWhenReady and
        // onCreateOptionsMenu runs this again once refreshItem exists.
        boolean hookUp;

        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            hookUp = false;
        }
        else
            hookUp = true;

        startProgressWhenReady = hookUp;
    }

    private void stopRefreshAnimation()
    {
        // Also clears a parked request, so a spinner asked for before the menu existed does not
        // appear after loading has ended.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Re-finds the seek bar on each call because onStop drops it. With this list playing, the
        // bar gets the duration as maximum and the current position, plus the times and, if
        // needed, the title; otherwise everything resets to 0:00 and no_track.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            int progressPos;

            if ((audioService != null) && isPlayingThisPlaylist())
            {
                progressBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    int maxValue = audioService.getDuration();
                    progressBar.setMax(maxValue);

                    // The title is refreshed only when no view is cached, no text was set or the
                    // text is no_track, so a title set from a broadcast or an error is not
                    // overwritten. Example: after playTrack nulls titleView, the now-playing text
                    // is written again.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    progressPos = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 shows 0:00 and an empty bar.
                    if (progressPos != -1)
                    {
                        progressBar.setProgress(progressPos);
                        currentTime = TimeFormatter.format(progressPos);
                    }
                    else
                    {
                        // Make sure to reset it if service is killed when paused
                        progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    maxValue = audioService.getDuration();
                    if (maxValue != -1)
                        totalTime = TimeFormatter.format(maxValue);
                    else
                        totalTime = "0:00";
                    setTotalTime(totalTime);

                    // Starts the one-second progress runnable only while playing; it stops
                    // reposting itself on pause.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    progressBar.setProgress(0);

                // A new listener is set on each call. User drags seek the service only while this
                // list plays, but the time label follows the drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser)
                    {
                        // Manual scrubbing
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Not used
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Not used
                    }
                });

                // Make the play button be a pause button so the user can pause the audio
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Clear the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing the rows clears the highlight of a track that no longer plays.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        // The intent carries only the file name; the list itself is handed over through
        // setCurrentPlaylist before the service starts.
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.action.SAVE", null,
                this, Audio553169_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME",
                "Audio553169_playlist.json");
        Audio553169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink()
    {
        // Stopping leaves the time visible even if the last blink hid it.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu. Each entry's group id names the action and its item id is
        // the row position, which onContextItemSelected reads back. Groups 1 to 3 set sounds, 4
        // shares, 6 shows info, and 11 to 19 are download and playback actions added only for
        // cacheable items that are not live streams.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Set title to be the track's human-readable title if available
                menu.setHeaderTitle(item.title);

                // Also add the option to get track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs both the flag and a phone radio, the same radio check
            // setAsSound makes again.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(REQ_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(REQ_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(REQ_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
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

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553169_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // AndromoActivity tries these names in order and uses the first that loads as the Up
        // target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // FeatureChecker ignores the "material" argument; the result is true when one of the
        // parent class names resolves.
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled, and resultCode is not read because
        // canWriteSettings is asked again. If writing is allowed and a request is pending, the
        // flow resumes at the storage permission step; otherwise the pending request is dropped.
        switch (requestCode)
        {
            case REQ_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingPermType != REQ_UNK && pendingTrackIndex != -1)
                        setAsSoundWithPermission(pendingPermType, pendingTrackIndex);
                }
                else
                {
                    pendingPermType = REQ_UNK;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        // Dispatches on the clicked view's id; views without a matching id do nothing.
        int value = view.getId();
        if (value == R.id.play)
        {
            // Play hands this screen's list to the service and asks for the list's current index,
            // or 0 without a list, so pressing play switches the service to this list even when it
            // was playing another.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (value == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (value == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (value == R.id.prev)
        {
            // When the service plays this list, previous goes to the service. Otherwise only the
            // screen's list steps back and the rows redraw, so the next play starts from the shown
            // track.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    // Make sure the previous track shows up as current
                    // so the user knows which track will be played
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (value == R.id.next)
        {
            // Same split as previous: the service skips when it plays this list, otherwise the
            // list advances with AdvanceReason.MANUAL and the rows redraw.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Make sure the next track shows up as current
                    // so the user knows which track will be played
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (value == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, with a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (value == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // actionId is the row position that onCreateItemContextMenu put into the item id; -1 is
        // passed on to the base class.
        int actionId = item.getItemId();

        if (actionId != -1)
        {
            int group =  item.getGroupId();
            Intent intent = null;
            switch(group)
            {
                // Each sound entry first checks the write-settings permission: granted, the
                // storage permission step follows; not granted, the settings screen is offered
                // first and onActivityResult continues from there.
                case REQ_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQ_RINGTONE, actionId);
                        else
                            requestWriteSettingsPermission(REQ_RINGTONE, actionId);
                    }
                    break;
                case REQ_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQ_NOTIFICATION_SOUND, actionId);
                        else
                            requestWriteSettingsPermission(REQ_NOTIFICATION_SOUND, actionId);
                    }
                    break;
                case REQ_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQ_ALARM_SOUND, actionId);
                        else
                            requestWriteSettingsPermission(REQ_ALARM_SOUND, actionId);
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem itemToShare = playlist.getItem(actionId);
                            if (itemToShare != null)
                            {
                                // Same text builder as the share menu item uses for a non-playing
                                // list; an empty result would fall back to the app name.
                                String url = getNowPlayingText(itemToShare);
                                if (url.length() == 0)
                                    url = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(actionId);
                        if (selectedItem != null)
                        {
                            // Prepare dialog
                            pendingItem = selectedItem;
                            // Only opens the progress dialog; onPrepareDialog reads pendingItem
                            // and starts the fetch.
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when done
                    if (playlist != null)
                    {
                        // Download-and-play: a PendingIntent that plays this row on AudioService
                        // goes to the cache service, bound or started, together with the URI.
                        AudioItem itemToPlay = playlist.getItem(actionId);
                        if ((itemToPlay != null) && itemToPlay.isCacheable() && !itemToPlay.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). PendingIntents for equal intents with the same
                            // code and flags 0 are one token that keeps the first extras, so a new
                            // code keeps this track's index and title.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = itemToPlay.title;
                            Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", actionId);
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553169_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", title);
                            // The play request carries the playlist id, the manager prefix, and a
                            // PendingIntent that loads Audio553169_playlist.json through the
                            // playlist manager.
                            Intent loadIntent = Audio553169_PlaylistManager.createLoadIntent(this,
                                    "Audio553169_playlist.json");
                            // The load intent gets its own fresh request code as well, keeping it
                            // a PendingIntent distinct from the play one.
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the URI, the autoplay flag
                                // and the PendingIntent through startService.
                                if (audioCacheService != null)
                                    audioCacheService.downloadItem(itemToPlay.uri, false, true, autoplayIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
                                            itemToPlay.uri);
                                    downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem itemToDownload = playlist.getItem(actionId);
                        if ((itemToDownload != null) && itemToDownload.isCacheable() &&
                                !itemToDownload.type.isLiveStream())
                        {
                            // Same bound-or-started split as download-and-play, with autoplay off
                            // and no autoplay intent.
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI",
                                        itemToDownload.uri);
                                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                                audioCacheService.download(itemToDownload.uri);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(actionId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Group 15 is not added by onCreateItemContextMenu but is handled like 14.
                case 14:
                case 15:
                    playTrack(actionId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, and stop below, act only when the service plays this list and the row is
                // its current index; for any other row they do nothing.
                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Back to the start of the track
                    if ((audioService != null) && (playlist != null))
                    {
                        // Restart: for the current row of the playing list the service seeks to 0
                        // and the cache's stored progress is reset; for any other row only the
                        // stored progress is reset, which needs the bound cache service. Rows
                        // redraw when either happened.
                        boolean trackActionStarted = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(actionId), 0);
                            trackActionStarted = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(actionId), 0);
                            trackActionStarted = true;
                        }

                        if (trackActionStarted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete the cached copy
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(actionId);
                        if (audioItem != null)
                        {
                            // Delete goes straight to the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate sets the content view through setContentView() and the Up arrow, so
        // findViewById works from here on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553169_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // getAppNameResId can return 0 for a plain-text label, which getAppName handles, so this
        // lookup runs once per instance.
        if (appNameRes == -1)
            appNameRes = AppUtils.getAppNameResId(this);

        // Restore saved state
        boolean wasShowingInfo = false;
        // On recreation the info dialog state, the stream URL, the dialog fields, the status text
        // and the menu flags come back. A pending fetch also counts as showing info, so the list
        // is then loaded with a maximum age of 0.
        if (savedInstanceState != null)
        {
            wasShowingInfo = savedInstanceState.getBoolean(KEY_SHOWING_INFO);
            hasTrackInfo = wasShowingInfo;
            errorMessage = savedInstanceState.getString(KEY_LAST_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                wasShowingInfo = true;

            title = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            year = savedInstanceState.getString("TrackInfoYear");
            comment = savedInstanceState.getString("TrackInfoShoutcast");
            path = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A track index to start on launch, -1 for none; refreshPlaylistView or the service
            // connection consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // Unless the manager is loading already, an expandable list is requested from it and
        // arrives later by broadcast. A fixed list is built straight from the resource arrays.
        if (!Audio553169_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist.isExpandable decides from the track types and files arrays whether the list
            // goes through the manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553169_track_types, R.array.Audio553169_track_files);
            if (playlistExpandable)
            {
                // The menu keeps the refresh item for a list that goes through the manager.
                needRefreshAction = true;

                loadPlaylist(wasShowingInfo ? 0 : AlarmManager.INTERVAL_DAY);
            }
            else
            {
                // A fixed list is built here from the four resource arrays, with the stored modes
                // and the class name as id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio553169/playlist_6";
                builder = builder.addTracks(this, R.array.Audio553169_track_files,
                        R.array.Audio553169_track_titles, R.array.Audio553169_track_descriptions,
                        R.array.Audio553169_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a fresh start works out expandability itself; a recreated
            // screen keeps the restored flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553169_track_types, R.array.Audio553169_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets the spinner, so the screen matches the work in
            // progress.
            if (Audio553169_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume buttons should change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested now and again from onDelayedAdLoad after onPostCreate.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 resolves colours from the toolbar theme now; onPostCreate later passes -1 again
        // through onToolbarSwatchReady, along with the primary colour for the control bar.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Activity-managed dialogs: each id is built here once and reused until removeDialog,
        // while onPrepareDialog runs before every showing. The info dialog gets a freshly inflated
        // trackInfoView; the progress dialog's cancel stops the fetch.
        switch (id)
        {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clearing hasTrackInfo stops onPrepareDialog and
                                // onSaveInstanceState from treating the closed dialog as open.
                                hasTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                // Dismissing by back or outside clears the flag just as OK does.
                                hasTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        // Only an active fetch is cancelled; removeDialog makes the next
                        // showDialog build a new progress dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DLG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share item is forced into the action bar with its icon; otherwise
        // it is removed.
        if (shareAsAction)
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
            menu.removeItem(R.id.share);

        // The refresh item stays only for expandable lists; a spinner asked for before the menu
        // existed is started now that refreshItem is known.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Called from onPostCreate; the ad layout found here is the same one onCreate already
        // passed to AdManager.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch and drops the pending item and the service reference
        // before the platform teardown.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays true for the screen's own items; unhandled items fall through to
        // AndromoActivity, which handles Up.
        boolean handled = true;

        switch (item.getItemId())
        {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The repeat items need a playlist and report unhandled without one.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.refresh:
                // The position is saved before expanding, so refreshPlaylistView restores it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle items apply the mode silently and then report unhandled, so the base
            // class also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                {
                    String extra = "";

                    AudioItem audioItem;
                    String title;
                    // Share text comes from the service when it has a prepared track, with a
                    // remote item's URI appended; otherwise from the list's current item; if both
                    // give nothing, the app name goes into listening_to.
                    if ((audioService != null) &&
                            audioService.isPrepared())
                    {
                        title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) &&
                                !title.equals(getString(R.string.no_track)))
                            extra = getString(R.string.listening_to, title);

                        audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.isRemote())
                        {
                            if (extra.length() > 0)
                                extra += " ";

                            extra += audioItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        // Available before reloading a stopped service
                        extra = getNowPlayingText(playlist.getCurrentItem());

                    if (extra.length() == 0)
                        extra = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, extra);
                    startActivity(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }

        // Only unhandled items reach the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saving the row here keeps it when the screen is left or recreated; restoreListPosition
        // reads it on the next refresh.
        super.onPause();

        // Save list position
        saveListPosition();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DLG_TRACK_INFO:

                // Fields are filled only while hasTrackInfo is set. Each section's heading,
                // divider and text are shown or hidden together, and an empty value hides them.
                if (hasTrackInfo && (trackInfoView != null))
                {
                    // An empty title falls back to track_has_no_title instead of hiding the
                    // section.
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText((title != null) && (title.length() > 0) ? title :
                                getString(R.string.track_has_no_title));

                    View detailView = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalLineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((artist != null) && (artist.length() > 0))
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.VISIBLE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(artist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.GONE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    detailView = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((album != null) && (album.length() > 0))
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.VISIBLE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(album);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.GONE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    detailView = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((year != null) && (year.length() > 0))
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.VISIBLE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(year);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.GONE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    detailView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((comment != null) && (comment.length() > 0))
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.VISIBLE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(comment);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.GONE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    detailView = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((path != null) && (path.length() > 0))
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.VISIBLE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(path);
                            tv.setVisibility(View.VISIBLE);

                            // The stored scroll offset is applied in a posted runnable, after the
                            // dialog has been laid out; it is restored only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (detailView != null)
                            detailView.setVisibility(View.GONE);
                        if (horizontalLineView != null)
                            horizontalLineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            // Showing the progress dialog starts the fetch. A live stream is fetched only when its
            // URL differs from errorMessage; otherwise empty metadata is shown at once. Assets are
            // read from the playlist folder, and any other track goes to RemoteInfoTask.
            case DLG_GETTING_TRACK_INFO:
            {
                final AudioItem trackItem = pendingItem;
                // Without a pending item no fetch starts; a TrackInfoFailedRunnable is posted
                // instead.
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        String currentUrl = trackItem.uri;

                        if (isNewHtml(currentUrl))
                        {
                            pendingItem = trackItem;
                            // The listener gets the activity and the item, and infoTask is set
                            // before execute, so a cancel from the progress dialog can reach the
                            // task.
                            StreamInfoTask.AudioLoadListener onTrackInfo = new TrackInfoListener(this, trackItem);
                            StreamInfoTask sii = new StreamInfoTask(onTrackInfo);
                            infoTask = sii;
                            sii.execute(new String[]{currentUrl});
                        }
                        else
                            // Same, so just fake metadata
                            applyTrackMetadata(this, trackItem, TrackMetadata.empty());
                    }
                    else
                    {
                        pendingItem = trackItem;
                        TrackInfoCallback onTrackInfo = new TrackInfoLoadedCallback(this, trackItem);

                        String currentUrl = trackItem.uri;
                        // Assets are opened through the playlist folder, e.g. folder
                        // Audio553169/playlist_6 and file a.mp3 give Audio553169/playlist_6/a.mp3;
                        // AssetInfoTask reads the tags and closes the descriptor.
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask ai = new AssetInfoTask(onTrackInfo);
                            infoTask = ai;
                            try
                            {
                                // Prepend filename with folder, if available
                                String path;
                                String audioFolder = (playlist != null) ? playlist.folder : "Audio553169/playlist_6";
                                path = currentUrl;
                                if ((audioFolder != null) && !"".equals(audioFolder))
                                    path = audioFolder + "/" + path;

                                ai.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (final IOException e)
                            {
                                // When the asset cannot be opened, the request is cleared so a
                                // later cancel finds no task, and a TrackInfoLoadedRunnable is
                                // posted with the item.
                                e.printStackTrace();

                                // Set to null in case user clicked Cancel
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoLoadedRunnable(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onTrackInfo);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{currentUrl});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new TrackInfoFailedRunnable(this));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the stored modes each time the menu opens;
        // SEQUENTIAL checks shuffle off and any other mode shuffle on, and unknown repeat modes
        // check off.
        Playlist.ShuffleMode saved_shuffleMode = getShuffleMode();
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                MenuItem subitem = submenu.findItem(saved_shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Only check one item
                int id;
                switch (savedRepeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes are the sound codes from setAsSoundWithPermission. A grant calls
        // setAsSound with the stored index; a denial or empty result sets nothing.
        switch (requestCode)
        {
            case REQ_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or not.
        pendingPermType = REQ_UNK;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable lists reload here. The manager's status picks the step: EXPANDED
        // re-expands and returns, SAVED loads with a day's age, and any other status leaves the
        // list as it is.
        super.onRestart();

        // Reload or re-expand the list if it is loaded remotely
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus updateStatus = Audio553169_PlaylistManager.readStatus(this);
            if (updateStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (updateStatus == PlaylistStatus.SAVED)
                loadPlaylist(AlarmManager.INTERVAL_DAY);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch runs, and onCreate reads its presence as an open
        // info dialog.
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);

        outState.putString(KEY_LAST_HTML, errorMessage);

        outState.putBoolean(KEY_SHOWING_INFO, hasTrackInfo);
        // The live scroll offset is read only while the info dialog is open; otherwise the key is
        // left out and onCreate restores 0.
        if (hasTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", title);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", year);
        outState.putString("TrackInfoShoutcast", comment);
        outState.putString("TrackInfoDescription", path);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second request while one is outstanding; BIND_AUTO_CREATE creates
        // the service for the binding if it is not running.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Local broadcasts from the playback service: state, now-playing text, position, track
            // change and error.
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs before any connection exists as well; with no service the controls show the reset
        // no_track state until onServiceConnected redraws them.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable lists are written back unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio553169_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (blinker != null)
            blinker.stop();

        // Unbinding clears bindPending too, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // The cached views are dropped so setTrackTitle and updatePlaybackUi look them up afresh
        // after a restart.
        titleView = null;
        progressBar = null;

        // In case the user leaves the activity before it finishes loading
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int regularColor, int bpmColor)
    {
        // Called from AndromoActivity.onPostCreate with the theme's colorPrimary and -1; a colour
        // other than -1 paints the control bar, and the -1 foreground makes applyToolbarColors
        // read the toolbar theme.
        if (regularColor != -1)
        {
            toolbarColor = regularColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(bpmColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout whose views onCreate then looks up.
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's list, so playback
            // of another list leaves this screen unchanged.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action))
            {
                String intentData = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);

                // The STATE extra holds an enum constant name that valueOf turns back into a
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intentData);

                switch (state)
                {
                    // Preparing already shows the pause button and a zeroed bar before the track
                    // is ready.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the bar and blanks a real title; a no_track text is left as
                    // it is.
                    case Stopped:
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);

                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing redraws everything, which also restarts the progress runnable.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the position and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time to indicate that it is paused
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current track's highlight
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only the progress bar gets updated
                if (progressBar != null)
                {
                    // Only when the seek bar is cached: the bar and the label jump to the
                    // broadcast's position, 0 if the extra is missing.
                    int seekPos = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String intentData = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text shows no_track; text arriving while the service is stopped and a real
                // title shows blanks it instead, the same rule as the Stopped case.
                if ((intentData == null) || (intentData.length() == 0))
                    title = getString(R.string.no_track);
                else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                    else
                        title = intentData;
                }

                setTrackTitle(title);
            }
            else if (!"com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action))
            {
                // This branch's condition holds only for the ERROR action, so TRACK_CHANGED
                // changes nothing; the error message, when present, replaces the title.
                String errorMsg = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the manager's current list replaces this screen's, keeping the
            // stored modes, then goes to the service, the rows, a cache sync and the icons, and is
            // written back. PLAYLIST_NOT_LOADED starts an expansion instead.
            if ("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new list to the service unless it is playing another list
                boolean stopBeforeSwap = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep saved state in case playlist is replaced
                Playlist.RepeatMode saved_repeatMode = getSavedRepeatMode();
                // Modes are read before playlist is replaced, because their fallback reads the old
                // list; the stored modes then override whatever the loaded list carries.
                Playlist.ShuffleMode saved_shuffleMode = getShuffleMode();

                // Replace with remote playlist
                Playlist remotePlaylist = Audio553169_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null)
                {
                    playlist = remotePlaylist;
                    playlist.repeatMode = saved_repeatMode;
                    playlist.shuffleMode = saved_shuffleMode;

                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list when the service plays the same playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list, now carrying the stored modes, is written back to the file.
                    savePlaylist();

                    // stopBeforeSwap was computed before the swap: true when the service exists
                    // and holds no list or the same playlist as the old one, false when it is
                    // missing or plays another list. Example: service and screen both on list A
                    // give true and the service gets the new list; a service on list B keeps B.
                    if (stopBeforeSwap)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Blink the time to indicate that it is paused
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new list to the service unless it is playing another list
                boolean stopBeforeSwap = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep saved state in case playlist is replaced
                Playlist.RepeatMode saved_repeatMode = getSavedRepeatMode();
                // PLAYLIST_EXPANDED follows the load steps without saving, since the manager was
                // asked to save after expanding, and it ends the refresh spinner whether or not a
                // list arrived.
                Playlist.ShuffleMode saved_shuffleMode = getShuffleMode();

                // Replace with remote playlist
                Playlist remotePlaylist = Audio553169_PlaylistManager.getCurrentPlaylist();
                if (remotePlaylist != null)
                {
                    playlist = remotePlaylist;
                    playlist.repeatMode = saved_repeatMode;
                    playlist.shuffleMode = saved_shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (stopBeforeSwap)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvitix.mcbruninhooffline.Audio553169.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches here; an ERROR_EXPANDING status stops the spinner
                // and other statuses are ignored.
                String intentData = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");
                if (intentData != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(intentData);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs once the cache service is bound and a playlist is set, replacing a pass still running.
     */
    private void startCacheSync()
    {
        if ((playlist != null) && (audioCacheService != null))
        {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // activity is set before execute, since doInBackground reads every field through it on
            // a worker thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Background pass that brings the cache service's per-item records in line with the files
         * on disk and with playback; the Boolean result says whether any record changed, and
         * onPostExecute then redraws the rows.
         */
        Audio553169 activity;

        @Override
        protected final Object doInBackground(Object[] objs)
        {
            boolean wasChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Look up preferences because they could have changed while the activity was stopped
                boolean isFullDownload = NetworkState.isCacheAvailable();
                // Both network settings are read once per pass, not per item.
                boolean queueCachingAllContent = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, AudioItem.empty() stands in as the heard item, so no row
                    // is treated as being listened to.
                    AudioItem listeningItem = isSamePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String currentUrl = audioItem.uri;
                            boolean listeningTo = audioItem.isSameTrack(listeningItem);

                            if (activity.audioCacheService.isTracked(currentUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUrl);

                                if (cacheItem.downloaded)
                                {
                                    // A downloaded flag survives only when isCacheAvailable is
                                    // true and the file exists; e.g. a file removed while the
                                    // screen was stopped clears the flag.
                                    if (!(isFullDownload && activity.hasLocalCopy(cacheItem.fileName)))
                                    {
                                        // There's no local copy, so reset it
                                        activity.audioCacheService.setDownloaded(currentUrl, false);
                                        wasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag becomes a real download
                                    // when the file is there, otherwise it falls back to NONE.
                                    if (isFullDownload && activity.hasLocalCopy(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(currentUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.NONE);

                                    wasChanged = true;
                                }

                                // currentState comes from the cacheItem fetched above, before any
                                // setDownloaded or setItemState call in this pass.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (queueCachingAllContent && (currentState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                }
                                else if (((currentState == CacheItem.CacheState.PLAYING) ||
                                        (currentState == CacheItem.CacheState.STREAMING)) &&
                                        (!isSamePlaylist || !listeningTo))
                                {
                                    // A PLAYING or STREAMING mark on a row that is not being heard
                                    // becomes STOPPED, e.g. the previous track after the service
                                    // moved on.
                                    activity.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }

                            // Make the current item reflect the playback state
                            if (isSamePlaylist && listeningTo)
                            {
                                CacheItem.CacheState playbackState;
                                // The heard row gets STREAMING or PLAYING while playing and PAUSED
                                // while paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    else
                                        playbackState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // Neither playing nor paused: the row is left as it is and not
                                    // counted as changed.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(currentUrl, playbackState);
                                wasChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; playback marks are not touched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String currentUrl = audioItem.uri;
                            if (activity.audioCacheService.isTracked(currentUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(currentUrl);
                                if (cacheItem.downloaded)
                                {
                                    if (isFullDownload && activity.hasLocalCopy(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setDownloaded(currentUrl, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (isFullDownload && activity.hasLocalCopy(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(currentUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.NONE);
                                }

                                wasChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                }
            }

            // wasChanged is boxed into a Boolean for onPostExecute.
            return wasChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean wasChanged = (Boolean)result;
            // Runs on the main thread; a cancelled pass or an unchanged result skips the redraw.
            if (!isCancelled() && wasChanged)
            {
                // Update list if any items changed
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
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

            if (!"com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action);
        }
    }
}
