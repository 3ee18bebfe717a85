package com.mivorio.dev872461.app1019666;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat
{
    /**
     * "m:ss", or "h:mm:ss" from one hour up; a negative time gives "0:00".
     */
    public static String format(int ms)
    {
        if (ms < 0)
            return "0:00";
        // For example, 3725000 ms gives "1:02:05" and 65000 ms gives "1:05". Minutes are unpadded
        // below one hour. Locale.US keeps ASCII digits.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
