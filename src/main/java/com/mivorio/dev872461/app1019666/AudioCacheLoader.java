package com.mivorio.dev872461.app1019666;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a new {@link AudioCacheMap} on a worker thread,
 * registers it with {@link AudioCacheService#registerCacheMap} and then broadcasts LOADED;
 * otherwise FILE_NOT_FOUND, CANCELLED (no FILENAME) or ERROR. Each broadcast carries FILENAME and
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA_FILENAME = "com.mivorio.dev872461.app1019666.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev872461.app1019666.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // An empty name is treated like a missing one, and the broadcast then carries that null or
        // empty name.
        if (fileName == null || fileName.length() == 0)
        {
            result = BROADCAST_CANCELLED;
        }
        else
        {
            try
            {
                // openFileInput throws FileNotFoundException when no such private file exists,
                // which gives FILE_NOT_FOUND.
                AudioCacheMap cacheMap = read(this, fileName);
                // Registered before LOADED goes out: the cache service picks the map up by name.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = BROADCAST_LOADED;
            }
            catch (FileNotFoundException e)
            {
                result = BROADCAST_FILE_NOT_FOUND;
            }
            catch (IOException | IllegalArgumentException e)
            {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The MERGE_AND_DELETE flag is only echoed back, and it is false when absent. The receiver
        // decides what it means.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads a file written by {@link AudioCacheSaver#write} into a new map without listeners.
     * Throws FileNotFoundException when the file is absent, IllegalArgumentException for an
     * unknown state name.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        // The new map has no statusListener, so the setState calls below report nothing.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            // This layout must match AudioCacheSaver.write field for field. A negative count reads
            // no entries.
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                String key = in.readUTF();
                boolean cached = in.readBoolean();
                String itemFileName = in.readUTF();
                CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
                int position = in.readInt();
                // A key that appears twice in the file takes the later record's values.
                cacheMap.setCached(key, cached);
                cacheMap.setFileName(key, itemFileName);
                cacheMap.setPositionAndState(key, position, state);
            }
        }
        finally
        {
            // Closing the DataInputStream also closes the buffered stream and the file under it.
            in.close();
        }
        return cacheMap;
    }
}
