/*
 * Points a MediaMetadataRetriever at a track; URIs beginning "http", https included, use the URL
 * overload with an empty header map, and others are taken as a local path.
 */
package com.weldalix.nadaderingmobillegends;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a track file or URL.
class FileInfoLoader extends TrackInfoLoader.TagLoader<String>
{
    FileInfoLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri)
    {
        if (uri.startsWith("http"))
        {
            retriever.setDataSource(uri, new HashMap<String, String>());
        }
        else
        {
            retriever.setDataSource(uri);
        }
    }
}
