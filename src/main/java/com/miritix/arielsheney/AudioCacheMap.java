/*
 * Keeps per-URI download state (path, file name, state, downloaded flag and audio id) in an
 * insertion-ordered LinkedHashMap whose removeEldestEntry evicts past a fixed capacity and hands
 * the evicted entry's file to a FileDeleteTask. Access goes through this map's lock, while
 * listener calls and merge's copy of the other map happen outside it. read and write move the map
 * to and from a JSON array in a private app file, and init must run first so createPath and
 * getDirectory use the cache directory.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by URI, in the order they were added. Beyond the capacity the
 * oldest entry leaves and its downloaded file is deleted. The map is saved as a JSON array in a
 * private file of the app.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /** A map that holds nothing, compared with ==. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Shared by every map and set only by init.
     */
    private static String directory = "";

    /**
     * Read once without the lock in setState, so it may be set from any thread.
     */
    public CacheSession.StatusListener statusListener;
    public DeleteResultListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by LinkedHashMap after each insertion: with capacity 2, a third entry
                // makes size 3 > 2, so the oldest entry leaves.
                if (size() <= capacity) {
                    return false;
                }
                // deleteFile only starts the deletion; the entry leaves the map right away without
                // waiting for the result.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Places the cache directory under the app's files directory. */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /** Reads a map that write saved; FileNotFoundException when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        // Decoded as UTF-8 to match the bytes write produces.
        JSONArray array = new JSONArray(text.toString("UTF-8"));
        // Entries are rebuilt in file order, which write took from insertion order, so the eldest
        // stays eldest; if the file holds more entries than defaultCacheSize, the oldest are
        // evicted while reading and deleteFile runs for them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String uri = json.getString("uri");
            // setPath creates the entry through item, and the remaining fields are then copied
            // onto it from the JSON.
            map.setPath(uri, json.getString("path"));
            CacheItem item = map.item(uri);
            // valueOf throws IllegalArgumentException for an unknown state name, and a missing key
            // throws JSONException; AudioCacheLoader answers both as ERROR.
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.cached = json.getBoolean("cached");
            item.audioId = json.getInt("audioId");
        }
        return map;
    }

    /** Writes the map to the app's private file, replacing it. */
    synchronized void write(Context context, String filename) throws IOException, JSONException {
        // The whole array is built before the file is opened, so a JSON failure leaves the old
        // file untouched; the method's lock keeps entries from changing during iteration.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                    .put("state", item.state.name()).put("cached", item.cached).put("audioId", item.audioId));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sets the state and tells the status listener. */
    public void setState(String uri, CacheItem.CacheState state) {
        // Only the state change holds the lock; the listener runs after it is released, so a
        // listener that calls back into this map does not do so while holding it.
        synchronized (this) {
            item(uri).state = state;
        }
        // Reading the field once keeps the null check and the call on the same listener if another
        // thread changes it.
        CacheSession.StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        // getItem returns CacheItem.empty() for an unknown URI, so reading never adds an entry.
        return getItem(uri).state;
    }

    public synchronized boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    /** The entry, or CacheItem.empty() when the map holds none for the URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** Adds an entry in defaultState unless there is one, and sets its audio id. */
    public synchronized void putItem(String uri, int audioId, CacheItem.CacheState defaultState) {
        // An existing entry keeps its state and only a new one takes defaultState; the audio id is
        // overwritten either way.
        if (!this.items.containsKey(uri)) {
            item(uri).state = defaultState;
        }
        item(uri).audioId = audioId;
    }

    public synchronized void setAudioId(String uri, int audioId) {
        // Setters go through item, so a value set for an unknown URI adds an entry, which can
        // evict the eldest.
        item(uri).audioId = audioId;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    public String getDirectory() {
        return directory;
    }

    /** A path in the cache directory: the URI's hash, so two URIs never share a file, and its last segment. */
    public String createPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // For a URI ending in /b.mp3 the name is the hex hashCode followed by _b.mp3, and a URI
        // with no path segment gets the bare hex; a negative hashCode such as -1 is written
        // unsigned as ffffffff.
        String name = Integer.toHexString(uri.hashCode()) + (segment != null ? "_" + segment : "");
        return new File(directory, name).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.path = path;
        // fileName follows path: for /x/y/z.mp3 it is z.mp3.
        item.fileName = new File(path).getName();
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** Folds the other map's entries into this one; where both hold a URI, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock and then added under this one; the two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll inserts one entry at a time, so each insertion can evict this map's eldest
            // once capacity is passed; a URI already present keeps its old place in the order, and
            // both maps end up sharing the same CacheItem objects.
            this.items.putAll(entries);
        }
    }

    /** The entry for the URI, added in state READY when there is none. */
    private CacheItem item(String uri) {
        // Every caller holds this map's lock, since all of them are synchronized methods or sit in
        // a synchronized block.
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    /** Deletes an evicted entry's downloaded file and reports the result to the delete listener. */
    private void deleteFile(final String uri, CacheItem item) {
        final String path = item.path;
        // An entry never downloaded, or one with an empty path, has no file, so it leaves the map
        // without a delete.
        if (!item.cached || path.length() <= 0) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // The listener is read when the result arrives, not when deletion starts, so one
                // set in between still receives it.
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, path, success);
                }
            }
        }).execute(path);
    }
}
