package com.weldalix.nadaderingmobillegends;

// Told the tags of a track, or null when they could not be read.
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
