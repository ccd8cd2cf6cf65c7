package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;

/** Started by AudioCacheService. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
