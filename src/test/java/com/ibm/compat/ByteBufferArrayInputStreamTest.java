/*
 * Reads across an array of buffers and skips the empty one. The reads move the caller's own
 * buffers, and a byte is returned unsigned, so 0xfe reads as 254.
 */
package com.ibm.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBufferArrayInputStreamTest {

    @Test
    public void readsAcrossBuffersThenReportsEmptyAsMinusTwo() {
        ByteBuffer[] buffers = { ByteBuffer.wrap(new byte[] { 1, 2 }), ByteBuffer.allocate(0),
                ByteBuffer.wrap(new byte[] { 3, (byte) 0xfe }) };
        ByteBufferArrayInputStream in = new ByteBufferArrayInputStream(buffers);
        byte[] b = new byte[3];
        assertEquals(3, in.read(b, 0, 3));
        assertArrayEquals(new byte[] { 1, 2, 3 }, b);
        assertEquals(1, buffers[2].position());
        assertEquals(0xfe, in.read());
        // Once every buffer is drained, both read forms return -2, not the usual -1.
        assertEquals(-2, in.read(b, 0, 3));
        assertEquals(-2, in.read());
    }
}
