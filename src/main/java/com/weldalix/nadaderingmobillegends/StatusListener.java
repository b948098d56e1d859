package com.weldalix.nadaderingmobillegends;

// Told when the cache state of a track changes.
interface StatusListener
{
    void onStatusChanged(String file, CacheItem.CacheState state);
}
