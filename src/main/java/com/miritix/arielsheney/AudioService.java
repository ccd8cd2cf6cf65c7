/*
 * Runs playback on the main thread, where started intents and the managers' posted callbacks both
 * arrive. A PLAY for a list the service does not hold records the list id and index, fires the
 * list's load intent, and completes in onPlaylistLoaded. Otherwise play picks a track and
 * startCurrentTrack opens it in a new MediaPlayer and prepares it asynchronously; onPrepared
 * starts it, and onCompletion advances through Playlist.next. Every state change is copied into
 * the held list's playbackState and broadcast locally. The static instance is how the managers'
 * static callbacks reach the running service.
 */
package com.miritix.arielsheney;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist in the background with a MediaPlayer: a bundled asset from the
 * list's folder, a remote file or a live stream by its URL. Started intents drive it (play,
 * pause, stop, next, previous); bound screens read its state and get local broadcasts of every
 * change. At a track's end it moves on by the list's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing lasts from startCurrentTrack until onPrepared; the constant's name() is what the
     * STATE extra carries.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.miritix.arielsheney.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Extras of a PLAY intent: the row to play, the list it belongs to, and a PendingIntent that
     * loads that list.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The created service, for the playlist managers' static calls; null when none runs. */
    private static volatile AudioService instance;

    /** Set to 0 by the screens whenever they hand over a list; playback does not depend on it. */
    public int trackIndex;
    /**
     * Set only through setPlaylist, which never clears it, so once set it stays until the service
     * is destroyed.
     */
    private Playlist playlist;
    /**
     * A fresh player for each track; null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * Taken from the list's current row when a track opens; cleared by stop, so it is non-null in
     * every state but Stopped.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until releasePlayer; position, duration and seek reach the player only
     * while it is set.
     */
    private boolean prepared;
    private LocalBroadcastManager broadcasts;
    // A PLAY for a list the service does not hold waits here until that list is loaded.
    private boolean autoStart;
    /**
     * The list id a waiting PLAY needs; onPlaylistLoaded starts only for a list with this id.
     */
    private String pendingPlaylistId;
    /**
     * The row for the waiting PLAY; -1 or an invalid row starts the first track in play order.
     */
    private int pendingTrackIndex;

    /** A playlist manager loaded this list: a start that waits for its id begins now. */
    static void onPlaylistLoaded(final Playlist playlist) {
        runOnService(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, because the service may be destroyed between the post
                // and the run.
                AudioService service = instance;
                if (service != null && service.autoStart && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared first, so a second load of the same id does not restart playback.
                    service.autoStart = false;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list into this one, which keeps the list's id. A service
     * playing or paused on that list announces its track and state again, so the screens that take
     * the expanded list show them.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        runOnService(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Matches by id, not instance; the held list is not replaced here, so screens must
                // take the expanded list themselves.
                if (service != null && service.currentItem != null && expanded != null && expanded.hasSameId(service.playlist)) {
                    service.announceTrack();
                    // Re-sends the unchanged state, which also copies it into the held list again.
                    service.setState(service.state);
                }
            }
        });
    }

    // The managers call from their worker threads; the service works on the main thread.
    private static void runOnService(Runnable task) {
        // The task runs later on the main thread, never inside the caller's call.
        new Handler(Looper.getMainLooper()).post(task);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcasts = LocalBroadcastManager.getInstance(this);
        // A later onCreate replaces the reference; onDestroy clears it only while it still points
        // here.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // For example, with list "a" held, a PLAY for "b" waits for "b" to load, while a PLAY
            // for "a" or without an id plays on "a".
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a PAUSE while preparing, paused or stopped is ignored.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // A manual next skips ONE_TRACK repeat; when there is no next track the current one
            // goes on playing.
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startCurrentTrack();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // At the first track without ALL_TRACKS previous fails and the current track goes on.
            if (this.playlist != null && this.playlist.previous()) {
                startCurrentTrack();
            }
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // A later PLAY for another list overwrites the pending id and index.
        this.autoStart = true;
        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // The load can no longer happen, so the waiting start is dropped.
                setAutoStart(false);
            }
        }
    }

    /**
     * Plays the track at this index of the list. The paused track resumes and the track already
     * starting or playing goes on; an index outside the list starts the first track in play order,
     * unless the track going on is one of this list's.
     */
    private void play(int index) {
        // A missing or empty list leaves the state unchanged.
        if (this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        AudioItem item = this.playlist.getItem(index);
        // For example, index -1 while row 2 of this list plays resolves to row 2, so the track
        // goes on instead of restarting at the first.
        if (item == null && this.currentItem != null && this.state != PlaybackState.Stopped && this.playlist.indexOf(this.currentItem) >= 0) {
            item = this.currentItem;
        }
        if (item != null && item.isSameAs(this.currentItem) && this.state != PlaybackState.Stopped) {
            // Preparing and Playing fall through to the return and are left alone.
            if (this.state == PlaybackState.Paused) {
                this.player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        if (this.playlist.isValidIndex(index)) {
            this.playlist.setCurrentIndex(index);
        }
        else {
            // Resetting to -1 makes next find no current position and take entry 0 of the play
            // order.
            this.playlist.setCurrentIndex(-1);
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        startCurrentTrack();
    }

    /** Opens the list's current track and prepares it; onPrepared starts it. */
    private void startCurrentTrack() {
        // The old player goes first, which also clears prepared until the new track is ready.
        releasePlayer();
        this.currentItem = this.playlist == null ? null : this.playlist.getCurrentItem();
        if (this.currentItem == null) {
            // No current row, for example after a failed advance, ends the service.
            stop();
            return;
        }
        this.player = new MediaPlayer();
        this.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnSeekCompleteListener(this);
        try {
            if (this.currentItem.isLocalAsset()) {
                // The descriptor is closed once setDataSource has taken it, in every outcome.
                try (AssetFileDescriptor fd = getAssets().openFd(this.currentItem.assetPath(this.playlist.folder))) {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                this.player.setDataSource(this.currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            this.player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A source that cannot be set stops the service and reports the track; no
            // TRACK_CHANGED is sent.
            failTrack();
            return;
        }
        // Screens get TRACK_CHANGED, then the new title, then Preparing, in that order.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        announceTrack();
        setState(PlaybackState.Preparing);
    }

    private void announceTrack() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    // Stops, then reports the track that could not be played.
    private void failTrack() {
        // Read before stop clears currentItem, otherwise the message would name the no-track text.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void stop() {
        releasePlayer();
        this.currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started service; it still runs while screens are bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        this.prepared = false;
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            // Screens holding this list can read the state from the list itself.
            this.playlist.playbackState = state;
        }
        // PLAYER_TYPE is always 0 here.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must accept that category.
        this.broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so position and duration work as soon as Playing is broadcast.
        this.prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the list's modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK next returns true with the row unchanged, so the same track is opened
        // again.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startCurrentTrack();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        failTrack();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position reached, read after the seek.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The list that PLAY's TRACK_INDEX, NEXT and PREVIOUS refer to; the playing track goes on. A
     * screen without a list (null) leaves the service's list in place.
     */
    public void setPlaylist(Playlist playlist) {
        // Neither the current row nor the player changes; the new list's current index is used at
        // the next advance.
        if (playlist != null) {
            this.playlist = playlist;
        }
    }

    /** False drops a start that waits for a list to be loaded. */
    public void setAutoStart(boolean autoStart) {
        // The pending index is left in place but is not used once autoStart is false.
        this.autoStart = autoStart;
        if (!autoStart) {
            this.pendingPlaylistId = null;
        }
    }

    public PlaybackState getState() {
        return this.state;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // The player is not touched while prepared is false, when it may be null or still
        // preparing.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared or its length is unknown (a live stream). */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (this.prepared) {
            this.player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the app's own files. */
    public boolean isStreaming() {
        // The && stops at isPlaying, so currentItem is read only while Playing, when it is
        // non-null.
        return isPlaying() && this.currentItem.isRemote();
    }

    /** A track is prepared: playing or paused. */
    public boolean isPrepared() {
        // Stays true while paused; false while preparing and after stop.
        return this.prepared;
    }

    /** The current track's title (its uri when it has none), or the no-track text. */
    public String getNowPlayingText() {
        if (this.currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title falls back to the uri.
        return this.currentItem.title.length() > 0 ? this.currentItem.title : this.currentItem.uri;
    }

    /** The track being played, or null when stopped. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            // Without a list the mode is dropped, and getRepeatMode then reports OFF.
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list these report OFF and SEQUENTIAL.
        return this.playlist == null ? Playlist.RepeatMode.OFF : this.playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : this.playlist.shuffleMode;
    }

    /**
     * Screens build their control intents from these strings, which onStartCommand compares
     * against.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
