package com.mivorio.dev872461.app1019666;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of an audio file; "" for a missing tag.
 */
public class TrackInfo
{
    /**
     * Defaults of "" let a failed read deliver a usable, empty TrackInfo.
     */
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo fromRetriever(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag; it is mapped to "" so callers need no null
        // checks.
        return value != null ? value : "";
    }
}
