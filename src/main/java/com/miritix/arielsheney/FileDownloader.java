package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;

/** Started by AudioCacheService. */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
