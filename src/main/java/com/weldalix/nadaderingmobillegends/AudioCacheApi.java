/*
 * Declares what the screens need from the audio cache, keyed by track URL: starting or requesting
 * downloads, deleting, looking up items, cache state, paths and progress, and marking an item
 * downloaded.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.PendingIntent;

// What the screens ask of the audio cache.
interface AudioCacheApi
{
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String url);

    boolean deleteItem(String url);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isCached(String url);

    String getPath(String url);

    void setItemState(String url, CacheItem.CacheState state);

    void setProgress(String url, int total);

    void setDownloaded(String url, boolean value);
}
