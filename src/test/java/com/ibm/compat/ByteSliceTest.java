/*
 * readInto fills at most the array: from five available bytes it copies three and advances the
 * buffer past only those three, leaving two.
 */
package com.ibm.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteSliceTest {

    @Test
    public void readIntoTakesNoMoreThanTheArrayHolds() {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5 });
        byte[] b = new byte[3];
        ByteSlice slice = ByteSlice.readInto(buf, b);
        assertEquals(3, slice.length);
        assertArrayEquals(new byte[] { 1, 2, 3 }, b);
        assertEquals(2, buf.remaining());
    }
}
