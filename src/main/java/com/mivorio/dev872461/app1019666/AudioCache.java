package com.mivorio.dev872461.app1019666;

import android.os.Environment;

/**
 * Tells whether the audio cache, which lives on external storage, can download and delete files.
 */
public class AudioCache
{
    /** True while external storage is mounted read-write. */
    public static boolean isEnabled()
    {
        // Any other state, such as MEDIA_MOUNTED_READ_ONLY or removed, counts as disabled.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
