package com.mivorio.dev872461.app1019666;

/**
 * Status of a Shoutcast-style live stream, as read from its 7.html page.
 */
public class TrackInfo2
{
    /**
     * Callers test for this instance by identity; another all-zero instance does not count as
     * empty.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    /** 0 = offline. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Arguments in the field order of the 7.html body.
     */
    public TrackInfo2(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no information" instance; callers compare against it by identity.
     */
    public static TrackInfo2 empty()
    {
        return EMPTY;
    }

    /**
     * The title of the song playing now, "" when unknown.
     */
    public String getSongTitle()
    {
        // The constructor accepts a null title.
        return songTitle != null ? songTitle : "";
    }
}
