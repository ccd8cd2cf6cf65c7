/*
 * Describes the cache state of one file by URI; empty() always returns the same shared instance,
 * so a change to its fields shows in every lookup that receives it.
 */
package com.miritix.arielsheney;

/** One entry of the download cache. */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Shared by every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Whether the file is downloaded. */
    public boolean cached;
    /** The file's name in the cache directory; empty until a download is placed. */
    public String fileName = "";
    public CacheState state = CacheState.READY;
    /** The file's full path; empty until a download is placed. */
    String path = "";
    int audioId;

    /** The entry that stands for a URI the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
