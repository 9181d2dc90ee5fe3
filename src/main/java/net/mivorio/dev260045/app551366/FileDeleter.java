/*
 * One-shot AsyncTask whose background result goes straight to the optional callback; with a null
 * callback the deletion happens without any report.
 */
package net.mivorio.dev260045.app551366;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether they are
 * all gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            // The delete result is ignored; only existence afterwards counts, so a path that never
            // existed counts as gone.
            file.delete();
            // One remaining file makes the whole result false, but the later paths are still
            // tried; with no paths at all the result is true.
            gone &= !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onFinished(deleted);
        }
    }
}
