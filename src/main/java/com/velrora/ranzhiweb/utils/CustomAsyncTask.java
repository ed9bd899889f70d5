/*
 * Adapts AsyncTask to two callbacks supplied at construction, so callers pass lambdas or anonymous
 * classes instead of subclassing. The background handler runs on a worker thread, and its return
 * value goes to the post-execute handler on the main thread. Both handlers are needed: a null one
 * throws when its step runs.
 */
package com.velrora.ranzhiweb.utils;

import android.os.AsyncTask;

/**
 * Runs its DoInBackgroundHandler off the main thread and hands the result to its
 * OnPostExecuteHandler on the main thread.
 */
public class CustomAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {
    public interface DoInBackgroundHandler<Params, Result> {
        Result doInBackground(Params... params);
    }

    public interface OnPostExecuteHandler<Result> {
        void onPostExecute(Result result);
    }

    private final DoInBackgroundHandler<Params, Result> doInBackgroundHandler;
    private final OnPostExecuteHandler<Result> onPostExecuteHandler;

    public CustomAsyncTask(DoInBackgroundHandler<Params, Result> doInBackgroundHandler,
                           OnPostExecuteHandler<Result> onPostExecuteHandler) {
        this.doInBackgroundHandler = doInBackgroundHandler;
        this.onPostExecuteHandler = onPostExecuteHandler;
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The varargs array given to execute is handed on unchanged.
        return doInBackgroundHandler.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Result result) {
        // AsyncTask calls onCancelled instead of this when the task was cancelled, so a cancelled
        // task never reaches the handler.
        onPostExecuteHandler.onPostExecute(result);
    }
}
