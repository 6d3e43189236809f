/*
 * Shows one screen's audio track list and mirrors the playback of the bound audio service for that
 * list. The playlist is built directly from resource arrays, or, when those arrays need expanding,
 * it comes from the playlist manager service, which loads, expands and saves a JSON file and
 * reports back by local broadcasts. onStart binds the audio and cache services and registers three
 * local receivers, and onStop undoes all of it. Incoming broadcasts and the seek bar update the
 * playback widgets only while the service's playlist isSamePlaylist as the local one. Context menu
 * group ids select ringtone, share, info, cache and playback actions for the track whose index
 * travels as the menu item id. Shuffle and repeat modes are kept in shared preferences and copied
 * into both playlists.
 */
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

import com.pelvitix.mcbruninhooffline.AudioService.PlaybackState;
import com.pelvitix.mcbruninhooffline.CacheItem.CacheState;
import com.pelvitix.mcbruninhooffline.Playlist.AdvanceReason;
import com.pelvitix.mcbruninhooffline.Playlist.ExpandMode;
import com.pelvitix.mcbruninhooffline.Playlist.RepeatMode;
import com.pelvitix.mcbruninhooffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The audio list screen. It shows a playlist built from resource arrays or expanded by
 * Audio553175_PlaylistManager, mirrors AudioService playback for that list, and offers sound,
 * share, info and cache actions per track. Playback widgets follow the service only while its
 * playlist isSamePlaylist as this one.
 */
