package com.weldalix.nadaderingmobillegends;

// The tags of a track file.
final class TrackInfo
{
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
}
