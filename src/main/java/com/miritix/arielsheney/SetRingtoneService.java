package com.miritix.arielsheney;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as the ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
