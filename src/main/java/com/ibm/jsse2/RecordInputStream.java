/*
 * Exposes a connection's incoming data as an InputStream. Bytes come from an InputRecord buffer
 * that is refilled one record at a time through ConnectionContext.readRecord. Whenever checkUsable
 * returns true, reads report end of data and available reports zero, and exceptions raised while
 * reading are handed to the context's handleException. The read methods synchronize on the stream,
 * and read() and skip are built on the bulk read.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

class RecordInputStream extends InputStream {

    private static final Debug LOG = Debug.getLogger(decodeString(""));

    private ConnectionContext source;
    InputRecord buffer;
    /**
     * Reused by read() so that single-byte reads do not allocate.
     */
    private final byte singleByteBuffer[] = new byte[1];
    /**
     * Discard target for skip; it is static, so one array is shared by every instance.
     */
    private static final byte scratch[] = new byte[1024];

    RecordInputStream(ConnectionContext s)
    {
        buffer = new InputRecord();
        source = s;
    }

    public int available() throws IOException
    {
        // Counts buffered record bytes plus, for socket contexts, bytes already held on the socket
        // side; it never reads from the connection.
        if(source.checkUsable() || !buffer.isEnabled())
            return 0;
        int socketBytes = 0;
        if(source instanceof SocketConnectionContext)
            socketBytes = ((SocketConnectionContext)source).bufferedByteCount();
        return buffer.available() + socketBytes;
    }

    public synchronized int read()
        throws IOException
    {
        if (read(singleByteBuffer, 0, 1) <= 0)
            return -1;
        else
            return singleByteBuffer[0] & 0xff;
    }

    public synchronized int read(byte bytes[], int offset, int len)
        throws IOException
    {
        if(source.checkUsable())
            return -1;
        try
        {
            int bytesRead = 0;
            // Loops until bytes are copied. An empty buffer triggers a record read and another
            // pass, so a len of 0 returns 0 only once the buffer holds data.
            do
            {
                if(buffer.available() == 0)
                {
                    source.readRecord(buffer);
                    if(source.checkUsable())
                        return -1;
                }
                else
                {
                    int availBytes = java.lang.Math.min(len, buffer.available());

                    bytesRead = buffer.read(bytes, offset, availBytes);
                    if (len == 0 && bytesRead == 0)
                        return 0;
                    if(bytesRead == 0 && LOG != null && Debug.isEnabled(decodeString("")))
                    {
                        System.out.println(decodeString(""));
                    }
                    if (bytesRead != 0)
                        return bytesRead;
                }
            } while(true);
        }
        catch(Exception e)
        {
            // Falls through to return -1 only if handleException returns without throwing.
            source.handleException(e);
        }
        return -1;
    }

    public synchronized long skip(long n) throws IOException
    {
        long skipped = 0L;
        while (n > 0) {
            // For example, n = 2500 asks for 1024, 1024 and then 452 bytes, each chunk capped at
            // scratch's size. A short read leaves more for the next pass, and a read of 0 or less
            // ends the loop early.
            int len = (int) java.lang.Math.min(n, 1024);
            int r = read(scratch, 0, len);
            if (r <= 0)
                break;
            n -= r;
            skipped += r;
        }
        return skipped;
    }

    public void close()
        throws IOException
    {
        // Delegates to the connection context's close, so closing this stream closes the context
        // too.
        source.close();
    }

    // XORs each character with a key that cycles over five values.
    private static String decodeString(String value)
    {
        char[] chars = value.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int c = 127;
            switch (i%5) {
                case 0:
                c = 123;
                break;
                case 1:
                c = 109;
                break;
                case 2:
                c = 106;
                break;
                case 3:
                c = 126;
                break;
                default:
                c = 23;
            }
            chars[i] = (char)(chars[i] ^ c);
            i++;
        } while (i < len);
        return new String(chars);
    }
}
