package com.miritix.arielsheney;

/** Looks up track info. */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.OnTrackInfoReceivedListener listener;

    public ShoutcastInfoTask(TrackInfoTask.OnTrackInfoReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
