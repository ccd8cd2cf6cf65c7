/*
 * Keeps one named audio cache map as the current cache and hands file downloads, saves and loads
 * to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Results
 * come back as local broadcasts to four inner receivers, which update the map, the bookkeeping
 * fields and the foreground notification, then rebroadcast their own events. Maps are shared by
 * filename through a static registry, so a map must be registered before a helper service is
 * started for its name. The savingFilename and loadingFilename guards stop a second request for a
 * file already in flight. The activeDownloads counter and pendingDownloads set decide when
 * foreground mode ends, and the lastChangeTime and lastSaveTime stamps decide whether anything
 * needs saving. onCreate must run before any intent arrives, because it creates the broadcast
 * manager and registers the receivers.
 */
package com.miritix.arielsheney;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheSession query delegates to currentCache and falls back to false, an empty string or an
 * empty item when there is no current map, as there is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheSession {

    /**
     * Returns null for a null or empty name and before the first registerCache call, since the
     * registry is created lazily. Otherwise it returns whatever map is registered, or null if none
     * is. The registry is static, so any code in the process sees the same entries.
     */
    static public AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * The capacity argument passed to every AudioCacheMap constructed in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Records a cache file as missing in the service's private preferences under the key prefix
     * plus filename; for example "a.cache" becomes "notfound_a.cache". apply() writes
     * asynchronously. Nothing in this class clears the flag, so mergeCache will keep skipping that
     * name.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences options = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (options == null) {
            return;
        }
        SharedPreferences.Editor editor = options.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
        editor.apply();
    }

    /**
     * Reads the flag written by markNotFound and defaults to false, so an unknown or empty name
     * counts as present.
     */
    static private boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences options = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (options == null) {
            return false;
        }
        return options.getBoolean(NOT_FOUND_PREFIX + filename, false);
    }

    /**
     * ConcurrentHashMap accepts no null keys or values, which is why an empty name is ignored and
     * a null cache becomes a removal instead of a put. The map is created on first use.
     */
    static public void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Tells listeners that the file for uri already exists at path, so no download was started.
     * The event is delivered only inside this process through LocalBroadcastManager.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.arielsheney.extra.FROM_URI", uri);
        intent.putExtra("com.miritix.arielsheney.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a save or load of the named cache file was cancelled; both the saver and loader
     * receivers use it.
     */
    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.arielsheney.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished file deletion. It is used both by the deleteDownload callback and by the
     * map's own delete listener.
     */
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.arielsheney.extra.FROM_URI", uri);
        intent.putExtra("com.miritix.arielsheney.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a completed download with the source uri and the local path it was written to.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.arielsheney.extra.FROM_URI", uri);
        intent.putExtra("com.miritix.arielsheney.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no uri or message is known, such as after
     * a failed save or load.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.arielsheney.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error carrying the uri in the FILE extra plus a readable message, for failed deletions and
     * downloader errors that include text.
     */
    void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.miritix.arielsheney.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a cache file finished loading, including after a merge.
     */
    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.arielsheney.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to read another cache file with the merge-and-delete flag set. The
     * LOADED branch of AudioCacheLoaderReceiver then folds the current items into that map, adopts
     * it under the current name and deletes the old file. Names already marked missing, and the
     * current cache's own name, are skipped, so a file is not merged into itself.
     */
    public void mergeCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (isNotFound(this, filename)) {
            return;
        }
        if (filename.equals(currentCacheName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra("com.miritix.arielsheney.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Silently does nothing when no map is open.
     */
    public void setAudioId(String filename, int audioId) {
        if (currentCache != null) {
            currentCache.setAudioId(filename, audioId);
        }
    }

    /**
     * Returns true when a download is already pending, when the file is already cached, or when a
     * new request was handed to FileDownloader. It returns false when there is no map, the uri is
     * empty or the device is offline. Repeating download("u") while "u" is still pending returns
     * true at once without a second request.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        // The base notification with empty text; it is shown only if a download is actually
        // started below.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (currentCache == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }
        // A uri marked downloaded counts as cached only if its file still exists. If the record
        // says downloaded but the file is gone, execution falls through and fetches the file
        // again.
        if (!overwrite && currentCache.isDownloaded(uri)) {
            String path = currentCache.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setState(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        if (!NetworkState.isConnected()) {
            return false;
        }
        // Marks the item queued before the request goes out, so a cancelDownload issued right away
        // finds a cancellable state.
        currentCache.setState(uri, CacheItem.CacheState.QUEUED);
        File directoryFile = new File(currentCache.getDirectory());
        // The cache directory may not exist yet; mkdirs() creates any missing parents and simply
        // returns false when the directory already exists.
        directoryFile.mkdirs();
        // A new path is created and stored before the intent is built, and the intent reads it
        // back from the map so both agree on the same location.
        String path = currentCache.createPath(uri);
        currentCache.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.miritix.arielsheney.extra.FROM_URI", uri);
        intent.putExtra("com.miritix.arielsheney.extra.TO_PATH", currentCache.getPath(uri));
        intent.putExtra("com.miritix.arielsheney.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.miritix.arielsheney.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.miritix.arielsheney.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        // The timestamp and cache filename let the downloader's broadcasts be matched to the cache
        // that requested them; FileDownloaderReceiver compares that filename with
        // currentCacheName.
        intent.putExtra("com.miritix.arielsheney.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.miritix.arielsheney.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.miritix.arielsheney.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimetypes = new ArrayList<>();
        unacceptableMimetypes.add("text/html");
        intent.putStringArrayListExtra("com.miritix.arielsheney.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
        // Going foreground raises activeDownloads by one; the finish handlers in the receivers
        // lower it, and foreground mode ends when it reaches zero.
        startForegroundNotification(notification);
        startService(intent);
        // The uri is recorded as pending last, after the request has been dispatched;
        // isPendingDownload uses this set for the early return above.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Empty string when no map is open.
     */
    public String getDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * With the same name already open, nothing happens. If the current map has a name, it is saved
     * and the new one is opened without merging. If the current map is unnamed, the new one is
     * opened with a merge, so items added before any name was chosen carry over. For example, a
     * fresh service runs openCache("a") as switchCache("a", true), and a later openCache("b")
     * saves "a" and runs switchCache("b", false).
     */
    public void openCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentCacheName)) {
                    return;
                }
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    saveCurrentCache();
                    switchCache(filename, false);
                } else {
                    switchCache(filename, true);
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * The set is created on first use and set back to null by the receivers when it empties.
     * Adding a uri that is already present changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Plain download request: keeps an existing file, no autoplay, no callback intent.
     */
    public boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only items in the QUEUED or DOWNLOADING state can be cancelled; any other state returns
     * without sending anything. The state change to CANCELLED and the counter update happen later,
     * when FileDownloaderReceiver receives the downloader's CANCELLED broadcast.
     */
    public void cancelDownload(String uri) {
        if (currentCache == null) {
            return;
        }
        if (uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = currentCache.getState(uri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.miritix.arielsheney.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.miritix.arielsheney.extra.FROM_URI", uri);
        intent.putExtra("com.miritix.arielsheney.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.miritix.arielsheney.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        startService(intent);
    }

    /**
     * Returns false when there is no map, the uri is empty or the item is not marked downloaded.
     * Otherwise it returns true before an existing file is actually removed, so true means the
     * deletion was accepted, not finished. An empty stored path returns true and leaves the item
     * untouched.
     */
    public boolean deleteDownload(String uri) {
        if (currentCache == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }
        if (!currentCache.isDownloaded(uri)) {
            return false;
        }
        String path = currentCache.getPath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // The deletion runs through FileDeleteTask.execute. Only on success does the callback
            // clear the downloaded flag, reset the state to READY and broadcast the deletion. On
            // failure the item stays marked downloaded and an error message naming the path is
            // broadcast.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (success) {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setState(uri, CacheItem.CacheState.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            // The file is already gone, so only the record is reset. No DELETED broadcast is sent
            // on this path.
            currentCache.setDownloaded(uri, false);
            currentCache.setState(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is open, so callers can use the
     * result without a null check.
     */
    public CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        } else {
            return false;
        }
    }

    public boolean isDownloaded(String uri) {
        if (currentCache != null)
            return currentCache.isDownloaded(uri);
        else
            return false;
    }

    public String getPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        } else {
            return "";
        }
    }

    public String getFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getFileName(uri);
        } else {
            return "";
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name whose save is still in flight; the saver
     * receiver clears savingFilename when that save ends. The map is registered first because the
     * intent carries only the filename, so the map has to be reachable through getCache under that
     * same name. ContextCompat starts a foreground service on API 26 and later and a plain service
     * before that.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the current map under the given name, whatever name the map was opened with.
     */
    private void saveCacheNamed(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * Makes sure the registry entry for the current name points at the live map before the save is
     * requested.
     */
    private void saveCurrentCache() {
        registerCache(currentCacheName, currentCache);
        saveCacheNamed(currentCacheName);
    }

    /**
     * Writes the current cache only if a status change or load has been stamped after the last
     * successful save; an unnamed cache is dropped by saveCache's empty-name check.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            saveCacheNamed(currentCacheName);
        }
    }

    public void setState(String uri, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setState(uri, state);
    }

    /**
     * Ignores null or empty names and a file already being loaded; loadingFilename is cleared by
     * the loader receiver. The loaded map is handled in AudioCacheLoaderReceiver. A pending
     * deferred load of the same name is cleared, because this request covers it.
     */
    void loadCache(String filename) {
        if (filename == null) {
            return;
        } else if (filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingCacheName)) {
            pendingCacheName = "";
        }
    }

    public void putItem(String uri, int audioId, CacheItem.CacheState defaultState) {
        if (currentCache != null)
            currentCache.putItem(uri, audioId, defaultState);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(uri, downloaded);
    }

    /**
     * Acts only on broadcasts for the file named in savingFilename; other saves finishing are
     * ignored. Every handled outcome (saved, cancelled or error) clears the guard so the next save
     * can start, then starts any load that was waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.arielsheney.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // From here hasChangedSinceSave stays false until a later status change or
                    // load stamps lastChangeTime again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
                return;
            }
            if ("com.miritix.arielsheney.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
                return;
            }
            if ("com.miritix.arielsheney.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadCache(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        }
    }
    /**
     * Name of the cache file whose save is in flight, or "" when none is; onCreate and onDestroy
     * reset it to "".
     */
    private String savingFilename;
    /**
     * Name of the cache file whose non-merge load is in flight, or "" when none is.
     */
    private String loadingFilename;
    /**
     * A cache name to load once the running save ends; "" means none.
     */
    private String pendingCacheName = "";
    /**
     * Name the current map is saved and loaded under; "" means the map has no name yet, as for the
     * default map created with the service.
     */
    private String currentCacheName = "";

    /**
     * If nothing is registered under the name, a fresh empty map is created, registered and loaded
     * asynchronously, and the current map stays empty until the LOADED broadcast calls this method
     * again. A registered map is adopted, with both listeners reattached, because it may have been
     * built elsewhere without them. With saveOldCache set and a different map found, the old map's
     * items are merged into it before the switch.
     */
    private void switchCache(String filename, boolean saveOldCache) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = cacheStatusListener;
            if (saveOldCache && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        currentCacheName = filename;
    }

    /**
     * Handles results from AudioCacheLoader. A broadcast with the merge-and-delete flag answers a
     * mergeCache request; one without it answers loadCache. Plain cancel, not-found and error
     * results count only when they match loadingFilename, and a plain LOADED counts only when it
     * matches currentCacheName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.miritix.arielsheney.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.arielsheney.extra.MERGE_AND_DELETE", false);
                // Merge result: the loaded map takes in the current items, becomes the current map
                // and is registered under the current name. Its source file is then deleted and
                // marked missing, and its old registry entry is dropped. For example, with "a"
                // open, mergeCache("old") leads here: "old" plus "a" items are kept under "a", and
                // the file for "old" is removed.
                if (mergeAndDelete) {
                    boolean doBroadcastLoaded = false;
                    if (filename.length() > 0 && !filename.equals(currentCacheName)) {
                        AudioCacheMap mergeCache = getCache(filename);
                        if (mergeCache != null) {
                            mergeCache.deleteListener = cacheDeleteListener;
                            mergeCache.statusListener = cacheStatusListener;
                            if (mergeCache != currentCache && currentCache != null) {
                                mergeCache.merge(currentCache);
                            }
                            currentCache = mergeCache;
                            // The map now lives under the current name, so the next save writes
                            // the merged contents to the current file.
                            AudioCacheService.registerCache(currentCacheName, currentCache);
                            // the merged cache file is no longer needed
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {

                                    }
                                }).execute(path);
                            }
                            // Marking the file missing stops mergeCache from requesting it again
                            // after the delete.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                            doBroadcastLoaded = true;
                        }
                    }
                    if (doBroadcastLoaded) {
                        // Stamping a change makes the next saveIfChanged write the merged cache
                        // even though no item status changed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // A load result for a cache the user has since switched away from is ignored. For
                // the current one, switchCache runs again with merge so items added while loading
                // carry into the loaded map.
                if (filename.equals(currentCacheName)) {
                    switchCache(filename, true);
                    if (filename.equals(pendingCacheName)) {
                        pendingCacheName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.miritix.arielsheney.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.miritix.arielsheney.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.arielsheney.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded, so mergeCache will skip it from now on;
                // no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // For a plain load, a missing file leaves the empty map created by switchCache in
                // place and reports a generic error.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.miritix.arielsheney.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.miritix.arielsheney.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without marking the file missing, so a later mergeCache
                // call will try the same file again.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
     * download belongs to a cache file other than the current one. A uri is counted down here only
     * if it is still in pendingDownloads. FileDownloaderReceiver removes it first when the current
     * map has that uri, so each such download lowers activeDownloads once, in whichever receiver
     * removes it from the set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.arielsheney.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.miritix.arielsheney.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.miritix.arielsheney.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired if the original request asked for it; a
                // CanceledException means its creator has cancelled it, and it is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.arielsheney.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    // The counter is clamped at zero so a stray finish event cannot drive it
                    // negative. For example, two downloads give 2; the first finish leaves 1 and
                    // the notification stays, while the second reaches 0, saves any changes and
                    // leaves foreground mode, removing the notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Listeners hear about the download even when it was not tracked as pending.
                    broadcastDownloaded(uri, path);
                }
                return;
            }
            // A cancelled or failed update only releases the pending entry and the counter; no
            // broadcast is sent from these two branches.
            if ("com.miritix.arielsheney.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.miritix.arielsheney.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. isCurrent is true when the broadcast's
     * cache filename equals currentCacheName. For another cache's download, the event still
     * updates the current map when that map holds the uri, and a completed one is also forwarded
     * to AudioCacheUpdater so its own file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.miritix.arielsheney.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentCacheName));
            if ("com.miritix.arielsheney.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // Events for unknown uris from other caches are ignored.
                if (!isCurrent && !currentCache.hasItem(uri)) {
                    return;
                }
                String path = intent.getStringExtra("com.miritix.arielsheney.extra.TO_PATH");
                currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                // The uri is tracked as pending here too, so a download this instance did not
                // request through download() is still counted down when it finishes.
                addPendingDownload(uri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.miritix.arielsheney.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.miritix.arielsheney.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.miritix.arielsheney.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // Finish handling runs for the current cache, or for another cache whose uri also
                // appears in the current map.
                if (isCurrent || currentCache.hasItem(uri)) {
                    String path = intent.getStringExtra("com.miritix.arielsheney.extra.TO_PATH");
                    currentCache.setDownloaded(uri, true);
                    currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.miritix.arielsheney.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.arielsheney.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Whether this download counts against activeDownloads must be read before the
                    // uri is removed from the set, because removal makes isPendingDownload false.
                    // Downloads for the current cache always count.
                    boolean countedPending = isCurrent || isPendingDownload(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, path);
                    if (countedPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the block above did, so another cache's file is updated even
                // when the current map has no entry for the uri.
                if (!isCurrent) {
                    // the download belongs to another cache file, so update that file
                    String path = intent.getStringExtra("com.miritix.arielsheney.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                        Intent updateIntent = new Intent("com.miritix.arielsheney.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            Bundle bundle = intent.getExtras();
                            // The original extras are copied first and the explicit ones after, so
                            // the cache filename, key and path take precedence over any same-named
                            // keys.
                            updateIntent.putExtras(bundle);
                        }
                        updateIntent.putExtra("com.miritix.arielsheney.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.miritix.arielsheney.extra.KEY", uri);
                        updateIntent.putExtra("com.miritix.arielsheney.extra.PATH", path);
                        // AudioCacheUpdater's SAVED, CANCELLED or ERROR broadcast comes back to
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
                return;
            }
            if ("com.miritix.arielsheney.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !currentCache.hasItem(uri)) {
                    return;
                }
                // Missing byte counts default to 0.
                long bytes = intent.getLongExtra("com.miritix.arielsheney.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.miritix.arielsheney.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.miritix.arielsheney.extra.TO_PATH");
                // Shows only the last path segment. A '/' separator is tried first, then '\\'. For
                // example, "/data/audio/song.mp3" shows "song.mp3", a path with no separator is
                // shown whole, and a null path shows "".
                String file = "";
                if (path != null) {
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0)
                        file = path.substring(pos + 1);
                    else
                        file = path;
                }
                // The byte counts are cast to int for the progress bar, and the notification is
                // posted with the same id as the foreground notification so it replaces it in
                // place.
                Notification notification = getNotificationBuilder().setContentText(file).setProgress((int) total, (int) bytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.miritix.arielsheney.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !currentCache.hasItem(uri)) {
                    return;
                }
                // A cancelled download is counted down the same way as a finished one; there is no
                // CANCELLED rebroadcast from this receiver.
                currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
                boolean countedPending = isCurrent || isPendingDownload(uri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if (countedPending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.miritix.arielsheney.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.miritix.arielsheney.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !currentCache.hasItem(uri)) {
                    return;
                }
                currentCache.setState(uri, CacheItem.CacheState.ERROR);
                // A non-empty message from the downloader is passed along with the uri; otherwise
                // only the generic error is sent.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(uri, message);
                } else {
                    broadcastError();
                }
                boolean countedPending = isCurrent || isPendingDownload(uri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if (countedPending) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
    /**
     * Static, so entries outlive this service instance for as long as the process lives; created
     * on first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Foreground starts not yet matched by a finish event; it rises in startForegroundNotification
     * and falls, clamped at zero, in the receivers.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Uris with a download in flight; null rather than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Milliseconds of the last confirmed save; it stays 0 until the first SAVED broadcast for the
     * file being saved.
     */
    private long lastSaveTime;
    /**
     * Milliseconds of the last status change or load; it starts at 0 like lastSaveTime, so nothing
     * counts as changed until the first stamp.
     */
    private long lastChangeTime;
    /**
     * Strictly greater, so equal stamps, including both at 0, count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Null-safe for both the set and the uri.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Built once and reused, so later builds keep the title, icon and flags and only change what
     * each caller sets. On API 26 and later its channel id must match the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Optional outside listener; cacheStatusListener forwards every status change to it when it is
     * set.
     */
    private CacheSession.StatusListener statusListener;
    /**
     * Attached to every map this service creates or adopts, so deletions made by a map report back
     * through the same broadcasts as deleteDownload.
     */
    private AudioCacheMap.DeleteResultListener cacheDeleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * An unnamed default map exists from construction, so CacheSession calls work before any
     * openCache; onCreate attaches its status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

    /**
     * Each status change stamps lastChangeTime, which is what makes saveIfChanged write, then
     * broadcasts the state name with the uri and forwards to statusListener.
     */
    private CacheSession.StatusListener cacheStatusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATE_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miritix.arielsheney.extra.STATUS", state.name());
            intent.putExtra("com.miritix.arielsheney.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    };
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each call raises the counter, and repeated startForeground calls with the same id update one
     * notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters: NetworkState must be initialized before download() checks connectivity, and
     * the broadcast manager must exist before the receivers are registered or any broadcast helper
     * runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        AudioCacheMap.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notification channels exist only on API 26+
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(AUDIO_DOWNLOAD_CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map so the status listener is never attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only when absent, with a filter that includes
        // CATEGORY_DEFAULT to match the category the helper services' intents carry. The in-flight
        // guards are reset to "" alongside their receivers.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.arielsheney.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.miritix.arielsheney.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.miritix.arielsheney.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.miritix.arielsheney.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.arielsheney.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.arielsheney.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.miritix.arielsheney.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.arielsheney.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.arielsheney.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.miritix.arielsheney.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.miritix.arielsheney.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.arielsheney.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.arielsheney.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.miritix.arielsheney.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.arielsheney.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so late broadcasts cannot reach the map being torn down.
     * savingFilename is cleared before saveIfChanged, so its guard cannot block this final save.
     * The map stays in the registry for the saver to read. After currentCache is set to null, the
     * CacheSession getters return their fallbacks.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by intent action. START and SET_ITEM do nothing here, and an unknown action falls
     * through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // A save or load without a filename falls back to the current cache name; with no
                // current name the empty name makes the save or load a no-op.
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless something was stamped after the
            // last save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveCacheNamed(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra("com.miritix.arielsheney.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.miritix.arielsheney.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.miritix.arielsheney.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.arielsheney.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra("com.miritix.arielsheney.extra.FROM_URI");
            deleteDownload(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered with
     * it in this process see them. The ACTION_ constants below are the start actions
     * onStartCommand handles.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.miritix.arielsheney.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_DELETED = "com.miritix.arielsheney.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_DOWNLOADED = "com.miritix.arielsheney.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DOWNLOADING = "com.miritix.arielsheney.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_ERROR = "com.miritix.arielsheney.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_SAVED = "com.miritix.arielsheney.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_STATE_CHANGE = "com.miritix.arielsheney.AudioCache.broadcast.STATUS_CHANGE";

    public static final String ACTION_DELETE = "com.miritix.arielsheney.AudioCache.action.DELETE";

    public static final String ACTION_DOWNLOAD = "com.miritix.arielsheney.AudioCache.action.DOWNLOAD";

    public static final String ACTION_LOAD_CACHE = "com.miritix.arielsheney.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SAVE_CACHE = "com.miritix.arielsheney.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_SET_ITEM = "com.miritix.arielsheney.AudioCache.action.SET_ITEM";

    public static final String ACTION_START = "com.miritix.arielsheney.AudioCache.action.START";

    /**
     * Channel id shared by the notification builder and the channel created in onCreate.
     */
    public static final String AUDIO_DOWNLOAD_CHANNEL_ID = "audio_cache";

    public static final String EXTRA_ERROR_MESSAGE = "com.miritix.arielsheney.extra.ERROR_MESSAGE";

    public static final String EXTRA_FILENAME = "com.miritix.arielsheney.extra.FILENAME";

    public static final String EXTRA_ONLY_IF_CHANGED = "com.miritix.arielsheney.extra.ONLY_IF_CHANGED";

    /**
     * Preference key prefix for cache files known to be missing; the filename is appended as is.
     */
    public static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Also used as the name of the preferences file that holds the missing-file flags.
     */
    private static final String TAG = "AudioCacheService";
}
