package com.miritix.arielsheney;

import android.os.AsyncTask;

/** Base of the tasks that look up a track's info for the info dialog. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /** Tag data of a file, reported on the main thread. */
    public interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /** A live stream's status page, reported on the main thread. */
    public interface OnTrackInfoReceivedListener {
        void onBadHtml(String path);

        void onCancel();

        void onGotShoutcastInfo(ShoutcastInfo info);
    }
}
