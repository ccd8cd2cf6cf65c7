/*
 * An IntentService that writes one registered cache map back to its private file on a worker
 * thread and reports the outcome as a local broadcast whose action ends in SAVED or ERROR. Its
 * showForeground helper is used by AudioCacheUpdater too, so both services put up the same sync
 * notification under the same id.
 */
package com.miritix.arielsheney;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file and
 * answers SAVED or ERROR with FILENAME. Started with startForegroundService, so it shows a
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses this id through showForeground as well, so both services share one
     * notification id.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService in the foreground. */
    static void showForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, AudioCacheService.AUDIO_DOWNLOAD_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon, so it is
        // done here on the main thread before the intent is queued for onHandleIntent.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A file name with no registered map is answered as ERROR and its file is left unwritten.
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // answered as ERROR
            }
        }
        // Every extra of the request, not only FILENAME, is copied into the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.miritix.arielsheney.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
