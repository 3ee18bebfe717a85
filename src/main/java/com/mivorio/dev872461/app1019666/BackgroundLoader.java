package com.mivorio.dev872461.app1019666;

import android.os.AsyncTask;

/**
 * A background load whose result goes to a listener on the main thread; a cancelled load delivers
 * nothing.
 */
public abstract class BackgroundLoader<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Receives the result of a load.
     */
    public interface Listener<R>
    {
        void onResult(R result);
    }

    private final Listener<? super R> listener;

    /**
     * The listener must not be null: onPostExecute calls it without a check, and a null result is
     * passed on as is.
     */
    protected BackgroundLoader(Listener<? super R> listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(R result)
    {
        // AsyncTask calls onCancelled instead of this after cancel(), so nothing is delivered then.
        listener.onResult(result);
    }
}
