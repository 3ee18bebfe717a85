package com.mivorio.dev872461.app1019666;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to the
 * private file of that name, on a worker thread, and broadcasts SAVED, CANCELLED (no map is
 * registered) or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1019666.extra.FILENAME";

    static final String BROADCAST_SAVED = "com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.ERROR";

    /** The notification channel the cache service creates. */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * This id differs from the updater's (0x5a7f), so the two foreground notifications are kept
     * apart.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // IntentService then queues the intent; onHandleIntent runs on its worker thread, and the
        // service stops once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only a registered map is saved. With none registered, nothing is written and CANCELLED
        // goes out.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result;
        if (cacheMap == null)
        {
            result = BROADCAST_CANCELLED;
        }
        else
        {
            try
            {
                write(this, fileName, cacheMap);
                result = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed so receivers can tell which cache file the result belongs to.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the private file fileName: the entry count, then per entry the key, the
     * cached flag, the file name, the state name and the position. {@link AudioCacheLoader#read}
     * reads it back. Writes are done one at a time, as the saver and the updater may write the
     * same file.
     */
    static synchronized void write(Context context, String fileName, AudioCacheMap cacheMap)
            throws IOException
    {
        // The snapshot is taken under the map's lock and written after that lock is released, so
        // the map stays usable during the write.
        Map<String, CacheItem> items = cacheMap.snapshot();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                // The state is stored by name, so renaming a CacheState constant makes older files
                // fail in valueOf when read.
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The notification of the cache's short foreground jobs (saver and updater). Creates the
     * "audio_cache" channel on Android 8+ if the cache service has not yet.
     */
    static Notification buildNotification(Context context)
    {
        String channelName = context.getString(R.string.audio_manager_notification_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The check leaves an existing channel as it is.
            if (manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channelName,
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The channel id is passed on every version, and NotificationCompat ignores it below
        // Android 8.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(channelName)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
