/*
 * Deletes files off the main thread with an AsyncTask and hands one combined result to the
 * callback, which onPostExecute runs on the main thread.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background, then tells the callback on the main thread whether
 * all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; with no paths at
            // all the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
