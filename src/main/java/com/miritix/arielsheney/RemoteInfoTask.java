package com.miritix.arielsheney;

/** Looks up track info. */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackInfoTask.Listener listener;

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
