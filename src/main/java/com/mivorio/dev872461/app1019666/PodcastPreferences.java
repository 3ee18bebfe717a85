package com.mivorio.dev872461.app1019666;

import android.content.Context;

/**
 * Player preferences read by the screens.
 */
public class PodcastPreferences
{
    /** The player type the screens use; always {@link PlayerType#STREAM}. */
    public static PlayerType getPlayerType(Context context)
    {
        // The context is not read; every caller gets the same type.
        return PlayerType.STREAM;
    }
}
