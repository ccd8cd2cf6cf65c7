/*
 * A single-method callback that receives a TrackMetadata once it has loaded.
 */
package com.miritix.arielsheney;

/** Declared for the classes that implement it; nothing constructs them. */
interface TrackMetadataListener {
    void onMetadataLoaded(TrackMetadata metadata);
}
