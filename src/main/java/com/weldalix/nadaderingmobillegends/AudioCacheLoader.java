/*
 * Reads a saved cache map from app-private storage on the IntentService worker thread and
 * registers it with AudioCacheService under its file name. It then sends a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the file name and the
 * MERGE_AND_DELETE flag from the request, so the receiver can match it to that request.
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

// Reads a saved cache map and hands it to AudioCacheService through its static maps.
public class AudioCacheLoader extends IntentService
{
    /**
     * Shared prefix for the extras of the loader, saver and updater; each key name is appended to
     * it.
     */
    static final String EXTRA = "com.weldalix.nadaderingmobillegends.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String file = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        File source = getFileStreamPath(file);
        if (!source.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)));
                try
                {
                    // The map is registered only after it parses fully. An unknown state name
                    // makes read throw IllegalArgumentException, which is caught below and
                    // reported as ERROR.
                    AudioCacheService.putCacheMap(file, AudioCacheMap.read(in));
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException | IllegalArgumentException e)
            {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", file);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
