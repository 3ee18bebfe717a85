/*
 * Records a finished download in a cache map and saves it, off the main thread. onHandleIntent
 * takes the map registered under the given name from AudioCacheService, else reads the file with
 * AudioCacheLoader.read, else starts an empty map. It then updates the entry and writes it with
 * AudioCacheSaver.write, which runs one write at a time with the saver. A local broadcast reports
 * the outcome; path and autoplay extras go out only on success, so a listener can start playback
 * from them.
 */
package com.mivorio.dev872461.app1019666;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not current (SET_DOWNLOADED):
 * KEY becomes cached, DOWNLOADED, with the last segment of PATH as its file name, in the map of
 * AUDIO_CACHE_FILENAME (the registered one, or read from the file), and that file is saved.
 * Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED (KEY; an extra is missing) or
 * ERROR (KEY). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev872461.app1019666.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev872461.app1019666.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev872461.app1019666.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev872461.app1019666.extra.PATH";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev872461.app1019666.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT";

    /**
     * A different id from the saver's, so the two foreground jobs keep separate notifications.
     */
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action ends here with no broadcast, so a waiting listener hears nothing.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        // All three extras must be non-empty; a missing one reports CANCELLED rather than ERROR.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0)
        {
            result = BROADCAST_CANCELLED;
        }
        else
        {
            try
            {
                // A registered map is changed in place, so its other holders see the new entry as
                // well.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null)
                {
                    try
                    {
                        cacheMap = AudioCacheLoader.read(this, fileName);
                    }
                    catch (FileNotFoundException e)
                    {
                        // No file yet: a new map lets the first download of this cache still be
                        // saved.
                        cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cacheMap.setCached(key, true);
                // Only the last path segment is kept, since getPath joins it to the map's own
                // folder; ".../cache/audio/song-1.mp3" stores "song-1.mp3".
                cacheMap.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
                // State is set last, so a statusListener, if one is set, already finds the cached
                // flag and file name in place.
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cacheMap);
                result = BROADCAST_SAVED;
            }
            catch (IOException | IllegalArgumentException e)
            {
                // IllegalArgumentException comes from a state name in the file that CacheState
                // does not know.
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes out with every result so a listener can match the outcome to its download.
        broadcast.putExtra(EXTRA_KEY, key);
        if (BROADCAST_SAVED.equals(result))
        {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // Put only when present, so the broadcast holds no null autoplay intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
            {
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
