/*
 * Checks that CachingInputStream stops at the range length set on its CacheEntry, for both read
 * and skip. Bytes after the body stay in the raw stream.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.Test;

public class CachingInputStreamTest {

    @Test
    public void readsNoFurtherThanTheLength() throws Exception {
        InputStream raw = new ByteArrayInputStream("bodyHTTP/1.1".getBytes("ISO-8859-1"));
        CacheEntry e = new CacheEntry("/f", null);
        e.setRange(0, 4);
        CachingInputStream in = new CachingInputStream(raw, e);
        assertEquals("body", new String(in.readAllBytes(), "ISO-8859-1"));
        assertEquals(-1, in.read());
        assertEquals(0, in.available());
        // The eight bytes of "HTTP/1.1" are still unread.
        assertEquals(8, raw.available());
    }

    @Test
    public void skipStopsAtTheEndOfTheBody() throws Exception {
        InputStream raw = new ByteArrayInputStream("helloHTTP/1.1".getBytes("ISO-8859-1"));
        CacheEntry e = new CacheEntry("/f", null);
        e.setRange(0, 5);
        CachingInputStream in = new CachingInputStream(raw, e);
        assertEquals(3, in.skip(3));
        // Only two bytes are left, so skip(10) returns 2. Skipped bytes still count toward
        // e.count, which ends at 5.
        assertEquals(2, in.skip(10));
        assertEquals(5, e.count);
        assertEquals(8, raw.available());
    }
}
