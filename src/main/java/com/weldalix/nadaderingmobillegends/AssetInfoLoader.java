/*
 * Reads tag data for a track packed in the app's assets, giving the retriever the descriptor's
 * start offset and length and closing the descriptor once reading ends.
 */
package com.weldalix.nadaderingmobillegends;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a track in the app's assets.
class AssetInfoLoader extends TrackInfoLoader.TagLoader<AssetFileDescriptor>
{
    AssetInfoLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset)
    {
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets)
    {
        try
        {
            return super.doInBackground(assets);
        }
        finally
        {
            // Closed in finally, so the descriptor is released whether the read succeeds or
            // throws; only the first descriptor is read and closed.
            try
            {
                assets[0].close();
            }
            catch (IOException e)
            {
                // Nothing more to do with it
            }
        }
    }
}
