/*
 * Fetches a server's 7.html page on a background thread, parses it into ShoutcastMetadata, and
 * reports the outcome on the main thread to whichever of its two listener types the constructor
 * received; the other stays null. The uri and html fields carry what doInBackground saw over to
 * onPostExecute.
 */
package com.weldalix.nadaderingmobillegends;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the Shoutcast status of a stream from the 7.html page of its server.
class OnlineInfoLoader extends TrackInfoLoader<String, ShoutcastMetadata>
{
    interface ResultListener
    {
        void onLoaded(ShoutcastMetadata metadata);

        // code -1: the server's answer was no status page; -3: the server could not be reached
        void onError(String uri, int code);
    }

    private final NetworkClientCallback callback;
    private final ResultListener listener;
    private String uri;
    private String html;

    OnlineInfoLoader(NetworkClientCallback callback)
    {
        this.callback = callback;
        this.listener = null;
    }

    OnlineInfoLoader(ResultListener listener)
    {
        this.callback = null;
        this.listener = listener;
    }

    static String readPage(String uri) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        InputStream in = connection.getInputStream();
        try
        {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each write, so reading stops after the first chunk that
            // brings the page to 65536 bytes or more, and it may exceed that by less than one
            // buffer.
            while ((count = in.read(buffer)) != -1 && page.size() < 65536)
            {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris)
    {
        uri = uris[0];
        try
        {
            html = readPage(uri);
            return ShoutcastMetadata.parse(html);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata)
    {
        if (listener != null)
        {
            if (metadata != null)
            {
                listener.onLoaded(metadata);
            }
            else
            {
                // html stays null only when readPage threw, so -3 means the server was
                // unreachable, while -1 means a page came back but parse returned null.
                listener.onError(uri, html == null ? -3 : -1);
            }
        }
        else if (metadata != null)
        {
            callback.networkComplete(uri, metadata);
        }
        else
        {
            callback.networkError(uri, html);
        }
    }

    @Override
    protected void onCancelled()
    {
        // Only the NetworkClientCallback form is told of a cancel.
        if (callback != null)
        {
            callback.networkCancelled();
        }
    }
}
