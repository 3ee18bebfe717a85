package com.mivorio.dev872461.app1019666;

/**
 * Holder of the listener type the track-info helper classes implement.
 */
public final class TrackInfoFetcher
{
    /**
     * Receives a stream's status, or a status code for a uri (-1 and -3: a bad 7.html).
     */
    public interface ResultListener
    {
        /**
         * A result with no information is TrackInfo2.empty(), tested by identity.
         */
        void onResult(TrackInfo2 info);

        void onStatus(String uri, int status);
    }
}
