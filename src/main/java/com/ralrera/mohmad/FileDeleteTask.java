/*
 * One-shot AsyncTask: the delete runs off the main thread and the callback gets the outcome on it.
 */
package com.ralrera.mohmad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute on a background thread, then tells the callback on the
 * main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback=callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; File.delete returns false when the file is missing or can't
        // be removed, so false covers both.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Called in every case, so callback must not be null.
        callback.onDeleted(success);
    }
}
