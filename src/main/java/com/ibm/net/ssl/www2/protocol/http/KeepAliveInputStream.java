/*
 * Ties the end of a cached response body to the fate of its connection. After the caching work,
 * finish either skips the unread rest and releases the connection for reuse, or closes its socket.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body of known length on a connection that is kept alive.
 * At its end, or when closed, the connection is handed back for the next
 * request if the rest of the body is already there to be skipped, and
 * closed otherwise.
 */
class KeepAliveInputStream extends CachingInputStream
{
    private HttpClient conn;

    KeepAliveInputStream(InputStream in, CacheEntry e, HttpClient c)
    {
        super(in, e);
        conn = c;
    }

    public void close() throws IOException
    {
        // Goes through end() and does not close in, since the connection may still be handed back.
        end(); // the socket stays open with the connection
    }

    void finish() throws IOException
    {
        super.finish();
        int left = left();
        // Reuse happens only if the remaining bytes can be skipped without blocking; otherwise the
        // socket is closed rather than waiting for more data.
        if (left <= in.available())
        {
            in.skipNBytes(left);
            conn.release();
        }
        else
            conn.closeSocket();
    }
}
