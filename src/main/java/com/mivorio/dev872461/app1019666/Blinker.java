package com.mivorio.dev872461.app1019666;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(), e.g. to blink a label.
 */
public class Blinker
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // Reposts itself after each run, so the gap is 500 ms plus the task's own time; a task
            // that throws ends the repeats.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task)
    {
        this.task = task;
    }

    /**
     * Starts the repeats; does nothing when already started.
     */
    public void start()
    {
        if (running)
            return;
        running = true;
        // The first run comes 500 ms after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * Stops the repeats.
     */
    public void stop()
    {
        running = false;
        // Drops the pending tick, so start() can begin a new series afterwards.
        handler.removeCallbacks(tick);
    }
}
