/*
 * Runs each start request through a single worker thread, so downloads happen one at a time in the
 * order they arrive. onStartCommand, on the main thread, records the uri in requested before
 * queuing the job, and handles CANCEL at once by adding to cancelled. The worker reads both sets
 * while it runs. Both sets are only touched inside synchronized methods, so the two threads see
 * each other's marks. Every path ends with stopSelf(startId), and that call is always made from
 * the worker queue.
 */
package com.mivorio.dev872461.app1019666;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP for the cache service, one file at a time on a worker
 * thread. The file is written to TO_PATH + ".tmp" and renamed when complete. Progress and
 * results go out as local broadcasts, each echoing AUDIO_CACHE_FILENAME. The CANCEL action stops
 * a running or queued download of its FROM_URI. The service stops itself when idle.
 */
public class FileDownloader extends Service
{
    static final String ACTION_CANCEL = "com.mivorio.dev872461.app1019666.FileDownloader.action.CANCEL";

    /**
     * A copy broadcasts DOWNLOADING first, then PROGRESS any number of times, then DOWNLOADED,
     * CANCELLED or ERROR; a job cancelled while queued, or whose target already exists, skips
     * DOWNLOADING and PROGRESS.
     */
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev872461.app1019666.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.mivorio.dev872461.app1019666.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev872461.app1019666.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app1019666.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1019666.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.mivorio.dev872461.app1019666.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev872461.app1019666.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev872461.app1019666.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev872461.app1019666.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev872461.app1019666.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev872461.app1019666.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev872461.app1019666.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev872461.app1019666.extra.PROGRESS_BYTES";
    /**
     * TOTAL_BYTES is the Content-Length widened to long, and is -1 when the server does not send
     * one.
     */
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev872461.app1019666.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev872461.app1019666.extra.ERROR_MESSAGE";

    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Single-threaded, so queued jobs run strictly after each other and markCancelled can reach a
     * job that is waiting.
     */
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;

    /** Uris asked for whose job has not ended yet; guarded by this. */
    private final Set<String> requested = new HashSet<String>();
    /** Requested uris that were cancelled; checked before and during each copy; guarded by this. */
    private final Set<String> cancelled = new HashSet<String>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy()
    {
        // shutdownNow drops queued jobs, which then never run and send no broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Handled here, not behind the queue: the running or queued job sees the mark. A uri
            // this service is not working on is reported cancelled at once.
            if (!markCancelled(intent.getStringExtra(EXTRA_FROM_URI)))
            {
                sendResult(BROADCAST_CANCELLED, intent);
            }
            // Queued rather than called directly: if this cancel is the newest start, stopping now
            // would destroy the service, and with it the running job; behind the queue it runs
            // after earlier jobs finish.
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    stopSelf(startId);
                }
            });
        }
        else if (intent != null)
        {
            // Marked before queuing, so a CANCEL arriving while the job still waits finds it. The
            // set holds one entry per uri, so the first of two jobs for the same uri to finish
            // clears the request and any cancel mark for both.
            markRequested(intent.getStringExtra(EXTRA_FROM_URI));
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        download(intent);
                    }
                    finally
                    {
                        // Runs even when download throws, so marks never outlive their job.
                        markFinished(intent.getStringExtra(EXTRA_FROM_URI));
                        // Stops the service only when no later start is waiting.
                        stopSelf(startId);
                    }
                }
            });
        }
        else
        {
            stopSelf(startId);
        }
        // After the process is killed, the service is not restarted to finish pending downloads.
        return START_NOT_STICKY;
    }

    private synchronized void markRequested(String fromUri)
    {
        requested.add(fromUri);
    }

    /** Marks a requested uri cancelled; false if it is not requested. */
    private synchronized boolean markCancelled(String fromUri)
    {
        // Only requested uris get a mark, which keeps cancelled a subset of requested; a stray
        // cancel leaves nothing behind for a later request.
        if (requested.contains(fromUri))
        {
            cancelled.add(fromUri);
            return true;
        }
        return false;
    }

    private synchronized boolean isCancelled(String fromUri)
    {
        return cancelled.contains(fromUri);
    }

    private synchronized void markFinished(String fromUri)
    {
        requested.remove(fromUri);
        cancelled.remove(fromUri);
    }

    /** Runs one download request on the worker thread and broadcasts its result. */
    private void download(Intent request)
    {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // Checked before any network work, so a job cancelled while queued opens no connection.
        if (isCancelled(fromUri))
        {
            sendResult(BROADCAST_CANCELLED, request);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE an existing file counts as done, and DOWNLOADED goes out with no
        // DOWNLOADING before it.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists())
        {
            sendDownloaded(request);
            return;
        }
        sendResult(BROADCAST_DOWNLOADING, request);

        // For example, a TO_PATH of /c/a.mp3 is written as /c/a.mp3.tmp; the target path only ever
        // holds a complete file.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request. Statuses below 400 continue to the body; 400 and
            // up become ERROR with the status line, e.g. "HTTP 404 Not Found".
            int status = connection.getResponseCode();
            if (status >= 400)
            {
                sendError(request, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null)
            {
                // A case-insensitive prefix test: a refused "text/" rejects "Text/HTML;
                // charset=utf-8" because the lowercased type "text/html; charset=utf-8" starts
                // with "text/".
                String type = contentType.toLowerCase(Locale.US);
                for (String refused : unacceptable)
                {
                    if (type.startsWith(refused.toLowerCase(Locale.US)))
                    {
                        sendError(request, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting from 0 against uptime since boot means the first chunk is always reported,
            // since uptime is far past 250 ms.
            long lastReport = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Checked once per chunk of up to 8192 bytes; a read that blocks delays the
                    // cancel until it returns.
                    if (isCancelled(fromUri))
                    {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastReport = now;
                        sendProgress(request, progressBytes, totalBytes);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // The second check catches a cancel that arrived after the last read, so a cancelled
            // job never renames its file into place.
            if (stopped || isCancelled(fromUri))
            {
                temp.delete();
                sendResult(BROADCAST_CANCELLED, request);
                return;
            }
            // Sent outside the 250 ms throttle, so listeners always get the final byte count
            // before the result.
            sendProgress(request, progressBytes, totalBytes);
            // If the rename fails, the partial temp file is removed and the target keeps whatever
            // it held before.
            if (!temp.renameTo(target))
            {
                temp.delete();
                sendError(request, "Cannot rename " + temp + " to " + target);
                return;
            }
            sendDownloaded(request);
        }
        catch (IOException e)
        {
            // Covers failures in connecting, reading and writing; deleting a temp file that was
            // never created just returns false.
            temp.delete();
            sendError(request, e.toString());
        }
        finally
        {
            // Also runs on the early ERROR returns, so the connection is released on every path.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /** A broadcast with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of the request. */
    private Intent newBroadcast(String action, Intent request)
    {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches categories like any IntentFilter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        // Echoed from the request so a receiver can match the broadcast to its job; a missing
        // request extra is sent as null.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void sendResult(String action, Intent request)
    {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes)
    {
        Intent intent = newBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request)
    {
        Intent intent = newBroadcast(BROADCAST_DOWNLOADED, request);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay PendingIntent is passed on only with DOWNLOADED, and only when the request
        // carried one.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
        {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR, request);
        // The message is either the HTTP status line, the refused content type, the failed rename
        // paths or the IOException's toString().
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
