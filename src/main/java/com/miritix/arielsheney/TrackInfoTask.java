/*
 * Declares the AsyncTask base for track info lookups: subclasses choose only the parameter type,
 * publish no progress and produce an untyped Object result. The two nested interfaces are the
 * callbacks for the two kinds of source, a file's tags and a live stream's status page.
 */
package com.miritix.arielsheney;

import android.os.AsyncTask;

/** Base of the tasks that look up a track's info for the info dialog. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /** Tag data of a file, reported on the main thread and never after a cancel. */
    public interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /** A live stream's status page, reported on the main thread. */
    public interface OnTrackInfoReceivedListener {
        /** The stream's host answered with a page that is no status page. */
        void onBadHtml(String path);

        void onCancel();

        /** The stream's status, or ShoutcastInfo.empty() when its host can't be reached. */
        void onGotShoutcastInfo(ShoutcastInfo info);
    }
}
