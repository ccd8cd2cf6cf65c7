/*
 * doInBackground fetches and parses the status page, and onPostExecute hands the outcome to the
 * listener: null goes to onBadHtml with the stream URI, and anything else goes to
 * onGotShoutcastInfo. Cancellation goes to onCancel instead.
 */
package com.miritix.arielsheney;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its host's status page: for http://host:port/anything it
 * fetches http://host:port/7.html.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.OnTrackInfoReceivedListener listener;
    /**
     * Kept from doInBackground so onPostExecute can name the stream in onBadHtml.
     */
    private String streamUri;

    public ShoutcastInfoTask(TrackInfoTask.OnTrackInfoReceivedListener listener) {
        this.listener = listener;
    }

    /** The status, null for a page that is no status page, or empty() for a host out of reach. */
    @Override
    protected Object doInBackground(String... params) {
        this.streamUri = params[0];
        try {
            // Resolving the absolute path "/7.html" against the stream URL keeps its scheme, host
            // and port and drops its path and query; a malformed URL throws an IOException and so
            // gives empty().
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(this.streamUri), "/7.html").openConnection();
            try {
                // Shoutcast hosts serve the status page to browsers, and the stream to players.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // A non-200 answer counts as a page that is no status page, reported as onBadHtml
                // rather than as an unreachable host.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        page.write(buffer, 0, n);
                    }
                }
                // The page is decoded as UTF-8 whatever charset the server declares.
                return ShoutcastInfo.fromStatusPage(page.toString("UTF-8"));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException ex) {
            // An unreachable host still reaches onGotShoutcastInfo, with the zero counters and
            // empty title of empty().
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            this.listener.onBadHtml(this.streamUri);
        }
        else {
            this.listener.onGotShoutcastInfo((ShoutcastInfo) result);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        this.listener.onCancel();
    }
}
