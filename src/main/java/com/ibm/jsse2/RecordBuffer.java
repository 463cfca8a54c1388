/*
 * Collects records written end to end by the engine and hands them out through drain, which never
 * splits one record across two calls. Each record's length comes from its own header, so the
 * buffer must hold only complete records.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * The records an engine has produced and not yet handed out.
 */
final class RecordBuffer extends ByteArrayOutputStream {

    RecordBuffer(int size) {
        super(size);
    }

    synchronized boolean isEmpty() {
        return count == 0;
    }

    int drain(ByteBuffer dst) throws IOException {
        return drain(new ByteBuffer[] { dst });
    }

    /**
     * Moves as many whole records as fit into the buffers, and returns the
     * number of bytes moved. Throws an IOException caused by a
     * BufferOverflowException when not even one record fits.
     */
    synchronized int drain(ByteBuffer[] dsts) throws IOException {
        int room = 0;
        for (int i = 0; i < dsts.length; i++) {
            room += dsts[i].remaining();
        }
        int end = 0;
        // Takes records from the front while they fit the total room: with records of 100 and 60
        // bytes and 150 bytes free, only the first goes.
        while (end < count && end + recordLength(end) <= room) {
            end += recordLength(end);
        }
        if (end == 0 && count > 0) {
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        }
        int off = 0;
        // One record may be spread across several buffers, each filled in array order.
        for (int i = 0; i < dsts.length && off < end; i++) {
            int n = Math.min(end - off, dsts[i].remaining());
            dsts[i].put(buf, off, n);
            off += n;
        }
        // The records not sent move to offset 0 for the next drain.
        System.arraycopy(buf, end, buf, 0, count - end);
        count -= end;
        return end;
    }

    private int recordLength(int off) {
        if ((buf[off] & 0x80) != 0) {
            // SSLv2 format client hello: 2-byte header
            return (((buf[off] & 0x7f) << 8) | (buf[off + 1] & 0xff)) + 2;
        }
        // Five-byte header with the big-endian body length in bytes 3 and 4: a body of 0x0105
        // gives 261 + 5 = 266.
        return (((buf[off + 3] & 0xff) << 8) | (buf[off + 4] & 0xff)) + 5;
    }
}
