package com.miritix.arielsheney;

/** The download cache's entries. */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheSession.StatusListener statusListener;
    public DeleteResultListener deleteListener;

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setState(String uri, CacheItem.CacheState state) { }
    public CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.READY; }
    public boolean hasItem(String uri) { return false; }
    public CacheItem getItem(String uri) { return null; }
    public void putItem(String uri, int audioId, CacheItem.CacheState defaultState) { }
    public void setAudioId(String uri, int audioId) { }
    public boolean isDownloaded(String uri) { return false; }
    public void setDownloaded(String uri, boolean downloaded) { }
    public String getDirectory() { return ""; }
    public String createPath(String uri) { return ""; }
    public void setPath(String uri, String path) { }
    public String getPath(String uri) { return null; }
    public String getFileName(String uri) { return null; }
    public void merge(AudioCacheMap other) { }
}
