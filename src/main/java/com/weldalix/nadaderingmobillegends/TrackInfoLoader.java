package com.weldalix.nadaderingmobillegends;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Looks up a track's info off the main thread.
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R>
{
    // Read the tags that the retriever was set up for.
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing more to do with it
        }
    }

    private static String orEmpty(String value)
    {
        return value != null ? value : "";
    }
}
