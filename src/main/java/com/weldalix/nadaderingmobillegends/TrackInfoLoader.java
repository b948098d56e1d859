/*
 * Reads a track's title, artist, album and year without blocking the main thread. doInBackground
 * builds a MediaMetadataRetriever, has the subclass point it at its source through setSource,
 * reads the tags and always releases it. onPostExecute then passes the TrackInfo, or null if any
 * RuntimeException occurred, to the listener on the main thread.
 */
package com.weldalix.nadaderingmobillegends;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Looks up a track's info off the main thread.
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R>
{
    // Read the tags that the retriever was set up for.
    private static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        // orEmpty turns each missing tag into "", so a file with no tags still gives a TrackInfo,
        // only with empty strings.
        info.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    private static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            // The catch exists only because release is declared to throw IOException; a failed
            // release leaves the result unchanged.
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing more to do with it
        }
    }

    // Reads a track's tags from the source that setSource hands the retriever.
    abstract static class TagLoader<P> extends TrackInfoLoader<P, TrackInfo>
    {
        private final TrackInfoListener listener;

        TagLoader(TrackInfoListener listener)
        {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source);

        @Override
        protected TrackInfo doInBackground(P... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // Only the first parameter is read. Calling with no parameters throws
                // ArrayIndexOutOfBoundsException, which the catch turns into null.
                setSource(retriever, sources[0]);
                return readTags(retriever);
            }
            catch (RuntimeException e)
            {
                // Returning null tells the listener that the tags could not be read.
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
            // This runs on the main thread, so the listener can update views directly.
            listener.onTrackInfo(trackInfo);
        }
    }

    private static String orEmpty(String value)
    {
        return value != null ? value : "";
    }
}
