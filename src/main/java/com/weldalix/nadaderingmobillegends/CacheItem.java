package com.weldalix.nadaderingmobillegends;

// One track of the audio cache: its file in the cache directory, and its download and play state.
public class CacheItem
{
    enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String url = "";
    String fileName = "";
    boolean downloaded;
    CacheState state = CacheState.NONE;
    // Playback position in milliseconds
    int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
