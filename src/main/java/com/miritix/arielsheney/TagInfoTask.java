/*
 * Base for tasks that read a track's tags. A subclass only supplies setDataSource for its kind of
 * source; doInBackground pulls four tags, and onPostExecute passes them to the listener in the
 * order title, album, artist, year.
 */
package com.miritix.arielsheney;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's title, album, artist and year with MediaMetadataRetriever. A source that can't
 * be read reports no tags.
 */
abstract class TagInfoTask<P> extends TrackInfoTask<P> {
    private final TrackInfoTask.Listener listener;

    TagInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    protected Object doInBackground(P... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is read; any more are ignored.
            this.setDataSource(retriever, params[0]);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        }
        catch (IOException | RuntimeException ex) {
            // Any failure gives four nulls, so the listener sees the same shape as a track without
            // tags.
            return new String[4];
        }
        finally {
            try {
                // Released in finally so the retriever's native resources are freed on success and
                // on failure alike.
                retriever.release();
            }
            catch (IOException ignored) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        final String[] tags = (String[]) result;
        this.listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
