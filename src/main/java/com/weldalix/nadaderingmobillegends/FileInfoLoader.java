package com.weldalix.nadaderingmobillegends;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a track file or URL.
class FileInfoLoader extends TrackInfoLoader<String, TrackInfo>
{
    private final TrackInfoListener listener;

    FileInfoLoader(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uris[0].startsWith("http"))
            {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
