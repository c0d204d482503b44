/*
 * Deletes the file named by the first path passed to execute() on a background thread, then hands
 * the result of File.delete() to the callback on the main thread.
 */
package com.mivorio.prayer.of.the.muslims;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback mCallback;

    FileDeleteTask(DeleteCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback is allowed; the result is then dropped.
        if(mCallback != null) {
            mCallback.onResult(deleted);
        }
    }
}
