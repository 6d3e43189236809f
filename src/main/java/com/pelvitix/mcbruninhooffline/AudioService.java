package com.pelvitix.mcbruninhooffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The screens bind it to hand over their playlist
 * and read its state, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, so playback
 * outlives them. Every change is sent as a local broadcast once the playlist's current index is set.
 * While a track is preparing, playing or paused the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String EXTRA = "com.pelvitix.mcbruninhooffline.extra.";
    private static final String BROADCAST = "com.pelvitix.mcbruninhooffline.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    // The live service, for the hooks that the playlist managers call on their worker threads.
    private static volatile AudioService instance;

    // The track that a download-then-play PLAY starts once its playlist has been loaded.
    public int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** A download-then-play PLAY waits for this playlist; it is played on the main thread. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.playlist = playlist;
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /** Nothing to do: the screens hand the expanded playlist over themselves. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The channel is the one AudioCacheService creates; an existing channel keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, so the hooks never see the service without its handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    /** Only returns the binder, even for a PLAY intent, so binding never starts playback. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /** The PLAY of a finished download for a playlist the service does not hold: load it first. */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        startIndex = index;
        autoPlay = true;
        pendingPlaylistId = playlistId;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
        }
    }

    /** Resumes when paused on that track, else starts it; -1 means the current track, or the first. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        boolean resume = state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem);
        playlist.setCurrentIndex(index);
        if (resume) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack();
        }
    }

    /** Prepares the playlist's current track: an asset, the cached copy of a remote file, or its URL. */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        setNowPlayingText(currentItem.title);
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // The screens select "audio_cache.dat" as the cache in use.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                streaming = cache == null || !cache.isCached(currentItem.uri);
                player.setDataSource(streaming ? currentItem.uri : cache.getFilePath(currentItem.uri));
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Follows the playlist's repeat and shuffle mode as they are now; the screens change them. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title));
        broadcastManager.sendBroadcast(intent);
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setContentIntent(screenIntent())
                    .build());
        }
    }

    /** Reopens the screen that owns the playlist; its id is the screen's class name. */
    private PendingIntent screenIntent() {
        if (playlist == null || playlist.id == null) {
            return null;
        }
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** -1 while unknown; MediaPlayer also gives -1 for a live stream. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.pelvitix.mcbruninhooffline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.pelvitix.mcbruninhooffline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.pelvitix.mcbruninhooffline.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.pelvitix.mcbruninhooffline.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.pelvitix.mcbruninhooffline.audio.action.PREVIOUS";
    }
}
