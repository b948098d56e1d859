/*
 * Deletes the given paths on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.weldalix.nadaderingmobillegends;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and tells whether all went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface FileDeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // The &= tries every path even after a failure; any false, such as a missing file,
            // makes the result false, and no paths at all gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleted(success);
    }
}
