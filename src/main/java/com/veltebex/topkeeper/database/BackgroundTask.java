package com.veltebex.topkeeper.database;

import android.os.AsyncTask;

/**
 * Runs doInBackground() on a worker thread and hands its result to onPostExecute on the main
 * thread.
 */
public abstract class BackgroundTask<T> extends AsyncTask<Object, Void, T> {

    protected abstract T doInBackground();

    @Override
    protected final T doInBackground(Object... params) {
        return doInBackground();
    }
}
