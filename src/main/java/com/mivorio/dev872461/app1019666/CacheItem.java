package com.mivorio.dev872461.app1019666;

/**
 * One entry of an {@link AudioCacheMap}: whether the audio file is in the cache, its file name in
 * the cache directory, its download or playback state and its saved playback position.
 */
public class CacheItem
{
    /**
     * Download and playback states of a cache entry. The name travels in the STATUS extra of the
     * cache's STATUS_CHANGE broadcast.
     */
    public enum CacheState
    {
        /**
         * Only the name is broadcast, so renaming a constant changes what receivers match on.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Every caller of empty() gets this one instance; its fields are public, so writing to it
     * changes the item for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The audio file is present in the cache directory. */
    public boolean cached;

    /** The file name in the cache directory; "" when unset. */
    public String fileName = "";

    /** The download or playback state. */
    public CacheState state = CacheState.NONE;

    /** The saved playback position. */
    public int position;

    /** A shared item for unknown keys: not cached, NONE, "", 0. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
