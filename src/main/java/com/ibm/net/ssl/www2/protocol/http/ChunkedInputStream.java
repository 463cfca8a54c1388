/*
 * Decodes a response body sent in the chunked transfer coding. read() returns data only from the
 * current chunk and calls nextChunk() when the chunk is used up. nextChunk() skips the CR LF that
 * follows the previous chunk, then parses the next size line. When the size is zero, it merges the
 * trailer fields into the response header and releases the HttpClient for reuse. Closing before
 * that point closes the client's socket instead, so no unread body is left on a connection that
 * might be reused.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HeaderBuffer;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body in the chunked transfer coding: each chunk is a
 * hexadecimal size line (maybe with extensions after ';'), the data and
 * CR LF; a chunk of size 0 ends the body and is followed by trailer fields
 * and a blank line.  The trailer fields are added to the response header.
 * At the end the connection is handed back for the next request; closed
 * before the end, the connection is closed.
 */
class ChunkedInputStream extends InputStream
{
    private InputStream in;
    private HttpClient conn;
    private HeaderBuffer headers;
    private int left;               // bytes left in the current chunk
    private boolean first = true;   // no chunk read yet
    private boolean eof;

    ChunkedInputStream(InputStream in, HttpClient c, HeaderBuffer h)
    {
        this.in = in;
        conn = c;
        headers = h;
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        // The first read and every chunk boundary get here, and so does the terminating chunk,
        // which sets eof.
        if (left == 0 && !eof)
            nextChunk();
        if (eof)
            return -1;
        // Capped at the current chunk so that the size line of the next chunk is never handed out
        // as data.
        int n = in.read(b, off, Math.min(len, left));
        // The connection ended inside a chunk, and that is an error, not a normal end of body.
        if (n < 0)
            throw new EOFException();
        left -= n;
        return n;
    }

    public synchronized int available() throws IOException
    {
        return eof ? 0 : Math.min(left, in.available());
    }

    public synchronized void close() throws IOException
    {
        if (!eof)
        {
            eof = true;
            conn.closeSocket();
        }
    }

    // reads the size line of the next chunk, and the trailer after the last one
    private void nextChunk() throws IOException
    {
        if (!first)
            HeaderBuffer.readLine(in); // the CR LF after the data
        first = false;
        String line = HeaderBuffer.readLine(in);
        if (line == null)
            throw new EOFException();
        int semi = line.indexOf(';');
        try
        {
            // Chunk extensions after ';' are dropped and the rest is read as hexadecimal; for
            // example "1a;name=v" gives 26.
            left = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
        }
        catch (NumberFormatException e)
        {
            // A size line that does not parse fails the read as an IOException.
            throw new IOException(e);
        }
        if (left == 0)
        {
            // The trailer fields are read up to the blank line, so the connection is positioned at
            // the next response before release.
            headers.addFields(in);
            eof = true;
            conn.release();
        }
    }
}
