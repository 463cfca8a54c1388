/*
 * Presents an array of ByteBuffers as one stream, draining each buffer in order and advancing the
 * positions of the caller's own buffers as it reads.
 */
package com.ibm.compat;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <p>Implementation of InputStream that reads a sequence of ByteBuffers in turn.</p>
 */
public class ByteBufferArrayInputStream extends InputStream
{
    protected ByteBuffer[] buffers;

    public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public int available() {
        int n = 0;
        for (int i = 0; i < buffers.length; i++) {
            n += buffers[i].remaining();
        }
        return n;
    }

    private final static int EOF = -2;

    public int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even when the stream is exhausted. EOF is returned only
        // when bytes are asked for and none remain.
        if (len > 0 && available() == 0) {
            return EOF; // end of stream
        }
        int n = 0;
        // Each buffer is emptied before the next is touched. Fewer than len bytes come back only
        // when the buffers hold less in total.
        for (int i = 0; i < buffers.length && n < len; i++) {
            int part = Math.min(len - n, buffers[i].remaining());
            buffers[i].get(b, off + n, part);
            n += part;
        }
        return n;
    }

    public int read() {
        byte[] b = new byte[1];
        // Masking keeps a byte such as 0xFF as 255 so that it cannot be mistaken for EOF.
        return read(b, 0, 1) == EOF ? EOF : b[0] & 0xff;
    }
}
