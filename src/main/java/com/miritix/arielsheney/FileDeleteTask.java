/*
 * Deletes one path on an AsyncTask worker and hands the outcome to the callback on the main
 * thread.
 */
package com.miritix.arielsheney;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** Succeeds when the file is gone afterwards. */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path given is used.
        File file = new File(paths[0]);
        // A file that was already missing counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onDeleted(success);
    }
}
