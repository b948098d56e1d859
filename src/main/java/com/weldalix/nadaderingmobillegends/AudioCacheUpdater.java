/*
 * Records a finished download in a cache map. It uses the map registered in AudioCacheService if
 * there is one; otherwise it reads the saved file, and failing that it starts an empty map. It
 * then sets the item's path, downloaded flag and DOWNLOADED state and writes the map back under
 * the same file name. It broadcasts SAVED or ERROR with all of the request's extras.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// Marks a download as done in a cache map that is not the current one, and saves that map.
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String file = intent.getStringExtra(AudioCacheLoader.EXTRA + "AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(AudioCacheLoader.EXTRA + "KEY");
        String path = intent.getStringExtra(AudioCacheLoader.EXTRA + "PATH");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            File source = getFileStreamPath(file);
            // A registered map takes precedence over the file, so the update reaches the live
            // object as well as the disk.
            if (map == null && source.exists())
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
                try
                {
                    map = AudioCacheMap.read(in);
                }
                finally
                {
                    in.close();
                }
            }
            if (map == null)
            {
                // With neither a registered map nor a file, the download is still recorded, in a
                // new map that holds only this URL.
                map = new AudioCacheMap(null);
            }
            map.setPath(url, path);
            map.setDownloaded(url, true);
            map.setState(url, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
        }
        catch (IOException | IllegalArgumentException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers get back the file name, the URL key and the
        // path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
