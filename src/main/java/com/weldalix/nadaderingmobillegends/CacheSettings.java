/*
 * Two process-wide audio cache switches, caching on and auto-download off by default, kept only in
 * memory and read through static getters.
 */
package com.weldalix.nadaderingmobillegends;

// The audio cache settings.
final class CacheSettings
{
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = false;

    private CacheSettings()
    {
    }

    static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    static boolean isAutoDownloadEnabled()
    {
        return autoDownloadEnabled;
    }
}
