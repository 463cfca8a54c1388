/*
 * Collects the body in the inherited ByteArrayOutputStream buffer. close only sets a flag that
 * both write overloads check, so bytes already written stay readable and nothing more is added.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * The body of a request, kept so it can be sent again.  Once closed (when
 * the request is sent) further writes are ignored.
 */
class PostData extends ByteArrayOutputStream
{
    private boolean closed;

    public synchronized void write(int b)
    {
        if (!closed)
            super.write(b);
    }

    public synchronized void write(byte[] b, int off, int len)
    {
        if (!closed)
            super.write(b, off, len);
    }

    public synchronized void close()
    {
        closed = true;
    }
}
