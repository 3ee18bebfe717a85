package com.mivorio.dev872461.app1019666;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL; delivers an empty TrackInfo when they cannot be
 * read.
 */
public class RemoteTask extends BackgroundLoader<String, TrackInfo>
{
    public RemoteTask(Listener<? super TrackInfo> listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only params[0] is read. Calling with no parameters throws a RuntimeException, which
            // also yields an empty TrackInfo.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.fromRetriever(retriever);
        }
        catch (RuntimeException e)
        {
            // Any failure to open or read gives all three tags as "".
            return new TrackInfo();
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing left to do
            }
        }
    }
}
