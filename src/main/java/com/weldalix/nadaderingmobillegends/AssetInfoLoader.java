package com.weldalix.nadaderingmobillegends;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of a track in the app's assets.
class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            release(retriever);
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

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
