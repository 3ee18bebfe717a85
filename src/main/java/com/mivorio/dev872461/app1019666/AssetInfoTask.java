/*
 * Reads the tags of one bundled asset off the main thread, with the listener handed on to
 * BackgroundLoader. doInBackground points a MediaMetadataRetriever at the asset's byte range,
 * builds a TrackInfo from it, then frees both the retriever and the descriptor whatever happened.
 */
package com.mivorio.dev872461.app1019666;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; delivers an empty TrackInfo when they cannot be read.
 */
public class AssetInfoTask extends BackgroundLoader<AssetFileDescriptor, TrackInfo>
{
    public AssetInfoTask(Listener<? super TrackInfo> listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        // Only the first descriptor is used; an empty argument list throws before the try.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length are both needed: an asset descriptor can point into the shared APK
            // file, so only that slice is the track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.fromRetriever(retriever);
        }
        catch (RuntimeException e)
        {
            return new TrackInfo();
        }
        finally
        {
            // The task owns the descriptor once given it and closes it here, so the caller must
            // not use it afterwards.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing left to do
            }
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // nothing left to do
            }
        }
    }
}
