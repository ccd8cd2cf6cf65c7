/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Load, expand and save requests are queued and handled one at a
 * time in onHandleIntent. Cancel requests are handled at once in onStartCommand on the main
 * thread, which sets flags that the worker checks. Each status change goes to a volatile field and
 * is also committed to shared preferences, which the static getStatus and isX helpers read. The
 * static currentPlaylist is set whenever a load or expand is broadcast, and expand and save read
 * it.
 */
package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports
 * the results through local broadcasts.
 */
public class Audio544642_PlaylistManager extends IntentService {

    /**
     * Used for both loading and saving, since savePlaylist replaces it with a loader wrapping the
     * playlist. It is volatile because onDestroy and onStartCommand read it on the main thread to
     * cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance. It is written by setCurrentPlaylist and
     * broadcastPlaylistLoadedOrSaved.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only in onStartCommand. After that it stays true for this instance, so a load or expand
     * that this instance handles later reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. onDestroy reads it so that it leaves a save in
     * progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * runs only when the age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent loadPlaylistIntent = new Intent(INTENT_LOAD, null, context, Audio544642_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, playlistFile);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Returns a playlist only on the FRESH path, which also passes it to AudioService. It returns
     * null when the loader is cancelled or failed (status stays as the caller set it), when the
     * data is stale, when the file is not found, or on any other IOException. For example, with a
     * one-day limit of 86,400,000 ms and a file saved 90,000,000 ms before loading, the age
     * exceeds the limit and the result is STALE. A negative age, from a timestamp later than the
     * load, is also STALE.
     */
    private Playlist loadPlaylist(String playlistFile, long maxMillisSinceSaved) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() runs, so the age is measured from the start of
                // the request.
                long loadedTime = System.currentTimeMillis();
                loader.load(this, playlistFile);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Nothing to build
                } else {
                    long millisSinceSaved = loadedTime - loader.timestamp;
                    if (maxMillisSinceSaved > 0
                            && (millisSinceSaved < 0
                            || millisSinceSaved > maxMillisSinceSaved)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio544642_PlaylistManager() {
        super("Audio544642_PlaylistManager");
    }

    // Intent actions, broadcasts and extra parameter names
    private static final String INTENT_LOAD      =
            Audio544642_PlaylistManager.getPrefix() + "action.LOAD";
    private static final String INTENT_EXPAND    =
            Audio544642_PlaylistManager.getPrefix() + "action.EXPAND";
    private static final String INTENT_SAVE      =
            Audio544642_PlaylistManager.getPrefix() + "action.SAVE";
    private static final String INTENT_CANCEL    =
            Audio544642_PlaylistManager.getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            Audio544642_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Audio544642_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            Audio544642_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            Audio544642_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Audio544642_PlaylistManager.getPrefix() + "broadcast.ERROR";

    /**
     * The extra keys are full literal strings, not built from getPrefix(), and their prefix
     * differs from the one used for actions and broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.arielsheney.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.miritix.arielsheney.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.miritix.arielsheney.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.miritix.arielsheney.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.arielsheney.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.arielsheney.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.arielsheney.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.miritix.arielsheney.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.miritix.arielsheney.PlaylistManager.extra.STATUS";

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * with a Context and returns UNKNOWN when nothing has been written yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.miritix.arielsheney.Audio544642.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Nested prefix shared by the intent actions and broadcasts of this service
    public static String getPrefix() {
        return "com.miritix.arielsheney.Audio544642.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread and may overlap onHandleIntent. This is why loader,
     * expander, cancelled and status are volatile.
     */
    @Override
    public void onDestroy() {
        // Cancel any in-progress work.  A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isSaving())) {
            // The cancel state is set directly on the loader. onHandleIntent checks isCancelled()
            // after loadPlaylist returns.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Note:
        //   - intent may be null, if the service was restarted but there's no outstanding start intent
        //   - onDestroy may be called during execution of onHandleIntent!
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            if (INTENT_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // A missing filename extra gives null, and an empty one gives "". Both lead to
                // ERROR_LOADING below.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxMillisSinceSaved = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // The one-day default above applies only when the extra is absent.
                // createLoadIntent always sends 0.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist pl = loadPlaylist(filename, maxMillisSinceSaved);
                    // Any of the three flags marks the load as cancelled, including an expander
                    // that a cancel left on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            // This also stores pl as the current playlist.
                            broadcastPlaylistLoadedOrSaved(BROADCAST_PLAYLIST_LOADED, pl, filename);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, e.g. STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING for a cancelled or failed loader.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (INTENT_EXPAND.equals(action)) {
                // EXPANDING is persisted before the current playlist is checked, so isLoading and
                // isSaving both report true while this branch runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                Playlist expandedPl = null;
                // Nothing to expand without a current playlist
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = pl.id;
                    // All four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an id that is absent, such as the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename passes the empty-string check below. In that case
                    // savePlaylist rejects it with ERROR_SAVING.
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save afterwards if the caller asks for it and the filename is not empty
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrives before expanding starts returns here without creating
                    // an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (pl == null) {
                        expandedPl = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expanding, so onDestroy
                            // and onStartCommand can cancel it while expand() runs.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                // Source arrays for expanding
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander keeps the current playlist's details; the
                                // resource arrays are passed to expand().
                                expander.author = pl.author;
                                expander.imageUrl = pl.imageUrl;
                                expander.description = pl.description;
                                expander.link = pl.link;
                                expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Make sure the user didn't cancel while we were expanding
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    // Only notify listeners and update currently playing track if we were successful
                    } else if (expandedPl != null) {
                        // The save happens last, so status moves from EXPANDED to SAVING and then
                        // to SAVED or ERROR_SAVING. The expanded broadcast has already made
                        // expandedPl the current playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPl);
                        broadcastPlaylistExpanded(expandedPl);
                        // In certain cases the caller might choose to save after expanding
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (INTENT_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist is. A null playlist or filename makes
                // savePlaylist report ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (INTENT_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled right away instead of being queued
        if (intent != null && INTENT_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be inside onHandleIntent. The flags set
            // here are what the worker checks. The cancel intent is still passed to super, which
            // queues it, and onHandleIntent then does nothing with it.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Always carries the status at the time of sending. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously on the calling thread. Every call site runs on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    /**
     * Replaces the shared loader with one built from pl. While status is SAVING, onDestroy does
     * not cancel it.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        broadcastPlaylistLoadedOrSaved(BROADCAST_PLAYLIST_EXPANDED, pl, null);
    }
    /**
     * Used for the loaded and expanded broadcasts. A null pl sends nothing and leaves
     * currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoadedOrSaved(String broadcastName, Playlist pl, String filename) {
        if (pl != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastName);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before receivers get the broadcast, so
            // getCurrentPlaylist already returns it when they respond.
            currentPlaylist = pl;
            if (filename != null) {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            // The playlist id sent to receivers is the playlist's id.
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    /**
     * Unlike the loaded and expanded broadcasts, this one carries only the filename and no
     * playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes to the same preferences file and key that getStatus reads. The key is passed in, and
     * setStatus always uses STATUS.
     */
    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.miritix.arielsheney.Audio544642.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
}
