package com.miritix.arielsheney;

/** One entry of the download cache. */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName;
    public CacheState state = CacheState.READY;

    public static CacheItem empty() {
        return EMPTY;
    }
}
