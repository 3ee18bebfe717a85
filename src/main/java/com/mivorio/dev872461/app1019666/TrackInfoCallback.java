package com.mivorio.dev872461.app1019666;

/**
 * Receives the file tags of a track.
 */
public interface TrackInfoCallback
{
    /**
     * info may be null; TrackInfoDialogCallback then blanks the tag fields.
     */
    void onTrackInfo(TrackInfo info);
}
