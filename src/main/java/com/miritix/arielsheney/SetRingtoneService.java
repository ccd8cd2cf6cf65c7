/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the extras,
 * setSound picks the public directory, copy writes the track there, and setSound then inserts the
 * MediaStore row and makes it the default for the type. Any failure, including a missing item,
 * ends in the single ERROR broadcast, and success sends RINGTONE_SET. Both go only through
 * LocalBroadcastManager, so only receivers registered with it in this process hear them.
 */
package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (a bundled asset under the
 * playlist's folder, or a remote file) into the public Ringtones, Notifications or Alarms
 * directory, records it in MediaStore as that kind of sound and makes it the default. Reports
 * RINGTONE_SET, or ERROR when a step fails, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.miritix.arielsheney.SetRingtoneService.";
    /** The AudioItem to set; not a live stream. */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The asset subfolder of the item's playlist; null or empty is the asset root. */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which matches none of the three RingtoneManager constants, so
        // directoryFor returns null and the result is ERROR.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        boolean set = false;
        try {
            set = item != null && setSound(item, folder, type);
        }
        catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set " + (item == null ? null : item.uri), e);
        }
        final Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // LocalBroadcastManager matches categories the way the system does, so a receiver's filter
        // must include CATEGORY_DEFAULT to get these intents.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** False when the type is none of the three or MediaStore takes no record. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory = directoryFor(type);
        if (directory == null) {
            return false;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored; if the directory can't be made, opening the output file
        // throws IOException and the result is ERROR.
        dir.mkdirs();
        // The copy takes the URI's last path segment as its name, so setting the same track again
        // overwrites the earlier copy.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final File file = new File(dir, name);
        copy(item, folder, file);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        // The MIME type is guessed from the name's extension only, not from the file's bytes.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true, since directoryFor has already rejected every
        // other type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        // A SecurityException from this call, for example without permission to write system
        // settings, falls into the RuntimeException catch and yields ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** Writes the bundled asset, or the remote file fetched over HTTP, to the file. */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        try {
            final InputStream in;
            if (item.isLocalAsset()) {
                in = getAssets().open(item.assetPath(folder));
            }
            else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Each timeout is 15 seconds; a host that never answers ends in a
                // SocketTimeoutException, which is an IOException, rather than a hang.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status but 200 throws before the output file is opened, so a failed request
                // leaves no file behind.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // Both streams close here even on failure; for HTTP, the connection itself is released
            // afterwards in the finally block.
            try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
