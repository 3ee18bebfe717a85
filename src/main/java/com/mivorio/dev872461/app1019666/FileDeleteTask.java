package com.mivorio.dev872461.app1019666;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    /** Told on the main thread whether the file was deleted. */
    public interface FileDeleteListener
    {
        void onResult(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; File.delete returns false, not an exception, for a missing
        // or undeletable file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The listener may be null; the result is then dropped.
        if (listener != null)
        {
            listener.onResult(success);
        }
    }
}
