/*
 * Empty class nesting a Listener that gets either a parsed ShoutcastInfo or raw HTML with a code.
 */
package com.miritix.arielsheney;

/** Only its listener is declared: the classes that implement it are never constructed. */
class TrackPageParser {
    interface Listener {
        void onParsed(ShoutcastInfo page);

        void onError(String html, int code);
    }
}
