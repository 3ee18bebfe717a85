package com.mivorio.dev872461.app1019666;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener
{
    /** The entry for key (the audio uri) moved to status. */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
