/*
 * Declares only the per-URI callback of a cache's state changes.
 */
package com.miritix.arielsheney;

/** A cache that reports its entries' state changes. */
public interface CacheSession {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
