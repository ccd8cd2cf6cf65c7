package com.miritix.arielsheney;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist in the background. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int trackIndex;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() { return this.playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setAutoStart(boolean autoStart) { }
    public PlaybackState getState() { return PlaybackState.Stopped; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int position) { }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public boolean isPrepared() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return "com.miritix.arielsheney.audio.action.PLAY"; }
    public String getPauseAction() { return "com.miritix.arielsheney.audio.action.PAUSE"; }
    public String getStopAction() { return "com.miritix.arielsheney.audio.action.STOP"; }
    public String getPreviousAction() { return "com.miritix.arielsheney.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.miritix.arielsheney.audio.action.NEXT"; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
