package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;

/** Started by AudioCacheService. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
