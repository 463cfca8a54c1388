/*
 * Checks that RecordBuffer hands out only whole records. A record must fit the room left in one
 * buffer or across an array of buffers; when none fits, drain throws and the data stays queued.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class RecordBufferTest {

    /**
     * Builds a 5-byte header (type, two fixed version bytes, big-endian length) and fills the body
     * with the type byte, so record(20, 1) is 6 bytes.
     */
    private static byte[] record(int type, int length) {
        byte[] r = new byte[5 + length];
        r[0] = (byte) type;
        r[1] = 3;
        r[2] = 1;
        r[3] = (byte) (length >> 8);
        r[4] = (byte) length;
        Arrays.fill(r, 5, r.length, (byte) type);
        return r;
    }

    @Test
    public void drainsOnlyWholeRecordsThatFit() throws IOException {
        RecordBuffer queue = new RecordBuffer(64);
        queue.write(record(22, 10));
        queue.write(record(20, 1));
        ByteBuffer dst = ByteBuffer.allocate(20);
        // The records are 15 and 6 bytes, 21 in all, but there is room for 20, so only the first
        // is drained.
        assertEquals(15, queue.drain(dst));
        assertFalse(queue.isEmpty());
        assertArrayEquals(record(22, 10), Arrays.copyOf(dst.array(), 15));

        ByteBuffer[] dsts = { ByteBuffer.allocate(2), ByteBuffer.allocate(10) };
        // The 6-byte record spans the buffers: 2 bytes go into the first and 4 into the second,
        // whose index 3 is the body byte 20.
        assertEquals(6, queue.drain(dsts));
        assertTrue(queue.isEmpty());
        assertEquals(0, dsts[0].remaining());
        assertEquals(20, dsts[1].get(3));
        // An empty queue returns 0, even into a buffer with no room.
        assertEquals(0, queue.drain(ByteBuffer.allocate(0)));
    }

    @Test
    public void reportsOverflowWhenNoRecordFits() throws IOException {
        RecordBuffer queue = new RecordBuffer(64);
        queue.write(record(23, 30));
        try {
            // The record is 35 bytes, one more than the room, so nothing fits.
            queue.drain(ByteBuffer.allocate(34));
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof BufferOverflowException);
        }
        assertFalse(queue.isEmpty());
    }

    @Test
    public void sizesAnSslv2HelloByItsTwoByteHeader() throws IOException {
        RecordBuffer queue = new RecordBuffer(64);
        // The high bit of the first byte marks a two-byte header. The length is 3, so this record
        // is 5 bytes, and the next 6-byte record no longer fits in 8.
        queue.write(new byte[] { (byte) 0x80, 3, 1, 0, 2 });
        queue.write(record(22, 1));
        assertEquals(5, queue.drain(ByteBuffer.allocate(8)));
    }
}
