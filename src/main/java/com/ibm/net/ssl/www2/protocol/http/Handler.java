/*
 * Creates HttpConnection objects for http URLs and supplies port 80 when a URL gives none. A
 * handler can carry a proxy host and port, and each connection it opens can read them because the
 * handler is passed along.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The stream handler for http URLs.  Its host and port name the proxy the
 * connections go through; a null host means none.
 */
public class Handler extends URLStreamHandler
{
    String host;
    int port;

    public Handler()
    {
        // A null host and port -1 mean no proxy.
        this(null, -1);
    }

    public Handler(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    protected URLConnection openConnection(URL u) throws IOException
    {
        // The connection is only created here; nothing is sent until the caller uses it.
        return new HttpConnection(u, this);
    }

    protected int getDefaultPort()
    {
        return HttpClient.DEFAULT_PORT;
    }
}
