/*
 * Runs on an IntentService worker thread to record one finished download: it finds the map for the
 * given cache file, updates the entry for KEY and writes the whole map back to that file. When it
 * works on the registered in-memory map, the change is also seen by anyone holding that map and by
 * its status listener.
 */
package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that it belongs
 * to, when that file is not the current one: the registered map, else the file's, else a new one
 * is marked DOWNLOADED and written. Answers SAVED or ERROR echoing the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so it shows a notification.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification so this service is in the foreground before the worker
        // thread takes the intent.
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.miritix.arielsheney.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.miritix.arielsheney.extra.KEY");
        // result starts as SAVED and only the catch changes it.
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = readOrCreate(filename);
            }
            // The path and downloaded flag are set before setState tells the status listener, so a
            // listener that reads the entry sees them.
            map.setPath(uri, intent.getStringExtra("com.miritix.arielsheney.extra.PATH"));
            map.setDownloaded(uri, true);
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            // The file is rewritten even when the map is the registered one, keeping file and
            // memory in step.
            map.write(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.miritix.arielsheney.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /**
     * A missing file gives a fresh map, so the first download for a cache file creates that file;
     * other read failures reach onHandleIntent and are answered as ERROR.
     */
    private AudioCacheMap readOrCreate(String filename) throws IOException, JSONException {
        try {
            return AudioCacheMap.read(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }
}
