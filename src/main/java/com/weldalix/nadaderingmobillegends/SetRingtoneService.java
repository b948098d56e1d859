/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its asset
 * folder and the ringtone type from the extras, then picks the public directory and the MediaStore
 * flags for that type. On Q and later the MediaStore row is inserted first and the bytes are
 * written through its URI; on earlier versions the file is written into the public folder first
 * and then inserted by path. The resulting content URI becomes the system default for the type,
 * and the outcome goes out as a local broadcast: RINGTONE_SET with the URI, or ERROR, each
 * carrying the type.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm: copies it to the shared
 * folder for its type, adds it to the MediaStore with that type's flag, and makes it the default.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and action name is built from this prefix, so senders and receivers must use
     * the same string.
     */
    private static final String PREFIX = "com.weldalix.nadaderingmobillegends.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request with no type extra is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try
        {
            // Any type other than alarm or notification, including ringtone, lands in the
            // ringtones directory.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    Environment.DIRECTORY_RINGTONES;
            // The name is whatever follows the last slash; with no slash lastIndexOf gives -1, so
            // "tone_low.wav" stays "tone_low.wav".
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // This is null for an extension it does not know, and the MIME type then falls back to
            // audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Shared storage takes the file through the media store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is created before any bytes exist; the copy then fills it through the
                // stream opened on the returned URI.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                {
                    throw new IOException("Not added to the media store");
                }
                // openOutputStream can throw FileNotFoundException, which the IOException catch
                // turns into the ERROR broadcast.
                copy(item, folder, getContentResolver().openOutputStream(uri));
            }
            else
            {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream constructor throws instead.
                target.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(target));
                // Before Q the row is tied to the file by its absolute path, so the copy has to
                // finish before this insert.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (uri == null)
                {
                    throw new IOException("Not added to the media store");
                }
            }
            // If this throws a SecurityException, for example because WRITE_SETTINGS is not
            // granted, the RuntimeException catch sends ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "URI", uri.toString());
        }
        catch (IOException | RuntimeException e)
        {
            // A new intent drops any URI extra. A missing AUDIO_ITEM extra also ends here, because
            // it surfaces as a NullPointerException.
            result = new Intent(PREFIX + "ERROR");
        }
        // Every category on an intent must be listed in a receiver's filter, so receivers need
        // CATEGORY_DEFAULT in theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Streams the whole source into out in 8 KB chunks and closes both streams. The source is an
     * asset under folder, or at the asset root when folder is null or empty, a URL for remote
     * items, or otherwise a local file path.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException
    {
        InputStream in;
        if (item.isAsset())
        {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        else if (item.isRemote())
        {
            in = new URL(item.uri).openStream();
        }
        else
        {
            in = new FileInputStream(item.uri);
        }
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream; each pass writes only the count bytes
            // actually read.
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
            in.close();
        }
    }
}
