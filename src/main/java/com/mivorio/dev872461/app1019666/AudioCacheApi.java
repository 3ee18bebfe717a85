package com.mivorio.dev872461.app1019666;

/**
 * Marks the cache service's client interface. It declares nothing.
 */
public interface AudioCacheApi
{
}
