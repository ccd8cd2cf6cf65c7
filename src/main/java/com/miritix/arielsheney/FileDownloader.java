/*
 * Receives download and cancel intents; IntentService queues them and handles them one at a time
 * on a single worker thread. onStartCommand records cancel times on the main thread before a
 * cancel joins the queue, and the worker polls that map before starting and after every buffer
 * read. A download writes into a ".part" file, renames it onto the target only when complete, and
 * deletes the part file in every outcome. Each broadcast copies the request's extras, so receivers
 * can tell requests apart by FROM_URI and TIMESTAMP.
 */
package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, sending the ACCEPT_HEADER and
 * refusing answers typed as one of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING and PROGRESS,
 * then exactly one of DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); each broadcast carries
 * the request's extras, so AUTOPLAY and AUTOPLAY_INTENT are echoed. The CANCEL action cancels
 * the downloads of FROM_URI asked for up to its TIMESTAMP, whether queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.miritix.arielsheney.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.miritix.arielsheney.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.miritix.arielsheney.extra.TIMESTAMP";
    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** The TIMESTAMP of the last cancel request per URI, written on the main thread. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is recorded at once, since the worker would see it only after the download it cancels. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is checked here but still passed on to be queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same URI overwrites the earlier time; a missing TIMESTAMP
            // records 0.
            this.cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Its effect was recorded in onStartCommand; the queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra("com.miritix.arielsheney.extra.TO_PATH"));
        // The answer is written beside the file and takes its place only once complete.
        File part = new File(file.getPath() + ".part");
        // A request cancelled before it starts ends as CANCELLED without a DOWNLOADING broadcast.
        String result = "CANCELLED";
        String message = null;
        if (!isCancelled(intent)) {
            broadcast(new Intent("com.miritix.arielsheney.FileDownloader.broadcast.DOWNLOADING"), intent);
            try {
                if (fetch(intent, part)) {
                    // fetch returning false leaves the result CANCELLED and skips the rename.
                    if (!part.renameTo(file)) {
                        throw new IOException("Unable to write " + file);
                    }
                    result = "DOWNLOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
                message = e.getMessage();
            }
        }
        // Removes a partial or cancelled download; after a successful rename no part file remains.
        part.delete();
        Intent end = new Intent("com.miritix.arielsheney.FileDownloader.broadcast." + result);
        if (message != null) {
            end.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        }
        broadcast(end, intent);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // For example, a cancel stamped 100 stops requests stamped 100 or less, while one stamped
        // 101 proceeds; two missing stamps both read 0 and so cancel.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /** Copies the answer into the file; false when the download is cancelled on the way. */
    private boolean fetch(Intent request, File file) throws IOException {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", request.getStringExtra("com.miritix.arielsheney.extra.ACCEPT_HEADER"));
            // Any answer but 200 ends as ERROR with the code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra("com.miritix.arielsheney.extra.UNACCEPTABLE_MIME_TYPES");
            // For example, "Audio/MPEG; charset=x" is compared as "audio/mpeg", so the refused
            // types must be listed in lower case to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Refused " + type + " for " + uri);
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before writing, so cancelled data never reaches
                    // the part file.
                    if (isCancelled(request)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Sent once per buffer with the running byte count.
                    broadcast(new Intent("com.miritix.arielsheney.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.miritix.arielsheney.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.miritix.arielsheney.extra.TOTAL_BYTES", total), request);
                }
            }
            return true;
        } finally {
            // Runs on success, cancel and error alike.
            connection.disconnect();
        }
    }

    /** Sends the broadcast locally with CATEGORY_DEFAULT and the request's extras. */
    private void broadcast(Intent broadcast, Intent request) {
        // The request's extras are added on top of any the broadcast already carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
