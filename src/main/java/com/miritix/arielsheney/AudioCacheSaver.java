package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;

/** Started by AudioCacheService. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
