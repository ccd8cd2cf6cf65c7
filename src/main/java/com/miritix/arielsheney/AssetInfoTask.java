package com.miritix.arielsheney;

/** Looks up track info. */
public class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
