/*
 * Gets a remote track's tags: TagInfoTask reads and reports them, and this subclass only points
 * the retriever at the URL.
 */
package com.miritix.arielsheney;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file by its URL. */
public class RemoteInfoTask extends TagInfoTask<String> {
    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
