/*
 * Limits a response body stream to the length recorded in its CacheEntry. Every read is capped at
 * the bytes still left, is added to the entry's count, and ends the stream at the limit or at end
 * of input. end() runs finish() at most once, whether the body is used up or the stream is closed
 * early, and finish() removes the entry from the registry.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body of known length: reads no further than the length set
 * in the entry, counts what is read into it, and takes the entry out of
 * the registry at the end.
 */
class CachingInputStream extends FilterInputStream
{
    CacheEntry entry;
    private boolean done;

    CachingInputStream(InputStream in, CacheEntry e)
    {
        super(in);
        entry = e;
    }

    public int read() throws IOException
    {
        byte[] one = new byte[1];
        // A negative result from the array read means end of body; otherwise the byte is masked to
        // 0-255.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int left = left();
        // Never asks for more than is left, so the next response on the same connection is not
        // read into this body.
        int n = left <= 0 ? -1 : super.read(b, off, Math.min(len, left));
        if (n > 0)
            entry.count += n;
        // For example, with length 100 and count 90, read(b, 0, 50) asks for 10 bytes; if it gets
        // all 10, count reaches 100 and end() runs right away instead of waiting for another read.
        if (n < 0 || n == left)
            end();
        return n;
    }

    // skips through read, so that it stays inside the body and is counted
    public long skip(long n) throws IOException
    {
        // Skipped bytes go through read so that they are counted and stop at the end of the body;
        // the 2048-byte buffer caps each step.
        byte[] b = new byte[2048];
        long skipped = 0;
        int r;
        // Stops early at end of body, so the returned total can be less than n.
        while (skipped < n && (r = read(b, 0, (int) Math.min(b.length, n - skipped))) > 0)
            skipped += r;
        return skipped;
    }

    // no mark: a reset would read the body again past its count
    public boolean markSupported()
    {
        return false;
    }

    public void mark(int readlimit)
    {
    }

    public void reset() throws IOException
    {
        throw new IOException();
    }

    public int available() throws IOException
    {
        // Reports no more than the body has left, even when more bytes are already waiting on the
        // connection.
        return Math.min(super.available(), left());
    }

    public void close() throws IOException
    {
        // end() runs before the underlying stream is closed, so the entry leaves the registry even
        // if close then fails.
        end();
        super.close();
    }

    // bytes of the body not read yet
    int left()
    {
        // Zero or negative means the body is fully read.
        return entry.length - entry.count;
    }

    // runs finish() once, at the end of the body or on close
    final void end() throws IOException
    {
        // The flag makes repeated calls, such as a close after the body was used up, do nothing.
        if (done)
            return;
        done = true;
        finish();
    }

    void finish() throws IOException
    {
        CacheRegistry.registry.remove(entry);
    }
}
