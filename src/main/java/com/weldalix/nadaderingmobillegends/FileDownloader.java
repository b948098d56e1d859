/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast whose action is the BROADCAST prefix plus DOWNLOADING, PROGRESS, CANCELLED,
 * DOWNLOADED or ERROR, carrying the request's extras. A cancel arrives as an intent with the
 * CANCEL action: onStartCommand records its URL in a shared set on the main thread, and the
 * running download polls that set between buffer reads. Download requests must carry no action,
 * since onHandleIntent ignores any intent that has one.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL to a file, reporting progress. The data goes to a ".part" file that becomes
 * the file only when complete, so a failed or cancelled download leaves no half file.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = AudioCacheLoader.EXTRA;
    private static final String BROADCAST = "com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.";

    /**
     * Shared between the main thread, which adds cancels, and the worker, which removes them,
     * hence the synchronized set.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs when the intent is delivered, not when the queue reaches it, so a cancel can
        // reach a download that is already in progress.
        if (intent != null && "com.weldalix.nadaderingmobillegends.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void send(String name, Intent request, String message)
    {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so listeners can match a broadcast to its URL and
        // path.
        broadcast.putExtras(request);
        if (message != null)
        {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent.getAction() != null)
        {
            // A cancel was taken in onStartCommand
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // A cancel recorded before this download begins is dropped here, so only a cancel arriving
        // while bytes are read stops it.
        cancelled.remove(url);
        send("DOWNLOADING", intent, null);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(getString(R.string.error_download_failed, url));
            }
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Only the media type before any parameters is compared: "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (refused != null && type != null && refused.contains(type.split(";")[0].trim()))
            {
                throw new IOException(getString(R.string.error_download_failed, url));
            }
            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long read = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // remove both tests and clears the cancel; the return still runs the finally
                    // block, which closes the streams.
                    if (cancelled.remove(url))
                    {
                        out.close();
                        part.delete();
                        send("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    read += count;
                    Intent progress = new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", read)
                        .putExtra(EXTRA + "TOTAL_BYTES", total);
                    send("PROGRESS", progress, null);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // Only a complete body reaches the rename; a failed rename is reported as an error
            // like a failed read.
            if (!part.renameTo(target))
            {
                throw new IOException(getString(R.string.error_download_failed, url));
            }
            send("DOWNLOADED", intent, null);
        }
        catch (IOException e)
        {
            part.delete();
            send("ERROR", intent, e.getMessage() != null ? e.getMessage() : getString(R.string.error_download_failed, url));
        }
    }
}
