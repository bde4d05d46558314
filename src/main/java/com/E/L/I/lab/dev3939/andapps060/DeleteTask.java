package com.E.L.I.lab.dev3939.andapps060;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the UI thread and reports on the UI thread whether it is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public DeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False for no path or a null path; otherwise true only when File.delete removed the file.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null listener is allowed: the file is still deleted, but no one is told.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
