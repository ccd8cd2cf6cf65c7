/*
 * An IntentService that, on its worker thread, loads one saved cache map by file name and makes it
 * available through AudioCacheService. The outcome goes back as a local broadcast whose action
 * ends in the result word, so a receiver can register for only the outcomes it wants.
 */
package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in FILENAME, registers the map under that name with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // registerCache is reached only when read returns, so a failed read leaves any earlier
            // registration as it was.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // putExtras(intent) copies every extra of the request into the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.miritix.arielsheney.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
