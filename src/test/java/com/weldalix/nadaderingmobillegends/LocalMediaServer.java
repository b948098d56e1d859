/*
 * Serves test HTTP requests on the host and port from list_url. A .m3u path gets a two-track
 * playlist pointing back at the requesting host, a /7.html path gets a Shoutcast status line, a
 * .wav path gets 4096 zero bytes as audio/wav, and anything else gets a 404 with no body. Each
 * test that starts one must call stop so the port is free for the next.
 */
package com.weldalix.nadaderingmobillegends;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

// The media server of the network tracks, on this machine at the address the stream_url and
// list_url settings name.
final class LocalMediaServer implements HttpHandler
{
    private final HttpServer server;

    LocalMediaServer() throws IOException
    {
        URI uri = URI.create(RuntimeEnvironmentHelper.string(R.string.list_url));
        // A backlog of 0 lets the system choose the queue length; binding throws IOException if
        // the port is already in use.
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this);
        server.start();
    }

    void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith(".m3u"))
        {
            // The Host header includes the port, so the listed track URLs resolve back to this
            // same server.
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            body = ("#EXTM3U\n#EXTINF:-1,Server Tone One\n" + host + "/one.wav\n"
                + "#EXTINF:-1,Server Tone Two\n" + host + "/two.wav\n").getBytes("UTF-8");
        }
        else if (path.endsWith("/7.html"))
        {
            // Shoutcast status: listeners, status, peak, max, unique, bitrate, song title
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            // The port is cut from the host, so a request to localhost:port gives the title "Live
            // on localhost". The seven comma-separated fields are the ones ShoutcastMetadata.parse
            // splits after stripping tags.
            body = ("<html><body>3,1,5,100,2,128,Live on " + host + "</body></html>").getBytes("UTF-8");
        }
        else if (path.endsWith(".wav"))
        {
            // A fresh array is all zeros; its 4096-byte length is the cached file size that
            // AudioCacheTest checks.
            body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        }
        else
        {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The Content-Length header is sent before the body, so the client reads exactly
        // body.length bytes.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
