package com.mivorio.dev872461.app1019666;

/**
 * The cache settings the screens read without a Context.
 */
public class CacheSettings
{
    /** Whether the cache can be used at all. */
    public static boolean isCacheEnabled()
    {
        return AudioCache.isEnabled();
    }

    /** Whether entries left QUEUED are requested again. */
    public static boolean isAutoDownload()
    {
        // Always true; nothing here turns automatic requests off.
        return true;
    }
}