public class Audio553175 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Reports to the base activity that this screen is not a detail screen; the value is fixed.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private static boolean enabledFlag = true;

    /**
     * Shared by all instances of this screen; the only shown use is the "material" check in
     * isParentReachable.
     */
    private static AndromoActivity.FeatureChecker activityHelper = new AndromoActivity.FeatureChecker();

    /** Instance state. */
    private int toolbarColor;

    /**
     * Item whose info dialog is being prepared. It is set by the track-info context action,
     * cleared by showTrackInfo or by cancelling the progress dialog, and saved in the instance
     * state so a rotation during a lookup keeps it.
     */
    AudioItem pendingItem;
    /**
     * Lookup started by onPrepareDialog for dialog 3. Cancelling the progress dialog or destroying
     * the activity cancels it with interruption and drops the reference.
     */
    TrackInfoTask currentInfoTask;
    /**
     * isNewUrl compares a live stream's uri against this value to decide whether a new metadata
     * lookup is started. It is carried across rotations through the instance state and is volatile
     * because lookup callbacks may touch it off the main thread.
     */
    volatile String lastCheckedUrl;

    /**
     * showingTrackInfo is true while the info dialog (id 2) is open; the OK button and cancel
     * clear it. The trackInfo fields below hold that dialog's contents: setTrackInfo fills them,
     * onPrepareDialog reads them, and they survive rotation through the saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitleText. Kept so it can be saved for rotation and compared
     * with the no_track string when deciding whether the title may be replaced or cleared.
     */
    private String statusText;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Local list that the adapter shows. It may be replaced by the service's own list object when
     * the service connects, or by the manager's list after a load or expansion.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 is played once both a playlist and the service are available;
     * refreshPlaylistAdapter and the service connection clear it after checking.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;

    /** UI widgets. */
    protected RecyclerView playlistView;
    /**
     * Also used to save and restore the first visible row across pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lookup. onStop sets it to null, which also ends the progressUpdater chain, and
     * refreshPlaybackUi looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh action item, set only when refreshNeeded is true when the menu is built;
     * showRefreshIndicator falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;

    /** Service-related. */
    private AudioService audioService;
    /**
     * Bound cache service, or null. When null, cache actions fall back to sending intents to the
     * service instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheLoadPending;
    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set by the cache connection and cleared by onStop or a disconnect; startCacheSync runs only
     * while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Records that the refresh spinner should be shown but the refresh menu item did not exist
     * yet; onCreateOptionsMenu applies it and the value is saved across rotation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean refreshNeeded;

    // Default text for station name
    int stationNameId = -1;

    // Information about permission request in progress
    private int permissionRequestCode = -1;
    /**
     * Holds the track index of a pending ringtone request, while permissionRequestCode holds its
     * type code 1 to 3. Both are -1 when no request is pending; every exit path of the permission
     * flow resets them.
     */
    private int permissionRequestType = -1;

    /** Private instance data. */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so a new message replaces the text of the one on
     * screen instead of queuing another.
     */
    private android.widget.Toast toast = null;
    /**
     * Tint for enabled controls and for indicators that are on; applyToolbarTheme overwrites it,
     * and inactiveIconColor, from the toolbar theme or swatch.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceStarting marks a bind already
     * requested. Together they stop onStart from binding twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker will give the current time text on its next tick.
     */
    private boolean statusVisible = false;

    /**
     * Created on the main thread with the activity, so runnables posted to it run on the main
     * looper, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once, by
     * whichever of refreshPlaylistAdapter or onServiceConnected first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string, for example TYPE_ALARM to alarm_sound. Any
     * other value throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id = 0;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * Builds the share text for one item. A titled item gives the title plus, in parentheses,
     * whichever of album, artist and year are non-empty, in that order and joined by ", ". For
     * example, title "Intro", album "Live", artist "Band" and no year gives "Intro (Live, Band)".
     * A remote item then gets a space and its uri appended. An untitled item gives only its uri. A
     * null item gives empty text. The result is always wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With none of the three fields present, no parentheses are added at all.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                // Here isRemote decides whether the url is added after a titled item.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // Untitled items use the uri alone, with no parenthesised details and no separate
                // remote suffix; a null or empty uri leaves the text empty.
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The formatting is applied even when text is empty.
        return getString(R.string.listening_to, text);
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // The pending request is stored first because the answer can arrive later, through the
        // rationale dialog or onRequestPermissionsResult, and those paths read these fields rather
        // than the arguments.
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;

        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. When it is already granted, the
        // switch below sets the sound at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, the user confirms first. OK requests the
            // permission with the stored code so onRequestPermissionsResult can route it by type;
            // Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio553175.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult with this same code 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
            // nothing but still clears the pending state below.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Nothing is awaited any more, so the pending request is cleared.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing the
     * maximum age through as an extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxLoadAgeInMilliseconds)
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.action.LOAD", null, this, Audio553175_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553175_playlist.json");
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Real metadata (any
     * non-null object other than the TrackMetadata.empty() instance, compared by reference) adds
     * the song title below the item title and builds a five-line stream status block. Otherwise
     * only the item title is used and the status block is empty. Artist, album and year are always
     * cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metaData)
    {
        String shoutcast;

        if (metaData != null && metaData != TrackMetadata.empty())
        {
            String sep = System.getProperty("line.separator");

            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune". An empty song title leaves the item title alone.
            trackInfoTitle = metaData.getSongTitle().length() > 0 ? item.title + sep + sep + metaData.getSongTitle() : item.title;
            // A non-zero status selects the online text; the other lines show current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                        getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + sep +
                        getString(R.string.metadata_peak_listeners, metaData.peakListeners) + sep +
                        getString(R.string.metadata_max_listeners, metaData.maxListeners) + sep +
                        getString(R.string.metadata_bitrate, metaData.bitrate);
        }
        else
        {
            // Without metadata, the stream block stays empty and its section is hidden.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. The task reference and pendingItem are cleared at once, so a
     * rotation after this point does not restart the lookup. The dialog work is posted to the
     * main-thread handler, where it removes the progress dialog, fills the fields and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        currentInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the progress dialog that was just shown
                    removeDialog(3);

                    setTrackInfo(item, metaData);
                    // New information starts at the top; onPrepareDialog scrolls to this offset
                    // after layout.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with the active color. Every other mode first resets the icon and
     * then uses the inactive color. A missing view is ignored.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            // The enum switch throws NullPointerException on a null mode, so callers pass a
            // resolved mode.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the button,
     * saves the mode name under SHUFFLE_MODE and shows the message, if any, as a toast. Choosing
     * SEQUENTIAL only sets the field; neither list is reordered here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // The local list is reshuffled every time SHUFFLE is chosen, including when it was
            // already on.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;

        // Done even when the service is on another playlist, so that list's mode also changes.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when there is no local list or hasSameOrder
                // says it differs from the local list. When the service holds the very object just
                // shuffled above, this avoids shuffling it a second time.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so getPlaylistModeOrDefault reads the new value
                // right away.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint from the repeat mode: ONE_TRACK gets the repeat-one icon, ALL_TRACKS
     * and OFF the plain repeat icon, and only OFF uses the inactive color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));

                    color = activeIconColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }

            // Applied last, so this tint replaces the one set in the ALL_TRACKS branch.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then on the local list, updates the button, stores the name
     * under REPEAT_MODE and shows the optional message. A null service or playlist is skipped
     * without an error.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        AudioService service = audioService;

        if (service != null)
        {
            // The service gets the mode through its setter even when it holds another playlist.
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which must tell them apart by the button code; dismissing
     * by back or outside touch calls only cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesNoHandler)
            .setNegativeButton(android.R.string.cancel, yesNoHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause. The playing argument is honoured only while the service
     * is on this playlist. Otherwise the play button shows, so another screen's playback never
     * shows pause here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: the service is playing another list, so true turns into false here and play
        // stays visible.
        playing = (playing) ? isPlayingCurrentPlaylist() : false;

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
     * True only when the cache service is bound and the name is a non-empty path of a file that
     * exists. CacheSyncTask calls this from its background thread, where the disk check belongs.
     */
    private boolean hasCachedFile(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Null gives false. Any other url counts as new when it differs from lastCheckedUrl, so every
     * non-null url is new while that field is still null.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastCheckedUrl));
    }

    /**
     * Stores the pending request, then asks the user to allow system-settings writes. OK opens
     * this package's page of the system write-settings screen with request code 50, and
     * onActivityResult resumes the request from there; Cancel or dismiss clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package: uri opens the settings page for this app instead of the
                        // full list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvitix.mcbruninhooffline"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelHandler);
    }

    // Commits the given playlist to the audio service, keeping the service's current track when possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a non-null list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // The service list is compared with the playlist field, which both callers have
                // just set to newPlaylist. When the service already holds an equal list, the index
                // carry-over below is skipped and only the player state is copied.
                if (!servicePlaylist.equals(playlist))
                {
                    // Returning here skips setPlaylist and startIndex, so the service keeps its
                    // own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is used only if newPlaylist has the service's current
                    // item there. Otherwise that item is looked up in newPlaylist, first
                    // as an item and then by url. -1 means it was not found, and also that the
                    // service has no current item.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, so an unmatched track leaves
                    // newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state, which saveListPosition later
                // stores by name.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist. startIndex is reset every time this
            // activity hands the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created with empty text on first use; later calls only change the text and show
                // it again.
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; without it the call does nothing.
     */
    private void setTotalTimeText(String totalTime)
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

    /**
     * Computes icon colors and applies them to the control bar. onCreate passes the all-ones
     * value, which means no toolbar color yet: the active color then comes from the toolbar
     * theme's primary text color, or keeps its current value if no theme attribute exists. Any
     * other argument, such as the swatch contrast color, is used as is. The inactive color is the
     * theme's secondary text color derived from the active one, or equal to the active one without
     * a theme.
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        if (toolbarColor == 0xffffffff)
        {
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0)
            {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
            }
        }
        else
        {
            activeIconColor = toolbarColor;
        }

        // The inactive color starts equal to the active one, so with no toolbar theme both states
        // look the same.
        inactiveIconColor = activeIconColor;

        int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr), activeIconColor);
        }

        // Play, pause, previous, next, title and both time texts get the active color; the shuffle
        // and repeat buttons get the inactive one until their update methods retint them.
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks each precondition in turn and shows a long toast for the first that fails: external
     * storage not mounted, no playlist, invalid index, a live stream, or a ringtone on a device
     * without a phone radio. Otherwise it starts SetRingtoneService with the item, the playlist
     * folder and the type, and that service reports back by broadcast.
     */
    private void setRingtoneFor(int index, int ringtoneType)
    {
        // The storage check comes first, so its message is shown even when there is no playlist.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    // Live streams cannot become a sound; the message names the requested type.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio553175.this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds go ahead on devices without one.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            int id = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(Audio553175.this, id, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The folder lets the service find asset tracks stored under the playlist
                        // folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    int id = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Audio553175.this, id, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int id = R.string.error_no_playlist;
                Toast.makeText(Audio553175.this, id, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio553175.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up once and cached; without the view the text is dropped.
     */
    private void setCurrentTimeText(String currentTime)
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Whether the parent screen is reachable depends on the "material" feature check.
     */
    @Override
    protected boolean isParentReachable()
    {
        return Audio553175.activityHelper.isEnabled(this, "material");
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio553175_activity_title);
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

    /**
     * Empty override that does not call super.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * request is resumed only when writing is now allowed and both pending fields are set;
     * re-entering setRingtoneWithPermission then runs the storage permission step. If writing is
     * still refused, the request is dropped. The result is always passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Either field at -1 means the request was already cleared, so nothing is resumed.
                if (permissionRequestCode != -1 && permissionRequestType != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission; the track index is read from
     * permissionRequestType, not from the result. A denial or an empty result only clears the
     * request, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including codes this screen did not issue.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Saves everything onCreate reads back. The pending item is written only while a lookup is in
     * progress, and its presence makes onCreate treat the info dialog as being restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track information
        if (showingTrackInfo && trackInfoView != null)
        {
            // Scroll view
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                // Read from the live scroll view only while the dialog is showing; otherwise the
                // key is left out and onCreate uses 0.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Written even when empty or null, since onCreate reads each key unconditionally.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The keys saved above are read back in onCreate, not here.
     */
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

    /**
     * Each pause saves the first visible row, the player state and the current track.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save playlist position
        saveListPosition();

        configurationChanging = false;
    }

    /**
     * Marks a configuration change in progress; the next onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists react. After refreshing ads it reads the manager's stored status:
     * EXPANDED re-expands from resources, SAVED reloads the file if it is at most one day old, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio553175_PlaylistManager.readStatus(this);

            // The manager's status, not this screen's fields, decides whether to reload or
            // re-expand.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    /**
     * Reads the player type, binds the audio service unless bound or already binding, binds the
     * cache service, and registers each local receiver once. refreshPlaybackUi runs last, so the
     * widgets show the stopped look until the service connection refreshes them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Stored on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a start that follows a bind request but precedes its
        // connection does not bind twice; onStop resets them.
        if (!serviceBound && !serviceStarting)
        {
            // Set before binding; onServiceConnected then sets serviceBound.
            serviceStarting = true;

            Intent intent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each bind leads to cacheServiceConnection, which selects the cache and starts a sync
        // pass.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // A non-null receiver field marks it as registered; onStop unregisters it and sets the
        // field back to null.
        if (audioServiceReceiver == null)
        {
            // The five playback broadcasts; AudioServiceReceiver drops all of them while the
            // service plays a different list.
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.mcbruninhooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone service reports success or failure on these two actions.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, save, expand and error outcomes of the playlist manager.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this shows no track, zero times and a disabled seek bar.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list, cancels the cache sync, stops blinking, unbinds both services,
     * unregisters the three receivers and hides the spinner. Everything is rebuilt by the next
     * onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // No save is requested while the manager is already saving or expanding.
        if (playlistExpandable && !Audio553175_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled with interruption; its loop also checks isCancelled for each item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (statusBlinker != null)
        {
            statusBlinker.stop();
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the next use look them up again; a null seekBar also
        // ends the progressUpdater chain.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending.
        hideRefreshIndicator();
    }

    /**
     * Cancels a running info lookup and drops the service reference; the services were already
     * unbound in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingItem = null;
        // Later code checks for null before using the service.
        audioService = null;

        super.onDestroy();
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen in a fixed order: broadcast manager, control bar, click listeners and
        // list, saved state, auto-play extra, then the choice of playlist source. broadcastManager
        // must exist before onStart registers receivers with it.
        super.onCreate(savedInstanceState);

        // Save shared pointer to broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title to that of the current activity
        setToolbarTitle(R.string.Audio553175_activity_title);

        // Get music controls layout stub and inflate it early, because we need the id's
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The control bar is inflated here, not lazily, because the listeners below need its
        // button ids.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root has in its own layout instead of giving it
            // one from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                // No music controls, so hide the stub
                stub.setVisibility(View.GONE);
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

        // Get reference to previous button
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Get reference to next button
        imageButton = (ImageButton)this.findViewById(R.id.next);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Get reference to shuffle button
        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Get reference to repeat button
        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Set playlistView to point to recycler view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never change the list's own size, so RecyclerView can skip a full layout
        // for them.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the station name from resources
        if (stationNameId == -1)
        {
            // Looked up once and used as the share fallback text.
            stationNameId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // If there is a previous instance state...
        if (savedInstanceState != null)
        {
            // Retrieve current track information
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring the dialog or a pending lookup makes the playlist load below ignore any
            // stored age limit.
            restoringTrackInfo = showingTrackInfo;
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was in progress; onPrepareDialog for dialog 3 starts
            // it again for this item.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            // Track information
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
                // Shown right away; the later refreshPlaybackUi may replace it with no_track when
                // the service is not on this list.
                setTrackTitleText(statusText);
            }

            // Whether to start the progress indicator when the action item is ready
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Whether we need to refresh the action item
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Seek to initial track
        Intent intent = getIntent();

        if (intent != null)
        {
            // Absent extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in creation asks for playing track 0 by default.
        autoPlayPending = false;

        // When the manager is idle, the source is chosen now. When it is still loading or
        // expanding, its broadcast will deliver the list.
        if (!Audio553175_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable looks at the track types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio553175_track_types,
                                                       R.array.Audio553175_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Playlist needs to be created by expanding files
                long maxLoadAgeInMilliseconds = !showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L;
                // Example: on a fresh start the age limit is AlarmManager.INTERVAL_DAY, 86,400,000
                // ms; when restoring track info it is 0.
                requestPlaylistLoad(maxLoadAgeInMilliseconds);
            }
            else
            {
                // Non-expandable lists are built at once from the four resource arrays, with the
                // stored modes and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio553175/playlist_4";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                                                                                 R.array.Audio553175_track_files,
                                                                                 R.array.Audio553175_track_titles,
                                                                                 R.array.Audio553175_track_descriptions,
                                                                                 R.array.Audio553175_track_types);
                // Stored modes are applied at build time so the list matches the indicators from
                // the start.
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                // The class name is the list id that the download-and-play intent sends to the
                // service.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter now; auto-play waits for the service connection if the
                // service is not bound yet.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A fresh start with a busy manager still needs the expandable flag; after rotation
            // the saved value is kept.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio553175_track_types,
                                                                           R.array.Audio553175_track_files);
            }

            // The menu usually does not exist yet, so this sets progressPending and
            // onCreateOptionsMenu shows the spinner.
            if (Audio553175_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }

        // Change the audio playback source
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this call into the same layout.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Determine which rotation we are in
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The rotation is read from the default display.
            displayRotation = display.getRotation();
        }

        // Uses theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /** Service interface. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Stores the service and refreshes the widgets. If the service's non-empty list is the
        // same playlist, this screen adopts that object; if the service has no list, it gets the
        // local one. Any pending auto-play then runs, and finally the indicators are set from the
        // stored modes.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();

            // Adjust service boolean flags
            serviceBound = true;

            // Runs before the playlist check, so it compares against whatever list the service
            // already holds.
            refreshPlaybackUi();

            // When the service is paused on this playlist, the blinker is started, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                if (statusBlinker != null)
                {
                    statusBlinker.start();
                }
            }

            // Without a local list, the service keeps its own list and no auto-play happens.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service list is treated the same: the local list is handed over
                // below.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Service playlist is loaded; adopt it if it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Sharing one object means index changes made by the service show up in
                        // the adapter directly.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Auto-play is turned off in the service for both branches, so only this
                        // screen decides what starts.
                        audioService.setAutoPlay(false);

                        // Update playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Service has no playlist, so commit the local one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Example: the service is paused on another playlist, so canAutoPlay is true;
                // paused on this playlist it is false, which keeps the user's paused track; while
                // playing anything it is false.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track takes precedence over autoPlayPending, and both are consumed
                // whether or not playback started.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Set shuffle indicator with either default mode or restored settings
            updateShuffleIndicator(getPlaylistModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Adjust boolean flags
            serviceBound = false;
        }
    };

    /** Service interface. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Selects the shared cache file, passes this screen's own cache file to mergeAndDelete,
        // and starts a sync pass that updates each row's cache state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iservice).serviceRef.get();
            cacheServiceBound = true;
            // The selected cache must be set before mergeAndDelete and the sync pass read from it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553175_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The service reference is kept, but startCacheSync refuses to run until the next
            // bind.
            cacheServiceBound = false;
            cacheLoadPending = null;
        }
    };

    /** Broadcast receiver interface. */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Handles playback broadcasts for this list only: state changes switch buttons, seek bar,
         * title and blinking; position updates move the bar; text updates set the title; errors
         * show the message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked first, so every action is ignored while the service plays another playlist.
            boolean samePlaylist = isPlayingCurrentPlaylist();

            // A different playlist means the widgets keep their stopped look.
            if (!samePlaylist) return;

            if ("com.pelvitix.mcbruninhooffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                PlaybackState state = PlaybackState.valueOf(stateName);

                // Preparing, Stopped and Playing stop the blinker with the time visible; Paused
                // starts it.
                switch (state)
                {
                    // Takes the title from the service and shows pause before the first position
                    // arrives.
                    case Preparing:
                    {
                        AudioService service = audioService;
                        if (service != null)
                        {
                            setTrackTitleText(service.getNowPlayingText());
                        }

                        // Reset the play-pause buttons
                        updatePlayPauseButtons(true);
                        resetStatusBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Reset current time
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Re-looks up the seek bar because onStop may have cleared it.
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

                        // Reset current time
                        setCurrentTimeText("0:00");

                        // Reset play-pause buttons
                        updatePlayPauseButtons(false);

                        resetStatusBlink();

                        // The no_track text is kept; any other title is blanked on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    // refreshPlaybackUi sets the bar range and title and starts the one-second
                    // progress ticker.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        // Switch play-pause buttons
                        updatePlayPauseButtons(true);

                        resetStatusBlink();

                        break;
                    }

                    // Blinking the time text marks a paused track.
                    case Paused:
                    {
                        // Switch play-pause buttons
                        updatePlayPauseButtons(false);

                        // Paused is the only state that starts the blinker; Preparing, Playing and
                        // Stopped stop it with the time visible.
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Update playlist
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                // Each state change redraws every row so per-row state matches the service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates are dropped until the seek bar has been looked up.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.pelvitix.mcbruninhooffline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. With playback stopped, any other text is
                // replaced by an empty title unless no_track is already shown.
                if (text == null || text.length() == 0)
                {
                    // No track, so set the "no track" text
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
                {
                    // Clear the track status text when playback is stopped,
                    // unless it already shows the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pelvitix.mcbruninhooffline.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.pelvitix.mcbruninhooffline.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /** Broadcast receiver interface. */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager. LOADED and EXPANDED install the manager's list with the
         * stored modes, sync it with the service and refresh the list and cache states. NOT_LOADED
         * starts an expansion. An expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service gets the new playlist only if it has none or already holds this one
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // updateService was computed against the previous local playlist. It has to be
                // evaluated before playlist is replaced below, or isSamePlaylist would compare the
                // loaded list with itself.
                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode shuffleMode = getPlaylistModeOrDefault();

                // The manager hands its list over through a static getter; a null result leaves
                // the screen unchanged.
                Playlist loaded = Audio553175_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    // The stored modes replace whatever modes the saved file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track over into the new list before the
                    // adapter is refreshed.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    startCacheSync();

                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // The playlist was just loaded. Save for next time.
                    savePlaylist();

                    // updateService was computed against the previous list, so the service is
                    // given the new list when it had none or held that earlier one.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Same paused-blink rule as the service connection.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (statusBlinker != null)
                        {
                            statusBlinker.start();
                        }
                    }
                }
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow as loading, except that no save is requested here; expandPlaylist
                // already asks the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatModeOrDefault();
                ShuffleMode shuffleMode = getPlaylistModeOrDefault();

                Playlist loaded = Audio553175_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    startCacheSync();

                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // Same hand-over rule as for a loaded list.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when the manager returned no list.
                hideRefreshIndicator();
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // If the error is due to an expanding process, hide the progress indicator
                String statusString = intent.getStringExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS");

                // A missing status leaves the spinner as it is.
                if (statusString != null)
                {
                    // valueOf throws for a name this enum does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshIndicator();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Broadcast receiver interface. */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.pelvitix.mcbruninhooffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelvitix.mcbruninhooffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Broadcast receiver interface. */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Brings the cache states of the playlist items in line with the stored files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background pass reads the activity's fields
         * directly.
         */
        Audio553175 activity;

        /**
         * Reconciles each tracked item's cache record with the files on disk and, when the service
         * is bound, with playback. Downloaded flags are cleared for missing files and set for
         * files that exist, queued items start downloading, and stale playing states become
         * STOPPED. The current service track gets STREAMING, PLAYING or PAUSED. The result is
         * whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist localPlaylist = activity.playlist;
            boolean changed = false;

            // Needs both a list and the cache service; otherwise nothing changes.
            if (localPlaylist != null && activity.audioCacheService != null)
            {
                // Both network flags are read once per pass and used for every item.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // so no row is treated as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentServiceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early when cancelled; changes already made stay.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentServiceItem);

                            // Untracked urls skip the cache checks but can still get a playback
                            // state below.
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A downloaded flag is cleared when the cache is unavailable or
                                // the file is gone.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheAvailable && activity.hasCachedFile(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists; otherwise the state drops to NONE.
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // This is the state read before the updates above.
                                CacheState state = cacheItem.state;

                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
                                {
                                    // A row left in PLAYING or STREAMING that is not the service's
                                    // current track is set to STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Example: the current track is playing from a stream, giving
                            // STREAMING; playing a local file gives PLAYING; paused gives PAUSED;
                            // any other state leaves the record untouched.
                            if (samePlaylist && isCurrentItem)
                            {
                                CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused, so this item's record is left as
                                    // it is.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    newState = CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the downloaded flags are reconciled, and no
                    // playback state is changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A flag whose file is still present needs no change, so the item
                                // is skipped.
                                if (cacheItem.downloaded)
                                {
                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    // Records that are neither flagged nor DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(url, CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCacheService;
            }

            // The Boolean reaches onPostExecute on the main thread.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the list once per pass, and only when the pass was not cancelled and changed
         * something.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // Unboxing assumes doInBackground always returns a Boolean, which it does.
            if (!isCancelled() && changed && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Starts a cache sync pass once the cache service is bound and a playlist is set. */
    private void startCacheSync()
    {
        if (cacheServiceBound && playlist != null)
        {
            // The older pass is cancelled with interruption so only the newest one updates the
            // list.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            // A new task is made each time because an AsyncTask instance can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /** UI timer that toggles the current time text. */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick applies statusVisible and then flips it, so the time text alternates between
        // shown and hidden; nothing happens before the view is looked up.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after applying, so the first tick after resetStatusBlink hides the text
                // only if statusVisible was false.
                statusVisible = !statusVisible;
            }
        }
    });

    /** UI timer. */
    private Runnable progressUpdater = new Runnable()
    {
        // Posted on the seek bar, so it runs on the main thread. Each run copies the service
        // position into the bar and the time text, then schedules itself again a second later
        // while the service is playing.
        @Override
        public void run()
        {
            AudioService service = audioService;

            // A null seek bar, which onStop causes, ends the chain.
            if (service != null && seekBar != null)
            {
                int seekPosition = service.getCurrentPosition();

                // getCurrentPosition returns -1 when no position is known. The bar is then given -1,
                // which ProgressBar clamps to its minimum, and the text shows 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Example: playing gives another run 1000 ms later; when paused or stopped the
                // chain ends, and the next Playing broadcast restarts it through
                // refreshPlaybackUi.
                if (service.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Called when toolbar color is set
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarContrastColor)
    {
        // The all-ones background value leaves the control bar background unchanged; any other
        // value colors it and is kept in toolbarColor.
        if (toolbarBackgroundColor != 0xffffffff)
        {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarContrastColor);
    }

    // Called when the options menu is first created.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Instantiate a MenuInflater for inflating menus resources to a Menu instance.
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu layout resource.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Put 'share' icon in the action bar if share is enabled
        if (shareMenuEnabled)
        {
            // Share is always shown in the action bar with the share icon when enabled; otherwise
            // it is removed.
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Save action menu item
        if (refreshNeeded)
        {
            // The refresh item is kept only for expandable lists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Applies a spinner that was requested before the menu existed.
            if (progressPending)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            // Clearing the field makes later spinner requests go through progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Called whenever an item in the options menu is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Entries that leave this false are also passed to super.
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio553175.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so super also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries need a local playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll position first, because re-expansion replaces the adapter's list.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Builds the share text from the service's now-playing text when it is prepared,
            // adding the uri for remote items. Otherwise it uses the local current item. If both
            // give nothing, it falls back to the app name.
            case R.id.share:
            {
                String nowPlayingText = "";
                AudioService service = audioService;

                // The prepared service is used even when it plays another playlist.
                if (service != null && service.isPrepared())
                {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    // Example: now-playing "Song" with remote uri U gives the listening_to text
                    // for "Song", then a space, then U.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // A current index of -1 skips this branch.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // The app-name fallback covers an unprepared service with no local current track.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio553175.this, stationNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

            // Stop is sent as an intent, so it works even when the service plays another list.
            case R.id.stop:
            {
                AudioService service = audioService;
                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        // Unhandled entries go to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                // Every mode other than SEQUENTIAL checks the "on" entry.
                int itemId = getPlaylistModeOrDefault() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = subMenu.findItem(itemId);

                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                // OFF and any other mode check the "off" entry.
                RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem itemToCheck = subMenu.findItem(itemId);

                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Called when one of the context menus is selected.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu stores the track index as the item id and the action as the
        // group id.
        int trackIndex = item.getItemId();

        // -1 is not a track index, so the base activity handles it.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6)
        {
            // Info only needs a playlist and an item; the lookup itself starts in onPrepareDialog
            // for dialog 3.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    // The progress dialog shows first; showTrackInfo later replaces it with the
                    // info dialog.
                    showDialog(3);
                }
            }

            return true;
        }

        Intent intent = null;

        switch (groupId)
        {
            // Ringtone
            case 1:
            {
                // Sound actions first need permission to write system settings. If it is missing,
                // the settings screen is opened first and onActivityResult continues the same
                // request. Codes 1 to 3 match the group ids.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }

            // Notification sound
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }

            // Alarm sound
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }

            // Share
            case 4:
            {
                if (shareEnabled)
                {
                    // A missing playlist or item gets a toast and no share sheet.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Audio553175.this, stationNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(Audio553175.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio553175.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Launch intent to share using an app
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Download and play
            case 11:
            {
                // Download and play. A PLAY intent for this track, this playlist's id, the manager
                // action prefix, the title and a pending playlist-load intent is wrapped in a
                // PendingIntent. That PendingIntent is handed to the cache service with the
                // download, so playback can start once the file is ready.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps the system from reusing an
                        // earlier one built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.pelvitix.mcbruninhooffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio553175_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.TITLE", title);
                        }

                        // The load intent lets the audio service reload this screen's saved
                        // playlist file before playing.
                        Intent loadIntent = Audio553175_PlaylistManager.createLoadIntent(this, "Audio553175_playlist.json");
                        playIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // A null result from getService gets the error toast below.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pelvitix.mcbruninhooffline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Audio553175.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Queue for offline
            case 12:
            {
                // Queuing only applies to cacheable, non-live items, either directly or through a
                // DOWNLOAD intent with autoplay off.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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

            // Cancel download
            case 13:
            {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Play
            case 14:
            // Groups 14 and 15 both play the track; the menu builder adds only 14.
            case 15:
            {
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16:
            {
                // Pause and stop act only on the service's current track of this same playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Stop
            case 17:
            {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            // Mark as played
            case 18:
            {
                // Resets the track's stored progress to 0. For the service's current track on this
                // list it also seeks the player to 0.
                if (audioService != null && playlist != null)
                {
                    boolean result = false;

                    // Without the cache service only the seek happens, but the result still
                    // counts.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }

                        result = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Other tracks are changed only in the cache record, so the cache service
                        // is required.
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        result = true;
                    }

                    if (result)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Delete cached item
            case 19:
            {
                // Deletion goes through the bound service, or through a DELETE intent when it is
                // not bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.pelvitix.mcbruninhooffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

            // Unknown groups go to the base activity.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the managed dialogs: 2 shows track info and 3 shows progress while it loads. Managed
     * dialogs are created once and prepared on each show. removeDialog(3) discards the progress
     * dialog, so its next show creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Track info
            case 2:
            {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                             .setCancelable(true)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public void onClick(DialogInterface dialogInterface, int button)
                                 {
                                     // Closing by OK or by cancel both mark the dialog as no
                                     // longer shown, so it is not restored after rotation.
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

            // Progress while getting track info
            case 3:
            {
                // Indeterminate because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling without a running task leaves the dialog state unchanged.
                        if (currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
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

    /**
     * For dialog 2, fills each section from the trackInfo fields and hides a section's heading,
     * rule and text when its value is empty. For dialog 3, starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is true.
        if (id == 2)
        {
            // Get track information
            if (showingTrackInfo && trackInfoView != null)
            {
                // Title
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title text.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // The artist, album and year sections follow the same pattern; setTrackInfo leaves
                // them empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the description's
                        // height is known; it only happens when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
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
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // A null pending item skips to the failure post at the end.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams get stream metadata from StreamInfoTask. Other items get
                // TrackInfo from an asset or a remote lookup.
                if (item.type.isLiveStream())
                {
                    // Live streams with a new url get a stream metadata lookup. For the same url
                    // no lookup is made, and the dialog shows without metadata.
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;

                        // The listener is built for this item and receives the lookup result.
                        StreamInfoTask.AudioLoadListener listener = new Audio553175$16(this, item);

                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        currentInfoTask = infoTask;
                        infoTask.execute(new String[] {item.uri});
                        return;
                    }

                    // Same stream as before, show info without metadata
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Non-live items always get a lookup, from the asset file or from the remote uri.
                pendingItem = item;

                TrackInfoCallback listener = new Audio553175$17(this, item);

                // Assets are opened from the APK by path.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentInfoTask = task;

                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio553175/playlist_4";
                        // Example: folder "Audio553175/playlist_4" and uri "a.mp3" give
                        // "Audio553175/playlist_4/a.mp3"; a null or empty folder leaves the uri as
                        // the path.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // The failure clears the lookup state before a failure runnable is posted.
                        e.printStackTrace();

                        // Reset to 'no info task in progress'
                        currentInfoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio553175$18(this, item));
                        }

                        return;
                    }
                }

                // Everything that is not a live stream or an asset is looked up remotely by uri.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                currentInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // With no pending item, the progress dialog is removed and a toast tells of the failure.
            if (handler != null)
            {
                handler.post(new Audio553175$19(this));
            }
        }
    }

    // Called when a record list item is clicked.
    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indices are ignored.
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry's group id is the action code that
     * onContextItemSelected switches on, and its item id is the track index. An invalid index or a
     * missing list adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        AudioItem item;
        String title;

        // A null item still gets the generic header and the sound and share entries.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);

            if (item != null)
            {
                title = item.title;
                contextMenu.setHeaderTitle(title);

                // Info is offered only for a real item.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio; notification and alarm do not.
            if (ringtoneEnabled && hasPhoneRadio())
            {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Cacheable, non-live items get eight more entries: codes 11 to 14 and 16 to 19.
            if (item != null && item.isCacheable() && !item.type.isLiveStream())
            {
                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
                contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Play hands the local list to the service and plays its current index. Previous and next go
     * through the service only while it is on this list; otherwise they move the local cursor and
     * redraw. The shuffle button toggles, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play always replaces the service's list with this one, even when it was playing
            // another.
            if (viewId == R.id.play)
            {
                AudioService service = audioService;

                if (service != null)
                {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;

                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Index 0 is sent when there is no playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelvitix.mcbruninhooffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                AudioService service = audioService;

                if (service != null)
                {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                AudioService service = audioService;

                if (service != null)
                {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Not on this list, so previous only moves the local cursor and no sound plays.
                if (isPlayingCurrentPlaylist())
                {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                }
                else
                {
                    // The redraw shows the new current row.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio553175.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    AudioService service = audioService;
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio553175.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistModeOrDefault() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap moves to the next mode and shows a toast naming it.
                RepeatMode repeatMode = getRepeatModeOrDefault();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /** Private utility methods. */

    private SharedPreferences getPrefs()
    {
        // The named preferences file holds the repeat and shuffle modes.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF for a missing key, so the fallbacks below apply only when
     * getPrefs returns null.
     */
    private RepeatMode getRepeatModeOrDefault()
    {
        // The stored value wins over the playlist's and the service's own modes.
        RepeatMode repeatMode = loadRepeatMode();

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
                // Default to OFF if no other value is set
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as the repeat mode: a missing key gives SEQUENTIAL from loadPlaylistMode, and the
     * fallbacks run only without preferences.
     */
    private ShuffleMode getPlaylistModeOrDefault()
    {
        ShuffleMode playlistMode = loadPlaylistMode();

        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            }
            else
            {
                // Default to SEQUENTIAL if no other value is set
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private RepeatMode loadRepeatMode()
    {
        SharedPreferences prefsFile = getPrefs();
        RepeatMode repeatMode = null;

        if (prefsFile != null)
        {
            // valueOf throws if the stored name is not an enum constant.
            repeatMode = RepeatMode.valueOf(prefsFile.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private ShuffleMode loadPlaylistMode()
    {
        SharedPreferences prefsFile = getPrefs();
        ShuffleMode playlistMode = null;

        if (prefsFile != null)
        {
            // The key is SHUFFLE_MODE, whose stored name is "PLAYLIST_MODE".
            playlistMode = ShuffleMode.valueOf(prefsFile.getString(SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
        }

        return playlistMode;
    }

    /**
     * Creates or updates the adapter, restores the scroll position, then runs a pending auto-play
     * under the same rule as the service connection.
     */
    private void refreshPlaylistAdapter()
    {
        // Without the list view nothing else runs, including auto-play.
        if (playlistView == null)
            return;

        // If the adapter doesn't exist, create it and bind to list view
        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio553175);
            playlistView.setAdapter(adapter);
        }
        else
        {
            // Update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // Start any pending auto-play
        if (playlist != null && audioService != null)
        {
            // Auto-play waits for both a playlist and a bound service; otherwise the request stays
            // for later.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or when it is paused on a different
                // playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing is pending, so the flags stay as they are.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Uses the activity-private preferences from getPreferences, not the file named PREFS_NAME.
     */
    private void restoreListPosition()
    {
        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to row 0.
            int listIndex = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Updates the title view and remembers the text in statusText, even when the view is not
     * found.
     */
    private void setTrackTitleText(String titleText)
    {
        // Save the text so it can be restored after a rotation
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Stops blinking and leaves the time text visible.
     */
    private void resetStatusBlink()
    {
        if (statusBlinker != null && currentTimeView != null)
        {
            // Stops blinking with the time text visible; nothing happens before currentTimeView
            // has been looked up.
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in the
     * activity-private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, so 0 is stored.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // Save list index in preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt(LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        // The playlist's player state name is stored next to the index.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's list isSamePlaylist as the local one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime check exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean has = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            has = Settings.System.canWrite(this);
        }

        return has;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        boolean has = (telephonyManager == null) ||
                      (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return has;
    }

    /**
     * Only the MEDIA_MOUNTED state counts as mounted; read-only and removed states do not.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Seeds the manager with an empty list carrying this screen's folder, modes and id, then asks
     * it to expand the four resource arrays and save the result to the JSON file. The answer comes
     * as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio553175_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio553175/playlist_4";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = getClass().getName();

        // The seed list is set statically before the intent is sent, so the manager finds it when
        // it handles EXPAND.
        Audio553175_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553175_track_files);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553175_track_titles);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553175_track_descriptions);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553175_track_types);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553175_playlist.json");
        // Saving after expansion is why the EXPANDED handler does not ask for a save.
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Without a menu item yet, this only sets progressPending.
        showRefreshIndicator();
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate spinner and no
     * pending flag is needed. Without it, progressPending is set so onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshIndicator()
    {
        boolean startProgress = false;

        // The spinner replaces the item's icon until hideRefreshIndicator removes the action view.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        else
        {
            startProgress = true;
        }

        progressPending = startProgress;
    }

    /**
     * Restores the refresh icon and cancels any pending spinner request.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Brings the playback widgets in line with the service. On this list, the bar is enabled; if
     * the track is prepared, the range, title, position and total time are set and the ticker
     * starts while playing. A new seek listener and the play or pause button follow. Otherwise
     * everything shows the stopped look.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            AudioService service = audioService;

            // Both the service and the same-playlist check are needed to show live values.
            if (service != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (service.isPrepared())
                {
                    // The bar's range is the track duration, in the same unit that getCurrentPosition
                    // and seekTo use.
                    seekBar.setMax(service.getDuration());

                    // Update the track title if there is no track title yet
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(service.getNowPlayingText());
                    }

                    // -1 means no position is known; the bar and text then show zero.
                    int seekPosition = service.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time text
                    int duration = service.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Only a playing service starts the one-second ticker.
                    if (service.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener each time. A drag seeks the player only while still on this list,
                // but the time text follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        AudioService service = audioService;

                        // Only user drags seek; progress set in code also calls this method.
                        if (fromUser && service != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                service.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                // Buttons follow the service's actual playing state.
                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                // Not playing, so set seek bar to 0
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Reset play-pause buttons
                updatePlayPauseButtons(false);

                // Set the current time text to 0:00
                setCurrentTimeText("0:00");

                // Set the total time text
                setTotalTimeText("0:00");

                // Set track title text to "no track"
                setTrackTitleText(getString(R.string.no_track));

                // The rows are redrawn too, so none keeps a playing mark.
                resetStatusBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes the index current in the local list, then starts the service's PLAY action for it,
     * giving the service this list first. When the service is not bound, it binds with the same
     * intent and the connection does the UI refresh. A missing item or service leaves only the
     * local index changed.
     */
    private void playTrack(int trackIndex)
    {
        // The local index changes even if playback cannot start.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so without an adapter nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            // The whole local list goes to the service, replacing whatever it was playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvitix.mcbruninhooffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces a fresh lookup the next time the title is set.
            trackTitleView = null;

            // Binding also sets serviceStarting so onStart does not bind again.
            if (!serviceBound)
            {
                // Need to bind to the audio service
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Hands the current list to the manager and asks it to write the JSON file; the result comes
     * as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelvitix.mcbruninhooffline.Audio553175.PlaylistManager.action.SAVE", null, this, Audio553175_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME", "Audio553175_playlist.json");

        // The list is set before the intent is sent, so it is in place when the manager handles
        // SAVE.
        Audio553175_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /** Constants. */
    private static final String PREFS_NAME = "com.pelvitix.mcbruninhooffline.AudioActivity";
    /**
     * Key for the repeat mode name in the PREFS_NAME file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key for the shuffle mode name; the stored string is "PLAYLIST_MODE", which existing saved
     * preferences depend on.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Key for the first visible row, kept in the activity-private preferences rather than the
     * PREFS_NAME file.
     */
    private static final String LIST_INDEX = "listIndex";
}
