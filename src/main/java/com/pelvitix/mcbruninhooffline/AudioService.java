package com.pelvitix.mcbruninhooffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist. (Skeleton: the player issue fills in the playback.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int startIndex;

    private Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getState() {
        return PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public String getNowPlayingText() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public void seekTo(int millis) {
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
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
