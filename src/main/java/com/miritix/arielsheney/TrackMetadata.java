/*
 * Holds three tag strings as package-private mutable fields with no behaviour.
 */
package com.miritix.arielsheney;

/** Declared for TrackMetadataListener's implementers; nothing constructs it. */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
