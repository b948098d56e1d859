/*
 * Writes the map that AudioCacheService has registered under the requested file name to an
 * app-private file of the same name. It then broadcasts SAVED or ERROR, with the file name.
 * AudioCacheUpdater also uses the static write.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Writes the cache map that AudioCacheService registered under a file name.
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    static void write(Context context, String file, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String file = intent.getStringExtra(AudioCacheLoader.EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "SAVED";
        try
        {
            // A file name with no registered map is turned into an IOException, so it ends in the
            // same ERROR broadcast as a failed write.
            if (map == null)
            {
                throw new IOException("No cache map for " + file);
            }
            write(this, file, map);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.weldalix.nadaderingmobillegends.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheLoader.EXTRA + "FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
